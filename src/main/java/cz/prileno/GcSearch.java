/*
 * Loads geocaches from the local database, from the live web API or from the recent list into
 * GlobalDataManager's shared caches list, and shows them as rows with distance and a direction
 * arrow. onViewCreated picks the source: if GlobalDataManager reports no reload is needed the
 * existing list is bound at once, otherwise ReadDatabase, CheckMembership followed by ReadGcLive,
 * or ReadRecent runs as an AsyncTask, and on completion each calls setListOnPostExecute to bind a
 * new CacheListAdapter. The volatile readingCaches flag is shared by all tasks; while it is set,
 * item clicks, paging, location reloads and the back key are held back. In live mode the list
 * footer fetches further pages when scrolled into view, limited per minute. Location moves beyond
 * half the search distance trigger a reload, orientation changes redraw the arrows, and the menu
 * re-sorts, refreshes the listed caches through ReadGcLiveUpdate or exports them to GPX.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.Waypoint;
import cz.prileno.service.LocationService;
import cz.prileno.ui.AdListFragment;
import cz.prileno.ui.FileSelDlg;
import cz.prileno.ui.LiveModeDlg;
import cz.prileno.utils.Bearing;
import cz.prileno.utils.CacheExportGPX;
import cz.prileno.utils.CacheFilter;
import cz.prileno.utils.GcLiveApi;
import cz.prileno.utils.GcLiveApiNew;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.JSONFunctions;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the location listener in onViewCreated, so GPS fixes arrive in onLocationChanged;
 * as a dialog result listener it receives the chosen export file in onResult(String, int).
 */
public class GcSearch extends AdListFragment implements LocationService.AdLocationListener, OnDialogResultListener {
    /**
     * Sensor handling
     **/
    private SensorManager sensorManager;
    /**
     * Orientation sensor, registered with sensorListener in onViewCreated and unregistered in
     * onDestroyView.
     */
    private Sensor sensor;

    /**
     * Created with the fragment; it posts RunRefresher one second later while the live rate limit
     * makes the footer wait.
     */
    private final Handler mHandler = new Handler();

    /**
     * The sort menu item ticked last time, kept so onPrepareOptionsMenu can untick it before
     * ticking the current one.
     */
    MenuItem lastMi = null;
    /**
     * Assigned by ReadDatabase in the background; the cancel and finish paths of the tasks close
     * it when it is not null.
     */
    private GgDbAdapter db;
    /**
     * Search centre used by ReadDatabase and ReadGcLive. It is read in onViewCreated and read
     * again in onLocationChanged before a reload.
     */
    private GeoPoint refPoint = null;
    /**
     * Set when onStop drops the location listener, so the next onResume or onViewCreated attaches
     * it again.
     */
    private boolean restartGPS = false;
    /**
     * Position at the last reload; the first fix only initialises it, so no reload happens on that
     * first fix.
     */
    private Location lastLoc = null;
    /**
     * Starts true, so location updates and item clicks are ignored until a list is bound or
     * onViewCreated clears it when there is no reference point. Every load task sets it and
     * setListOnPostExecute or the task's end clears it.
     */
    private volatile boolean readingCaches = true;
    /**
     * Quick query handed over through GlobalDataManager at creation; null or empty means the saved
     * filter is used instead.
     */
    private String query;
    /**
     * Set once a live page returns fewer caches than CACHES_PER_PAGE; from then on scrolling no
     * longer starts requests.
     */
    private boolean noMoreData = false;
    /**
     * Start of the current one-minute rate window. The first scroll sets it, each ReadGcLive run
     * resets it, and the scroll handler resets it after 60 s.
     */
    private Date startTime = null;
    /**
     * Number of live caches received in the current window; ReadGcLive adds each page's size and
     * the scroll handler clears it when a new window starts.
     */
    private int lastMinuteCount = 0;
    private int prevCount = 0;
    /**
     * Exist only when the live source is in use and the recent list is not shown; otherwise they
     * stay null, which is why ReadGcLive checks footerView.
     */
    private View footerView = null;
    private TextView footerText = null;
    /**
     * True when a quick query was handed over; it turns off the final-waypoint pass in
     * ReadDatabase and allows the live fallback for codes starting with "GC".
     */
    private boolean quickSearch;
    /**
     * File picked in onResult, with ".gpx" added when missing; ExportGpx reads it in onPreExecute.
     */
    private String gpxFile = null;
    /**
     * Mode chosen in the refresh dialog; ReadGcLiveUpdate uses it to decide which cache fields to
     * update.
     */
    private int liveMode = LiveModeDlg.GCL_STATUS;
    /**
     * When true, the recent caches are listed: no options menu, no paging footer and no change to
     * the reload flag or selected count.
     */
    protected boolean showRecent;

    /**
     * Heading from the orientation sensor, and the heading at the last redraw; rows are redrawn
     * only when the two differ by more than 10 degrees.
     */
    private float bearing = 0, lastBearing = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
        showRecent = false;
        quickSearch = false;
        // The quick query is used once: it is read here and cleared right away, so a fragment
        // created later falls back to the saved filter.
        query = GlobalDataManager.getInstance().getQuickQuery();
        quickSearch = (query != null);
        GlobalDataManager.getInstance().setQuickQuery(null);

