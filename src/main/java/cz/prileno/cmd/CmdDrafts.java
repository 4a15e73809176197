/*
 * Moves pending log drafts between the local database, comma-separated text and the web. readLogs
 * loads every stored draft, adds a cache name and numbers the found-type ones; the exporters and
 * sendToWeb then act only on drafts whose checked flag is set. Every exportTxt overload ends in
 * the PrintWriter one, which writes one row per draft with id, UTC time, type and quoted text,
 * plus log id and one-letter cache type when forExternal is set. updateDrafts reads rows in that
 * external layout back, saving or deleting drafts, and sendToWeb uploads drafts with retries and
 * deletes the sent ones unless told not to.
 */
package cz.prileno.cmd;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;

import cz.prileno.R;
import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoLog;
import cz.prileno.data.GgDate;
import cz.prileno.sync.IfSyncCallback;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CmdDrafts {

	public static final int CED_DB_ERROR = -1;
	public static final int CED_FILE_ERROR = -2;
	public static final int CED_INVALID_ENCODING = -3;


	//========================================================================================
	// Nacte ulozene logy do vData, nalezy ocisluje poradim,
	// vraci pocet nalezu
	//========================================================================================
	public static int readLogs( ArrayList<GeoLog> vData){
		// read logs
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		// When the database can't be opened nothing is added and 0 is returned; otherwise logs are
		// appended, so entries already in vData stay and are numbered by the loop below.
		if (db.open() == null) return 0;
		Cursor c = null;
		GeoLog log;
		try {
			c = db.readLogs(null, 0, true);
			if (c.moveToFirst()) {
				do {
					log = new GeoLog(c);
					// The cache is read only for a display name; a draft whose cache isn't stored
					// shows its cache code (log.id) instead.
					GeoCache cache = db.readCache(log.id, true);
					if (cache != null) {
						log.cacheName = cache.name;
					} else {
						log.cacheName = log.id;
					}
					vData.add(log);

				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			// A query failure is only logged; drafts read up to that point stay in vData and the
			// database is still closed.
			Log.e("PendingLogs", "SQL Error", e);
		}
		db.close();

		// Day counter
		int todayIndex = 0;
		// Numbers found-type drafts 1, 2, 3… in list order and leaves the others unchanged, so for
		// types found, note, found the indexes are 1, untouched, 2 and the method returns 2.
		for (GeoLog todayLog : vData) {
			if (todayLog.isFoundType()) {
				todayIndex++;
				todayLog.todayIndex = todayIndex;
			}
		}
		return todayIndex;
	}


	//========================================================================================
	// Export vsech logu jako text
	//========================================================================================
	static public String export() {
		ArrayList<GeoLog> logs = new ArrayList<>();
		int todayIndex = readLogs(logs);

		// An empty draft list gives a single newline, not an empty string.
		if (logs.size() == 0) return "\n";
		// Uses the external layout, so each row carries the raw draft text followed by log id and
		// cache type columns.
		return exportTxt(logs, null, todayIndex);

	}

	//========================================================================================
	//Zapis draft do souboru
	//========================================================================================
	static public int exportTxt(String filename, ArrayList<GeoLog> logs, 
			ArrayList<GeoLog> resultList, int foundIndex) {

		// create folders if needed
		File f = new File(filename);
		// Only parent folders are created, and only when the file doesn't exist yet; the stream
		// opened with append false truncates an existing file.
		if (!f.exists()) { f.getParentFile().mkdirs(); }

		PrintWriter out;
		try {
			// The file is written in UTF-16, while the string export uses UTF-8.
			out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(filename, false), StandardCharsets.UTF_16)
			);
		} catch (FileNotFoundException e) {
			// A file that can't be opened gives -1 before the database is touched.
			return -1;
		}

		// Internal layout: the text goes through formatLog with the found counter and no log id or
		// cache type columns are written.
		return exportTxt(out, logs, resultList, foundIndex, false);
	}

	static public String exportTxt (ArrayList<GeoLog> logs, ArrayList<GeoLog> resultList, int todayIndex) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Returned as is only when decoding the buffer as UTF-8 throws.
		String txtData = "UnsupportedEncodingException";
				
		try {
			exportTxt(new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)), 
					logs, resultList, todayIndex, true);
			// The buffer is complete here because the row writer flushes and closes the
			// PrintWriter before returning; if it returns early on a database failure nothing was
			// written and the result is empty.
			txtData = out.toString("UTF-8");
			
		} catch (UnsupportedEncodingException e) {}
		
		return txtData;
	}
	
	//========================================================================================
	//Zapis drafts
	//========================================================================================
	static public int exportTxt (PrintWriter out, ArrayList<GeoLog> logs, 
			ArrayList<GeoLog> resultList, int todayIndex, boolean forExternal) {

		GgDbAdapter db = GgDbAdapter.getInstance(true);
		// The database is needed only for the cache type column, yet a failed open stops the whole
		// export with -1.
		if (db.open() == null) return -1;
		int count = 0;
		for( GeoLog log : logs ){
			if (!log.checked) continue;
			GgDate today = null;
			try {
				// If the date cannot be parsed, the log is skipped.
				today = new GgDate(log.date);
			} catch(Exception e) {
				// nic se neda delat
				continue;
			}
			// gs_finderid holds the draft time as hours*100+minutes, so 1437 splits into h=14 and
			// m=37.
			int time = log.gs_finderid;
			int h = time/100;
			int m = time%100;

			// The zone comes from a Calendar built for the system locale, with the default
			// Calendar as fallback; only its TimeZone is kept for the Calendar built below.
			Configuration sysConfig = new Configuration();
			Settings.System.getConfiguration(PreferenceHelper.getInstance().getContext().getContentResolver(), sysConfig);
			Calendar eventTime;
			try {
				eventTime = Calendar.getInstance(sysConfig.locale);
			} catch(Exception e) {
				eventTime = Calendar.getInstance();
			}
			TimeZone tz = eventTime.getTimeZone();
			// Hour offset from preferences, added to h before the instant is built.
			int timeCorrection = PreferenceHelper.getInstance().getLogTimeCorrection("pref_fn_time_corr");

			eventTime =  Calendar.getInstance(tz);
			// The deprecated Date constructor reads year, month, day, hour and minute as local
			// time in the default zone; month and year are shifted because GgDate uses a 1-based
			// month and a full year.
			eventTime.setTime(new Date(today.getYear()-1900, today.getMonth()-1, today.getDay(), 
					h+timeCorrection, m));

			// The local instant is printed in UTC with a literal Z, so 14:37 in a zone two hours
			// ahead of UTC is written as 12:37Z.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String sDate = sdf.format(eventTime.getTime());

			String sText;
			// External rows carry the raw text; internal rows use formatLog with this draft's
			// found index and the total found count.
			if( forExternal){
				sText = log.text;
			} else {
				sText = log.formatLog(log.todayIndex, todayIndex);
			}

			out.print(log.id);
			out.print(",");
			out.print(sDate);
			out.print(",");
			out.print(log.type);
			// The text field is quoted and inner quotes are doubled; lines inside it are
			// joined with CRLF.
			out.print(",\"");
			// String.valueOf turns a null text into the word null.
			out.print(String.valueOf(sText).replace("\"", "\"\""));
			if( log.favoritePoint ){
				out.print("\r\n" + PreferenceHelper.getInstance().getContext().getString(R.string.log_favPoint));
			}
			// Picked trackables are written as stored, while dropped and visited lists have every
			// parenthesis removed.
			if ( log.pickedTbs != null && log.pickedTbs.length() > 0 ){
				out.print("\r\n Picked: " + log.pickedTbs);
			}
			if ( log.droppedTbs != null && log.droppedTbs.length() > 0 ){
				out.print("\r\n Dropped: " + log.droppedTbs.replaceAll("[()]", ""));
			}
			if ( log.visitedTbs != null && log.visitedTbs.length() > 0 ){
				out.print("\r\n Visited: " + log.visitedTbs.replaceAll("[()]", ""));
			}

			out.print("\"");
			// The log id is stored negated and printed with its sign flipped; updateDrafts negates
			// it again when reading, so the stored value comes back unchanged.
			if( forExternal){
				out.print(",");
				out.print(-log.gs_logid);
				GeoCache cache = db.readCache(log.id, true);
				// A cache missing from the database gives an empty cache type.
				String cacheType = cache != null ? String.valueOf(cache.getOneLetterType()) : "";
				out.print(","); // cacheType
				out.print(cacheType); 
			}
			// Each row ends with CRLF; only rows actually written are counted and added to
			// resultList.
			out.print("\r\n");
			count++;
			if( resultList != null ){
				resultList.add(log);
			}
		}
		// Closing here also closes the stream the caller passed in.
		out.flush();
		out.close();
		db.close();
		return count;
	}


	//========================================================================================
	//Odeslani drafts na server
	//========================================================================================
	static public String sendToWeb( Context context, IfSyncCallback listener, 
			boolean simulationMode, boolean forceNoDelete){

		ArrayList<GeoLog> logs = new ArrayList<>();
		ArrayList<GeoLog> resultList = new ArrayList<>();

		// Attempts per draft; only failures with status 140 use up attempts, any other failure
		// ends the upload.
		int max = 5; // maximum retry
		int retry = 0;

		readLogs( logs);
		listener.onSyncProgress(0, context.getString(R.string.pl_sending_web));

		// plneni vysledku
		int sendCount = 0;
		// Each checked draft gets up to five send attempts before the loop goes on to the next
		// draft.
		for( GeoLog log : logs ){
			if (!log.checked) continue;
			listener.onSyncProgress(0, log.id + " " + log.cacheName);
			retry = 0;
			// start_time is taken before the first send, so the first wait is 32 s minus the time
			// that send took.
			long wait_time = 32000; // 32 sec mezi pokusy
			long start_time = System.currentTimeMillis(); 

			do  {
				if( !log.send(simulationMode)){ // error during send
					// Only status 140 is retried; any other failure stops the whole upload, logs
					// already sent are deleted unless forceNoDelete is set, and no broadcast is sent.
					if( GlobalDataManager.getInstance().getStatusCode()!=140 ) {
						// jina chyba nez 140 => bez opakovani
						if( !forceNoDelete ){
							for( GeoLog sent : resultList ){
								sent.delete(true);
							}
						}
						return "err";
					}
				} else {
					// 999 is above max, so a successful send ends the do-while at once with no
					// wait.
					retry = 999;
					sendCount++;
					resultList.add(log);
					// Errors reported with a successful send are passed on as messages rather than
					// failing the upload.
					if (log.errors != null && log.errors.length()>0){
						GlobalDataManager.getInstance().addMessage(log.errors.toString());
					}
				}

				// After a 140 failure the loop waits out the rest of wait_time and posts a
				// countdown each second; if the send took 2000 ms the first message shows 30, then
				// about 29 and so on.
				if( retry<999 ){
					long cur_time = System.currentTimeMillis();
					long time = wait_time-(cur_time-start_time);
					while( wait_time > cur_time-start_time ) {
						String message = context.getString(R.string.pl_waiting)
								.replaceFirst("#1", Integer.toString((int)(time/1000)));
						listener.onSyncProgress(0, message);
						try {
							// An interrupt only cuts the current one-second sleep short; the loop
							// keeps waiting until the interval has passed.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						cur_time = System.currentTimeMillis();
						time = wait_time-(cur_time-start_time);
					}
					// After the fifth 140 failure the draft never enters resultList, so it is
					// neither counted nor deleted and stays for a later upload.
					retry++;
					start_time = System.currentTimeMillis(); 
				}
			} while (retry<max); 
		}
		String message = context.getString(R.string.pl_send_result).replace("#", Integer.toString(sendCount));
		// A message is posted only when the last status code is positive, and it holds that code
		// and its text.
		if (GlobalDataManager.getInstance().getStatusCode()>0) {
			message = "[" + GlobalDataManager.getInstance().getStatusCode() + "] " +
					GlobalDataManager.getInstance().getStatusMessage();
			listener.onSyncProgress(0, message);
		}
		// Only drafts that were sent are deleted; unsent ones stay in the database.
		if( !forceNoDelete ){
			// delete logs?
			for( GeoLog log : resultList ){
				log.delete(true);
			}
		}
		// send list update broadcast
		Intent broadcastIntent = new Intent();
		// Lets receivers registered for this action reload the draft list.
		broadcastIntent.setAction("cz.prileno.LIST_UPDATE_BROADCAST");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		context.sendBroadcast(broadcastIntent);
		return "ok";
	}


	//========================================================================================
	// Update draftu z CSV do DB
	//========================================================================================
	public static String updateDrafts(Context context, IfSyncCallback listener, String vCSV){
		// One GeoLog is reused for every row; after a row is stored only its id and the field
		// cursor are reset.
		GeoLog log = new GeoLog();
		int cursor = 0;
		boolean status = false;

		String buffer = "";
		// Scans vCSV one character at a time: cursor is the current field number, status is true
		// inside quotes and buffer collects the field's characters.
		for (int i=0; i<vCSV.length(); i++){
			if ( vCSV.charAt(i) == '"' ){
				status = !status;
				// The quotes that open and close a field are dropped; in a doubled quote the first
				// closes the field and the second reopens it and, following a quote, is kept as
				// data, so "a""b" yields a"b.
				if (i==0 || !status) continue;        // first condition '"' is wrong
				if (status && vCSV.charAt(i-1) != '"') continue;        // double &quot; -> one " in data
			}   
			// Commas and newlines inside quotes are data; outside quotes they end the field.
			if ( !status && (vCSV.charAt(i) == ',' || vCSV.charAt(i) == '\n')){
				switch (cursor){
				case 0:
					log.id = buffer;
					break;
				case 1:
					try{
						// Expects the time layout the exporter writes, read as UTC; an unparsable
						// value sets date to 0 and leaves gs_finderid as it was.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date d = sdf.parse(buffer);
						GgDate dt = new GgDate(d);
						log.date = dt.getDate();
						log.gs_finderid = dt.getTime();
					}catch(Exception e) {
						log.date = 0;
					}
					break;
				case 2:
					log.type = buffer;
					break;
				case 3:
					log.text = buffer;
					break;
				case 4:
					try{
						// Negated to match the export, which prints -gs_logid; a non-numeric value
						// stores 0.
						log.gs_logid = -Integer.parseInt(buffer);
					}catch (NumberFormatException nfe){
						log.gs_logid = 0;
					}
					break;
				}
				// Fields after the fifth, such as the cache type column, move the cursor but are
				// ignored.
				cursor++;
				buffer = "";
				// A row is stored only when its newline arrives, so a last row without a trailing
				// newline is not saved.
				if (vCSV.charAt(i) == '\n'){
					// save read data
					if (!log.id.isEmpty()){
						if ("*DELETE*".equals(log.text)){
							log.delete(true);
						} else {
							log.finder = PreferenceHelper.getInstance().getNickname();
							log.save();
						}
						listener.onSyncProgress(1, log.id );
					}
					log.id = "";
					cursor = 0;
				}
			} else {
				buffer += vCSV.charAt(i);
			}
		}

		return "ok";
	}

}
