/*
 * Represents one geocache log, loaded either from a local database row or from a web API JSON
 * object, and sent back to the API as a published log or as a draft. A stored row keeps its flags
 * as a JSON block after the message text. sendNew builds the final text through formatLog and
 * posts it. For a published log it then re-saves the local row under the returned reference code
 * and uploads the attached images and the trackable logs. Log type names and numeric ids are
 * translated by getLogType and getLogTypeName. The database adapter is opened and closed around
 * each use, and API errors are read back from the status kept in GlobalDataManager.
 */
package cz.prileno.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import cz.prileno.R;
import cz.prileno.utils.GcLiveApiNew;
import cz.prileno.utils.GeocachingUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.JSONFunctions;
import cz.prileno.utils.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Geocache Log
 */
public class GeoLog implements Comparable<GeoLog> {

    /**
     * Position of this find among the day's finds; the value -1 makes sendNew ask the database
     * instead.
     */
    public int todayIndex = -1; //auxillary for log commit
    public boolean checked = true;
    /**
     * Rebuilt at the start of every sendNew call and filled with API and image error messages.
     */
    public StringBuilder errors;

    public String id;
    /**
     * Day of the log as an int, handed to GgDate for formatting and to the database when counting
     * finds.
     */
    public int date;
    public String type;
    public String finder;
    public String text;
    public String cacheName;
    public int gs_logid;
    /**
     * Read by sendNew and formatLog as a time of day in HHMM form: 1435 gives hours 14 and minutes
     * 35.
     */
    public int gs_finderid;
    public boolean favoritePoint;
    /**
     * Trackable lists, which sendTrackables strips of parentheses and splits on semicolons.
     */
    public String pickedTbs;
    public String droppedTbs;
    public String visitedTbs;
    /**
     * Stays null until a stored image entry is read, so readers check for null before iterating.
     */
    public ArrayList<GeoLogImage> images = null;

    /**
     * @return whether the given log type counts as a find
     */
    public static boolean isFoundType (String type) {
        // Exact, case-sensitive match, unlike the case-insensitive getLogType.
        return "Found it".equals(type) || "Attended".equals(type) || "Webcam Photo Taken".equals(type);
    }

    public GeoLog () {
        super();
        id = "";
        date = 0;
        // A new log starts with the type most recently stored by save.
        type = PreferenceHelper.getInstance().getLastCacheLog();
        finder = "";
        gs_logid = gs_finderid = 0;
        favoritePoint = false;
        pickedTbs = droppedTbs = visitedTbs = text = cacheName = "";
        images = null;
    }

    public GeoLog (Cursor c) {
        super();

        // Columns are read by position: 1 geocache code, 2 date, 3 type, 4 finder, 5 compressed
        // text, and 6 and 7 fill gs_logid and gs_finderid.
        id = c.getString(1);
        date = c.getInt(2);
        type = c.getString(3);
        finder = c.getString(4);

        /* Decompress the text */
        byte[] compressedBytes = c.getBlob(5);

        // A corrupt blob keeps only the text inflated before the error; with none, text stays
        // null and the flag parsing below is skipped.
        String inflated = GgDbAdapter.inflate(compressedBytes);
        if (!inflated.isEmpty()) {
            text = StringEscapeUtils.unescapeHtml4(inflated);
        }

        /* Read flags from json data */
        if (text != null) {
            // Flags are stored as JSON between "<?" and "?>" after the message. For
            // "TFTC<?{"favPoint":true}?>", text becomes "TFTC" and favoritePoint becomes true;
            // anything from the opening marker on is cut from text.
            int start = text.indexOf("<?");
            int end = text.indexOf("?>");
            if (start>-1 && end>-1) {
                JSONObject jObject = null;
                String str = text.substring(start+2, end);
                text = text.substring(0,start);

                try {
                    jObject = new JSONObject(str);

                    // Each flag is read in its own try, so a missing key leaves that field at its
                    // default and the others are still read.
                    try {
                        favoritePoint = jObject.getBoolean("favPoint");
                    }
                    catch (JSONException e) { }

                    try {
                        pickedTbs = jObject.getString("pick");
                    }
                    catch (JSONException e) { }

                    try {
                        droppedTbs = jObject.getString("drop");
                    }
                    catch (JSONException e) { }

                    try {
                        visitedTbs = jObject.getString("visit");
                    }
                    catch (JSONException e) { }

                    // getJSONArray throws when "images" is absent, which lands in the outer catch;
                    // flags read above are kept, and a bad entry stops the loop with the earlier
                    // images kept.
                    JSONArray jaImages = jObject.getJSONArray("images");
                    if (jaImages != null) {
                        for (int i=0; i<jaImages.length(); i++) {
                            JSONObject jImage = jaImages.getJSONObject(i);
                            GeoLogImage img = new GeoLogImage();
                            try {
                                img.path = jImage.getString("path");
                            }
                            catch (JSONException e) { }

                            if (images == null) {
                                images = new ArrayList<>();
                            }

                            images.add(img);
                        }
                    }
                }
                catch (JSONException jExc) {
                }
            }
        }

        gs_logid = c.getInt(6);
        gs_finderid = c.getInt(7);
    }

