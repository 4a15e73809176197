/*
 * Hosts the detail screen for one cache, or for the ad-hoc waypoint set, as a pager of tab
 * fragments, and loads the cache those tabs read from the shared GlobalDataManager. onCreate
 * settles the cache code, the starting tab and the data source. onActivityCreated then takes the
 * already loaded cache, reads it from the database in ReadDatabase, or downloads it in ReadGcLive;
 * each of these paths ends in setViewOnPostExecute, which publishes the cache globally before it
 * builds the pager. The options menu starts the on-line refresh tasks, sharing, navigation, GPX
 * export and a camera torch whose Camera object is kept in GlobalDataManager. In the normal view
 * the tab order comes from preferences through getOrder and getPosition, while the ad-hoc view has
 * a fixed set of three tabs.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.astuetz.PagerSlidingTabStrip;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoLog;
import cz.prileno.data.Waypoint;
import cz.prileno.ui.AdFragment;
import cz.prileno.ui.FileSelDlg;
import cz.prileno.ui.LiveModeDlg;
import cz.prileno.utils.CacheExportGPX;
import cz.prileno.utils.CacheFilter;
import cz.prileno.utils.ExtNavHelper;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GcLiveApi;
import cz.prileno.utils.GcLiveApiNew;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.IfSetTabFragment;
import cz.prileno.utils.JSONFunctions;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.view.CustomViewPager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnDialogResultListener itself so that the FileSelDlg opened from the attachments menu
 * item can report the picked file back to onResult(String). IfSetTabFragment exposes setCurrentTab
 * so callers can switch the pager.
 */
public class GcDetPagerHost extends AdFragment implements OnDialogResultListener, IfSetTabFragment {
    /**
     * ICONS and TITLES are parallel arrays indexed by tab id: entry k of each describes the same
     * tab. getItem switches on the TITLES entry to choose the fragment class, so both arrays must
     * keep the same order and the same length of nine.
     */
    public static final int[] ICONS = new int[]{R.drawable.ic_det_main, R.drawable.ic_det_listing,
            R.drawable.ic_det_wpts, R.drawable.ic_det_compass, R.drawable.ic_det_map, R.drawable.ic_det_my_log,
            R.drawable.ic_det_logs, R.drawable.ic_det_gallery, R.drawable.ic_det_tags};
    public static final int[] TITLES = new int[]{R.string.det_main, R.string.det_listing, R.string.det_wpts, R.string.det_compass,
            R.string.det_map, R.string.det_my_log, R.string.det_logs, R.string.det_gallery, R.string.det_tags};
    /**
     * The ad-hoc view indexes these three entries directly by pager position, without any
     * preference-based reordering.
     */
    public static final int[] TITLES_AH = new int[]{R.string.det_wpts, R.string.det_compass, R.string.det_map};
    public static final int[] ICONS_AH = new int[]{R.drawable.ic_det_wpts, R.drawable.ic_det_compass, R.drawable.ic_det_map};
    /**
     * These values are indexes into TITLES and ICONS, not pager positions; for example TAB_LOGS is
     * 6, which is where det_logs sits in TITLES. getPosition turns one of them into the pager
     * position used with getCurrentTab and setCurrentTab.
     */
    public static int TAB_MAIN = 0; // position constants for main tabs
    public static int TAB_LISTING = 1;
    public static int TAB_WAYPOINTS = 2;
    public static int TAB_COMPASS = 3;
    public static int TAB_MAP = 4;
    public static int TAB_MY_LOG = 5;
    public static int TAB_LOGS = 6;
    public static int TAB_GALLERY = 7;
    public static int TAB_TAGS = 8;
    /**
     * Request code handed to requestPermissions when the torch asks for the camera.
     */
    public static int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    SectionsPagerAdapter mSectionsPagerAdapter;
    CustomViewPager mViewPager;
    private boolean isAdHoc = false;
    /**
     * Tab to select once the pager exists. It is set in onCreate from the saved slot or the
     * intent, and applied in setViewOnPostExecute.
     */
    private int currentTab = 0;
    /**
     * Loaded cache that the menu actions and every AsyncTask here read and replace. It stays null
     * until one of the load paths fills it.
     */
    private GeoCache cache = null;
    /**
     * Code of the cache to show. It is taken from the intent and replaced by the code of the
     * globally held cache whenever one exists.
     */
    private String code = null;
    /**
     * Recomputed in onPrepareOptionsMenu and passed to startSygic on selection; a value of 0 hides
     * the item.
     */
    private int sygicMode = 0;
    /**
     * Refresh mode picked in the live dialog. ReadGcLive and ReadGcLiveLogs read it after they
     * finish to decide on follow-up work.
     */
    private int liveMode = LiveModeDlg.GCL_STATUS;
    /**
     * Opened only on the ReadDatabase path. It is closed in setViewOnPostExecute, or when the user
     * cancels one of the cancelable progress dialogs.
     */
    private GgDbAdapter db;
    private boolean readDbFlag = false;
    /**
     * Listing fragment most recently created by the adapter, kept so that onPause can forward the
     * pause to it.
     */
    private Fragment listing = null;

