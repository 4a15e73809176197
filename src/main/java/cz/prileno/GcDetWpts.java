/*
 * Shows the waypoints of the current cache, or of the ad hoc waypoint set when the enclosing
 * GcDetPagerHost reports ad hoc mode, as a sorted list whose rows show name, icon, direction,
 * distance, coordinates, date and joined comments. Tapping a row opens an icon context menu whose
 * handlers act on the tapped position. Adding, editing and projecting each put a clone into
 * GlobalDataManager.currentWpt and open PopupActivity. onActivityResult reads that shared field
 * back and either appends it or replaces the entry at oldIndex, depending on isNew. Orientation
 * sensor events and location updates both call notifyDataSetChanged, so getView redraws the
 * direction and distance columns.
 */
package cz.prileno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.GgDate;
import cz.prileno.data.Waypoint;
import cz.prileno.service.LocationService;
import cz.prileno.utils.Bearing;
import cz.prileno.utils.ExtNavHelper;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;

import yuku.iconcontextmenu.IconContextMenu;

public class GcDetWpts extends ListFragment implements View.OnClickListener, LocationService.AdLocationListener {

	/**
	 * Decides in onActivityResult whether the edited waypoint is appended or replaces the entry at
	 * oldIndex. It is written to the instance state bundle and restored in onCreate, so the choice
	 * survives recreation while PopupActivity is open.
	 */
	private boolean isNew;
	/**
	 * Set by onStop when the GPS-off preference removed the location listener. onResume then
	 * re-registers the listener once and clears the flag.
	 */
	private boolean restartGPS = false;

	/**
	 * Request code used for every PopupActivity launch here, and matched in onActivityResult.
	 */
	private static final int WPT_EDIT_DIALOG_ID = 1;
	private Button btnAdd;
	private Button btnSort;
	private Waypoint currentWpt = null;
	/**
	 * Adapter position of the waypoint being edited. The adapter wraps the cache's own wpts list,
	 * so this position is also the index passed to replaceWpt.
	 */
	private int oldIndex;
	/**
	 * Mode value read from ExtNavHelper. Zero hides the Sygic menu item, and the value is passed
	 * on unchanged to startSygic.
	 */
	private int sygicMode = 0;

	private IconContextMenu iconContextMenu = null;

	// sensor listeners
	private SensorManager	   sensorManager;
	private Sensor			   sensor;
	private ListView listView = null;
	/**
	 * bearing holds the newest raw sensor value[0], which getView reads. lastBearing is the value
	 * at the last list redraw.
	 */
	private float bearing = 0;
	private float lastBearing = 0;

	// -------------------------------------------------------------------------
	// SETUP SENSORS
	// -------------------------------------------------------------------------

