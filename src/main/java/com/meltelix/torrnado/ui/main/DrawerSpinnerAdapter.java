/*
 * Adapter for a drawer spinner whose closed view shows a fixed title above the selected text, and
 * whose drop-down rows show each text with an optional number beside it. Texts come either as a
 * list or from a string-array resource, and every constructor funnels into the first one. The
 * numbers list and the ellipsize mode are shared by both view paths and can be replaced later
 * through the setters.
 */
package com.meltelix.torrnado.ui.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.a.SelectableAdapter;
import com.meltelix.torrnado.R;

import java.util.Arrays;
import java.util.List;

public class DrawerSpinnerAdapter extends SelectableAdapter<String> {
    private Context context;
    private int titleResId;
    /**
     * When non-null, must hold at least as many entries as there are texts, since drop-down row n
     * reads numbers.get(n); null hides the number column.
     */
    private List<Integer> numbers;
    /**
     * Defaults to END in the main constructor and applies to both the selected value and the
     * drop-down rows.
     */
    private TextUtils.TruncateAt ellipsizeMode;

    public DrawerSpinnerAdapter(Context context, int titleResId, List<String> texts, List<Integer> numbers) {
        super(context, null, texts, R.layout.item_drawer_spinner_selected);

        this.ellipsizeMode = TextUtils.TruncateAt.END;

        this.context = context;
        this.titleResId = titleResId;
        this.numbers = numbers;
    }

    public DrawerSpinnerAdapter(Context context, int titleResId, int stringArrayResId) {
        this(context, titleResId, stringArrayResId, null);
    }

    public DrawerSpinnerAdapter(Context context, int titleResId, List<String> texts) {
        this(context, titleResId, texts, null);
    }

    public DrawerSpinnerAdapter(Context context, int titleResId, int stringArrayResId, List<Integer> numbers) {
        // Arrays.asList gives a fixed-size list backed by the resource array.
        this(context, titleResId, Arrays.asList(context.getResources().getStringArray(stringArrayResId)), numbers);
    }

    @Override
    protected void bindView(View view, String item, int position) {
        ((TextView) view.findViewById(R.id.spinner_title)).setText(titleResId);

        TextView textView = view.findViewById(R.id.spinner_selected_value);
        textView.setEllipsize(ellipsizeMode);
        textView.setText(getItem(position));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_drawer_spinner, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.text);
        textView.setEllipsize(ellipsizeMode);
        textView.setText(getItem(position));

        TextView numberView = convertView.findViewById(R.id.number);
        // INVISIBLE rather than GONE keeps the number's layout space, so rows are laid out the
        // same with or without counts.
        if (numbers != null) {
            numberView.setVisibility(View.VISIBLE);
            numberView.setText(String.valueOf(numbers.get(position)));
        } else {
            numberView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Neither setter refreshes views already shown; new values appear the next time a view is
     * bound.
     */
    public void setNumbers(List<Integer> numbers) {
        this.numbers = numbers;
    }

    public void setEllipsizeMode(TextUtils.TruncateAt ellipsizeMode) {
        this.ellipsizeMode = ellipsizeMode;
    }
}
