package cz.prileno.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Pair;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoLog;
import cz.prileno.data.GeoLogImage;
import cz.prileno.data.GgDate;
import cz.prileno.data.Track;
import cz.prileno.data.Trackable;
import cz.prileno.data.TrackableLog;
import cz.prileno.data.Waypoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * custom adapter for working with the main SQLite database (caches, waypoints, logs, tags,
 * filters, tracks, trackables)
 *
 * getInstance() is one shared adapter whose open() and close() nest: the database is really
 * closed only when every open() has had its close(), so an import can hold a transaction open
 * while other code opens and closes the same adapter. getInstance(true) gives a new adapter with
 * its own connection.
 */

public class GgDbAdapter {

	/**
	 * Created on first use under the class lock and kept for the life of the process.
	 */
	private static GgDbAdapter instance;

	private SQLiteDatabase db;
	/**
	 * Number of open() calls not yet matched by close(); db is non-null only while this is above
	 * 0.
	 */
	private int openCount = 0;

	/**
	 * The readers take the columns by position (GeoCache, Waypoint, GeoLog, Trackable,
	 * TrackableLog, listing in GeoCache.loadListing, track points in LocationService), so the
	 * column order below is fixed. geocache columns 11, 13 and 15 are not read by anything.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS `geocache` (`key` INTEGER PRIMARY KEY, `id` TEXT, `guid` TEXT, `x` REAL, `y` REAL, `name` TEXT, `author` TEXT, `cachetype` TEXT, `cachesize` TEXT, `difficulty` REAL, `terrain` REAL, `spare11` TEXT, `cachestatus` INTEGER, `spare13` TEXT, `dthidden` INTEGER, `spare15` TEXT, `dtupdate` INTEGER, `comment` TEXT, `dtfoundtime` INTEGER, `dtfound` INTEGER, `country` TEXT, `state` TEXT, `gs_cacheid` INTEGER, `gs_ownerid` INTEGER, `name_asc` TEXT)",
		"CREATE TABLE IF NOT EXISTS `listing` (`key` INTEGER PRIMARY KEY, `id` TEXT, `shortdesc` BLOB, `shorthtml` INTEGER, `longdesc` BLOB, `longhtml` INTEGER, `hint` TEXT, `hash` INTEGER, `dtupdate2` REAL)",
		"CREATE TABLE IF NOT EXISTS `waypoint` (`key` INTEGER PRIMARY KEY, `id` TEXT, `guid` TEXT, `x` REAL, `y` REAL, `name` TEXT, `prefix` TEXT, `lookup` TEXT, `wpttype` TEXT, `description` TEXT, `comment` TEXT, `flag` INTEGER, `dtupdate` INTEGER, `dtupdate2` REAL)",
		"CREATE TABLE IF NOT EXISTS `geolog` (`key` INTEGER PRIMARY KEY, `id` TEXT, `date` INTEGER, `type` TEXT, `finder` TEXT, `text` BLOB, `gs_logid` INTEGER, `gs_finderid` INTEGER)",
		"CREATE TABLE IF NOT EXISTS `geotag` (`key` INTEGER PRIMARY KEY, `id` TEXT, `ptrkat` INTEGER, `ptrvalue` INTEGER)",
		"CREATE TABLE IF NOT EXISTS `geotagcategory` (`key` INTEGER PRIMARY KEY, `value` TEXT)",
		"CREATE TABLE IF NOT EXISTS `geotagvalue` (`key` INTEGER PRIMARY KEY, `value` TEXT)",
		"CREATE TABLE IF NOT EXISTS `last_upd` (`id` TEXT, `source` TEXT, `dtupdate2` REAL, PRIMARY KEY (`id`, `source`))",
		"CREATE TABLE IF NOT EXISTS `savedfilter` (`name` TEXT, `key` TEXT, `value` TEXT, PRIMARY KEY (`name`, `key`))",
		"CREATE TABLE IF NOT EXISTS `track` (`id` INTEGER PRIMARY KEY, `name` TEXT, `date` INTEGER, `time` INTEGER, `size` INTEGER, `odo` REAL)",
		"CREATE TABLE IF NOT EXISTS `trackpoint` (`key` INTEGER PRIMARY KEY, `trackid` INTEGER, `date` INTEGER, `time` INTEGER, `lat` REAL, `lon` REAL, `alt` REAL, `accuracy` REAL, `speed` REAL, `bearing` REAL)",
		"CREATE TABLE IF NOT EXISTS `trackable` (`key` INTEGER PRIMARY KEY, `reference` TEXT, `tracking` TEXT, `name` TEXT, `owner` TEXT, `gs_ownerid` TEXT, `goal` TEXT, `description` TEXT, `icon` BLOB, `archived` INTEGER, `curr_cache` TEXT, `curr_owner` TEXT, `note` TEXT)",
		"CREATE TABLE IF NOT EXISTS `trackablelog` (`key` INTEGER PRIMARY KEY, `tbid` TEXT, `cacheid` TEXT, `date` INTEGER, `type` TEXT, `finder` TEXT, `text` TEXT, `gs_logid` INTEGER, `cachename` TEXT)",
		// The unique indexes make a second insert of the same cache, listing, waypoint prefix,
		// log or tag fail, which the save methods below rely on.
		"CREATE UNIQUE INDEX IF NOT EXISTS `geocacheidx` ON `geocache` (`id`)",
		"CREATE UNIQUE INDEX IF NOT EXISTS `listingidx` ON `listing` (`id`)",
		"CREATE UNIQUE INDEX IF NOT EXISTS `waypointidx` ON `waypoint` (`id`, `prefix`)",
		"CREATE UNIQUE INDEX IF NOT EXISTS `geologidx` ON `geolog` (`id`, `gs_logid`)",
		"CREATE UNIQUE INDEX IF NOT EXISTS `geotagidx` ON `geotag` (`id`, `ptrkat`, `ptrvalue`)",
		"CREATE INDEX IF NOT EXISTS `geotagkatidx` ON `geotag` (`ptrkat`, `ptrvalue`)",
		"CREATE UNIQUE INDEX IF NOT EXISTS `geotagcategoryidx` ON `geotagcategory` (`value`)",
		"CREATE UNIQUE INDEX IF NOT EXISTS `geotagvalueidx` ON `geotagvalue` (`value`)",
		"CREATE INDEX IF NOT EXISTS `trackpointidx` ON `trackpoint` (`trackid`)",
		"CREATE INDEX IF NOT EXISTS `trackableidx` ON `trackable` (`reference`)",
		"CREATE INDEX IF NOT EXISTS `trackablelogidx` ON `trackablelog` (`tbid`)"
	};

	/**
	 * Waypoint rows with the parent cache columns that Waypoint(Cursor) looks up by name.
	 */
	private static final String WPT_SELECT = "SELECT `waypoint`.*, `geocache`.`name` AS `parentName`, `geocache`.`cachestatus`, `geocache`.`dtfound`, `geocache`.`author`, `geocache`.`cachesize`, `geocache`.`difficulty`, `geocache`.`terrain` FROM `waypoint` JOIN `geocache` ON `waypoint`.`id` = `geocache`.`id`";

