/*
 * Builds cache exports from the database, either as GPX or as a plain list of cache codes.
 * exportLastUpd turns a text date range and optional paging into a CacheFilter on last-change date
 * and hands it to the filter export, which runs the query and picks the output by format; the list
 * variant exports given cache codes as GPX.
 */
package cz.prileno.cmd;

import android.database.Cursor;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.GgDate;
import cz.prileno.sync.IfSyncCallback;
import cz.prileno.utils.CacheExportGPX;
import cz.prileno.utils.CacheFilter;
import cz.prileno.utils.GgDbAdapter;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CmdExport {

	// "modifiedFrom-modifiedTo", "GPX", "offset,limit"
	static public String exportLastUpd (String vDates, String vFormat, String vAttributes, IfSyncCallback listener) {
		
		CacheFilter cacheFilter = new CacheFilter();

		// Parse dates param
		String dateFrom  = null;
		String dateTo    = null;
		String parseError = null;
		GgDate modifiedFrom = null;
		GgDate modifiedTo   = null;
		Pattern datePattern = Pattern.compile("^[0-9]{8}$");
		
		// Apostrophes are stripped and the range split on "-"; the from part must be exactly eight
		// digits, while a to part that doesn't match is ignored and leaves the range open at the
		// top.
		vDates = vDates.replaceAll("'", "");
		String[] dateArr = vDates.split("-");
		
		if (datePattern.matcher(dateArr[0]).matches()) {	
			dateFrom = dateArr[0];
			try {
				modifiedFrom = new GgDate(Integer.parseInt(dateFrom));
			} catch (Exception e) {
				parseError = "Invalid date from '"+dateArr[0];
			}
		} else {
			parseError = "Invalid date from '"+dateArr[0];
		}
		if (dateArr.length>1 && datePattern.matcher(dateArr[1]).matches()) {
			dateTo = dateArr[1];
			try {
				modifiedTo   = new GgDate(Integer.parseInt(dateTo));
			} catch (Exception e) {	
				parseError = "Invalid date to '"+dateArr[1];
			}
		}

		// A bad date is posted to the listener and returned as the result text in place of export
		// data.
		if (parseError != null) {
			listener.onSyncProgress(0, parseError);
			return parseError;
		}

		// Filter cache by last modified date
		listener.onSyncProgress(0, "Modifikované od " + modifiedFrom.toString()
				+ (modifiedTo == null?"":" do "+modifiedTo) + " (" + vFormat + ")" );

		cacheFilter.mLastChange = true;
		// The lower bound starts at time 0 of the from day; the upper bound is set only when a to
		// date was given.
		cacheFilter.mLastChangeDate = GgDate.toJavaDate(modifiedFrom.getDate(), 0).getTime();
		if (modifiedTo != null) {
			cacheFilter.mLastChangeDateH = GgDate.toJavaDate(modifiedTo.getDate(), 235959).getTime();
		}
		
		//max caches
		cacheFilter.mMaxCaches = 100;
		if (vAttributes != null){
			vAttributes = vAttributes.replaceAll("'", "");
			String[] attributes = vAttributes.split(",");
			if (attributes.length == 2){
				cacheFilter.mOffset = Integer.parseInt(attributes[0]);
				cacheFilter.mMaxCaches = Integer.parseInt(attributes[1]);
			}
		}

		return export(cacheFilter, vFormat);
	}

	//"GC134, GC5434, GCera"
	static public String export (String[] vList, IfSyncCallback listener) {
		ArrayList<GeoPoint> listData = new ArrayList<>();
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		db.open();
		String code;
		// Quotes are stripped from each code, and each read result is added to the list in input
		// order.
		for (String s : vList) {
			code = s;
			code = code.replaceAll("'", "");
			if (listener != null) listener.onSyncProgress(0, "Export GPX (" + code + ")");	
			GeoPoint gc = db.readCache(code, false);
			listData.add(gc);
		}

		return CacheExportGPX.exportList(listData, true, null);
	}

	// export kesi podle filtru, jako GPX nebo seznam kodu
	static public String export (CacheFilter cacheFilter, String vFormat) {

		// Only the exact string GPX selects GPX output; any other format gives cache codes, one
		// per CRLF line.
		boolean bIsGpx = vFormat.equals("GPX");
		StringBuilder textData = new StringBuilder();
		ArrayList<GeoPoint> gpxData = new ArrayList<>();
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		Cursor c = null;
		db.open();
		c = db.searchByFilter(cacheFilter);
		if (c != null && c.moveToFirst()) {
			do {
				GeoCache gc = new GeoCache(c);
				if (bIsGpx) {
					gpxData.add(gc);
				} else {
					textData.append(gc.code);
					textData.append("\r\n");
				}
			} while (c.moveToNext());
		}
		if (c != null) c.close();

		if (bIsGpx){
			return CacheExportGPX.exportList(gpxData, true, null);
		} else {
			// An extra CRLF ends the code list, so an empty result is just one CRLF.
			textData.append("\r\n");
			return textData.toString();
		}
	}


}
