/*
 * Edits a coordinate preference stored as text with a one-letter hemisphere prefix. When the
 * dialog view is bound, the standard edit field is replaced by an EditCoord next to a hemisphere
 * ToggleButton, and the stored prefix is turned into the toggle's state. On a positive close, the
 * prefix is rebuilt from the toggle and the preference's isLon flag and put back in front of the
 * edited text.
 */
package cz.prileno.ui.preferences.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.R;
import cz.prileno.ui.preferences.preference.CoordPreference;
import cz.prileno.view.EditCoord;

public class CoordPreferenceDialog extends PreferenceDialogFragmentCompat {

    private EditCoord editCoord = null;
    private ToggleButton hemisphere = null;
    private LinearLayout layout = null;

    public static CoordPreferenceDialog newInstance(String key) {
        CoordPreferenceDialog fragment = new CoordPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        EditText editText = view.findViewById(android.R.id.edit);
        ViewGroup.LayoutParams editTextLayout = editText.getLayoutParams();
        ViewGroup parent = (ViewGroup) editText.getParent();
        String strCoord = ((CoordPreference) getPreference()).getText();
        // A missing value is treated as empty and falls into the default branch below.
        if (strCoord == null) {
            strCoord = "";
        }

        // The original field is removed, and its layout params and id are reused so the
        // replacement takes the same slot.
        parent.removeView(editText);

        final float scale = getContext().getResources().getDisplayMetrics().density;
        hemisphere = new ToggleButton(getContext());
        hemisphere.setGravity(Gravity.CENTER_VERTICAL);
        hemisphere.setText("");
        hemisphere.setTextOn("");
        hemisphere.setTextOff("");
        // 42 dp in pixels with rounding: at density 1.5, 42 * 1.5 + 0.5 = 63.5, truncated to 63.
        int hSize = (int) (42 * scale + 0.5);
        hemisphere.setWidth(hSize);
        hemisphere.setHeight(hSize);
        boolean preferenceIsLon = ((CoordPreference) getPreference()).isLon();
        if (preferenceIsLon) {
            hemisphere.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.ic_hemisphere_ew));
        } else {
            hemisphere.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.ic_hemisphere_ns));
        }

        // Checked means north or east; unchecked means south or west. The two-character prefix, a
        // letter plus a space, is stripped, so "S 12.5" gives unchecked and "12.5". Text without a
        // known prefix stays whole and defaults to checked.
        if (strCoord.startsWith("N ") || strCoord.startsWith("E ")) {
            hemisphere.setChecked(true);
            strCoord = strCoord.substring(2);
        } else if (strCoord.startsWith("S ") || strCoord.startsWith("W ")) {
            hemisphere.setChecked(false);
            strCoord = strCoord.substring(2);
        } else {
            hemisphere.setChecked(true);
        }

        editCoord = new EditCoord(getContext(), preferenceIsLon);
        editCoord.setLayoutParams(editTextLayout);
        // Takes over android.R.id.edit so that lookups by that id find the EditCoord.
        editCoord.setId(android.R.id.edit);
        editCoord.setText(strCoord);
        editCoord.setGravity(Gravity.CENTER_VERTICAL);

        layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(hemisphere);
        layout.addView(editCoord);

        // The toggle and the editor sit side by side in a horizontal LinearLayout added at the end
        // of the parent.
        parent.addView(layout);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // editCoord is null if the view was never bound, and then nothing is saved.
        if (!positiveResult || editCoord == null) {
            return;
        }
        DialogPreference preference = getPreference();
        if (preference instanceof CoordPreference) {
            String strEdit = editCoord.getText().toString();
            boolean lon = ((CoordPreference) getPreference()).isLon();
            // The letter follows isLon, not the prefix that was read in, so a latitude is always
            // saved with N or S and a longitude with E or W.
            if (lon) {
                strEdit = hemisphere.isChecked() ? "E " + strEdit : "W " + strEdit;
            } else {
                strEdit = hemisphere.isChecked() ? "N " + strEdit : "S " + strEdit;
            }
            ((CoordPreference) preference).setText(strEdit);
        }
    }
}