    /**
     * Fields that parseJsonNew does not set keep Java defaults here, so cacheName, the trackable
     * strings and images are null, unlike with the no-argument constructor.
     */
    public GeoLog (JSONObject jObj,  String userId) {
        super();
        parseJsonNew(jObj, userId);
    }

    public void parseJsonNew (JSONObject jObj, String userId) {
        id = userId;

        try {
            // Any failure while reading or parsing loggedDate leaves date at 0.
            GgDate dateFound = new GgDate(JSONFunctions.parseDateYMD(jObj.getString("loggedDate")));
            date = dateFound.getDate();
        }
        catch (Exception e) {
            date = 0;
        }

        try {
            // The type comes from the numeric id, and an id unknown to getLogTypeName gives a null
            // type.
            JSONObject jTr = jObj.getJSONObject("geocacheLogType");
            if (jTr != null) {
                int logType = jTr.getInt("id");
                type = getLogTypeName(logType);
            }
        }
        catch (JSONException e) {
            type = null;
        }

        try {
            JSONObject jTr = jObj.getJSONObject("owner");
            if  (jTr != null) {
                finder = jTr.getString("username");
            }
        }
        catch (JSONException e) {
            // gs_finderid is not read from the JSON; a missing owner also sets it to zero.
            finder = null;
            gs_finderid = 0;
        }

        try {
            text = StringEscapeUtils.unescapeHtml4(jObj.getString("text"));
        }
        catch (JSONException e) {
            text = null;
        }

        try {
            String logRef = jObj.getString("referenceCode");
            // The reference code is turned into a number by cacheCodeToCacheId and narrowed to
            // int.
            gs_logid = (int) GeocachingUtils.cacheCodeToCacheId(logRef);
        }
        catch (JSONException e) {
            gs_logid = 0;
        }

    }

    @Override
    public GeoLog clone () {
        // Starting from new GeoLog() gives todayIndex -1, checked true and images null, because
        // images, errors and these two fields are not copied.
        GeoLog clone = new GeoLog();
        clone.id = this.id;
        clone.date = this.date;
        clone.type = this.type;
        clone.finder = this.finder;
        clone.text = this.text;
        clone.cacheName = this.cacheName;
        clone.gs_logid = this.gs_logid;
        clone.gs_finderid = this.gs_finderid;
        clone.favoritePoint = this.favoritePoint;
        clone.pickedTbs = this.pickedTbs;
        clone.droppedTbs = this.droppedTbs;
        clone.visitedTbs = this.visitedTbs;

        return clone;
    }

