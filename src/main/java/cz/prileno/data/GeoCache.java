/*
 * Models one cache and moves it between three forms: the remote API's JSON (parseJsonNew),
 * database cursors (the Cursor constructor plus loadWpts, loadLogs, loadTags and loadListing), and
 * GPX text (writeGPX). Waypoints, logs and tags are kept in lists that the loaders create when
 * needed. The hasFinal flag is set while waypoints load, and getLat/getLon read it to report a
 * Final waypoint's position when the move-to-final preference is on. save merges this object with
 * any stored cache of the same code, so the stored note, variables, found date and coordinates
 * fill in what this one lacks. The smaller save and set methods each open the shared GgDbAdapter,
 * write one field or tag, and close it again.
 */
package cz.prileno.data;

import android.database.Cursor;
import android.graphics.Color;
import android.util.Pair;

import cz.prileno.R;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.ImDbAdapter;
import cz.prileno.utils.JSONFunctions;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoCache extends GeoPoint {

	public boolean loadLive = false;

	/**
	 * These two values together mark the reference waypoint that loadWpts adds at the posted
	 * coordinates. writeGPX skips a waypoint only when both its prefix and its name match.
	 */
	private static final String ORIGINAL_LOCATION_PREFIX = "OL";
	private static final String ORIGINAL_LOCATION_NAME = "Original Location";
	/**
	 * save treats a dateFound equal to this value like 0, so a stored found date replaces it.
	 */
	private static final int DUMMY_DATE = 20000101;

	/**
	 * Tri-state values for hasAttachment. UNKNOWN means the attachment folder has not been checked
	 * yet.
	 */
	public static final int UNKNOWN = -1;
	public static final int NO = 0;
	public static final int YES = 1;

	/**
	 * save always overwrites this with the stored cache's hash when a stored cache exists.
	 */
	public long listingHash;
	public int listingDateUpdate;
	/**
	 * saveNote writes only while this is true.
	 */
	public boolean noteChanged = false;

	public boolean isWatched = false;

	/**
	 * Starts true and is cleared by parseJsonNew when either description is present. save passes
	 * it to updateCache.
	 */
	private boolean isLite = true;
	public int timeFound;
	/**
	 * Set when a Final-type waypoint with nonzero coordinates is loaded, or when the API gives
	 * corrected coordinates. getLat, getLon, isPhysical and the icon lookups read it.
	 */
	private boolean hasFinal = false;

	/**
	 * variables holds the text that parseComment cuts out of the note between <! and !> (or <? and
	 * ?>). saveNote and writeGPX append it back in the <!...!> form.
	 */
	public String longDescr, state, country, hint, variables, note;
	public int dateHidden;
	public boolean longDescrIsHTML;

	public ArrayList<Waypoint> wpts;
	public ArrayList<GeoLog> logs;
	/**
	 * Category/value pairs. A category may occur more than once, which is why getTags collects
	 * every value for it.
	 */
	public ArrayList<Pair<String, String>> tags;
	public int gs_cacheid, gs_ownerid;

	private int hasAttachment = UNKNOWN;

	public static final String TAG_WATCH = "watch";
	public static final String TAG_WATCH_VAL = "true";
	public static final String TAG_MARKER = "star";
	public static final String TAG_MARKER_VAL = "<img src=\"../../../script/stars/star.gif\" />";
	public static final String TAG_ATTRIBUTE = "attribute";
	public static final String TAG_PMO = "PMO";
	public static final String TAG_IMAGES = "gcimage";
	public static final String TAG_FAVORITES = "favorites";

	/**
	 * Leaves every list null. loadWpts, loadLogs, loadTags, addWpt and getTag create the list they
	 * need.
	 */
	public GeoCache(){

	}

	public GeoCache(JSONObject json){
		parseJsonNew(json);
	}
	
	/**
	 * Reads a row by fixed column positions, so the query behind the cursor must keep this column
	 * order. Columns 11, 13 and 15 are not read. The cursor must already be positioned on a row.
	 */
	public GeoCache(Cursor c){
 		key = c.getInt(0);
 		code = c.getString(1);
		guid = c.getString(2);
		setLat(c.getDouble(3));
		setLon(c.getDouble(4));
 		name = c.getString(5);
		owner = c.getString(6);
		type = c.getString(7);
		size = c.getString(8);
 		diff = c.getDouble(9);
		terr = c.getDouble(10);
		status = c.getInt(12);
		dateHidden = c.getInt(14);
		
		note = c.getString(17); //can be null
		if (note != null) {
			// parseComment splits the stored variables out of the note. noteChanged is then forced
			// to false so that saveNote does not write back the row just read.
			parseComment();
			noteChanged = false;
		}
		
 		dateUpdate = c.getInt(16);
		timeFound = c.getInt(18);
		dateFound = c.getInt(19);
 		
		country = c.getString(20);
		state = c.getString(21);
		gs_cacheid = c.getInt(22);
		gs_ownerid = c.getInt(23);
	}
	
	/**
	 * Maps the API status text to the stored code, CS_OTHER for anything else, including null.
	 */
	public static int translateStatus(String status){
		if ("Active".equals(status)) return CS_ACTIVE;
		if ("Disabled".equals(status)) return CS_DISABLED;
		if ("Archived".equals(status)) return CS_ARCHIVED;
		return CS_OTHER;
	}
	
	/**
	 * Each field is read in its own try block, so a missing or mistyped key only clears that field
	 * (to null, 0 or a default) and parsing continues. code is read first because waypoints and
	 * logs copy it. The description clean-up at the end runs after tags, waypoints and logs are
	 * added.
	 */
	private void parseJsonNew(JSONObject json) {
		try {
			code = json.getString("referenceCode");
		} catch (JSONException e) {
			code = null;
		}
		try {
			name = json.getString("name");
		} catch (JSONException e) {
			name = null;
		}
		try {
			owner = json.getString("ownerAlias");
		} catch (JSONException e) {
			owner = null;
		}
		try {
			JSONObject o =json.getJSONObject("geocacheSize");
			if (o != null) {
				size = o.getString("name");
			}
		} catch (JSONException e) {
			size = null;
		}
		try {
			// Difficulty and terrain share one block, so a missing terrain also zeroes a
			// difficulty that was already read.
			diff = json.getDouble("difficulty");
			terr = json.getDouble("terrain");
		} catch (JSONException e) {
			diff = terr = 0.0;
		}
		try {
			JSONObject o =json.getJSONObject("geocacheType");
			if (o != null) {
				type = o.getString("name");
			}
		} catch (JSONException e) {
			type = null;
		}
		try {
			String s = json.getString("placedDate");
			dateHidden = new GgDate(JSONFunctions.parseDateYMD(s)).getDate();
		} catch (Exception e) {
			dateHidden = 0;
		}
		try {
			hint = FormatUtils.nl(json.getString("hints"));
		} catch (JSONException e) {
			hint = null;
		}
		try {
			shortDescr = FormatUtils.nl(json.getString("shortDescription"));
			// Both descriptions take their HTML flag from the same containsHtml key. If that key
			// is missing, the description just read is cleared to null.
			shortDescrIsHTML = json.getBoolean("containsHtml");
		} catch (JSONException e) {
			shortDescr = null;
		}
		try {
			longDescr = FormatUtils.nl(json.getString("longDescription"));
			longDescrIsHTML = json.getBoolean("containsHtml");
		} catch (JSONException e) {
			longDescr = null;
		}
		try {
			JSONObject location = json.getJSONObject("postedCoordinates");
			setLat(location.getDouble("latitude"));
			setLon(location.getDouble("longitude"));
		} catch (JSONException e) {
			setLat(0.0);
			setLon(0.0);
		}
		try {
			// A missing status counts as active. Unrecognized status text becomes CS_OTHER through
			// translateStatus.
			status = translateStatus(json.getString("status"));
		} catch (JSONException e) {
			status = CS_ACTIVE;
		}

		// userData

		JSONObject user;
		try {
			// Without userData the note becomes null, while dateFound and the
			// corrected-coordinates waypoint are left untouched.
			user = json.getJSONObject("userData");
		} catch (JSONException e) {
			note = null;
			user = null;
		}

		if (user != null) {

			try {
				note = FormatUtils.nl(user.getString("note"));
			} catch (JSONException e) {
				note = null;
			}

			try {
				String s = user.getString("foundDate");
				dateFound = new GgDate(JSONFunctions.parseDateYMD(s)).getDate();
			} catch (Exception e) {
				dateFound = 0;
			}

			// Created here so that the corrected-coordinates waypoint goes in before the
			// additional waypoints added below.
			if(wpts == null) wpts = new ArrayList<Waypoint>();

			try {
				JSONObject coords = user.getJSONObject("correctedCoordinates");
				double lat = coords.getDouble("latitude");
				double lon = coords.getDouble("longitude");
				// Corrected coordinates count as absent only when both are zero. Example: lat 50.1
				// with lon 0.0 still adds a CC waypoint and sets hasFinal.
				if (lat != 0.0 || lon != 0.0) {
					Waypoint wpt = new Waypoint();
					wpt.prefix = "CC";
					wpt.code = code;
					wpt.setLat(lat);
					wpt.setLon(lon);
					wpts.add(wpt);
					hasFinal = true;
				}
			} catch (JSONException e) {}
			
		}
		
		try {
			// A missing location object leaves country and state as they were. Most other missing
			// fields are cleared instead.
			JSONObject loc = json.getJSONObject("location");
			try {
				country = FormatUtils.nl(loc.getString("country"));
			} catch (JSONException e) {
				country = null;
			}
			try {
				state = FormatUtils.nl(loc.getString("state"));
			} catch (JSONException e) {
				state = null;
			}
			
		} catch (JSONException e) {
		}

		// Stamped with the time of parsing, not with any date from the JSON.
		dateUpdate = GgDate.now();

		if(tags == null) tags = new ArrayList<Pair<String, String>>();
		
		//add attributes
		try {
			// Each attribute becomes an "attribute" tag of the form name-yes or name-no. A
			// malformed entry ends the loop, and entries added before it remain.
			JSONArray attributesArray = json.getJSONArray("attributes");
			if (attributesArray != null) {
				for (int i = 0; i < attributesArray.length(); i++) {
					JSONObject attribute = attributesArray.getJSONObject(i);
					if (attribute != null) {
						tags.add(new Pair<String, String>(TAG_ATTRIBUTE, 
								GeoAttribute.attrIdToString(attribute.getInt("id")) 
								+ "-" + (attribute.getBoolean("isOn") ? "yes" : "no")));
					}
				}
			}
		} catch (JSONException e) {}

		//add premium member tag
		try {
			final boolean isPremium = json.getBoolean("isPremiumOnly");
			if (isPremium) tags.add(new Pair<String, String>(TAG_PMO, "X"));
		} catch (JSONException e) {}

		//add favorites tag
		try {
			// A favorites tag is added whenever this value can be read as a string, including a
			// count of 0.
			final String favorites = json.getString("favoritePoints");
			tags.add(new Pair<String, String>(TAG_FAVORITES, favorites));
		} catch (JSONException e) {}

		//add images
		try {
			JSONArray imagesArray = json.getJSONArray("images");
			if (imagesArray != null) {
				for (int i = 0; i < imagesArray.length(); i++) {
					JSONObject image = imagesArray.getJSONObject(i);
					if (image != null) {
						String desc = image.getString("description");
						String url = image.getString("url");
						// An empty description falls back to the word "image". An entry that lacks
						// description or url ends the loop.
						if (desc == null || desc.length() == 0) desc = "image";
						tags.add(new Pair<String, String>(TAG_IMAGES, "<a href=\"" + url + "\">" + desc + "</a>"));
					}
				}
			}
		} catch (JSONException e) {}

		//load wpts
		if(wpts == null) wpts = new ArrayList<Waypoint>();
		try {
			JSONArray additionalArray = json.getJSONArray("additionalWaypoints");
			if (additionalArray != null) {

				for (int i = 0; i < additionalArray.length(); i++) {
					JSONObject additional = additionalArray.getJSONObject(i);
					if (additional != null) {
						Waypoint wpt = new Waypoint(additional);
						wpt.code = code;
						wpts.add(wpt);
						// Only Final-type waypoints with both coordinates nonzero set hasFinal,
						// which matches the test in getLat and getLon.
						if (wpt.type.startsWith("Final") && wpt.getLat() != 0.0 && wpt.getLon() != 0.0) hasFinal = true;
					}
				}
			}
		} catch (JSONException e) {}

		//load logs
		if(logs == null) logs = new ArrayList<GeoLog>();
		try {
			JSONArray logsArray = json.getJSONArray("geocacheLogs");
			if (logsArray != null) {
				for (int i = 0; i < logsArray.length(); i++) {
					JSONObject log = logsArray.getJSONObject(i);
					if (log != null) {
						GeoLog l = new GeoLog(log, code);
						// addLog drops any log that compares equal to one already held. A
						// found-type log by the configured nickname overrides the dateFound from
						// userData, and with several such logs the last one in array order wins.
						addLog(l);
						if (PreferenceHelper.getInstance().getNickname().equals(l.finder)
								&& l.isFoundType()) dateFound = l.date;
					}
				}
				Collections.sort(logs);
			}
		} catch (JSONException e) {}

		// Plain-text CRLFs become <br/>. HTML CRLFs become spaces. Example: an HTML description of
		// exactly CRLF becomes " " and then null, while the same plain-text one becomes "<br/>"
		// and is kept. isLite is cleared even when the description ends up null.
		if (shortDescr != null) {
			if (!shortDescrIsHTML)
				shortDescr = shortDescr.replace("\r\n", "<br/>");
			shortDescr = shortDescr.replace("\r\n", " ");
			if (shortDescr.equals(" ")) shortDescr = null;
			isLite = false;
		}
		if (longDescr != null) {
			if (!longDescrIsHTML)
				this.longDescr = this.longDescr.replace("\r\n", "<br/>");
			this.longDescr = this.longDescr.replace("\r\n", " ");
			if (this.longDescr.equals(" ")) this.longDescr = null;
			isLite = false;
		}

	}

	/**
	 * Needs a non-null note. Text between <! and !> moves into variables, and the note is cut at
	 * <!, which also drops anything after !>. The <? ?> form is then checked on what remains and,
	 * if found, replaces variables. Example: "abc<!x=1!>" gives note "abc" and variables "x=1".
	 */
	public void parseComment() {
		int f1 = note.indexOf("<!");
		int t1 = note.indexOf("!>");
		if (f1 > -1 && t1 > -1) {
			variables = note.substring(f1 + 2, t1);
			note = note.substring(0, f1);
		}

		int f2 = note.indexOf("<?");
		int t2 = note.indexOf("?>");
		if (f2 > -1 && t2 > -1) {
			variables = note.substring(f2 + 2, t2);
			note = note.substring(0, f2);
		}
	}

	/**
	 * The cursor must be on its first row and hold at least one row, because the do-while reads
	 * before it moves. Existing waypoints are discarded.
	 */
	public void loadWpts(Cursor cur) {
		if (wpts == null) wpts = new ArrayList<Waypoint>();
		else wpts.clear();
		do {
			Waypoint wpt = new Waypoint(cur);
			if (!hasFinal && wpt.type.startsWith("Final") && wpt.getLat() != 0.0 && wpt.getLon() != 0.0) {
				hasFinal = true;

				// create reference point to original location
				if (!code.equals("GC0") && PreferenceHelper.getInstance().getMoveToFinal()) {
					Waypoint original = new Waypoint();
					original.doNotSave = true;
					original.status = status;
					original.type = "Reference Point";
					original.prefix = GeoCache.ORIGINAL_LOCATION_PREFIX;
					original.code = code;
					original.name = ORIGINAL_LOCATION_NAME;
					original.parentName = name;
					original.setLat(getLat());
					original.setLon(getLon());
					wpts.add(original);
				}
			}
			// Every loaded waypoint takes the cache's status.
			wpt.status = status;
			wpts.add(wpt);

		} while(cur.moveToNext());
	}

	/**
	 * Keeps only the logs that deleteLogs retains, then merges in the cursor's logs.
	 */
	public void loadLogs(Cursor curLogs) {
		loadLogs(curLogs, true);
	}

	/**
	 * The cursor must be on its first row with at least one row. With delete false, the cursor's
	 * logs are merged into the current list. Duplicates (compareTo equal to 0) are dropped in both
	 * cases.
	 */
	public void loadLogs(Cursor curLogs, boolean delete) {
		if (logs == null) logs = new ArrayList<GeoLog>();
		else if(delete) deleteLogs();
		do {
			GeoLog log = new GeoLog(curLogs);
			addLog(log);
		} while (curLogs.moveToNext());
		Collections.sort(logs);
	}

	/**
	 * logs must be non-null. The duplicate check is a linear scan, so adding n logs costs O(n²)
	 * comparisons.
	 */
	public void addLog(GeoLog addLog) {
		boolean dup = false;
		for (GeoLog log : logs) {
			if (log.compareTo(addLog) == 0) dup = true;
		}
		if (!dup) logs.add(addLog);
	}
	
	public void deleteAllLogs() {
		logs.clear();
	}
	
	/**
	 * A log survives if it is the user's own and keep-own is on, if its finder is in the friends
	 * list, or if keep-important is on and it is an important type. Example: with keep-own off, a
	 * friend's log still stays. The list object is refilled in place rather than replaced.
	 */
	public void deleteLogs() {
		if (logs == null) return;
		
		ArrayList<GeoLog> remainingLogs = new ArrayList<GeoLog>();
		final String myNick = PreferenceHelper.getInstance().getNickname();
		final boolean saveMy = PreferenceHelper.getInstance().getLogKeepMy();
		final boolean saveImp = PreferenceHelper.getInstance().getLogKeepImp();
		final List<String> friends = PreferenceHelper.getInstance().getLogKeepFriens();
		for (GeoLog log : logs) {
			boolean remain = (log.finder.equals(myNick) && saveMy) || friends.contains(log.finder);
			remain = (saveImp && log.isImportantType()) || remain;
			if (remain) remainingLogs.add(log);
		}

		logs.clear();
		logs.addAll(remainingLogs);
	}
		
	/**
	 * Cursor column 0 is the category and column 1 the value; the cursor must be on a first row.
	 * isWatched is set only when the first watch value equals "true", ignoring case, and this
	 * method never clears it. marker is taken from the first non-empty star value.
	 */
	public void loadTags(Cursor curTags) {
		if (tags == null) tags = new ArrayList<Pair<String, String>>();
		else tags.clear();
		do {
			tags.add(new Pair<String, String>(curTags.getString(0), curTags.getString(1)));
		} while (curTags.moveToNext());
		
		String[] watch = getTags(TAG_WATCH);
		if (watch != null && TAG_WATCH_VAL.equalsIgnoreCase(watch[0])) {
			isWatched = true;
		}

		String[] mark = getTags(TAG_MARKER);
		if (mark != null && mark[0].length() != 0) {
			marker = getMarkerColor(mark[0]);
		}
	}

	/**
	 * Column 6 is the hint; columns 2/3 and 4/5 are the short and long description blobs with
	 * their HTML flags.
	 */
	public void loadListing(Cursor curList) {
		hint = curList.getString(6);
		if (hint != null)
			hint = hint.replace("\n", "\r\n").replace("\r\r", "\r").replace("<br>", "\r\n");

		// The descriptions are inflated whole, however far below their size they compress.
		byte[] shortDescBlob = curList.getBlob(2);
		if (shortDescBlob != null) {
			shortDescr = GgDbAdapter.inflate(shortDescBlob);
			shortDescrIsHTML = curList.getInt(3) == 1;
		}

		byte[] longDescBlob = curList.getBlob(4);

		if (longDescBlob != null) {
			longDescr = GgDbAdapter.inflate(longDescBlob);
			longDescrIsHTML = curList.getInt(5) == 1;
		}
		
		try {
			// These columns are looked up by name. If either lookup or read throws, the exception
			// is swallowed, so listingHash may already be updated when dtupdate2 fails.
			listingHash = curList.getLong(curList.getColumnIndex("hash"));
			listingDateUpdate = curList.getInt(curList.getColumnIndex("dtupdate2"));
		} catch (Exception e) {
		}

		// Uses the same CRLF handling as parseJsonNew, but a result of a single space is not
		// cleared and isLite is left unchanged.
		if (shortDescr != null) {
			if (!shortDescrIsHTML) shortDescr = shortDescr.replace("\r\n", "<br/>");
			shortDescr = shortDescr.replace("\r\n", " ");
		}
		if (longDescr != null) {
			if (!longDescrIsHTML) longDescr = longDescr.replace("\r\n", "<br/>");
			longDescr = longDescr.replace("\r\n", " ");
		}
	}

	/**
	 * Returns 0 untouched if the database cannot be opened. The transaction is marked successful
	 * only for a positive result: 1 for an insert, 2 for an update.
	 */
	public synchronized int save() {
		GgDbAdapter db =  GgDbAdapter.getInstance();
		int result = 0;
		if (db.open() != null) {
			db.beginGgTransaction();
			result  = save(db);
			if (result > 0) db.setGgTransactionSuccessful();
			db.endGgTransaction();
			db.close();
		}
		return result;
	}

	/**
	 * Looks up the stored cache by code. If there is none, the cache is inserted and the method
	 * returns 1 or 0. Otherwise gaps in this object are filled from the stored copy before
	 * updating.
	 */
	public synchronized int save(GgDbAdapter db) {		
		log("save "+code);
		GeoCache oldCache = db.readCache(code, false);	
		log("readCache end");
		if (oldCache == null) {
			log("saveCache");
			return db.saveCache(this) ? 1 : 0;
		}
		
		key = oldCache.key;
		// A null note takes the stored one. If the stored note already starts with this note plus
		// a newline, the stored note is kept. Otherwise a different stored note is appended.
		// Examples: "a" with stored "a\nb" stays "a\nb"; "c" with stored "a\nb" becomes "c\na\nb".
		if (note == null && oldCache.note != null) { // import comment
			note = oldCache.note;
		} else if (note != null && oldCache.note != null && oldCache.note.length() > 0) { // conflating comment data
			if (oldCache.note.startsWith(note + "\n")) {
				note = oldCache.note;
			} else if (!note.equals(oldCache.note)) {
				note = note + "\n" + oldCache.note;
			}
		}
		if (variables == null && oldCache.variables != null) {
			// import variables
			variables = oldCache.variables;
		}
		if ((dateFound == 0 || dateFound == DUMMY_DATE) && oldCache.dateFound > 0) {
			 // import dtFound if not found by API
			dateFound = oldCache.dateFound;
		}
		if (timeFound == 0 && oldCache.timeFound > 0) {
			timeFound = oldCache.timeFound;
		}
		// A zero latitude or longitude counts as missing, and each axis is checked on its own. The
		// checks go through getLat/getLon, which may report a Final waypoint when move-to-final is
		// on.
		if (getLat() == 0) {
			setLat(oldCache.getLat());
		}
		if (getLon() == 0) {
			setLon(oldCache.getLon());
		}
		listingHash = oldCache.listingHash;
		log("updateCache");
		return db.updateCache(this, isLite) ? 2 : 0;
	}

	/**
	 * The all flag is passed to deleteCache. Files are removed only after the database delete
	 * reports success.
	 */
	public boolean delete(boolean all) {
		GgDbAdapter db =  GgDbAdapter.getInstance();
		boolean success = false;
		if (db.open() != null) {
			success  = db.deleteCache(this, all);
			db.close();
		}
		if (success) {
			deleteFiles();
		}
		return success;
	}

	/**
	 * Returns the number of files it called delete on, whether or not the delete worked, plus the
	 * count from removeCacheImages. Offline files match by the code followed by anything. Example:
	 * for GC123, both GC123.htm and GC1234.htm match.
	 */
	public int deleteFiles() {
		int num = 0;

		File attach = new File(PreferenceHelper.getInstance().getCacheFolder(code, "/attach"));
		if (attach.exists()) {
			File[] attachments = attach.listFiles();
			for (File f : attachments) {
				f.delete();
				num++;
			}
		}

		File offDir = new File(PreferenceHelper.getInstance().getCacheFolder(code, "/offline/inc"));
		if (offDir.exists()) {
			for (File f : offDir.listFiles()) {
				if (f.getName().matches(code + ".*")) {
					f.delete();
					num++;
				}
			}
		}

		ImDbAdapter db =  new ImDbAdapter();
		if (db.open() != null) {
			num += db.removeCacheImages(code);
			db.close();
		}

		return num;
	}

	/**
	 * Writes the note with the variables appended in <!...!> form, the reverse of parseComment.
	 * dateUpdate changes only in memory, and noteChanged is not cleared here.
	 */
	public void saveNote() {
        if (noteChanged) {
            dateUpdate = GgDate.now();
			GgDbAdapter db = GgDbAdapter.getInstance();
			if (db.open() != null) {
				if (variables == null || variables.length() == 0) {
					db.saveNote(code, note);
				} else {
					if (note == null) {
						db.saveNote(code, "<!" + variables + "!>");
					} else {
						db.saveNote(code, note + "<!" + variables + "!>");
					}
				}
				db.close();
			}
		}
	}

	public void saveStatus() {
		// dateUpdate changes in memory before the open, even if the open then fails.
		dateUpdate = GgDate.now();
		GgDbAdapter db =  GgDbAdapter.getInstance();
		if (db.open() != null) {
			db.saveStatus(code, name, status);
			db.close();
		}
	}

	public void saveDtfound(int date, int time) {
		// The fields change first, so they hold the new date and time even when the database
		// cannot be opened.
		dateFound = date;
		timeFound = time;

		dateUpdate = GgDate.now();
		GgDbAdapter db =  GgDbAdapter.getInstance();
		if (db.open() != null) {
			db.saveDtFound(code, date, time);
			db.close();
		}
	}
	
	public void setWatch(boolean flag) {
		setTag(flag, TAG_WATCH, TAG_WATCH_VAL);
		// Set even when the tag write could not open the database.
		isWatched = flag;
	}
	
	/**
	 * Clearing sets marker to 0. Setting uses the color that getMarkerColor gives for the fixed
	 * star markup.
	 */
	public void setMarker(boolean flag) {
		setTag(flag, TAG_MARKER, TAG_MARKER_VAL);
		if (flag) {
			marker = getMarkerColor(TAG_MARKER_VAL);
		} else {
			marker = 0;
		}
	}
	
	/**
	 * Adding appends without looking for an existing identical pair. Removing matches by category
	 * only, takes the last pair of that category, ignores the tag argument and needs tags to be
	 * non-null. The pair's stored value is passed to deleteTag.
	 */
	public void setTag(boolean flag, String category, String tag) {
		if (flag) {
			Pair<String, String> t = new Pair<String, String>(category, tag);
			if (tags == null) {
				tags = new ArrayList<Pair<String, String>>();
			}
			tags.add(t);
			GgDbAdapter db = GgDbAdapter.getInstance();
			if (db.open() != null) {
				db.saveTag(code, t.first, t.second);
				db.close();
			}
		} else {
			Pair<String, String> tagToRemove = null;
			for(Pair<String, String> pair : tags) {
				if (pair.first.equals(category)) {
					tagToRemove  = pair;
				}
			}
			if (tagToRemove != null) {
				tags.remove(tagToRemove);
				GgDbAdapter db = GgDbAdapter.getInstance();
				if (db.open() != null) {
					db.deleteTag(code, tagToRemove.first, tagToRemove.second);
					db.close();
				}
			}
		}
	}
	
	@Override
	public boolean hasFinal() { return hasFinal; }
	@Override
	public boolean hasFinalOfNonSimpleType() {
		return hasFinal && !GeoCacheType.isSimple(type);
	}
	public boolean isLite() { return isLite; }
	public void setFinal(boolean isFinal) { hasFinal = isFinal; }
	public void setLite(boolean isLite) { this.isLite = isLite; }

	/**
	 * The result is cached in hasAttachment (UNKNOWN until checked). An empty attachment
	 * directory is deleted while checking.
	 */
	public boolean hasAttachment() {
		if (hasAttachment != UNKNOWN) return hasAttachment == YES;

		String attachDir = PreferenceHelper.getInstance().getCacheFolder(code, "/attach", false);
		File f = new File(attachDir);
		boolean exists = false;
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			// listFiles returns null on an I/O error. That case counts as empty, and the directory
			// delete is attempted.
			if (files != null && files.length > 0) exists = true;
			else f.delete();
		}
		if (exists) hasAttachment = YES;
		else hasAttachment = NO;
		return exists;
	}

	/**
	 * A cache of a non-physical type still counts as physical when move-to-final is on and a Final
	 * was found.
	 */
	@Override
	public boolean isPhysical() {
		return GeoCacheType.isPhysical(type) || (PreferenceHelper.getInstance().getMoveToFinal() && hasFinal);
	}
	
	/**
	 * With move-to-final on and hasFinal set, returns the first Final-type waypoint in list order
	 * whose coordinates are both nonzero. Otherwise returns the cache's own latitude.
	 */
	@Override
	public double getLat() {
		if (wpts != null && PreferenceHelper.getInstance().getMoveToFinal() && hasFinal) {
			for (Waypoint w : wpts) {
				if (w.type.startsWith("Final") && w.getLat() != 0.0 && w.getLon() != 0.0) {
					return w.getLat();
				}
			}
		}
		return super.getLat();
	}

	/**
	 * Uses the same search as getLat, so both axes come from the same waypoint.
	 */
	@Override
	public double getLon() {
		if (wpts != null && PreferenceHelper.getInstance().getMoveToFinal() && hasFinal) {
			for (Waypoint w : wpts) {
				if (w.type.startsWith("Final") && w.getLat() != 0.0 && w.getLon() != 0.0) {
					return w.getLon();
				}
			}
		}
		return super.getLon();
	}

	/**
	 * The checks run in this order: missing code or type, WM prefix, GS prefix, found smiley, own
	 * cache, type icon. GS types match on their first four lowercase letters; example: "Military
	 * bunker" gives the military icon.
	 */
	@Override
	public int getIcon(boolean disableSmiley) {
		if (code == null || type == null) {
			return R.drawable.ic_cache_dummy;
		} else if (code.startsWith("WM")) {
			return R.drawable.ic_waymark;
		} else if (code.startsWith("GS")) {
			String t= type.toLowerCase(Locale.US);
			if(t.startsWith("natu")) return R.drawable.ic_gs_natural32;
			if(t.startsWith("mili")) return R.drawable.ic_gs_military32;
			if(t.startsWith("tech")) return R.drawable.ic_gs_technical32;
			if(t.startsWith("civi")) return R.drawable.ic_gs_civil32;
			if(t.startsWith("hist")) return R.drawable.ic_gs_historical32;
			return R.drawable.ic_gs_gen32;
		} else {
			if (!disableSmiley && PreferenceHelper.getInstance().isUseSmiley() && dateFound != 0){
				return R.drawable.ic_cache_found;
			} else if (isOwn()) {
				return R.drawable.ic_cache_own;
			} else {				
				return GeoCacheType.getIcon(type, hasFinal);
			}
		}
	}
	
	/**
	 * Unlike getIcon, only a null code gives the dummy icon, and there is no found or own variant.
	 */
	@Override
	public int getBigIcon() {
		if (code == null) {
			return R.drawable.ic_cache64_dummy;
		} else if (code.startsWith("WM")) {
			return R.drawable.ic_waymark64;
		} else if (code.startsWith("GS")) {
			String t= type.toLowerCase(Locale.US);
			if(t.startsWith("natu")) return R.drawable.ic_gs_natural64;
			if(t.startsWith("mili")) return R.drawable.ic_gs_military64;
			if(t.startsWith("tech")) return R.drawable.ic_gs_technical64;
			if(t.startsWith("civi")) return R.drawable.ic_gs_civil64;
			if(t.startsWith("hist")) return R.drawable.ic_gs_historical64;
			return R.drawable.ic_gs_gen64;
		} else {
			return GeoCacheType.getBigIcon(type, hasFinal);
		}
	}

	@Override
	public int getTypeColor() {
		return GeoCacheType.getTypeColor(type);
	}
	
	public char getOneLetterType() {
		return GeoCacheType.getOneLetterType(type);
	}

	/**
	 * Any non-empty value gives the same fixed color. Null or empty gives 0, which setMarker uses
	 * for "no marker".
	 */
	public int getMarkerColor(String markerValue) {
		if (markerValue == null) return 0;

		if (markerValue.length() > 0) return 0xFFFF00FF;
		else return 0;
	}

	public int getNameColor() {
		// Found takes priority over own, then disabled, then archived.
		if (dateFound != 0) return Color.rgb(0, 128, 0);
		else if (isOwn()) return Color.rgb(128, 0, 128);	// own cache - Magenta
		else if (status == CS_DISABLED) return Color.rgb(128, 128, 128);// temporary disabled cache - Gray
		else if (status == CS_ARCHIVED) return Color.rgb(192, 0, 0); //archived cache - Red
		else {
			if (PreferenceHelper.getInstance().isLightTheme()) return Color.BLACK;
			else return Color.WHITE;
		}
	}
	
	public int getStatusText() {
		if (status == CS_DISABLED) return R.string.main_disabled;
		else if (status == CS_ARCHIVED) return R.string.main_archived;
		else return R.string._empty;
	}

	/**
	 * Counts the matches first to size the array, then fills it in list order. Returns null, not
	 * an empty array, when tags is null or nothing matches, so callers such as loadTags check for
	 * null before reading index 0.
	 */
	public String[] getTags(String tag) {
		if (tags == null) return null;
		int count = 0;
		for (Pair<String, String> t : tags) {
			if (t.first.equals(tag)) count++;
		}

		String[] tagRes = null;
		if (count > 0) {
			int ix = 0;
			tagRes = new String[count];
			for (Pair<String, String> t : tags) {
				if (t.first.equals(tag)) {
					tagRes[ix] = t.second;
					ix++;
				}
			}
		}
		return tagRes;
	}

	public boolean hasTag(String cat, String tagVal) {
		return hasTag(cat, tagVal, null);
	}

	/**
	 * When tags is not loaded, asks the database; it opens and closes its own adapter only if none
	 * was passed, and returns false if the open fails. With tags loaded, a null or empty tagVal
	 * matches any pair of category cat. A non-empty tagVal matches any pair with that value, in
	 * any category.
	 */
	public boolean hasTag(String cat, String tagVal, GgDbAdapter db) {
		boolean res = false;
		if (tags == null) {
			boolean close = false;
			if (db == null) {
				close = true;
				db = GgDbAdapter.getInstance(true);
				if (db.open() == null) return false;
			}
			res = db.hasTag(code, cat, tagVal);
			if (close) db.close();
		} else {
			for (Pair<String, String> tag : tags) {
				if (tag.first.equals(cat)) {
					if (tagVal == null || tagVal.length() == 0) {
						res = true;
					}
				}
				if (tagVal != null && tagVal.equals(tag.second)) {
					res = true;
				}
			}
		}
		return res;
	}

	public String getTag(String cat) {
		return getTag(cat, null);
	}

	/**
	 * Returns the first in-memory value for cat. Otherwise reads the value from the database and
	 * stores the pair in tags, even a null value, so the next call answers from memory. If the
	 * open fails, returns null and stores nothing.
	 */
	public String getTag(String cat, GgDbAdapter db) {
		if (tags != null) {
			for (Pair<String, String> tag : tags) {
				if (tag.first.equals(cat)) {
					return tag.second;
				}
			}
		}
		boolean close = false;
		if (db == null) {
			close = true;
			db = GgDbAdapter.getInstance(true);
			if (db.open() == null) return null;
		}
		String tag = db.getTag(code, cat);
		if (close) db.close();

		if (tags == null) tags = new ArrayList<Pair<String, String>>();
		tags.add(new Pair<String, String>(cat, tag));
		return tag;
	}

	public String getDateFound() { return GgDate.toString(dateFound); }
	public String getDateHidden() { return GgDate.toString(dateHidden); }
	public String getDateUpdate() { return GgDate.toString(dateUpdate); }

	/**
	 * Files are grouped by the code's last character, so code must be non-empty. Example: GC12AB
	 * gives <data>/offline/cache/B/GC12AB.htm.
	 */
	public String getGgListPath() {
		return PreferenceHelper.getInstance().getDataFolder() + "/offline/cache/" + code.charAt(code.length() - 1) + "/"
				+ code + ".htm";
	}

	public void addWpt(Waypoint wpt) {
		if (wpts == null) wpts = new ArrayList<Waypoint>();
		wpts.add(wpt);
	}

	/**
	 * wpts must exist and wptIx must be a valid index; otherwise the list throws.
	 */
	public void replaceWpt(int wptIx, Waypoint wpt) {
		wpts.set(wptIx, wpt);
	}

	/**
	 * Takes the largest numeric prefix, counting non-numeric ones as 0, adds one and pads to two
	 * digits. Example: "01", "CC", "07" give "08". With no numeric prefixes the result is "01",
	 * and past 99 it has three digits.
	 */
	public String createWptPrefix() {
		if (wpts == null) return "01";
		int maxPrefix = 0;
		for (Waypoint wpt : wpts) {
			int wptPrefix = 0;
			try {
				wptPrefix = Integer.parseInt(wpt.prefix);
			} catch (NumberFormatException e) {}
			if (wptPrefix > maxPrefix) maxPrefix = wptPrefix;
		}
		
		return String.format(Locale.US, "%02d", (maxPrefix + 1));
	}
	
	public boolean isPrefixUnique(int key, String prefix) {
		if (wpts == null) return true;
		for (Waypoint wpt : wpts) {
			// A waypoint with the given key is the one being edited, so it does not count as a
			// clash.
			if (wpt.prefix.equals(prefix) && wpt.key != key) return false;
		}
		return true;
	}

	/**
	 * Writes the cache as one GPX wpt element, then one element per child waypoint. The position
	 * comes from getLat/getLon, so under move-to-final the cache is placed at its Final. With
	 * extensions false, the cache details element is still written; only the extensions wrapper
	 * and its blocks are left out.
	 */
	public void writeGPX(PrintWriter pw, boolean extensions) {
		SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
		pw.println("<wpt " + "lat=\"" + getLat() + "\" lon=\"" + getLon()+ "\">");
		if (dateHidden > 0) {
			pw.println("<time>" + isoDate.format(GgDate.toJavaDate(dateHidden, 0)) + "</time>");
		}
		pw.println("<name>" + code + "</name>");
		pw.println("<desc>" + FormatUtils.cData(name + " by " + owner + "(" + diff + "/" + terr + ")") +"</desc>");
		pw.println("<url>http://www.geocaching.com/seek/cache_details.aspx?guid=" + guid + "</url>");
		pw.println("<urlname>" + FormatUtils.cData(name) + "</urlname>");
		if (dateFound > 0) {
			pw.println("<sym>Geocache Found</sym>");
		} else {
			pw.println("<sym>Geocache</sym>");
		}
		pw.println( "<type>Geocache|" + type + "</type>");
		if (extensions) pw.println("<extensions>");
		pw.println("<groundspeak:cache id=\"" + gs_cacheid + "\" available=\"" + (status == CS_DISABLED ? "False" : "True")
				+ "\" archived=\"" + (status == CS_ARCHIVED ? "True" : "False")
				+ "\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0/1\">");
		pw.println("<groundspeak:name>" + FormatUtils.cData(name) + "</groundspeak:name>");
		pw.println("<groundspeak:placed_by>" + FormatUtils.cData(owner) + "</groundspeak:placed_by>");
		if (gs_ownerid != 0) {
			pw.println("<groundspeak:owner id=\"" + gs_ownerid + "\">" + FormatUtils.cData(owner) + "</groundspeak:owner>");
		}
		pw.println("<groundspeak:type>" + type +"</groundspeak:type>");
		pw.println("<groundspeak:container>" + size + "</groundspeak:container>");
		pw.println("<groundspeak:difficulty>" + diff + "</groundspeak:difficulty>");
		pw.println("<groundspeak:terrain>" + terr + "</groundspeak:terrain>");
        pw.println("<groundspeak:country>" + (country == null ? "" : country) + "</groundspeak:country>");
        pw.println("<groundspeak:state>" + (state == null ? "" : state) + "</groundspeak:state>");
		pw.println("<groundspeak:short_description html=\"" + (shortDescrIsHTML ? "True" : "False") + "\">"
				+ FormatUtils.cData(shortDescr) + "</groundspeak:short_description>");
		pw.println("<groundspeak:long_description html=\"" + (longDescrIsHTML ? "True" : "False") + "\">"
				+ FormatUtils.cData(longDescr) + "</groundspeak:long_description>");
		pw.println("<groundspeak:encoded_hints>" + FormatUtils.cData(hint) + "</groundspeak:encoded_hints>");
		if (logs != null) {
			pw.println("<groundspeak:logs>");
			for (GeoLog log : logs) {
				// Only logs with a positive remote log id are written.
				if (log.gs_logid > 0) {
					pw.println("<groundspeak:log id=\"" + log.gs_logid + "\">");
					pw.println("<groundspeak:date>" + isoDate.format(GgDate.toJavaDate(log.date, 0))
							+ "</groundspeak:date>");
					pw.println("<groundspeak:type>" + log.type + "</groundspeak:type>");
					if (log.gs_finderid != 0) {
						pw.println("<groundspeak:finder id=\"" + log.gs_finderid + "\">" + FormatUtils.cData(log.finder)
								+ "</groundspeak:finder>");
					} else {
						pw.println("<groundspeak:finder>" + FormatUtils.cData(log.finder)
								+ "</groundspeak:finder>");
					}
					pw.println("<groundspeak:text encoded=\"False\">"
							+ FormatUtils.cData(log.gs_logid < 0 ? log.formatLog(0, 0) : log.text)
							+ "</groundspeak:text>");
					pw.println("</groundspeak:log>");
				}
			}
			pw.println("</groundspeak:logs>");
		}
		pw.println("</groundspeak:cache>");
		if (extensions) {
			pw.println("<gpxg:GeogetExtension xmlns:gpxg=\"http://www.geoget.cz/GpxExtensions/v2\">");
			// Replaces a null note with an empty string on the object itself. The variables go
			// after a blank line, whereas saveNote appends them directly.
			if (note == null) note = "";
			if (variables != null && variables.length() != 0) {
				pw.println("<gpxg:Comment>" + FormatUtils.cData(note + "\n\n<!" + variables + "!>") + "</gpxg:Comment>");
			} else {
				pw.println("<gpxg:Comment>" + FormatUtils.cData(note) + "</gpxg:Comment>");
			}
			if (dateFound > 0) {
				pw.println("<gpxg:Found>"
						+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(GgDate.toJavaDate(dateFound, timeFound))
						+ "</gpxg:Found>");
			}
			if (tags != null) {
				pw.println("<gpxg:Tags>");
				for (Pair<String, String> tag : tags) {
					pw.println("<gpxg:Tag Category=\"" + tag.first + "\">" + FormatUtils.cData(tag.second) + "</gpxg:Tag>");
				}
				pw.println("</gpxg:Tags>");
			}
			pw.println("</gpxg:GeogetExtension>");
			pw.println("<gpxx:WaypointExtension>");
			pw.println("<gpxx:DisplayMode>SymbolOnly</gpxx:DisplayMode>");
			pw.println("</gpxx:WaypointExtension>");
			pw.println("</extensions>");
		}
		pw.println("</wpt>");

		if (wpts == null) return;
		
		// Skips only the reference waypoint from loadWpts, which matches on both prefix and name.
		// A waypoint sharing just one of them is still written.
		for (Waypoint wpt : wpts) {
			if (!wpt.prefix.equals(ORIGINAL_LOCATION_PREFIX)
					|| !wpt.name.equals(ORIGINAL_LOCATION_NAME)) {
				pw.println("<wpt " + "lat=\"" + wpt.getLat()
						+ "\" lon=\"" + wpt.getLon()	+ "\">");
				if (dateHidden > 0) {
					pw.println("<time>" + isoDate.format(GgDate.toJavaDate(dateHidden, 0))
							+ "</time>");
				} else {
					pw.println("<time>" + isoDate.format(GgDate.toJavaDate(wpt.dateUpdate, 0))
							+ "</time>");
				}
				// The name is the prefix plus the waypoint code without its first two characters.
				// Example: "01" with GC12AB gives 0112AB. If that fails, the cache code is used
				// instead.
				try {
					pw.println("<name>" + wpt.prefix + wpt.code.substring(2) + "</name>");
				} catch (Exception e) {
					pw.println("<name>" + wpt.prefix + code.substring(2) + "</name>");
				}
				pw.println("<cmt>" + FormatUtils.cData(wpt.shortDescr) + "</cmt>");
				pw.println("<desc>" + FormatUtils.cData(wpt.name) + "</desc>");
				pw.println("<url>http://www.geocaching.com/seek/wpt.aspx?WID=" + wpt.guid + "</url>");
				pw.println("<urlname>" + FormatUtils.cData(wpt.name) + "</urlname>");
				pw.println("<sym>" + wpt.type + "</sym>");
				pw.println("<type>Waypoint|" + wpt.type + "</type>");
				if (extensions) {
					pw.println("<extensions>");
					pw.println("<gpxg:GeogetExtension xmlns:gpxg=\"http://geoget.ararat.cz/GpxExtensions/v2\">");
					// A formula goes into the comment as a JSON object inside the <? ?> markers
					// that parseComment also looks for.
					if (wpt.formula == null || wpt.formula.length() == 0) {
						pw.println("<gpxg:Comment>" + FormatUtils.cData(wpt.comment) + "</gpxg:Comment>");
					} else {
						try {
							JSONObject vars = new JSONObject();
							if (wpt.formula != null&& wpt.formula.length() > 0)
								vars.put("formula", wpt.formula);
							pw.println("<gpxg:Comment>"
									+ FormatUtils.cData(wpt.comment + "<?" + vars + "?>") + "</gpxg:Comment>");
						} catch (Exception e) {
						}

					}
					pw.println("<gpxg:Flag>" + wpt.getFlag() + "</gpxg:Flag>");
					pw.println("</gpxg:GeogetExtension>");
					pw.println("<gpxx:WaypointExtension>");
					pw.println("<gpxx:DisplayMode>SymbolOnly</gpxx:DisplayMode>");
					pw.println("</gpxx:WaypointExtension>");
					pw.println("</extensions>");
				}
				pw.println("</wpt>");
			}
		}
	}

	/**
	 * Points that are not caches compare as equal. The sort key comes from the preference, read on
	 * every call, so it must not change during a sort. Name, owner and code compare
	 * case-insensitively; size compares in ascending order.
	 */
	@Override
	public int compareTo(GeoPoint other) {
		if (!(other instanceof GeoCache)) return 0;

		GeoCache oc = (GeoCache) other;
		switch (PreferenceHelper.getInstance().getSortOrder()) {
			case PreferenceHelper.SORT_DISTANCE:
				return Float.compare(getDistanceF(false), oc.getDistanceF(false));
			case PreferenceHelper.SORT_NAME:
				return name.compareToIgnoreCase(oc.name);
			case PreferenceHelper.SORT_AUTHOR:
				return owner.compareToIgnoreCase(oc.owner);
			case PreferenceHelper.SORT_DIFF:
				return Double.compare(diff, oc.diff);
			case PreferenceHelper.SORT_TERR:
				return Double.compare(terr, oc.terr);
			case PreferenceHelper.SORT_AGE:
				// Arguments are reversed so that newer hidden dates sort first. SORT_DTFOUND does
				// the same for found date, then found time.
				return Double.compare(oc.dateHidden, dateHidden);
			case PreferenceHelper.SORT_SIZE:
				return Double.compare(getSortableSize(), oc.getSortableSize());
			case PreferenceHelper.SORT_DTFOUND:
				int res = Double.compare(oc.dateFound, dateFound);
				if (res != 0) return res;
				return Double.compare(oc.timeFound, timeFound);
			case PreferenceHelper.SORT_GCCODE:
				return code.compareToIgnoreCase(oc.code);
			default:
				return super.compareTo(other);
		}

	}

	/**
	 * Receives the trace messages from save and discards them.
	 */
	private void log(String msg) {
	}

}
