/*
 * Shows a modal editor for one server setting: boolean settings get a spinner, while integer, real
 * and string settings get a text field restricted to their type. The setting travels in the
 * fragment's argument bundle and is read back in onCreateDialog. On confirmation, its value is
 * overwritten from the input, along with displayValue for booleans, and the setting is handed to
 * ServerSettingsActivity.applySettingChange. onStart runs after the dialog's views exist, so it
 * places the cursor and opens the keyboard.
 */
package com.meltelix.torrnado.ui.serversettings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.ServerSetting;
import com.meltelix.torrnado.ui.torrentdetail.HighlightingSpinnerAdapter;

public class EditSettingDialog extends DialogFragment {

    /**
     * The empty constructor is kept because the framework recreates fragments through it; the
     * setting then comes back from the saved arguments, not from a field.
     */
    public EditSettingDialog() { }

    /**
     * The setting is stored in the arguments bundle rather than a field so it survives the
     * fragment being destroyed and recreated, for example on rotation.
     */
    public EditSettingDialog(ServerSetting setting) {
        Bundle args = new Bundle();
        args.putSerializable("ARG_SETTING", setting);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The dialog must be created through the one-argument constructor, or recreated from its
        // saved arguments, because the setting is read only from here.
        final ServerSetting setting = (ServerSetting)args.getSerializable("ARG_SETTING");
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogLayout = inflater.inflate(R.layout.dialog_server_setting, null);
        TextView nameTextView = dialogLayout.findViewById(R.id.nameTextView);
        nameTextView.setText(setting.name);
        TextView descriptionTextView = dialogLayout.findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(setting.description);

        final EditText valueEditText = dialogLayout.findViewById(R.id.valueEditText);
        final Spinner valueSpinner = dialogLayout.findViewById(R.id.valueSpinner);
        if (setting.type == ServerSetting.SettingType.BOOLEAN) {
            valueEditText.setVisibility(View.GONE);
            valueSpinner.setVisibility(View.VISIBLE);
            valueSpinner.setAdapter(new HighlightingSpinnerAdapter(getActivity(), R.array.server_setting_boolean_values));
            // Spinner position 0 stands for true and 1 for false, the same mapping the save
            // handler uses, so a true value starts at 0.
            valueSpinner.setSelection((boolean) setting.value ? 0 : 1);
        } else {
            valueEditText.setVisibility(View.VISIBLE);
            valueSpinner.setVisibility(View.GONE);
            valueEditText.setText(String.valueOf(setting.value));
            if (setting.type == ServerSetting.SettingType.STRING) {
                // Strings are capped at 400 characters, with suggestions turned off.
                valueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
                valueEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else {
                if (setting.type == ServerSetting.SettingType.REAL) {
                    valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                // Numeric input is capped at 15 characters; for INT this keeps any digit-only
                // entry, at most 999999999999999, inside the range Long.parseLong accepts.
                valueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            }
        }

        builder.setView(dialogLayout);
        builder.setTitle(R.string.server_setting_dialog_title);

        builder.setPositiveButton(R.string.server_setting_dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The setting object is updated in place before being handed to the activity, and
                // the cast below requires the dialog to be hosted by ServerSettingsActivity.
                switch (setting.type) {
                    case BOOLEAN:
                        // Position 0 yields true and any other position false; displayValue takes
                        // the label at the same position so the list can show that text instead of
                        // the raw boolean.
                        setting.value = valueSpinner.getSelectedItemPosition() == 0;
                        setting.displayValue = getResources().getStringArray(R.array.server_setting_boolean_values)[valueSpinner.getSelectedItemPosition()];
                        break;
                    case INT:
                        // An empty or unparsable field, such as nothing typed, falls back to 0
                        // instead of failing.
                        try {
                            setting.value = Long.parseLong(valueEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            setting.value = 0L;
                        }
                        break;
                    case REAL:
                        // Same fallback for reals: an entry like a lone decimal point becomes 0.0,
                        // while 1.5 parses as 1.5.
                        try {
                            setting.value = Double.parseDouble(valueEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            setting.value = 0.0;
                        }
                        break;
                    case STRING:
                        setting.value = valueEditText.getText().toString();
                        break;
                }
                ((ServerSettingsActivity) getActivity()).applySettingChange(setting);
            }
        });

        // A null listener only dismisses the dialog, leaving the setting untouched.
        builder.setNegativeButton(R.string.server_setting_dialog_negative_button, null);
        return  builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs after onCreateDialog, when the dialog's views exist; the field is looked up
        // again because onCreateDialog kept no reference to it.
        EditText valueEditText = getDialog().findViewById(R.id.valueEditText);
        // Only for non-boolean settings, the cursor is placed after the existing text and the soft
        // keyboard is forced open.
        if (valueEditText.getVisibility() == View.VISIBLE) {
            valueEditText.setSelection(valueEditText.getText().length());
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


}
