/*
 * Fills a spinner from a string-array resource and, while the highlighted flag is set, draws the
 * closed spinner's text in the value_changed colour. setHighlighted flips the flag and asks for a
 * redraw, and getView applies the colour on each redraw.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;

public class HighlightingSpinnerAdapter extends ArrayAdapter<String> {

	private boolean highlighted;

	public HighlightingSpinnerAdapter(Context context, int stringArrayResId) {
		super(context, android.R.layout.simple_spinner_item,
				android.R.id.text1, AppObj.context.getResources()
						.getStringArray(stringArrayResId));
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		// Notifying makes the spinner call getView again, so the new flag shows at once.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Only the closed view is coloured, because the drop-down rows come from the base class
		// unchanged.
		if (highlighted) {
			TextView textView = view.findViewById(android.R.id.text1);
			textView.setTextColor(AppObj.context.getResources()
					.getColorStateList(R.color.value_changed));
		}
		return view;
	}

}
