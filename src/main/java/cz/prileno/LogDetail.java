/*
 * Edits one geocache log draft, the GeoLog and GeoCache kept in GlobalDataManager, through a
 * log-type spinner, date and time pickers, a smiley inserter, a text box and a favourite-point
 * checkbox. onCreateView takes the shared objects and overlays any saved state onto the log;
 * onResume then fills the widgets from the log, reloading the cache from the database when it does
 * not match the log's id. The pickers write their value into the log at once, while updateFields
 * copies every widget back into it. The log time is kept in gs_finderid as hour times 100 plus
 * minute.
 */
package cz.prileno;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoCacheType;
import cz.prileno.data.GeoLog;
import cz.prileno.data.GgDate;
import cz.prileno.ui.SmileDialog;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfPagerChild;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

public class LogDetail extends Fragment implements View.OnClickListener, IfPagerChild{

	private GeoCache cache;
	private GeoLog log;
	/**
	 * Vertical sense of the current drag in the log text: 1 when the finger is below where it went
	 * down, -1 when above, 0 when level.
	 */
	int direction=0;

	private Spinner spnLogType;
	private Button btnLogDate;
	private Button btnLogTime;
	private ImageButton btnSmile;
	private EditText edLogText;
	private CheckBox cbFavPoint;

	private static final String LOG_TYPE = "type";
	private static final String LOG_DATE = "date";
	private static final String LOG_TIME = "time";
	private static final String LOG_TEXT = "text";
	private static final String LOG_FAVP = "favp";

	/**
	 * Picker values; month is zero-based like the Android pickers, while GgDate and the button
	 * label use one-based months.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	private int hour = 0;
	private int min = 0;

    private final DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int aYear, int monthOfYear, int dayOfMonth) {
                    year = aYear;
                    month = monthOfYear;
                    day = dayOfMonth;
                    
                    // The picker's month is zero-based, so March arrives as 2 and is stored as 3.
                    log.date = GgDate.makeDate(day, month + 1, year);
                    updateButtons();
                }
            };

    private final TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    hour = hourOfDay;
                    min = minute;
                    
                    // Time is packed into gs_finderid: 14:05 becomes 1405.
                    log.gs_finderid = hour * 100 + min;
                    updateButtons();
                }
            };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both are shared objects, not copies, so edits made here change the log other code reads
		// from GlobalDataManager.
		cache = GlobalDataManager.getInstance().editLogCache;
		log = GlobalDataManager.getInstance().editLogLog;

		// State from a recreated fragment overrides the shared log, so choices and text entered
		// before rotation survive; onResume then shows these values.
		if (savedInstanceState != null) {
			log.type = savedInstanceState.getString(LOG_TYPE);
			log.date = savedInstanceState.getInt(LOG_DATE, 0);
			log.gs_finderid = savedInstanceState.getInt(LOG_TIME, 0);
			log.text = savedInstanceState.getString(LOG_TEXT);
            log.favoritePoint = savedInstanceState.getBoolean(LOG_FAVP, false);
		}
		
		View v = inflater.inflate(R.layout.log_edit_detail, container, false);

		spnLogType = (Spinner)v.findViewById(R.id.logType);
		btnLogDate = (Button)v.findViewById(R.id.logDate);
		btnLogDate.setOnClickListener(this);
		btnLogTime = (Button)v.findViewById(R.id.logTime);
		btnLogTime.setOnClickListener(this);
		
		btnSmile = (ImageButton)v.findViewById(R.id.btn_smile);
		btnSmile.setOnClickListener(this);

		edLogText = (EditText)v.findViewById(R.id.logText);
        // Lets the text box scroll its own content while it can and hands the drag to the
        // enclosing scrolling parent at its edges. Returning false leaves the EditText to handle
        // the event normally.
        edLogText.setOnTouchListener((view, event) -> {
            if (view.getId() == R.id.logText) {
                EditText tv = (EditText) view;

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // A copy of the down event, since the framework reuses the original; every
                        // later move is compared with this point, not with the previous move.
                        lastPoint = MotionEvent.obtain(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release the parent may intercept again and the copy is recycled.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        try {
                            if (lastPoint != null) {
                                lastPoint.recycle();
                            }
                        } catch (Exception e) {
                            // ingore
                        }
                        lastPoint = null;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (lastPoint != null) {
                            MotionEvent mEvent = MotionEvent.obtain(event);
                            if (mEvent != null) {
                                direction = 0;
                                if (mEvent.getY() > lastPoint.getY()) {
                                    direction = 1;
                                }
                                if (mEvent.getY() < lastPoint.getY()) {
                                    direction = -1;
                                }

                                try {
                                    mEvent.recycle();
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }

                        Layout layout = tv.getLayout();

                        // let the parent scroll when the text is at its top or bottom edge
                        boolean dontScroll = (tv.getScrollY() == 0 && direction == 1)
                                || (tv.getScrollY() == layout.getHeight() - tv.getHeight()
                                + tv.getPaddingTop() + tv.getPaddingBottom() && direction == -1);
                        // The bottom test compares scrollY with the layout height minus the view
                        // height plus both paddings: a 900 px layout in a 300 px view with 10 px
                        // padding on each side is at its edge at 620. Away from either edge the
                        // parent is barred from taking the drag.
                        view.getParent().requestDisallowInterceptTouchEvent(!dontScroll);
                        break;
                }
            }
            return false;
        });

		cbFavPoint = (CheckBox)v.findViewById(R.id.logFavPoint);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Re-read cache from database if it's not the requested one
		if (cache == null || !cache.code.equals(log.id)) {
			// A missing or different cache is reloaded by the log's id; if the database cannot be
			// opened, cache keeps its previous value.
			GgDbAdapter dbadapt = GgDbAdapter.getInstance(true);
    		if (dbadapt.open() != null) {
    			cache = dbadapt.readCache(log.id, true);
        		dbadapt.close();
    		}
		}
		
		// choose log types based on cache type and ownership; a draft of a cache missing from the
		// database gets the plain cache types and its own values, so saving it keeps them

		int typesArray = R.array.logTypesCache;
		if (cache != null && cache.type != null) {
			if (cache.isOwn()) {
			    // Log as owner
                if (GeoCacheType.isEvent(cache.type)) {
                    typesArray = R.array.logTypesOEvent;
                } else if (cache.type.contains("Web")) {
                    // Reached only for types containing Web that are not events, since the event
                    // test comes first.
                    typesArray = R.array.logTypesOWebC;
                } else {
                    typesArray = R.array.logTypesOCache;
                }
            } else {
			    // Log as other user
                if (GeoCacheType.isEvent(cache.type)) {
                    typesArray = R.array.logTypesEvent;
                } else if (cache.type.contains("Web")) {
                    typesArray = R.array.logTypesWebC;
                } else {
                    typesArray = R.array.logTypesCache;
                }
            }
		}
            ArrayAdapter<CharSequence> adapter =
                    ArrayAdapter.createFromResource(getActivity(), typesArray,
                    		android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spnLogType.setAdapter(adapter);

            GgDate date;
            try {
                date = new GgDate(log.date);
            } catch (Exception e) {
                // fallback to a default date
                date = new GgDate();
            }

            year = date.getYear();
            month = date.getMonth() - 1;
            day = date.getDay();
            // Unpacks the stored time: 1405 gives hour 14 and min 5.
            hour = log.gs_finderid / 100;
            min = log.gs_finderid % 100;

            edLogText.setText(log.text);

            if (log.type.equals("F")) {
                // "F" is selected by its fixed position
                spnLogType.setSelection(1, false);
            } else {
                // Other types are found by their text in the chosen array; the selection is set
                // without animation.
                int pos = ((ArrayAdapter<CharSequence>)spnLogType.getAdapter()).getPosition(log.type);
                spnLogType.setSelection(pos, false);
            }

            cbFavPoint.setChecked(log.favoritePoint);

        	updateButtons();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Widgets are copied into the log first, so the bundle stores what is on screen rather
		// than what was last loaded.
		updateFields();
		
		outState.putString(LOG_TYPE, log.type);
		outState.putInt(LOG_DATE, log.date);
		outState.putInt(LOG_TIME, log.gs_finderid);
		outState.putString(LOG_TEXT, log.text);
        outState.putBoolean(LOG_FAVP, log.favoritePoint);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Down event tracked by the text box's touch listener; null between gestures.
	 */
	private MotionEvent lastPoint=null;

