/*
 * Edits a date-and-time preference that holds a Calendar and is saved as epoch milliseconds.
 * onCreateDialogView picks a date-only or date-and-time layout from the preference's hideTime flag
 * and keeps the pickers. onBindDialogView, which the dialog fragment calls after it, fills the
 * pickers from the preference's Calendar. On a positive close, the picked fields are written into
 * that Calendar, and the resulting millis are offered to the change listener before being saved.
 */
package cz.prileno.ui.preferences.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.R;
import cz.prileno.ui.preferences.preference.DateTimePreference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class DateTimePreferenceDialog extends PreferenceDialogFragmentCompat {

    /**
     * Stays null when the inflated layout has no timePicker view, which is why every use checks
     * it.
     */
    private TimePicker timePicker = null;
    private DatePicker datePicker = null;

    public static DateTimePreferenceDialog newInstance(String key) {
        DateTimePreferenceDialog fragment = new DateTimePreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Calendar calendar = ((DateTimePreference) getPreference()).getCalendar();
        if (timePicker != null) {
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
        // Calendar months and DatePicker months both count from zero, so the month passes through
        // unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        // Looks up a public setMaxDate(int, DatePicker) on this object's runtime class by
        // reflection. If there is none, the NoSuchMethodException is swallowed and nothing
        // changes. Other reflection failures are only printed.
        try {
            Method method = getClass().getMethod("setMaxDate", int.class, DatePicker.class);
            //noinspection DataFlowIssue
            method.invoke(this, Calendar.getInstance().getTimeInMillis(), null);
        } catch (NoSuchMethodException e) {
            //  do nothing method is not available
        } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected View onCreateDialogView(Context context) {
        // The context parameter goes unused; the fragment's own context supplies the inflater.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout;
        boolean hideTime = ((DateTimePreference) getPreference()).isHideTime();
        if (hideTime) {
            layout = inflater.inflate(R.layout.pref_date, null);
        } else {
            layout = inflater.inflate(R.layout.pref_date_time, null);
        }
        timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
        datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
        return layout;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof DateTimePreference) {
                DateTimePreference epreference = ((DateTimePreference) preference);

                Calendar calendar = epreference.getCalendar();
                if (timePicker != null) {
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                }
                // Only the fields the pickers show are copied. Without a time picker, hour and
                // minute keep the Calendar's existing values, and seconds are never touched.
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                calendar.set(Calendar.MONTH, datePicker.getMonth());
                calendar.set(Calendar.YEAR, datePicker.getYear());
                epreference.setSummary(epreference.getSummary());
                // The new millis are stored only if the preference's change listener accepts them.
                if (epreference.callChangeListener(calendar.getTimeInMillis())) {
                    epreference.setDateTime(calendar.getTimeInMillis());
                }
            }
        }
    }
}