    public static int getNavToTab() {
        return PreferenceHelper.getInstance().getNavToTab();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // an alternative way how to create menu items dynamically
        setHasOptionsMenu(true);

        boolean isDb = false;

        // Arguments may be missing; the view is then a normal cache view, and the data source
        // comes from the preference alone.
        Bundle bundleArg = getArguments();
        if (bundleArg != null) {
            isAdHoc = bundleArg.getBoolean(GlobalDataManager.SHOW_ADHOC, false);
            isDb = bundleArg.getBoolean("db", false);
        }
        Intent myIntent = getActivity().getIntent();
        if (isAdHoc) {
            // Ad-hoc and normal views keep their last tab in separate slots, matching the
            // slots written back in onPause.
            currentTab = GlobalDataManager.getInstance().getCurrentTab(GlobalDataManager.CURR_TAB_ADHW);
        } else {
            currentTab = GlobalDataManager.getInstance().getCurrentTab(GlobalDataManager.CURR_TAB_CACHE);
        }
        Bundle extras;
        if (myIntent != null) {
            extras = myIntent.getExtras();
            if (extras != null) {
                code = extras.getString("code");
            }
            // An intent "tab" extra of 0 or more overrides the saved tab. The default of -1 leaves
            // the saved value, so tab=3 opens pager position 3 and no extra restores the last one.
            int i = myIntent.getIntExtra("tab", -1);
            if (i >= 0) {
                currentTab = i;
            }
        }

        // The held cache depends on the view kind: the ad-hoc set for ad-hoc views, the current
        // cache otherwise.
        GeoCache geoCache;
        if (isAdHoc) {
            geoCache = GlobalDataManager.getInstance().getAdHocWpts();
        } else {
            geoCache = GlobalDataManager.getInstance().getCurrentCache();
        }
        // if this cache is currently displaying, ignore code from intent
        if (geoCache != null) {
            code = geoCache.code;
        }
        // read cache from db or loading from gc.com was requested?
        readDbFlag = PreferenceHelper.getInstance().getDataSrc().equals("db") || isDb;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // read Cache content either from Database or LiveAPI
        if (isAdHoc || readDbFlag) {
            // Only the database path reaches this point. It starts from the cache object already
            // held in GlobalDataManager, not from the code in the intent.
            if (isAdHoc) {
                cache = GlobalDataManager.getInstance().getAdHocWpts();
            } else {
                cache = GlobalDataManager.getInstance().getCurrentCache();
            }
            // With nothing held there is nothing to read; the method returns without starting a
            // load, so the pager is never built.
            if (cache == null) {
                return;
            }
            code = cache.code;
            if (!isAdHoc) {
                // Only real caches are stored as the current cache preference; the ad-hoc set
                // never is.
                PreferenceHelper.getInstance().setCurrentCache(cache);
            }

            // A full, non-lite object is shown as it is. A lite one is read again from the
            // database by its code, and ReadDatabase may in turn fall through to a download.
            if (cache != null && cache.code.equals(code) && !cache.isLite()) {
                setViewOnPostExecute(); // cache is already loaded, so update tabs here
            } else {
                // The adapter opened here is closed by setViewOnPostExecute once the read has
                // finished.
                db = GgDbAdapter.getInstance(true);
                db.open();
                // if cache is lite, tabs are updated later
                new ReadDatabase().execute(code);
            }
        } else {
            // login?
            String sToken = PreferenceHelper.getInstance().getAccessToken();
            // "[empty]" is the stored-token value that means no login, so the user is sent to
            // GcOAuth and this screen finishes. On the download branch the cache field is still
            // null, so ReadGcLive has no marker or logs to carry over.
            if (sToken.equals("[empty]")) {
                startActivity(new Intent(getActivity(), GcOAuth.class));
                getActivity().finish();
            } else if (code != null) {
                // read cache from gc.com
                new ReadGcLive().execute(code);
            }
        }
        // The help screen is requested on every path that reaches this point, whichever load was
        // started.
        Help.showHelp(getActivity(), Help.HELP_PAGER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a code there is nothing to load, so a plain TextView takes the place of the
        // pager layout.
        if (code == null) {
            TextView t = new TextView(getActivity());
            t.setText("FATAL ERROR\nNo cache code passed to this activity!");
            return t;
        }

        return inflater.inflate(R.layout.pager, container, false);
    }

    @Override
    public void onPause() {

        // Switching the torch off here means that leaving the screen releases the shared camera.
        flashlightOff();
        if (mViewPager != null) {
            // Saved slot must match the one read in onCreate or the tab is not restored.
            if (isAdHoc) {
                GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_ADHW, mViewPager.getCurrentItem());
            } else {
                GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_CACHE, mViewPager.getCurrentItem());
            }
        }
        // Forwards the pause to the listing fragment the adapter last created, if there is one.
        if (listing != null) {
            listing.onPause();
        }
        super.onPause();
    }

    /**
     * Common end of every load path. It runs directly from onActivityCreated or from onPostExecute
     * of ReadDatabase and ReadGcLive, so it always runs on the main thread. The new cache is
     * compared with the previously held one before being stored: switching to a different code
     * calls resetListingState, while showing the same code again keeps the listing state.
     */
    public void setViewOnPostExecute() {
        if (cache != null) {
            GeoCache oldCache = null;
            if (isAdHoc) {
                oldCache = GlobalDataManager.getInstance().getAdHocWpts();

            } else {
                oldCache = GlobalDataManager.getInstance().getCurrentCache();
            }
            if (oldCache != null && !cache.code.equals(oldCache.code)) {
                GlobalDataManager.getInstance().resetListingState();
            }

            // The ad-hoc set never becomes the global current cache or the navigation target; only
            // real caches do.
            if (!isAdHoc) {
                GlobalDataManager.getInstance().setCurrentCache(cache);
                PreferenceHelper.getInstance().setCurrentCache(cache);
                // Navigation target is reset to this cache unless it is a Waypoint of the previous
                // cache. When oldCache is null, the target is reset to this cache as well.
                if (!(GlobalDataManager.getInstance().getNavigateTo() instanceof Waypoint) || oldCache == null
                        || !GlobalDataManager.getInstance().getNavigateTo().code.equals(oldCache.code)) {
                    GlobalDataManager.getInstance().setNavigateTo(cache);
                }
            }
        } else {
            Toast.makeText(getActivity(), "Cache was not found in database, unfortunatelly cannot read cache by GUID on-line.",
                    Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        // Closes the adapter that onActivityCreated opened for ReadDatabase; on the other paths db
        // is null.
        if (db != null) {
            db.close();
        }

        // An asynchronous load can finish after the fragment has been detached, and then there is
        // no activity to build views in.
        if (getActivity() == null) {
            return;
        }

        // Tab fragments are created through the adapter, which uses the activity's fragment
        // manager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getSupportFragmentManager());
        mViewPager = (CustomViewPager) getView().findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The tab strip takes titles and icons from the pager's adapter, so the adapter is
        // attached first. The saved or requested tab is selected after that.
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);
        mViewPager.setCurrentItem(currentTab, true);

        // Sends the cz.prileno.LIST_UPDATE_BROADCAST action so that registered receivers can
        // refresh once the current cache has been set.
        Intent intent = new Intent();
        intent.setAction("cz.prileno.LIST_UPDATE_BROADCAST");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().sendBroadcast(intent);
    }

    // Dynamically creates menu options - edit menu_detail.xml to add new option into this menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
    }

    // Handling of different availability of menu options dependent on different conditions
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed each time the menu is prepared. The external navigation items
        // appear only when ExtNavHelper reports them usable, and exactly one of menu_live and
        // menu_live_off stays visible, depending on isOnline.
        sygicMode = ExtNavHelper.getSygicMode(getActivity());
        menu.findItem(R.id.menu_sygic).setVisible(sygicMode != 0);
        menu.findItem(R.id.menu_waze).setVisible(ExtNavHelper.isWaze(getActivity()));
        if (!PreferenceHelper.getInstance().isOnline()) {
            menu.findItem(R.id.menu_live).setVisible(false);
        } else {
            menu.findItem(R.id.menu_live_off).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Filled by whichever share, open or navigation item is chosen below.
        Uri uri = null;
        String url = null;
        // Live refresh: LiveModeDlg returns the chosen mode as text, and onResult starts the
        // matching AsyncTask chain.
        if (item.getItemId() == R.id.menu_live) {
            OnDialogResultListener listener = new OnDialogResultListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onResult(String sResult) {
                    try {
                        // The dialog returns the mode as text; anything non-numeric falls back to
                        // GCL_STATUS, a status-only refresh.
                        liveMode = Integer.parseInt(sResult);
                    } catch (NumberFormatException e) {
                        liveMode = LiveModeDlg.GCL_STATUS;
                    }

                    String sToken = PreferenceHelper.getInstance().getAccessToken();

                    if (sToken.equals("[empty]")) {
                        Intent intent = new Intent(getActivity(), GcOAuth.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        // Modes: GCL_STATUS refreshes status only, GCL_FULL and 2 refresh the whole
                        // cache (2 also fetches logs after), GCL_LOGS refreshes logs only.
                        switch (liveMode) {
                            case LiveModeDlg.GCL_FULL:
                            case 2:
                                try {
                                    // Exceptions here are ignored, for instance when mViewPager is
                                    // not built yet. The refresh still starts afterwards.
                                    int prevTab = mViewPager.getCurrentItem();
                                    if (prevTab == getPosition(TAB_LISTING)) {
                                        setCurrentTab(0); // workaround to force reload of listing
                                        setCurrentTab(prevTab);
                                    }
                                } catch (Exception e) {
                                }
                                // A full refresh first runs ReadGcLiveUserStatus, which then
                                // starts ReadGcLive; ReadGcLive in turn starts ReadGcLiveLogs when
                                // liveMode is 2.
                                new ReadGcLiveUserStatus().execute();
                                break;
                            case LiveModeDlg.GCL_STATUS:
                                new ReadGcLiveStatus().execute();
                                break;
                            case LiveModeDlg.GCL_LOGS:
                                new ReadGcLiveLogs().execute();
                                break;
                        }
                    }
                }

                @Override
                public void onResult(String sResult, int state) {
                }
            };
            // The dialog receives title and info string pairs together with the three mode values
            // in matching order: status, full, logs.
            new LiveModeDlg(getActivity(),
                    listener,
                    new int[]{R.string.det_m_refr_status, R.string.det_m_refr_status_info, R.string.det_m_refr_all,
                            R.string.det_m_refr_all_info, R.string.det_m_refr_logs, R.string.det_m_refr_logs_info},
                    new int[]{LiveModeDlg.GCL_STATUS, LiveModeDlg.GCL_FULL, LiveModeDlg.GCL_LOGS},
                    "det").show();
            return true;

        }

        // The link-sharing and open-in-browser items use the cache from GlobalDataManager, while
        // the other items use this fragment's cache field.
        GeoCache currentCache = GlobalDataManager.getInstance().getCurrentCache();
        switch (item.getItemId()) {
            case R.id.menu_setref:
                // Marks global data as needing a reload, then makes this cache the reference
                // point.
                GlobalDataManager.getInstance().setNeedReload(true);
                GlobalDataManager.getInstance().setReferencePoint(this.cache);
                Toast.makeText(getActivity(), this.cache.name + " " + getResources().getString(R.string.det_m_setref_toast), Toast.LENGTH_LONG).show();
                return true;
            case R.id.menu_delete:
                new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(this.cache.name)
                        .setMessage(R.string.cache_del_confirm).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Only a successful delete clears the global current cache and returns to
                    // MainActivity; on failure the dialog simply closes.
                    if (this.cache.delete(false)) {
                        GlobalDataManager.getInstance().setNeedReload(true);
                        GlobalDataManager.getInstance().removeCurrentCache();
                        Toast.makeText(getActivity(),
                                this.cache.name + " " + getResources().getString(R.string.cache_deleted),
                                Toast.LENGTH_SHORT).show();
                        NavUtils.navigateUpTo(getActivity(),
                                new Intent(getActivity(), MainActivity.class));
                    }
                }).setNegativeButton(android.R.string.no, null).show();
                return true;
            case R.id.menu_deloffln:
                new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(this.cache.name)
                        .setMessage(R.string.det_m_del_off2).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // deleteFiles returns a count, which the toast shows in front of the message.
                    int nr = this.cache.deleteFiles();
                    Toast.makeText(getActivity(), nr + " " + getString(R.string.det_m_del_off3), Toast.LENGTH_SHORT).show();
                }).setNegativeButton(android.R.string.no, null).show();
                return true;
            case R.id.menu_share_link:
                if (currentCache != null) {
                    // Only codes starting with GC or GS get a link. Any other prefix leaves url
                    // null, and nothing is shared.
                    if ((currentCache.code).startsWith("GC")) {
                        url = "http://coord.info/" + currentCache.code;
                    }
                    if ((currentCache.code).startsWith("GS")) {
                        url = "http://www.geospy.org/object/" + currentCache.code;
                    }
                    if (url != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, url);
                        intent.setType("text/plain");
                        startActivity(intent);
                    }
                }
                return true;
            case R.id.menu_share:
                // Builds a geo URI from the coordinates with an encoded label of code and name.
                // When no app can handle it, a toast is shown instead.
                uri = Uri.parse("geo:" + this.cache.getLat() + "," + this.cache.getLon() + "?q=" + Uri.encode("" + this.cache.getLat() + "," + this.cache.getLon() + "(" + this.cache.code + " | " + this.cache.name + ")"));
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Cannot start navigation app", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menu_wopen:
                uri = null;
                if (currentCache != null) {
                    // Same prefix rule as sharing: any other prefix leaves uri null, and nothing
                    // opens.
                    if ((currentCache.code).startsWith("GC")) {
                        uri = Uri.parse("http://coord.info/" + currentCache.code);
                    }
                    if ((currentCache.code).startsWith("GS")) {
                        uri = Uri.parse("http://www.geospy.org/object/" + currentCache.code);
                    }
                    if (uri != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                }
                return true;
            case R.id.menu_flashlight:
                // The torch state is the shared lightOn flag, so the item toggles whatever state
                // was left before. The break passes this item on to super.
                if (GlobalDataManager.getInstance().lightOn) {
                    flashlightOff();
                } else {
                    flashlightOn();
                }
                break;
            case R.id.menu_gglist:
                // Opens the cache's local HTML listing file through an implicit intent; a failure
                // to start an app shows a toast.
                File f = new File(cache.getGgListPath());
                Intent i = new Intent();
                i.setDataAndType(Uri.fromFile(f), "text/html");
                try {
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(this.getActivity(), "Nepodarilo se spustit cinnost", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menu_ggatt:
                // The dialog opens in the cache's attach folder and reports the picked file to
                // this fragment's onResult(String).
                String attFolder = PreferenceHelper.getInstance().getCacheFolder(cache.code, "/attach");
                new FileSelDlg(getActivity(), this, FileSelDlg.MODE_OPEN, ".*", attFolder).show();
                return true;
            case R.id.menu_sysnav:
                // Passes the formatted coordinates to the system navigation intent; a failure to
                // start shows a toast.
                uri = Uri.parse("google.navigation:q=" + FormatUtils.formatCoords(cache.getLat(), cache.getLon(), false));
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Cannot start navigation app", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menu_sygic:
                ExtNavHelper.startSygic(getActivity(), sygicMode, cache.getLat(), cache.getLon());
                return true;

            case R.id.menu_waze:
                ExtNavHelper.startWaze(getActivity(), cache.getLat(), cache.getLon());
                return true;

            case R.id.menu_html_src:
                // Free users are sent to BuyPlus instead of the listing source view.
                if (PreferenceHelper.getInstance().isFree()) {
                    startActivityForResult(new Intent(getActivity(), BuyPlus.class), 0);
                } else {
                    startActivityForResult(new Intent(getActivity(), GcDetListingSrc.class), 0);
                }
                return true;
            case R.id.menu_exp_gpx:
                try {
                    OnDialogResultListener listener = new OnDialogResultListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onResult(String sResult) {

                        }

                        @Override
                        public void onResult(String sResult, int state) {
                            // The extension is added when missing, so "trip" becomes "trip.gpx".
                            // Parent folders are created only when the file does not exist yet,
                            // and state > 0 is passed to exportSingle as its flag.
                            if (!sResult.endsWith(".gpx")) {
                                sResult += ".gpx";
                            }
                            File gpxFile = new File(sResult);
                            if (!gpxFile.exists()) {
                                gpxFile.getParentFile().mkdirs();
                            } // create directory if it does not exists
                            CacheExportGPX.exportSingle(gpxFile, cache, state > 0);
                        }
                    };

                    // The default path is the data folder plus a save-safe name made from code and
                    // name, for example the code, an underscore, the name, then .gpx.
                    FileSelDlg fsd = new FileSelDlg(getActivity(),
                            listener,
                            FileSelDlg.MODE_SAVE, FileSelDlg.HANDLE_SAVE1_GPX, ".*\\.gpx",
                            PreferenceHelper.getInstance().getDataFolder() + "/" + FormatUtils.makeSaveFileName(cache.code + "_" + cache.name) + ".gpx");
                    fsd.setFileFormat(CacheExportGPX.formatGPX).show();
                } catch (Exception e) {

                }
                // After break, the selection goes on to super.onOptionsItemSelected, and its
                // result is returned.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the path chosen in the attachments dialog and opens it with ACTION_VIEW. The MIME
     * type comes from the lower-cased text after the last dot, so "Photo.JPG" gives "jpg". A name
     * without a dot yields the whole name, because lastIndexOf returns -1. A failure to start an
     * app shows the exception text in a dialog.
     */
    @Override
    public void onResult(String sResult) {
        String mimeType, extension;
        File file;
        file = new File(sResult);
        extension = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase(Locale.US);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        try {
            startActivity(intent);
        } catch (Exception e) {
            new AlertDialog.Builder(getActivity()).setMessage(e.toString()).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * The two-argument result and the cancel callback need no action for the attachments dialog.
     */
    @Override
    public void onResult(String sResult, int state) {
    }

    @Override
    public void onCancel() {
    }

    /**
     * Both tab accessors need mViewPager, which exists only after setViewOnPostExecute has built
     * it.
     */
    public int getCurrentTab() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public void setCurrentTab(int tab) {
        mViewPager.setCurrentItem(tab, true);
    }

    // Checks the camera permission and requests it if it is not granted.
    private boolean checkPermission() {
        // Returns false right after asking for the permission, so flashlightOn gives up. The torch
        // can only come on with a later press, once the permission is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
            return false;
        } else {
            return true;
        }
    }

    // Turn on flashlight.
    private void flashlightOn() {
        if (!checkPermission()) return;
        // The camera is kept in GlobalDataManager, so it stays open between calls until
        // flashlightOff releases it. It is opened only when none is held.
        if (GlobalDataManager.getInstance().cam == null) {
            GlobalDataManager.getInstance().cam = Camera.open();
        }
        // Camera.open() returns null when there is no back-facing camera, and then nothing
        // happens.
        if (GlobalDataManager.getInstance().cam == null) {
            return;
        }
        try {
            Method method = Camera.class.getMethod("startPreview");
            if (method != null) {
                try {
                    Camera cam = GlobalDataManager.getInstance().cam;
                    // The preview gets a throwaway SurfaceTexture as its target before it starts;
                    // torch mode is set afterwards. Any exception leaves lightOn unset.
                    cam.setPreviewTexture(new SurfaceTexture(0));
                    cam.startPreview();
                    Parameters param = cam.getParameters();
                    param.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(param);
                    GlobalDataManager.getInstance().lightOn = true;
                } catch (Exception e) {
                }
            } else {
                Parameters param = GlobalDataManager.getInstance().cam.getParameters();
                param.setFlashMode(Parameters.FLASH_MODE_TORCH);
                GlobalDataManager.getInstance().cam.setParameters(param);
                GlobalDataManager.getInstance().lightOn = true;
            }
        } catch (NoSuchMethodException e) {
        }
    }

    // Turn off flashlight.
    private void flashlightOff() {
        // onPause calls this too, so a missing permission only skips the call without requesting it.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        // Stopping and releasing the camera and clearing the shared field makes the next
        // flashlightOn open it afresh.
        Camera cam = GlobalDataManager.getInstance().cam;
        if (cam != null) {
            try {
                Method method = Camera.class.getMethod("stopPreview");
                if (method != null) {
                    cam.stopPreview();
                    cam.release();
                    GlobalDataManager.getInstance().cam = null;

                } else {
                    Parameters param = GlobalDataManager.getInstance().cam.getParameters();
                    param.setFlashMode(Parameters.FLASH_MODE_OFF);
                    GlobalDataManager.getInstance().cam.setParameters(param);
                }
                // lightOn is cleared only when a camera was actually held.
                GlobalDataManager.getInstance().lightOn = false;
            } catch (NoSuchMethodException e) {
            }
        }
    }

    /**
     * Asks the host activity, if it implements IfReloadable, to set the fragment under this
     * fragment's tag again, passing true.
     */
    public void restartMe() {
        if (getActivity() instanceof IfReloadable) {
            ((IfReloadable) getActivity()).setFragment(this.getTag(), true);
        }
    }

    /**
     * Turns a pager position into an index for TITLES and ICONS. getPosition is used the other
     * way, turning a TAB_ constant into a pager position for getCurrentTab and setCurrentTab; both
     * read the order from PreferenceHelper.
     */
    private int getOrder(int tab) {
        return PreferenceHelper.getInstance().getListingTabOrder(tab);
    }

    private int getPosition(int tab) {
        return PreferenceHelper.getInstance().getListingTabPos(tab);
    }

    public boolean isAdHoc() {
        return isAdHoc;
    }

    /**
     * Creates tab fragments on demand from pager positions, and supplies the tab strip with titles
     * and icons through IconTabProvider.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider

    {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            int tabId;
            if (!isAdHoc) {
                // In the normal view the position is first turned into a TITLES index; that
                // remapped value is also what goes into "section_number". In the ad-hoc view the
                // raw position is used.
                i = getOrder(i);
            }

            if (isAdHoc) {
                tabId = TITLES_AH[i];
            } else {
                tabId = TITLES[i];
            }
            Fragment currentFrag = null;

            switch (tabId) {
                case R.string.det_main:
                    currentFrag = new GcDetMain();
                    break;
                case R.string.det_listing:
                    currentFrag = new GcDetListing();
                    // Remembered so that onPause can forward the pause to the listing.
                    listing = currentFrag;
                    break;
                case R.string.det_wpts:
                    currentFrag = new GcDetWpts();
                    break;
                case R.string.det_map:
                    // The map tab picks one of two fragment classes from the useNewMap preference
                    // at the time the tab is created.
                    if (PreferenceHelper.getInstance().useNewMap()) {
                        currentFrag = new GcDetMapNew();
                    } else {
                        currentFrag = new GcDetMap();
                    }
                    break;
                case R.string.det_compass:
                    currentFrag = new GcDetCompass();
                    break;
                case R.string.det_gallery:
                    currentFrag = new GcDetGallery();
                    break;
                case R.string.det_my_log:
                    currentFrag = new GcDetMyLog();
                    break;
                case R.string.det_logs:
                    currentFrag = new GcDetLogs();
                    break;
                case R.string.det_tags:
                    currentFrag = new GcDetTags();
                    break;
                // Any title id without a case falls back to GcDetBase.
                default:
                    currentFrag = new GcDetBase();
            }

            Bundle bundle = new Bundle();
            bundle.putInt("section_number", i);
            // Each tab fragment learns whether it shows ad-hoc data through the same SHOW_ADHOC
            // key that onCreate read.
            bundle.putBoolean(GlobalDataManager.SHOW_ADHOC, isAdHoc);
            currentFrag.setArguments(bundle);
            return currentFrag;
        }

        @Override
        public int getCount() {
            // The count follows the icon array of the current view kind: nine normal tabs or three
            // ad-hoc tabs.
            return isAdHoc ? ICONS_AH.length : ICONS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Title and icon use the same remapping as getItem, so each page's label and icon
            // match its fragment.
            return getString(isAdHoc ? TITLES_AH[position] : TITLES[getOrder(position)]);
        }

        @Override
        public int getPageIconResId(int position) {
            // With small tabs enabled, 0 is returned and no icon is drawn.
            if (PreferenceHelper.getInstance().useSmallTabs()) {
                return 0;
            } else {
                return isAdHoc ? ICONS_AH[position] : ICONS[getOrder(position)];
            }
        }
    }

    /**
     * Reads the cache for the given code off the main thread into the cache field, then decides on
     * the main thread whether a download is still needed.
     */
    private class ReadDatabase extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_loading), true);
        }

        @Override
        protected String doInBackground(String... params) {
            // load cache from database
            cache = db.readCache(params[0], false);
            // The code is returned unchanged so that onPostExecute can check its prefix.
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) { ; }
            // cache loaded successfully and not lite?
            if (cache != null && cache.dateHidden != 0 || !result.startsWith("GC") || result.equals("GC0")) {
                // && binds tighter than ||, so the view is built when the read gave a cache with a
                // nonzero dateHidden, when the code does not start with GC, or when it is GC0. A
                // GC code missing from the database therefore goes on to download.
                setViewOnPostExecute();
            } else {
                // read cache from gc.com
                String sToken = PreferenceHelper.getInstance().getAccessToken();
                // Same token check as in onActivityCreated: without a login the user is sent to
                // GcOAuth.
                if ("[empty]".equals(sToken)) {
                    Intent intent = new Intent(getActivity(), GcOAuth.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // read cache from gc.com
                    new ReadGcLive().execute(result);
                }
            }
        }
    }

    /**
     * Downloads the full cache for a code, saves it and swaps it into the field. Its progress
     * dialog cannot be cancelled.
     */
    private class ReadGcLive extends AsyncTask<String, String, Void> {
        private ProgressDialog progressDialog;
        private final int cachesLeft = 0;
        private final int currentCount = 0;
        private final int maxCount = 0;
        private String savingMessage;


        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_dnl_live), true, false);
            savingMessage = getString(R.string.dlg_saving);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only codes starting with GC are fetched. For any other code nothing changes, and
            // onPostExecute shows whatever cache is held.
            if (!params[0].startsWith("GC")) return null;

            // The URL is built by substituting the code for {referenceCode}. A failed status check
            // returns without touching the cache.
            JSONObject json = JSONFunctions.getJSONfromURL(GcLiveApiNew.getGeocacheURL.replace("{referenceCode}", params[0]));
            if (!JSONFunctions.checkJSONStatusNew(json)) {
                return null;
            }
            publishProgress(savingMessage);
            // The old object's logs are deleted from the database first, then its in-memory logs
            // are appended to the new object before saving. The marker carries over as a boolean,
            // so an old marker of 3 becomes setMarker(true).
            int marker = 0;
            if (cache != null) {
                cache.deleteLogs();
                marker = cache.marker;
            }

            // This local variable shadows the field; GcDetPagerHost.this.cache still names the old
            // object until it is replaced below.
            GeoCache cache = new GeoCache(json);
            if (GcDetPagerHost.this.cache != null && GcDetPagerHost.this.cache.logs != null) {
                cache.logs.addAll(GcDetPagerHost.this.cache.logs);
            }
            cache.save();
            cache.setMarker(marker != 0);
            GgDbAdapter.getInstance().saveLastUpdate(cache.code, "live");
            GcDetPagerHost.this.cache = cache;

            // The navigation target is reset using the newly downloaded object.
            GlobalDataManager.getInstance().resetNavigateTo(GcDetPagerHost.this.cache);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progress.length > 0) {
                progressDialog.setMessage(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                progressDialog.dismiss();
                setViewOnPostExecute();
                if (GlobalDataManager.getInstance().showStatusMessage(getActivity())) {
                    String message = getString(R.string.live_info);
                    Toast.makeText(
                            getActivity(),
                            message
                                    .replace("#1", Integer.toString(cachesLeft))
                                    .replace("#2", Integer.toString(currentCount))
                                    .replace("#3", Integer.toString(maxCount)),
                            Toast.LENGTH_LONG)
                            .show();
                    GlobalDataManager.getInstance().setCacheUsed(0);
                    PreferenceHelper.getInstance().setApiLimitTimestamp((new Date()).getTime());
                    // Mode 2 chains a log download after the full refresh.
                    if (liveMode == 2) {
                        new ReadGcLiveLogs().execute();
                    }
                    GlobalDataManager.getInstance().setCurrentCache(cache);
                }

                // With no cache at all, the screen returns to MainActivity.
                if (cache == null) {
                    NavUtils.navigateUpTo(getActivity(),
                            new Intent(getActivity(), MainActivity.class));
                    return;
                }
                if (GlobalDataManager.getInstance().showStatusMessage(getActivity())) {
                    // Waypoints are cleared and read again from the database for this cache,
                    // except for the GC0 code.
                    cache.wpts = null;
                    // load cache waypoints from db to cache object
                    if (!cache.code.equals("GC0")) {
                        CacheFilter filter = new CacheFilter();
                        filter.loadFromPreferences(PreferenceHelper.getInstance().getContext());
                        filter.mCode = cache.code;
                        GgDbAdapter dbLoadWpt = GgDbAdapter.getInstance(true);
                        if (dbLoadWpt.open() != null) {
                            dbLoadWpt.readCacheWpts(cache);
                            dbLoadWpt.close();
                        }
                        GlobalDataManager.getInstance().setCurrentCache(cache);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the global status, checks in the background whether the user is a basic member, and
     * shows a note before the full download. Non-members go straight on to ReadGcLive. Cancelling
     * its dialog cancels the task and closes db.
     */
    private class ReadGcLiveUserStatus extends AsyncTask<Void, String, Void> {
        private ProgressDialog progressDialog;
        private boolean isBasic;
        private StringBuffer message;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.dlg_dnl_live), true, true, (dialog) -> {
                        cancel(true);
                        if (db != null) {
                            db.close();
                        }
                    });
            GlobalDataManager.getInstance().clearStatus();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // check if user is a basic member
            if (isBasic = GcLiveApi.isBasicMember()) {
                // The note is built only when the status code is 0 after the membership check.
                if (GlobalDataManager.getInstance().getStatusCode() == 0) {
                    Date now = new Date();
                    // The next time is now plus getCacheLimitMin() times 1000 ms, so a value of 60
                    // gives one minute later. The allowance shown is cacheLimit minus 1, floored
                    // at 0: a limit of 5 shows 4, and a limit of 1 or 0 shows 0.
                    Date next = new Date(now.getTime() + GlobalDataManager.getInstance().getCacheLimitMin() * 1000);
                    int cacheLimit = GlobalDataManager.getInstance().getCacheLimit();
                    // show info note to basic members with nr. of allowed api point
                    message = new StringBuffer();
                    message.append(getString(R.string.live_bmw1));
                    message.append(getString(R.string.live_bmw2)
                            .replace("#1", Integer.toString(cacheLimit > 1 ? cacheLimit - 1 : 0))
                            .replace("#2", next.toString()));
                    message.append("\n\n");
                    message.append(getString(R.string.live_bmw3));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            // For basic members the download waits for OK; Cancel, or showStatusMessage returning
            // false, ends the refresh here.
            if (isBasic) {
                if (GlobalDataManager.getInstance().showStatusMessage(getActivity())) {
                    new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.live_title).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        String sToken = PreferenceHelper.getInstance().getAccessToken();
                        if (sToken.equals("[empty]")) {
                            Intent intent = new Intent(getActivity(), GcOAuth.class);
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            // read cache from gc.com
                            new ReadGcLive().execute(cache.code);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                }
            } else {
                String sToken = PreferenceHelper.getInstance().getAccessToken();
                if (sToken.equals("[empty]")) {
                    Intent intent = new Intent(getActivity(), GcOAuth.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // read cache from gc.com
                    new ReadGcLive().execute(cache.code);
                }
            }

        }
    }

    /**
     * Replaces the cache's logs with a fresh download and derives the found date and the active or
     * disabled status from them. It then saves the cache and publishes it.
     */
    private class ReadGcLiveLogs extends AsyncTask<String, String, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.dlg_dnl_live), true, true, (dialog) -> {
                        cancel(true);
                        if (db != null) {
                            db.close();
                        }
                    });

            // If the logs tab is showing, the pager moves to the main tab while downloading;
            // onPostExecute returns to logs only in GCL_LOGS mode.
            if (getCurrentTab() == getPosition(TAB_LOGS)) {
                setCurrentTab(getPosition(TAB_MAIN)); // refresh content of logs tab
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                JSONObject json = JSONFunctions.getJSONfromURL(GcLiveApiNew.getGeocacheLogsURL.replace("{referenceCode}", cache.code));
                if (!JSONFunctions.checkJSONStatusNew(json)) {
                    return null;
                }

                publishProgress(getString(R.string.dlg_saving));
                try {
                    // Existing logs are deleted before the new ones are added; a null list is just
                    // created.
                    if (cache.logs == null) {
                        cache.logs = new ArrayList<GeoLog>();
                    } else {
                        cache.deleteLogs();
                    }
                    // cache was successfully updated
                    cache.setLite(false);
                    // Status follows the newest disable or enable log by date, whatever the array
                    // order: a disable dated 100 and an enable dated 200 leave the cache active.
                    // Starting at 0 means logs dated 0 or earlier never change the status.
                    int lastStatusDate = 0;
                    JSONArray logs = json.getJSONArray("a");
                    if (logs != null) {
                        for (int i = 0; i < logs.length(); i++) {

                            JSONObject row = logs.getJSONObject(i);
                            if (row != null) {
                                GeoLog log = new GeoLog(row, cache.code);
                                cache.addLog(log);

                                // is there any of my found type in this log?
                                if (PreferenceHelper.getInstance().getNickname().equals(log.finder) && log.isFoundType()) {
                                    // When the nickname has several found logs, the last one in
                                    // response order sets the date.
                                    cache.dateFound = log.date; // set date found to latest found of mine
                                }
                                // check status and update it under conditions
                                if (log.isDisableType() && log.date > lastStatusDate) {
                                    // set cache itself inactive
                                    cache.status = GeoCache.CS_DISABLED;
                                    lastStatusDate = log.date;
                                }

                                if (log.isEnableType() && log.date > lastStatusDate) {
                                    // set cache itself active
                                    cache.status = GeoCache.CS_ACTIVE;
                                    lastStatusDate = log.date;
                                }
                            }
                        }
                    }

                    // store cache back to database
                    cache.save();
                    // The live update time is recorded only after the save.
                    GgDbAdapter.getInstance().saveLastUpdate(cache.code, "live");
                    GlobalDataManager.getInstance().resetNavigateTo(cache);
                } catch (JSONException e) {
                    Log.e("log_tag", "Error parsing data " + e);
                }
            } catch (Exception e) {
                Log.e("GeocacheLogs", "Error loading JSON", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progress.length > 0) {
                progressDialog.setMessage(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // The cache is marked loadLive and republished only when showStatusMessage allows it.
            if (GlobalDataManager.getInstance().showStatusMessage(getActivity())) {
                cache.loadLive = true;
                GlobalDataManager.getInstance().setCurrentCache(cache);
                if (liveMode == LiveModeDlg.GCL_LOGS) {
                    setCurrentTab(getPosition(TAB_LOGS));
                }
            }
        }
    }

    /**
     * Fetches only the status string, maps it with translateStatus and stores it with saveStatus,
     * leaving the rest of the cache untouched. A parse error is logged, and the old status is
     * kept.
     */
    private class ReadGcLiveStatus extends AsyncTask<Void, String, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.dlg_dnl_live), true, true, (dialog) -> {
                        cancel(true);
                        if (db != null) {
                            db.close();
                        }
                    });
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String url = GcLiveApiNew.getGeocacheStatusURL.replace("{referenceCode}", cache.code);

                JSONObject json = JSONFunctions.getJSONfromURL(url);
                if (!JSONFunctions.checkJSONStatusNew(json)) {
                    return null;
                }

                publishProgress(getString(R.string.dlg_saving));
                try {
                    cache.status = GeoCache.translateStatus(json.getString("status"));
                    cache.saveStatus();
                } catch (JSONException e) {
                    Log.e("log_tag", "Error parsing data " + e);
                }

            } catch (Exception e) {
                Log.e("GcNearest", "Error loading JSON", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progress.length > 0) {
                progressDialog.setMessage(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            // Publishes the same object again, so that GlobalDataManager holds the updated status.
            if (GlobalDataManager.getInstance().showStatusMessage(getActivity())) {
                GlobalDataManager.getInstance().setCurrentCache(cache);
            }
        }
    }
}
