/*
 * Shows a Mapsforge map in a fragment, drawn either from a local map file with the built-in or an
 * external render theme, or from online tiles kept in an SQLite tile cache, with an overlay layer
 * for caches, waypoints, location, bearing and the navigation target. onCreateView builds the map
 * through initMapsForge and wires the buttons and menus, and onResume restores the zoom and center
 * that saveMapPosition keeps in preferences. Drags, zoom-outs, location fixes and toggles all call
 * readCaches, which debounces through mHandler and starts a ReadGpTask that refills the shared
 * mGPoints list on a worker thread and hands it to the overlay when done. A 400 ms press without
 * dragging opens a menu with the tapped spot and up to ten nearest points, and restartMe rebuilds
 * the map by destroying it and reloading this fragment or its pager host.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.Track;
import cz.prileno.data.Waypoint;
import cz.prileno.map.MapConfig;
import cz.prileno.map.MapQuickSelect;
import cz.prileno.map.MapScaleBarImpl;
import cz.prileno.map.MapScaleBarView;
import cz.prileno.map.MfGeoPoint;
import cz.prileno.map.MfOnlineSource;
import cz.prileno.map.MfOverlayLayer;
import cz.prileno.map.MfSQLiteTileCache;
import cz.prileno.map.MfSettingsAppCompactActivity;
import cz.prileno.map.MfTileDownloadLayer;
import cz.prileno.service.LocationService;
import cz.prileno.ui.FileSelDlg;
import cz.prileno.ui.NearestContextMenu;
import cz.prileno.ui.NearestContextMenuItem;
import cz.prileno.utils.Bearing;
import cz.prileno.utils.CacheExportGPX;
import cz.prileno.utils.CacheFilter;
import cz.prileno.utils.FileDownloadService;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rotation.RotateView;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.util.MapViewProjection;

import yuku.iconcontextmenu.IconContextMenu;

public class GcDetMapNew extends GcDetBase implements View.OnClickListener, View.OnLongClickListener, LocationService.AdLocationListener, OnDialogResultListener, View.OnTouchListener, Observer, XmlRenderThemeMenuCallback {
	/**
	 * Touch states kept in mode: DOWN after a finger lands, DRAG once it has moved at least 20
	 * scaled pixels, IDLE after release or after the long press has fired.
	 */
	private static final int IDLE = 0;
	private static final int DOWN = 1;
	private static final int DRAG = 2;
	private static final int ZOOM = 3;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: a return from the
	 * filter popup drops both cached filters and rereads, and a return from settings rebuilds the
	 * map.
	 */
	private final int DLG_FILTER    = 1; 
	private final int DLG_SETTINGS  = 2; 

	private Button zoomOut, zoomIn;
	private ToggleButton movingMap, caches, labels;

	/**
	 * Wrapped as a synchronized list because ReadGpTask clears and fills it on a worker thread
	 * while UI-thread code hands it to the overlay, scans it for the nearest menu and exports it.
	 */
	private final List<GeoPoint> mGPoints = Collections.synchronizedList(new ArrayList<GeoPoint>());

	/**
	 * Created with the fragment, so its callbacks, the debounced cache-read starter and the
	 * long-press timer, run on that thread and can be cancelled with removeCallbacks.
	 */
	private final Handler mHandler = new Handler();

	private TextView navTarget, navDist;
	private TileCache tileCache;
	private ProgressBar progress;
	private RotateView rotateView;
	protected GeoCache cache = null;
	protected String code = null;

	/**
	 * Set by onStop when the GPS-off preference made it drop the location listener, so onResume
	 * knows to register it again.
	 */
	private boolean restartGPS = false;
	private boolean isStandalone, isViewTrack, isAdhoc, isMapsforge;
	/**
	 * mFilter drives the main cache and waypoint queries, while mFilterFI copies its position and
	 * limits but allows only the first waypoint type, for the move-to-final lookup. Both are built
	 * lazily from preferences inside ReadGpTask and reset to null after the filter popup so the
	 * next read reloads them.
	 */
	private CacheFilter mFilter, mFilterFI;
	private GeoPoint navTo = null;
	/**
	 * Map center of the last finished read; ReadGpTask skips a new read while the center is still
	 * close to it, and setting it to null forces the next read.
	 */
	private LatLong lastReadGpPoint = null;
	private Sensor sensor;
	private SensorManager sensorManager;
	private Button layer, more;
	private MapView mfMv;
	private NearestContextMenu nearestContextMenu = null;
	private XmlRenderThemeStyleMenu renderThemeStyleMenu;
	private IconContextMenu moreContextMenu = null;
	private MfOverlayLayer cacheOverlay;

	private MapScaleBarView mapScaleBarView = null;
	private boolean isVisibleToUser;
	/**
	 * Last azimuth from the sensor, so repeated identical readings skip the bearing correction and
	 * redraw.
	 */
	private float lastBearing = 0f;

	public GcDetMapNew() {
	}

	/**
	 * values[0] of the orientation sensor is the azimuth in degrees; Bearing.adjustBearing
	 * corrects it using the activity and the current location before it turns the overlay's arrow
	 * and, when the rotate preference is on, the whole RotateView.
	 */
	private final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(final SensorEvent event) {
			if (event.values[0] != lastBearing) {
				lastBearing = event.values[0];
				if (cacheOverlay != null) {
					cacheOverlay.setBearing(Bearing.adjustBearing(getActivity(), lastBearing, LocationService.getLocation()));
				}
				if (rotateView != null && PreferenceHelper.getInstance().getMapRotate()) {
					rotateView.setHeading(Bearing.adjustBearing(getActivity(), lastBearing, LocationService.getLocation()));
				}
				rotateView.postInvalidate();
			}
		}

		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
			// empty stub - needed for SensorEventListener implementation
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// AndroidGraphicFactory.createInstance must run before onCreateView builds any Mapsforge
		// view, layer or tile cache, and the device scale factor is set first so display models
		// pick it up. The location listener is attached here only inside MainDetailActivity;
		// elsewhere setUserVisibleHint attaches it.
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			isViewTrack = args.getBoolean("viewTrack", false);
			isAdhoc = args.getBoolean(GlobalDataManager.SHOW_ADHOC);
		}

		cache = GlobalDataManager.getInstance().getCurrentCache();
		isMapsforge = MapConfig.getInstance().getCurrentMapSrcType().equals("MapsForge");

		AndroidGraphicFactory.createInstance(getActivity().getApplication());
		DisplayModel.setDeviceScaleFactor(PreferenceHelper.getInstance().getMapScaleFactor());

		if (getActivity() instanceof MainDetailActivity) {
			LocationService.setLocationListener(this);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.gc_detail_map_new, container, false);

		rotateView = (RotateView) view.findViewById(R.id.rotateView);
		rotateView.setHeading(0);
		mapScaleBarView = (MapScaleBarView) view.findViewById(R.id.mapScaleBarView);

		mfMv = (MapView) view.findViewById(R.id.mapMf);
		// The map is built before the buttons below are looked up, and initMapsForge may stop
		// early, leaving cacheOverlay and tileCache null, which later code checks for.
		initMapsForge();

		nearestContextMenu = new NearestContextMenu(getActivity());
		nearestContextMenu.setOnClickListener(menuItem -> {
            // Entries with a distance of zero or more are real points: the point becomes the
            // navigation target and current cache, the map position is saved, the map released,
            // and the detail tab shown. The entry with distance -1 is the tapped spot, which
            // becomes a new unsaved waypoint under the ad-hoc cache and opens the waypoint page.
            if (menuItem.distance >= 0) {
                GlobalDataManager.getInstance().setNavigateTo(menuItem.geoPoint);
                if (menuItem.geoPoint instanceof GeoCache) {
                    GlobalDataManager.getInstance().setCurrentCache((GeoCache) menuItem.geoPoint);
                } else {
                    // A waypoint carries its parent cache's code, so the parent is read from the
                    // database by that code; when the database won't open, the current cache is
                    // left as it was.
                    final GgDbAdapter db = GgDbAdapter.getInstance(true);
                    if (db.open() != null) {
                        final GeoCache tmp = db.readCache(menuItem.geoPoint.code, true);
                        GlobalDataManager.getInstance().setCurrentCache(tmp);
                        db.close();
                    }
                }
                PreferenceHelper.getInstance().setCurrentCache(menuItem.geoPoint);
                // saveMapPosition must come before destroyMap, because it returns without saving
                // once mfMv has been set to null.
                saveMapPosition();
                destroyMap();
                if (getActivity() instanceof IfReloadable) {
                    // The tab stored is the pager's navigation tab shifted by CURR_TAB_OFFSET.
                    GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_CACHE, GcDetPagerHost.getNavToTab() + GlobalDataManager.CURR_TAB_OFFSET);
                    ((IfReloadable) getActivity()).setFragment("DET", true);
                }
            } else {
                final String page = "WPT";
                final Waypoint tmpWp = new Waypoint();
                final GeoCache pWpts = GlobalDataManager.getInstance().getAdHocWpts();
                tmpWp.code = pWpts.code; // so it behaves like an already saved waypoint
                tmpWp.doNotOverwrite = true; // do not overwrite this waypoint if already saved
                tmpWp.setLat(menuItem.geoPoint.getLat());
                tmpWp.setLon(menuItem.geoPoint.getLon());
                tmpWp.prefix = pWpts.createWptPrefix();
                GlobalDataManager.getInstance().currentWpt = tmpWp.clone();
                GlobalDataManager.getInstance().isNewWpt = true;
                if (getActivity() instanceof IfReloadable) {
                    ((IfReloadable) getActivity()).setFragment(page, true);
                }
                GlobalDataManager.getInstance().resetAdHocWpts();
            }
        });

		moreContextMenu = new IconContextMenu(getActivity(), R.menu.map_menu2);
			moreContextMenu.setOnIconContextItemSelectedListener((item, info) -> {
                switch (item.getItemId()) {
                    case R.id.map_center_nav:
                        // Centering on the navigation target or reference point also turns moving
                        // map off, in the toggle and the preference, so the next location fix
                        // doesn't pull the map back; points are then reread after the default 1500
                        // ms delay.
                        final GeoPoint navPoint = GlobalDataManager.getInstance().getNavigateTo();
                        if (navPoint != null) {
                            if (mfMv != null) {
                                mfMv.getModel().mapViewPosition.animateTo(new LatLong(navPoint.getLat(), navPoint.getLon()));
                            }
                            movingMap.setChecked(false);
                            PreferenceHelper.getInstance().setMovingMap(false);
                            if (caches.isChecked()) {
                                readCaches();
                            }
                        }
                        break;

                    case R.id.map_center_ref:
                        final GeoPoint ref = GlobalDataManager.getInstance().getReferencePoint(false);
                        if (ref != null) {
                            if (mfMv != null) {
                                mfMv.getModel().mapViewPosition.animateTo(new LatLong(ref.getLat(), ref.getLon()));
                            }
                            movingMap.setChecked(false);
                            PreferenceHelper.getInstance().setMovingMap(false);
                            if (caches.isChecked()) {
                                readCaches();
                            }
                        }
                        break;

                    case R.id.map_cancel_nav:
                        // Clears the target both globally and locally, so the next
                        // onLocationChanged fetches null again and the labels stay at "???".
                        GlobalDataManager.getInstance().setNavigateTo(null);
                        navTo = null;
                        navTarget.setText("???");
                        navDist.setText("???");
                        if (cacheOverlay != null) {
                            cacheOverlay.addNavLine();
                        }
                        break;

                    case R.id.map_new_trip:
                        (new NewTrackTask()).execute();
                        break;

                    case R.id.map_filter:
                        final Intent si = new Intent(getActivity(), PopupActivity.class);
                        si.putExtra("item_id", "FLT");
						si.putExtra("disable_search", true);
						si.putExtra("disable_map", true);
                        // The popup's result comes back through onActivityResult with DLG_FILTER,
                        // which drops both filters and rereads the points.
                        startActivityForResult(si, DLG_FILTER);
                        break;

                    case R.id.menu_exp_gpx:
                        final FileSelDlg dlg = new FileSelDlg(getActivity(), new OnDialogResultListener() {
                            @Override
                            public void onResult(final String result) {
                            }

                            @Override
                            public void onResult(final String result, final int sel) {
                                // ".gpx" is appended when missing, so "trip" becomes "trip.gpx";
                                // the selection index becomes a Boolean, true when above zero,
                                // passed on to CacheExportGPX.exportList.
                                String fName = result;
                                if (!fName.endsWith(".gpx")) {
                                    fName = fName + ".gpx";
                                }
                                (new ExportGpx()).execute(fName, sel > 0);
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, FileSelDlg.MODE_SAVE, FileSelDlg.HANDLE_SAVE_GPX, ".*\\.gpx", PreferenceHelper.getInstance().getDataFolder() + "/export.gpx");
                        dlg.setFileFormat(CacheExportGPX.formatGPX);
                        dlg.show();
                        break;


                    case R.id.map_settings:
                        Intent mi = new Intent(getActivity(), PopupActivity.class);
                        mi.putExtra("item_id", "SET");
                        mi.putExtra("tab", PreferencesPage.TAB_MAP);
                        // On return, onActivityResult sees DLG_SETTINGS and rebuilds the map so
                        // the new settings take effect.
                        startActivityForResult(mi, DLG_SETTINGS);
                        break;

                    case R.id.map_info:
                        final WebView wv = new WebView(getActivity());
                        // The HTML comes from getMapInfo and is loaded with a null base URL, since
                        // it only holds inline styles and text.
                        wv.loadDataWithBaseURL(null, getMapInfo(), "text/html", "UTF-8", null);
                        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setView(wv).setTitle(R.string.mm_info).setPositiveButton(android.R.string.ok, null).show();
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
		caches.setOnLongClickListener(this);
		// Toggle states start from preferences; onClick writes them back on each change.
		caches.setChecked(PreferenceHelper.getInstance().getMapCaches());

		labels = (ToggleButton) view.findViewById(R.id.btn_labels);
		labels.setOnClickListener(this);
		labels.setChecked(PreferenceHelper.getInstance().getMapLabels());

		more = (Button) view.findViewById(R.id.btn_more);
		more.setOnClickListener(this);
		// The more button is registered as a context menu owner, but its click shows the separate
		// IconContextMenu built above.
		registerForContextMenu(more);

		zoomIn = (Button) view.findViewById(R.id.btn_zoom_in);
		zoomIn.setOnClickListener(this);
		zoomOut = (Button) view.findViewById(R.id.btn_zoom_out);
		zoomOut.setOnClickListener(this);
		movingMap = (ToggleButton) view.findViewById(R.id.btn_movmap);
		movingMap.setOnClickListener(this);
		movingMap.setChecked(PreferenceHelper.getInstance().isMovingMap());

		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Only looked up here; the listener is registered in onResume and unregistered in onStop.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// The fragment counts as standalone unless a GcDetPagerHost is among the fragments of its
		// manager. A standalone map shows its help at once, while a hosted one shows it from
		// setUserVisibleHint when its page becomes visible.
		super.onActivityCreated(savedInstanceState);
		isStandalone = true;
		final Collection<Fragment> fragments = getFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof GcDetPagerHost) {
				isStandalone = false;
			}
		}
		if (isStandalone) {
			Help.showHelp(getActivity(), Help.HELP_MAP);
		}
	}

	@Override
	public void onResume() {
		// Moving map is re-read from preferences because a drag in another map instance or the
		// menu may have changed it meanwhile.
		super.onResume();
		movingMap.setChecked(PreferenceHelper.getInstance().isMovingMap());

		if (isAdhoc) {
			navTo = GlobalDataManager.getInstance().getAdHocNavigateTo();
		} else {
			navTo = GlobalDataManager.getInstance().getNavigateTo();
		}

		if (mfMv != null) {
			final int zoom = PreferenceHelper.getInstance().getMapZoom();
			// A stored zoom of 0 means none has been saved, so the level set by initMapsForge is
			// kept.
			if (zoom != 0) {
				mfMv.setZoomLevel((byte) zoom);
			}

			GeoPoint gp = PreferenceHelper.getInstance().getLastPoint();
			// The saved center is used unless moving map is on or nothing was saved (0,0), in
			// which case the map jumps to the reference point.
			if (movingMap.isChecked() || (gp.getLat() == 0 && gp.getLon() == 0)) {
				gp = GlobalDataManager.getInstance().getReferencePoint(true);
			}
			mfMv.getModel().mapViewPosition.animateTo(new LatLong(gp.getLat(), gp.getLon()));
		}
		if (navTo != null) {
			navTarget.setText(navTo.name);
			navDist.setText(navTo.getDistance(true));
		} else {
			navTarget.setText("???");
			navDist.setText("???");
		}

		if (!isViewTrack) {
			// No location service is started while a track is only being viewed.
			LocationService.startServiceSafely(getActivity());
		}

		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		if (restartGPS) {
			LocationService.setLocationListener(this);
			restartGPS = false;
		}
		// Cleared so the first read after resuming isn't skipped for being too close to the old
		// center.
		lastReadGpPoint = null;
	}

	@Override 
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		this.isVisibleToUser = isVisibleToUser;
		if (isVisibleToUser) { 
			// Initialization for gps
			LocationService.setLocationListener(this);
			if (cacheOverlay != null) {
				cacheOverlay.setGPoints(mGPoints);
			}
			readCaches();
			if (!isStandalone) {
				Help.showHelp(getActivity(), Help.HELP_MAP);
			}
		} else {
			LocationService.removeLocationListener(this);
		}   
		saveMapPosition();
	}
	@Override
	public void onStop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
		FileDownloadService.getInstance().clear();

		if (PreferenceHelper.getInstance().getGpsOff()) {
			LocationService.removeLocationListener(this);
			restartGPS = true;
		}
		saveMapPosition();
		super.onStop();
	}

	/**
	 * Stores the map center and zoom in preferences, read back by onResume; after destroyMap it
	 * does nothing.
	 */
	private void saveMapPosition() {
		if (mfMv == null) {
			return;
		}

		GeoPoint gp = new GeoPoint();
		final LatLong llp = mfMv.getModel().mapViewPosition.getCenter();
		gp.setLat(llp.latitude);
		gp.setLon(llp.longitude);
		PreferenceHelper.getInstance().setLastPoint(gp);
		PreferenceHelper.getInstance().setMapZoom(mfMv.getModel().mapViewPosition.getZoomLevel());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyMap();
	}

	@Override
	public void onClick(final View v) {
		if (v == movingMap) {
			PreferenceHelper.getInstance().setMovingMap(movingMap.isChecked());
			// Pushes the current location through onLocationChanged at once, so turning moving map
			// on centers the map without waiting for a new fix.
			onLocationChanged(LocationService.getLocation());
		}
		if (v == zoomIn) {
			if (mfMv != null) {
				mfMv.getModel().mapViewPosition.zoomIn();
				saveMapPosition();
			}
		}
		if (v == zoomOut) {
			if (mfMv != null) {
				mfMv.getModel().mapViewPosition.zoomOut();
				saveMapPosition();
			}
		}
		// Turning points on reuses any points still held and reads only when the list is empty.
		// Turning them off empties the overlay; the readCaches(0) after it still posts the
		// starter, but runGpTaskStarter returns at once because the preference is now false.
		if (v == caches) {
			PreferenceHelper.getInstance().setMapCaches(caches.isChecked());
			if (caches.isChecked()) {
				if (mGPoints.size() == 0) {
					readCaches(0);
				} else {
					// we still have points, so just show cached ones to avoid re-reading
					if (cacheOverlay != null) {
						cacheOverlay.setGPoints(mGPoints);
					}
				}
			} else {
				if (cacheOverlay != null) {
					cacheOverlay.setGPoints(null);
				}
				readCaches(0);
			}
		}
		if (v == more) {
			moreContextMenu.show();
		}
		if (v == labels) {
				PreferenceHelper.getInstance().setMapLabels(labels.isChecked());
				if (cacheOverlay != null) {
					cacheOverlay.setLabels(labels.isChecked());
				}
		}
		if (v == layer) {
			onLayerClick(false);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v == layer) {
			onLayerClick(true);
			return true;
		}
		if (v == caches) {
			lastReadGpPoint = null;
			readCaches(0);
			return true;
		}
		return false;
	}

	private void onLayerClick(boolean longClick) {
		// The preference gives a separate mode for short and long clicks. "layer" cycles to the
		// next map layer, toasts its name and rebuilds; "qms" opens the quick-select dialog, which
		// answers through onResult(String); "mapStyle", only for Mapsforge maps, opens the style
		// settings with the theme menu, and returning from them rebuilds the map.
		String layerButtonMode = PreferenceHelper.getInstance().getLayerButtonMode(longClick);
		if ("layer".equals(layerButtonMode)) {
			final String toMap = MapConfig.getInstance().changeLayer();
			Toast.makeText(getActivity(), toMap, Toast.LENGTH_SHORT).show();
			saveMapPosition();
			restartMe();
		}
		if ("qms".equals(layerButtonMode)) {
			(new MapQuickSelect(getActivity(), this)).show();
		}
		if (isMapsforge && "mapStyle".equals(layerButtonMode)) {
			Intent intent = new Intent(getActivity(), MfSettingsAppCompactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			if (renderThemeStyleMenu != null) {
				intent.putExtra("renderthememenu", renderThemeStyleMenu);
			}
			startActivityForResult(intent, DLG_SETTINGS);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == DLG_SETTINGS) {
			restartMe();
		}
		if (requestCode == DLG_FILTER) { // filter
			mFilter = null;
			mFilterFI = null;
			readCaches();
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		// navDist is null until onCreateView has run, so fixes arriving before the view exists are
		// ignored.
		if (navDist == null) {
			return;
		}
		if (isAdhoc) {
			navTo = GlobalDataManager.getInstance().getAdHocNavigateTo();
		} else {
			navTo = GlobalDataManager.getInstance().getNavigateTo();
		}

		if (navTo != null) {
			navDist.setText(navTo.getDistance(true));
		}

		// Follows the fix only when moving map is on. A read is scheduled only when none is
		// running, and mReadGpTaskCanCancel is cleared so later readCaches calls neither cancel
		// this read nor queue another until it ends.
		if (location != null &&  mfMv != null && movingMap.isChecked()) {
			mfMv.getModel().mapViewPosition.animateTo(new LatLong(location.getLatitude(),location.getLongitude()));
			if (mReadGpTask == null) {
				mReadGpTaskCanCancel = false;
				readCaches(0);
			}
		}
		if (cacheOverlay != null) {
			cacheOverlay.setLocation(location);
		}
	}

	@Override
	public void onResult(final String result) {
		String mapDescriptor = MapConfig.getInstance().getMapDescription(true);
		if (!mapDescriptor.equals(result)) {
			MapConfig.getInstance().setPreferences(result);
			onActivityResult(DLG_SETTINGS, 0, null);
		}
	}

	private void initMapsForge() {
		// The fragment listens for touches and position changes; center and zoom start from
		// MapConfig, and onResume later moves to the saved position.
		mfMv.setOnTouchListener(this);
		mfMv.getModel().mapViewPosition.addObserver(this);

		MapViewPosition mvp = (MapViewPosition) mfMv.getModel().mapViewPosition;
		mvp.setCenter(new LatLong(MapConfig.getInstance().getCenterLat(),MapConfig.getInstance().getCenterLon()));
		mvp.setZoomLevel((byte) MapConfig.getInstance().getZoom());

		DisplayModel dm = null;
		try {
			dm = mfMv.getModel().displayModel;
		} catch (Exception e) {
			Toast.makeText(getActivity(), getString(R.string.pref_map_file_missing), Toast.LENGTH_LONG).show();
			return;
		}

		try {
			if (isMapsforge) {
				// A Mapsforge map renders its own tiles into the "mapcache" tile cache. A missing,
				// empty or unreadable map file path shows a toast and leaves the map without
				// layers or overlay.
				tileCache = AndroidUtil.createTileCache(getActivity(), "mapcache", dm.getTileSize(), 1f, mfMv.getModel().frameBufferModel.getOverdrawFactor());
				TileRendererLayer tileRendererLayer = null;

				final String mapFile = MapConfig.getInstance().getMapFile();
				final String mapTheme = MapConfig.getInstance().getMapTheme();

				if (mapFile == null || mapFile.length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.pref_map_file_missing), Toast.LENGTH_LONG).show();
					return;
				}

				File mapFileFile = new File(mapFile);
				if (!mapFileFile.exists() || !mapFileFile.canRead()) {
					Toast.makeText(getActivity(), getString(R.string.pref_map_file_missing), Toast.LENGTH_LONG).show();
					return;
				}

				// With no theme configured, the built-in default theme is used.
				if (mapTheme == null || mapTheme.length() <= 0) {
					tileRendererLayer = AndroidUtil.createTileRendererLayer(tileCache,
							mvp,
							new MapFile(mapFileFile),
							InternalRenderTheme.DEFAULT, false, true, false);
				} else {
					String exception = null;
					// Try to extract rendering style from theme file
					XmlRenderTheme renderTheme = null;
					File mapThemeFile = new File(mapTheme);
					try {
						renderTheme = new ExternalRenderTheme(mapThemeFile);
						// Registering this fragment as the menu callback makes Mapsforge call
						// getCategories while parsing the theme, which decides the visible
						// categories and keeps the style menu for the style screen.
						renderTheme.setMenuCallback(this);
					} catch (FileNotFoundException e1) {
						exception = e1.getLocalizedMessage();
						e1.printStackTrace();
					}
					// A theme file that can't be found shows its error message and stops, so no
					// tile layer or overlay is added.
					if (exception != null) {
						new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.pref_map_theme)
								.setMessage(exception)
								.setPositiveButton(android.R.string.ok, null)
								.show();
						return;
					}

					tileRendererLayer = AndroidUtil.createTileRendererLayer(tileCache,
							mvp,
							new MapFile(mapFileFile),
							renderTheme, false, true, false);
				}
				mfMv.getLayerManager().getLayers().add(tileRendererLayer);
			} else {
				// Online maps use the configured map path as the folder of an SQLite tile cache,
				// filled by a download layer that is started right away.
				File mapDir = new File(MapConfig.getInstance().getMapFile());
				tileCache = new MfSQLiteTileCache(10000, mapDir, AndroidGraphicFactory.INSTANCE, true);
				MfOnlineSource onlineSource = new MfOnlineSource();
				MfTileDownloadLayer tileDownloadLayer = new MfTileDownloadLayer(tileCache, mvp, onlineSource, AndroidGraphicFactory.INSTANCE);
				tileDownloadLayer.setDisplayModel(dm);
				mfMv.getLayerManager().getLayers().add(tileDownloadLayer);
				tileDownloadLayer.start();
			}
			// The overlay is added after the tile layer so it is drawn on top of it.
			cacheOverlay = new MfOverlayLayer(mvp);
			cacheOverlay.setAdhoc(isAdhoc);
			cacheOverlay.setLabels(PreferenceHelper.getInstance().getMapLabels()); 
			mfMv.getLayerManager().getLayers().add(cacheOverlay);
			MfGeoPoint.clearCache();
		} catch (Exception e) {
			Toast.makeText(getActivity(), R.string.pref_map_file_invalid, Toast.LENGTH_LONG).show();
			return;
		}

		MapConfig config = MapConfig.getInstance();
		mfMv.setClickable(true);
		// Built-in zoom controls and the built-in scale bar are hidden; a custom scale bar with
		// metric and imperial units is drawn in its own view and follows position changes as an
		// observer.
		mfMv.setBuiltInZoomControls(false);
		mfMv.getFpsCounter().setVisible(false);
		mfMv.getMapScaleBar().setVisible(false);

		mfMv.setZoomLevelMin((byte) config.getMinZoom());
		mfMv.setZoomLevelMax((byte) config.getMaxZoom());
		mfMv.getMapScaleBar().setVisible(false);

		MapScaleBarImpl msb = new MapScaleBarImpl((MapViewPosition) mfMv.getModel().mapViewPosition, mfMv.getModel().mapViewDimension, AndroidGraphicFactory.INSTANCE, mfMv.getModel().displayModel);

		msb.setVisible(true);
		msb.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.BOTH);
		msb.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
		msb.setSecondaryDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);

		mapScaleBarView.setMapScaleBar(msb);
		mfMv.getModel().mapViewPosition.addObserver(mapScaleBarView);
	}


	public LatLong getDefaultLatLongForCenter() {
		return new LatLong(MapConfig.getInstance().getCenterLat(), MapConfig.getInstance().getCenterLon());
	}

	/**
	 * Default delay for reads triggered by gestures and menus.
	 */
	private void readCaches() {
		readCaches(1500);
	}

	/**
	 * A running read is cancelled only when it may be cancelled; a running non-cancellable read
	 * means nothing is scheduled. Otherwise any pending start is removed and reposted, so a burst
	 * of calls starts one read: three drags 500 ms apart start it 1500 ms after the last one.
	 */
	private void readCaches(final int delay) {
		if (mReadGpTask != null && mReadGpTaskCanCancel) {
			mReadGpTask.cancel(true);
			mReadGpTask = null;
		}
		if (mReadGpTask == null) {
			mHandler.removeCallbacks(mReadGpTaskStarter);
			mHandler.postDelayed(mReadGpTaskStarter,delay);
		}
	}

	/**
	 * Cleared by onLocationChanged for the reads it starts, and set back by onPostExecute and
	 * onCancelled.
	 */
	private boolean mReadGpTaskCanCancel = true;
	private ReadGpTask mReadGpTask = null;

	private final Runnable mReadGpTaskStarter = this::runGpTaskStarter;

	@Override 
	public void onCancel() {
	}

	@Override
	public void onResult(final String result, final int sel) {
	}

	private void restartMe() {
		// Saves the position, releases the map, then asks a GcDetPagerHost to restart if there is
		// one; otherwise the IfReloadable activity reloads this fragment by its tag, or "TRV" when
		// it has none. With no fragment manager, the map is left released.
		saveMapPosition();
		GcDetPagerHost tmpH = null;
		destroyMap();
		final FragmentManager fm = getFragmentManager();
		if (fm == null) {
			return;
		}

		final Collection<Fragment> fragments = fm.getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof GcDetPagerHost) {
				tmpH = (GcDetPagerHost) fragment;
			}
		}
		if (tmpH != null) {
			tmpH.restartMe();
		} else {
			FragmentActivity fa = getActivity();
			String fragmentName = getTag();
			if (fragmentName == null) {
				fragmentName = "TRV";
			}
			if (fa instanceof IfReloadable) {
				((IfReloadable) fa).setFragment(fragmentName, true);
			}
		}
	}

	private void destroyMap() {
		// Releases the view's layers, the shared graphic resource cache and the tile cache, and
		// nulls both fields so saveMapPosition and a second call do nothing.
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

	/**
	 * Starts at -1 so the first position change counts as a zoom change.
	 */
	private byte lastZoom = -1;

	@Override
	public void onChange() {
		byte zoom = (byte) MapConfig.getInstance().getZoom();
		if (mfMv != null) {
			zoom = mfMv.getModel().mapViewPosition.getZoomLevel();
		}
		if (lastZoom != zoom) {
			try {
				if (caches.isChecked()) {
					cacheOverlay.setGPoints(mGPoints);
				}
				mHandler.removeCallbacks(mLongTouchTask);
			} catch (Exception ignore) {
			}
		}
		if (lastZoom > zoom) {
			lastReadGpPoint = null;
			if (caches.isChecked()) {
				readCaches();
			}
		}
		lastZoom = zoom;
	}

	private int mode = IDLE;
	private MotionEvent lastPoint = null;
	private final Runnable mLongTouchTask = this::runLongTouchTask;

	@Override 
	public boolean onTouch(final View v, final MotionEvent event) {
		final float scale = PreferenceHelper.getInstance().getMapScaleFactor();
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Copied with obtain because the framework reuses the passed event; the copy is
			// recycled on release.
			lastPoint = MotionEvent.obtain(event);
			mode  = DOWN;
			mHandler.removeCallbacks(mLongTouchTask);
			mHandler.postDelayed(mLongTouchTask, 400);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DOWN || mode == DRAG) {
				if (lastPoint != null) {
					final Point point = new Point((int) ((event.getX() - lastPoint.getX()) / scale), (int) ((event.getY() - lastPoint.getY()) / scale));
					if (Math.abs(point.x) < 20 && Math.abs(point.y) < 20) {
						break;
					}
				} else {
					break;
				}
				mHandler.removeCallbacks(mLongTouchTask);
				mode = DRAG;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Release without movement counts as a click; release after a drag turns moving map
			// off and, if the finger really moved, rereads points after the default delay.
			if (mode == DOWN) {
				v.performClick();
			}
			if (mode == DRAG) {
				movingMap.setChecked(false);
				PreferenceHelper.getInstance().setMovingMap(false);
				if (lastPoint != null) {
					final Point point = new Point((int) ((event.getX() - lastPoint.getX()) / scale), (int) ((event.getY() - lastPoint.getY()) / scale));
					if (Math.abs(point.x) < 20 && Math.abs(point.y) < 20) {
						// do nothing
					} else {
						readCaches();
					}
				}
			}
			mHandler.removeCallbacks(mLongTouchTask);
			mode  = IDLE;
			try {
				if (lastPoint != null) {
					lastPoint.recycle();
				}
			} catch (Exception ex) {
			}
			break;
		}
		return false;
	}

	private void createNearestContextMenu(final MotionEvent event) {
		// Converts the touch pixel to coordinates and keeps the ten nearest points in ascending
		// distance by insertion. With distances [5, 20] a point at 10 gets index 1, giving [5, 10,
		// 20]; a point farther than all listed is appended only while fewer than ten are held. An
		// exception during the scan keeps whatever was collected.
		final MapViewProjection proj = new MapViewProjection(mfMv);
		LatLong ll = proj.fromPixels(event.getX(), event.getY());
		List<Pair<Float,GeoPoint>> nearest = new LinkedList<>();
		try {
			for (GeoPoint geoPoint : mGPoints) {
				float[] dist = new float[1];
				Location.distanceBetween(geoPoint.getLat(), geoPoint.getLon(), ll.latitude, ll.longitude, dist);
				if (nearest.size() == 0) {
					nearest.add(new Pair<>(dist[0],geoPoint));
				} else {
					int index = 0;
					for (Pair<Float, GeoPoint> p : nearest) {
						if (dist[0] < p.first) {
							break;
						}
						index++;
					}
					// farther than all listed points
					if (index == nearest.size()) {
						index = -1;
					}
					if (index > -1) {
						nearest.add(index,new Pair<>(dist[0],geoPoint));
						while (nearest.size() > 10) {
							nearest.remove(10);
						}
					} else {
						if (nearest.size() < 10) {
							nearest.add(new Pair<>(dist[0],geoPoint));
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		nearestContextMenu.clearItems();
		GeoPoint gp = new GeoPoint();
		gp.setLat(ll.latitude);
		gp.setLon(ll.longitude);

		// The tapped spot itself goes first with distance -1, which the menu's click handler
		// treats as a new waypoint.
		nearestContextMenu.addItem(new NearestContextMenuItem(getResources(), gp, -1));

		for (Pair<Float,GeoPoint> geoPoint : nearest) {
			nearestContextMenu.addItem(new NearestContextMenuItem(getResources(), geoPoint.second, geoPoint.first));
		}
		nearestContextMenu.createMenu("").show();
	}

	/**
	 * Builds the HTML for the info dialog: map description, center coordinates, Mercator tile
	 * numbers at the current zoom, the zoom and the scale factor. It needs mfMv to exist.
	 */
	public String getMapInfo() {
		LatLong ll = mfMv.getModel().mapViewPosition.getCenter();
		byte zoom = mfMv.getModel().mapViewPosition.getZoomLevel();

		String html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + 
				"<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">" +
				"<style>body {background: black; color: white; font-size:10pt; }</style></head>" +
				"<body><table width=\"100%\"><tr><td width=\"50%\" colspan=2>" + 
				MapConfig.getInstance().getMapDescription(false) + "</td></tr><tr><td>" +
				getResources().getString(R.string.a_pos_map) + "</td><td>" + 
				FormatUtils.formatLatH(ll.getLatitude()) + "<br/>" + FormatUtils.formatLonH(ll.getLongitude()) +
				"</td></tr>" + 
				"<tr><td>" + getResources().getString(R.string.map_int_coord) + "</td><td>" +
				"x = " + MercatorProjection.latitudeToTileY(ll.getLatitude(),zoom) + "<br/>" +
				"y = " + MercatorProjection.longitudeToTileX(ll.getLongitude(),zoom) + "</td></tr>" + 
				"<tr><td>Zoom</td><td>" +
				"z = " + zoom + "</td></tr>" + 

				"<tr><td>" + getResources().getString(R.string.pref_map_scaleF) + "</td><td>" +
				PreferenceHelper.getInstance().getMapScaleFactor() +
				"</td></tr></body></html>"; 
		return html;
	}

	@Override
	public Set<String> getCategories(XmlRenderThemeStyleMenu styleMenu){
		renderThemeStyleMenu = styleMenu;

		String id = PreferenceHelper.getInstance().getSharedPreferences().getString(styleMenu.getId(), styleMenu.getDefaultValue());
		XmlRenderThemeStyleLayer baseLayer = styleMenu.getLayer(id);
		if (baseLayer == null) {
			return null;
		}

		Set<String> categories = baseLayer.getCategories();
		for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
			if (PreferenceHelper.getInstance().getSharedPreferences().getBoolean(overlay.getId(), overlay.isEnabled())) {
				categories.addAll(overlay.getCategories());
			}
		}

		return categories;
	}

	/**
	 * Fires 400 ms after a touch unless a drag, release or zoom cancelled it. Setting mode to IDLE
	 * keeps the later release from also counting as a click.
	 */
	private void runLongTouchTask() {
		if (mfMv.getVisibility() == View.VISIBLE) {
			final Vibrator vb = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			vb.vibrate(50);
			mode = IDLE;
			createNearestContextMenu(lastPoint);
		}
	}

	private void runGpTaskStarter() {
		// Rechecks the preference at start time, because the toggle may have been turned off
		// during the delay.
		if (!PreferenceHelper.getInstance().getMapCaches()) {
			return;
		}
		mReadGpTask = new ReadGpTask();
		mReadGpTask.execute();
	}

	/**
	 * onPreExecute captures the view size and center on the UI thread. doInBackground skips when
	 * points are off, the page is hidden, or the center barely moved, sizes the search radius from
	 * the screen, then queries caches, waypoints and finals into mGPoints; onPostExecute hands the
	 * list to the overlay.
	 */
	private class ReadGpTask extends AsyncTask<Void, Void, Void> {
		int w = 0;
		int h = 0;
		LatLong center = null;
		private MapViewProjection proj;
		private GgDbAdapter db = null;
		private final List<Waypoint> mTmpWpts = new ArrayList<>();
		private final int cachesLeft = 0;
		private final int currentCount = 0;
		private final int maxCount = 0;
		private final boolean readDatabase = true;

		@Override
		protected void onPreExecute() {
			proj = new MapViewProjection(mfMv);
			if (mfMv != null) {
				w = mfMv.getWidth();
				h = mfMv.getHeight();
				center = mfMv.getModel().mapViewPosition.getCenter();
			} else {
				center = getDefaultLatLongForCenter();
			}
		}

		@Override 
		protected Void doInBackground(final Void... dummy) {
			if (!PreferenceHelper.getInstance().getMapCaches()) {
				return null;
			}
			if (!isVisibleToUser && !isStandalone) {
				return null;
			}
			if (mFilter == null) {
				mFilter = new CacheFilter();
				mFilter.loadFromPreferences(getActivity());
			}
			try {
				mFilter.mLatitude = center.latitude;
				mFilter.mLongitude = center.longitude;
				if (lastReadGpPoint != null) {
					float[] dist = new float[1];
					Location.distanceBetween(
							center.getLatitude(), center.getLongitude(),
							lastReadGpPoint.getLatitude(), lastReadGpPoint.getLongitude(),dist);
					// Compares against the radius of the previous read: with 3 km, a move under 2
					// km skips the read.
					if (dist[0] / 1000 < mFilter.mDistance / 1.5) {
						return null;
					}
				}
			} catch (Exception ex) {
				return null;
			}

			try {
				// The projection can return null before the map has a size, so it is retried up to
				// 99 times 10 ms apart before falling back to the default radius.
				LatLong ll1 = proj.fromPixels(0, 0);
				LatLong ll2 = proj.fromPixels(w, h);
				int retry = 100;

				while ((ll1 == null || ll2 == null) && --retry > 0) {
					ll1 = proj.fromPixels(0, 0);
					ll2 = proj.fromPixels(w, h);
					Thread.sleep(10);
				}
				if (retry <= 0) {
					throw new Exception();
				}

				float[] dist = new float[1];
				Location.distanceBetween(ll1.getLatitude(), ll1.getLongitude(), ll2.getLatitude(), ll2.getLongitude(), dist);
				// The radius is the screen diagonal in km divided by 2.7: an 8.1 km diagonal gives
				// 3 km, less than the 4.05 km from center to corner.
				mFilter.mDistance = dist[0] / 1000 / 2.7d;
			} catch (Exception ignore) {
				mFilter.mDistance = 5d; // 3 miles by default
			}

			mFilter.mMaxCaches = 1500;
			mFilter.mFuzzyLimit = false;

			if (mFilterFI == null) {
				mFilterFI = new CacheFilter();
				mFilterFI.loadFromPreferences(getActivity());
			}

			// The final-waypoint filter copies the position and limits of the main filter, then
			// allows only waypoint type index 0.
			mFilterFI.mLatitude = mFilter.mLatitude;
			mFilterFI.mLongitude = mFilter.mLongitude;
			mFilterFI.mDistance = mFilter.mDistance;
			mFilterFI.mMaxCaches = mFilter.mMaxCaches;
			mFilterFI.mFuzzyLimit = mFilter.mFuzzyLimit;

			java.util.Arrays.fill(mFilterFI.mWptType, false);
			mFilterFI.mWptType[0] = true;

			// Shows the progress bar on the UI thread before the database work.
			publishProgress();

			db = GgDbAdapter.getInstance(true);
			// When the database won't open, the center is still recorded so reads aren't retried
			// until the map moves far enough.
			if (db.open() == null) {
				lastReadGpPoint = center;
				return null;
			}

			try { 
				final Cursor c = db.searchByFilter(mFilter);
				if (c != null && c.moveToFirst()) {
					// The old list is cleared only when the query returns rows, so an empty result
					// leaves the previous points in place.
					mGPoints.clear(); // kill old list
					do {
						final GeoCache geoCache = new GeoCache(c);
						// Final waypoints are checked only when the filter requires them or the
						// overlay draws full-size points.
						if (mFilter.mMustHaveFinal || !cacheOverlay.useSmallPoints()) {
							db.testFinal(geoCache);
						}
						if (!mFilter.mMustHaveFinal || geoCache.hasFinal()) {
							if (!CacheFilter.getUseTags(getActivity()).equals("excl") || !geoCache.hasTag(CacheFilter.getTagCategory(getActivity()), CacheFilter.getTagValue(getActivity()), db)) {
								geoCache.marker = geoCache.getMarkerColor(geoCache.getTag("star", db));
								// The current navigation target is left out of the list.
								if (!geoCache.equals(navTo)) {
									mGPoints.add(geoCache);
								}
							}
						}
					} while (c.moveToNext() && !isCancelled());
				}
				c.close();
				final int waypointMode = PreferenceHelper.getInstance().getMapWpts();
				// Waypoints are read only for full-size points with a waypoint mode other than
				// MAP_WPT_NONE; mCode and mCFound are overridden for this query and restored after
				// it.
				if (!isCancelled() && !cacheOverlay.useSmallPoints() && waypointMode != PreferenceHelper.MAP_WPT_NONE) {
					final String oldCode = mFilter.mCode;
					final int cFound = mFilter.mCFound;
					// MAP_WPT_NONE shows no waypoints. MAP_WPT_SEL limits them to the current
					// cache. MAP_WPT_NFND limits them to caches not found.
					if (waypointMode == PreferenceHelper.MAP_WPT_SEL) {
						mFilter.mCode = GlobalDataManager.getInstance().getCurrentCache().code;
					}
					if (waypointMode == PreferenceHelper.MAP_WPT_NFND) {
						mFilter.mCFound = CacheFilter.CF_NOT_FOUND;
					}
					final Cursor c2 = db.searchWptByFilter(mFilter, waypointMode == PreferenceHelper.MAP_WPT_SEL);
					if (c2.moveToFirst()) {
						do {
							final Waypoint waypoint = new Waypoint(c2);
							if (!CacheFilter.getUseTags(getActivity()).equals("excl") || !waypoint.hasTag(CacheFilter.getTagCategory(getActivity()), CacheFilter.getTagValue(getActivity()), db)) {
								mGPoints.add(waypoint);
							}
						} while (c2.moveToNext() && !isCancelled());
					}
					mFilter.mCode = oldCode;
					mFilter.mCFound = cFound;
					c2.close();
				}
				// Waypoints matching the final-waypoint filter are collected, and each whose cache
				// code isn't already among the points has its cache read by code and appended,
				// passing the same final and tag checks as the main pass.
				if (!isCancelled() && !cacheOverlay.useSmallPoints() && PreferenceHelper.getInstance().getMoveToFinal()) {
					mTmpWpts.clear();

					final String oldCode = mFilterFI.mCode;
					final Cursor c2 = db.searchWptByFilter(mFilterFI, false);
					if (c2.moveToFirst()) {
						do {
							final Waypoint waypoint = new Waypoint(c2);
							if (!CacheFilter.getUseTags(getActivity()).equals("excl") || !waypoint.hasTag(CacheFilter.getTagCategory(getActivity()), CacheFilter.getTagValue(getActivity()), db)) {
								mTmpWpts.add(waypoint);
							}
						} while (c2.moveToNext() && !isCancelled());
					}
					c2.close();

					for (Waypoint wp : mTmpWpts) {
						boolean found = false;
						// Plain nested scan: each collected waypoint is compared with every point
						// already held.
						for (GeoPoint gp : mGPoints) {
							if (gp.code.equals(wp.code)) {
								found = true;
							}
						}
						if (!found) {
							mFilterFI.mCode = wp.code;
							mFilterFI.mPreferCode = false;
							mFilterFI.mDistance = 0;
							final Cursor c3 = db.searchByFilter(mFilterFI);
							if (c3 != null && c3.moveToFirst()) {
								do {
									final GeoCache geoCache = new GeoCache(c3);
									if (mFilter.mMustHaveFinal || !cacheOverlay.useSmallPoints()) {
										db.testFinal(geoCache);
									}
									if (!mFilter.mMustHaveFinal || geoCache.hasFinal()) {
										if (!CacheFilter.getUseTags(getActivity()).equals("excl") || !geoCache.hasTag(CacheFilter.getTagCategory(getActivity()), CacheFilter.getTagValue(getActivity()), db)) {
											mGPoints.add(geoCache);
										}
									}
								} while (c3.moveToNext() && !isCancelled());
							}
							c3.close();
						}
					}
					mFilterFI.mCode = oldCode;
				}
			} catch (Exception ex) {
				Log.e("GcNearest", "SQL Error", ex);
			}
			db.close();
			// A cancelled read leaves the last center unchanged, so the next read isn't skipped.
			if (!isCancelled()) {
				lastReadGpPoint = center;
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(final Void... progress) {
			if (GcDetMapNew.this.progress != null) {
				GcDetMapNew.this.progress.setVisibility(View.VISIBLE);
			}
		}

		@Override 
		protected void onPostExecute(final Void result) {
			if (progress != null) {
				progress.setVisibility(View.INVISIBLE);
			}
			if (cacheOverlay != null) {
				cacheOverlay.setGPoints(mGPoints);
			}
			mReadGpTask = null;
			mReadGpTaskCanCancel = true;
		}

		@Override
		protected void onCancelled() {
			if (progress != null) {
				progress.setVisibility(View.INVISIBLE);
			}
			mReadGpTaskCanCancel = true;
			super.onCancelled();
		}
	}

	/**
	 * flushTailBuffer runs before the new track id is set, so anything still buffered is flushed
	 * while the old id is active; the track log is cleared and the new track becomes current.
	 */
	private class NewTrackTask extends AsyncTask<Void, String, Void> {
		private ProgressDialog progressDialog;

		@Override 
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_loading)); 
		}     

		@Override 
		protected Void doInBackground(final Void... dummy) {
			LocationService.flushTailBuffer();
			final Track trk = Track.create();
			LocationService.clearTrackLog();
			LocationService.setTrackId(trk.trackid);
			return null;
		}    

		@Override 
		protected void onPostExecute(final Void result) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignore) { 
			}
			mfMv.invalidate();
		} 
	} 

	/**
	 * param[0] is the file path and param[1] the Boolean from the file dialog. The progress
	 * maximum is the number of GeoCache entries in mGPoints; a list without caches writes nothing.
	 */
	private class ExportGpx extends AsyncTask<Object, String, Void> implements CacheExportGPX.ProgressListener {
		private ProgressDialog progressDialog;
		private File gpxf;

		@Override 
		protected void onPreExecute() {
			DisplayMetrics displayMetrix = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrix);
			// The message is two lines wide, at most 480 px and 20 px narrower than the screen: a
			// 1080 px screen gives 480, a 400 px screen gives 380.
			final int maxp = displayMetrix.widthPixels - 20;
			final int mw = Math.min(maxp, 480);

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getActivity().getString(R.string.dlg_saving));
			progressDialog.setCancelable(true);
			progressDialog.show();
			TextView textView = (TextView) progressDialog.getWindow().findViewById(android.R.id.message);
			textView.setLines(2);
			textView.setWidth(mw);
		}

		@Override 
		protected Void doInBackground(final Object... param) {
			gpxf = new File((String) param[0]);
			if (!gpxf.exists()) {
				//noinspection ResultOfMethodCallIgnored
				gpxf.getParentFile().mkdirs();
			}
			if (mGPoints == null) {
				return null;
			}
			int cnt = 0;
			for (GeoPoint gp : mGPoints) {
				if (gp instanceof GeoCache) {
					cnt++;
				}
			}
			if (cnt > 0) {
				progressDialog.setMax(cnt);
				CacheExportGPX.exportList(mGPoints, gpxf, (Boolean) param[1], this);
			}
			return null;
		}    

		@Override 
		protected void onProgressUpdate(final String... values) {
			super.onProgressUpdate(values);
			if (values.length > 0) {
				progressDialog.setMessage(values[0]);
			}
		} 

		@Override 
		protected void onPostExecute(final Void result) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignored) {
			}
		} 

		@Override
		public void onGPXProgress(String text, boolean increment) {
			if (increment) {
				progressDialog.incrementProgressBy(1);
			}
			publishProgress(text);
		}
	} 

}
