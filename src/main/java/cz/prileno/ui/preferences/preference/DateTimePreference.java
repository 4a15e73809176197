/*
 * Dialog preference that stores a moment as epoch milliseconds and shows it as a formatted date in
 * its summary. onSetInitialValue loads the calendar from the stored value, and getCalendar exposes
 * it. setDateTime only persists and refreshes, leaving the calendar unchanged. The hideTime flag,
 * read from XML, picks the summary format.
 */
package cz.prileno.ui.preferences.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimePreference extends DialogPreference {
    private final Calendar mCalendar;
    private boolean hideTime = false;

    public DateTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCalendar = new GregorianCalendar();

        // Attributes are matched by name in any namespace, and only the exact value "true" sets
        // hideTime; attrs must not be null here.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attr = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            if (attr.equalsIgnoreCase("hideTime")) {
                hideTime = value.equals("true");
            }
        }
    }

    /**
     * @param date  a Date in long format
     */
    public void setDateTime(long date) {
        persistLong(date);
        notifyChanged();
    }

    @Override
    public CharSequence getPositiveButtonText() {
        return getContext().getText(android.R.string.ok);
    }

    @Override
    public CharSequence getNegativeButtonText() {
        return getContext().getText(android.R.string.cancel);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The stored time is shown; without one, the default or else the current time. A non-null
        // default has to be a String of epoch milliseconds, otherwise the cast or parse throws.
        if (defaultValue == null) mCalendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
        else mCalendar.setTimeInMillis(getPersistedLong(Long.parseLong((String) defaultValue)));
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        // mCalendar can only be null if this runs before the constructor has assigned it.
        if (mCalendar == null) {
            return null;
        }

        // Day, full month name in the default locale and four-digit year, with a 24-hour HH:mm
        // part added unless hideTime is set.
        DateFormat dateFormat = hideTime ? new SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
                : new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault());
        return dateFormat.format(new Date(mCalendar.getTimeInMillis()));
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    public boolean isHideTime() {
        return hideTime;
    }

    public void setHideTime(boolean hideTime) {
        this.hideTime = hideTime;
    }
}