    public int getLogType () {
        // Maps the name to its API id, ignoring case; a null or unrecognised name falls back to 4,
        // the "Write note" id.
        if ("Found it".equalsIgnoreCase(type)) return 2;
        if ("Didn't find it".equalsIgnoreCase(type)) return 3;
        if ("Write note".equalsIgnoreCase(type)) return 4;
        if ("Archive".equalsIgnoreCase(type)) return 5;
        if ("Permanently Archived".equalsIgnoreCase(type)) return 6;
        if ("Needs Archived".equalsIgnoreCase(type)) return 7;
        if ("Will Attend".equalsIgnoreCase(type)) return 9;
        if ("Attended".equalsIgnoreCase(type)) return 10;
        if ("Webcam Photo Taken".equalsIgnoreCase(type)) return 11;
        if ("Unarchive".equalsIgnoreCase(type)) return 12;
        if ("Retrieve It from a Cache".equalsIgnoreCase(type)) return 13;
        if ("Dropped Off".equalsIgnoreCase(type)) return 14;
        if ("Transfer".equalsIgnoreCase(type)) return 15;
        if ("Mark Missing".equalsIgnoreCase(type)) return 16;
        if ("Post Reviewer Note".equalsIgnoreCase(type)) return 18;
        if ("Grab It (Not from a Cache)".equalsIgnoreCase(type)) return 19;
        if ("Temporarily Disable Listing".equalsIgnoreCase(type)) return 22;
        if ("Enable Listing".equalsIgnoreCase(type)) return 23;
        if ("Publish Listing".equalsIgnoreCase(type)) return 24;
        if ("Retract Listing".equalsIgnoreCase(type)) return 25;
        if ("Needs Maintenance".equalsIgnoreCase(type)) return 45;
        if ("Owner Maintenance".equalsIgnoreCase(type)) return 46;
        if ("Update Coordinates".equalsIgnoreCase(type)) return 47;
        if ("Discovered It".equalsIgnoreCase(type)) return 48;
        if ("Post Reviewer Note".equalsIgnoreCase(type)) return 68;
        if ("Move To Collection".equalsIgnoreCase(type)) return 69;
        if ("Move To Inventory".equalsIgnoreCase(type)) return 70;
        if ("Announcement".equalsIgnoreCase(type)) return 74;
        if ("Visited".equalsIgnoreCase(type)) return 75;
        return 4;
    }

    public String getIcon () {
        if (type == null) return "icon_note";

        // The id is padded to two digits, so "Found it" gives "icon_log_02" and an unknown type
        // gives "icon_log_04".
        return "icon_log_"+String.format("%02d", getLogType());
    }

    public boolean isFoundType () {
        return isFoundType(this.type);
    }

    public boolean isImportantType () {
        return "Temporarily Disable Listing".equals(type) ||
            "Enable Listing".equals(type) ||
            "Publish Listing".equals(type) ||
            "Unarchive".equals(type) ||
            "Archive".equals(type) ||
            "Permanently Archived".equals(type);
    }

    public boolean isDisableType () {
        return "Temporarily Disable Listing".equals(type);
    }

    public boolean isEnableType () {
        return "Enable Listing".equals(type);
    }

    public boolean isValid () {
        // getIcon returns a non-empty name for every type, including null, so this returns true.
        return getIcon().length()>0;
    }

    public void  save () {
        GgDbAdapter da = GgDbAdapter.getInstance();
        // When the database cannot be opened, nothing is saved and the last-used type stays
        // unchanged, but the found count is still reset.
        if (da.open() != null) {
            da.saveLog(this);
            da.close();

            PreferenceHelper.getInstance().setLastCacheLog(type);
        }

        // reset the found counter
        GlobalDataManager.getInstance().setFoundCount(0);
    }

    /**
     * Callback through which sendNew reports each image upload as a text label.
     */
    public interface onLogProgressListener {
        void onLogProgress (String label);
    }

    public boolean send (boolean sync) {
        return send (sync, null);
    }

    public boolean send (boolean sync, onLogProgressListener prgList) {
        return sendNew(sync, prgList);
    }