	private final SensorEventListener sensorListener = new SensorEventListener() {
		// bearing is stored on every event, but the list is redrawn only past the threshold.
		// Example: lastBearing 100 and a reading of 108 gives no redraw; a reading of 111 redraws
		// the list and sets lastBearing to 111.
		public void onSensorChanged(SensorEvent event) {
			// save new values
			bearing = event.values[0];
			// update only when rotated more than 10 degrees
			if (Math.abs(bearing - lastBearing) > 10) {
				// update list
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// save new bearing
				lastBearing = bearing;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// empty
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a recreated fragment has a bundle. The defaults 0 and true apply if the keys are
		// absent.
		if (savedInstanceState != null) {
			// restore local values
			oldIndex = savedInstanceState.getInt("oldIndex", 0);
			isNew = savedInstanceState.getBoolean("isNew", true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		v = inflater.inflate(R.layout.wpt_list, container, false);
		btnAdd = v.findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
		btnSort = v.findViewById(R.id.btn_sort);
		btnSort.setOnClickListener(this);

		// Chooses the source the same way getCache does. The sort runs in place on the list held
		// by GlobalDataManager, so its order changes for every holder of that list.
		GeoCache cache = GlobalDataManager.getInstance().getCurrentCache();
		if (isAdHoc()) {
			cache = GlobalDataManager.getInstance().getAdHocWpts();
		}
		// With no cache or a null list, no adapter is set here, and reloadList creates one later.
		if (cache != null && cache.wpts != null) {
			Collections.sort(cache.wpts);
			setListAdapter(new WptListAdapter(getActivity(), R.layout.wpt_list_item, cache.wpts));
		}
		// The menu is built whenever a cache exists, even when its list is null. Each menu item
		// passes the tapped position along as the info object.
		if (cache != null) {

			iconContextMenu = new IconContextMenu(getActivity(), R.menu.wpt_context_menu);
			sygicMode = ExtNavHelper.getSygicMode(getActivity());
			// The Sygic item is shown only for a nonzero mode, and the Waze item only when
			// ExtNavHelper.isWaze is true.
			iconContextMenu.getMenu().findItem(R.id.menu_sygic).setVisible(sygicMode != 0);
			iconContextMenu.getMenu().findItem(R.id.menu_waze).setVisible(ExtNavHelper.isWaze(getActivity()));
			iconContextMenu.setOnIconContextItemSelectedListener((item, info) -> {
                // info is the list position stored by setInfo in the item click listener set up in
                // onResume.
                Integer index = (Integer) info;
                switch (item.getItemId()) {
                    case R.id.wpt_nav:
                        navigateToWpt(index);
                        break;
                    case R.id.wpt_del:
                        deleteWpt(index);
                        break;
                    case R.id.wpt_proj:
                        projectWpt(index);
                        break;
                    case R.id.wpt_edit:
                        editWpt(index);
                        break;
                    case R.id.wpt_ref:
                        setRefPoint(index);
                        break;
                    case R.id.wpt_share:
                        shareCoords(index);
                        break;
                    case R.id.menu_sygic:
                        sygicNavigate(index);
                        break;

                    case R.id.menu_waze:
                        wazeNavigate(index);
                        break;
                    case R.id.wpt_sysnav:
                        sysNavigate(index);
                        break;
                }
            });
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// set context menu listener
		listView = getListView();
		// iconContextMenu is null when onCreateView found no cache; the call then throws, and the
		// tap is ignored by the empty catch.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			try {
				iconContextMenu.setInfo(position);
				iconContextMenu.show();
			} catch (Exception e) {
			}
		});
		// restore listview state
		if (GlobalDataManager.getInstance().cacheWptsState != null && listView != null) {
			listView.onRestoreInstanceState(GlobalDataManager.getInstance().cacheWptsState);
		}

		// A flag set outside this fragment opens the add dialog straight away. onPause clears the
		// flag, so the dialog does not reopen on the next resume.
		if (GlobalDataManager.getInstance().isNewWpt) {
			isNew = true;
			Intent intent = new Intent(getActivity(), PopupActivity.class);
			intent.putExtra("item_id", "WDT");
			intent.putExtra("isNew", isNew);
			intent.putExtra("isAdHoc", isAdHoc());
			startActivityForResult(intent, WPT_EDIT_DIALOG_ID);
		}

		// init sensors
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		// start GPS service if not already running
		LocationService.startServiceSafely(getActivity());
		// Pairs with onStop, which removes the listener only when the GPS-off preference is set.
		if (restartGPS) {
			LocationService.setLocationListener(this);
			restartGPS = false;
		}
	}

	@Override
	public void onPause() {
		// save listview state
		if (listView != null) {
			// Saved before the view can be destroyed, so onResume can restore it.
			GlobalDataManager.getInstance().cacheWptsState = listView.onSaveInstanceState();
		}
		GlobalDataManager.getInstance().isNewWpt = false;
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// save local values
		savedInstanceState.putInt("oldIndex", oldIndex);
		savedInstanceState.putBoolean("isNew", isNew);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStop() {
		// When the preference is off, the listener stays registered through onStop.
		if (PreferenceHelper.getInstance().getGpsOff()) {
			// stop GPS service updates when screen is off
			LocationService.removeLocationListener(this);
			restartGPS = true;
		}
		super.onStop();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Called by the pager when this tab becomes visible, making this fragment the target of
		// LocationService updates.
		if (isVisibleToUser) {
			// update GPS listener
			LocationService.setLocationListener(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WPT_EDIT_DIALOG_ID:
			if (resultCode == Activity.RESULT_OK) {
				// The edited waypoint is taken from the shared field, not from the result Intent,
				// which is ignored. On any result other than RESULT_OK the list is left unchanged.
				currentWpt = GlobalDataManager.getInstance().currentWpt;
				if (isNew) {
					// add new wpt
					getCache().addWpt(currentWpt);
				} else {
					// replace old wpt
					getCache().replaceWpt(oldIndex, currentWpt);
				}
				reloadList();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void editWpt(int index) {
		// edit existing wpt
		isNew = false;
		// The editor works on a clone, and the listed waypoint is swapped out only when the result
		// is RESULT_OK.
		currentWpt = (Waypoint) getListAdapter().getItem(index);
		GlobalDataManager.getInstance().currentWpt = currentWpt.clone();
		oldIndex = index;
		Intent intent = new Intent(getActivity(), PopupActivity.class);
		intent.putExtra("item_id", "WDT");
		intent.putExtra("isNew", isNew);
		intent.putExtra("isAdHoc", isAdHoc());
		startActivityForResult(intent, WPT_EDIT_DIALOG_ID);
	}

	private void navigateToWpt(int index) {
		Waypoint point = (Waypoint) getListAdapter().getItem(index);
		// set navigation target and go to navigation tab
		if (isAdHoc()) {
			GlobalDataManager.getInstance().setAdHocNavigateTo(point);
			setCurrentTab(1);
		} else {
			GlobalDataManager.getInstance().setNavigateTo(point);
			setCurrentTab(GcDetPagerHost.getNavToTab());
		}
	}

	/**
	 * Scans all fragments in the manager; if there are several hosts, the last one found is used.
	 * Without a host, nothing happens.
	 */
	protected void setCurrentTab(int i) {
		// find pager host fragment
		GcDetPagerHost pagerHost = null;
		for (Fragment f : getFragmentManager().getFragments()) {
			if (f instanceof GcDetPagerHost) {
				pagerHost = (GcDetPagerHost) f;
			}
		}
		// select appropriate tab
		if (pagerHost != null) {
			pagerHost.setCurrentTab(i);
		}
	}

	/**
	 * Repeats the same scan on every call and returns false when no GcDetPagerHost is attached.
	 * getCache, menu handlers and dialog launches all depend on it.
	 */
	protected boolean isAdHoc() {
		// find pager host fragment
		GcDetPagerHost pagerHost = null;
		for (Fragment f : getFragmentManager().getFragments()) {
			if (f instanceof GcDetPagerHost) {
				pagerHost = (GcDetPagerHost) f;
			}
		}
		// return AdHoc state
		if (pagerHost != null) {
			return pagerHost.isAdHoc();
		}
		return false;
	}

	/**
	 * After confirmation, removes the waypoint from the cache list, calls delete on it, then
	 * re-sorts and refreshes. Cancel does nothing.
	 */
	private void deleteWpt(int index) {
                Waypoint wpt = (Waypoint) getListAdapter().getItem(index);
                AlertDialog.Builder conf = new AlertDialog.Builder(getActivity());
                conf.setIcon(android.R.drawable.ic_dialog_alert);
                conf.setTitle(wpt.name);
                conf.setMessage(R.string.wpt_del_confirm);
                conf.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
			    // List.remove(Object) drops the first element that equals wpt, not a position.
			    getCache().wpts.remove(wpt);
                wpt.delete();
                reloadList();
        });
        conf.setNegativeButton(android.R.string.cancel, null);
        conf.show();
	}

	private void projectWpt(int index) {
		// Projection always creates a new waypoint, so the result is appended and the source
		// waypoint stays untouched.
		isNew = true;
		// load projection parameters
		boolean metric = PreferenceHelper.getInstance().getUnits().equals("metric");
		Waypoint wpt = (Waypoint) getListAdapter().getItem(index);
		LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View d = factory.inflate(R.layout.wpt_project_param, null);
		final EditText distance = d.findViewById(R.id.editText1);
		final EditText bearing = d.findViewById(R.id.editText2);
		TextView text = d.findViewById(R.id.textView1);
		text.setText(getString(R.string.wpt_proj_distance) + " (" + (metric ? "m" : "ft") + ")");

		// show dialog
		AlertDialog.Builder conf = new AlertDialog.Builder(getActivity());
		conf.setIcon(android.R.drawable.ic_dialog_alert);
		conf.setTitle(getString(R.string.wpt_cm_proj));
		conf.setView(d);
		conf.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
		    // An empty or non-numeric field leaves its value at 0.
		    double dst = 0;
		    double brng = 0;
		    // read values, unparsable input stays 0
		    try {
			dst = Double.parseDouble(distance.getText().toString());
		    } catch (NumberFormatException e) {
		    }
		    try {
			brng = Double.parseDouble(bearing.getText().toString());
		    } catch (NumberFormatException e) {
		    }
			// In imperial mode the entered distance is divided by 3.2808399 before projection,
			// e.g. 328.08399 entered becomes 100.
			dst = (metric) ? dst : dst / 3.2808399;
		    // create new wpt from existing one
			GeoPoint p = GeoPoint.projectPoint(dst, brng, wpt);
			// The new waypoint gets only the cache code, the doNotOverwrite flag, the projected
			// coordinates and a fresh prefix. Nothing else is copied from the source waypoint.
			currentWpt = new Waypoint();
			// copy relevant data
			currentWpt.code = getCache().code;
			currentWpt.doNotOverwrite = true;
			currentWpt.setLat(p.getLat());
			currentWpt.setLon(p.getLon());
			currentWpt.prefix = getCache().createWptPrefix();
			// save in memory
			GlobalDataManager.getInstance().currentWpt = currentWpt.clone();
			// show edit wpt dialog
			Intent intent = new Intent(getActivity(), PopupActivity.class);
			intent.putExtra("item_id", "WDT");
			intent.putExtra("isNew", isNew);
			intent.putExtra("isAdHoc", isAdHoc());
			startActivityForResult(intent, WPT_EDIT_DIALOG_ID);
		});
		conf.setNegativeButton(android.R.string.cancel, null);
		conf.show();
	}

	private void setRefPoint(int index) {
		Waypoint wpt = (Waypoint) getListAdapter().getItem(index);
		// The reload flag is raised together with the new reference point.
		GlobalDataManager.getInstance().setNeedReload(true);
		GlobalDataManager.getInstance().setReferencePoint(wpt);

		// compose message
		String msg = "" + wpt.name + " " + getResources().getString(R.string.det_m_setref_toast);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	private void shareCoords(int index) {
		Waypoint point = (Waypoint) getListAdapter().getItem(index);
        // Builds a geo: URI that centres on the coordinates, with a query of the same coordinates
        // labelled "code | name", URI-encoded. Any failure to start an activity shows a toast.
        final Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point.getLat() + "," + point.getLon() + "?q="
				+ Uri.encode("" + point.getLat() + "," + point.getLon() + "(" + point.code + " | " + point.getName() + ")")));
		try {
			startActivity(geoIntent);		
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Cannot start navigation app", Toast.LENGTH_SHORT).show();
		}
	}

	private void sygicNavigate(int index) {
		Waypoint point = (Waypoint) getListAdapter().getItem(index);
        ExtNavHelper.startSygic(getActivity(), sygicMode, point.getLat(), point.getLon());
	}

	private void wazeNavigate(int index) {
		Waypoint point = (Waypoint) getListAdapter().getItem(index);
		ExtNavHelper.startWaze(getActivity(), point.getLat(), point.getLon());
	}

	private void sysNavigate(int index) {
		Waypoint point = (Waypoint) getListAdapter().getItem(index);
        // Uses the google.navigation scheme with coordinates formatted by FormatUtils.formatCoords
        // with its flag false. A start failure shows the same toast as shareCoords.
        final Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" +
				FormatUtils.formatCoords(point.getLat(), point.getLon(), false)));
		try {
			startActivity(geoIntent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Cannot start navigation app", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles both buttons. The two checks are independent, and a click on any other view does
	 * nothing.
	 */
	public void onClick(View v) {
		// add new waypoint
		if (v == btnAdd) {
			isNew = true;
			currentWpt = new Waypoint();
			// default fill current cache code and do not overwrite
			currentWpt.code = getCache().code;
			currentWpt.doNotOverwrite = true;
			// Without a last known fix, the coordinates keep their Waypoint defaults.
			Location loc = LocationService.getLocation();
			if (loc != null) {
				// load last measured location
				currentWpt.setLat(loc.getLatitude());
				currentWpt.setLon(loc.getLongitude());
			}
			currentWpt.prefix = getCache().createWptPrefix();
			// save to global manager for popup dialog
			GlobalDataManager.getInstance().currentWpt = currentWpt.clone();
			// spawn dialog to edit data
			Intent intent = new Intent(getActivity(), PopupActivity.class);
			intent.putExtra("item_id", "WDT");
			intent.putExtra("isNew", isNew);
			intent.putExtra("isAdHoc", isAdHoc());
			startActivityForResult(intent, WPT_EDIT_DIALOG_ID);
		}

		// sort waypoints
		if (v == btnSort) {
			final CharSequence[] items = { getActivity().getString(R.string.search_m_sort_dist),
					getActivity().getString(R.string.search_m_sort_name) };
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getActivity().getString(R.string.search_m_sort));
			// Item 0 maps to order 0 and item 1 to order 1. The order is written to preferences
			// before the list is sorted with Waypoint's natural ordering.
			builder.setItems(items, (dialog, item) -> {
                int order = -1;
                // parse chosen sort order
                switch (item) {
                    case 0:
                        order = 0;
                        break;
                    case 1:
                        order = 1;
                        break;
                    default:
                        break;
                }
                // sort list when sort order valid
                if (order >= 0) {
                    PreferenceHelper.getInstance().setWptSortOrder(order);
                    WptListAdapter adapter = (WptListAdapter) getListAdapter();
                    // adapter.wpts is the cache's own list, so this sort reorders the shared data
                    // too.
                    Collections.sort(adapter.wpts);
                    adapter.notifyDataSetChanged();
                }
            });
			builder.show();
		}
	}

	/**
	 * Each call re-evaluates isAdHoc, so the result follows the pager host's current mode.
	 */
	protected GeoCache getCache() {
		if (isAdHoc()) {
			return GlobalDataManager.getInstance().getAdHocWpts();
		}
		return GlobalDataManager.getInstance().getCurrentCache();
	}

	private void reloadList() {
		ListAdapter adap = getListAdapter();
		// Covers the case where onCreateView set no adapter. Once an adapter exists, only a sort
		// and a refresh are needed, because it wraps the same list.
		if (adap == null) {
			setListAdapter(new WptListAdapter(getActivity(), R.layout.wpt_list_item, getCache().wpts));
		}
		Collections.sort(getCache().wpts);
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}

	//-------------------------------------------------------------------------
	// GPS listener
	//-------------------------------------------------------------------------

	@Override
	public void onLocationChanged(Location location) {
		// update lists
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		// getView recomputes each visible row's distance and direction, so a refresh is enough
		// after a location change.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	//-------------------------------------------------------------------------
	// Adapter class
	//-------------------------------------------------------------------------

	private class WptListAdapter extends ArrayAdapter<Waypoint> {

		/**
		 * The very list passed to the constructor, which getView indexes by position. Sorting it
		 * reorders the adapter's rows.
		 */
		private final ArrayList<Waypoint> wpts;
		@LayoutRes private final int resId;

		public WptListAdapter(Context context, @LayoutRes int textViewResourceId, ArrayList<Waypoint> points) {
			super(context, textViewResourceId, points);
			wpts = points;
			resId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled row views are reused, so each call overwrites the fields it sets.
			if (v==null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resId, null);
			}
			Waypoint point = wpts.get(position);
			// set warning visibility
			TextView warning = v.findViewById(R.id.item_warning);
			GeoCache cache = getCache();
			// The warning shows only for doNotOverwrite waypoints whose dateUpdate2 is not newer
			// than the cache's listingDateUpdate. Example: doNotOverwrite true, dateUpdate2 5,
			// listingDateUpdate 7 gives a visible warning; dateUpdate2 9 hides it.
			if (point.dateUpdate2 > cache.listingDateUpdate || !point.doNotOverwrite) {
				warning.setVisibility(View.INVISIBLE);
			} else {
				warning.setVisibility(View.VISIBLE);
			}
			
			// stub wpt without a name shows no name, icon or visited flag
			if (point.name != null) {
				// fill wpt name
				TextView textName = v.findViewById(R.id.item_name);
				textName.setText(point.prefix + " " + point.name);
				// fill wpt icon
				ImageView icon = v.findViewById(R.id.item_type);
				int iconId = point.getIcon();
				icon.setImageResource(iconId);
				// fill visited icon
				ImageView icon2 = v.findViewById(R.id.item_visited);
				if (point.visited) {
					icon2.setVisibility(View.VISIBLE);
				} else {
					icon2.setVisibility(View.INVISIBLE);
				}
			}
			// The raw sensor bearing is corrected by Bearing.adjustBearing before the row's
			// direction icon is chosen from it.
			float bearingNow = Bearing.adjustBearing(getActivity(), bearing, null);
			ImageView compass = v.findViewById(R.id.item_direction);
			int direction = point.getDirection(bearingNow);
			compass.setImageResource(direction);
			TextView distance = v.findViewById(R.id.item_distance);
			distance.setText(point.getDistance());
			TextView coords = v.findViewById(R.id.item_coords);
			String lat = FormatUtils.formatCoords(point.getLat(), point.getLon(), false);
			coords.setText(lat);
			TextView date = v.findViewById(R.id.item_date);
			date.setText(GgDate.toString(point.dateUpdate));
			// join cmt fields
			TextView cmt = v.findViewById(R.id.item_cmt);
			// Joins the non-empty shortDescr, comment and formula with "|". For example, "A", null
			// and "B" give "A|B", and all empty give an empty line.
			StringBuilder sb = new StringBuilder();
			if (point.shortDescr != null && point.shortDescr.length() > 0) {
				sb.append(point.shortDescr);
			}
			if (point.comment != null && point.comment.length() > 0) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(point.comment);
			}
			if (point.formula != null && point.formula.length() > 0) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(point.formula);
			}
			cmt.setText(sb.toString());
			return v;
		}

	}


}
