package cz.prileno.ui.preferences.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import cz.prileno.utils.PreferenceHelper;

/**
 * Simple color preference, the color is read via PreferenceHelper
 */
public class ColorPreference extends DialogPreference {
    private int color = 0;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return  the color
     */
    public int getColor() {
        // The cached field is refreshed from PreferenceHelper on every read, so a value given to
        // setColor is replaced here by whatever the helper returns for this key.
        color = PreferenceHelper.getInstance().getColor(getKey());
        return color;
    }

    /**
     * @param color Set the color
     */
    public void setColor(int color) {
        this.color = color;
        // The color is persisted and listeners are notified only when the change listener accepts
        // it; the field keeps the new value either way.
        if (callChangeListener(color)) {
            persistInt(color);
            notifyChanged();
        }
    }
}
