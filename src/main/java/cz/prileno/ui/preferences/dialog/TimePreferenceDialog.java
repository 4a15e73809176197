/*
 * Shows a TimePicker in 24-hour mode. onCreateDialogView creates the picker, onBindDialogView
 * loads the hour and minute from the preference's Calendar, and a positive close writes them back.
 * The picker field is shared across these three steps, so they must run in that order. The new
 * time is stored with setDateTime only if the change listener accepts it.
 */
package cz.prileno.ui.preferences.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.ui.preferences.preference.DateTimePreference;
import cz.prileno.ui.preferences.preference.TimePreference;

import java.util.Calendar;

/**
 * Dialog pro nastavení času
 */
public class TimePreferenceDialog extends PreferenceDialogFragmentCompat
{
    /**
     * Null until onCreateDialogView builds the picker; binding and closing both use it.
     */
    private TimePicker picker=null;

    public static TimePreferenceDialog newInstance(String key)
    {
        TimePreferenceDialog timePreferenceDialog = new TimePreferenceDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        timePreferenceDialog.setArguments(b);
        return timePreferenceDialog;
    }

    @Override
    protected View onCreateDialogView(Context context)
    {
		picker = new TimePicker(context);

		return(picker);
    }

    /**
     * Nastavení prvků dialogu podle nastaveného data v nastavení
     *
     * @param view
     */
    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        Calendar calendar;
        // získám reference datového pole
        calendar = ((DateTimePreference) getPreference()).getCalendar();
        // upravím nastavení prvků podle nastavení v konfiguraci
        picker.setIs24HourView(true);
        // HOUR_OF_DAY runs from 0 to 23, which matches the 24-hour view set just above.
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
    	if (positiveResult)
    	{
	        DialogPreference pref = getPreference();
	        // Only a TimePreference is saved, so for any other preference type the value stays
	        // unchanged.
	        if (pref instanceof TimePreference)
	        {
		        TimePreference timePref = (TimePreference) pref;

	            // získám kalendář z nastavení
	            Calendar calendar = timePref.getCalendar();

	            // nastavení nového času v kalendáři podle hodnot dialogu
	            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
	            // Only the hour and minute are replaced, and the date and seconds keep the values
	            // from getCalendar, so a calendar at 10:15:30 set to 8:05 becomes 08:05:30.
	            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());

	            // zavolám listener a při souhlasu zaznamenám novou hodnotu
	            timePref.setSummary(timePref.getSummary());
	            // If the listener rejects the new value, setDateTime is not called and the stored
	            // time stays as it was.
	            if (timePref.callChangeListener(calendar.getTimeInMillis())) {
	                timePref.setDateTime(calendar.getTimeInMillis());
                }
            }
        }
    }

}
