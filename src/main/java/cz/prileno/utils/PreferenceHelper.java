/*
 * Wraps the app's default SharedPreferences in a lazily created singleton and turns stored
 * strings, booleans and numbers into typed settings: storage folders and database paths, theme,
 * map display, field-note and track-splitting options, API usage counters and OAuth access tokens.
 * setContext must run before most methods, because it binds the context and loads the store that
 * nearly every getter and setter reads; the first context given stays for the life of the
 * instance. Setters write through an editor and commit synchronously. The whole preference set can
 * be saved and restored as JSON text or as a serialized Java map file, and exported as an ini file
 * in the data folder.
 */
package cz.prileno.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import cz.prileno.GcDetPagerHost;
import cz.prileno.GcOAuth;
import cz.prileno.GcOAuth2APIRefresh;
import cz.prileno.R;
import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoPoint;
import cz.prileno.map.MapConfig;
import cz.prileno.service.LocationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {

	/**
	 * Sort order codes stored under sortOrder and wptSortOrder; the getters' default of 0 is
	 * SORT_DISTANCE.
	 */
	public static final int SORT_DISTANCE = 0;
	public static final int SORT_NAME = 1;
	public static final int SORT_AUTHOR = 2;
	public static final int SORT_DIFF = 3;
	public static final int SORT_TERR = 4;
	public static final int SORT_AGE = 5;
	public static final int SORT_SIZE = 6;
	public static final int SORT_DTFOUND = 7;
	public static final int SORT_GCCODE = 8;

	/**
	 * Codes returned by getMapWpts for the pref_map_wpts choices none, sel, nfnd, fin and all;
	 * they start at 1, and any unknown stored value maps to MAP_WPT_NONE.
	 */
	public static final int MAP_WPT_NONE = 1;
	public static final int MAP_WPT_SEL = 2;
	public static final int MAP_WPT_NFND = 3;
	public static final int MAP_WPT_FIN = 4;
	public static final int MAP_WPT_ALL = 5;

	/**
	 * Created on the first getInstance call; isValid reports whether that has happened yet.
	 */
	private static PreferenceHelper instance = null;
	
	/**
	 * Both stay null until setContext; after that the first context given is kept and later calls
	 * do not replace it.
	 */
	private Context context = null;
	private SharedPreferences sharedPrefs = null;
	
	/**
	 * Result of useSmallTabs, computed once and then reused while useSmallTabsValid is true;
	 * nothing in this class resets the flag, so the value is fixed for this instance.
	 */
	private boolean useSmallTabs = false;
	private boolean useSmallTabsValid = false;

	/**
	 * Class names loadFromFile accepts while deserializing; any other class in the stream stops
	 * reading with InvalidClassException. Number is listed because resolving Integer, Long or
	 * Float descriptors also resolves their superclass.
	 */
	private static final List<String> PREF_FILE_CLASSES = Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String",
			"java.lang.Boolean", "java.lang.Number", "java.lang.Float",
			"java.lang.Integer", "java.lang.Long");
	
	private PreferenceHelper() {
	}
	
	/**
	 * Creates the instance on first call without a context; callers must still call setContext
	 * before using methods backed by preferences.
	 */
	public static PreferenceHelper getInstance() {
		if (instance == null)
			instance = new PreferenceHelper();
		
		return instance;
	}
	
	/**
	 * Reads the whole file through FileReader, so the platform default charset decodes it,
	 * appending up to 1024 characters per read until read returns -1; an empty file yields an
	 * empty string.
	 */
	public static String readFileAsString(String filePath) throws IOException {
		StringBuilder fileData = new StringBuilder(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead=reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }
        reader.close();
        return fileData.toString();
	}


	/**
	 * Only the first call has effect. setDefaultValues with readAgain false writes the defaults
	 * from pref_gen only if they were not applied before, so values the user changed are kept, and
	 * it runs before the store is fetched so getters see those defaults.
	 */
	public void setContext(Context context) {
		if (this.context != null)
			return;

		this.context = context;
		
		PreferenceManager.setDefaultValues(context, R.xml.pref_gen, false);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean isFree() {
		return false;
	}
	
    public boolean isShowHelp(int screen) {
    	return false; 
    }

    /**
     * Stores one flag per screen number under helpScreen followed by that number, e.g.
     * helpScreen3.
     */
    public void setShowHelp(int screen, boolean value) {
    	SharedPreferences.Editor editor = sharedPrefs.edit();

    	editor.putBoolean("helpScreen" + screen, value);
    	editor.commit();
    }

	/**
	 * Writes prileNo.ini into the data folder; any failure is swallowed, so callers get no sign of
	 * whether the file exists.
	 */
	public void exportIni(boolean silent) {
		// The ini file sits at the top of the current data folder, so its location follows the
		// storage choice made in getDataFolder.
		String iniPath = getDataFolder() + "/prileNo.ini";
		
		try {
			PrintWriter out = new PrintWriter(iniPath);
			out.print(exportIniStr());
			out.flush(); out.close();
			// Runs only after the text was written and the writer closed.
			FileUtils.makeFileDiscoverable(iniPath);
		} catch (Exception e) {		}
	}
	
	/**
	 * Builds ini text with CRLF line endings and the sections Device, Options, CurrentVersion and
	 * an empty Status. Paths come from getDataFolder and getDatabase at call time, so the text
	 * follows the current storage setting.
	 */
	public String exportIniStr() {
		String newEol = "\r\n";
		// Escapes CR and LF as the literal text \x0d and \x0a so a multi-line template fits on one
		// ini line; the default [T] #[N] CRLF [L] becomes [T] #[N]\x0d\x0a[L].
		String template = getFnTemplate()
				.replaceAll("\r", "\\\\x0d").replaceAll("\n", "\\\\x0a");
				
		StringBuffer iniSb = new StringBuffer();

		iniSb.append("[Device]").append(newEol);
		iniSb.append("Serial=").append(Build.SERIAL).append(newEol);
		iniSb.append("Manufacturer=").append(Build.MANUFACTURER).append(newEol);
		iniSb.append("Model=").append(Build.MODEL).append(newEol);
		iniSb.append("[Options]").append(newEol);
		iniSb.append("DbFile=").append(getDatabase()).append(newEol);
		iniSb.append("CardFolder=").append(
				Environment.getExternalStorageDirectory().getAbsolutePath()).append(newEol);
		iniSb.append("DataFolder=").append(getDataFolder()).append(newEol);
		iniSb.append("MapFolder=").append(getDataFolder() + "/maps/").append(newEol);
		iniSb.append("TrackFolder=").append(getDataFolder() + "/tracks/").append(newEol);
		iniSb.append("FNFile=").append(getDataFolder() + "/fieldnotes/fieldnotes.txt").append(newEol);
		iniSb.append("FNTemplate=").append(template).append(newEol);
		iniSb.append("Nickname=").append(getNickname()).append(newEol);
		iniSb.append("Language=").append(getLanguage()).append(newEol);
		iniSb.append("[CurrentVersion]").append(newEol);
		iniSb.append("Version=").append(getAppVersion()).append(newEol);
		iniSb.append("[Status]").append(newEol);

		return iniSb.toString();
	}
	
	/**
	 * Serializes every stored entry into one JSON object keyed by preference name; loadFromString
	 * reads this format back.
	 */
	public String saveToString() { 
		Map<String,?> keys = sharedPrefs.getAll();
		return new JSONObject(keys).toString();
    }
    
    /**
     * Returns ok on success or the parser's message on malformed input. The clear and all puts sit
     * in one editor committed only after the whole object was read, so a JSONException leaves
     * stored preferences untouched. Values that are not Boolean, Float, Integer, Long or String,
     * such as nested objects or arrays, are not put, and since clear runs first their old entries
     * disappear too.
     */
    public String loadFromString(String sVal) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.clear();
		try {
			JSONObject json = new JSONObject(sVal);
			Iterator<String> keys = json.keys();
			while ( keys.hasNext() )
			{
				String key = keys.next();
				Object val = json.get(key);
				if (val instanceof Boolean)
					editor.putBoolean(key, (Boolean)val);    
				else 
					if (val instanceof Float)
						editor.putFloat(key, (Float)val);    
					else 
						if (val instanceof Integer)
							editor.putInt(key, (Integer)val);    
						else 
							if (val instanceof Long)
								editor.putLong(key, (Long)val);    
							else 
								if (val instanceof String)
									editor.putString(key, (String)val); 
			}
			editor.commit();
			return "ok";
		} catch (JSONException e) {
			return e.getMessage();
		}
    }
    
	/**
	 * Writes the map from getAll as one serialized Java object, shows a toast for success or
	 * failure and returns the same outcome; loadFromFile reads this format back.
	 */
	public boolean saveToFile(File file) {
		boolean result = false;
		try(ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file))) {
			output.writeObject(sharedPrefs.getAll());
			result = true;
		} catch (IOException e) {
          e.printStackTrace();
		} finally {
        	// Sits in finally, so it also runs when writing failed and the file may be partial or
        	// absent.
        	FileUtils.makeFileDiscoverable(file.toString());
		}
		if (result)
			Toast.makeText(appContext(), R.string.pref_saved, Toast.LENGTH_LONG).show();
		else 
			Toast.makeText(appContext(), R.string.pref_not_saved, Toast.LENGTH_LONG).show();
		return result;
	}
	
	public boolean loadFromFile(File file) {
		boolean result = false;
		// The stream subclass checks each class descriptor against PREF_FILE_CLASSES before
		// resolving it, so a file holding any other type stops with InvalidClassException, caught
		// below as an IOException.
		try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!PREF_FILE_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in preferences file");
					return super.resolveClass(desc);
				}
			}){
			// Clearing and refilling share one editor committed only after the whole map was read,
			// so a failure before commit keeps the current preferences.
			SharedPreferences.Editor editor = sharedPrefs.edit();
	        editor.clear();
			Map<String,?> keys = (Map<String,?>)input.readObject();
			for(Map.Entry<String,?> entry : keys.entrySet()){
				Object val = entry.getValue();
				String key = entry.getKey();
				// Only these five value types are written back; other entries, such as string sets
				// read as HashSet, are not restored, and clear has already removed their previous
				// values.
				if (val instanceof Boolean)
					editor.putBoolean(key, (Boolean)val);    
				else 
					if (val instanceof Float)
						editor.putFloat(key, (Float)val);    
					else 
						if (val instanceof Integer)
							editor.putInt(key, (Integer)val);    
						else 
							if (val instanceof Long)
								editor.putLong(key, (Long)val);    
							else 
								if (val instanceof String)
									editor.putString(key, (String)val); 
			}
			editor.commit();
			result = true;
		} catch (ClassNotFoundException | IOException e) {
          e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the versionName from the package manager, or ??? when the package cannot be found.
	 */
	public String getAppVersion()
	{
		PackageInfo pInfo;
		try {
			pInfo = appContext().getPackageManager().getPackageInfo(appContext().getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "???";
		}
	}
	
	/**
	 * Compares the stored currentVersion with the running version and then stores the running one,
	 * so only the first call after an install or update returns true and later calls return false
	 * until the version changes again. An empty stored value, as on first start, also counts as
	 * new.
	 */
	public boolean isNewVersion()
	{
	    	String pCurrVer = sharedPrefs.getString("currentVersion", "");
	    	String appVer = getAppVersion();
	    	boolean newVer = ! pCurrVer.equals(appVer);
	    	
	    	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	editor.putString("currentVersion", appVer);
	    	editor.commit();
	    	
	    	return newVer;
	}	   
	
	/**
	 * Returns false when there is no active network, otherwise whether it is connected or
	 * connecting.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}    
	
	/**
	 * Uses the language of the bound context's current configuration, e.g. cs or en, so setContext
	 * must have run.
	 */
	public String getLanguage() {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Refreshes the token when the stored expiry, in epoch milliseconds, has passed; with no
	 * token_exp stored the default 0 is in the past, so every call tries a refresh. The refresh is
	 * a synchronous network call on the calling thread. The result is read from access_token after
	 * the attempt, and [empty] is returned when nothing is stored.
	 */
	public String getAccessToken() {
		long expmil = sharedPrefs.getLong("token_exp", 0);
		if (expmil < new Date().getTime())
		{
			OAuth20Service service = new ServiceBuilder("YOUR_CLIENT_ID")
					.apiSecret("YOUR_CLIENT_SECRET")	
					.build(GcOAuth2APIRefresh.instance());
			try {
				OAuth2AccessToken accessToken = service.refreshAccessToken(
						sharedPrefs.getString("refresh_token", "[empty]"));
				GcOAuth.saveAuthInformation2(accessToken, context);
			} catch (Exception e) {
				Log.d("KUK", "Access token not refreshed: " + e.getMessage());
				GlobalDataManager.getInstance().setStatus(999, "Access token not refreshed: " + e.getMessage());
			}
		}
		return sharedPrefs.getString("access_token", "[empty]");
	}

	/**
	 * An address of the geocaching API or its sign-in (as the code names it), on the server set in
	 * "liveServer" (scheme, host and port, e.g. "http://127.0.0.1:8080"): that server replaces the
	 * scheme and host, the path stays. With no server set (the default) the address is unchanged.
	 */
	public String getLiveUrl(String url) {
		String server = sharedPrefs.getString("liveServer", "");
		if (server.length() == 0)
			return url;
		// The path starts at the first slash after the // of the scheme; a url with no slash there
		// makes indexOf return -1 and substring then throws.
		return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}
	
	/**
	 * Reads theme with default LightTheme, so an unset theme counts as light; both light variants
	 * return true.
	 */
	public boolean isLightTheme() {
		return (sharedPrefs.getString("theme", "LightTheme").equals("LightTheme") ||
				sharedPrefs.getString("theme", "LightTheme").equals("LightThemeHolo")); 
	}
	
	/**
	 * True for either holo variant, whether light or dark.
	 */
	public boolean isHoloTheme() {
		return (sharedPrefs.getString("theme", "LightTheme").equals("DarkThemeHolo") ||
				sharedPrefs.getString("theme", "LightTheme").equals("LightThemeHolo")); 
	}

	/**
	 * Only the exact value DarkTheme selects the dark style; every other stored value, holo
	 * variants included, selects R.style.LightTheme.
	 */
	public int getTheme() {
		if (sharedPrefs.getString("theme", "LightTheme").equals("DarkTheme")) {
			return R.style.DarkTheme;
		}
		return R.style.LightTheme;
	}
	
	public void setTheme(String value) {
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putString("theme", value);
    	editor.commit();
	}	
	
	/**
	 * Key and stored values of the theme preference; the theme getters above compare against the
	 * same literals.
	 */
	public static final String PREFS_THEME = "theme"; 
	public static final String PREFS_THEME_DHOLO = "DarkThemeHolo"; 
	public static final String PREFS_THEME_DARK = "DarkTheme"; 
	public static final String PREFS_THEME_LHOLO = "LightThemeHolo"; 
	public static final String PREFS_THEME_LIGHT = "LightTheme"; 
	public static final String PREFS_NICKNAME = "nickname";
	public static final String PREFS_USERID = "userid";
	public static final String PREFS_SORT_ORDER = "sortOrder";
	public static final String PREFS_WPT_SORT_ORDER = "wptSortOrder";
	public static final String PREFS_WPT_CLUSTER = "pref_wpt_cluster";
	public static final String PREFS_RECENT_CACHES = "recentCaches";
	public static final String PREFS_DATASRC = "dataSrc";
	public static final String PREFS_DATASRC_DB = "db";
	public static final String PREFS_DATASRC_LIVE = "live";
	public static final String PREFS_USE_RADAR = "useRadar";
	public static final String PREFS_EXT_SEARCH = "extSearch";
	public static final String PREFS_SAVE_IMAGES = "saveImgs";
	public static final String PREFS_COMPACT_GALLERY = "lst_gal_compact";
	public static final String PREFS_SCREEN_ORI = "screen_orientation";
	public static final String PREFS_NORTH_UP = "northUp";
	public static final String PREFS_GPS_OFF = "gpsOff";
	
	/**
	 * Values of flt_refPoint: GPS is the default, map takes the map centre and manual uses
	 * flt_man_lat and flt_man_lon.
	 */
	public static final String PREFS_REF_GPS = "GPS";
	public static final String PREFS_REF_MAN = "manual";
	public static final String PREFS_REF_MAP = "map";
	public static final String PREFS_REF_NAV = "nav";
	public static final String PREFS_REF_POINT = "flt_refPoint";

	public static final String PREFS_LAST_LAT = "last_lat";
	public static final String PREFS_LAST_LON = "last_lon";
	public static final String PREFS_MAP_SRC = "pref_map_src";
	public static final String PREFS_MAP_TYPE = "pref_map_type";
	public static final String PREFS_MAP_MF_FILE = "pref_map_file";
	public static final String PREFS_MAP_MF_THEME = "pref_map_theme";
	public static final String PREFS_MAP_MOVING = "map_moving";
	public static final String PREFS_MAP_ZOOM = "map_zoom";
	public static final String PREFS_MAP_CACHES = "map_caches";
	public static final String PREFS_MAP_LABELS = "map_labels";
	public static final String PREFS_MAP_ROTATE = "pref_map_rot";
	public static final String PREFS_MAP_CNT_TOAST = "pref_map_cnt_toast";
	public static final String PREFS_MAP_ACC = "pref_map_acc";
	public static final String PREFS_MAP_OCCUP = "pref_map_occup";
	public static final String PREFS_MAP_DISP_TRACK = "pref_map_disp_track";
	public static final String PREFS_MAP_SAVE_TRACK = "pref_map_save_track";
	public static final String PREFS_TRACK_EXPORT = "pref_track_exp";
	public static final String PREFS_TB_UPDATE = "pref_tb_update";
	public static final String PREFS_TB_LOG = "pref_tb_log";
	public static final String LAST_TB_LOG = "lastTbLog";
	public static final String PREFS_MAP_TRACK_COLOR = "pref_map_tcol";
	public static final String PREFS_MAP_WPTCL_COLOR = "pref_map_wcol";
	
	public static final String PREFS_UNITS = "units";
	public static final String PREFS_UNITS_MET = "metric";
	public static final String PREFS_UNITS_IMP = "imperial";
	
	/**
	 * Read by getDataFolder only when storage is neither int nor ext.
	 */
	public static final String PREFS_DATA = "datafolder";
	public static final String PREFS_STORAGE = "storage";
	public static final String PREFS_MAP_SCALEF = "pref_map_scaleF";
	public static final String PREFS_MARKER_SCALEF = "pref_marker_scaleF";
	
	public static final String PREFS_DB = "database";

	/**
	 * Folders appended to the data folder by getCacheFolder; images and attachments get further
	 * per-cache subfolders there.
	 */
	public static final String DIR_IMAGES = "/offline/inc";
	public static final String DIR_TMP = "/tmp";
	public static final String DIR_ATTACH = "/attach";

	public static final String PREF_FN_TIME = "pref_fn_time";
	public static final String PREF_FN_TIME_CORR = "pref_fn_time_corr";
    public static final String PREF_API_TIME_CORR = "pref_api_time_corr";
	public static final String PREF_EXTRA_FOUNDS = "pref_extra_founds";
	public static final String PREF_DEL_EXP_FN = "pref_fn_delete";
	public static final String PREF_FN_PUBLISH = "pref_fn_publish";
	public static final String PREF_FN_TEMPLATE = "exp_fn_template";
	public static final String LAST_CACHE_LOG = "lastCacheLog";

	public final static String PREFS_CURRENT_CACHE_CODE = "currentCache";
	public final static String PREFS_CURRENT_CACHE_NAME = "currentCacheName";
	public final static String PREFS_CURRENT_CACHE_ICON = "currentCacheIcon";

	public final static String PREFS_LIVE_MODE = "liveMode";
	
	/**
	 * Prefix of per-waypoint keys; getWpsVisitedAuto appends the waypoint code.
	 */
	public final static String PREFS_WPT_VISITED_AUTO = "pref_wpts_va_";

	/**
	 * Keys of the API usage counters and of the timestamp that setApiLimitTimestamp writes only
	 * once.
	 */
	public static final String API_LIM_TIMESTAMP = "api_lim_timestamp";
	public static final String API_FULL_USED = "api_full_used";
	public static final String API_LITE_USED = "api_lite_used";
	
	/**
	 * Returns the bound context, which is null before setContext.
	 */
	private Context appContext() {
		return context;
	}
	
	public static boolean isValid() {
		return (instance != null);
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public SharedPreferences getSharedPreferences()
	{
		return sharedPrefs;
	}
	
	/**
	 * Maps portrait and landscape to the ActivityInfo constants, auto to the raw value 4, and
	 * system or any unknown value to SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	public int getScreenOrientation()
	{
		String screenOri = sharedPrefs.getString(PREFS_SCREEN_ORI, "system");
		switch (screenOri) {
			case "portrait":
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case "landscape":
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case "auto":
				return 4;
			default: break;
		}			
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}
	
	public int getMapWpts()
	{
		String str = sharedPrefs.getString("pref_map_wpts", "none");
		switch (str) {
			case "sel":
				return MAP_WPT_SEL;
			case "nfnd":
				return MAP_WPT_NFND;
			case "fin":
				return MAP_WPT_FIN;
			case "all":
				return MAP_WPT_ALL;
			default:
				break;
		}	
		return MAP_WPT_NONE;
	}

	public boolean getMapShowVisWpts() {
		return sharedPrefs.getBoolean("pref_map_vwpts", true);
	}

	public boolean getMapShowAdHoc() {
		return sharedPrefs.getBoolean("pref_map_ahwpts", true);
	}

	/**
	 * Returns a label size in pixels: the dp size chosen in pref_map_lbls times the display
	 * density, truncated to int. With density 2.0, medium gives 18 * 2.0 = 36; an unknown value
	 * falls to small, 14 dp.
	 */
	public int getMapLblsSize() {
		float density = appContext().getResources().getDisplayMetrics().density;
		String str = sharedPrefs.getString("pref_map_lbls", "small");
		float size;
		switch (str) {
			case "xsmall":
				size = (10 * density);
				break;
			case "medium":
				size = (18 * density);
				break;
			case "large":
				size = (22 * density);
				break;
			case "xlarge":
				size = (26 * density);
				break;
			case "small":
			default:
				size = (14 * density);
				break;
		}

		return (int) size;
	}
	
	/**
	 * Parses pref_marker_scaleF as a float; the default auto, or any unparseable text, falls back
	 * to the map scale factor, which can fall back in turn to the display's scaledDensity.
	 */
	public float getMarkerScaleFactor() {
		String scaleFactor = this.sharedPrefs.getString(PREFS_MARKER_SCALEF, "auto");
		try {
			return Float.parseFloat(scaleFactor);

		} catch (Exception x) {
			return getMapScaleFactor();
		}	
	}	
	
	/**
	 * A number in pref_map_scaleF wins; the default auto or unparseable text uses the default
	 * display's scaledDensity.
	 */
	public float getMapScaleFactor() {
		String scaleFactor = this.sharedPrefs.getString(PREFS_MAP_SCALEF, "auto");
		try {
			return Float.parseFloat(scaleFactor);

		} catch (Exception x) {
			return getDefaultMapScaleFactor();
		}	
	}	
	
	private float getDefaultMapScaleFactor()
	{
		Display display = ((WindowManager) appContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		return metrics.scaledDensity;
	}

	public boolean isUseSmiley()
	{
		return this.sharedPrefs.getBoolean("useSmiley", true); 
	}
	
	/**
	 * Decides once whether the pager height from resources is below 48 scaled pixels; with
	 * scaledDensity 2.0 the limit is 96 px, so a pager of 80 px gives small tabs.
	 */
	public boolean useSmallTabs() {
		if (!useSmallTabsValid) {
			int h = (int)appContext().getResources().getDimension(R.dimen.pager_height);
			Display display = ((WindowManager) appContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			int minHeight = (int)(48 * metrics.scaledDensity);
			useSmallTabs = (h < minHeight);
			useSmallTabsValid = true;
		}

		return useSmallTabs;
	}

	/**
	 * Both code and name return null when no current cache has been stored.
	 */
	public String getCurrentCacheCode() {
		return this.sharedPrefs.getString(PREFS_CURRENT_CACHE_CODE, null); 
	}

	public String getCurrentCacheName() {
		return this.sharedPrefs.getString(PREFS_CURRENT_CACHE_NAME, null); 
	}

	/**
	 * Returns 0 when no icon is stored or after resetCurrentCacheIcon.
	 */
	public int getCurrentCacheIcon() {
		return this.sharedPrefs.getInt(PREFS_CURRENT_CACHE_ICON, 0); 
	}

	public void resetCurrentCacheIcon() {
		SharedPreferences.Editor editor = this.sharedPrefs.edit();
		editor.putInt(PREFS_CURRENT_CACHE_ICON, 0);
		editor.commit();
	}
	
	/**
	 * Ignores a point whose code is GC0 or does not start with GC, WM or GS; a point with a null
	 * code passes this check.
	 */
	public void setCurrentCache(GeoPoint cache) {
		
		if (cache != null && cache.code != null 
				&& (cache.code.equals("GC0") || ! (cache.code.startsWith("GC") || cache.code.startsWith("WM") || cache.code.startsWith("GS")))
				)
		{
			return;
		}

		SharedPreferences.Editor editor = this.sharedPrefs.edit();
		try
		{
			editor.putString(PREFS_CURRENT_CACHE_CODE, cache.code);
			editor.putString(PREFS_CURRENT_CACHE_NAME, cache.name);
			// Only GeoCache points store their big icon; other points store 0, the same value
			// resetCurrentCacheIcon writes.
			if (cache instanceof GeoCache)
				editor.putInt(PREFS_CURRENT_CACHE_ICON, cache.getBigIcon());
			else 
				editor.putInt(PREFS_CURRENT_CACHE_ICON, 0);
			editor.commit();
		} catch(Exception ex) {
			editor.putString(PREFS_CURRENT_CACHE_CODE, "");
			editor.putString(PREFS_CURRENT_CACHE_NAME, "");
			editor.putInt(PREFS_CURRENT_CACHE_ICON, 0);
		}
	}

	/**
	 * Maps an unset value to an empty string, so callers never get null.
	 */
	public String getRecentCaches() {
		String res = this.sharedPrefs.getString(PreferenceHelper.PREFS_RECENT_CACHES, null);
		return (res == null)? "" : res;
	}

	public void setRecentCaches(String codes) {
		SharedPreferences.Editor editor = this.sharedPrefs.edit();
		editor.putString(PreferenceHelper.PREFS_RECENT_CACHES, codes);
		editor.commit();
	}
	
	/**
	 * Defaults to db, the database source, when no source was chosen.
	 */
	public String getDataSrc() {
		return this.sharedPrefs.getString(PreferenceHelper.PREFS_DATASRC, PreferenceHelper.PREFS_DATASRC_DB);
	}
	
	public void setDataSrc(String value) {
		SharedPreferences.Editor editor = this.sharedPrefs.edit();
		editor.putString(PreferenceHelper.PREFS_DATASRC, value);
		editor.commit();
	}
	
	public String getUnits() { 
		return this.sharedPrefs.getString(PREFS_UNITS, PREFS_UNITS_MET); 
	}

	/**
	 * Returns null before setContext. The default name cachedb.db3 and any other relative name are
	 * placed in the data folder, e.g. my.db3 becomes <data folder>/my.db3; a value starting with /
	 * is used as given.
	 */
	public String getDatabase() {
		if (sharedPrefs == null)
			return null;

		String filePath = "cachedb.db3";
		filePath = sharedPrefs.getString(PREFS_DB, filePath);
		if (! filePath.startsWith("/"))
			filePath = getDataFolder() + "/" + filePath;
		return filePath;
	}
	
	/**
	 * Derives the image database path by replacing every .db3 in the database path with .imc, e.g.
	 * <data folder>/cachedb.imc.
	 */
	public String getImgDatabase() {
		if (sharedPrefs == null)
			return null;
		return getDatabase().replace(".db3", ".imc");			
	}

	/**
	 * True when the platform reports a second app-specific external files folder and that entry is
	 * not null, as it is for an unavailable volume.
	 */
	public boolean isSdCard() {
		File[] dirs = ContextCompat.getExternalFilesDirs(appContext(), null);
		int count = dirs.length;
		return (count > 1) && (dirs[1] != null);
	}

	/**
	 * True only for storage mode any, the mode in which getDataFolder reads the user-set
	 * datafolder path.
	 */
	public boolean isStoragePermissionNeeded() {
		return "any".equals(sharedPrefs.getString(PREFS_STORAGE, "int"));
	}

	/**
	 * Picks the base folder from storage: int uses the first app-specific external folder, ext the
	 * second when present and otherwise the first, and any other value uses the datafolder
	 * preference, defaulting to the app's external files folder. Returns null only in that last
	 * case, when that folder is unavailable.
	 */
	public String getDataFolder() {
		String resultFolder;
		File[] dirs = ContextCompat.getExternalFilesDirs(appContext(), null);
		int count = dirs.length;
		String storage = sharedPrefs.getString(PREFS_STORAGE, "int");
		if ( storage.equals("int")) {
			resultFolder = dirs[0].toString();
		} else if (storage.equals("ext")) {
			if ((count <= 1) || (dirs[1] == null)) 
				resultFolder = dirs[0].toString();
			else
				resultFolder = dirs[1].toString();
		} else {
			File dirsLib = appContext().getExternalFilesDir(null);
			if (dirsLib != null) 
				resultFolder = sharedPrefs.getString(PREFS_DATA, dirsLib.toString());
			else 
				resultFolder = null;
		}
		
		return resultFolder;
	}

	
	public String getCacheFolder(String code, String dir) {
		return getCacheFolder(code, dir, true);
	}	
	
	/**
	 * Builds dataFolder + dir; for images it adds the last character of the code as a subfolder,
	 * for attachments that character and the code itself, so GC12AB gives <data>/offline/inc/B or
	 * <data>/attach/B/GC12AB. Those two dirs need a non-empty code, or substring throws. Missing
	 * folders are created when makeDir is true, and a failed mkdirs is not reported.
	 */
	public String getCacheFolder(String code, String dir, boolean makeDir) {
		String dataFolder = getDataFolder();
		String result = dataFolder + dir;
		if (dir.equals(DIR_IMAGES)) 
			result += File.separator + code.substring(code.length() - 1);
		if (dir.equals(DIR_ATTACH)) 
			result += File.separator + code.substring(code.length() - 1) + File.separator + code;
		File filepath = new File(result);	
		if (makeDir && !filepath.exists())
			filepath.mkdirs();
		return result;
	}

	/**
	 * Static images share one folder under offline/img, created on first use.
	 */
	public String getStdImgFolder() {
		// static images
		String cacheFolder = getDataFolder() + "/offline/img";
		File filepath = new File(cacheFolder);	
		if (!filepath.exists())
			filepath.mkdirs();
		return cacheFolder;
	}

	public String getAdDatabase() {
		String filePath = getDataFolder() + "/_prileno.db3";
		return filePath;
	}

	public String getNickname()
	{
		return sharedPrefs.getString(PREFS_NICKNAME, ""); 
	}
	
	public void setNickname(String value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putString(PREFS_NICKNAME, value);
    	editor.commit();
	}
	
	/**
	 * Uses the stored userid; when it is empty, looks the nickname up through GgDbAdapter. A found
	 * id is stored for later calls, while a failed lookup returns -1 as text and stores nothing,
	 * so the next call searches again.
	 */
	public String getUserId()
	{
		String userId = sharedPrefs.getString(PREFS_USERID, "");
		if (userId.length() == 0 ) {
			int id = -1;
	        GgDbAdapter dbAdapter = GgDbAdapter.getInstance(true);
	        if (dbAdapter.open() != null) {
		        id = dbAdapter.getUserId(getNickname());
		        dbAdapter.close();
	        }
	        userId = Integer.toString(id);
	        if (id > -1)
	        	setUserId(userId);
		}
        
        return userId;
	}
	
	public void setUserId(String id)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putString(PREFS_USERID, id);
    	editor.commit();
	}
	
	public int getSortOrder()
	{
		return sharedPrefs.getInt(PREFS_SORT_ORDER, 0); 
	}
		
	public void setSortOrder(int value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putInt(PREFS_SORT_ORDER, value);
    	editor.commit();
	}
	
	public int getWptSortOrder()
	{
		return sharedPrefs.getInt(PREFS_WPT_SORT_ORDER, 0); 
	}
		
	public void setWptSortOrder(int value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putInt(PREFS_WPT_SORT_ORDER, value);
    	editor.commit();
	}
	
	public boolean getWptCluster()
	{
		return this.sharedPrefs.getBoolean(PREFS_WPT_CLUSTER, false); 
	}
		
	public boolean getNorthUp() 
	{ 
		return sharedPrefs.getBoolean(PREFS_NORTH_UP, false); 
	}
	
	public void setNorthUp(boolean value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putBoolean(PREFS_NORTH_UP, value);
    	editor.commit();
	}
	
	/**
	 * Besides reading gpsOff, posts LocationService.resetNotification one second later on a new
	 * Handler, so each call schedules one more reset; the Handler constructor needs a Looper on
	 * the calling thread.
	 */
	public boolean getGpsOff()
	{
		new Handler().postDelayed(() -> LocationService.resetNotification(), 1000);
		return PreferenceHelper.getInstance().getSharedPreferences().getBoolean(PREFS_GPS_OFF, true); 
	}

	public void setGpsOff(boolean value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putBoolean(PREFS_GPS_OFF, value);
    	editor.commit();
	}

	public boolean getExtSearch()
	{
		return PreferenceHelper.getInstance().getSharedPreferences().getBoolean(PREFS_EXT_SEARCH, false); 
	}

	public boolean getSaveImages()
	{
		return PreferenceHelper.getInstance().getSharedPreferences().getBoolean(PREFS_SAVE_IMAGES, true); 
	}

	public boolean getComactGallery() {
		return PreferenceHelper.getInstance().getSharedPreferences().getBoolean(PREFS_COMPACT_GALLERY, false); 
	}

	public boolean getUseRadar() { 
		return sharedPrefs.getBoolean(PREFS_USE_RADAR, false); 
	}
	
	public void setUseRadar(boolean value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putBoolean(PREFS_USE_RADAR, value);
    	editor.commit();
	}
	
	public boolean isRefPointGps()
	{
		return sharedPrefs.getString(PREFS_REF_POINT, PREFS_REF_GPS).equals(PREFS_REF_GPS); 
	}
	
	/**
	 * When flt_refPoint is map and a MapConfig exists, returns the current map centre; in every
	 * other case, GPS included, it parses the manual coordinates, which default to 0 and 0.
	 */
	public GeoPoint getRefPoint() {
		GeoPoint result = new GeoPoint();

		if (sharedPrefs.getString(PREFS_REF_POINT, PREFS_REF_GPS).equals(PREFS_REF_MAP)
				&& MapConfig.getInstance() != null) {
			result.setLat(MapConfig.getInstance().getCenterLat());
			result.setLon(MapConfig.getInstance().getCenterLon());
		} else {
			result.setLat(FormatUtils.parseCoordinate(
					sharedPrefs.getString("flt_man_lat", "0")));
			result.setLon(FormatUtils.parseCoordinate(
					sharedPrefs.getString("flt_man_lon", "0")));
		}
		return result;
	}
	
	/**
	 * Switches the reference mode to manual and stores the point as formatted text, the form
	 * getRefPoint parses; null is ignored.
	 */
	public void setRefPoint(GeoPoint point) {
		if (point == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(PREFS_REF_POINT, PREFS_REF_MAN);
		editor.putString("flt_man_lat", FormatUtils.formatLatH(point.getLat()));
		editor.putString("flt_man_lon", FormatUtils.formatLonH(point.getLon()));
		editor.commit();
	}
	
	/**
	 * Reads 0 and 0 when no point was ever saved.
	 */
	public GeoPoint getLastPoint() {
		GeoPoint result = new GeoPoint();
		result.setLat(Float.valueOf(sharedPrefs.getFloat(PREFS_LAST_LAT, 0)));
		result.setLon(Float.valueOf(sharedPrefs.getFloat(PREFS_LAST_LON, 0)));
		return result;
	}

	/**
	 * Stored as floats, so the doubles from the point lose precision on the way in.
	 */
	public void setLastPoint(GeoPoint point) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putFloat(PREFS_LAST_LAT, (float) point.getLat()); 
		editor.putFloat(PREFS_LAST_LON, (float) point.getLon()); 
		editor.commit();
	}

	/**
	 * The source is stored as text and parsed here; a stored value that is not an integer makes
	 * parseInt throw to the caller, and getMapType works the same way.
	 */
	public int getMapSource() {
		return Integer.parseInt(sharedPrefs.getString(PREFS_MAP_SRC, "0"));
	}
	
	public void setMapSource(int value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(PREFS_MAP_SRC, Integer.toString(value)); 
		editor.commit();
	}
	
	public int getMapType() {
		return Integer.parseInt(sharedPrefs.getString(PREFS_MAP_TYPE, "0"));
	}
	
	public void setMapType(int value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(PREFS_MAP_TYPE, Integer.toString(value)); 
		editor.commit();
	}
	
	/**
	 * Reads five overlay flags from pref_map_ovr0 to pref_map_ovr4, each false when unset.
	 */
	public boolean[] getMapOverlay() {
		boolean[] result = new boolean[5];
		for (int i=0; i<result.length; i++)
			result[i] = sharedPrefs.getBoolean("pref_map_ovr" + i, false);
		return result;
	}
	
	/**
	 * Writes one key per array element, so an array longer than five creates keys getMapOverlay
	 * never reads.
	 */
	public void setMapOverlay(boolean[] overlays) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		for (int i=0; i<overlays.length; i++)
			editor.putBoolean("pref_map_ovr" + i, overlays[i]); 
		editor.commit();
	}
	
	public String getMapFile() {
		return sharedPrefs.getString(PREFS_MAP_MF_FILE, ""); 
	}
	
	public String getMapTheme() {
		return sharedPrefs.getString(PREFS_MAP_MF_THEME, ""); 
	}

	/**
	 * Inverts pref_use_old_map, so the new map is used unless the old one was chosen.
	 */
	public boolean useNewMap() {
		return !sharedPrefs.getBoolean("pref_use_old_map", false);
	}

	public boolean isMovingMap() {
		return PreferenceHelper.getInstance().getSharedPreferences().getBoolean(PREFS_MAP_MOVING, true); 
	}
	
	public void setMovingMap(boolean value)
	{
    	SharedPreferences.Editor editor = PreferenceHelper.getInstance().getSharedPreferences().edit();
    	
    	editor.putBoolean(PREFS_MAP_MOVING, value);
    	editor.commit();
	}
	
	public int getMapZoom() { 
		return sharedPrefs.getInt(PREFS_MAP_ZOOM, 0); 
	}
	
	public void setMapZoom(int value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putInt(PREFS_MAP_ZOOM, value);
    	editor.commit();
	}
	
	public boolean getMapCaches() { 
		return sharedPrefs.getBoolean(PREFS_MAP_CACHES, true); 
	}
	
	public void setMapCaches(boolean value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putBoolean(PREFS_MAP_CACHES, value);
    	editor.commit();
	}
	public boolean getMapLabels() { 
		return sharedPrefs.getBoolean(PREFS_MAP_LABELS, true); 
	}
	
	public void setMapLabels(boolean value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putBoolean(PREFS_MAP_LABELS, value);
    	editor.commit();
	}
	
	/**
	 * True only when pref_map_rot is head; the default north and any other value return false.
	 */
	public boolean getMapRotate() {
		return sharedPrefs.getString(PREFS_MAP_ROTATE, "north").equals("head");
	}

	public boolean getMapCntToast() {
		return sharedPrefs.getBoolean(PREFS_MAP_CNT_TOAST, true); 
	}
	
	public boolean getMapAcc() {
		return sharedPrefs.getBoolean(PREFS_MAP_ACC, true); 
	}

	public boolean getMapOccup() {
		return sharedPrefs.getBoolean(PREFS_MAP_OCCUP, false); 
	}

	public boolean getMapDispTrack() {
		return sharedPrefs.getBoolean(PREFS_MAP_DISP_TRACK, false); 
	}

	public boolean getMapSaveTrack() {
		return sharedPrefs.getBoolean(PREFS_MAP_SAVE_TRACK, false); 
	}

	public void setMapSaveTrack(boolean value) {
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putBoolean(PREFS_MAP_SAVE_TRACK, value);
    	editor.commit();
	}
	
	/**
	 * Stored per track under pref_track_exp_ plus the uuid; tracks with no entry read as false.
	 */
	public boolean getTrackExport(String uuid) { 
		return sharedPrefs.getBoolean(PREFS_TRACK_EXPORT + "_" + uuid, false); 
	}

	public void setTrackExport(String uuid, boolean value) {
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putBoolean(PREFS_TRACK_EXPORT + "_" + uuid, value);
    	editor.commit();
	}

	public boolean getTrackableAutoUpdate() { 
		return sharedPrefs.getBoolean(PREFS_TB_UPDATE, false); 
	}
	
	public void setTrackableAutoUpdate(boolean value) {
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putBoolean(PREFS_TB_UPDATE, value);
    	editor.commit();
	}
	
	/**
	 * Falls back to the text of the tb_log_def string resource, which needs the bound context.
	 */
	public String getTrackableLog() {
		return sharedPrefs.getString(PREFS_TB_LOG, context.getResources().getString(R.string.tb_log_def)); 
	}

	/**
	 * Returns the stored colour int for the given key. The track colour key has its own default,
	 * every other key defaults to black, and before setContext the default is returned without
	 * reading.
	 */
	public int getColor(String option) {
		int defColor = Color.BLACK;
		if (PREFS_MAP_TRACK_COLOR.equals(option)) {
			defColor = 0xFFFF9116;
		}
		if (sharedPrefs != null) return sharedPrefs.getInt(option, defColor);
		return defColor;
	}

	/**
	 * The default template holds a CRLF, which exportIniStr escapes when writing the ini file.
	 */
	public String getFnTemplate() {
		return sharedPrefs.getString(PREF_FN_TEMPLATE, "[T] #[N]\r\n[L]"); 
	}
	
	public void setFnTemplate(String value) {
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putString(PREF_FN_TEMPLATE, value);
    	editor.commit();
	}

	/**
	 * Parses pref_fn_time with default 5; unparseable text also gives 5.
	 */
	public int getRoundFnTime() {
		int def = 5;
		try {
			return Integer.parseInt(sharedPrefs.getString(PREF_FN_TIME, "5"));
		} catch (NumberFormatException e){  
			return def; 
		}
	}

	public int getExtraFinds() {
		try {
			return Integer.parseInt(sharedPrefs.getString(PREF_EXTRA_FOUNDS, "0"));
		} catch (NumberFormatException e){  
			return 0; 
		}
	}

	public boolean shouldDelFn() {
		return sharedPrefs.getBoolean(PREF_DEL_EXP_FN, false); 
	}

	/**
	 * pref_fn_publish defaults to ask; this is true only for publish and isPublishFnAsk only for
	 * ask, so any third value makes both false.
	 */
	public boolean isPublishFnPromote() { 
		return sharedPrefs.getString(PREF_FN_PUBLISH, "ask").equals("publish");
	}

	public boolean isPublishFnAsk() { 
		return sharedPrefs.getString(PREF_FN_PUBLISH, "ask").equals("ask");
	}

	/**
	 * Alert 1 defaults on and alert 2 off; any number other than 1 reads the second alert's
	 * settings, as getAlertSound and getAlertDist do too.
	 */
	public boolean getAlert(int no) {
		if (no == 1) 
			return sharedPrefs.getBoolean("pref_alert_on1", true); 
		else 
			return sharedPrefs.getBoolean("pref_alert_on2", false); 
	}

	public String getAlertSound(int no) {
		if (no == 1) 
			return sharedPrefs.getString("pref_alert_sound1", null); 
		else 
			return sharedPrefs.getString("pref_alert_sound2", null); 
	}

	/**
	 * Defaults are 30 for alert 1 and 200 for the other; a stored value that is not an integer
	 * gives 0.
	 */
	public int getAlertDist(int no) {
		int i = 0;
		String s;
		if (no == 1) 
			s = sharedPrefs.getString("pref_alert_dist1", "30"); 
		else 
			s = sharedPrefs.getString("pref_alert_dist2", "200"); 
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e){}
		return i;
	}

	public long getApiLimitTimestamp() {
		return sharedPrefs.getLong(API_LIM_TIMESTAMP, 0);
	}

	/**
	 * Only save timestamp if we do not have one saved, i.e. 0
	 */
	public void setApiLimitTimestamp(long ts) {
		if (getApiLimitTimestamp() == 0) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putLong(API_LIM_TIMESTAMP, ts);
			editor.commit();
		}
	}

	public int getApiFullUsed() {
		return sharedPrefs.getInt(API_FULL_USED, 0);
	}

	public void setApiFullUsed(int n) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(API_FULL_USED, n);
		editor.commit();
	}

	public int getApiLiteUsed() {
		return sharedPrefs.getInt(API_LITE_USED, 0);
	}

	public void setApiLiteUsed(int n) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(API_LITE_USED, n);
		editor.commit();
	}

	public boolean getLogKeepMy() {
		return sharedPrefs.getBoolean("pref_logs_my", false);
	}

	public boolean getLogKeepImp() {
		return sharedPrefs.getBoolean("pref_logs_imp", false);
	}

	/**
	 * Splits the comma list, dropping whitespace around each comma, e.g. a , b gives [a, b]; an
	 * empty setting yields a list with one empty string, not an empty list. The list is
	 * fixed-size, so add and remove throw.
	 */
	public List<String> getLogKeepFriens() {
		return Arrays.asList(sharedPrefs.getString("pref_logs_friends", "").split("\\s*,\\s*"));
	}

	/**
	 * Reads any string preference named by key as an int, for example PREF_FN_TIME_CORR; missing
	 * or unparseable values give 0.
	 */
	public int getLogTimeCorrection(String key) {
		try {
			return Integer.parseInt(sharedPrefs.getString(key, "0"));
		} catch (NumberFormatException e){ 
			return 0;
		}
	}

	/**
	 * pref_fn_def_log chooses the default log type: 1 gives F, 2 the last stored cache log, and 0,
	 * other numbers or unparseable text give an empty string.
	 */
	public String getLastCacheLog() {
		int sel = 0;
		try {
			sel = Integer.parseInt(sharedPrefs.getString("pref_fn_def_log", "0"));
		} catch (NumberFormatException e){ }

		switch (sel) {
			case 1:
				return "F"; 
			case 2:
				return sharedPrefs.getString(LAST_CACHE_LOG, "");
		}
		return "";
	}

	public void setLastCacheLog(String log) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(LAST_CACHE_LOG, log); 
		editor.commit();
	}

	/**
	 * Uses the same pref_fn_def_log selector as getLastCacheLog but returns the last trackable log
	 * for choice 2.
	 */
	public String getLastTbLog() {
		int sel = 0;
		try {
			sel = Integer.parseInt(sharedPrefs.getString("pref_fn_def_log", "0"));
		} catch (NumberFormatException e){ }

		switch (sel) {
			case 1:
				return "F"; 
			case 2:
				return sharedPrefs.getString(LAST_TB_LOG, "");
		}
		return "";
	}

	public void setLastTbLog(String log) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(LAST_TB_LOG, log); 
		editor.commit();
	}

	/**
	 * Returns the split distance in metres from whole kilometres or miles, by units. 5 km gives
	 * 5000; 5 mi gives 5 * 1609.344 = 8046.72, truncated by the compound assignment to 8046.
	 * Unparseable text gives 0, and shouldSplitTrack then never splits by distance.
	 */
	public int getSplitTrackDistance() {
		int dist = 0;
		try {
			String sDist = sharedPrefs.getString("pref_split_dist", "0");
			dist = Integer.parseInt(sDist);
			if (getUnits().equals(PreferenceHelper.PREFS_UNITS_MET)) {
				dist *= 1000;
			} else { // mi
				dist *= 1609.344;
			}
		} catch (NumberFormatException e){ }
		return dist;
	}

	/**
	 * pref_split_time holds a timestamp of which only the local hour and minute are used, as a
	 * duration in minutes: a time of 01:30 gives 90. The default 0 is the epoch, whose local hour
	 * depends on the time zone.
	 */
	public long getSplitTrackTime() {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(sharedPrefs.getLong("pref_split_time", 0));
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE); 
	}

	/**
	 * Returns false while the global lockTrack flag is set or splitting is off. Otherwise it
	 * splits when by-distance is on and distCum reaches the distance in metres, or by-time is on
	 * and timeCum reaches the split time in seconds, e.g. 90 minutes gives 5400. A zero limit
	 * never triggers, and any exception yields false.
	 */
	public boolean shouldSplitTrack(double distCum, double timeCum) {
		if (GlobalDataManager.getInstance().lockTrack) return false;
		try {
			boolean split = sharedPrefs.getBoolean("pref_split_track", false);
			if (!split) return false;

			double dD = (double) this.getSplitTrackDistance();
			if (sharedPrefs.getBoolean("pref_split_by_dist", false)) {
				if ((dD > 0) && (distCum >= dD)) return true; 
			}

			double dT = (double)this.getSplitTrackTime() * 60L;
			if (sharedPrefs.getBoolean("pref_split_by_time", false)) {
				if ((dT > 0) && (timeCum >= dT)) return true; 
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public String getTrackTemplate() {
		return sharedPrefs.getString("pref_track_name", "track_[Y][M][D]_[h][m]");
	}

	/**
	 * Parses the pipe-separated map ids in maps_quick_sel and pairs each with its description from
	 * MapConfig, dropping ids without one; MapConfig must exist when the setting is not empty.
	 */
	public ArrayList<Pair<String, String>> getMapQuickSel() {
		ArrayList<Pair<String, String>> result = new ArrayList<>();
		String val = sharedPrefs.getString("maps_quick_sel", "");
		if (val.length() > 0) {
			String[] sels = val.split("\\|");
			for (String sel : sels) {
				String label = MapConfig.getInstance().getMapDescription(sel);
				if (label != null)
					result.add(new Pair<>(sel, label));
			}
		}
		return result;
	}
	
	/**
	 * Stores only each pair's first element joined with |, so ids a and b give a|b; labels are
	 * rebuilt on read.
	 */
	public void setMapQuickSel(ArrayList<Pair<String, String>> maps) {
		StringBuilder val = new StringBuilder();
		boolean first = true;
		for (Pair<String, String> map : maps) {
			if (!first)
				val.append("|");
			val.append(map.first);
			first = false;
		}
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("maps_quick_sel", val.toString());
		editor.commit();
	}
	
	/**
	 * A long press defaults to layer, a short press to qms.
	 */
	public String getLayerButtonMode(boolean longPress) {
		if (longPress) return sharedPrefs.getString("pref_map_ui_ll", "layer"); 
		else return sharedPrefs.getString("pref_map_ui_ls", "qms"); 
	}

	public boolean getMoveToFinal() {
		return sharedPrefs.getBoolean("moveFinal", false); 
	}

	public void setMoveToFinal(boolean value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putBoolean("moveFinal", value);
    	editor.commit();
	}
	
	/**
	 * Kept per cache under liveMode plus the code, 0 when unset.
	 */
	public int getLiveMode(String code) {
		return sharedPrefs.getInt("liveMode" + code, 0);
	}

	public void setLiveMode(String code, int value)
	{
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putInt("liveMode" + code, value);
    	editor.commit();
	}

	/**
	 * lst_tab_order is a string of single-digit tab numbers in display order; returns the digit at
	 * position tab, e.g. with 2013 position 1 holds 0. A missing setting, a short string or a
	 * non-digit falls back to tab itself.
	 */
	public int getListingTabOrder(int tab) {
		String res = sharedPrefs.getString("lst_tab_order", null);
		try {
			String c = res.substring(tab, tab+1);
			return Integer.parseInt(c);		
		} catch (Exception e){ }
		return tab;
	}
	
	/**
	 * Inverse lookup: the position of the tab's digit in lst_tab_order, so with 2013 tab 2 is at
	 * 0. A missing setting returns tab unchanged, but a tab whose digit is absent returns -1.
	 */
	public int getListingTabPos(int tab) {
		String res = sharedPrefs.getString("lst_tab_order", null);
		try {
			return res.indexOf(Integer.toString(tab));
		} catch (Exception e){ }
		return tab;
	}

	/**
	 * Reads the tab to open from lst_nav_to, falling back to the compass tab when unset or
	 * unparseable, and turns it into a position through getListingTabPos.
	 */
	public int getNavToTab() {
		int res = GcDetPagerHost.TAB_COMPASS;
		try {
			res = Integer.parseInt(sharedPrefs.getString("lst_nav_to", null));
		} catch (Exception e){ }
		return getListingTabPos(res);
	}
	
	public boolean getListingMapSwipe() {
		return sharedPrefs.getBoolean("lst_map_swipe", true); 
	}

	public boolean getWpsVisitedAuto(String wptCode) {
		return sharedPrefs.getBoolean(PREFS_WPT_VISITED_AUTO + wptCode, false); 
	}

	public boolean isGgSync() {
		return sharedPrefs.getBoolean("ggSync", false); 
	}

	public boolean isSyncVerbLog() {
		return sharedPrefs.getBoolean("ggSyncVerbLog", false); 
	}

	public void setSyncVerbLog(boolean value){
		SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putBoolean("ggSyncVerbLog", value);
    	editor.commit();
	}

	/**
	 * Returns host:port text from ggSyncMulticast, with a built-in multicast default.
	 */
	public String getSyncMulticast() {
		return sharedPrefs.getString("ggSyncMulticast", "224.0.0.1:5000"); 
	}

	public void setSyncMulticast(String value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putString("ggSyncMulticast", value);
    	editor.commit();
	}
}