        // When no shared list exists, a reload is forced so onViewCreated starts a load instead of
        // binding a null list.
        if (GlobalDataManager.getInstance().caches == null)
            GlobalDataManager.getInstance().setNeedReload(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gc_list, container, false);
        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paging is offered only for the live source. The footer is added here, before
        // setListOnPostExecute sets an adapter below.
        if (!showRecent && (PreferenceHelper.getInstance().getDataSrc().equals("live"))) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.gc_list_more, null, false);
            footerText = (TextView) footerView.findViewById(R.id.textView1);
            getListView().addFooterView(footerView);

            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Index just past the last visible row. It equals totalItemCount when the
                    // footer, the last item, is on screen: first 10, visible 6, total 16 gives 16.
                    int scroll = firstVisibleItem + visibleItemCount;
                    // Zero items means nothing has been laid out yet, so there is nothing to page.
                    if (totalItemCount == 0) return;
                    Date now = new Date();
                    // The first scroll opens the rate window if no live load has set it yet.
                    if (startTime == null) {
                        startTime = now;
                    }
                    // A new page is fetched only when the end of the list is visible, no load is
                    // running and the last page was not short.
                    if (scroll == totalItemCount && !readingCaches && !noMoreData) {
                        long elapsed = (now.getTime() - startTime.getTime()) / 1000;
                        // At most about SEARCH_LIMIT_COUNT caches are fetched per minute. With that
                        // many already read and 20 s elapsed, the footer shows a 40 s countdown and
                        // no request is sent.
                        if (elapsed <= 60 && lastMinuteCount >= GcLiveApi.SEARCH_LIMIT_COUNT) {
                            footerText.setText(getString(R.string.live_loading_wait) + " (" + Math.max(0, (60 - elapsed)) + ")");
                            // RunRefresher scrolls by one pixel after a second, which fires
                            // onScroll again; the countdown then updates each second and the
                            // request goes out once the window ends.
                            mHandler.postDelayed(new RunRefresher(), 1000);
                        } else {
                            // After 60 s a new window starts with a zero count, so the request
                            // below is allowed.
                            if (elapsed > 60) {
                                lastMinuteCount = 0;
                                startTime = now;
                            }
                            footerText.setText(getString(R.string.live_loading_more));
                            readingCaches = true;
                            // The current list size is the skip offset: with 30 caches listed the
                            // next request asks for 15 caches starting after those 30.
                            new ReadGcLive().execute(GlobalDataManager.getInstance().caches.size());
                        }
                    }
                }
            });
        }

        // The shared list is still valid, so it is bound without any loading.
        if (!GlobalDataManager.getInstance().isNeedReload()) {
            setListOnPostExecute();
        } else {
            refPoint = GlobalDataManager.getInstance().getReferencePoint(false);
            // Without a reference point there is nothing to search around, so only the loading
            // flag is cleared; for the recent list ReadRecent below does the work.
            if (refPoint == null || showRecent) {
                if (!showRecent)
                    readingCaches = false;
            } else if (PreferenceHelper.getInstance().getDataSrc().equals("db")) {
                new ReadDatabase().execute();
            } else {
                // The live source needs an access token. The "[empty]" value sends the user to
                // GcOAuth and closes this activity.
                if (PreferenceHelper.getInstance().getAccessToken().equals("[empty]")) {
                    startActivity(new Intent(getActivity(), GcOAuth.class));
                    getActivity().finish();
                } else {
                    // CheckMembership decides whether a terms dialog must be shown before
                    // ReadGcLive starts.
                    new CheckMembership().execute();
                }
            }
        }

        if (showRecent) {
            new ReadRecent().execute();
        }

        LocationService.startServiceSafely(this.getActivity());
        LocationService.setLocationListener(this);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ORIENTATION reports the azimuth in degrees in values[0], which sensorListener
        // stores as bearing.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Attaches the listener again if onStop dropped it while the view was gone.
        if (restartGPS) {
            LocationService.setLocationListener(this);
            restartGPS = false;
        }
    }


    @Override
    public void onDestroyView() {
        // Each onViewCreated registers sensorListener again, so it is removed here to keep exactly
        // one registration per view.
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        if (restartGPS) {
            LocationService.setLocationListener(this);
            restartGPS = false;
        }
        // Back on the recent list, rows are redrawn from the current cache objects.
        if (showRecent) {
            CacheListAdapter adapter = (CacheListAdapter) getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        super.onResume();
    }


    /**
     * During a load, the first back press (repeat count 0) shows a toast and returns false; any
     * other key, or no load, returns true.
     */
    public boolean onMyKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && readingCaches) {
            Toast.makeText(getActivity(), getString(R.string.dlg_saving), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    @Override
    public void onStop() {
        // The GPS listener is dropped only when the preference asks for it, and restartGPS lets
        // onResume or onViewCreated attach it again.
        if (PreferenceHelper.getInstance().getGpsOff()) {
            LocationService.removeLocationListener(this);
            restartGPS = true;
        }
        super.onStop();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The recent list has no sort, refresh or export menu.
        if (!showRecent)
            inflater.inflate(R.menu.menu_search_result, menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Stays null when the stored sort order matches no case, and then no item is ticked.
        MenuItem mi = null;

        // The sort-to-item mapping here must match the one in onOptionsItemSelected.
        switch (PreferenceHelper.getInstance().getSortOrder()) {
            case PreferenceHelper.SORT_DISTANCE:
                mi = menu.findItem(R.id.menu_sort_dist);
                break;
            case PreferenceHelper.SORT_NAME:
                mi = menu.findItem(R.id.menu_sort_name);
                break;
            case PreferenceHelper.SORT_AUTHOR:
                mi = menu.findItem(R.id.menu_sort_auth);
                break;
            case PreferenceHelper.SORT_DIFF:
                mi = menu.findItem(R.id.menu_sort_diff);
                break;
            case PreferenceHelper.SORT_TERR:
                mi = menu.findItem(R.id.menu_sort_terr);
                break;
            case PreferenceHelper.SORT_AGE:
                mi = menu.findItem(R.id.menu_sort_age);
                break;
            case PreferenceHelper.SORT_SIZE:
                mi = menu.findItem(R.id.menu_sort_size);
                break;
            case PreferenceHelper.SORT_DTFOUND:
                mi = menu.findItem(R.id.menu_sort_found);
                break;
            case PreferenceHelper.SORT_GCCODE:
                mi = menu.findItem(R.id.menu_sort_gccode);
                break;
        }

        // The previous item is unticked first, so at most one sort item shows as checked.
        if (lastMi != null) {
            lastMi.setChecked(false);
        }

        if (mi != null)
            mi.setChecked(true);

        lastMi = mi;

        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays -1 unless the item is one of the sort entries, which sends other items to the
        // superclass.
        int sortOrder = -1;

        // Refresh asks for a mode; the mode arrives in onResult below, which starts
        // ReadGcLiveUpdate or redirects to login or purchase.
        if (item.getItemId() == R.id.menu_refresh) {
            LiveModeDlg ldlg = new LiveModeDlg(this.getActivity(), new OnDialogResultListener() {

                public void onResult(String parameter) {
                    // A parameter that is not a number falls back to GCL_STATUS, the status-only
                    // refresh.
                    try {
                        // The chosen mode is stored in the field because ReadGcLiveUpdate reads
                        // liveMode while it runs.
                        liveMode = Integer.parseInt(parameter);
                    } catch (NumberFormatException e) {
                        liveMode = LiveModeDlg.GCL_STATUS;
                    }

                    // status
                    if (liveMode == LiveModeDlg.GCL_STATUS) {
                        // Without a token the status refresh goes to GcOAuth and closes the
                        // activity instead of calling the API.
                        if (PreferenceHelper.getInstance().getAccessToken().equals("[empty]")) {
                            Intent i = new Intent(getActivity(), GcOAuth.class);
                            startActivity(i);
                            getActivity().finish();
                        } else {
                            new ReadGcLiveUpdate().execute();
                        }
                    }

                    // all
                    if (liveMode == LiveModeDlg.GCL_FULL || liveMode == 2) {
                        // Full refresh (GCL_FULL or mode 2) needs a non-free account, so free users go
                        // to the purchase screen and the cached list is dropped.
                        if (PreferenceHelper.getInstance().isFree()) {
                            Intent i = new Intent(getActivity(), BuyPlus.class);
                            startActivity(i);
                            // The shared list is cleared before leaving, so the next search screen
                            // has to reload.
                            GlobalDataManager.getInstance().caches = null;
                            getActivity().finish();
                        } else if (PreferenceHelper.getInstance().getAccessToken().equals("[empty]")) {
                            Intent i = new Intent(getActivity(), GcOAuth.class);
                            startActivity(i);
                            getActivity().finish();
                        } else {
                            new ReadGcLiveUpdate().execute();
                        }
                    }
                }

                public void onResult(String parameter, int item) {
                }

                public void onCancel() {
                }
            }, new int[]{
                    R.string.det_m_refr_status,
                    R.string.det_m_refr_status_info,
                    R.string.det_m_refr_all,
                    R.string.det_m_refr_all_info
            }, new int[]{
                    LiveModeDlg.GCL_STATUS,
                    LiveModeDlg.GCL_FULL
            }, "src");
            // The dialog offers two choices, each with a title and an info string, given in the
            // same order as the values array.
            ldlg.show();

            return true;
        }

        // Export opens a save dialog with data folder/export.gpx as the default; the chosen file
        // comes back through onResult(String, int).
        if (item.getItemId() == R.id.menu_exp_gpx) {
            FileSelDlg gpx = new FileSelDlg(getActivity(),
                    this, FileSelDlg.MODE_SAVE, FileSelDlg.HANDLE_SAVE_GPX, ".*\\.gpx", PreferenceHelper.getInstance().getDataFolder()
                    + "/export.gpx");
            gpx.setFileFormat(CacheExportGPX.formatGPX);

            gpx.show();
            return true;
        }

        // Maps the menu id to the sort order; the pairs must match the ones in
        // onPrepareOptionsMenu.
        switch (item.getItemId()) {
            case R.id.menu_sort_dist:
                sortOrder = PreferenceHelper.SORT_DISTANCE;
                break;
            case R.id.menu_sort_diff:
                sortOrder = PreferenceHelper.SORT_DIFF;
                break;
            case R.id.menu_sort_name:
                sortOrder = PreferenceHelper.SORT_NAME;
                break;
            case R.id.menu_sort_auth:
                sortOrder = PreferenceHelper.SORT_AUTHOR;
                break;
            case R.id.menu_sort_terr:
                sortOrder = PreferenceHelper.SORT_TERR;
                break;
            case R.id.menu_sort_age:
                sortOrder = PreferenceHelper.SORT_AGE;
                break;
            case R.id.menu_sort_size:
                sortOrder = PreferenceHelper.SORT_SIZE;
                break;
            case R.id.menu_sort_found:
                sortOrder = PreferenceHelper.SORT_DTFOUND;
                break;
            case R.id.menu_sort_gccode:
                sortOrder = PreferenceHelper.SORT_GCCODE;
                break;
        }

        if (sortOrder >= 0) {
            // The order is stored first, then the adapter's list is sorted with GeoCache's natural
            // order. That list is the shared GlobalDataManager list, so the shared list is sorted
            // too.
            PreferenceHelper.getInstance().setSortOrder(sortOrder);

            CacheListAdapter adapter = (CacheListAdapter) getListAdapter();
            if (adapter != null) {
                Collections.sort(adapter.caches);
                adapter.notifyDataSetChanged();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Scrolls the list by one pixel, which makes the list call onScroll so the rate-limit check
     * runs again. Any exception, for example when the view is gone, is ignored.
     */
    class RunRefresher implements Runnable {
        public void run() {
            try {
                getListView().smoothScrollBy(1, 0);
            } catch (Exception e) {
            }
        }
    }


    /**
     * AsyncTask for reading caches from db
     */
    private class ReadDatabase extends AsyncTask<String, Integer, Void> {
        private ProgressDialog dlg;
        private CacheFilter f;
        private List<GeoCache> tmpCaches = null;
        private List<Waypoint> tmpWpts = null;
        /**
         * Used first as a flag (1 when name adjustment is needed), then in the background as the
         * cache count that scales the adjustment progress.
         */
        private int toAdjust = 0;

        protected void onPreExecute() {
            try {
                // When names need adjustment, a non-cancellable horizontal progress dialog covers
                // that pass before the search.
                if (GgDbAdapter.getInstance().adjustNameCheck()) {
                    dlg = new ProgressDialog(getActivity());
                    dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dlg.setMessage(getString(R.string.db_adjust));
                    dlg.setCancelable(false);
                    dlg.show();
                    toAdjust = 1;
                }
                f = new CacheFilter();
                readingCaches = true;
            } catch (Exception e) {
                Log.d("KUK", "search start " + e);
            }
        }


        protected Void doInBackground(String... arg0) {
            // Stored in the field so onPostExecute and the cancel handlers can close it.
            db = GgDbAdapter.getInstance();

            if (toAdjust > 0) {
                toAdjust = db.getCacheCount();
                // adjustNameExecute is called with rising indexes until it returns false, and each
                // index is published as progress.
                for (int i = 0; db.adjustNameExecute(i); i++) {
                    publishProgress(i);
                }
            }

            publishProgress(999); // reset progress dialog..
            // Opened after the adjustment pass; onPostExecute closes it.
            db.open();
            try {
                tmpCaches = new ArrayList<GeoCache>();
                tmpWpts = new ArrayList<Waypoint>();

                // quicksearch or predefined search
                if (query != null && query.length() > 0) {
                    f.setQuickQuery(query);
                } else {
                    f.loadFromPreferences(getActivity());
                }
                // override reference point
                f.mLatitude = refPoint.getLat();
                f.mLongitude = refPoint.getLon();

                Cursor c = db.searchByFilter(f);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            // A code filter keeps every row. Otherwise mDistance is in km and the
                            // row distance is compared with mDistance × 1000, so a 5 km filter
                            // keeps caches up to 5000; 0 means no limit.
                            GeoCache cache = new GeoCache(c);
                            // filter by code - we want everything what was found
                            if (f.mCode.length() > 0
                                    // no distance specified or cache in specified range
                                    || ((f.mDistance == 0 || cache.getDistanceF(false) <= f.mDistance * 1000)
                                    // tags not in use or it does not contain any of the specified values
                                    &&
                                    (!CacheFilter.getUseTags(getActivity()).equals("excl")
                                            || !cache.hasTag(CacheFilter.getTagCategory(getActivity()),
                                            CacheFilter.getTagValue(GcSearch.this.getActivity())))
                            )) {
                                // testFinal is run before the final check, since mMustHaveFinal is
                                // tested with hasFinal on the same cache.
                                db.testFinal(cache);
                                if (!f.mMustHaveFinal || cache.hasFinal())
                                    tmpCaches.add(cache);
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }

                // also search for waypoints
                if (PreferenceHelper.getInstance().getMoveToFinal()
                        && !quickSearch
                        && f.mDistance > 0) {
                    // This second pass runs only with move-to-final on, outside quick search and
                    // with a distance limit, to add caches whose first-type waypoint is in range
                    // though the cache is not.
                    tmpWpts.clear();
                    // Only the first waypoint type flag stays set for this search.
                    Arrays.fill(f.mWptType, false);
                    f.mWptType[0] = true;
                    c = db.searchWptByFilter(f, false);
                    if (c.moveToFirst()) {
                        do {
                            Waypoint wp = new Waypoint(c);
                            if (!CacheFilter.getUseTags(getActivity()).equals("excl")
                                    || !wp.hasTag(CacheFilter.getTagCategory(GcSearch.this.getActivity()),
                                    CacheFilter.getTagValue(GcSearch.this.getActivity()), db)) {
                                tmpWpts.add(wp);
                            }
                        } while (c.moveToNext() && !isCancelled());
                    }
                    c.close();

                    // Each waypoint is matched by code against every cache found so far; a match
                    // means the cache is already listed.
                    for (Waypoint wp : tmpWpts) {
                        boolean found = false;
                        Iterator<GeoCache> iterator = tmpCaches.iterator();
                        while (iterator.hasNext()) {
                            GeoCache thisCache = iterator.next();
                            if (thisCache.code.equals(wp.code)) {
                                found = true;
                            }
                        }

                        if (!found) {
                            // search cache for GC code in filter
                            f.mCode = wp.code;
                            // The filter is turned into a plain code lookup with no distance
                            // limit, so the cache is found wherever its own coordinates lie. The
                            // filter is changed for good, but mMaxCaches, which onPostExecute
                            // reads, is left alone.
                            f.mPreferCode = false;
                            f.mDistance = 0;
                            c = db.searchByFilter(f);
                            if (c != null && c.moveToFirst()) {
                                do {
                                    GeoCache cache = new GeoCache(c);
                                    // The waypoint is attached and the cache is marked as having a
                                    // final, so mMustHaveFinal keeps it.
                                    cache.wpts = new ArrayList<Waypoint>();
                                    cache.wpts.add(wp);
                                    cache.setFinal(true);
                                    if ((!f.mMustHaveFinal || cache.hasFinal())
                                            && (!CacheFilter.getUseTags(getActivity()).equals("excl")
                                            || !cache.hasTag(CacheFilter.getTagCategory(GcSearch.this.getActivity()),
                                            CacheFilter.getTagValue(GcSearch.this.getActivity()), db))) {
                                        tmpCaches.add(cache);
                                    }
                                } while (c.moveToNext() && !isCancelled());
                            }
                            c.close();
                        }
                    }
                }
            } catch (Exception e) {
                // On any error the caches collected so far are still published by onPostExecute.
                Log.e("GcNearest", "SQL Error", e);
            }
            return null;
        }


        /**
         * The value 999 swaps the horizontal adjustment dialog for an indeterminate loading
         * spinner; other values set the adjustment progress scaled by toAdjust.
         */
        protected void onProgressUpdate(Integer... progress) {
            if (progress[0] == 999) {
                if (dlg != null) {
                    dlg.dismiss();
                }
                dlg = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_loading), true);
            } else if (toAdjust != 0) {
                dlg.setProgress((progress[0] * 100000) / toAdjust);
            }
        }


        protected void onPostExecute(Void result) {
            // After sorting, caches are removed from the end down to mMaxCaches: 120 results with
            // a limit of 100 drop the last 20 in sort order.
            if (tmpCaches.size() > 0) {
                Collections.sort(tmpCaches);
                while (tmpCaches.size() > f.mMaxCaches) {
                    tmpCaches.remove(tmpCaches.size() - 1);
                }
            }

            // An empty result replaces the list too
            if (db != null) db.close();

            // The shared list is replaced before binding, so setListOnPostExecute picks it up.
            GlobalDataManager.getInstance().caches = tmpCaches;
            setListOnPostExecute();
            if (tmpCaches.size() == 0) {
                // A quick search for a code starting with "GC" (any case) that finds nothing
                // locally is looked up live, or sends the user to GcOAuth without a token.
                if (quickSearch
                        && query.toUpperCase(Locale.getDefault()).startsWith("GC")) {
                    if (PreferenceHelper.getInstance().getAccessToken().equals("[empty]")) {
                        Intent i = new Intent(getActivity(), GcOAuth.class);
                        startActivity(i);
                        getActivity().finish();
                    } else {
                        new ReadGcLive().execute();
                    }
                }
            }
            try {
                // The dialog may already be gone, so a failing dismiss is ignored.
                dlg.dismiss();
            } catch (Exception e) {
            }
            // readingCaches is cleared here and also inside setListOnPostExecute.
            readingCaches = false;
        }
    }


    /**
     * Loads the saved filter on the main thread, asks the API in the background whether the user
     * is a basic member, then starts ReadGcLive directly or after a terms dialog.
     */
    private class CheckMembership extends AsyncTask<String, Void, Void> {

        CacheFilter f = null;
        boolean isBasic = true;

        protected void onPreExecute() {
            f = new CacheFilter();
            f.loadFromPreferences(GcSearch.this.getActivity());
        }


        protected Void doInBackground(String... arg0) {
            isBasic = GcLiveApi.isBasicMember();
            return null;
        }


        protected void onPostExecute(Void result) {
            // if this has tradi only just continue..
            if (f.isTradiOnly() || !isBasic) {
                new ReadGcLive().execute();
                return;
            }

            // Basic members whose filter is not limited to traditional caches must confirm the
            // terms; only OK starts the load, and dismissing the dialog starts nothing.
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            dlg.setTitle(R.string.live_terms);
            dlg.setMessage(R.string.live_terms_bm);
            dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new ReadGcLive().execute();
                }
            });
            dlg.show();
        }
    }


    /**
     * AsyncTask for reading caches from GC Live API
     */
    private class ReadGcLive extends AsyncTask<Integer, String, Void> {
        private final int cachesLeft = 0;
        private final int currentCount = 0;
        private final int maxCount = 0;
        CacheFilter f;
        private List<GeoCache> tmpCaches = null;
        private String token;
        /**
         * Offset passed in for paging; 0 for a first load, where the result replaces the list.
         */
        private int skip = 0;
        /**
         * Counts caches parsed from this response; onPostExecute compares it with CACHES_PER_PAGE
         * to detect the last page.
         */
        private int cachesRead = 0;
        private ProgressDialog dlg;

        protected void onPreExecute() {
            f = new CacheFilter();
            if (query != null && query.length() > 0) {
                f.setQuickQuery(query);
            } else {
                f.loadFromPreferences(getActivity());
            }

            // Cancelling the dialog cancels the task, closes the database and clears
            // readingCaches; onPostExecute does not run for a cancelled AsyncTask.
            dlg = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_dnl_live), true, true,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                            if (db != null)
                                db.close();
                            readingCaches = false;
                        }
                    });
            readingCaches = true;
        }


        protected Void doInBackground(Integer... arg0) {
            // The scroll handler passes the current list size; other callers pass nothing, which
            // means offset 0.
            if (arg0.length > 0)
                skip = arg0[0];
            else
                skip = 0;

            tmpCaches = new ArrayList<GeoCache>();

            // A blank stored nickname is filled from GlobalDataManager before any request.
            if (PreferenceHelper.getInstance().getNickname().equals(""))
                PreferenceHelper.getInstance().setNickname(GlobalDataManager.getInstance().getNickname());

            f.mLatitude = refPoint.getLat();
            f.mLongitude = refPoint.getLon();

            JSONObject json = null;

            // Each live request starts a new rate window.
            startTime = new Date();

            try {
                if (f.mCode.length() > 0) {
                    // A single cache is wrapped in an object whose "a" array holds it, the same
                    // shape as a search response, so the parsing below serves both cases.
                    JSONObject single = JSONFunctions.getJSONfromURL(GcLiveApiNew.getGeocacheURL.replace("{referenceCode}", f.mCode));
                    json = new JSONObject();
                    JSONArray jarr = new JSONArray();
                    jarr.put(single);
                    json.put("a", jarr);
                } else if (f.mQuickQuery != null) {
                    if (f.mQuickQuery.toUpperCase(Locale.getDefault()).startsWith("GC")) {
                        JSONObject single = JSONFunctions.getJSONfromURL(GcLiveApiNew.getGeocacheURL.replace("{referenceCode}", f.mQuickQuery));
                        json = new JSONObject();
                        JSONArray jarr = new JSONArray();
                        jarr.put(single);
                        json.put("a", jarr);
                    }
                } else {
                    // The page size of 15 must match CACHES_PER_PAGE, which onPostExecute tests.
                    String addUrl = f.getStringQuery() + "&take=15";
                    if (skip > 0)
                        addUrl += "&skip=" + skip;
                    json = JSONFunctions.getJSONfromURL(GcLiveApiNew.searchURL + addUrl);
                }

                // A failed status check returns with an empty tmpCaches; onPostExecute still runs,
                // and with skip 0 the shared list becomes empty.
                if (!JSONFunctions.checkJSONStatusNew(json))
                    return null;

                publishProgress(getString(R.string.dlg_saving));

                try {
                    JSONArray jarr = json.getJSONArray("a");

                    GeoCache cache;
                    for (int i = 0; i < jarr.length(); i++) {
                        cache = new GeoCache(jarr.getJSONObject(i));
                        tmpCaches.add(cache);
                        // Each cache is saved to the database and stamped with a "live"
                        // last-update record as it is parsed.
                        cache.save();
                        GgDbAdapter.getInstance().saveLastUpdate(cache.code, "live");
                        cachesRead++;
                    }
                } catch (JSONException e) {
                    // A parse error stops the loop, but caches parsed before it stay in tmpCaches.
                    Log.e("GcSearch", "Error parsing data " + e);
                }
            } catch (Exception e) {
                Log.e("GcSearch", "Error loading JSON", e);
            }
            return null;
        }


        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progress.length > 0) {
                dlg.setMessage(progress[0]);
            }
        }


        protected void onPostExecute(Void result) {
            try {
                dlg.dismiss();
                // Offset 0 replaces the shared list. A later page is appended to it, or becomes it
                // when none exists, and the adapter's list is re-sorted.
                if (skip == 0) {
                    GlobalDataManager.getInstance().caches = tmpCaches;
                } else {
                    if (GlobalDataManager.getInstance().caches == null) {
                        GlobalDataManager.getInstance().caches = tmpCaches;
                    } else {
                        for (GeoCache g : tmpCaches) {
                            GlobalDataManager.getInstance().caches.add(g);
                        }
                    }
                    CacheListAdapter adapter = (CacheListAdapter) getListAdapter();
                    if (adapter != null)
                        Collections.sort(adapter.caches);
                }
                setListOnPostExecute();

                // When a status message is due, the user's limits are fetched and the counts
                // replace the "#1" and "#2" marks in the toast text.
                if (GlobalDataManager.getInstance().showStatusMessage(getActivity())) {
                    GcLiveApiNew.getUserLimits();
                    String txt = getString(R.string.live_info_new);
                    txt = txt.replace("#1", Integer.toString(GlobalDataManager.getInstance().getCacheUsed()));
                    txt = txt.replace("#2", Integer.toString(GlobalDataManager.getInstance().getLiteCacheUsed()));
                    Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
                }

                // Counts toward the per-minute limit checked in the scroll handler.
                lastMinuteCount += tmpCaches.size();
                prevCount = 0;

                // A page shorter than CACHES_PER_PAGE is taken as the end of the results, and the
                // footer is hidden for good.
                if (cachesRead < GcLiveApiNew.CACHES_PER_PAGE) {
                    noMoreData = true;
                    if (footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
            }
        }

    }


    /**
     * Adapter over a list reference given by the caller; setListOnPostExecute passes the shared
     * GlobalDataManager list, so sorting the adapter's caches sorts that list.
     */
    private class CacheListAdapter extends BaseAdapter {

        public List<GeoCache> caches;

        public CacheListAdapter(List<GeoCache> caches) {
            this.caches = caches;
        }


        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused, so every flag and visibility below is set both ways
            // to clear state from the previous cache.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.gc_list_item, null);
            }

            GeoCache cache = caches.get(position);
            if (cache != null) {
                if (cache.name != null) {
                    TextView tt = (TextView) v.findViewById(R.id.item_name);
                    tt.setText(cache.name);
                    tt.setTextColor(cache.getNameColor());

                    // strike-thru if cache is not active
                    if (cache.status != GeoCache.CS_ACTIVE)
                        tt.setPaintFlags(tt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        tt.setPaintFlags(tt.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    // attachment
                    ImageView attv = (ImageView) v.findViewById(R.id.item_attach);
                    if (cache.hasAttachment()) {
                        attv.setVisibility(View.VISIBLE);
                    } else {
                        attv.setVisibility(View.GONE);
                    }

                    // star if cache has tag with category "star"
                    ImageView tag = (ImageView) v.findViewById(R.id.item_flag);
                    if (cache.getTag("star") != null) {
                        tag.setVisibility(View.VISIBLE);
                    } else {
                        tag.setVisibility(View.GONE);
                    }


                    ImageView itemType = (ImageView) v.findViewById(R.id.item_type);
                    itemType.setImageResource(cache.getIcon());
                }

                if (cache.owner != null) {
                    TextView bt = (TextView) v.findViewById(R.id.item_owner);
                    bt.setText(cache.owner);
                }

                ImageView ivDiff = (ImageView) v.findViewById(R.id.item_diff_stars);
                ivDiff.setImageResource(cache.getDiff());
                ImageView ivTerr = (ImageView) v.findViewById(R.id.item_terr_stars);
                ivTerr.setImageResource(cache.getTerr());
                ImageView ivSize = (ImageView) v.findViewById(R.id.item_size);
                ivSize.setImageResource(cache.getSize());

                // location info
                ImageView direction = (ImageView) v.findViewById(R.id.item_direction);
                // The sensor heading is adjusted through Bearing.adjustBearing before getDirection
                // picks the arrow image for this cache.
                float b = Bearing.adjustBearing(GcSearch.this.getActivity(), bearing, null);
                direction.setImageResource(cache.getDirection(b));
                TextView distView = (TextView) v.findViewById(R.id.item_distance);
                distView.setText(cache.getDistance());
            }

            return v;
        }


        public int getCount() {
            // A null list shows as an empty list instead of failing.
            if (caches == null)
                return 0;
            else
                return caches.size();
        }


        public Object getItem(int position) {
            return caches.get(position);
        }


        public long getItemId(int position) {
            // The row id is the cache key.
            return caches.get(position).key;
        }
    }


    /**
     * set adapter when search has finished
     */
    public void setListOnPostExecute() {
        setListAdapter(new CacheListAdapter(GlobalDataManager.getInstance().caches));
        if (!showRecent) {
            GlobalDataManager.getInstance().setNeedReload(false);
            GlobalDataManager.getInstance().setSelectedCount(GlobalDataManager.getInstance().caches.size());
        }

        // Tells listeners through a broadcast that the list changed.
        updateStatistics();

        final ListView listView = this.getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                GeoCache item = (GeoCache) listView.getItemAtPosition(position);
                // Clicks during a load, or on a row with no cache (such as the footer), do nothing
                // apart from the toast below.
                if (readingCaches || item == null) {
                    ;
                } else {
                    // set navigation for the detail tab to the correct point
                    GlobalDataManager.getInstance().setNavigateTo(item);

                    GlobalDataManager.getInstance().setCurrentCache(item);
                    PreferenceHelper.getInstance().setCurrentCache(item);

                    // jumps into detail tab
                    if (GcSearch.this.getActivity() instanceof IfReloadable) {
                        // The detail tab starts at its first page scrolled to the top before the
                        // host switches to the "DET" fragment.
                        GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_CACHE, 0);
                        GlobalDataManager.getInstance().listingYPos = 0;
                        ((IfReloadable) GcSearch.this.getActivity()).setFragment("DET", false);
                    }
                }
                if (readingCaches) {
                    Toast.makeText(getActivity(), getString(R.string.dlg_dnl_live), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Clearing the flag here ends every load that binds through this method.
        readingCaches = false;
    }


    /**
     * Asks the host to show this fragment again by its own tag, passing true; ReadGcLiveUpdate
     * uses this after switching the source to the database.
     */
    public void restartMe() {
        if (getActivity() instanceof IfReloadable) {
            ((IfReloadable) getActivity()).setFragment(this.getTag(), true);
        }
    }


    /**
     * Replaces the shared list with GlobalDataManager's recent caches in the background behind a
     * loading spinner, then binds it.
     */
    private class ReadRecent extends AsyncTask<String, Void, Void> {
        private ProgressDialog dlg;

        protected void onPreExecute() {
            dlg = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_loading), true);
        }

        protected Void doInBackground(String... params) {
            GlobalDataManager.getInstance().caches = GlobalDataManager.getInstance().getRecentCaches();
            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                dlg.dismiss();
            } catch (Exception e) {

            }
            setListOnPostExecute();
        }

    }


    /**
     * Reloads when the user has moved far enough and re-sorts the list on every fix. Nothing
     * happens when detached, while loading, when the reference is not GPS, or on the recent list.
     */
    public void onLocationChanged(Location location) {
        FragmentActivity a = getActivity();
        if (a == null)
            return;
        if (readingCaches || !CacheFilter.isRefGps(a) || showRecent)
            return;

        CacheListAdapter adapter = (CacheListAdapter) this.getListAdapter();
        if (adapter == null)
            return;

        if (lastLoc == null)
            lastLoc = location;

        // Without a filter distance 10000 is used, so the reload threshold is 5000 in distanceTo's
        // meters.
        double bufferDist = CacheFilter.getDistance(this.getActivity());
        if (bufferDist == 0)
            bufferDist = 10000;

        // reload when moved more than half of the search distance
        if (location.distanceTo(lastLoc) > bufferDist / 2) {
            lastLoc = location;
            refPoint = GlobalDataManager.getInstance().getReferencePoint(false);

            if (PreferenceHelper.getInstance().getDataSrc().equals("db")) {
                new ReadDatabase().execute();
            } else {
                new ReadGcLive().execute();
            }
        }
        // Rows are re-sorted and redrawn on every fix, reload or not, because distances change as
        // the user moves.
        Collections.sort(adapter.caches);
        adapter.notifyDataSetChanged();
    }


    // Start a new thread to create GPX file from stored caches
    private class ExportGpx extends AsyncTask<Boolean, String, Void> implements
            CacheExportGPX.ProgressListener {
        private ProgressDialog dlg;
        private File gpxf;
        private boolean saveMoveToFinal;

        protected void onPreExecute() {
            // The user's setting is saved here and written back in onPostExecute.
            saveMoveToFinal = PreferenceHelper.getInstance().getMoveToFinal();
            // force no move to final location
            PreferenceHelper.getInstance().setMoveToFinal(false);
            gpxf = new File(gpxFile);
            if (!gpxf.exists()) {
                // Missing parent folders are created so the export can write the file.
                gpxf.getParentFile().mkdirs();
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Message width is the screen width minus 20, capped at 480: a 720 px screen gives
            // 480, a 400 px screen gives 380.
            int sizex = Math.min(metrics.widthPixels - 20, 480);
            dlg = new ProgressDialog(getActivity());
            dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dlg.setMessage(getString(R.string.dlg_saving));
            dlg.setCancelable(true);
            dlg.show();
            TextView msg = (TextView) dlg.getWindow().findViewById(android.R.id.message);
            msg.setLines(2);
            msg.setWidth(sizex);
        }


        protected Void doInBackground(Boolean... skip) {
            // One progress step per shared cache; onGPXProgress adds a step when the exporter
            // asks.
            dlg.setMax(GlobalDataManager.getInstance().caches.size());
            // The skip flag comes from onResult, true when the dialog mode is above 0.
            CacheExportGPX.exportAll(this.gpxf, skip[0], this);
            return null;
        }


        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progress.length > 0) {
                dlg.setMessage(progress[0]);
            }
        }


        protected void onPostExecute(Void result) {
            try {
                dlg.dismiss();
            } catch (Exception e) {
            }
            PreferenceHelper.getInstance().setMoveToFinal(saveMoveToFinal);
        }

        /**
         * Called by the exporter; it steps the bar only when asked, and always shows the message.
         */
        public void onGPXProgress(String message, boolean incrementcount) {
            if (incrementcount)
                dlg.incrementProgressBy(1);
            this.publishProgress(message);
        }
    }


    /**
     * Async task used to update the listed caches from GC Live API
     */
    private class ReadGcLiveUpdate extends AsyncTask<Void, String, Void> {
        /**
         * Taken when the task is created and used as the progress maximum.
         */
        private final int total = GlobalDataManager.getInstance().getSelectedCount();
        private final int cachesLeft = 0;
        private final int currentCount = 0;
        private final int maxCount = 0;
        private final GeoCache cache = null;
        /**
         * Index of the first cache in the next block of 10.
         */
        private int start = 0;
        private ProgressDialog dlg;

        protected void onPreExecute() {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int sizex = Math.min(metrics.widthPixels - 20, 480);
            dlg = new ProgressDialog(getActivity());
            dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dlg.setMessage(getString(R.string.dlg_dnl_live));
            dlg.setCancelable(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // After cancel the task still finishes its current request, so a non-cancellable
                // saving spinner replaces the dialog; onCancelled dismisses that spinner.
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    dlg = new ProgressDialog(getActivity());
                    dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dlg.setIndeterminate(true);
                    dlg.setMessage(getString(R.string.dlg_saving));
                    dlg.setCancelable(false);
                    dlg.show();
                }
            });
            dlg.setMax(total);
            dlg.show();
            TextView msg = (TextView) dlg.getWindow().findViewById(android.R.id.message);
            msg.setLines(2);
            msg.setWidth(sizex);
            readingCaches = true;
        }


        /**
         * Runs after doInBackground returns on a cancelled task, instead of onPostExecute, so
         * readingCaches is cleared here.
         */
        protected void onCancelled() {
            if (db != null)
                db.close();
            readingCaches = false;
            dlg.dismiss();
            super.onCancelled();
        }


        protected Void doInBackground(Void... arg0) {
            // loop over caches in blocks of 10
            JSONObject json = null;
            String url = null;
            do {
                StringBuilder list = new StringBuilder();
                int size = 0;
                if (GlobalDataManager.getInstance().caches != null)
                    size = GlobalDataManager.getInstance().caches.size();
                // Up to 10 codes joined by commas: with 25 caches the blocks start at 0, 10 and
                // 20, and the last one holds 5 codes.
                for (int i = start; (i < start + 10) && (i < size); i++) {
                    if (list.length() > 0)
                        list.append(",");
                    list.append(GlobalDataManager.getInstance().caches.get(i).code);
                }
                switch (liveMode) {
                    case LiveModeDlg.GCL_STATUS:
                        // Both modes use the same multi-code URL, built by replacing the
                        // single-code path part with a referenceCodes query.
                        url = GcLiveApiNew.getGeocacheURL.replace("/{referenceCode}?", "?referenceCodes=" + list + "&");
                        break;
                    case LiveModeDlg.GCL_FULL:
                        url = GcLiveApiNew.getGeocacheURL.replace("/{referenceCode}?", "?referenceCodes=" + list + "&");
                        break;
                }
                try {
                    json = JSONFunctions.getJSONfromURL(url);
                    // A failed status check ends the whole refresh, leaving the remaining blocks
                    // untouched.
                    if (!JSONFunctions.checkJSONStatusNew(json))
                        return null;

                    publishProgress(getString(R.string.dlg_saving));
                    try {
                        JSONArray jarr = json.getJSONArray("a");
                        for (int i = 0; (i < jarr.length()) && !isCancelled(); i++) {
                            JSONObject o = jarr.getJSONObject(i);
                            String code = o.getString("referenceCode");

                            // The list can be cleared elsewhere during the download, which ends
                            // the task.
                            if (GlobalDataManager.getInstance().caches == null)
                                return null;

                            // Each returned cache is matched to the listed one by code with a
                            // linear scan.
                            for (GeoCache c : GlobalDataManager.getInstance().caches) {
                                // can be slow, but not in comparison to download..
                                if (c.code.equals(code)) {
                                    publishProgress(c.code + " - " + c.name);
                                    switch (liveMode) {
                                        case LiveModeDlg.GCL_STATUS:
                                            c.status = GeoCache.translateStatus(o.getString("status"));
                                            c.saveStatus();
                                            break;
                                        case LiveModeDlg.GCL_FULL:
                                            break;
                                        // Any other mode skips the update of this cache.
                                        default:
                                            continue;
                                    }
                                    // Both handled modes go on to rebuild the cache: stored logs
                                    // are deleted and the in-memory logs are carried over to the
                                    // new object before it is saved.
                                    c.deleteLogs();
                                    // The marker is read before the rebuild, because the new
                                    // object is built from the JSON only; it is then set again
                                    // from this saved value.
                                    int marker = c.marker;
                                    GeoCache updated = new GeoCache(o);
                                    if (c.logs != null) {
                                        updated.logs.addAll(c.logs);
                                    }
                                    updated.save();
                                    updated.setMarker(marker != 0);
                                    GgDbAdapter.getInstance().saveLastUpdate(updated.code, "live");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("log_tag", "Error parsing data " + e);
                    }
                } catch (Exception e) {
                    Log.e("GcNearest", "Error loading JSON", e);
                }
                // The loop moves on by one block until it is cancelled, the list is cleared or
                // every listed cache has been requested.
                start += 10;
            } while (!isCancelled() && GlobalDataManager.getInstance().caches != null
                    && start < GlobalDataManager.getInstance().caches.size());

            return null;
        }


        /**
         * Each message advances the bar by one, so one step comes from each block's saving message
         * and one from each matched cache.
         */
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progress.length > 0) {
                dlg.setMessage(progress[0]);
                dlg.incrementProgressBy(1);
            }
        }


        /**
         * The list is re-sorted and redrawn. After a full refresh the limits toast is shown, the
         * data source is set to the database and the shared list is dropped, so restartMe reloads
         * from the database.
         */
        protected void onPostExecute(Void result) {
            try {
                dlg.dismiss();
                GlobalDataManager.getInstance().showStatusMessage(getActivity());

                CacheListAdapter adapter = (CacheListAdapter) getListAdapter();
                if (adapter != null) {
                    Collections.sort(adapter.caches);
                    adapter.notifyDataSetChanged();
                }

                if (liveMode == LiveModeDlg.GCL_FULL || liveMode == 2) {
                    GcLiveApiNew.getUserLimits();
                    String txt = getString(R.string.live_info_new);
                    txt = txt.replace("#1", Integer.toString(GlobalDataManager.getInstance().getCacheUsed()));
                    txt = txt.replace("#2", Integer.toString(GlobalDataManager.getInstance().getLiteCacheUsed()));
                    Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
                    PreferenceHelper.getInstance().setDataSrc("db");
                    GlobalDataManager.getInstance().caches = null;
                    restartMe();
                }
            } catch (Exception e) {

            }
            // Cleared even when the steps above throw.
            readingCaches = false;
        }
    }

    /**
     * Sends the STAT_UPDATE_BROADCAST action with the default category; any exception, such as a
     * detached fragment with no activity, is ignored.
     */
    private void updateStatistics() {
        Intent intent = new Intent();
        intent.setAction("cz.prileno.STAT_UPDATE_BROADCAST");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            getActivity().sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Export target from the file dialog: "export" becomes "export.gpx", and a mode above 0
     * becomes the exporter's skip flag.
     */
    public void onResult(String fileName, int mode) {
        gpxFile = fileName;
        if (!fileName.endsWith(".gpx")) {
            gpxFile += ".gpx";
        }
        ExportGpx task = new ExportGpx();
        task.execute(mode > 0);
    }

    public void onResult(String parameter) {
    }

    public void onCancel() {
    }

    /**
     * Stores the azimuth and redraws rows when it has moved more than 10 degrees since the last
     * redraw: from 100 to 108 nothing happens, at 115 rows redraw and 115 is kept. A move from 359
     * to 1 counts as 358.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor s, int acc) {

        }

        public void onSensorChanged(SensorEvent se) {
            bearing = se.values[0];
            if (Math.abs(bearing - lastBearing) > 10) {
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                lastBearing = bearing;
            }
        }
    };

}
