/*
 * Defines the main menu. Each item pairs a string id with a label and an icon resource, and the
 * static block fills ITEMS in display order and ITEM_MAP by id. getIndex turns an id into a
 * position in that order. createFragment turns an id into the fragment to show and adds flags to
 * the caller's Bundle for some ids. The remaining helpers refresh the current-cache, search and
 * pending-logs buttons from PreferenceHelper and GlobalDataManager.
 */
package cz.prileno.utils;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.prileno.About;
import cz.prileno.CipherTools;
import cz.prileno.FilterPagerHost;
import cz.prileno.GcDetMap;
import cz.prileno.GcDetMapNew;
import cz.prileno.GcDetPagerHost;
import cz.prileno.GcLive;
import cz.prileno.GcRecent;
import cz.prileno.GcSearch;
import cz.prileno.GpsPagerHost;
import cz.prileno.ImportGpx;
import cz.prileno.ImportPQ;
import cz.prileno.ImportResult;
import cz.prileno.LogPagerHost;
import cz.prileno.MainDetailFragment;
import cz.prileno.PendingLogs;
import cz.prileno.PreferencesPagerHost;
import cz.prileno.R;
import cz.prileno.TbListPagerHost;
import cz.prileno.TrackLogManager;
import cz.prileno.TrackViewPagerHost;
import cz.prileno.WptPagerHost;
import cz.prileno.data.GeoCache;
import cz.prileno.sync.SyncGG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuContent {

    /**
     * Sixteen of these ids are menu items. TRV, LDT, WDT, IML, IGP, IPQ and OAU have no item, and
     * all of them except OAU have their own case in createFragment.
     */
    public static final String FRG_DET = "DET";
    public static final String FRG_WPT = "WPT";
    public static final String FRG_TRV = "TRV";
    public static final String FRG_TLM = "TLM";
    public static final String FRG_GPS = "GPS";
    public static final String FRG_LDT = "LDT";
    public static final String FRG_WDT = "WDT";
    public static final String FRG_MAP = "MAP";
    public static final String FRG_SET = "SET";
    public static final String FRG_PLG = "PLG";
    public static final String FRG_IMP = "IMP";
    public static final String FRG_IML = "IML";
    public static final String FRG_IGP = "IGP";
    public static final String FRG_IPQ = "IPQ";
    public static final String FRG_GCL = "GCL";
    public static final String FRG_CPH = "CPH";
    public static final String FRG_OAU = "OAU";
    public static final String FRG_ABO = "ABO";
    public static final String FRG_FLT = "FLT";
    public static final String FRG_SRC = "SRC";
    public static final String FRG_REC = "REC";
    public static final String FRG_TRA = "TRA";
    public static final String FRG_SYN = "SYN";

    /**
     * Order follows the addItem calls, and getIndex positions refer to it.
     */
    public static List<MainMenuItem> ITEMS = new ArrayList<>();

    /**
     * Keyed by MainMenuItem.id; an id added twice would keep only the later item here but appear
     * twice in ITEMS.
     */
    public static Map<String, MainMenuItem> ITEM_MAP = new HashMap<>();

    static
    {
        addItem(new MainMenuItem(FRG_FLT, R.string.mm_filter, R.drawable.ic_mm_filter));
        addItem(new MainMenuItem(FRG_SRC, R.string.mm_search, R.drawable.ic_mm_search));
        addItem(new MainMenuItem(FRG_MAP, R.string.mm_map, R.drawable.ic_mm_map));
        addItem(new MainMenuItem(FRG_REC, R.string.mm_last_caches, R.drawable.ic_mm_last_caches));
        // DET gets an empty label and the same placeholder icon that setCurrentCacheButton falls
        // back to.
        addItem(new MainMenuItem(FRG_DET, R.string._empty, R.drawable.ic_cache64_dummy));
        addItem(new MainMenuItem(FRG_GPS, R.string.mm_gps, R.drawable.ic_mm_gps));
        addItem(new MainMenuItem(FRG_WPT, R.string.mm_wpts, R.drawable.ic_mm_wpts));
        addItem(new MainMenuItem(FRG_SET, R.string.mm_settings, R.drawable.ic_mm_settings));
        addItem(new MainMenuItem(FRG_TLM, R.string.mm_track_log_mngr, R.drawable.ic_mm_track_manager));
        addItem(new MainMenuItem(FRG_IMP, R.string.mm_import, R.drawable.ic_mm_import));
        addItem(new MainMenuItem(FRG_PLG, R.string.mm_pending_logs, R.drawable.ic_mm_pending_logs));
        addItem(new MainMenuItem(FRG_CPH, R.string.mm_cipher, R.drawable.ic_mm_cipher));
        addItem(new MainMenuItem(FRG_GCL, R.string.mm_gc_live, R.drawable.ic_mm_gc_api));
        addItem(new MainMenuItem(FRG_ABO, R.string.mm_about, R.drawable.ic_mm_about));
        addItem(new MainMenuItem(FRG_TRA, R.string.mm_trackables, R.drawable.ic_mm_trackables));
        addItem(new MainMenuItem(FRG_SYN, R.string.mm_sync, R.drawable.ic_mm_sync));
    }

    private static void addItem(MainMenuItem item)
    {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    /**
     * Returns the position of id in ITEMS, counting TRV as TLM. For example, MAP gives 2 and TRV
     * gives 8. An unknown id gives 0, the index of FLT, and id must not be null.
     */
    public static int getIndex(String id)
    {
        int idx = 0;
        if (id.equals(FRG_TRV)) // track view belongs to the track log manager item
            id = FRG_TLM;
        for (MainMenuItem item : MainMenuContent.ITEMS)
        {
            if (item.id.equals(id))
                return idx;
            ++idx;
        }
        return 0;
    }

    /**
     * Returns a new fragment on every call. args is changed in place and is not attached to the
     * fragment here. It must be non-null for DET, WPT and any id without a case, such as IMP or
     * OAU, which fall through to MainDetailFragment with item_id set.
     */
    public static Fragment createFragment(String frgId, Bundle args)
    {
        Fragment ret;
        switch (frgId)
        {
            case FRG_FLT:
                ret = new FilterPagerHost();
                break;
            case FRG_SRC:
                ret = new GcSearch();
                break;
            case FRG_MAP:
                // The map class is chosen from the preference at the time of each call.
                ret = PreferenceHelper.getInstance().useNewMap() ? new GcDetMapNew() : new GcDetMap();
                break;
            case FRG_REC:
                ret = new GcRecent();
                break;
            // DET and WPT share one pager host; the SHOW_ADHOC flag, plus db for DET, tells them
            // apart.
            case FRG_DET:
                args.putBoolean(GlobalDataManager.SHOW_ADHOC, false);
                args.putBoolean("db", true);
                ret = new GcDetPagerHost();
                break;
            case FRG_WPT:
                args.putBoolean(GlobalDataManager.SHOW_ADHOC, true);
                ret = new GcDetPagerHost();
                break;
            case FRG_WDT:
                ret = new WptPagerHost();
                break;
            case FRG_GPS:
                ret = new GpsPagerHost();
                break;
            case FRG_TRA:
                ret = new TbListPagerHost();
                break;
            case FRG_SET:
                ret = new PreferencesPagerHost();
                break;
            case FRG_TLM:
                ret = new TrackLogManager();
                break;
            case FRG_TRV:
                ret = new TrackViewPagerHost();
                break;
            case FRG_LDT:
                ret = new LogPagerHost();
                break;
            case FRG_PLG:
                ret = new PendingLogs();
                break;
            case FRG_IML:
                ret = new ImportResult();
                break;
            case FRG_IGP:
                ret = new ImportGpx();
                break;
            case FRG_IPQ:
                ret = new ImportPQ();
                break;
            case FRG_GCL:
                ret = new GcLive();
                break;
            case FRG_SYN:
                ret = new SyncGG();
                break;
            case FRG_CPH:
                ret = new CipherTools();
                break;
            case FRG_ABO:
                ret = new About();
                break;
            default:
                args.putString("item_id", frgId);
                ret = new MainDetailFragment();
        }
        return ret;
    }


    /**
     * The view is reset to the placeholder icon and empty text first, so it keeps them when no
     * cache code is stored or a later step throws. A Button gets its icon above the text; any
     * other TextView gets it on the left.
     */
    public static void setCurrentCacheButton(TextView btnCurrentCache)
    {
        if (btnCurrentCache == null)
            return;

        if (btnCurrentCache instanceof Button)
            btnCurrentCache.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cache64_dummy, 0, 0);
        else
            btnCurrentCache.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cache64_dummy, 0, 0, 0);
        btnCurrentCache.setText("");
        try
        {
            String code = PreferenceHelper.getInstance().getCurrentCacheCode();
            String name = PreferenceHelper.getInstance().getCurrentCacheName();
            int icon = PreferenceHelper.getInstance().getCurrentCacheIcon();
            if (code != null)
            {
                // A missing name or icon triggers a database lookup by code; if the database can't
                // be opened, the stored values are shown as they are.
                if (name == null || icon == 0)
                {
                    GgDbAdapter dba = GgDbAdapter.getInstance(true);
                    if (dba.open() != null)
                    {
                        // If no cache is returned, reading its fields throws and the catch below
                        // runs.
                        GeoCache gc = dba.readCache(code, false);
                        dba.close();
                        code = gc.code;
                        name = gc.name;
                        icon = gc.getBigIcon();
                    }
                }
                if (btnCurrentCache instanceof Button)
                    btnCurrentCache.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
                else
                    btnCurrentCache.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                btnCurrentCache.setText(name);
            }
        } catch (Exception ignored)
        {
            // Any failure clears the stored current cache, so later calls show the placeholder
            // without repeating the lookup.
            PreferenceHelper.getInstance().setCurrentCache(null);
        }
    }

    /**
     * Appends the data source: the localized database label when getDataSrc is "db", otherwise
     * API. A Button puts it on a second line, other views after a space, and a null view is left
     * alone.
     */
    public static void setSearchButton(Context context, TextView btnSearch)
    {
        String fn;
        if (PreferenceHelper.getInstance().getDataSrc().equals("db"))
            fn = context.getString(R.string.a_data_src_db);
        else
            fn = "API";
        String btnText;
        if (btnSearch instanceof Button)
            btnText = context.getString(R.string.mm_search) + "\n(" + fn + ")";
        else
            btnText = context.getString(R.string.mm_search) + " (" + fn + ")";
        if (btnSearch != null)
            btnSearch.setText(btnText);
    }

    public static void setPendingLogsButton(Context context, TextView btnPendingLogs)
    {
        // The count is appended only when positive, so 3 gives "<label> (3)"; zero shows the bare
        // label.
        int pl = GlobalDataManager.getInstance().getPendingLogsCount();
        String btnText;
        if (pl > 0)
            btnText = context.getString(R.string.mm_pending_logs) + " (" + pl + ")";
        else
            btnText = context.getString(R.string.mm_pending_logs);

        if (btnPendingLogs != null)
            btnPendingLogs.setText(btnText);
    }

    /**
     * name and icon hold resource ids, and id is the key shared by ITEM_MAP, getIndex and
     * createFragment.
     */
    public static class MainMenuItem {

        public String id;
        public int name;
        public int icon;

        public MainMenuItem(String id, int name, int icon)
        {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }
}
