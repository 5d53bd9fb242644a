/*
 * Holds one AppCompatEditText per preference, built from the same XML attributes as the
 * preference, for EditTextPreferenceDialogFragment to place into its dialog. The shorter
 * constructors pass on editTextPreferenceStyle and a zero style resource.
 */
package com.meltelix.torrnado.ui.appsettings;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.widget.EditText;

import com.meltelix.torrnado.R;

public class EditTextPreferenceFix extends EditTextPreference {
    private EditText editText;

    public EditTextPreferenceFix(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextPreferenceStyle);
    }

    public EditTextPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public EditTextPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        editText = new AppCompatEditText(context, attrs);
        // Given android.R.id.edit, the same id as the view it replaces in the dialog layout, so
        // lookups by that id still find a field.
        editText.setId(android.R.id.edit);
    }

    public EditText getEditText() {
        return editText;
    }
}
