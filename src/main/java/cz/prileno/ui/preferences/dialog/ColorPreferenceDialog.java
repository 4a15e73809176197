package cz.prileno.ui.preferences.dialog;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.ui.preferences.preference.ColorPreference;

/**
 * Opens a ColorPickerView for a ColorPreference; the picker's release events record the colour,
 * which is written to the preference when the dialog is confirmed.
 */
public class ColorPreferenceDialog extends PreferenceDialogFragmentCompat {

    private final float[] hsv = new float[3];
    private int color = Color.TRANSPARENT;
    private OnColorChangedListener dialogColorChangedListener = null;

    public static ColorPreferenceDialog newInstance(String key) {
        ColorPreferenceDialog fragment = new ColorPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // The field color is updated by the picker's listener; it stays TRANSPARENT until a colour
        // is picked, and the preference is set only on a positive result.
        if (positiveResult && color != Color.TRANSPARENT) {
            DialogPreference preference = getPreference();
            if (preference instanceof ColorPreference)
                ((ColorPreference) preference).setColor(color);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ColorPreference colorPreference = ((ColorPreference) getPreference());
        dialogColorChangedListener = newColor -> color = newColor;
        int colorInt = colorPreference.getColor();
        Color.colorToHSV(colorInt, hsv);
        builder.setView(
                new ColorPickerView(hsv, getContext(), dialogColorChangedListener, colorInt)
        );
        // Called after setView so the superclass still adds its buttons and message.
        super.onPrepareDialogBuilder(builder);
    }
}
