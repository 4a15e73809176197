/*
 * Holds one set of cache search criteria in public fields and turns them into queries and a
 * readable summary. Values are read from default SharedPreferences by loadFromPreferences.
 * saveFilter copies them, row by row, into a named filter through GgDbAdapter. loadFilter copies a
 * named filter back into preferences, so loadFromPreferences must run again for this object to see
 * it. From the fields, getSQLQuery and getSQLQueryWpt build SQLite SELECTs for the local cache and
 * waypoint tables, sharing the WHERE fragment from getCachePropCond. getJSONQuery and
 * getStringQuery build remote search requests, and getSummary renders HTML table rows. saveFilter
 * uses the context stored by loadFromPreferences, so that call must come first on the same
 * instance.
 */
package cz.prileno.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import cz.prileno.R;
import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoCacheType;
import cz.prileno.data.GgDate;
import cz.prileno.data.Waypoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheFilter {

	/**
	 * Tag filter modes, stored under "flt_use_tag". In getSQLQuery only USE_TAG_YES changes the
	 * statement, adding a join with geotag. getSummary labels the "incl" and "excl" values.
	 */
	public static final String USE_TAG_OFF = "off";
	public static final String USE_TAG_YES = "incl";
	public static final String USE_TAG_NO = "excl";

	/**
	 * Ownership modes. The values double as indices into R.array.flt_ownedValues in saveFilter and
	 * loadFromPreferences, so their order must match that array.
	 */
	public static final int CO_OWN	= 0;
	public static final int CO_FOREIGN	= 1;
	public static final int CO_ALL		= 2;

	/**
	 * Found-status modes. The values double as indices into R.array.flt_foundValues, so their
	 * order must match that array.
	 */
	public static final int CF_NOT_FOUND	= 0;
	public static final int CF_FOUND		= 1;
	public static final int CF_ALL			= 2;

	public static final int RP_GPS = 0;
	public static final int RP_MANUAL = 1;

	public String mNickname;
	public String mCode;
	public String mName;
	public String mOwner;
	public String mTagCategory;
	public String mTagValue;
	/**
	 * GgDate int values compared against the dthidden column. Each one applies only when the
	 * matching mHiddenL or mHiddenH flag is set.
	 */
	public int mHiddenDateL;
	public int mHiddenDateH;
	public int mCOwner;
	public int mCFound;
	/**
	 * Difficulty and terrain ranges default to the full 1..5. A bound reaches a query or the
	 * summary only when it narrows that range, that is low above 1 or high below 5.
	 */
	public float mDiffLo;
	public float mDiffHi;
	public float mTerrLo;
	public float mTerrHi;
	public boolean mActive;
	public boolean mDisabled;
	public boolean mArchived;
	public boolean mMustHaveFinal;
	public boolean mHasStar;
	public boolean mHiddenL;
	public boolean mHiddenH;
	/**
	 * When getSQLQueryWpt is called with cacheDetail true, the waypoint-type conditions are
	 * applied only if this is set.
	 */
	public boolean mWptFilterInCacheDet;
	public boolean mLastChange;
	/**
	 * Milliseconds since the epoch. loadFromPreferences never reads the upper bound, so it stays 0
	 * unless set directly, and getSQLQuery adds it only when above 0.
	 */
	public long mLastChangeDate;
	public long mLastChangeDateH;
	/**
	 * Search radius in kilometres, taken as entered. 0 means no radius condition in the SQL
	 * builders, while the remote builders fall back to 20 km.
	 */
	public double mDistance;

	public static final int CACHE_TYPE_COUNT = 11;
	/**
	 * The order of the flags follows the preference keys in loadFromPreferences. Indices 0..9 map
	 * through GeoCacheType.Index2Type. The last index is the catch-all "other" flag, which every
	 * builder handles on its own.
	 */
	public boolean [] mCacheType = new boolean[CACHE_TYPE_COUNT];

	public static final int WPT_TYPE_COUNT = 6;
	public boolean [] mWptType;

	public static final int SIZE_COUNT = 6;
	public boolean [] mSize;
	
	/**
	 * Reference point name. getSummary recognises "GPS", "manual", "nav" and "map".
	 */
	public String mReference;

	public double mLatitude;
	public double mLongitude;
	/**
	 * Row cap and paging offset. They become "LIMIT n" when the offset is 0 and "LIMIT offset, n"
	 * otherwise.
	 */
	public int mMaxCaches;
	public int mOffset;
	/**
	 * When set, getSQLQuery enlarges the row cap if a radius is active.
	 */
	public boolean mFuzzyLimit;
	public String mUseTag;
	/**
	 * When set and mCode is non-empty, getSQLQuery ignores every other criterion and searches by
	 * code alone.
	 */
	public boolean mPreferCode;
	/**
	 * Free text set by setQuickQuery. While null, the quick search mode is off.
	 */
	public String mQuickQuery;

	/**
	 * Captured by loadFromPreferences and needed later by saveFilter.
	 */
	private Context context;

	/**
	 * The defaults restrict nothing: all owners, all found states, full 1..5 ranges, GPS reference
	 * and 500 rows. No type, size or waypoint flag is set, and every builder skips a group with
	 * nothing selected.
	 */
	public CacheFilter() {
		super();
		mMaxCaches = 500;
		mOffset = 0;
		mFuzzyLimit = true;
		mCode = "";
		mName = "";
		mOwner = "";
		mTagCategory = "";
		mTagValue = "";
		mUseTag = USE_TAG_OFF;
		mDistance = 0.0;
		mCOwner = CO_ALL;
		mCFound = CF_ALL;
		mDiffLo = 1;
		mDiffHi = 5;
		mTerrLo = 1;
		mTerrHi = 5;
		mQuickQuery = null;
		mPreferCode = true;
		mActive = false;
		mDisabled = false;
		mArchived = false;
		mMustHaveFinal = false;
		mHasStar = false;
		mLastChange = false;
		mLastChangeDate = 0;
		mLastChangeDateH = 0;
		for (int i = 0; i < CACHE_TYPE_COUNT; i++) mCacheType[i] = false;
		mWptType = new boolean[WPT_TYPE_COUNT];
		for (int i = 0; i < WPT_TYPE_COUNT; i++) mWptType[i] = false;
		mSize = new boolean[SIZE_COUNT];
		for (int i = 0; i < SIZE_COUNT; i++) mSize[i] = false;
		mReference = "GPS";
	}
	/**********************************************************************************************
	**	getList
	**	get list of saved filters
	**/
	public static String[] getList() {
		// Column 0 of each row returned by getFilterNames is the filter name.
		List<String> names = new ArrayList<>();
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		if (db.open() != null) {
			Cursor filter = db.getFilterNames();
			if (filter.moveToFirst()) do {
				names.add(filter.getString(0));
			} while (filter.moveToNext());
			filter.close();
			db.close();
		}
		// Returns null rather than an empty array when there are no saved filters or the database
		// did not open.
		if (names.size() == 0) return null;
		return names.toArray(new String[]{});
	}
	/**********************************************************************************************
	**	deleteFilter
	**	Delete specific saved filter
	**/
	public static void deleteFilter(String name) {
		// Does nothing when the database fails to open.
		GgDbAdapter db = GgDbAdapter.getInstance();
		if (db.open() != null) {
			db.deleteFilter(name);
			db.close();
		}
	}
	/**********************************************************************************************
	**	getDistance
	**	Static preferences interface
	**/
	public static double getDistance(Context context) {
		// The preference holds kilometres as a string, and the result is in metres: "2.5" gives
		// 2500.0. Text that cannot be parsed gives 0.0.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		double dist;
		try {
			dist = Double.parseDouble(settings.getString("flt_distance", "0"));
		} catch (NumberFormatException e) {
			return 0.0;
		}
		return dist * 1000;
	}

	public static String getUseTags(Context context) {
		// A null context falls back to USE_TAG_OFF without touching preferences.
		if (context == null) return USE_TAG_OFF;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("flt_use_tag", USE_TAG_OFF);
	}

	public static String getTagCategory(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("flt_tag_category", "");
	}

	public static String getTagValue(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("flt_tag_value", "");
	}

	public static boolean isRefGps(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// True when "flt_refPoint" is missing or equals "GPS".
		return settings.getString("flt_refPoint", "GPS").equals("GPS");
	}

	public static boolean isGcCodeEmpty(Context context) {
		// Any exception, including a null context, leaves the result true, the same as an empty
		// code.
		boolean ret = true;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String cString = settings.getString("flt_code", "");
			ret = (cString.length() == 0);
		} catch (Exception e) {
			// do nothing
		}
		return ret;
	}
	/**********************************************************************************************
	**	loadFromPreferences
	**	Loading filter preferences
	**/
	public void loadFromPreferences(Context ctx) {
		// Falls back to the context held by PreferenceHelper when none is given. The context is
		// stored because saveFilter needs it.
		if (ctx != null) context = ctx;
		else context = PreferenceHelper.getInstance().getContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		// profile related
		mNickname	= settings.getString("nickname", "");
		try {
			// The row cap is stored as a string. Text that cannot be parsed resets it to 500.
			mMaxCaches = Integer.parseInt(settings.getString("flt_max_rows", "500"));
		} catch (NumberFormatException e) {
			mMaxCaches = 500;
		}
		// cache part
		mCode		= settings.getString("flt_code", "");
		mName		= settings.getString("flt_name", "");
		mOwner		= settings.getString("flt_owner", "");
		// The stored text is compared with the three entries of R.array.flt_ownedValues, whose
		// positions equal the CO_ constants. Empty text means CO_ALL. A non-empty value that
		// matches no entry leaves mCOwner unchanged.
		String cString = settings.getString("flt_owned", "");
		if (cString != null) {
			if (cString.equals(res.getStringArray(R.array.flt_ownedValues)[0])) mCOwner = CO_OWN;
			if (cString.equals(res.getStringArray(R.array.flt_ownedValues)[1])) mCOwner = CO_FOREIGN;
			if (cString.equals(res.getStringArray(R.array.flt_ownedValues)[2])) mCOwner = CO_ALL;
			if (cString.length() == 0) mCOwner = CO_ALL;
		}
		// Same scheme for found status, using R.array.flt_foundValues and the CF_ constants.
		cString = settings.getString("flt_foundStatus", "");
		if (cString != null) {
			if (cString.equals(res.getStringArray(R.array.flt_foundValues)[0])) mCFound = CF_NOT_FOUND;
			if (cString.equals(res.getStringArray(R.array.flt_foundValues)[1])) mCFound = CF_FOUND;
			if (cString.equals(res.getStringArray(R.array.flt_foundValues)[2])) mCFound = CF_ALL;
			if (cString.length() == 0) mCFound = CF_ALL;
		}
		// Each bound falls back to its default when it cannot be parsed, for example "abc" for the
		// low difficulty gives 1.
		try {
			mDiffLo		= Float.parseFloat(settings.getString("flt_diff_lo", "1"));
		} catch (NumberFormatException e) {
			mDiffLo = 1;
		}
		try {
			mDiffHi		= Float.parseFloat(settings.getString("flt_diff_hi", "5"));
		} catch (NumberFormatException e) {
			mDiffHi = 5;
		}
		try {
			mTerrLo		= Float.parseFloat(settings.getString("flt_terr_lo", "1"));
		} catch (NumberFormatException e) {
			mTerrLo = 1;
		}
		try {
			mTerrHi		= Float.parseFloat(settings.getString("flt_terr_hi", "5"));
		} catch (NumberFormatException e) {
			mTerrHi = 5;
		}
		mActive		= settings.getBoolean("flt_active", false);
		mDisabled	= settings.getBoolean("flt_disabled", false);
		mArchived	= settings.getBoolean("flt_archived", false);
		mMustHaveFinal = settings.getBoolean("flt_has_final", false);
		mHasStar	= settings.getBoolean("flt_has_star", false);
		mLastChange	= settings.getBoolean("flt_check_modif", false);
		// With no stored timestamp, the last-change date defaults to the current time.
		mLastChangeDate = settings.getLong("flt_last_modif", System.currentTimeMillis());
		mHiddenL	= settings.getBoolean("flt_check_hidden_lo", false);
		mHiddenH	= settings.getBoolean("flt_check_hidden_hi", false);
		// Hidden dates are stored as millisecond longs and turned into GgDate ints. Any failure
		// turns the matching check off and zeroes its date.
		try {
			mHiddenDateL = new GgDate(new Date(settings.getLong("flt_hidden_lo", 0))).getDate();
		} catch (Exception e) {
			mHiddenL = false;
			mHiddenDateL = 0;
		}
		try {
			mHiddenDateH = new GgDate(new Date(settings.getLong("flt_hidden_hi", 0))).getDate();
		} catch (Exception e) {
			mHiddenH = false;
			mHiddenDateH = 0;
		}
		mWptFilterInCacheDet = settings.getBoolean("flt_wpt_in_cdet", true);
		try {
			// An unparsable radius becomes 0, which drops the radius condition.
			mDistance = Double.parseDouble(settings.getString("flt_distance", "0"));
		} catch (NumberFormatException e) {
			mDistance = 0.0;
		}
		// The flag order is fixed and must match the keys in saveFilter and the index mapping used
		// by the query builders.
		mCacheType[0] = settings.getBoolean("flt_ttradi", false);
		mCacheType[1] = settings.getBoolean("flt_tmulti", false);
		mCacheType[2] = settings.getBoolean("flt_tmyst", false);
		mCacheType[3] = settings.getBoolean("flt_tearth", false);
		mCacheType[4] = settings.getBoolean("flt_twig", false);
		mCacheType[5] = settings.getBoolean("flt_twcam", false);
		mCacheType[6] = settings.getBoolean("flt_tlett", false);
		mCacheType[7] = settings.getBoolean("flt_tevent", false);
		mCacheType[8] = settings.getBoolean("flt_tvirt", false);
		mCacheType[9] = settings.getBoolean("flt_tlab", false);
		mCacheType[10] = settings.getBoolean("flt_tother", false);
		mWptType[0] = settings.getBoolean("flt_twfin", false);
		mWptType[1] = settings.getBoolean("flt_twpa", false);
		mWptType[2] = settings.getBoolean("flt_twqta", false);
		mWptType[3] = settings.getBoolean("flt_twref", false);
		mWptType[4] = settings.getBoolean("flt_twsom", false);
		mWptType[5] = settings.getBoolean("flt_twth", false);
		mSize[0] = settings.getBoolean("flt_size_m", false);
		mSize[1] = settings.getBoolean("flt_size_s", false);
		mSize[2] = settings.getBoolean("flt_size_r", false);
		mSize[3] = settings.getBoolean("flt_size_l", false);
		mSize[4] = settings.getBoolean("flt_size_nc", false);
		mSize[5] = settings.getBoolean("flt_size_o", false);
		mReference = settings.getString("flt_refPoint", "GPS");
		// Manual coordinates are parsed from degree-minute text by FormatUtils.parseCoordinate.
		// They are loaded whatever mReference holds, and the SQL builders use them as the centre.
		mLatitude = FormatUtils.parseCoordinate(settings.getString("flt_man_lat", "00°00.000"));
		mLongitude = FormatUtils.parseCoordinate(settings.getString("flt_man_lon", "000°00.000"));
		mUseTag			= settings.getString("flt_use_tag", USE_TAG_OFF);
		mTagCategory	= settings.getString("flt_tag_category", "");
		mTagValue		= settings.getString("flt_tag_value", "");
	}
	/**********************************************************************************************
	**	saveFilter
	**	Save filter preferences
	**/
	public void saveFilter(String name) {
		// Needs the context from loadFromPreferences; without it, getResources throws. Nothing is
		// written when the database does not open.
		Resources res = context.getResources();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		GgDbAdapter db = GgDbAdapter.getInstance();
		if (db.open() != null) {
			// Each value is stored as text under its preference key. Booleans become "true" or
			// "false", which loadFilter turns back into booleans, and floats go through
			// Double.toString, for example 1.5f gives "1.5".
			db.saveFilterValue(name, "flt_max_rows", Integer.toString(mMaxCaches));
			db.saveFilterValue(name, "flt_code", mCode);
			db.saveFilterValue(name, "flt_name", mName);
			db.saveFilterValue(name, "flt_owner", mOwner);
			// Writes the array entry at the mode's index, so loadFromPreferences can match it
			// again.
			db.saveFilterValue(name, "flt_owned", res.getStringArray(R.array.flt_ownedValues)[mCOwner]);
			db.saveFilterValue(name, "flt_foundStatus", res.getStringArray(R.array.flt_foundValues)[mCFound]);
			db.saveFilterValue(name, "flt_diff_lo", Double.toString(mDiffLo));
			db.saveFilterValue(name, "flt_diff_hi", Double.toString(mDiffHi));
			db.saveFilterValue(name, "flt_terr_lo", Double.toString(mTerrLo));
			db.saveFilterValue(name, "flt_terr_hi", Double.toString(mTerrHi));
			db.saveFilterValue(name, "flt_active", Boolean.toString(mActive));
			db.saveFilterValue(name, "flt_disabled", Boolean.toString(mDisabled));
			db.saveFilterValue(name, "flt_archived", Boolean.toString(mArchived));
			db.saveFilterValue(name, "flt_has_final", Boolean.toString(mMustHaveFinal));
			db.saveFilterValue(name, "flt_has_star", Boolean.toString(mHasStar));
			db.saveFilterValue(name, "flt_wpt_in_cdet", Boolean.toString(mWptFilterInCacheDet));
			db.saveFilterValue(name, "flt_distance", Double.toString(mDistance));
			db.saveFilterValue(name, "flt_ttradi", Boolean.toString(mCacheType[0]));
			db.saveFilterValue(name, "flt_tmulti", Boolean.toString(mCacheType[1]));
			db.saveFilterValue(name, "flt_tmyst", Boolean.toString(mCacheType[2]));
			db.saveFilterValue(name, "flt_tearth", Boolean.toString(mCacheType[3]));
			db.saveFilterValue(name, "flt_twig", Boolean.toString(mCacheType[4]));
			db.saveFilterValue(name, "flt_twcam", Boolean.toString(mCacheType[5]));
			db.saveFilterValue(name, "flt_tlett", Boolean.toString(mCacheType[6]));
			db.saveFilterValue(name, "flt_tevent", Boolean.toString(mCacheType[7]));
			db.saveFilterValue(name, "flt_tvirt", Boolean.toString(mCacheType[8]));
			db.saveFilterValue(name, "flt_tlab", Boolean.toString(mCacheType[9]));
			db.saveFilterValue(name, "flt_tother", Boolean.toString(mCacheType[10]));
			db.saveFilterValue(name, "flt_twfin", Boolean.toString(mWptType[0]));
			db.saveFilterValue(name, "flt_twpa", Boolean.toString(mWptType[1]));
			db.saveFilterValue(name, "flt_twqta", Boolean.toString(mWptType[2]));
			db.saveFilterValue(name, "flt_twref", Boolean.toString(mWptType[3]));
			db.saveFilterValue(name, "flt_twsom", Boolean.toString(mWptType[4]));
			db.saveFilterValue(name, "flt_twth", Boolean.toString(mWptType[5]));
			db.saveFilterValue(name, "flt_size_m", Boolean.toString(mSize[0]));
			db.saveFilterValue(name, "flt_size_s", Boolean.toString(mSize[1]));
			db.saveFilterValue(name, "flt_size_r", Boolean.toString(mSize[2]));
			db.saveFilterValue(name, "flt_size_l", Boolean.toString(mSize[3]));
			db.saveFilterValue(name, "flt_size_nc", Boolean.toString(mSize[4]));
			db.saveFilterValue(name, "flt_size_o", Boolean.toString(mSize[5]));
			db.saveFilterValue(name, "flt_refPoint", mReference);
			// Manual coordinates are copied as their raw preference text rather than from
			// mLatitude and mLongitude, keeping the form that parseCoordinate reads. Hidden-date
			// and last-change settings are not among the saved keys.
			db.saveFilterValue(name, "flt_man_lat", preferences.getString("flt_man_lat", "0"));
			db.saveFilterValue(name, "flt_man_lon", preferences.getString("flt_man_lon", "0"));
			db.saveFilterValue(name, "flt_use_tag", mUseTag);
			db.saveFilterValue(name, "flt_tag_category", mTagCategory);
			db.saveFilterValue(name, "flt_tag_value", mTagValue);
			db.close();
		}
	}
	/**********************************************************************************************
	**	loadFilter
	**	Loading saved filter to preferences
	**/
	public void loadFilter(Context context, String name) {
		// Each row holds a key and a value. Values equal to "true" or "false", ignoring case,
		// become boolean preferences and everything else becomes a string, matching how
		// loadFromPreferences reads them. Keys not in the saved filter keep their current
		// preference values.
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		if (db.open() != null) {
			Cursor filter = db.loadFilter(name);
			if (filter.moveToFirst()) do {
				String value = filter.getString(1);
				boolean boolValue;
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
					boolValue = Boolean.parseBoolean(value);
					ed.putBoolean(filter.getString(0), boolValue);
				} else {
					ed.putString(filter.getString(0), value);
				}
			} while (filter.moveToNext());
			filter.close();
			db.close();
		}
		// The commit runs even when the database failed to open, in which case nothing changes.
		// This object's fields are not updated until loadFromPreferences runs again.
		ed.commit();
	}
	/**********************************************************************************************
	**	getSummary
	**	Summary String (HTML table rows) describing the filter
	**/
	public String getSummary(Context context) {
		StringBuilder sb = new StringBuilder();
		String part;
		// When a code is set, only the code row is produced and every other criterion is left out.
		// '*' is shown as '%'.
		if (mCode.length() > 0) {
			part = mCode.replace("*", "%");
			appendProperty(sb, context.getString(R.string.flt_code), part);
		} else {
			if (mName.length() > 0) appendProperty(sb, context.getString(R.string.flt_name), mName);
			if (mOwner.length() > 0) appendProperty(sb, context.getString(R.string.flt_owner), mOwner);
			if (mCOwner == CO_FOREIGN) appendProperty(sb, context.getString(R.string.flt_owned),
				context.getString(R.string.a_owner_foreign));
			if (mCOwner == CO_OWN) appendProperty(sb, context.getString(R.string.flt_owned),
				context.getString(R.string.a_owner_own));
			if (mCFound == CF_NOT_FOUND) appendProperty(sb, context.getString(R.string.flt_foundStatus),
				context.getString(R.string.a_found_no));
			if (mCFound == CF_FOUND) appendProperty(sb, context.getString(R.string.flt_foundStatus),
				context.getString(R.string.a_found_yes));
			// Grouped rows carry the label only on their first row and an empty key after that, so
			// several statuses read as one entry.
			StringBuilder tempBuilder = new StringBuilder();
			String tempString = context.getString(R.string.flt_status);
			if (mActive) {
				appendProperty(tempBuilder, tempString, context.getString(R.string.flt_active));
				tempString = "";
			}
			if (mDisabled) {
				appendProperty(tempBuilder, tempString, context.getString(R.string.flt_disabled));
				tempString = "";
			}
			if (mArchived) {
				appendProperty(tempBuilder, tempString, context.getString(R.string.flt_archived));
			}
			sb.append(tempBuilder);
			// The two-argument appendProperty gives a single cell spanning both columns.
			if (mMustHaveFinal) appendProperty(sb, context.getString(R.string.flt_has_final));
			if (mHasStar) appendProperty(sb, context.getString(R.string.flt_has_star));
			if (mHiddenL) {
				part = GgDate.toString(mHiddenDateL);
				appendProperty(sb, context.getString(R.string.flt_hidden_lo), part);
			}
			if (mHiddenH) {
				part = GgDate.toString(mHiddenDateH);
				appendProperty(sb, context.getString(R.string.flt_hidden_hi), part);
			}
			if (mLastChange) {
				Date date = new Date(mLastChangeDate);
				part = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault()).format(date);
				appendProperty(sb, context.getString(R.string.flt_last_modif), part);
			}
			// Shown only when the range is narrowed. "%3.1f" followed by removing ".0" turns 2.0
			// into "2" and keeps 4.5, so the row reads "2...4.5".
			if ((mDiffLo > 1.0f) || (mDiffHi < 5.0f)) {
				String partLo = String.format(Locale.US, "%3.1f", mDiffLo).replace(".0", "");
				String partHi = String.format(Locale.US, "%3.1f", mDiffHi).replace(".0", "");
				part = partLo + "..." + partHi;
				appendProperty(sb, context.getString(R.string.flt_diff), part);
			}
			if ((mTerrLo > 1.0f) || (mTerrHi < 5.0f)) {
				String partLo = String.format(Locale.US, "%3.1f", mTerrLo).replace(".0", "");
				String partHi = String.format(Locale.US, "%3.1f", mTerrHi).replace(".0", "");
				part = partLo + "..." + partHi;
				appendProperty(sb, context.getString(R.string.flt_terr), part);
			}
			tempBuilder = new StringBuilder();
			tempString = context.getString(R.string.flt_size);
			int tempCount = 0;
			for (int i = 0; i < SIZE_COUNT; i++) if (mSize[i]) {
				tempCount++;
				appendProperty(tempBuilder, tempString, GeoCache.sizeIndex2String(i));
				tempString = "";
			}
			// The size group is left out when every size is selected, because that restricts
			// nothing, and also when none is selected.
			if (tempCount < SIZE_COUNT && tempBuilder.length() > 0) { sb.append(tempBuilder); }
			tempBuilder = new StringBuilder();
			tempString = context.getString(R.string.flt_cacheType);
			tempCount = 0;
			// The first ten flags are named through GeoCacheType. The "other" flag uses its own
			// localized label and counts as one selection, so all eleven chosen hides the group.
			for (int i = 0; i < (CACHE_TYPE_COUNT - 1); i++) {
				if (mCacheType[i]) {
					tempCount++;
					appendProperty(tempBuilder, tempString, GeoCacheType.Type2String(GeoCacheType.Index2Type(i)));
					tempString = "";
				}
			}
			if (mCacheType[CACHE_TYPE_COUNT - 1]) {
				appendProperty(tempBuilder, tempString, context.getString(R.string.flt_tother));
				tempCount++;
			}
			if (tempCount < CACHE_TYPE_COUNT && tempBuilder.length() > 0) { sb.append(tempBuilder); }
			tempBuilder = new StringBuilder();
			tempString = context.getString(R.string.flt_wptType);
			tempCount = 0;
			for (int i = 0; i < WPT_TYPE_COUNT; i++) if (mWptType[i]) {
				tempCount++;
				appendProperty(tempBuilder, tempString, Waypoint.Index2String(i));
				tempString = "";
			}
			if (tempCount < WPT_TYPE_COUNT && tempBuilder.length() > 0) { sb.append(tempBuilder); }
			// The radius is printed as kilometres with one decimal, for example 2.5 gives "2.5".
			if (mDistance > 0.0) {
				part = String.format(Locale.US, "%3.1f", mDistance);
				appendProperty(sb, context.getString(R.string.flt_distance), part);
			}
			if (mReference.equals("GPS")) {
				appendProperty(sb, context.getString(R.string.flt_refPoint), context.getString(R.string.a_pos_gps));
			}
			if (mReference.equals("manual")) {
				appendProperty(sb, context.getString(R.string.flt_refPoint), context.getString(R.string.a_pos_man));
				appendProperty(sb, "[" + FormatUtils.formatCoords(mLatitude, mLongitude, false) + "]");
			}
			// "nav" shares the manual label but adds no coordinate row.
			if (mReference.equals("nav")) {
				appendProperty(sb, context.getString(R.string.flt_refPoint), context.getString(R.string.a_pos_man));
			}
			if (mReference.equals("map")) {
				appendProperty(sb, context.getString(R.string.flt_refPoint), context.getString(R.string.a_pos_map));
				appendProperty(sb, "[" + FormatUtils.formatCoords(mLatitude, mLongitude, false) + "]");
			}
			if (mUseTag.equals("incl")) {
				appendProperty(sb, context.getString(R.string.flt_use_tag), context.getString(R.string.a_tag_incl));
			}
			if (mUseTag.equals("excl")) {
				appendProperty(sb, context.getString(R.string.flt_use_tag), context.getString(R.string.a_tag_excl));
			}
			// Category and value rows follow whenever tags are not off, even if either text is
			// empty.
			if (!mUseTag.equals(USE_TAG_OFF)) {
				appendProperty(sb, context.getString(R.string.flt_tag_category), mTagCategory);
				appendProperty(sb, context.getString(R.string.flt_tag_value), mTagValue);
			}
		}
		return sb.toString();
	}

	private void appendProperty(StringBuilder sb, String value) {
		// Opens the row, the single cell spanning both columns, and closes them after the value.
		sb.append("<tr><td colspan=2>");
		sb.append(value);
		sb.append("</td></tr>");
	}

	private void appendProperty(StringBuilder sb, String key, String value) {
		// Appends the key in bold in the first cell and the value in the second.
		sb.append("<tr><td><b>");
		sb.append(key);
		sb.append("</b></td><td>");
		sb.append(value);
		sb.append("</td></tr>");
	}

	// doubles single quotes so the value can be used inside an SQL string literal
	private static String escapeSql(String value) {
		// A null value passes through as null. For example "it's" becomes "it''s".
		return value == null ? null : value.replace("'", "''");
	}

	public JSONObject getJSONQuery(String token, boolean lite) {
		JSONObject json = new JSONObject();
		try {
			// Every request asks for the first page of 15 results with no log entries. A code
			// takes precedence over the quick query, which in turn takes precedence over all
			// spatial criteria.
			json.put("AccessToken", token);
			json.put("IsLite", lite);
			json.put("StartIndex", 0);
			json.put("MaxPerPage", 15);
			json.put("GeocacheLogCount", 0);
			json.put("TrackableLogCount", 0);
			if (mCode.length() > 0) {
				JSONArray codes = (new JSONArray()).put(mCode);
				json.put("CacheCode", (new JSONObject()).put("CacheCodes", codes));
			} else if (mQuickQuery != null) {
				// A quick query that does not start with "GC" adds no criterion, leaving only the
				// paging fields.
				if (mQuickQuery.toUpperCase(Locale.US).startsWith("GC")) {
					JSONArray codes = (new JSONArray()).put(mQuickQuery);
					json.put("CacheCode", (new JSONObject()).put("CacheCodes", codes));
				}
			} else {
				JSONObject pointOb = new JSONObject();
				double dist = mDistance;
				// The radius is clamped: 0 or more than 20 km becomes 20. For example 5 gives 5000
				// metres, while 0 and 50 both give 20000.
				if ((dist == 0.0) || (dist > 20.0)) dist = 20;
				pointOb.put("DistanceInMeters", dist * 1000);
				JSONObject center = new JSONObject();
				center.put("Latitude", mLatitude);
				center.put("Longitude", mLongitude);
				pointOb.put("Point", center);
				json.put("PointRadius", pointOb);
				// Uses the nickname loaded from preferences. An empty nickname is sent as an empty
				// name.
				if (mCFound == CF_NOT_FOUND) {
					JSONArray users = (new JSONArray()).put(mNickname);
					json.put("NotFoundByUsers", (new JSONObject()).put("UserNames", users));
				}
				if (mTerrLo > 1 || mTerrHi < 5) {
					JSONObject terrain = new JSONObject();
					terrain.put("MinTerrain", mTerrLo);
					terrain.put("MaxTerrain", mTerrHi);
					json.put("Terrain", terrain);
				}
				if (mName.length() > 0) {
					JSONObject name = new JSONObject();
					name.put("GeocacheName", mName);
					json.put("GeocacheName", name);
				}
				if (mDiffLo > 1 || mDiffHi < 5) {
					JSONObject diff = new JSONObject();
					diff.put("MinDifficulty", mDiffLo);
					diff.put("MaxDifficulty", mDiffHi);
					json.put("Difficulty", diff);
				}
				// cache types
				JSONArray cTypes = new JSONArray();
				int tempCount = 0;
				for (int i = 0; i < (CACHE_TYPE_COUNT - 1); i++) {
					if (mCacheType[i]) {
						cTypes.put(GeoCacheType.Index2Type(i));
						tempCount++;
					}
				}
				// The "other" flag adds a fixed list of type ids but counts as one selection, like
				// the other ten flags.
				if (mCacheType[CACHE_TYPE_COUNT - 1]) {
					cTypes.put(9);
					cTypes.put(12);
					cTypes.put(13);
					cTypes.put(453);
					cTypes.put(1304);
					cTypes.put(3653);
					cTypes.put(3773);
					cTypes.put(3774);
					cTypes.put(4738);
					tempCount++;
				}
				// The type restriction is sent only when some types are chosen but not all eleven.
				if ((tempCount < CACHE_TYPE_COUNT) && (cTypes.length() > 0)) {
					json.put("GeocacheType", (new JSONObject()).put("GeocacheTypeIds", cTypes));
				}
				// sizes
				JSONArray sTypes = new JSONArray();
				tempCount = 0;
				// Sizes go through GeoCache.sizeIndex2Size, and the restriction is dropped when
				// none or all six are chosen.
				for (int i = 0; i < WPT_TYPE_COUNT; i++) {
					if (mSize[i]) {
						sTypes.put(GeoCache.sizeIndex2Size(i));
						tempCount++;
					}
				}
				if ((tempCount < WPT_TYPE_COUNT) && (sTypes.length() > 0)) {
					json.put("GeocacheContainerSize", (new JSONObject()).put("GeocacheContainerSizeIds", sTypes));
				}
				// owner
				JSONArray owner = new JSONArray();
				// An explicit owner name and, for CO_OWN, the user's own nickname go into the same
				// HiddenByUsers list. CO_FOREIGN instead excludes the nickname.
				if (mOwner.length() > 0) owner.put(mOwner);
				if (mCOwner == CO_OWN) owner.put(mNickname);
				if (owner.length() > 0) json.put("HiddenByUsers", (new JSONObject()).put("UserNames", owner));
				if (mCOwner == CO_FOREIGN) {
					JSONArray notOwner = (new JSONArray()).put(mNickname);
					json.put("NotHiddenByUsers", (new JSONObject()).put("UserNames", notOwner));
				}
				// status
				if ((!mActive) || (!mDisabled) || (!mArchived)) {
					JSONObject exclusions = new JSONObject();
					if ((mActive) && (!mDisabled)) exclusions.put("Available", true);
					if ((mDisabled) && (!mActive)) exclusions.put("Available", false);
					exclusions.put("Archived", mArchived);
					if (exclusions.length() > 0) json.put("GeocacheExclusions", exclusions);
				}
				JSONObject bookmarks = new JSONObject();
				// Spatial searches always exclude the ignore list.
				bookmarks.put("ExcludeIgnoreList", true);
				json.put("BookmarksExclude", bookmarks);
			}
		} catch (JSONException e) {
			// A JSON error is only printed, and the partly filled object is still returned.
			e.printStackTrace();
		}
		return json;
	}

	public String getStringQuery() {
		// Terms are joined with "%2B", an encoded '+'. The location term is always present and
		// mCode is not used.
		StringBuilder query = new StringBuilder();
		// Location
		query.append("location:[");
		query.append(mLatitude);
		query.append(",");
		query.append(mLongitude);
		query.append("]%2Bradius:");
		// A radius of 0 becomes 20 km. Otherwise the kilometres are truncated to an integer, for
		// example 2.9 gives "2km".
		if (mDistance == 0.0) {
			query.append("20km");
		} else {
			query.append(String.format("%d", (int) mDistance));
			query.append("km");
		}
		// Type
		StringBuilder typeBuilder = new StringBuilder();
		int tempCount = 0;
		for (int i = 0; i < (CACHE_TYPE_COUNT - 1); i++) {
			if (mCacheType[i]) {
				if (tempCount > 0) { typeBuilder.append(","); }
				typeBuilder.append(GeoCacheType.Index2Type(i));
				tempCount++;
			}
		}
		if (mCacheType[CACHE_TYPE_COUNT - 1]) {
			if (tempCount > 0) { typeBuilder.append(","); }
			typeBuilder.append("9,12,13,453,1304,3653,3773,3774,4738");
			tempCount++;
		}
		// Types are listed only when some but not all eleven are chosen. The "other" flag adds its
		// fixed id list.
		if ((tempCount < CACHE_TYPE_COUNT) && (typeBuilder.length() > 0)) {
			query.append("%2Btype:");
			query.append(typeBuilder);
		}
		// Difficulty
		if (mDiffLo > 1 || mDiffHi < 5) {
			query.append("%2Bdiff:");
			// One decimal each, for example 1.5 and 4 give "1.5-4.0".
			query.append(String.format(Locale.US, "%.1f-%.1f", mDiffLo, mDiffHi));
		}
		// Terrain
		if (mTerrLo > 1 || mTerrHi < 5) {
			query.append("%2Bterr:");
			query.append(String.format(Locale.US, "%.1f-%.1f", mTerrLo, mTerrHi));
		}
		// Size
		StringBuilder sizeBuilder = new StringBuilder();
		tempCount = 0;
		for (int i = 0; i < WPT_TYPE_COUNT; i++) {
			if (mSize[i]) {
				if (tempCount > 0) { sizeBuilder.append(","); }
				sizeBuilder.append(GeoCache.sizeIndex2Size(i));
				tempCount++;
			}
		}
		if ((tempCount < WPT_TYPE_COUNT) && (sizeBuilder.length() > 0)) {
			query.append("%2Bsize:");
			query.append(sizeBuilder);
		}
		// Name
		if (mName.length() > 0) {
			query.append("%2Bname:");
			// User-entered names are encoded with Uri.encode.
			query.append(Uri.encode(mName));
		}
		// Found
		if (mCFound == CF_FOUND) {
			query.append("%2BfoundBy:");
			query.append(Uri.encode(mNickname));
		}
		if (mCFound == CF_NOT_FOUND) {
			query.append("%2BfoundBy:not(");
			query.append(Uri.encode(mNickname));
			query.append(")");
		}
		// Hidden by
		if (mCOwner == CO_OWN) {
			query.append("%2BhiddenBy:");
			query.append(Uri.encode(mNickname));
		} else if (mCOwner == CO_FOREIGN && mOwner.length() == 0) {
			query.append("%2BhiddenBy:not(");
			query.append(Uri.encode(mNickname));
			query.append(")");
		} else if (mOwner.length() > 0) {
			query.append("%2BhiddenBy:");
			query.append(Uri.encode(mOwner));
		}
		// Status
		if ((!mActive) || (!mDisabled) || (!mArchived)) {
			if ((mActive) && (!mDisabled)) query.append("%2BisActive:true");
			if ((mDisabled) && (!mActive)) query.append("%2BisActive:false");
		}
		return query.toString();
	}

	/**********************************************************************************************
	**	getSQLQueryWpt
	**	SQL query string for loading waypoints from local database
	**/
	public String getSQLQueryWpt(boolean cacheDetail) {
		StringBuilder query = new StringBuilder();
		// The statement has the shape WHERE ( ( 1 = 1 code types [cache conditions] ) [OR ad hoc]
		// ) [box] ORDER LIMIT. With cacheDetail true it ends after the waypoint conditions, with
		// no cache conditions, ordering or limit.
		query.append("SELECT `waypoint`.*, `geocache`.`name` AS `parentName`, `geocache`.`cachestatus`, `geocache`.`dtfound`, `geocache`.`author`, `geocache`.`cachesize`, `geocache`.`difficulty`, `geocache`.`terrain`");
		query.append(" FROM `waypoint` JOIN `geocache` ON `waypoint`.`id` = `geocache`.`id`");
		query.append(" WHERE (");
		query.append("( 1 = 1 "); // lets every following condition start with AND
		double latitude = mLatitude;
		double longitude = mLongitude;
		String part = mCode;
		// Restricts to waypoints whose cache id is the escaped code.
		if (part.length() > 0) {
			query.append(" AND");
			query.append(" `waypoint`.`id` = '");
			query.append(escapeSql(part.replace("*", "%")));
			query.append("'");
		}
		if (!cacheDetail || mWptFilterInCacheDet) {
			StringBuilder tempBuilder = new StringBuilder();
			int tempCount = 0;
			// Selected waypoint types are joined with OR. Without wildcards, SQLite's LIKE acts as
			// an equality that ignores ASCII case.
			for (int i = 0; i < WPT_TYPE_COUNT; i++) {
				if (mWptType[i]) {
					if (tempBuilder.length() > 0) { tempBuilder.append(" OR "); }
					tempBuilder.append("`wpttype` LIKE '");
					tempBuilder.append(Waypoint.Index2String(i));
					tempBuilder.append("'");
					tempCount++;
				}
			}
			// Added only when some but not all six waypoint types are chosen.
			if (tempCount < WPT_TYPE_COUNT && tempBuilder.length() > 0) {
				query.append(" AND ");
				query.append("(");
				query.append(tempBuilder);
				query.append(")");
			}
		}
		if (cacheDetail) {
			// Closes both groups opened after WHERE.
			query.append("))");
		} else {
			// Every condition from getCachePropCond starts with AND, which fits after the 1 = 1
			// seed.
			query.append(getCachePropCond(false));
			query.append(")");
			PreferenceHelper pref = PreferenceHelper.getInstance();
			// With the ad hoc map setting, rows for id 'GC0' pass regardless of the inner
			// conditions, though still inside the radius box.
			if (pref.getMapShowAdHoc()) {
				query.append(" OR `geocache`.`id` = 'GC0' ");
			}
			query.append(")");
			if (mDistance > 0.0) {
				query.append(" AND ");
				double dist = mDistance;
				// The box half-height is 0.01 × (d + 0.5) degrees, compared against x, and the
				// half-width is divided by cos(latitude), compared against y. For d = 10 at
				// latitude 50 that gives ±0.105 and about ±0.163.
				double longit1 = longitude - (( 0.01 / Math.cos(Math.toRadians(latitude))) * (mDistance + 0.5));
				double longit2 = longitude + (( 0.01 / Math.cos(Math.toRadians(latitude))) * (mDistance + 0.5));
				Locale locale = Locale.US;
				String format = "CAST(`waypoint`.`x` AS REAL) BETWEEN %f AND %f" + " AND CAST(`waypoint`.`y` AS REAL) BETWEEN %f AND %f";
				query.append(String.format(locale, format, latitude - 0.01 * (dist + 0.5), latitude + 0.01 * (dist + 0.5), longit1, longit2));
			}
			Locale locale = Locale.US;
			// Orders by the squared difference in degrees from the centre, nearest first.
			query.append(String.format(locale, " ORDER BY ((`waypoint`.`x`-'%f')*(`waypoint`.`x`-'%f')+(`waypoint`.`y`-'%f')*(`waypoint`.`y`-'%f'))" ,
				latitude, latitude, longitude, longitude));
			// Limit
			int limit = mMaxCaches;
			if (mOffset == 0) {
				query.append(String.format(locale, " LIMIT %d", limit));
			} else {
				query.append(String.format(locale, " LIMIT %d, %d", mOffset, limit));
			}
		}
		return query.toString();
	}

	/**
	 * Builds the AND-joined cache conditions used by both SQL builders and returns an empty string
	 * when nothing restricts. A true argument suppresses the AND before the first condition only,
	 * since each branch clears the flag after use.
	 */
	private String getCachePropCond(boolean skipSeparator) {
		StringBuilder retVal = new StringBuilder();
		int tempCount;
		StringBuilder tempBuilder;
		if (mName.length() > 0) {
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			// With the extended-search preference, the name is matched against the name_asc column
			// instead of name.
			if (PreferenceHelper.getInstance().getExtSearch()) {
				retVal.append(" `geocache`.`name_asc` LIKE '%");
			} else {
				retVal.append(" `geocache`.`name` LIKE '%");
			}
			retVal.append(escapeSql(mName));
			retVal.append("%' ");
		}
		if (mOwner.length() > 0) {
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			retVal.append(" `geocache`.`author` LIKE '%");
			retVal.append(escapeSql(mOwner));
			retVal.append("%' ");
		}
		tempBuilder = new StringBuilder();
		tempCount = 0;
		for (int i = 0; i < (CACHE_TYPE_COUNT - 1); i++) {
			if (mCacheType[i]) {
				if (tempBuilder.length() > 0) { tempBuilder.append(" OR "); }
				tempBuilder.append(" `geocache`.`cachetype` LIKE '");
				tempBuilder.append(GeoCacheType.Type2String(GeoCacheType.Index2Type(i)));
				tempBuilder.append("'");
				tempCount++;
			}
			if (mCacheType[2]) {
				if (tempBuilder.length() > 0) { tempBuilder.append(" OR "); }
				tempBuilder.append(" `geocache`.`cachetype` LIKE 'Unknown (Mystery) Cache'");
			}
		}
		// The "other" flag matches any type outside the listed names and counts as one selection.
		if (mCacheType[CACHE_TYPE_COUNT - 1]) {
			if (tempBuilder.length() > 0) {
				tempBuilder.append(" OR ");
			}
			tempBuilder.append("NOT `cachetype` IN(");
			tempBuilder.append("'Earthcache',");
			tempBuilder.append("'Event Cache',");
			tempBuilder.append("'Letterbox Hybrid',");
			tempBuilder.append("'Multi-cache',");
			tempBuilder.append("'Traditional Cache',");
			tempBuilder.append("'Unknown Cache',");
			tempBuilder.append("'Unknown (Mystery) Cache',");
			tempBuilder.append("'Virtual Cache',");
			tempBuilder.append("'Webcam Cache',");
			tempBuilder.append("'Wherigo Cache')");
			tempCount++;
		}
		// Added only when some but not all eleven types are chosen.
		if ((tempCount < CACHE_TYPE_COUNT) && (tempBuilder.length() > 0)) {
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			retVal.append("(");
			retVal.append(tempBuilder);
			retVal.append(")");
		}
		tempBuilder = new StringBuilder();
		tempCount = 0;
		// Sizes are matched by their string form from GeoCache.sizeIndex2String.
		for (int i = 0; i < SIZE_COUNT; i++) {
			if (mSize[i]) {
				if (tempBuilder.length() > 0) { tempBuilder.append(" OR "); }
				tempBuilder.append(" `geocache`.`cachesize` LIKE '");
				tempBuilder.append(GeoCache.sizeIndex2String(i));
				tempBuilder.append("'");
				tempCount++;
			}
		}
		if ((tempCount < WPT_TYPE_COUNT) && (tempBuilder.length() > 0)) {
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			retVal.append("(");
			retVal.append(tempBuilder);
			retVal.append(")");
		}
		// Lower bounds drop ".0" (2.0 gives '2'), while upper bounds keep one decimal (4.0 gives
		// '4.0').
		if (mDiffLo > 1.0f) {
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			retVal.append(" `geocache`.`difficulty` >= '");
			retVal.append(String.format(Locale.US, "%3.1f", mDiffLo).replace(".0", ""));
			retVal.append("'");
		}
		if (mDiffHi < 5.0f) {
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			retVal.append(" `geocache`.`difficulty` <= '");
			retVal.append(String.format(Locale.US, "%3.1f", mDiffHi));
			retVal.append("'");
		}
		if (mTerrLo > 1.0f) {
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			retVal.append(" `geocache`.`terrain` >= '");
			retVal.append(String.format(Locale.US, "%3.1f", mTerrLo).replace(".0", ""));
			retVal.append("'");
		}
		if (mTerrHi < 5.0f) {
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			retVal.append(" `geocache`.`terrain` <= '");
			retVal.append(String.format(Locale.US, "%3.1f", mTerrHi));
			retVal.append("'");
		}
		// With no stored user id, only the author name is compared with the nickname. With an id,
		// a foreign cache needs both author and owner id to differ, and an own cache needs either
		// to match.
		String ownerId = PreferenceHelper.getInstance().getUserId();
		if (ownerId.length() == 0) {
			if (mCOwner == CO_FOREIGN) {
				if (skipSeparator) {
					skipSeparator = false;
				} else {
					retVal.append(" AND ");
				}
				retVal.append(" `geocache`.`author` NOT LIKE '");
				retVal.append(escapeSql(mNickname));
				retVal.append("' ");
			}
			if (mCOwner == CO_OWN) {
				if (skipSeparator) {
					skipSeparator = false;
				} else {
					retVal.append(" AND ");
				}
				retVal.append(" `geocache`.`author` LIKE '");
				retVal.append(escapeSql(mNickname));
				retVal.append("' ");
			}
		} else {
			if (mCOwner == CO_FOREIGN) {
				if (skipSeparator) {
					skipSeparator = false;
				} else {
					retVal.append(" AND ");
				}
				retVal.append("( `geocache`.`author` <> '");
				retVal.append(escapeSql(mNickname));
				retVal.append("' AND `geocache`.`gs_ownerid` <> '");
				retVal.append(escapeSql(ownerId));
				retVal.append("') ");
			}
			if (mCOwner == CO_OWN) {
				if (skipSeparator) {
					skipSeparator = false;
				} else {
					retVal.append(" AND ");
				}
				retVal.append("( `geocache`.`author` = '");
				retVal.append(escapeSql(mNickname));
				retVal.append("' OR `geocache`.`gs_ownerid` = '");
				retVal.append(escapeSql(ownerId));
				retVal.append("') ");
			}
		}
		// A dtfound of '0' marks a cache that is not found.
		if (mCFound == CF_NOT_FOUND) {	// hide found
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			retVal.append(" `geocache`.`dtfound` = '0' ");
		}
		if (mCFound == CF_FOUND) {	// show only found
			if (skipSeparator) {
				skipSeparator = false;
			} else {
				retVal.append(" AND ");
			}
			retVal.append(" `geocache`.`dtfound` <> '0' ");
		}
		// Skipped when all three statuses are chosen, and adds nothing when none is chosen.
		// Otherwise the chosen states are joined with OR, so active and archived give (cachestatus
		// = '0' OR cachestatus = '2').
		if ((!mActive) || (!mDisabled) || (!mArchived)) {
			tempBuilder = new StringBuilder();
			if (mActive) tempBuilder.append(" `geocache`.`cachestatus` = '0'");
			if (mDisabled) {
				if (tempBuilder.length() > 0) tempBuilder.append(" OR");
				tempBuilder.append(" `geocache`.`cachestatus` = '1'");
			}
			if (mArchived) {
				if (tempBuilder.length() > 0) tempBuilder.append(" OR");
				tempBuilder.append(" `geocache`.`cachestatus` = '2'");
			}
			if (tempBuilder.length() > 0) {
				if (skipSeparator) {
					skipSeparator = false;
				} else {
					retVal.append(" AND ");
				}
				retVal.append("(");
				retVal.append(tempBuilder);
				retVal.append(")");
			}
		}
		return retVal.toString();
	}
	/**********************************************************************************************
	**	getSQLQuery
	**	SQL query string for loading Geocache list from local database
	**/
	public String getSQLQuery() {
		// There are three modes: code only, quick query, and the full filter. The ordering and
		// LIMIT are appended in every mode.
		StringBuilder query = new StringBuilder();
		String part;
		Locale locale = Locale.US;
		
		double latitude = mLatitude;
		double longitude = mLongitude;
		// Code mode is a substring match with '*' turned into '%', so "GC1*" gives LIKE '%GC1%%'.
		if (mCode.length() > 0 && mPreferCode) {
			query.append("SELECT * FROM `geocache` WHERE `id` LIKE '%");
			query.append(escapeSql(mCode.replace("*", "%")));
			query.append("%' ");
		} else if (mQuickQuery != null) {
			// A quick query starting with "GC" is treated as an id prefix. Otherwise it is matched
			// inside the name, author or id. With extended search the name part compares uppercase
			// text with diacritics removed against name_asc.
			String upper = mQuickQuery.toUpperCase(Locale.getDefault());
			if (upper.startsWith("GC")) {
				query.append("SELECT * FROM `geocache` WHERE `id` LIKE '");
				query.append(escapeSql(mQuickQuery.replace("*", "%")));
				query.append("%' ");
			} else {
				if (PreferenceHelper.getInstance().getExtSearch()) {
					query.append("SELECT * FROM `geocache` WHERE `id` <> 'GC0' AND ( name_asc LIKE '%");
					query.append(escapeSql(FormatUtils.removeDiacritics(mQuickQuery.toUpperCase(Locale.getDefault()))));
				} else {
					query.append("SELECT * FROM `geocache` WHERE `id` <> 'GC0' AND ( name LIKE '%");
					query.append(escapeSql(mQuickQuery));
				}
				query.append("%' OR `author` LIKE '%");
				query.append(escapeSql(mQuickQuery));
				query.append("%' OR `id` LIKE '%");
				query.append(escapeSql(mQuickQuery));
				query.append("%' )");
			}
		} else {
			// Sets the tag fields on this object itself, so later calls to getSummary or
			// saveFilter see "incl" and "star".
			if (mHasStar) {
				mUseTag = USE_TAG_YES;
				mTagCategory = "star";
				mTagValue = "";
			}
			// Inclusion joins geotag. DISTINCT removes the duplicate rows that several matching
			// tag rows would give.
			if (mUseTag.equals(USE_TAG_YES)) {
				query.append("SELECT DISTINCT `geocache`.* FROM `geocache`, `geotag` WHERE `geocache`.`id` <> 'GC0' AND");
				query.append(" `geocache`.`id` = `geotag`.`id` ");
			} else {
				query.append("SELECT * FROM `geocache` WHERE `id` <> 'GC0' ");
			}
			part = mCode;
			// When mPreferCode is false, the code is still applied here as an exact id match.
			if (part.length() > 0) {
				query.append(" AND `geocache`.`id` = '");
				query.append(escapeSql(part));
				query.append("' ");
			}
			// Tag names are turned into keys through the database. If it does not open, no tag
			// condition is added but the join remains. USE_TAG_NO adds nothing in this method.
			if (mUseTag.equals(USE_TAG_YES) && mTagCategory.length() > 0) {
				GgDbAdapter db = GgDbAdapter.getInstance(true);
				if (db.open() != null) {
					query.append(" AND `geotag`.`ptrkat` = '");
					query.append(db.getTagCategoryKey(mTagCategory));
					query.append("'");
					if (mTagValue.length() > 0) {
						query.append(" AND `geotag`.`ptrvalue` = '");
						query.append(db.getTagValueKey(mTagValue));
						query.append("' ");
					}
					db.close();
				}
			}
			if (mHiddenL) {
				query.append(" AND `dthidden` >= '");
				query.append(mHiddenDateL);
				query.append("' ");
			}
			if (mHiddenH) {
				query.append(" AND `dthidden` <= '");
				query.append(mHiddenDateH);
				query.append("' ");
			}
			// The subquery against last_upd keeps caches whose dtupdate2 falls in the range. The
			// upper bound is added only when it is above 0.
			if (mLastChange) {
				query.append(" AND EXISTS ( SELECT 1 FROM last_upd WHERE id = geocache.id AND `dtupdate2`");
				query.append(" >= '");
				query.append(FormatUtils.UnixTimeToDateTime(mLastChangeDate));
				query.append("' ");
				if (mLastChangeDateH > 0) {
					query.append(" AND `dtupdate2` <= '");
					query.append(FormatUtils.UnixTimeToDateTime(mLastChangeDateH));
					query.append("' ");
				}
				query.append(") ");
			}
			query.append(getCachePropCond(false));
			if (mDistance > 0.0) {
				query.append(" AND ");
				double dist = mDistance;
				double longit1 = longitude - (( 0.01 / Math.cos(Math.toRadians(latitude))) * (mDistance + 0.5));
				double longit2 = longitude + (( 0.01 / Math.cos(Math.toRadians(latitude))) * (mDistance + 0.5));
				query.append(String.format(locale, "CAST(`x` AS REAL) BETWEEN %f AND %f AND CAST(`y` AS REAL) BETWEEN %f AND %f",
					latitude - 0.01 * (dist + 0.5), latitude + 0.01 * (dist + 0.5), longit1, longit2));
			}
		}
		// Found caches with no radius are listed newest find first. Every other case is ordered by
		// distance from the centre.
		if (mCFound == CF_FOUND && mDistance == 0.0) {
			query.append(" ORDER BY `dtfound` DESC");
		} else {
			query.append(String.format(locale, " ORDER BY ((`x`-'%f')*(`x`-'%f')+(`y`-'%f')*(`y`-'%f'))" ,
				latitude, latitude, longitude, longitude));
		}
		// Limit
		int limit = mMaxCaches;
		// With a radius, caps of 100 or more grow by 20% (500 gives 600) and smaller ones by 50%
		// (50 gives 75).
		if (mFuzzyLimit && (mDistance > 0.0)) {
			if (limit >= 100) {
				limit = (int) (limit * 1.2);
			} else if (limit >= 100) {
				if (limit < 20) {
					limit = limit * 2;
				}
			} else {
				limit = (int) (limit * 1.5);
			}
		}
		if (mOffset == 0) {
			query.append(String.format(locale, " LIMIT %d", limit));
		} else {
			query.append(String.format(locale, " LIMIT %d, %d", mOffset, limit));
		}

		return query.toString();
	}
	/**********************************************************************************************
	**	isTradiOnly
	**	true when filter is set for traditionals only
	**/
	public boolean isTradiOnly() {
		// True only when flag 0 is set and all ten other flags are clear. With nothing selected it
		// returns false.
		boolean retVal = false;
		boolean others = false;
		for (int i = 1; i < CACHE_TYPE_COUNT; i++) others |= mCacheType[i];
		if (mCacheType[0] && !others) retVal = true;
		return retVal;
	}
	/**********************************************************************************************
	**	setQuickQuery
	**	quick filter by code, name or owner; limits the result to 50 rows
	**/
	public void setQuickQuery(String query) {
		// Passing null turns quick mode off but leaves the cap at 50. In getSQLQuery a code with
		// mPreferCode still takes precedence over the quick query.
		mQuickQuery = query;
		mMaxCaches = 50;
	}
}
