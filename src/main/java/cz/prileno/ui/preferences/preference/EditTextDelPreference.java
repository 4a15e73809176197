/*
 * Text-entry preference with no behavior of its own: all three constructors pass straight to
 * EditTextPreference, so it acts exactly like one.
 */
package cz.prileno.ui.preferences.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class EditTextDelPreference extends EditTextPreference {
    public EditTextDelPreference(Context context) {
        super(context);
    }

    public EditTextDelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextDelPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