	private static final String TAG_SELECT = " FROM `geotag` JOIN `geotagcategory` ON `geotagcategory`.`key` = `geotag`.`ptrkat` JOIN `geotagvalue` ON `geotagvalue`.`key` = `geotag`.`ptrvalue`";

	private static final String FOUND_TYPES = "('Found it', 'Attended', 'Webcam Photo Taken')";

	private GgDbAdapter() { }

	/**
	 * Synchronized so that two threads starting together cannot each create a shared adapter.
	 */
	public static synchronized GgDbAdapter getInstance() {
		if (instance == null) instance = new GgDbAdapter();
		return instance;
	}

	/**
	 * A separate adapter has its own openCount and connection, so its open() and close() do not
	 * touch the shared one.
	 */
	public static GgDbAdapter getInstance(boolean separate) {
		return separate ? new GgDbAdapter() : getInstance();
	}

	/**
	 * Returns null when no database path is set or its folder cannot be created. A file without
	 * the geocache table (a new file) gets the whole schema.
	 */
	public synchronized GgDbAdapter open() throws SQLException {
		// A nested open reuses the connection and does not read the path preference again; a new
		// path applies only after the last close().
		if (openCount > 0) {
			openCount++;
			return this;
		}
		String dbPath = PreferenceHelper.getInstance().getDatabase();
		if (dbPath == null) return null;
		File f = new File(dbPath);
		if (!f.exists()) f.getParentFile().mkdirs();
		// Catches both a failed mkdirs and a parent that could not be created earlier.
		if (!f.getParentFile().exists()) return null;
		db = SQLiteDatabase.openOrCreateDatabase(f, null);
		// Only the geocache table is probed; a file that has it but lacks other tables is
		// completed by checkTables().
		if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM `sqlite_master` WHERE `type` = 'table' AND `name` = 'geocache'", null) == 0) {
			createTables();
		}
		openCount = 1;
		return this;
	}

	/**
	 * Closes the database when the last open() is matched; extra calls do nothing.
	 */
	public synchronized void close() {
		// A close() without a matching open() is ignored, so the count never goes negative.
		if (openCount == 0) return;
		openCount--;
		if (openCount == 0 && db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * The caller must hold an open() from begin to end; db is null otherwise.
	 */
	public void beginGgTransaction() {
		db.beginTransaction();
	}

	public void setGgTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endGgTransaction() {
		// Commits only if setGgTransactionSuccessful was called since the begin, otherwise rolls
		// back.
		db.endTransaction();
	}

	/**
	 * Creates the missing tables and indexes, and the name_asc column that a database from
	 * elsewhere may lack.
	 */
	public void checkTables() {
		if (open() == null) return;
		createTables();
		close();
	}

	private void createTables() {
		// Every statement uses IF NOT EXISTS, so running the schema on an existing database only
		// adds what is missing.
		for (String sql : SCHEMA) db.execSQL(sql);
		boolean hasNameAsc = false;
		Cursor c = db.rawQuery("PRAGMA table_info(`geocache`)", null);
		while (c.moveToNext()) {
			if ("name_asc".equals(c.getString(1))) hasNameAsc = true;
		}
		c.close();
		// ALTER adds the column at the end, which keeps name_asc as column 24, where CREATE TABLE
		// puts it.
		if (!hasNameAsc) db.execSQL("ALTER TABLE `geocache` ADD COLUMN `name_asc` TEXT");
	}

	/**
	 * True when some cache still lacks name_asc, the upper-case name without diacritics that the
	 * extended search matches.
	 */
	public boolean adjustNameCheck() {
		if (open() == null) return false;
		createTables();
		// createTables first, so that name_asc exists before it is queried.
		boolean res = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM `geocache` WHERE `name_asc` IS NULL", null) > 0;
		close();
		return res;
	}

	public int getCacheCount() {
		if (open() == null) return 0;
		int count = (int) DatabaseUtils.queryNumEntries(db, "geocache");
		close();
		return count;
	}

	/**
	 * Fills name_asc for the next 1000 caches that lack it; false when none was left.
	 */
	public boolean adjustNameExecute(int step) {
		if (open() == null) return false;
		// 1000 rows per call keeps each transaction small; the caller repeats until false comes
		// back.
		Cursor c = db.rawQuery("SELECT `key`, `name` FROM `geocache` WHERE `name_asc` IS NULL LIMIT 1000", null);
		boolean more = c.moveToFirst();
		if (more) {
			db.beginTransaction();
			do {
				// nameAsc gives "" for a null name, so every row handled here leaves the NULL set
				// and the batches come to an end.
				exec("UPDATE `geocache` SET `name_asc` = ? WHERE `key` = ?", nameAsc(c.getString(1)), c.getLong(0));
			} while (c.moveToNext());
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		c.close();
		close();
		return more;
	}

	private static String nameAsc(String name) {
		if (name == null) return "";
		// Uses the device locale, so the stored value can differ between devices with different
		// locales.
		return FormatUtils.removeDiacritics(name.toUpperCase(Locale.getDefault()));
	}

	/**
	 * Returns null when the cache is not stored. A full read (lite false) also loads the listing,
	 * waypoints, logs and tags.
	 */
	public GeoCache readCache(String code, boolean lite) {
		// Needs an open adapter, like every method here that uses db without calling open()
		// itself.
		String[] args = new String[] { code };
		Cursor c = db.rawQuery("SELECT * FROM `geocache` WHERE `id` = ?", args);
		GeoCache cache = null;
		if (c.moveToFirst()) cache = new GeoCache(c);
		c.close();
		if (cache == null || lite) return cache;

		// Each loader gets a cursor already on its first row and is skipped when there are no
		// rows.
		c = db.rawQuery("SELECT * FROM `listing` WHERE `id` = ?", args);
		if (c.moveToFirst()) cache.loadListing(c);
		c.close();
		c = db.rawQuery(WPT_SELECT + " WHERE `waypoint`.`id` = ?", args);
		if (c.moveToFirst()) cache.loadWpts(c);
		c.close();
		c = db.rawQuery("SELECT * FROM `geolog` WHERE `id` = ?", args);
		if (c.moveToFirst()) cache.loadLogs(c);
		c.close();
		c = db.rawQuery("SELECT `geotagcategory`.`value`, `geotagvalue`.`value`" + TAG_SELECT + " WHERE `geotag`.`id` = ?", args);
		if (c.moveToFirst()) cache.loadTags(c);
		c.close();
		cache.setLite(false);
		return cache;
	}

	public void readCacheWpts(GeoCache c) {
		Cursor cur = db.rawQuery(WPT_SELECT + " WHERE `waypoint`.`id` = ?", new String[] { c.code });
		if (cur.moveToFirst()) c.loadWpts(cur);
		cur.close();
	}

	/**
	 * Inserts a new cache with its listing, waypoints, logs and tags.
	 */
	public boolean saveCache(GeoCache c) {
		// insert gives -1 when the write fails, also when the code is already stored (unique
		// geocacheidx); nothing else is written then.
		long k = db.insert("geocache", null, cacheValues(c));
		if (k < 0) return false;
		c.key = (int) k;
		// Forced, because a new cache has no stored listing whatever listingHash holds.
		saveListing(c, true);
		if (c.wpts != null) {
			for (Waypoint w : c.wpts) {
				if (w.doNotSave) continue;
				long wk = saveWpt(w);
				// -1 means the cache already has a waypoint with this prefix; the object keeps its
				// old key.
				if (wk >= 0) w.key = (int) wk;
			}
		}
		if (c.logs != null) {
			for (GeoLog l : c.logs) saveLog(l);
		}
		saveTags(c, false);
		return true;
	}

	/**
	 * Updates a stored cache. The stored tags of each category the cache carries are replaced. A
	 * full update also rewrites a changed listing, replaces the sent logs (drafts stay) and
	 * stores the waypoints; stored waypoints marked do-not-overwrite are kept.
	 */
	public boolean updateCache(GeoCache c, boolean lite) {
		// n reflects only the geocache row; tags, listing, logs and waypoints are written even
		// when no row matched.
		int n = db.update("geocache", cacheValues(c), "`id` = ?", new String[] { c.code });
		// Runs for lite updates too.
		saveTags(c, true);
		if (!lite) {
			saveListing(c, false);
			if (c.logs != null) {
				// Sent logs (gs_logid >= 0) are dropped first so that logs no longer in c.logs
				// disappear; drafts with a negative id stay.
				db.delete("geolog", "`id` = ? AND `gs_logid` >= 0", new String[] { c.code });
				for (GeoLog l : c.logs) saveLog(l);
			}
			if (c.wpts != null) {
				for (Waypoint w : c.wpts) {
					if (w.doNotSave) continue;
					long wk = saveWpt(w);
					if (wk >= 0) w.key = (int) wk;
					else updateWpt(w);
				}
			}
		}
		return n > 0;
	}

	private ContentValues cacheValues(GeoCache c) {
		// With move-to-final on, getLat()/getLon() give the final's position; with the final flag
		// cleared for a moment they give the cache's own coordinates.
		boolean fin = c.hasFinal();
		// The final flag is restored right after, so the caller's GeoCache keeps its state.
		c.setFinal(false);
		double lat = c.getLat();
		double lon = c.getLon();
		c.setFinal(fin);

		ContentValues cv = new ContentValues();
		cv.put("id", c.code);
		cv.put("guid", c.guid);
		// x holds latitude and y longitude.
		cv.put("x", lat);
		cv.put("y", lon);
		cv.put("name", c.name);
		cv.put("author", c.owner);
		cv.put("cachetype", c.type);
		cv.put("cachesize", c.size);
		cv.put("difficulty", c.diff);
		cv.put("terrain", c.terr);
		cv.put("cachestatus", c.status);
		cv.put("dthidden", c.dateHidden);
		cv.put("dtupdate", c.dateUpdate);
		// The variables go back after the note as "<!...!>", as GeoCache.saveNote writes them.
		if (c.variables == null || c.variables.length() == 0) {
			cv.put("comment", c.note);
		} else {
			// Example: note "abc" and variables "A=1" are stored as "abc<!A=1!>"; a null note
			// becomes "".
			cv.put("comment", (c.note == null ? "" : c.note) + "<!" + c.variables + "!>");
		}
		cv.put("dtfoundtime", c.timeFound);
		cv.put("dtfound", c.dateFound);
		cv.put("country", c.country);
		cv.put("state", c.state);
		cv.put("gs_cacheid", c.gs_cacheid);
		cv.put("gs_ownerid", c.gs_ownerid);
		// Rewritten on every save so it always follows name.
		cv.put("name_asc", nameAsc(c.name));
		return cv;
	}

	/**
	 * The descriptions are stored zlib-compressed (GeoCache.loadListing inflates them). The
	 * listing is written when its hash differs from the stored one (always when forced); its
	 * dtupdate2 then marks the listing change that the waypoint "obsolete" warnings compare with.
	 */
	private void saveListing(GeoCache c, boolean force) {
		// String.hashCode of the three fields joined by newlines; a null field counts as "null".
		// Widened to long.
		long hash = (c.shortDescr + "\n" + c.longDescr + "\n" + c.hint).hashCode();
		if (!force && hash == c.listingHash) return;
		double now = FormatUtils.UnixTimeToDateTime(Calendar.getInstance().getTimeInMillis());
		ContentValues cv = new ContentValues();
		cv.put("id", c.code);
		cv.put("shortdesc", deflate(c.shortDescr));
		cv.put("shorthtml", c.shortDescrIsHTML ? 1 : 0);
		cv.put("longdesc", deflate(c.longDescr));
		cv.put("longhtml", c.longDescrIsHTML ? 1 : 0);
		cv.put("hint", c.hint);
		cv.put("hash", hash);
		cv.put("dtupdate2", now);
		// listingidx is unique on id, so REPLACE deletes the old listing row and inserts a new one
		// with a new key.
		db.insertWithOnConflict("listing", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		// The in-memory hash changes only after the write, so the next save with the same text is
		// skipped.
		c.listingHash = hash;
		// The cast keeps only the whole part of now.
		c.listingDateUpdate = (int) now;
	}

	private static byte[] deflate(String s) {
		if (s == null) return null;
		Deflater d = new Deflater();
		// UTF-8, the charset inflate decodes with.
		d.setInput(s.getBytes(StandardCharsets.UTF_8));
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Loops because the compressed data may exceed one 4096-byte buffer.
		while (!d.finished()) {
			out.write(buf, 0, d.deflate(buf));
		}
		// Frees the native zlib memory; the Deflater is not reused.
		d.end();
		return out.toByteArray();
	}

	/**
	 * The text of a blob that deflate wrote. The buffer starts at ten times the blob size and
	 * doubles whenever the text needs more; of a corrupt blob only the text inflated before the
	 * error is kept.
	 */
	public static String inflate(byte[] blob) {
		Inflater d = new Inflater();
		d.setInput(blob, 0, blob.length);
		// Example: a 100-byte blob starts with 1000 bytes, then 2000, 4000 as needed. An empty
		// blob gives "": the buffer stays 0 long and inflate asks for input.
		byte[] result = new byte[blob.length * 10];
		int size = 0;
		try {
			while (!d.finished()) {
				if (size == result.length) result = Arrays.copyOf(result, result.length * 2);
				int n = d.inflate(result, size, result.length - size);
				// A truncated blob stops here instead of looping forever, keeping the text
				// inflated so far.
				if (n == 0 && (d.needsInput() || d.needsDictionary())) break;
				size += n;
			}
		} catch (DataFormatException e) {
			e.printStackTrace();
		}
		d.end();
		return new String(result, 0, size, StandardCharsets.UTF_8);
	}

	/**
	 * Tags with a null value (GeoCache.getTag caches misses that way) are not stored.
	 */
	private void saveTags(GeoCache c, boolean replace) {
		if (c.tags == null) return;
		if (replace) {
			// A set, so each category is cleared once however many tags it carries.
			Set<String> categories = new HashSet<>();
			for (Pair<String, String> t : c.tags) {
				// Only categories with at least one non-null value are cleared; one that holds
				// only null entries keeps its stored tags.
				if (t.second != null) categories.add(t.first);
			}
			for (String cat : categories) {
				exec("DELETE FROM `geotag` WHERE `id` = ? AND `ptrkat` IN (SELECT `key` FROM `geotagcategory` WHERE `value` = ?)", c.code, cat);
			}
		}
		for (Pair<String, String> t : c.tags) {
			if (t.second != null) saveTag(c.code, t.first, t.second);
		}
	}

	/**
	 * Deletes the cache with its listing, waypoints, logs, tags and update marks. Unsent drafts
	 * are kept unless all is set.
	 */
	public boolean deleteCache(GeoCache c, boolean all) {
		String[] args = new String[] { c.code };
		// Only the geocache row decides the result; the other tables are cleared even when it was
		// absent.
		int n = db.delete("geocache", "`id` = ?", args);
		db.delete("listing", "`id` = ?", args);
		db.delete("waypoint", "`id` = ?", args);
		// Without all, drafts (negative gs_logid) survive the cache.
		db.delete("geolog", all ? "`id` = ?" : "`id` = ? AND `gs_logid` >= 0", args);
		db.delete("geotag", "`id` = ?", args);
		db.delete("last_upd", "`id` = ?", args);
		return n > 0;
	}

	public void saveNote(String code, String note) {
		// The comment is stored as given, so any "<!...!>" variables block must already be in
		// note.
		exec("UPDATE `geocache` SET `comment` = ?, `dtupdate` = ? WHERE `id` = ?", note, GgDate.now(), code);
	}

	public void saveStatus(String code, String name, int status) {
		// name_asc is set from the same name so the two stay in step.
		exec("UPDATE `geocache` SET `name` = ?, `name_asc` = ?, `cachestatus` = ?, `dtupdate` = ? WHERE `id` = ?",
				name, nameAsc(name), status, GgDate.now(), code);
	}

	public void saveDtFound(String code, int date, int time) {
		exec("UPDATE `geocache` SET `dtfound` = ?, `dtfoundtime` = ?, `dtupdate` = ? WHERE `id` = ?",
				date, time, GgDate.now(), code);
	}

	/**
	 * Marks the cache as updated now from the given source (pg, gpx, live); opens the database
	 * itself.
	 */
	public void saveLastUpdate(String code, String source) {
		// Opens itself, so it works whether or not the caller holds an open(); a held one is just
		// nested.
		if (open() == null) return;
		ContentValues cv = new ContentValues();
		cv.put("id", code);
		cv.put("source", source);
		cv.put("dtupdate2", FormatUtils.UnixTimeToDateTime(Calendar.getInstance().getTimeInMillis()));
		// (id, source) is the primary key, so REPLACE keeps one mark per cache and source.
		db.insertWithOnConflict("last_upd", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		close();
	}

	/**
	 * Loads the cache's usable final waypoints into its waypoint list, which marks it as having
	 * a final.
	 */
	public void testFinal(GeoCache c) {
		// Waypoints at 0 latitude or 0 longitude are left out, as are types not starting with
		// "Final".
		Cursor cur = db.rawQuery(WPT_SELECT + " WHERE `waypoint`.`id` = ? AND `waypoint`.`wpttype` LIKE 'Final%' AND `waypoint`.`x` <> 0 AND `waypoint`.`y` <> 0",
				new String[] { c.code });
		if (cur.moveToFirst()) c.loadWpts(cur);
		cur.close();
	}

	public Cursor searchByFilter(CacheFilter f) {
		// The only reader that checks for a closed adapter; it returns null then.
		if (db == null) return null;
		return db.rawQuery(f.getSQLQuery(), null);
	}

	public Cursor searchWptByFilter(CacheFilter f, boolean cacheDetail) {
		return db.rawQuery(f.getSQLQueryWpt(cacheDetail), null);
	}

	/**
	 * Returns the new key, or -1 when the cache already has a waypoint with this prefix.
	 */
	public long saveWpt(Waypoint w) {
		// CONFLICT_IGNORE returns -1 when waypointidx (id, prefix) already holds the pair.
		return db.insertWithOnConflict("waypoint", null, wptValues(w), SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Updates by key. A waypoint without key (from an import) replaces the stored waypoint with
	 * the same cache and prefix, unless that one is marked do-not-overwrite.
	 */
	public void updateWpt(Waypoint w) {
		// A key above 0 is a stored row; 0 or less means the waypoint came without one.
		if (w.key > 0) {
			db.update("waypoint", wptValues(w), "`key` = ?", new String[] { Integer.toString(w.key) });
		} else {
			db.update("waypoint", wptValues(w), "`id` = ? AND `prefix` = ? AND (`flag` & 1) = 1", new String[] { w.code, w.prefix });
		}
	}

	private ContentValues wptValues(Waypoint w) {
		ContentValues cv = new ContentValues();
		cv.put("id", w.code);
		cv.put("guid", w.guid);
		cv.put("x", w.getLat());
		cv.put("y", w.getLon());
		cv.put("name", w.name);
		cv.put("prefix", w.prefix);
		cv.put("lookup", w.lookup);
		cv.put("wpttype", w.type);
		cv.put("description", w.shortDescr);
		// The formula goes after the comment as "<?{"formula":...}?>", as GeoCache.writeGPX
		// writes it and Waypoint.parseComment reads it.
		if (w.formula == null || w.formula.length() == 0) {
			cv.put("comment", w.comment);
		} else {
			// JSONObject escapes quotes in the formula. Example: comment "x" and formula "A+1"
			// give x<?{"formula":"A+1"}?>.
			JSONObject vars = new JSONObject();
			try {
				vars.put("formula", w.formula);
			} catch (JSONException e) { }
			cv.put("comment", (w.comment == null ? "" : w.comment) + "<?" + vars + "?>");
		}
		cv.put("flag", w.getFlag());
		cv.put("dtupdate", w.dateUpdate);
		cv.put("dtupdate2", w.dateUpdate2);
		return cv;
	}

	public boolean deleteWpt(int key) {
		return db.delete("waypoint", "`key` = ?", new String[] { Integer.toString(key) }) > 0;
	}

	/**
	 * Creates the category and value rows when needed; a tag the cache already has is not added
	 * twice.
	 */
	public void saveTag(String code, String category, String value) {
		ContentValues cv = new ContentValues();
		cv.put("id", code);
		// Category and value rows are never removed here, also when no tag uses them any more.
		cv.put("ptrkat", tagKey("geotagcategory", category, true));
		cv.put("ptrvalue", tagKey("geotagvalue", value, true));
		// geotagidx makes a second identical tag a no-op.
		db.insertWithOnConflict("geotag", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Key of the category or value row, or -1 when there is none and create is false.
	 */
	private long tagKey(String table, String value, boolean create) {
		// table is written into the SQL text, not bound, so only the two tag table names are
		// passed.
		Cursor c = db.rawQuery("SELECT `key` FROM `" + table + "` WHERE `value` = ?", new String[] { value });
		long key = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		if (key < 0 && create) {
			ContentValues cv = new ContentValues();
			cv.put("value", value);
			// A failed insert returns -1, which is passed on as the key.
			key = db.insert(table, null, cv);
		}
		return key;
	}

	public void deleteTag(String code, String category, String value) {
		exec("DELETE FROM `geotag` WHERE `id` = ? AND `ptrkat` IN (SELECT `key` FROM `geotagcategory` WHERE `value` = ?) AND `ptrvalue` IN (SELECT `key` FROM `geotagvalue` WHERE `value` = ?)",
				code, category, value);
	}

	public void deleteAllTags(String category) {
		exec("DELETE FROM `geotag` WHERE `ptrkat` IN (SELECT `key` FROM `geotagcategory` WHERE `value` = ?)", category);
	}

	/**
	 * A null or empty value matches any value in the category.
	 */
	public boolean hasTag(String code, String category, String value) {
		Cursor c;
		// Null and empty are treated alike.
		if (value == null || value.length() == 0) {
			c = db.rawQuery("SELECT 1" + TAG_SELECT + " WHERE `geotag`.`id` = ? AND `geotagcategory`.`value` = ? LIMIT 1",
					new String[] { code, category });
		} else {
			c = db.rawQuery("SELECT 1" + TAG_SELECT + " WHERE `geotag`.`id` = ? AND `geotagcategory`.`value` = ? AND `geotagvalue`.`value` = ? LIMIT 1",
					new String[] { code, category, value });
		}
		boolean res = c.moveToFirst();
		c.close();
		return res;
	}

	/**
	 * First value of the category, or null.
	 */
	public String getTag(String code, String category) {
		Cursor c = db.rawQuery("SELECT `geotagvalue`.`value`" + TAG_SELECT + " WHERE `geotag`.`id` = ? AND `geotagcategory`.`value` = ? LIMIT 1",
				new String[] { code, category });
		String res = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return res;
	}

	public List<String> getTagCategories() {
		return stringList(db.rawQuery("SELECT `value` FROM `geotagcategory` ORDER BY `value`", null));
	}

	/**
	 * Distinct values stored under the category; the list may be changed by the caller.
	 */
	public List<String> getTagValues(String category) {
		return stringList(db.rawQuery("SELECT DISTINCT `geotagvalue`.`value`" + TAG_SELECT + " WHERE `geotagcategory`.`value` = ? ORDER BY `geotagvalue`.`value`",
				new String[] { category == null ? "" : category }));
	}

	private static List<String> stringList(Cursor c) {
		List<String> res = new ArrayList<>();
		while (c.moveToNext()) res.add(c.getString(0));
		c.close();
		return res;
	}

	public int getTagCategoryKey(String category) {
		// -1 when the category is not stored.
		return (int) tagKey("geotagcategory", category, false);
	}

	public int getTagValueKey(String value) {
		return (int) tagKey("geotagvalue", value, false);
	}

	/**
	 * Stores the log keyed by cache code and log id. The text is HTML-escaped and zlib-compressed
	 * with its flags appended as "<?{json}?>", the form GeoLog(Cursor) reads. Unsent drafts have
	 * a negative log id.
	 */
	public void saveLog(GeoLog l) {
		JSONObject flags = new JSONObject();
		try {
			flags.put("favPoint", l.favoritePoint);
			flags.put("pick", l.pickedTbs);
			flags.put("drop", l.droppedTbs);
			flags.put("visit", l.visitedTbs);
			if (l.images != null) {
				JSONArray images = new JSONArray();
				for (GeoLogImage img : l.images) {
					images.put(new JSONObject().put("path", img.path));
				}
				flags.put("images", images);
			}
		} catch (JSONException e) { }
		// Escaping before the flags are appended turns a "<?" typed in the text into "&lt;?", so
		// only the appended block reads as flags. Example: "a<b" becomes "a&lt;b<?{...}?>".
		String text = StringEscapeUtils.escapeHtml4(l.text == null ? "" : l.text) + "<?" + flags + "?>";

		ContentValues cv = new ContentValues();
		cv.put("id", l.id);
		cv.put("date", l.date);
		cv.put("type", l.type);
		cv.put("finder", l.finder);
		cv.put("text", deflate(text));
		cv.put("gs_logid", l.gs_logid);
		cv.put("gs_finderid", l.gs_finderid);
		// geologidx is unique on (id, gs_logid), so saving a log again replaces the stored one,
		// drafts included.
		db.insertWithOnConflict("geolog", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Deletes the log l; with active, only while it is an unsent draft (gs_logid < 0). */
	public int deleteLog(GeoLog l, boolean active) {
		// With active, a log that has been sent (gs_logid >= 0) is never deleted.
		return db.delete("geolog", "`id` = ? AND `gs_logid` = ?" + (active ? " AND `gs_logid` < 0" : ""),
				new String[] { l.id, Integer.toString(l.gs_logid) });
	}

	/**
	 * Logs of one cache (all caches for a null code), only the unsent drafts when pending is set,
	 * oldest first; max limits the row count when above 0.
	 */
	public Cursor readLogs(String code, int max, boolean pending) {
		StringBuilder sql = new StringBuilder("SELECT * FROM `geolog` WHERE 1 = 1");
		List<String> args = new ArrayList<>();
		if (code != null) {
			sql.append(" AND `id` = ?");
			args.add(code);
		}
		if (pending) sql.append(" AND `gs_logid` < 0");
		sql.append(" ORDER BY `date`, `gs_finderid`");
		if (max > 0) {
			sql.append(" LIMIT ?");
			// The limit is bound as a string; SQLite converts it to a number.
			args.add(Integer.toString(max));
		}
		return db.rawQuery(sql.toString(), args.toArray(new String[0]));
	}

	/**
	 * Number of unsent found-type drafts.
	 */
	public int getPendingLogsCount() {
		return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM `geolog` WHERE `gs_logid` < 0 AND `type` IN " + FOUND_TYPES, null);
	}

	/**
	 * 1-based position of the find at this date and time (HHMM) among the unsent found-type
	 * drafts, in the order CmdDrafts numbers them.
	 */
	public int getTodayLogIndex(int date, int time) {
		// Drafts hold the HHMM time in gs_finderid. Example: date D, time 1430 counts all
		// earlier-dated drafts plus those on D at 1430 or earlier.
		return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM `geolog` WHERE `gs_logid` < 0 AND `type` IN " + FOUND_TYPES
				+ " AND (`date` < ? OR (`date` = ? AND `gs_finderid` <= ?))",
				new String[] { Integer.toString(date), Integer.toString(date), Integer.toString(time) });
	}

	/**
	 * Caches found before this date and time (HHMM).
	 */
	public int getNoOfFinds(int date, int time) {
		// dtfound > 0 leaves out caches not found; the strict < keeps a find at exactly date and
		// time out of the count.
		return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM `geocache` WHERE `dtfound` > 0 AND (`dtfound` < ? OR (`dtfound` = ? AND `dtfoundtime` < ?))",
				new String[] { Integer.toString(date), Integer.toString(date), Integer.toString(time) });
	}

	/**
	 * The user's numeric id taken from an owned cache or a sent log, or -1.
	 */
	public int getUserId(String nickname) {
		String[] args = new String[] { nickname };
		// An owned cache is tried first, then a sent log (gs_logid > 0).
		Cursor c = db.rawQuery("SELECT `gs_ownerid` FROM `geocache` WHERE `author` = ? AND `gs_ownerid` > 0 LIMIT 1", args);
		int id = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		if (id < 0) {
			c = db.rawQuery("SELECT `gs_finderid` FROM `geolog` WHERE `finder` = ? AND `gs_logid` > 0 AND `gs_finderid` > 0 LIMIT 1", args);
			id = c.moveToFirst() ? c.getInt(0) : -1;
			c.close();
		}
		return id;
	}

	public Cursor getFilterNames() {
		return db.rawQuery("SELECT DISTINCT `name` FROM `savedfilter` ORDER BY `name`", null);
	}

	public Cursor loadFilter(String name) {
		return db.rawQuery("SELECT `key`, `value` FROM `savedfilter` WHERE `name` = ?", new String[] { name });
	}

	public void saveFilterValue(String name, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("key", key);
		cv.put("value", value);
		// (name, key) is the primary key, so REPLACE overwrites one setting of the filter.
		db.insertWithOnConflict("savedfilter", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteFilter(String name) {
		db.delete("savedfilter", "`name` = ?", new String[] { name });
	}

	public long insertTrack(Track t) {
		ContentValues cv = new ContentValues();
		cv.put("name", t.name);
		cv.put("date", t.date);
		cv.put("time", t.time);
		cv.put("size", t.size);
		cv.put("odo", t.odo);
		return db.insert("track", null, cv);
	}

	/**
	 * Moves the points of the source track to the target and adds its distance; the caller
	 * deletes the source afterwards.
	 */
	public void mergeTrack(long targetId, long sourceId) {
		// Points move first so that the COUNT below includes them; the source track row still
		// exists for its odo.
		exec("UPDATE `trackpoint` SET `trackid` = ? WHERE `trackid` = ?", targetId, sourceId);
		// Arguments in order: source id for odo, target id for the count, target id for the row.
		exec("UPDATE `track` SET `odo` = `odo` + (SELECT `odo` FROM `track` WHERE `id` = ?), `size` = (SELECT COUNT(*) FROM `trackpoint` WHERE `trackid` = ?) WHERE `id` = ?",
				sourceId, targetId, targetId);
	}

	public boolean deleteTrack(long id) {
		String[] args = new String[] { Long.toString(id) };
		// Points go first; after the track row is gone nothing else refers to them by id.
		db.delete("trackpoint", "`trackid` = ?", args);
		return db.delete("track", "`id` = ?", args) > 0;
	}

	public void renameTrack(long id, String name) {
		exec("UPDATE `track` SET `name` = ? WHERE `id` = ?", name, id);
	}

	/**
	 * Points oldest first; max limits the row count when above 0.
	 */
	public Cursor readTrack(long id, int max) {
		// key breaks ties between points stamped in the same second.
		return readTrackPoints(id, max, "`date`, `time`, `key`");
	}

	/**
	 * Points newest first; max limits the row count when above 0.
	 */
	public Cursor readTrackBackward(long id, int max) {
		return readTrackPoints(id, max, "`date` DESC, `time` DESC, `key` DESC");
	}

	private Cursor readTrackPoints(long id, int max, String order) {
		if (max > 0) {
			return db.rawQuery("SELECT * FROM `trackpoint` WHERE `trackid` = ? ORDER BY " + order + " LIMIT ?",
					new String[] { Long.toString(id), Integer.toString(max) });
		}
		// order is written into the SQL text; only the two fixed orderings above are passed.
		return db.rawQuery("SELECT * FROM `trackpoint` WHERE `trackid` = ? ORDER BY " + order, new String[] { Long.toString(id) });
	}

	public Cursor readTrackList() {
		return db.rawQuery("SELECT `id`, `name`, `date`, `time`, `size`, `odo` FROM `track` ORDER BY `id`", null);
	}

	/**
	 * Id of the newest track. A database without tracks gets its first one (Track.create), so that
	 * recording goes into a listed track.
	 */
	public long readLastTrackId() {
		Cursor c = db.rawQuery("SELECT MAX(`id`) FROM `track`", null);
		// MAX on an empty table gives one NULL row, and getLong reads NULL as 0.
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return id != 0 ? id : Track.create().trackid;
	}

	/**
	 * Stores the point with its local date (yyyymmdd) and time (hhmmss).
	 */
	public void saveTrackPoint(long trackId, Location loc) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(loc.getTime());
		ContentValues cv = new ContentValues();
		cv.put("trackid", trackId);
		// Calendar.MONTH is 0-based, hence + 1.
		cv.put("date", GgDate.makeDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
		// Example: 14:05:09 is stored as 140509.
		cv.put("time", cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND));
		cv.put("lat", loc.getLatitude());
		cv.put("lon", loc.getLongitude());
		cv.put("alt", loc.getAltitude());
		cv.put("accuracy", loc.getAccuracy());
		cv.put("speed", loc.getSpeed());
		cv.put("bearing", loc.getBearing());
		db.insert("trackpoint", null, cv);
	}

	/**
	 * Stores the distance and the number of points.
	 */
	public void updateTrackHeader(long trackId, double odometer) {
		exec("UPDATE `track` SET `odo` = ?, `size` = (SELECT COUNT(*) FROM `trackpoint` WHERE `trackid` = ?) WHERE `id` = ?",
				odometer, trackId, trackId);
	}

	/**
	 * Deletes the tracks with fewer points than minPoints that are also shorter than minDist
	 * metres. The newest track is kept, since recording may go on in it.
	 */
	public void cleanTracks(int minPoints, double minDist) {
		// A track is junk only when it is both under minPoints and under minDist.
		String junk = "SELECT `id` FROM `track` WHERE `size` < ? AND `odo` < ? AND `id` < (SELECT MAX(`id`) FROM `track`)";
		// Points are deleted first, because the next statement removes the track ids this one
		// looks up.
		exec("DELETE FROM `trackpoint` WHERE `trackid` IN (" + junk + ")", minPoints, minDist);
		exec("DELETE FROM `track` WHERE `id` IN (" + junk + ")", minPoints, minDist);
	}

	/**
	 * Updates the stored trackable (found by reference, else by tracking number) or inserts it. An
	 * unknown tracking number, a missing note or icon does not replace a stored one.
	 */
	public boolean saveTrackable(Trackable t) {
		ContentValues cv = new ContentValues();
		cv.put("reference", t.reference);
		// Left out so that an update keeps the stored tracking number; a new row gets NULL.
		if (t.hasTrackingNo()) cv.put("tracking", t.tracking);
		cv.put("name", t.name);
		cv.put("owner", t.owner);
		cv.put("gs_ownerid", t.gs_ownerid);
		cv.put("goal", StringEscapeUtils.escapeHtml4(t.goal));
		cv.put("description", StringEscapeUtils.escapeHtml4(t.description));
		if (t.icon != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless; the quality value 100 does not change the output.
			t.icon.compress(Bitmap.CompressFormat.PNG, 100, out);
			cv.put("icon", out.toByteArray());
		}
		cv.put("archived", t.archived ? 1 : 0);
		cv.put("curr_cache", t.curr_cache);
		cv.put("curr_owner", t.curr_owner);
		if (t.note != null) cv.put("note", t.note);
		// Insert only when no stored row matched.
		if (db.update("trackable", cv, tbWhere(t), tbArgs(t)) > 0) return true;
		return db.insert("trackable", null, cv) >= 0;
	}

	private static String tbWhere(Trackable t) {
		// reference is preferred; tracking is the key only when reference is null.
		return t.reference != null ? "`reference` = ?" : "`tracking` = ?";
	}

	private static String[] tbArgs(Trackable t) {
		return new String[] { t.reference != null ? t.reference : t.tracking };
	}

	/**
	 * Deletes the trackable with this reference or tracking number, and its logs.
	 */
	public int deleteTb(String referenceOrTracking) {
		String[] args = new String[] { referenceOrTracking };
		// Logs are matched by tbid against the given string; the trackable by reference or
		// tracking.
		db.delete("trackablelog", "`tbid` = ?", args);
		return db.delete("trackable", "`reference` = ? OR `tracking` = ?", new String[] { referenceOrTracking, referenceOrTracking });
	}

	/**
	 * Fills t.logs, newest first. Column 9 is the cache name, from the local cache when stored.
	 */
	public void readTbLogs(Trackable t) {
		t.logs = new ArrayList<>();
		// Without a reference no logs are read, and t.logs stays an empty list.
		if (t.reference == null) return;
		// trackablelog has 9 columns (0 to 8), so the IFNULL name is column 9. The LEFT JOIN keeps
		// logs of caches not stored locally, which fall back to cachename.
		Cursor c = db.rawQuery("SELECT `trackablelog`.*, IFNULL(`geocache`.`name`, `trackablelog`.`cachename`) FROM `trackablelog` LEFT JOIN `geocache` ON `geocache`.`id` = `trackablelog`.`cacheid` WHERE `tbid` = ? ORDER BY `date` DESC",
				new String[] { t.reference });
		while (c.moveToNext()) t.logs.add(new TrackableLog(c));
		c.close();
	}

	public void saveTbCurrCache(Trackable t, String cacheCode) {
		ContentValues cv = new ContentValues();
		cv.put("curr_cache", cacheCode);
		db.update("trackable", cv, tbWhere(t), tbArgs(t));
		t.curr_cache = cacheCode;
	}

	public void deleteTbLogs(String reference) {
		db.delete("trackablelog", "`tbid` = ?", new String[] { reference });
	}

	public void saveTbLog(TrackableLog l) {
		ContentValues cv = new ContentValues();
		cv.put("tbid", l.tbid);
		cv.put("cacheid", l.cacheid);
		cv.put("date", l.date);
		cv.put("type", l.type);
		cv.put("finder", l.finder);
		cv.put("text", l.text);
		cv.put("gs_logid", l.gs_logid);
		cv.put("cachename", l.cacheName);
		db.insert("trackablelog", null, cv);
	}

	public int deleteTbLog(TrackableLog l) {
		// IS instead of = lets NULL fields match NULL.
		return exec("DELETE FROM `trackablelog` WHERE `tbid` IS ? AND `cacheid` IS ? AND `date` = ? AND `type` IS ? AND `finder` IS ? AND `gs_logid` = ?",
				l.tbid, l.cacheid, l.date, l.type, l.finder, l.gs_logid);
	}

	public Cursor readTrackables() {
		return db.rawQuery("SELECT * FROM `trackable` ORDER BY `name`", null);
	}

	/**
	 * Runs an UPDATE or DELETE with bound values (null allowed) and returns the rows changed.
	 */
	private int exec(String sql, Object... args) {
		SQLiteStatement st = db.compileStatement(sql);
		for (int i = 0; i < args.length; i++) {
			// Bind positions are 1-based; bindObjectToProgram binds a null as NULL.
			DatabaseUtils.bindObjectToProgram(st, i + 1, args[i]);
		}
		// Returns the rows changed by the UPDATE or DELETE.
		int n = st.executeUpdateDelete();
		st.close();
		return n;
	}

}