    public boolean sendNew (boolean sync, onLogProgressListener prgList) {
        errors = new StringBuilder();
        // ok is not changed below, and each failure returns false directly.
        boolean ok = true;

        PreferenceHelper.getInstance().getAccessToken();

        // The time of day comes from gs_finderid in HHMM form; an unreadable date falls back to
        // new GgDate().
        int hours = gs_finderid/100;
        int minutes = gs_finderid%100;

        GgDate gdLogDate;

        try {
            gdLogDate = new GgDate(this.date);
        }
        catch (Exception e) {
            gdLogDate = new GgDate();
        }

        TimeZone tz = TimeZone.getDefault();
        // A configured hour correction is added to the log hour. The lenient Date constructor
        // rolls any overflow into the next day, so 23 + 2 gives 01:00 on the following day.
        int correction = PreferenceHelper.getInstance().getLogTimeCorrection("pref_api_time_corr");

        Calendar cal = Calendar.getInstance(tz);
        // Date's deprecated constructor builds this wall-clock time in the default time zone, with
        // the year counted from 1900 and the month from 0.
        Date dt = new Date(gdLogDate.getYear()-1900, gdLogDate.getMonth()-1, gdLogDate.getDay(), hours+correction, minutes);
        cal.setTime(dt);
        long offset = tz.getOffset(cal.getTimeInMillis());

        long millis;

        // A published log gets the zone offset added, so that the UTC formatter prints the local
        // wall clock. For example, 14:35 at UTC+2 is 12:35Z, and adding two hours prints 14:35,
        // while a draft prints the real UTC instant, 12:35.
        if (sync) {
            millis = cal.getTimeInMillis() + offset;
        }
        else {
            millis = cal.getTimeInMillis();
        }

        String logDate = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        logDate = formatter.format(millis);

        GgDbAdapter da = GgDbAdapter.getInstance(true);
        da.open();

        int noCacheFound = 0;
        int noTodayFinds = 0;

        // Find counters are only needed for found types; other types leave them at 0, and
        // formatLog blanks their placeholders.
        if (isFoundType()) {
            noCacheFound = da.getPendingLogsCount();
            noTodayFinds = this.todayIndex == -1 ? da.getTodayLogIndex(this.date, this.gs_finderid) : this.todayIndex;
        }

        // text is replaced by the filled template, with the previous text inserted at [L].
        this.text = formatLog(noTodayFinds, noCacheFound);

        // Drafts carry the favorite point and the trackables as extra lines in the note; picked
        // trackables keep their parentheses.
        if (!sync) {
            if (this.favoritePoint) {
                this.text += "\r\n"+PreferenceHelper.getInstance().getContext().getString(R.string.log_favPoint);
            }

            if (this.pickedTbs!=null && this.pickedTbs.length()>0) {
                this.text += "\r\n Picked: "+this.pickedTbs;
            }

            if (this.droppedTbs!=null && this.droppedTbs.length()>0) {
                this.text += "\r\n Dropped: "+this.droppedTbs.replaceAll("[()]","");
            }

            if (this.visitedTbs!=null && this.visitedTbs.length()>0) {
                this.text += "\r\n Visited: "+this.visitedTbs.replaceAll("[()]","");
            }
        }

        JSONObject jr = new JSONObject();
        try {
            jr.put("geocacheCode", this.id);

            JSONObject jtr = new JSONObject().put("id", this.getLogType());
            jr.put("geocacheLogType", jtr);

            // Published logs and drafts use different field names for the date, the text and the
            // favorite point.
            if (sync) {
                jr.put("loggedDate", logDate);
                jr.put("text", this.text);
                if (this.favoritePoint) jr.put("usedFavoritePoint", true);
            }
            else {
                jr.put("loggedDateUtc", logDate);
                jr.put("note", this.text);
                if (this.favoritePoint) jr.put("useFavoritePoint", true);
            }
        }
        catch (JSONException e) {
            da.close();
            return false;
        }

        JSONObject json = null;
        // checkJSONStatusNew records the outcome in GlobalDataManager; a status code above 0
        // counts as failure and is reported as "[code] message".
        json = JSONFunctions.postJSONtoURL(sync?GcLiveApiNew.createLogURL:GcLiveApiNew.createDraftURL, jr);
        JSONFunctions.checkJSONStatusNew(json);

        if (GlobalDataManager.getInstance().getStatusCode() > 0) {
            da.close();
            errors.append("["+GlobalDataManager.getInstance().getStatusCode()+"] "+GlobalDataManager.getInstance().getStatusMessage());
            return false;
        }

        if (sync) {
            // The local row is removed and then saved again with gs_logid taken from the returned
            // reference code, whose first two characters are dropped before base-31 decoding.
            da.deleteLog(this, true);
            try {
                this.gs_logid = (int) GeocachingUtils.base31Decode(json.getString("referenceCode").substring(2));
            }
            catch (JSONException e) {
                Log.e("log_tag", "Error parsing data " + e);
                return false;
            }
            da.saveLog(this);

            if (images != null) {
                for (GeoLogImage img : images) {
                    if (prgList != null) {
                        // images of a stored draft have no description (only the path is stored)
                        prgList.onLogProgress(PreferenceHelper.getInstance().getContext().getString(R.string.log_upload_img).replace("#",img.description != null ? img.description : img.path));
                    }

                    // decodeFile samples the image down by powers of two until each side is under
                    // about 1280 pixels. A missing or unreadable file yields null, is listed in
                    // errors, and the next image is tried.
                    Bitmap bmp = img.decodeFile(640);
                    String encode = img.base64Encode(bmp);
                    if (encode==null) {
                        errors.append(PreferenceHelper.getInstance().getContext().getString(R.string.log_img_missing).replace("#","'"+img.description+"' ["+img.path+"]"));
                        errors.append("\n");
                        continue;
                    }

                    JSONObject jImage = new JSONObject();
                    try {
                        jImage.put("description", img.description);
                        jImage.put("base64ImageData", encode);
                    }
                    catch (JSONException e) {
                        da.close();
                        return false;
                    }

                    // The upload address rebuilds the reference code from gs_logid with the "GL"
                    // prefix, reversing the decoding above; a failed upload stops the remaining
                    // images.
                    json = JSONFunctions.postJSONtoURL(GcLiveApiNew.addLogImageURL.replace("{referenceCode}", "GL" + GeocachingUtils.base31Encode(this.gs_logid)), jImage);
                    JSONFunctions.checkJSONStatusNew(json);
                    if (GlobalDataManager.getInstance().getStatusCode() > 0) {
                        da.close();
                        errors.append(GlobalDataManager.getInstance().getStatusMessage());
                        return false;
                    }
                }
            }

            // TB logs synced with geocache log!
            sendTrackables(this.droppedTbs, TrackableLog.getLogType("Dropped Off"), millis);
            // Picked trackables are not posted here; dropped and visited ones use the same millis
            // as the log itself.
            sendTrackables(this.visitedTbs, TrackableLog.getLogType("Visited"), millis);

            // Trackable failures are collected through addMessage, and the status is cleared so
            // that no trackable error stays as the last status code.
            GlobalDataManager.getInstance().setStatus(0, null);
        }

        da.close();

        return ok;
    }