    @Override
    public void onClick(View v) {
		if (v == btnLogDate) {
			// Pickers open on the current fields, and their listeners write the choice back into
			// these fields and the log.
			new DatePickerDialog(getActivity(), mDateSetListener, year, month, day).show();
		}
		if (v == btnLogTime) {
			new TimePickerDialog(getActivity(), mTimeSetListener, hour, min, true).show();
		}
		
		if (v == btnSmile) {
			SmileDialog sd = new SmileDialog(getActivity(), new OnDialogResultListener() {				
				@Override
				public void onResult(String result, int paramType) {
					// not used here
				}
				
				@Override
				public void onResult(String result) {
                    // Selection offsets are -1 when the text has no cursor, so they are clamped to
                    // 0, and start may exceed end for a selection made backwards. With start 8 and
                    // end 3 the smiley replaces offsets 3 to 8; with no selection it is inserted
                    // at the cursor.
                    int selStart = Math.max(edLogText.getSelectionStart(), 0);
                    int selEnd = Math.max(edLogText.getSelectionEnd(), 0);
					Editable et = edLogText.getText();
					et.replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), result, 0, result.length());
				}
				
				@Override
				public void onCancel() {
					// not used here
				}
			});
			sd.show();
				
		}
	}
	
	private void updateButtons() {
        // Shows the date as day.month.year with a one-based month and the time as zero-padded
        // 24-hour HH:MM, so 9:05 reads 09:05.
        btnLogDate.setText(getString(R.string.log_date) + ": " + day + "." + (month + 1) + "." + year);
        btnLogTime.setText(String.format("%s: %02d:%02d", getString(R.string.log_time), hour, min));
    }

	@Override
	public void updateFields() {
		// Reads every widget back into the shared log and stamps the finder with the nickname from
		// preferences; this is the IfPagerChild hook, also run before instance state is saved.
		log.type = (String)spnLogType.getSelectedItem();
		log.date = GgDate.makeDate(day, month + 1, year);
		log.gs_finderid = hour * 100 + min;
		log.finder = PreferenceHelper.getInstance().getNickname();
		log.text = edLogText.getText().toString();
        log.favoritePoint = cbFavPoint.isChecked();
	}
}
