/*
 * Holds one trackable log entry and moves it between a database cursor row, a JSON log object from
 * the newer web API, and request bodies for the newer or older logging endpoint. The constructors
 * fill the public fields. save and delete pass the object to the shared database adapter. Both
 * send methods build their body from the same fields and judge success by reading the global
 * status code right after checking the response.
 */
package cz.prileno.data;

import android.database.Cursor;

import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GcLiveApi;
import cz.prileno.utils.GcLiveApiNew;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.JSONFunctions;
import cz.prileno.utils.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackableLog {

	public String tbid = null;
	public String cacheid = null;
	public String cacheName = null;
	public int date = 0;
	public String tracking = null;
	/**
	 * Defaults to the last type that save() stored, so a new log starts with the type used most
	 * recently.
	 */
	public String type = PreferenceHelper.getInstance().getLastTbLog();
	public String finder = "";
	
	public String text = "";
	public int gs_logid = 0;
	
	public TrackableLog() {	}
	
	/**
	 * Reads cursor columns 1 to 7 and 9 by position and skips columns 0 and 8, so the query that
	 * produced the cursor must keep this column order.
	 */
	public TrackableLog(Cursor c) {
		this.tbid = c.getString(1);
		this.cacheid = c.getString(2);
		this.date = c.getInt(3);
		this.type = c.getString(4);
		this.finder = c.getString(5);
		this.text = c.getString(6);
		this.gs_logid = c.getInt(7);
		this.cacheName = c.getString(9);
	}
	
	public TrackableLog(JSONObject logX, String tbid) {
		this.tbid = tbid;
		try { 
			this.cacheid = FormatUtils.nl(logX.getString("geocacheCode")); 
		} catch (JSONException e) { this.cacheid = null; }
		try { 
			this.cacheName = FormatUtils.nl(logX.getString("geocacheName")); 
		} catch (JSONException e) { this.cacheName = null; }
		
		try {
			// Any parse failure, not only a missing key, leaves the date at 0.
			this.date = (new GgDate(JSONFunctions.parseDateYMD(logX.getString("loggedDate")))).getDate();
		} catch (Exception e) { this.date = 0; }
		
		try {
			JSONObject type = logX.getJSONObject("trackableLogType");
			if (type != null)
				this.type = type.getString("name");
		} catch (JSONException e) { this.type = null; }
		
		// The owner code is kept first so the username lookup below can use it when the owner
		// object carries no username.
		try { this.finder = logX.getString("ownerCode"); } 
		catch (JSONException e) { this.finder = null; }
		
		// Without an "owner" object the exception is ignored and finder keeps the owner code.
		try {
			JSONObject finder = logX.getJSONObject("owner");
			if (finder != null) {
				String finden = FormatUtils.nl(finder.getString("username"));
				if (finden != null) this.finder = finden;
				else {
					// no username in the log, look it up by the owner code
					finder = JSONFunctions.getJSONfromURL(GcLiveApiNew.baseURL + "users/" + this.finder + "?fields=username");
					try { this.finder = finder.getString("username"); } 
					catch (JSONException e) { this.finder = null; }
				}
			}
		}
		catch (JSONException e) {  }

		try { this.text = logX.getString("text"); } 
		catch (JSONException e) { this.text = null; }
		
		// getInt fails on a value that is not numeric, and the id then falls back to 0.
		try { this.gs_logid = logX.getInt("referencecode"); } 
		catch (JSONException e) { this.gs_logid = 0; }
		
	}
	
	/**
	 * Maps an English log type name to its numeric id. Any unrecognised name gets 4, the same id
	 * as "Write note".
	 */
	public static int getLogType(String type) {
		if (type.equals("Write note")) return 4;
		if (type.equals("Retrieve It from a Cache")) return 13;
		if (type.equals("Dropped Off")) return 14;
		if (type.equals("Mark Missing")) return 16;
		if (type.equals("Grab It (Not from a Cache)")) return 19;
		if (type.equals("Discovered It")) return 48;
		if (type.equals("Move To Collection")) return 69;
		if (type.equals("Move To Inventory")) return 70;
		if (type.equals("Visited")) return 75;
		return 4;
	}
	
	public int getLogType() {
		return getLogType(this.type);
	}
	
	public String getIcon() {
		// For example, "Dropped Off" maps to 14 and gives "icon_log_14", and an unknown type gives
		// "icon_log_04".
		return String.format("icon_log_%02d", getLogType());
	}
	
	public void save() {
		// Without a trackable id nothing is stored and the last-used type is not updated.
		if ((this.tbid == null) || (this.tbid.length() == 0)) return;
		GgDbAdapter db = GgDbAdapter.getInstance();
		if (db.open() != null) {
			db.saveTbLog(this);
			db.close();
			// The type is remembered only when the database actually opened.
			PreferenceHelper.getInstance().setLastTbLog(this.type);
		}
	}
	
	public boolean sendNew() {
		boolean ok = true;
		GgDate gdate = null;
		try { gdate = new GgDate(this.date); }
		catch (Exception e) { gdate = new GgDate(); }
		
		TimeZone lTZ = TimeZone.getDefault();
		TimeZone uTZ = TimeZone.getTimeZone("UTC");
		
		// The log time is noon shifted by the correction preference, so a correction of -2 gives
		// 10:00 local time.
		int hour = PreferenceHelper.getInstance().getLogTimeCorrection("pref_api_time_corr") + 12;
		
		Calendar calendar = Calendar.getInstance(lTZ);
		java.util.Date gcDate = new java.util.Date(gdate.getYear() - 1900, gdate.getMonth() - 1, gdate.getDay(), hour, 0);
		calendar.setTime(gcDate);
		boolean ldst = uTZ.inDaylightTime(calendar.getTime());
		long offset = lTZ.getOffset(calendar.getTimeInMillis());
		long uTC = uTZ.getOffset(calendar.getTimeInMillis());
		if (ldst) uTC += uTZ.getDSTSavings();
		
		long calTime = calendar.getTimeInMillis();
		
		// Adding the local offset keeps the local wall-clock time when the instant is formatted in
		// UTC. For example, in UTC+2, noon local is 10:00 UTC, and adding 2 h makes it read 12:00.
		long tdate = calTime + offset - uTC;
		
		SimpleDateFormat gformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		gformatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String gdates = gformatter.format(tdate);
		
		JSONObject logObj = new JSONObject();
		JSONObject typeObj = null;
		try {
			logObj.put("geocacheCode", cacheid);
			logObj.put("trackingNumber", tracking);
			typeObj = new JSONObject();
			typeObj.put("id", getLogType(type));
			logObj.put("trackableLogType", typeObj);
			logObj.put("loggedDate", gdates);
			logObj.put("text", text);
		} catch (JSONException e1) { }

		JSONObject resp = JSONFunctions.postJSONtoURL(GcLiveApiNew.createTrackableLogURL, logObj);
		JSONFunctions.checkJSONStatusNew(resp);
		// Any positive global status code counts as failure.
		if (GlobalDataManager.getInstance().getStatusCode() > 0) ok = false;
		return ok;
	}
	
	public boolean sendOld() {
		
		boolean ok = true;
		
		String tok = PreferenceHelper.getInstance().getAccessToken();

		GgDate gdate = null;
		try { gdate = new GgDate(this.date); }
		catch (Exception e) { gdate = new GgDate(); }
		
		TimeZone lTZ = TimeZone.getDefault();
		TimeZone uTZ = TimeZone.getTimeZone("UTC");
		
		int hour = PreferenceHelper.getInstance().getLogTimeCorrection("pref_api_time_corr") + 12;
		
		Calendar calendar = Calendar.getInstance(lTZ);
		java.util.Date gcDate = new java.util.Date(gdate.getYear() - 1900, gdate.getMonth() - 1, gdate.getDay(), hour, 0);
		calendar.setTime(gcDate);
		boolean ldst = uTZ.inDaylightTime(calendar.getTime());
		long offset = lTZ.getOffset(calendar.getTimeInMillis());
		long uTC = uTZ.getOffset(calendar.getTimeInMillis());
		if (ldst) uTC += uTZ.getDSTSavings();
		
		long calTime = calendar.getTimeInMillis();
		
		long tdate = calTime + offset - uTC;

		JSONObject logObj = new JSONObject();
		try {
			logObj.put("AccessToken", tok);
			logObj.put("CacheCode", cacheid);
			logObj.put("TrackingNumber", tracking);
			logObj.put("LogType", getLogType(type));
			// Uses the same shifted milliseconds, wrapped in the "/Date(...)/" form instead of a
			// formatted string.
			logObj.put("UTCDateLogged", "/Date(" + tdate + ")/");
			logObj.put("Note", text);
		} catch (JSONException e1) { }

		JSONObject resp = JSONFunctions.postJSONtoURL(GcLiveApi.createTrackableLogURL, logObj);
		JSONFunctions.checkJSONStatus(resp);
		if (GlobalDataManager.getInstance().getStatusCode() > 0) ok = false;
		return ok;
	}

	/**
	 * Returns the count reported by the adapter, or 0 when the database cannot be opened.
	 */
	public int delete(boolean deletegp) {
		
		int dels = 0;
		
		GgDbAdapter db = GgDbAdapter.getInstance();
		if (db.open() != null) {
			dels = db.deleteTbLog(this);
			db.close();
		}
		return dels;
	}

}
