package cz.prileno.ui.preferences.dialog;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.ui.preferences.preference.ColorPreference;

/**
 * Opens a ColorPickerView for a ColorPreference; the picker's release events write the colour
 * straight to the preference.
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
        // The field color is never updated from the picker, so this stays TRANSPARENT and the
        // preference is set only by the listener.
        if (positiveResult && color != Color.TRANSPARENT) {
            DialogPreference preference = getPreference();
            if (preference instanceof ColorPreference)
                ((ColorPreference) preference).setColor(color);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ColorPreference colorPreference = ((ColorPreference) getPreference());
        dialogColorChangedListener = newColor -> colorPreference.setColor(newColor);
        int colorInt = colorPreference.getColor();
        Color.colorToHSV(colorInt, hsv);
        builder.setView(
                new ColorPickerView(hsv, getContext(), dialogColorChangedListener, colorInt)
        );
        // Called after setView so the superclass still adds its buttons and message.
        super.onPrepareDialogBuilder(builder);
    }
}
