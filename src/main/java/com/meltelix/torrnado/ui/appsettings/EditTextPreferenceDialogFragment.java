/*
 * Edits an EditTextPreferenceFix in a dialog using the EditText owned by the preference instead of
 * the one in the dialog layout. When the dialog view is bound, that field is filled with the
 * stored text and the caret goes to the end. The field is then moved into the layout in place of
 * the view with id android.R.id.edit. On a positive close the text is saved only if the
 * preference's change listener accepts it.
 */
package com.meltelix.torrnado.ui.appsettings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

public class EditTextPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    private EditText editText;

    public static EditTextPreferenceDialogFragment newInstance(String key) {
        EditTextPreferenceDialogFragment fragment = new EditTextPreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        // The preference key is passed under ARG_KEY in the fragment arguments.
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        editText = getEditTextPreference().getEditText();
        editText.setText(getEditTextPreference().getText());

        Editable txt = editText.getText();
        // Puts the caret after the last character: for "abc" the selection runs from 3 to 3.
        if (txt != null) editText.setSelection(txt.length(), txt.length());

        // The same EditText instance is reused each time the dialog opens, so it may still sit in
        // an earlier dialog's layout. A view can have only one parent, and adding it without
        // removing it first would throw.
        ViewParent oldParent = editText.getParent();
        if (oldParent != view) {
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(editText);
            }
            replaceEditText(view, editText);
        }
    }

    private EditTextPreferenceFix getEditTextPreference() {
        return (EditTextPreferenceFix) getPreference();
    }

    @Override
    protected boolean needInputMethod() {
        // Asks the base dialog to bring up the soft keyboard when it opens.
        return true;
    }

    protected void replaceEditText(View rootView, EditText editText) {
        // If the layout has no view with this id, nothing is replaced and the field does not
        // appear in the dialog.
        View oldEditText = rootView.findViewById(android.R.id.edit);

        if (oldEditText != null) {
            ViewGroup editTextParent = (ViewGroup) oldEditText.getParent();
            if (editTextParent != null) {
                editTextParent.removeView(oldEditText);
                editTextParent.addView(editText,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String value = editText.getText().toString();
            // A false return from the change listener vetoes the value, and the stored text stays
            // as it was.
            if (getEditTextPreference().callChangeListener(value))
                getEditTextPreference().setText(value);
        }
    }
}
