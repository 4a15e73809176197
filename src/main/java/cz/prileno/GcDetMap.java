/*
 * Shows a map tab that draws either on the app's own map view or on a Mapsforge renderer, chosen
 * once in onCreate from the configured map source. onCreate picks the renderer and sets up
 * Mapsforge globals, onCreateView inflates the matching layout and wires controls and menus, and
 * onResume/onStop or onPause attach and detach the map, location listener and orientation sensor.
 * Location fixes and bearing readings are forwarded into the map view, and the navigation target
 * is read from GlobalDataManager on each fix. Settings or layer changes tear down the Mapsforge
 * resources and reload the fragment through the pager host or the hosting activity.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.Track;
import cz.prileno.data.Waypoint;
import cz.prileno.map.MapConfig;
import cz.prileno.map.MapQuickSelect;
import cz.prileno.map.MapView;
import cz.prileno.service.LocationService;
import cz.prileno.ui.FileSelDlg;
import cz.prileno.ui.NearestContextMenu;
import cz.prileno.ui.NearestContextMenuItem;
import cz.prileno.utils.CacheExportGPX;
import cz.prileno.utils.FileDownloadService;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

import yuku.iconcontextmenu.IconContextMenu;

/**
 * Detail fragment - map tab
 */
public class GcDetMap extends GcDetBase implements View.OnClickListener,
		View.OnLongClickListener, MapView.MapViewEventListener, LocationService.AdLocationListener,
		OnDialogResultListener, XmlRenderThemeMenuCallback {

	/**
	 * Request codes for the popup activities: DLG_FILTER is 1 and DLG_SETTINGS is 2, and
	 * onActivityResult dispatches on these values.
	 */
	private final int DLG_FILTER = 1;
	private final int DLG_SETTINGS = DLG_FILTER + 1;
	protected GeoCache cache = null;
	protected String code = null;
	private ToggleButton caches;
	private ToggleButton labels;
	private Button layer;
	private Button more;
	private TextView navTarget;
	private TextView navDist;
	private ProgressBar progress;
	private Button zoomIn;
	private Button zoomOut;
	private ToggleButton movingMap;
	/**
	 * mv is dereferenced without checks in many places, so both layouts must provide it; mfMv is
	 * the Mapsforge view, set to null by destroyMap.
	 */
	private MapView mv;
	private org.mapsforge.map.android.view.MapView mfMv;
	/**
	 * Fixed in onCreate for the fragment's lifetime; it must be known before onCreateView chooses
	 * the layout.
	 */
	private boolean isMapsforge;
	/**
	 * Created in initMapsForge and released in destroyMap.
	 */
	private TileCache tileCache;
	/**
	 * Set in onStop when the GPS-off preference removed the location listener, so onResume knows
	 * to register it again.
	 */
	private boolean restartGPS = false;
	/**
	 * True when no GcDetPagerHost is among this manager's fragments; decides whether help is shown
	 * on creation or when the tab becomes visible.
	 */
	private boolean isStandalone;
	private boolean isAdhoc;
	private boolean isViewTrack;
	/**
	 * Current navigation target, reloaded in onResume and on every location change from either the
	 * ad-hoc or the normal target.
	 */
	private GeoPoint navTo = null;
	private List<NearestContextMenuItem> contextMenu = null;
	private NearestContextMenu nearestContextMenu = null;
	private XmlRenderThemeStyleMenu renderThemeStyleMenu;
	private IconContextMenu moreContextMenu = null;

	/**
	 * Called when the fragment is first created. Reads the arguments and
	 * prepares the map source.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load intent settings if present
		Bundle args = getArguments();
		// Arguments are optional; without them isViewTrack and isAdhoc keep their default false.
		if (args != null) {
			isViewTrack = args.getBoolean("viewTrack", false);
			isAdhoc = args.getBoolean(GlobalDataManager.SHOW_ADHOC);
		}

		cache = GlobalDataManager.getInstance().getCurrentCache();
		// Any exception while reading the map source type falls back to the app's own map view
		// instead of failing creation.
		try {
			isMapsforge = MapConfig.getInstance().getCurrentMapSrcType()
					.equals("MapsForge");
		} catch (Exception e) {
			isMapsforge = false;
		}
		// The Mapsforge graphic factory and scale factor must be set up before onCreateView
		// inflates the Mapsforge layout.
		if (isMapsforge) {
			// create viewers
			AndroidGraphicFactory.createInstance(this.getActivity()
					.getApplication());
			DisplayModel.setDeviceScaleFactor(PreferenceHelper.getInstance()
					.getMapScaleFactor());
		}
		// Only under MainDetailActivity is the listener registered here; otherwise it is added
		// when the tab becomes visible or after a restart in onResume.
		if (getActivity() instanceof MainDetailActivity) {
			LocationService.setLocationListener(this);
		}
	}

	/**
	 * Called when fragment is paused
	 */
	@Override
	public void onPause() {
		// Paired with mv.openMap in onResume.
		if (mv != null) {
			mv.closeMap();
		}
		super.onPause();
	}

	/**
	 * Creates the map view and its controls.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		if (isMapsforge) {
			view = inflater.inflate(R.layout.gc_detail_map_mf, container, false);
		} else {
			view = inflater.inflate(R.layout.gc_detail_map, container, false);
		}
		mv = (MapView) view.findViewById(R.id.map);
		// Outside initMapsForge, every use of mfMv checks it for null.
		mfMv = (org.mapsforge.map.android.view.MapView) view	.findViewById(R.id.mapMf);

		mv.setIsAdhoc(isAdhoc);

		// initMapsForge relies on mfMv found above and hands it to mv at the end.
		if (isMapsforge) {
			initMapsForge();
		}
		nearestContextMenu = new NearestContextMenu(getActivity());
		// A distance of zero or more selects a cache or waypoint target and opens the detail view;
		// a negative distance turns the tapped point into a new waypoint of the ad-hoc set.
		nearestContextMenu.setOnClickListener(item -> {
				if (item.distance >= 0) {
					GlobalDataManager.getInstance().setNavigateTo(
							item.geoPoint);
					if (item.geoPoint instanceof GeoCache) {
						GlobalDataManager.getInstance().setCurrentCache(
								(GeoCache) item.geoPoint);
					} else {
						// For a waypoint, the owning cache is read by the waypoint's code; if the
						// database cannot be opened, the current cache stays unchanged.
						GgDbAdapter h = GgDbAdapter.getInstance(true);
						if (h.open() != null) {
							// waypoint target - read matching cache
							GeoCache cache = h.readCache(
									item.geoPoint.code, true);
							GlobalDataManager.getInstance()
									.setCurrentCache(cache);
							h.close();
						}
					}
					PreferenceHelper.getInstance().setCurrentCache(
							item.geoPoint);
					// Mapsforge resources are released before the activity switches to the "DET"
					// fragment.
					destroyMap();
					if (getActivity() instanceof IfReloadable) {
						// The tab index is offset by CURR_TAB_OFFSET, marking a forced tab for the
						// pager host; it is passed through here without being decoded.
						GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_CACHE,
								GcDetPagerHost.getNavToTab() + GlobalDataManager.CURR_TAB_OFFSET);

						((IfReloadable) getActivity()).setFragment("DET",
								true);
					}
				} else {
					// handle adhoc point
					Waypoint wp = new Waypoint();
					// The new waypoint takes the ad-hoc set's code, a fresh prefix and the tapped
					// coordinates; a clone becomes the current waypoint, flagged as new, before
					// the ad-hoc set is reset.
					GeoCache ah = GlobalDataManager.getInstance()
							.getAdHocWpts();
					wp.code = ah.code;
					wp.doNotOverwrite = true;
					wp.setLat(item.geoPoint.getLat());
					wp.setLon(item.geoPoint.getLon());
					wp.prefix = ah.createWptPrefix();

					GlobalDataManager.getInstance().currentWpt = wp.clone();
					GlobalDataManager.getInstance().isNewWpt = true;
					if (getActivity() instanceof IfReloadable) {
						((IfReloadable) getActivity()).setFragment("WPT",
								true);
					}
					// clear adhoc waypoint
					GlobalDataManager.getInstance().resetAdHocWpts();
				}
		});

		// Mapsforge or offline sources get menu map_menu2, all other sources map_menu.
		if (isMapsforge || MapConfig.getInstance().isOffline()) {
			moreContextMenu = new IconContextMenu(getActivity(),
					R.menu.map_menu2);
		} else {
			moreContextMenu = new IconContextMenu(getActivity(),
					R.menu.map_menu);
		}
		moreContextMenu.setOnIconContextItemSelectedListener((final MenuItem item,
					final Object info) -> {
				switch (item.getItemId()) {

				case R.id.map_settings:
					// The settings popup opens on the map tab; returning with DLG_SETTINGS makes
					// onActivityResult restart the map.
					Intent popSet = new Intent(getActivity(), PopupActivity.class);
					popSet.putExtra("item_id", "SET");
					popSet.putExtra("tab", PreferencesPage.TAB_MAP);
					startActivityForResult(popSet,DLG_SETTINGS);
					break;
				case R.id.map_new_trip:
					// Track creation runs on a background task behind a progress dialog.
					new NewTrackTask().execute();
					break;
				case R.id.menu_exp_gpx:
					// Save dialog limited to names ending in .gpx, proposing export.gpx in the
					// data folder; any format greater than zero is passed to exportGPX as true.
					new FileSelDlg(getActivity(),
							new OnDialogResultListener() {
								public void onResult(String filePath,
										int format) {
									mv.exportGPX(filePath, format > 0);
								}

								public void onCancel() {
								}

								public void onResult(String str) {
								}
							}, FileSelDlg.MODE_SAVE, FileSelDlg.HANDLE_SAVE_GPX, ".*\\.gpx",
							PreferenceHelper.getInstance().getDataFolder()
							+ "/export.gpx")
							.setFileFormat(CacheExportGPX.formatGPX)
							.show();
					break;
				case R.id.map_info:
					// The map view's info text is rendered as HTML in a WebView inside a dialog.
					WebView wv = new WebView(getActivity());
					wv.loadDataWithBaseURL(null, mv.getInfo(),
							"text/html", "UTF-8", null);
					new AlertDialog.Builder(getActivity())
					.setView(wv).setTitle(R.string.mm_info)
					.setPositiveButton(android.R.string.ok, null)
					.show();
					break;
				// Centering on a point also turns moving map off in both the view and its toggle,
				// so the next fix does not pull the map away.
				case R.id.map_center_nav:
					GeoPoint gp = GlobalDataManager.getInstance()
							.getNavigateTo();
					if (gp != null) {
						mv.setCenter(gp.getLat(), gp.getLon());
						mv.setMovingMap(false);
						movingMap.setChecked(false);
					}
					break;
				case R.id.map_cancel_nav:
					GlobalDataManager.getInstance().setNavigateTo(null);
					break;
				case R.id.map_center_ref:
					GeoPoint rp = GlobalDataManager.getInstance()
							.getReferencePoint(false);
					if (rp != null) {
						mv.setCenter(rp.getLat(), rp.getLon());
						mv.setMovingMap(false);
						movingMap.setChecked(false);
					}
					break;
				case R.id.map_refresh:
					mv.refreshMap();
					break;
				case R.id.map_filter:
					// The filter popup opens with search and map disabled; DLG_FILTER makes
					// onActivityResult reset the map's filter.
					Intent popFlt = new Intent(getActivity(), PopupActivity.class);
					popFlt.putExtra("item_id", "FLT");
					popFlt.putExtra("disable_search", true);
					popFlt.putExtra("disable_map", true);
					startActivityForResult(popFlt,DLG_FILTER);
					break;
				default:
					break;
				}
		});

		navDist = (TextView) view.findViewById(R.id.item_distance);
		navTarget = (TextView) view.findViewById(R.id.item_name);
		progress = (ProgressBar) view.findViewById(R.id.progressBar1);

		layer = (Button) view.findViewById(R.id.btn_layer);
		layer.setOnClickListener(this);
		layer.setOnLongClickListener(this);
		caches = (ToggleButton) view.findViewById(R.id.btn_caches);
		caches.setOnClickListener(this);
		// Toggle states start from preferences; onClick forwards later changes to mv.
		caches.setChecked(PreferenceHelper.getInstance().getMapCaches());
		labels = (ToggleButton) view.findViewById(R.id.btn_labels);
		labels.setOnClickListener(this);
		labels.setChecked(PreferenceHelper.getInstance().getMapLabels());
		more = (Button) view.findViewById(R.id.btn_more);
		more.setOnClickListener(this);
		// A plain click on this button shows moreContextMenu through onClick.
		registerForContextMenu(more);
		zoomIn = (Button) view.findViewById(R.id.btn_zoom_in);
		zoomIn.setOnClickListener(this);
		zoomOut = (Button) view.findViewById(R.id.btn_zoom_out);
		zoomOut.setOnClickListener(this);

		movingMap = (ToggleButton) view.findViewById(R.id.btn_movmap);
		movingMap.setOnClickListener(this);
		movingMap.setChecked(PreferenceHelper.getInstance().isMovingMap());

		// mv reports its state changes to onMapEvent.
		mv.setEventListener(this);

		// bearing sensor
		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		// For this sensor type values[0] is the azimuth in degrees; the listener is registered in
		// onResume and removed in onStop.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Standalone means no pager host was found; help is then shown here once, otherwise when
		// the tab becomes visible.
		isStandalone = true;
		for (Fragment f : getFragmentManager().getFragments())
			if (f instanceof GcDetPagerHost)
				isStandalone = false;
		if (isStandalone) {
			Help.showHelp(getActivity(), Help.HELP_MAP);
		}
	}

	/**
	 * Called when the fragment will be displayed in viewpager.
	 * 
	 * @param isVisibleToUser
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Location updates are received only while the tab is visible in the pager.
		if (isVisibleToUser) {
			LocationService.setLocationListener(this);
			if (!isStandalone) {
				// the new fragment is just now visible. Show help if desired.
				Help.showHelp(getActivity(), Help.HELP_MAP);
			}
		} else {
			LocationService.removeLocationListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// establish navigation target
		if (isAdhoc) {
			navTo = GlobalDataManager.getInstance().getAdHocNavigateTo();
		} else {
			navTo = GlobalDataManager.getInstance().getNavigateTo();
		}
		// With a target the map is centered on it on every resume; without one both labels show
		// "???".
		if (navTo != null) {
			navTarget.setText(navTo.name);
			navDist.setText(navTo.getDistance(true));
			if (mv != null) {
				mv.setCenter(navTo.getLat(), navTo.getLon());
			}
		} else {
			navTarget.setText("???");
			navDist.setText("???");
		}

		// When only viewing a track, the location service is not started.
		if (!isViewTrack) {
			LocationService.startServiceSafely(getActivity());
		}
		sensorManager.registerListener(sensorListener, sensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		if (mv != null) {
			mv.openMap();
		}
		// Restores the listener onStop removed under the GPS-off preference.
		if (restartGPS) {
			LocationService.setLocationListener(this);
			restartGPS = false;
		}
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}

		// Pending tile downloads are cleared while the fragment is stopped.
		FileDownloadService.getInstance().clear();

		// With the GPS-off preference the listener is dropped while stopped, and restartGPS tells
		// onResume to add it back.
		if (PreferenceHelper.getInstance().getGpsOff()) {
			LocationService.removeLocationListener(this);
			restartGPS = true;
		}

		// save last center point
		PreferenceHelper.getInstance().setLastPoint(
				MapConfig.getInstance().getCenter());

		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases Mapsforge resources that survived onPause.
		destroyMap();
	}

	/**
	 * Repeated calls do nothing, since both fields are nulled after release; it runs from
	 * onDestroy, restartMe and the nearest-items menu.
	 */
	private void destroyMap() {
		if (mfMv != null) {
			mfMv.destroyAll();

			AndroidGraphicFactory.clearResourceMemoryCache();
			mfMv = null;
		}
		if (tileCache != null) {
			tileCache.destroy();
			tileCache = null;
		}
	}

	public void onClick(View v) {
		// Each check compares against a distinct control, so at most one branch runs; only the
		// layer branch returns early.
		if (v == movingMap) {
			// set moving map flag
			PreferenceHelper.getInstance().setMovingMap(
					movingMap.isChecked());
			mv.setMovingMap(movingMap.isChecked());
			mv.invalidate();
			// Feeds the last known location at once so the map applies the new mode without
			// waiting for the next update.
			onLocationChanged(LocationService.getLocation());
		}

		// Zoom steps are applied to mv and, when present, to the Mapsforge view as well.
		if (v == zoomIn) {
			mv.zoomIn();
			if (mfMv != null) {
				((org.mapsforge.map.android.view.MapView) mfMv).getModel().mapViewPosition
						.zoomIn();
			}
		}
		if (v == zoomOut) {
			mv.zoomOut();
			if (mfMv != null) {
				((org.mapsforge.map.android.view.MapView) mfMv).getModel().mapViewPosition
						.zoomOut();
			}
		}
		if (v == caches) {
			mv.setShowCaches(caches.isChecked());
		}
		if (v == more) {
			moreContextMenu.show();
		}
		if (v == labels) {
			mv.setShowLabels(labels.isChecked());
		}
		if (v == layer) {
			onLayerClick(false);
			return;
		}
	}

	public boolean onLongClick(View v) {
		// A long click uses the separately configured long-click mode and returns true to consume
		// the event.
		if (v == layer) {
			onLayerClick(true);
			return true;
		}
		return false;
	}

	private void onLayerClick(boolean longClick) {
		// "layer" cycles the map layer, and on Mapsforge also restarts the fragment because its
		// renderer is built only in initMapsForge; "qms" opens quick select, whose choice arrives
		// in onResult(String); other values do nothing.
		String mode = PreferenceHelper.getInstance().getLayerButtonMode(longClick);
		if (mode.equals("layer")) {
			mv.changeLayer();
			if (isMapsforge) {
				restartMe();
			}
		}
		if (mode.equals("qms")) {
			new MapQuickSelect(getActivity(), this).show();
		}
	}

	/**
	 * Called when activity created another activity and that other activity
	 * returns some result.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DLG_SETTINGS) {
			restartMe();
		}
		if (requestCode == DLG_FILTER) {
			mv.resetFilter();
		}
	}

	/**
	 * Type codes come from mv: values for types 1 to 4 are Booleans, type 5 carries the list of
	 * nearest items.
	 */
	public void onMapEvent(int type, Object value) {
		switch (type) {
		case 1:
			// moving map mode changed
			movingMap.setChecked((Boolean) value);
			break;
		case 2:
			// zoom in availability
			zoomIn.setVisibility(((Boolean) value) ? View.VISIBLE : View.INVISIBLE);
			break;
		case 3:
			// zoom out availability
			zoomOut.setVisibility(((Boolean) value) ? View.VISIBLE : View.INVISIBLE);
			break;
		case 4:
			// loading indicator
			progress.setVisibility(((Boolean) value) ? View.VISIBLE : View.INVISIBLE);
			break;
		case 5:
			// nearest items context menu
			if (value == null)
				return;
			// Unchecked cast; the nearest-items menu is rebuilt from this list each time it is
			// shown.
			contextMenu = (ArrayList<NearestContextMenuItem>) value;
			if (contextMenu == null)
				return;
			nearestContextMenu.clearItems();
			for (NearestContextMenuItem item : contextMenu) {
				nearestContextMenu.addItem(item);
			}
			nearestContextMenu.createMenu("").show();
			break;
		default:
			break;
		}
	}

	/**
	 * Location change handler
	 */
	public void onLocationChanged(Location location) {
		// Fixes can arrive before onCreateView has run; until then there are no views to update.
		if (navDist == null)
			return;

		// A new location has been set
		if (isAdhoc) {
			navTo = GlobalDataManager.getInstance().getAdHocNavigateTo();
		} else {
			navTo = GlobalDataManager.getInstance().getNavigateTo();
		}
		if (navTo != null) {
			// Only the distance is updated here; the target name is set in onResume.
			navDist.setText(navTo.getDistance(true));
		}
		if (mv != null) {
			mv.setLocation(location);
			mv.invalidate();
		}
	}

	public void onResult(String mapDescription) {
		// Quick-select result: an unchanged description does nothing; a new one is saved and
		// request code 2, which is DLG_SETTINGS, makes onActivityResult restart the map.
		if (!MapConfig.getInstance().getMapDescription(true)
				.equals(mapDescription)) {
			MapConfig.getInstance().setPreferences(mapDescription);
			onActivityResult(2, 0, null);
		}
	}

	/**
	 * Shows a progress dialog on the UI thread, starts a new track off it, then dismisses the
	 * dialog and redraws the map.
	 */
	private class NewTrackTask extends AsyncTask<Void, String, Void> {
		private ProgressDialog progressDialog;

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.dlg_loading));
		}

		protected Void doInBackground(Void... arg0) {
			// as we want to start a new log we'll clear any data held in the
			// tail buffer first
			LocationService.flushTailBuffer();
			// Order matters: after the buffer is flushed a new track is created, the log cleared
			// and its id set, so later points are recorded under the new track.
			Track track = Track.create();
			LocationService.clearTrackLog();
			LocationService.setTrackId(track.trackid);
			return null;
		}

		protected void onPostExecute(Void result) {
			// Exceptions from dismiss are ignored, for example when the dialog's window is no
			// longer attached.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			mv.invalidate();
		}
	}

	private SensorManager sensorManager;
	private Sensor sensor;
	private float lastBearing = 0;
	private final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (mv != null) {
				// Redraws only when the azimuth changed; lastBearing starts at 0.
				if (event.values[0] != lastBearing) {
					mv.setBearing(event.values[0]);
					mv.invalidate();
					lastBearing = event.values[0];
				}
			}
		}
	};

	/**
	 * Validates the map file, configures the Mapsforge view, tile cache, start position and theme,
	 * then adds the tile layer and links the view into mv.
	 */
	private void initMapsForge() {

		String mapFile = MapConfig.getInstance().getMapFile();
		String themePath = MapConfig.getInstance().getMapTheme();

		// An empty or unreadable map file shows a toast and navigates up to MainActivity without
		// building the map.
		if (mapFile == null || mapFile.length() == 0) {
			Toast.makeText(getActivity(),
					getString(R.string.pref_map_file_missing),
					Toast.LENGTH_LONG).show();
			// return to main activity
			NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(),
					MainActivity.class));
			return;
		}

		File mapFileFile = new File(mapFile);
		if (!mapFileFile.exists() || !mapFileFile.canRead()) {
			Toast.makeText(getActivity(),
					getString(R.string.pref_map_file_missing),
					Toast.LENGTH_LONG).show();
			// return to main activity
			NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(),
					MainActivity.class));
			return;
		}

		// open and display map
		try {
			mfMv.setClickable(true);
			mfMv.setBuiltInZoomControls(false);
			mfMv.getFpsCounter().setVisible(false);
			mfMv.getMapScaleBar().setVisible(false);
			// Tile cache named "fragments", sized from the display tile size with screen ratio 1
			// and overdraw factor 1.5.
			tileCache = AndroidUtil.createTileCache(getActivity(), "fragments",
					mfMv.getModel().displayModel.getTileSize(), 1f,
					(double) 1.5);

			IMapViewPosition mapViewPosition = mfMv.getModel().mapViewPosition;
			// Start center and zoom come from MapConfig; the zoom is cast to a byte as the
			// Mapsforge API needs.
			mapViewPosition.setCenter(new LatLong(MapConfig.getInstance()
					.getCenterLat(), MapConfig.getInstance().getCenterLon()));
			mapViewPosition.setZoomLevel((byte) MapConfig.getInstance()
					.getZoom());

			String err = null;
			XmlRenderTheme theme = null;
			// A set theme path loads an external theme with this fragment as style-menu callback,
			// so getCategories chooses its categories; an empty path uses the internal default
			// theme.
			if (themePath != null && themePath.length() > 0) {
				File themeFile = new File(themePath);
				try {
					theme = new ExternalRenderTheme(themeFile);
					theme.setMenuCallback(this);
				} catch (FileNotFoundException e) {
					err = e.getLocalizedMessage();
					e.printStackTrace();
				}
			} else {
				theme = InternalRenderTheme.DEFAULT;
			}
			// A missing theme file shows an alert and returns, leaving the Mapsforge view without
			// a tile layer.
			if (err != null) {
				new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.pref_map_theme)
						.setMessage(err)
						.setPositiveButton(android.R.string.ok, null).show();
				return;
			}
			TileRendererLayer tileRendererLayer = AndroidUtil
					.createTileRendererLayer(tileCache, mapViewPosition,
							new MapFile(mapFileFile),
							theme, false, true, false);
			mfMv.getLayerManager().getLayers().add(tileRendererLayer);
			mfMv.setVisibility(View.VISIBLE);
			if (mv != null) {
				mv.mfMv = mfMv;
			}
		} catch (Exception e) {
			Toast.makeText(
					getActivity(),
					getString(R.string.pref_map_file_invalid),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Empty handlers required by OnDialogResultListener; only onResult(String) acts.
	 */
	@Override
	public void onCancel() {
	}

	@Override
	public void onResult(String str, int format) {
	}

	@Override
	public Set<String> getCategories(
			XmlRenderThemeStyleMenu renderThemeStyleMenu) {
		// Mapsforge style callback: the selected style is read from shared preferences under the
		// menu id, defaulting to the theme's value, and an unknown style returns null.
		this.renderThemeStyleMenu = renderThemeStyleMenu;
		String defaultValue = this.renderThemeStyleMenu.getDefaultValue();
		String id = this.renderThemeStyleMenu.getId();
		SharedPreferences sharedPreferences = PreferenceHelper
				.getInstance().getSharedPreferences();
		String selectedStyle = sharedPreferences.getString(id, defaultValue);

		XmlRenderThemeStyleLayer baseLayer = this.renderThemeStyleMenu
				.getLayer(selectedStyle);
		if (baseLayer == null) {
			return null;
		}

		// get set of categories to show per default
		Set<String> categories = baseLayer.getCategories();

		// add categories according to overlay settings
		for (XmlRenderThemeStyleLayer layer : baseLayer.getOverlays()) {
			// Each overlay adds its categories when its preference, keyed by the layer id and
			// defaulting to the layer's enabled flag, is true.
			if (sharedPreferences.getBoolean(layer.getId(), layer.isEnabled())) {
				categories.addAll(layer.getCategories());
			}
		}

		return categories;
	}

	private void restartMe() {
		// Without a fragment manager the fragment is detached and nothing is restarted.
		FragmentManager fm = this.getFragmentManager();
		if (fm == null)
			return;
		// Mapsforge resources are released first; then the pager host restarts if present,
		// otherwise the activity reloads this fragment by its tag, or "TRV" when it has none.
		destroyMap();
		GcDetPagerHost dh = null;
		for (Fragment f : fm.getFragments())
			if (f instanceof GcDetPagerHost)
				dh = (GcDetPagerHost) f;
		if (dh != null) {
			dh.restartMe();
		} else {
			FragmentActivity a = this.getActivity();
			String tag = this.getTag();
			if (tag == null)
				tag = "TRV";
			if (a instanceof IfReloadable) {
				((IfReloadable) a).setFragment(tag, true);
			}
		}
	}
}
