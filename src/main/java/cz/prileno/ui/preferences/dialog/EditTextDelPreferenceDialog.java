/*
 * Shows an EditTextDelPreference's text in an EditTextDel that replaces the dialog's standard edit
 * field. The edited text is written back when the dialog is confirmed and the preference's change
 * listener accepts it.
 */
package cz.prileno.ui.preferences.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.ui.preferences.preference.EditTextDelPreference;
import cz.prileno.view.EditTextDel;

public class EditTextDelPreferenceDialog extends PreferenceDialogFragmentCompat {

    private EditTextDel editTextD = null;

    public static EditTextDelPreferenceDialog newInstance(String key) {
        EditTextDelPreferenceDialog fragment = new EditTextDelPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        EditText editText = view.findViewById(android.R.id.edit);
        ViewGroup.LayoutParams editTextLayout = editText.getLayoutParams();
        String strEditText = editText.getText().toString();
        // Text already in the standard field is used when it is non-empty; otherwise the
        // preference's stored text is used.
        String textValue = (strEditText != null && !strEditText.isEmpty()) ? strEditText : ((EditTextDelPreference) getPreference()).getText();

        int inputType = editText.getInputType();

        ViewGroup parent = (ViewGroup) editText.getParent();

        // The replacement takes the removed field's layout params, id and input type, so the
        // keyboard type and lookups by android.R.id.edit carry over. It is added at the end of the
        // parent.
        parent.removeView(editText);

        editTextD = new EditTextDel(getContext());
        editTextD.setLayoutParams(editTextLayout);
        editTextD.setId(android.R.id.edit);
        editTextD.setText(textValue);
        editTextD.setGravity(Gravity.CENTER_VERTICAL);
        editTextD.setInputType(inputType);

        parent.addView(editTextD);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // editTextD is null if the view was never bound, and then nothing is saved.
        if (positiveResult && editTextD != null) {
            String value = editTextD.getText().toString();
            DialogPreference preference = getPreference();
            if (preference instanceof EditTextDelPreference
                    && preference.callChangeListener(value))
                ((EditTextDelPreference) preference).setText(value);
        }
    }
}
