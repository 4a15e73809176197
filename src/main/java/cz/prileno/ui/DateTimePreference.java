/*
 * Edits a point in time that is stored as a long of milliseconds, using a date picker and, unless
 * the hideTime attribute is "true", a time picker. The calendar field carries the value
 * throughout: onSetInitialValue loads it, onBindDialogView copies it into the pickers, and
 * onDialogClosed copies the pickers back into it before persisting. hideTime selects both the
 * inflated layout and the summary format.
 */
package cz.prileno.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cz.prileno.R;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date / time picker preference
 *
 */
public class DateTimePreference extends DialogPreference {
	private TimePicker timePicker = null;
	private DatePicker datePicker = null;
	private Calendar calendar;
	private boolean hideTime = false;

	public DateTimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		calendar = new GregorianCalendar();
		// Attributes are matched by name only, ignoring case and namespace. Any value other than
		// exactly "true" sets hideTime to false.
		for (int i=0; i<attrs.getAttributeCount(); i++) {
			String attribute = attrs.getAttributeName(i);
			String value = attrs.getAttributeValue(i);
			if (attribute.equalsIgnoreCase("hideTime"))
					hideTime = value.equals("true");			
		}
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dlg;
		if (hideTime)
			dlg = inflater.inflate(R.layout.pref_date, null);
		else
			dlg = inflater.inflate(R.layout.pref_date_time, null);
		
		// When the inflated layout has no view with this id, findViewById returns null and every
		// time step below is skipped.
		timePicker = (TimePicker) dlg.findViewById(R.id.timePicker);
		datePicker = (DatePicker) dlg.findViewById(R.id.datePicker);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		return dlg;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		if (timePicker != null) {
			// The 24-hour view matches the HH:mm pattern used by getSummary.
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}
		datePicker.updateDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		// The method is looked up on this object's runtime class. If it is absent, the
		// NoSuchMethodException is swallowed and the pickers keep their limits.
		try {
			getClass().getMethod("setMaxDate", int.class, DatePicker.class).invoke(this, Calendar.getInstance().getTimeInMillis(), null);
		} catch (NoSuchMethodException e) {
			// ignored
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Cancel leaves the calendar and the stored value untouched.
		if (positiveResult) {
			if (timePicker != null) {
				// Calendar.set changes only the named fields, so seconds and milliseconds carry
				// over from the previously loaded value.
				calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			}
			calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			calendar.set(Calendar.MONTH, datePicker.getMonth());
			calendar.set(Calendar.YEAR, datePicker.getYear());

			// Refreshes the shown text from the updated calendar, even if the listener then
			// rejects the value.
			setSummary(getSummary());
			// The value is persisted and observers notified only when the change listener returns
			// true.
			if (callChangeListener(calendar.getTimeInMillis())) {
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore) {
			if (defaultValue == null) 
				try {
					// Any failure reading the stored value falls back to zero milliseconds, the
					// start of the epoch.
					calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
				} catch (Exception e) {
					calendar.setTimeInMillis(0);
				}
			else
				calendar.setTimeInMillis(Long.parseLong(getPersistedString((String) defaultValue)));
		} else {
			// Without restoring, a missing default means the current time. Otherwise the default
			// string must parse as a long, or parseLong throws NumberFormatException.
			if (defaultValue == null) 
				calendar.setTimeInMillis(System.currentTimeMillis());
			else 
				calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
		}
		
		setSummary(getSummary());
	}

	@Override
	public CharSequence getSummary() {
		// calendar has no initializer, so any call made before the constructor body assigns it
		// gets no summary.
		if (calendar == null)
			return null;
		else {
			String format = hideTime ? "d MMMM yyyy" : "d MMMM yyyy HH:mm";
			return new SimpleDateFormat(format, Locale.getDefault())
			.format(new Date(calendar.getTimeInMillis()));
		}
	}
}
