/*
 * Dialog preference whose setTabOrder persists the given string as is, without calling change
 * listeners or refreshing the display.
 */
package cz.prileno.ui.preferences.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Dialog preference storing the tab order
 */
public class TabOrderDialogPreference extends DialogPreference {
    public TabOrderDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabOrder(String orderKeys) {
        persistString(orderKeys);
    }
}
