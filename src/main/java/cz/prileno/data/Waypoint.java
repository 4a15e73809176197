/*
 * Models a waypoint tied to a parent cache. It is built from a database cursor row or from a JSON
 * object, and written back through the shared database adapter. The type string drives icons,
 * short codes, physical status and visit handling, all through substring checks in a fixed order.
 * The comment column can carry an embedded formula block, which parseComment splits off into
 * formula and visited. One stored integer packs the visited and overwrite state: the cursor
 * constructor unpacks it and getFlag packs it again, while every save or update stamps both update
 * times first.
 */
package cz.prileno.data;

import android.database.Cursor;

import cz.prileno.R;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.PreferenceHelper;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Waypoint extends GeoPoint {

	public String parentName;
	public String prefix;
	public String comment;
	public String formula;
	public boolean visited;
	/**
	 * Stored inverted in the flag integer, so true here means bit 1 is clear.
	 */
	public boolean doNotOverwrite;
	public String lookup;
	/**
	 * When true, every save and update variant returns without touching the database.
	 */
	public boolean doNotSave;

	public Waypoint() {
		super();
		this.type = "Final Location";
		this.prefix = "00";
		this.comment = "";
		this.formula = "";
		this.visited = false;
		this.doNotOverwrite = false;
	}

	public Waypoint(Cursor wptCursor) {
		super();
		// Columns 0 to 13 are read by fixed position, so the query must select them in exactly
		// this order; the columns after them are looked up by name and may be absent.
		this.key = wptCursor.getInt(0);
		this.code = wptCursor.getString(1);
		this.guid = wptCursor.getString(2);
		this.setLat(wptCursor.getDouble(3));
		this.setLon(wptCursor.getDouble(4));
		this.name = wptCursor.getString(5);
		this.prefix = wptCursor.getString(6);
		this.lookup = wptCursor.getString(7);
		this.type = translateWptName(wptCursor.getString(8));
		this.shortDescr = wptCursor.getString(9);
		this.comment = wptCursor.getString(10);
		if (this.comment != null) {
			parseComment();
		}
		int flag = wptCursor.getInt(11);
		// Bit 1 set means the waypoint may be overwritten, hence the negation, and bit 4 marks a
		// visit; for example flag 5 gives doNotOverwrite false and visited true.
		this.doNotOverwrite = !((flag & 1) != 0);
		this.visited = ((flag & 4) != 0);
		this.dateUpdate = wptCursor.getInt(12);
		// If column 13 cannot be read as a double, the error is ignored and dateUpdate2 keeps the
		// value left by super().
		try {
			this.dateUpdate2 = wptCursor.getDouble(13);
		} catch (Exception ignore) {
		}

		// Each optional named column falls back to a default when the query did not select it, for
		// example status CS_ACTIVE and zero difficulty and terrain.
		int k = wptCursor.getColumnIndex("parentName");
		if (k >= 0)
			this.parentName = wptCursor.getString(k);
		else
			this.parentName = "";

		int lStatus = wptCursor.getColumnIndex("cachestatus");
		if(lStatus >= 0) {
			this.status = wptCursor.getInt(lStatus);
		}else{
			this.status = CS_ACTIVE;
		}

		int lDtFound = wptCursor.getColumnIndex("dtfound");
		if (lDtFound >= 0) {
			this.dateFound = wptCursor.getInt(lDtFound);
		} else {
			this.dateFound = 0;
		}

		int lAuthor = wptCursor.getColumnIndex("author");
		if (lAuthor >= 0) {
			this.owner = wptCursor.getString(lAuthor);
		} else {
			this.owner = null;
		}

		int lSize = wptCursor.getColumnIndex("cachesize");
		if (lSize >= 0) {
			this.size = wptCursor.getString(lSize);
		} else {
			this.size = GeoCache.sizeIndex2String(-1);
		}

		int lDiff = wptCursor.getColumnIndex("difficulty");
		if (lDiff >= 0) {
			this.diff = wptCursor.getDouble(lDiff);
		} else {
			this.diff = 0.0d;
		}

		int lTerr = wptCursor.getColumnIndex("terrain");
		if (lTerr >= 0) {
			this.terr = wptCursor.getDouble(lTerr);
		} else {
			this.terr = 0.0d;
		}
	}

	/**
	 * Each missing JSON key leaves its field null, and missing coordinates put the point at 0,0.
	 * The code stays null and both update times are set to now.
	 */
	public Waypoint(JSONObject json) {
		super();
		this.code = null;
		try {
			this.name = json.getString("name");
		} catch (JSONException e) {
			this.name = null;
		}
		try {
			this.prefix = json.getString("prefix");
		} catch (JSONException e) {
			this.prefix = null;
		}
		try {
			this.shortDescr = json.getString("description");
		} catch (JSONException e) {
			this.shortDescr = null;
		}
		try {
			JSONObject coord = json.getJSONObject("coordinates");
			this.setLat(coord.getDouble("latitude"));
			this.setLon(coord.getDouble("longitude"));
		} catch (JSONException e) {
			this.setLat(0);
			this.setLon(0);
		}
		try {
			this.type = translateWptName(json.getString("typeName"));
		} catch (JSONException e) {
			this.type = null;
		}
		this.dateUpdate = GgDate.now();
		this.dateUpdate2 = FormatUtils.UnixTimeToDateTime(Calendar.getInstance()
				.getTimeInMillis());
	}

	/**
	 * Case-insensitively renames the two stage types to the names the type checks look for, so
	 * "physical stage" becomes "Stages of a Multicache". Any other text passes through unchanged;
	 * the input must not be null.
	 */
	public static String translateWptName(String input) {
		String output;

		if (input.equalsIgnoreCase("Virtual Stage")) {
			output = "Question to Answer";
		} else if (input.equalsIgnoreCase("Physical Stage")) {
			output = "Stages of a Multicache";
		} else {
			output = input;
		}
		return output;
	}

	public String toString() {
		return "'" + prefix + "'";
	}

	/**
	 * A <? ?> block is cut out first, then a <! !> block is searched in the already shortened
	 * comment, so a <! block after a <? block is dropped with that cut. Example:
	 * note<!{"visited":true,"formula":"A+B"}!> leaves comment "note", visited true and formula
	 * "A+B".
	 */
	public void parseComment() {
		int b, e;

		b = comment.indexOf("<?");
		e = comment.indexOf("?>");
		if ((b > -1) && (e > -1) && (b < e)) {
			formula = comment.substring(b + 2, e);
			comment = comment.substring(0, b);
		}

		b = comment.indexOf("<!");
		e = comment.indexOf("!>");
		if ((b > -1) && (e > -1) && (b < e)) {
			formula = comment.substring(b + 2, e);
			comment = comment.substring(0, b);
		}

		// If the extracted text is not JSON, the exception is swallowed and formula keeps the raw
		// text; JSON without a formula key sets formula to empty.
		try {
			JSONObject json = new JSONObject(formula);
			try {
				visited = json.getBoolean("visited");
			} catch (JSONException ignore) {
			}
			try {
				formula = json.getString("formula");
			} catch (JSONException ignore) {
				formula = "";
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * The first matching substring wins, so a type containing both Final and Stages gets the final
	 * icon; no match returns 0.
	 */
	public int getIcon(boolean small) {
		if (this.type.contains("Final")) {
			return (R.drawable.ic_wpt_final);
		} else if (this.type.contains("Parking")) {
			return (R.drawable.ic_wpt_parking);
		} else if (this.type.contains("Question")) {
			return (R.drawable.ic_wpt_qta);
		} else if (this.type.contains("Reference")) {
			return (R.drawable.ic_wpt_reference);
		} else if (this.type.contains("Stages")) {
			return (R.drawable.ic_wpt_stage);
		} else if (this.type.contains("Trail")) {
			return (R.drawable.ic_wpt_trailhead);
		}
		return (0);
	}

	/**
	 * Same check order as getIcon, returning the 64-pixel drawables.
	 */
	public int getBigIcon() {
		if (this.type.contains("Final")) {
			return (R.drawable.ic_wpt_final64);
		} else if (this.type.contains("Parking")) {
			return (R.drawable.ic_wpt_parking64);
		} else if (this.type.contains("Question")) {
			return (R.drawable.ic_wpt_qta64);
		} else if (this.type.contains("Reference")) {
			return (R.drawable.ic_wpt_reference64);
		} else if (this.type.contains("Stages")) {
			return (R.drawable.ic_wpt_stage64);
		} else if (this.type.contains("Trail")) {
			return (R.drawable.ic_wpt_trailhead64);
		}
		return (0);
	}

	@Override
	public String getName() {
		return this.name + " (" + this.parentName + ")";
	}

	/**
	 * Only types containing Final or Stages count as physical; any other match or no match gives
	 * false.
	 */
	public boolean isPhysical() {
		if (this.type.contains("Final")) {
			return (true);
		} else if (this.type.contains("Parking")) {
			return (false);
		} else if (this.type.contains("Question")) {
			return (false);
		} else if (this.type.contains("Reference")) {
			return (false);
		} else if (this.type.contains("Stages")) {
			return (true);
		} else if (this.type.contains("Trail")) {
			return (false);
		}
		return (false);
	}

	/**
	 * This code is the key that setVisited passes to the auto-visit preference; an unmatched type
	 * gives the empty string.
	 */
	public String getTypeShort() {
		if (this.type.contains("Final")) {
			return ("fin");
		} else if (this.type.contains("Parking")) {
			return ("pa");
		} else if (this.type.contains("Question")) {
			return ("qta");
		} else if (this.type.contains("Reference")) {
			return ("ref");
		} else if (this.type.contains("Stages")) {
			return ("som");
		} else if (this.type.contains("Trail")) {
			return ("th");
		}
		return ("");
	}

	/**
	 * Index 3 and any index outside 0 to 5 fall through to Reference Point.
	 */
	public static String Index2String(int index) {
		String wptType = "Reference Point";
		switch (index) {
		case 0:
			wptType = "Final Location";
			break;
		case 1:
			wptType = "Parking Area";
			break;
		case 2:
			wptType = "Question to Answer";
			break;
		case 4:
			wptType = "Stages of a Multicache";
			break;
		case 5:
			wptType = "Trailhead";
			break;
		}

		return (wptType);
	}

	/**
	 * Inverse of the unpacking in the cursor constructor: visited and overwritable gives 4 + 1 =
	 * 5.
	 */
	public int getFlag() {
		return ((visited ? 4 : 0) + (doNotOverwrite ? 0 : 1));
	}

	@Override
	public Waypoint clone() {
		// Copies field by field onto a fresh instance; dateFound, owner, size, diff, terr and
		// doNotSave are not carried over.
		Waypoint data = new Waypoint();
		data.key = this.key;
		data.code = this.code;
		data.guid = this.guid;
		data.setLat(this.getLat());
		data.setLon(this.getLon());
		data.name = this.name;
		data.prefix = this.prefix;
		data.lookup = this.lookup;
		data.type = this.type;
		data.shortDescr = this.shortDescr;
		data.comment = this.comment;
		data.formula = this.formula;
		data.visited = this.visited;
		data.doNotOverwrite = this.doNotOverwrite;
		data.dateUpdate = this.dateUpdate;
		data.dateUpdate2 = this.dateUpdate2;
		data.parentName = this.parentName;
		data.status = this.status;
		return (data);
	}

	/**
	 * Opens and closes the shared adapter itself. The long row id from saveWpt is cast to int: a
	 * negative value means failure, otherwise it becomes the new key.
	 */
	public synchronized boolean save() {
		if (doNotSave)
			return false;
		this.dateUpdate = GgDate.now();
		this.dateUpdate2 = FormatUtils.UnixTimeToDateTime(Calendar.getInstance()
				.getTimeInMillis());
		GgDbAdapter db = GgDbAdapter.getInstance();
		if (db.open() != null) {
			int k = (int) db.saveWpt(this);
			db.close();
			if (k < 0)
				return false;
			this.key = k;
			return true;
		}
		return false;
	}

	/**
	 * Uses an adapter the caller has already opened and leaves it open.
	 */
	public synchronized boolean save(GgDbAdapter db) {
		if (doNotSave)
			return false;
		this.dateUpdate = GgDate.now();
		this.dateUpdate2 = FormatUtils.UnixTimeToDateTime(Calendar.getInstance()
				.getTimeInMillis());
		int k = (int) db.saveWpt(this);
		if (k < 0)
			return false;
		this.key = k;
		return true;
	}

	/**
	 * Works like save but through updateWpt, whose outcome is not checked, and the key is left
	 * unchanged.
	 */
	public void update() {
		if (doNotSave)
			return;
		this.dateUpdate = GgDate.now();
		this.dateUpdate2 = FormatUtils.UnixTimeToDateTime(Calendar.getInstance()
				.getTimeInMillis());
		GgDbAdapter db = GgDbAdapter.getInstance();
		if (db.open() != null) {
			db.updateWpt(this);
			db.close();
		}
	}

	public void update(GgDbAdapter db) {
		if (doNotSave)
			return;
		this.dateUpdate = GgDate.now();
		this.dateUpdate2 = FormatUtils.UnixTimeToDateTime(Calendar.getInstance()
				.getTimeInMillis());
		db.updateWpt(this);
	}

	/**
	 * Deletes the row matching key and returns the adapter's result, or false when the adapter
	 * cannot be opened.
	 */
	public boolean delete() {
		GgDbAdapter db = GgDbAdapter.getInstance();
		if (db.open() != null) {
			boolean b = db.deleteWpt(this.key);
			db.close();
			return (b);
		}
		return (false);
	}

	/**
	 * With a null db, a separate instance from getInstance(true) is opened and closed here; a
	 * given db is used and left open. The lookup combines this waypoint's code with lCode and
	 * lTag.
	 */
	public boolean hasTag(String lCode, String lTag, GgDbAdapter db) {
		GgDbAdapter myDb;
		if (db == null) {
			myDb = GgDbAdapter.getInstance(true);
			if (myDb.open() == null)
				return false;
		} else {
			myDb = db;
		}
		boolean b = myDb.hasTag(this.code, lCode, lTag);
		if (db == null)
			myDb.close();
		return b;
	}

	public void setVisited() {
		// Sets visited only when the preference for this type's short code allows it, but update
		// runs either way and so refreshes both update times.
		if (PreferenceHelper.getInstance().getWpsVisitedAuto(getTypeShort()))
			this.visited = true;
		this.update();
	}

	@Override
	public int compareTo(GeoPoint another) {
		// Sort order 0 compares by distance and 1 by prefix plus name ignoring case, so "00Final"
		// sorts before "01Parking". Any other order, or a non-Waypoint, defers to GeoPoint.
		if (another instanceof Waypoint) {
			Waypoint wpt = (Waypoint) another;
			int sortOrder = PreferenceHelper.getInstance().getWptSortOrder();
			if (sortOrder == 0) {
				return Float.compare(this.getDistanceF(false),
						wpt.getDistanceF(false));

			} else if (sortOrder == 1) {
				return (this.prefix + this.name)
						.compareToIgnoreCase(wpt.prefix + wpt.name);
			}
		}
		return super.compareTo(another);
	}
}
