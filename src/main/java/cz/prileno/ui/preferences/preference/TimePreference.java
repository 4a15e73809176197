package cz.prileno.ui.preferences.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Time of day preference, edited by TimePreferenceDialog.
 */
public class TimePreference extends DateTimePreference {

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        // getSummary can run from the superclass constructor before the calendar exists.
        if (getCalendar() == null) {
            // A null summary shows none.
            return null;
        }
        // HH is the 24-hour clock, e.g. 14:05 rather than 2:05.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(getCalendar().getTime());
    }
}