    public void saveDtfound (int dtFound, int timeFound) {
        GgDbAdapter da = GgDbAdapter.getInstance();
        // The save is skipped without error when the database cannot be opened.
        if (da.open() != null) {
            da.saveDtFound(this.id, dtFound, timeFound);
            da.close();
        }
    }

    /**
     * Fills the template from preferences: [D] date, [T] HH:MM from gs_finderid, [N] getNoOfFinds
     * count plus one, [I] noTodayFinds, [C] noCacheFinds, [L] current text. For example, with a
     * count of 41, time 1435, template "#[N] [T] [L]" and text "TFTC", a find gives "#42 14:35
     * TFTC".
     */
    public String formatLog (int noTodayFinds, int noCacheFinds) {
        GgDate gdLogDate;

        try {
            gdLogDate = new GgDate(this.date);
        }
        catch (Exception e) {
            gdLogDate = new GgDate();
        }

        int hours = this.gs_finderid/100;
        int minutes = this.gs_finderid%100;

        String timeFound = String.format(Locale.getDefault(),"%02d:%02d", hours, minutes);

        int noFinds = 0;
        if (this.isFoundType()) {
            GgDbAdapter da = GgDbAdapter.getInstance(true);
            // If the database cannot be opened, [N] becomes 0.
            if (da.open() != null) {
                noFinds = da.getNoOfFinds(this.date, this.gs_finderid) +1;
                da.close();
            }
        }

        String text = PreferenceHelper.getInstance().getFnTemplate().replace("[D]", gdLogDate.toString()).replace("[T]", timeFound);
        if (this.isFoundType()) {
            text = text.replace("[N]", Integer.toString(noFinds)).replace("[I]", Integer.toString(noTodayFinds)).replace("[C]", Integer.toString(noCacheFinds));
        }
        else {
            text = text.replace("[N]","").replace("[I]","").replace("[C]","");
        }

        // A null text leaves [L] empty.
        text = text.replace("[L]", this.text != null ? this.text : "");

        return text;
    }

