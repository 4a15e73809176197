/*
 * Holds app-wide state that screens share, in one lazily created singleton. That state covers the
 * recent-cache list, the ad-hoc waypoint pseudo-cache, the navigation target and reference point,
 * per-screen tabs, pending status and message dialogs, and API usage counters. The recent list is
 * loaded on first use from comma-separated codes in PreferenceHelper, through GgDbAdapter, and is
 * written back after each change. The current cache is either the head of that list or the ad-hoc
 * cache with code "GC0". User details and API limits are fetched through GcLiveApi while they are
 * still unset, and queued status and messages are shown and then cleared by the show methods.
 */
package cz.prileno.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.os.Parcelable;
import android.util.SparseIntArray;

import cz.prileno.GcOAuth;
import cz.prileno.R;
import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoCacheType;
import cz.prileno.data.GeoLog;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.Track;
import cz.prileno.data.Trackable;
import cz.prileno.data.User;
import cz.prileno.data.Waypoint;
import cz.prileno.service.LocationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalDataManager {

	private static GlobalDataManager instance;

	public static final int CURR_TAB_CACHE = 0;
	public static final int CURR_TAB_GPS = 1;
	public static final int CURR_TAB_PREFS = 2;
	public static final int CURR_TAB_LOG = 3;
	public static final int CURR_TAB_TRACK = 4;
	public static final int CURR_TAB_TBS = 5;
	public static final int CURR_TAB_ADHW = 6;
	public static final int CURR_TAB_WPT = 7;
	/**
	 * Added to a tab value to mark it as forced: setCurrentTab will not overwrite it, and the next
	 * getCurrentTab returns it once with the offset removed.
	 */
	public static final int CURR_TAB_OFFSET = 100;

	public static final int COMMIT_BLOCK_SIZE = 50;
	public static final String ARG_SECTION_NUMBER = "section_number";

	public static int MAX_RECENT = 20;
	public static String SHOW_RECENT = "show_recent";
	public static String SHOW_ADHOC = "show_adhoc";
	public static final int GAUGES_COUNT = 6;
	/**
	 * One mode per gauge, shared statically; all entries are zeroed when the singleton is first
	 * created.
	 */
	public static int[] gaugeMode = new int[GAUGES_COUNT];

	private int statusCode;
	private String statusMessage;
	/**
	 * Maps a screen key to its selected tab; a key never stored reads as 0, which is
	 * CURR_TAB_CACHE.
	 */
	private final SparseIntArray currentTabs = new SparseIntArray();
	/**
	 * Texts queued by addMessage until showMessages puts them all into one dialog.
	 */
	private final ArrayList<String> messages = new ArrayList<>();

	public ArrayList<GeoLog> logs = null;
	public Parcelable pendingLogsState = null;
	public List<GeoCache> caches = null;
	public List<Track> tracks = null;
	public Parcelable trackMngrState = null;
	public List<Trackable> trackables = null;
	public Trackable trackable = null;
	public GeoCache editLogCache = null;
	public GeoLog editLogLog = null;
	public Trackable editTbLogTb = null;

	public int listingYPos = 0;
	public int galleryYPos = 0;

	public Waypoint currentWpt = null;
	public boolean isNewWpt = false;
	public Parcelable cacheLogsState = null;
	public Parcelable cacheMyLogsState = null;
	public Parcelable cacheWptsState = null;

	// camera and flash
	public boolean lightOn = false;
	public Camera cam = null;

	public Map<String, Integer> tagCategory = new HashMap<>();
	public Map<String, Integer> tagValue = new HashMap<>();

	public boolean lockTrack = false;
	public boolean lockAdjustDb = false;

	// private variables
	private List<GeoCache> recentCaches = null;

	/**
	 * Current navigation target; changing it through setNavigateTo also resets the location
	 * service's alert, track tail and notification.
	 */
	private GeoPoint navigateTo = null;
	private GeoPoint adHocNavigateTo = null;
	private GeoCache adHocWpts = null;
	/**
	 * When true, getCurrentCache returns adHocWpts instead of the head of the recent list.
	 */
	private boolean isAdHoc = false;
	private boolean needReload = false;
	private String quickQuery = null;
	private int selectedCount = 0;
	private int foundCount = 0;
	private int pendingLogsCount = 0;
	private User user = null;
	/**
	 * A value of -1 in these limit and usage fields means not loaded yet; each getter fetches or
	 * reads its value while it is still negative.
	 */
	private int cacheLimit = -1;
	private int cacheLimitMin = -1;
	private int cacheUsed = -1;
	private int liteCacheLimit = -1;
	private int liteCacheLimitMin = -1;
	private int liteCacheUsed = -1;
	private boolean startService = false;

	private GlobalDataManager() { }

	/**
	 * Creates the instance on first call and zeroes gaugeMode at that point only, so later calls
	 * keep the gauge settings.
	 */
	public static GlobalDataManager getInstance() {
		if (instance == null) {
			instance = new GlobalDataManager();
			Arrays.fill(gaugeMode, 0);
		};
		return instance;
	}

	/**
	 * Loads the list once: if preferences are not valid or the database does not open,
	 * recentCaches stays null and the next call tries again. Codes with no row in the database are
	 * skipped, so the list can be shorter than the stored string.
	 */
	private void readRecentCaches() {
		if (recentCaches == null && PreferenceHelper.isValid()) {
			GgDbAdapter dbGg = GgDbAdapter.getInstance(true);
			if (dbGg.open() != null) {
				recentCaches =  new ArrayList<>();
				String[] codes = PreferenceHelper.getInstance().getRecentCaches().split(",");
				for (String code : codes) {
					GeoCache cache = dbGg.readCache(code, true);
					if (cache != null) {
						recentCaches.add(cache);
					}
				}
				dbGg.close();
			}
		}
	}

	public List<GeoCache> getRecentCaches() {
		readRecentCaches();
		return recentCaches;
	}

	/**
	 * Reads the "GC0" pseudo-cache from the database once and caches it. If no row exists, it
	 * builds a default cache at 0,0, saves it, and makes it current, which also sets isAdHoc
	 * through setCurrentCache.
	 */
	public GeoCache getAdHocWpts() {
		if (adHocWpts == null) {
			GgDbAdapter ggDbAdapter = GgDbAdapter.getInstance();
			if (ggDbAdapter.open() != null) {
				adHocWpts = ggDbAdapter.readCache("GC0", false);
				ggDbAdapter.close();
				if (adHocWpts == null) {
					adHocWpts = new GeoCache();
					adHocWpts.code = "GC0";
					adHocWpts.setLat(0);
					adHocWpts.setLon(0);
					adHocWpts.name = "Ad-hoc waypoints";
					adHocWpts.owner = "a:Drake";
					adHocWpts.type = GeoCacheType.Type2String(8);
					adHocWpts.size = "Other";
					adHocWpts.diff = 1;
					adHocWpts.terr = 1;
					adHocWpts.status = GeoCache.CS_ACTIVE;
					adHocWpts.dateHidden = 0;
					adHocWpts.save();
					getInstance().setCurrentCache(adHocWpts);
				}
			}
		}
		return adHocWpts;
	}

	/**
	 * Needs the list loaded, so it returns null when there are no recent caches or the database
	 * could not be read.
	 */
	public GeoCache getCurrentCache() {
		if (isAdHoc) {
			return adHocWpts;
		} else {
			readRecentCaches();
			if (recentCaches == null || recentCaches.size() == 0) return null;
			return recentCaches.get(0);
		}
	}

	/**
	 * Moves the given cache to the front of the recent list and keeps at most MAX_RECENT entries.
	 * For example, [A,B,C] with B chosen becomes [B,A,C], saved as "B,A,C"; a new cache added to a
	 * full list of 20 drops the last entry. A "GC0" cache only switches into ad-hoc mode and
	 * leaves the list and preference alone. Nothing changes when the list could not be loaded.
	 */
	public void setCurrentCache(GeoCache geoCache) {
		readRecentCaches();
		if (recentCaches == null || geoCache == null) return;
		if (geoCache.code.equals("GC0")) {
			adHocWpts = geoCache;
			isAdHoc = true;
		} else {
			isAdHoc = false;
			// current cache already selected?
			int pos = -1;
			int i = 0;

			for (GeoCache gcd : recentCaches) {
				if (gcd.code.equals(geoCache.code)) pos = i;
				i++;
			}

			// just move to first place in list
			if (pos > -1) recentCaches.remove(pos);
			recentCaches.add(0, geoCache);
			while (recentCaches.size() > MAX_RECENT) {
				recentCaches.remove(MAX_RECENT);
			}
			StringBuilder sb = new StringBuilder();
			for (GeoCache gcd : recentCaches) {
				if (sb.length() > 0) sb.append(",");
				sb.append(gcd.code);
			}
			PreferenceHelper.getInstance().setRecentCaches(sb.toString());
		}
	}

	/**
	 * Drops the head of the recent list, saves the remaining codes, and clears the stored current
	 * cache.
	 */
	public void removeCurrentCache() {
		readRecentCaches();
		if (recentCaches.size() > 0) recentCaches.remove(0);
		StringBuilder sb = new StringBuilder();
		for (GeoCache geoCache : recentCaches) {
			if (sb.length() > 0) sb.append(",");
			sb.append(geoCache.code);
		}
		PreferenceHelper.getInstance().setRecentCaches(sb.toString());
		PreferenceHelper.getInstance().setCurrentCache(null);
	}

	public GeoPoint getNavigateTo() {
		return navigateTo;
	}

	/**
	 * Keeps the proximity alert only when the new target has the same code as the old one; every
	 * call empties the track tail. A null target also removes the notification, while a non-null
	 * one is saved as the last point.
	 */
	public void setNavigateTo(GeoPoint point) {
		boolean needClearing = true;
		if (navigateTo != null && point != null && navigateTo.code.equals(point.code)) {
			needClearing = false;
			if (navigateTo instanceof Waypoint && point instanceof Waypoint) {
				if (((Waypoint) navigateTo).prefix.equals(((Waypoint) point).prefix)) {
					needClearing = false;
				}
			}
		}
		if (needClearing) {
			LocationService.clearAlert();
		}
		LocationService.getTrackTail().clear();
		if (point == null) {
			LocationService.clearNotification();
		} else {
			PreferenceHelper.getInstance().setLastPoint(point);
		}
		navigateTo = point;
	}

	/**
	 * Reapplies the point only when it has the same code as the current target, which refreshes
	 * the saved last point and the track tail without clearing the alert.
	 */
	public void resetNavigateTo(GeoPoint point) {
		if (navigateTo != null && point != null && navigateTo.code.equals(point.code)) {
			setNavigateTo(point);
		}
	}

	public GeoPoint getAdHocNavigateTo() {
		return adHocNavigateTo;
	}

	public void setAdHocNavigateTo(GeoPoint adHocNavigateTo) {
		this.adHocNavigateTo = adHocNavigateTo;
	}

	public void setCurrentTab(int tabKey, int tab) {
		// A stored forced value (at least CURR_TAB_OFFSET) is not overwritten until getCurrentTab
		// has consumed it.
		if (currentTabs.get(tabKey) < CURR_TAB_OFFSET) {
			currentTabs.put(tabKey, tab);
		}
	}

	public int getCurrentTab(int tabKey) {
		int tab = currentTabs.get(tabKey);
		// For example, a stored 103 returns 3 (CURR_TAB_LOG) and is replaced by 3, so later calls
		// and setCurrentTab act normally again.
		if (tab >= CURR_TAB_OFFSET) {
			tab -= CURR_TAB_OFFSET;
			currentTabs.put(tabKey, tab);
		}
		return tab;
	}

	/**
	 * The GPS fix is used when the preference asks for it or force is set, falling back to the
	 * last point without a fix. Otherwise the stored reference point is used, and 0,0 is treated
	 * as unset and also falls back to the last point.
	 */
	public GeoPoint getReferencePoint(boolean force) {
		GeoPoint refPoint;
		if (PreferenceHelper.getInstance().isRefPointGps() || force) {
			Location loc = LocationService.getLocation();
			if (loc != null) {
				refPoint = new GeoPoint();
				refPoint.setLat(loc.getLatitude());
				refPoint.setLon(loc.getLongitude());
			} else {
				refPoint = PreferenceHelper.getInstance().getLastPoint();
			}
		} else {
			refPoint = PreferenceHelper.getInstance().getRefPoint();
			if (refPoint.getLat() == 0 && refPoint.getLon() == 0) {
				refPoint = PreferenceHelper.getInstance().getLastPoint();
			}
		}
		return refPoint;
	}

	public void setReferencePoint(GeoPoint refPoint) {
		PreferenceHelper.getInstance().setRefPoint(refPoint);
	}

	public void setStatus(int statusCode, String statusMessage) {
		// The first status set wins; later ones are ignored until clearStatus resets the code to
		// 0.
		if (this.statusCode != 0) return;
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	/**
	 * Returns true with no dialog when the code is 0 or 55. Code 3 opens GcOAuth marked as expired
	 * and finishes the activity, leaving the status set. Any other code shows "[code] message"
	 * (999 uses a generic text) and clears the status.
	 */
	public boolean showStatusMessage(Activity activity) {
		if (statusCode == 0 || statusCode == 55) {
			return true;
		} else {
			if (statusCode == 999) {
				statusMessage = activity.getString(R.string.error_liveapi_gen);
			}
			if (statusCode == 3) {
				Intent open = new Intent(activity, GcOAuth.class);
				open.putExtra("expired", true);
				activity.startActivity(open);
				activity.finish();
				return false;
			}
			new AlertDialog.Builder(activity)
				.setMessage("[" + statusCode + "] " + statusMessage)
				.setPositiveButton("OK", null)
				.show();
			clearStatus();
			return false;
		}
	}

	public void clearMessages() {
		messages.clear();
	}

	public void addMessage(String message) {
		messages.add(message);
	}

	/**
	 * Returns true when nothing is queued; otherwise it shows every message on its own line in one
	 * dialog and empties the queue.
	 */
	public boolean showMessages(Context context) {
		if (messages.size() == 0) {
			return true;
		} else {
			StringBuilder messageBuilder = new StringBuilder();
			for (String message : messages) {
				messageBuilder.append(message);
				messageBuilder.append("\n");
			}
			new AlertDialog.Builder(context)
				.setMessage(messageBuilder.toString())
				.setPositiveButton("OK", null)
				.show();
			clearMessages();
			return false;
		}
	}

	public User getUser() {
		// Asks GcLiveApi for the member data while no user is set; the result can still be null.
		if (user == null) GcLiveApi.getMemberType();
		return user;
	}

	public String getMemberType() {
		if (user == null) {
			GcLiveApi.getMemberType();
		}
		if (user == null) return null;
		return user.memberType;
	}

	public void setMemberType(String memberType) {
		// Expects user to be set already, as does setNickname.
		user.memberType = memberType;
	}

	public String getNickname() {
		if (user == null) {
			GcLiveApi.getMemberType();
		}
		// Gives an empty string instead of null when no user could be obtained.
		return (user == null ? "" : user.nickname);
	}

	public void setNickname(String nickname) {
		user.nickname = nickname;
	}

	public int getCacheLimit() {
		if (cacheLimit < 0) GcLiveApi.getApiLimits();
		return cacheLimit;
	}

	public int getCacheLimitMin() {
		if (cacheLimitMin < 0) GcLiveApi.getApiLimits();
		return cacheLimitMin;
	}

	public int getCacheUsed() {
		// Read from preferences only on first use; the setter below updates both the field and the
		// preference so they stay equal.
		if (cacheUsed < 0) {
			cacheUsed = PreferenceHelper.getInstance().getApiFullUsed();
		}
		return cacheUsed;
	}

	public void setCacheUsed(int cacheUsed) {
		this.cacheUsed = cacheUsed;
		PreferenceHelper.getInstance().setApiFullUsed(cacheUsed);
	}

	public int getLiteCacheLimit() {
		if (liteCacheLimit < 0) GcLiveApi.getApiLimits();
		return liteCacheLimit;
	}

	public int getLiteCacheLimitMin() {
		if (liteCacheLimitMin < 0) GcLiveApi.getApiLimits();
		return liteCacheLimitMin;
	}

	public int getLiteCacheUsed() {
		if (liteCacheUsed < 0) {
			liteCacheUsed = PreferenceHelper.getInstance().getApiLiteUsed();
		}
		return liteCacheUsed;
	}

	public void setLiteCacheUsed(int liteCacheUsed) {
		this.liteCacheUsed = liteCacheUsed;
		PreferenceHelper.getInstance().setApiLiteUsed(liteCacheUsed);
	}

	public void clearStatus() {
		statusCode  = 0;
		statusMessage = null;
	}

	public String getQuickQuery() {
		return quickQuery;
	}

	public void setQuickQuery(String quickQuery) {
		this.quickQuery = quickQuery;
	}

	public void resetAdHocWpts() {
		// The next getAdHocWpts call reloads the pseudo-cache from the database.
		adHocWpts = null;
	}

	public void resetListingState() {
		cacheLogsState = null;
		cacheMyLogsState = null;
		cacheWptsState = null;
		listingYPos = 0;
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	public void setSelectedCount(int selectedCount) {
		this.selectedCount = selectedCount;
	}

	public int getFoundCount() {
		return foundCount;
	}

	public void setFoundCount(int foundCount) {
		this.foundCount = foundCount;
	}

	public int getPendingLogsCount() {
		return pendingLogsCount;
	}

	public void setPendingLogsCount(int pendingLogsCount) {
		this.pendingLogsCount = pendingLogsCount;
	}

	public void setCacheLimits(int cacheLimit, int cacheLimitMin, int liteCacheLimit, int liteCacheLimitMin) {
		this.cacheLimit = cacheLimit;
		this.cacheLimitMin = cacheLimitMin;
		this.liteCacheLimit = liteCacheLimit;
		this.liteCacheLimitMin = liteCacheLimitMin;
	}

	public void setCacheLimit(int cacheLimit) {
		this.cacheLimit = cacheLimit;
	}

	public void setCacheLimitMin(int cacheLimitMin) {
		this.cacheLimitMin = cacheLimitMin;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setNeedReload(boolean needReload) {
		this.needReload = needReload;
	}

	public boolean isNeedReload() {
		return needReload;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