    private void sendTrackables (String trkbs, int logType, long logTime) {
        // A null or empty list posts nothing.
        if (trkbs == null || trkbs.length() == 0) return;

        String logDate = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        logDate = formatter.format(logTime);

        // Parentheses are stripped and the list is split on semicolons, so "(ABC);(DEF)" posts two
        // logs, one for ABC and one for DEF.
        trkbs = trkbs.replaceAll("[()]","");
        String[] trackables = trkbs.split(";");
        for (String trkb : trackables) {

            JSONObject jr = new JSONObject();
            try {
                jr.put("geocacheCode", this.id);
                jr.put("trackingNumber", trkb);

                JSONObject jtr = new JSONObject().put("id", logType);
                jr.put("trackableLogType", jtr);

                jr.put("loggedDate", logDate);
                jr.put("text", PreferenceHelper.getInstance().getTrackableLog());
            }
            catch (JSONException e) {
            }

            JSONObject json = null;
            json = JSONFunctions.postJSONtoURL(GcLiveApiNew.createTrackableLogURL, jr);
            JSONFunctions.checkJSONStatusNew(json);

            // A failure is recorded with its tracking number, and the loop goes on with the next
            // trackable.
            if (GlobalDataManager.getInstance().getStatusCode()>0) {
                GlobalDataManager.getInstance().addMessage("["+GlobalDataManager.getInstance().getStatusCode()+"] "+GlobalDataManager.getInstance().getStatusMessage()+" ["+trkb+"]");
            }
        }
    }

    public int delete (boolean active) {
        int deleteCount = 0;
        GgDbAdapter da = GgDbAdapter.getInstance();
        // Returns 0 when the database cannot be opened; otherwise returns the count reported by
        // the adapter.
        if (da.open() != null) {
            deleteCount = da.deleteLog(this, active);
            da.close();
        }

        return deleteCount;
    }

    @Override
    public int compareTo(GeoLog otherLog) {
        int retVal = 0;

        // Logs with the same log id and date compare as equal. The others sort newest
        // first, with a higher log id first on the same date.
        if (this.gs_logid == otherLog.gs_logid && this.date == otherLog.date) {
            return retVal;
        }

        // For example, if this log is dated earlier than the other it gets 1, which places it
        // after the newer log.
        if (this.date < otherLog.date || (this.date == otherLog.date && this.gs_logid < otherLog.gs_logid)) {
            retVal = 1;
        }
        else {
            retVal = -1;
        }

        return retVal;
    }

    public String getLogTypeName (int id) {
        // Reverse of getLogType, where unknown ids give null. Ids 18 and 68 both give "Post
        // Reviewer Note", which getLogType turns back into 18.
        switch (id) {
            case 2:
                return "Found it";
            case 3:
                return "Didn't find it";
            case 4:
                return "Write note";
            case 5:
                return "Archive";
            case 6:
                return "Permanently Archived";
            case 7:
                return "Needs Archived";
            case 9:
                return "Will Attend";
            case 10:
                return "Attended";
            case 11:
                return "Webcam Photo Taken";
            case 12:
                return "Unarchive";
            case 13:
                return "Retrieve It from a Cache";
            case 14:
                return "Dropped Off";
            case 15:
                return "Transfer";
            case 16:
                return "Mark Missing";
            case 18:
                return "Post Reviewer Note";
            case 19:
                return "Grab It (Not from a Cache)";
            case 22:
                return "Temporarily Disable Listing";
            case 23:
                return "Enable Listing";
            case 24:
                return "Publish Listing";
            case 25:
                return "Retract Listing";
            case 45:
                return "Needs Maintenance";
            case 46:
                return "Owner Maintenance";
            case 47:
                return "Update Coordinates";
            case 48:
                return "Discovered It";
            case 68:
                return "Post Reviewer Note";
            case 69:
                return "Move To Collection";
            case 70:
                return "Move To Inventory";
            case 74:
                return "Announcement";
            case 75:
                return "Visited";
        }

        return null;
    }

}
