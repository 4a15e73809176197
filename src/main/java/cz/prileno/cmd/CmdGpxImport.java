/*
 * Imports a GPX document, from a string or a file, into the cache database and returns a text
 * report. importGPX parses the input twice with GpxSAXHandler: the first pass runs before the
 * database is opened, so a parse error there returns without changing stored data; the second pass
 * runs inside a transaction, and the handler calls onGpxProgress for each cache code, name,
 * finished cache and waypoint. onGpxProgress saves those objects, tags each saved cache with
 * LastImport, counts inserts and updates and commits in blocks.
 */
package cz.prileno.cmd;

import android.util.Log;
import android.util.Pair;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GpxSAXHandler;
import cz.prileno.data.Waypoint;
import cz.prileno.sync.IfSyncCallback;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Imports GPX data from a string or a file into the database
 * 
 */
public class CmdGpxImport implements GpxSAXHandler.onGpxProgressListener {

	/**
	 * Report lines built during the import; the count summary is put in front of them at the end.
	 */
	private final StringBuffer log = new StringBuffer();
	private GgDbAdapter db = null;
	/**
	 * Code and name of the cache being parsed, kept between callbacks so the report line can name
	 * it.
	 */
	private String code = "";
	private String name = "";
	/**
	 * These counters and the report are not reset by importGPX, so a reused instance adds to
	 * earlier totals and text.
	 */
	private int importedCaches = 0;
	private int updatedCaches = 0;
	private int importedWpts = 0;
	/**
	 * Saves since the last commit, shared by caches and waypoints.
	 */
	private int counter = 0;
	private boolean replace = false;
	private IfSyncCallback listener = null;

	private GpxSAXHandler dataHandler;

	public String importFromString(String gpxString, String replace) {
		return importGPX(gpxString, null, replace);
	}

	public String importFromFile(String gpxPath, String replace) {
		return importGPX(null, 
				gpxPath.startsWith("/")
					?new File(gpxPath)
					:new File(PreferenceHelper.getInstance().getDataFolder(), gpxPath), replace);
	}

	public String importGPX(String buffer, File gpxFile, String replaceStr) {

		// Only the exact string true turns replace on.
		replace = ("true".equals(replaceStr));// replace cache
		SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
		SAXParser mySAXParser;
		XMLReader myXMLReader;
		try {
			mySAXParser = mySAXParserFactory.newSAXParser();
			myXMLReader = mySAXParser.getXMLReader();
			// no external entities
			myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// First pass, with the handler's second argument set to true.
			dataHandler = new GpxSAXHandler(this, true);
			myXMLReader.setContentHandler(dataHandler);
			if (buffer != null) {
				InputSource myInputSource = new InputSource(new StringReader(buffer));
				myXMLReader.parse(myInputSource);
			}
			if (gpxFile != null) {
				myXMLReader.parse(new InputSource(new FileInputStream(gpxFile)));
			}
		} catch (ParserConfigurationException e) {
			String str = "SAX parse error: " + e;
			Log.e("SAX XML", "sax parse error", e);
			return str;
		} catch (SAXException e) {
			String str = "SAX error: " + e;
			Log.e("SAX XML", "sax error", e);
			return str;
		} catch (IOException e) {
			String str = "SAX parse IO error: " + e;
			Log.e("SAX XML", "sax parse io error", e);
			return str;
		}

		// LastImport tags from earlier imports are removed first, so afterwards the tag marks only
		// caches saved by this import.
		db = GgDbAdapter.getInstance();
		db.open();
		// delete current lastImport list if any
		db.deleteAllTags("LastImport");	
		db.beginGgTransaction();
		try {
			mySAXParserFactory = SAXParserFactory.newInstance();
			mySAXParser = mySAXParserFactory.newSAXParser();
			myXMLReader = mySAXParser.getXMLReader();
			// no external entities
			myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dataHandler = new GpxSAXHandler(this, false);
			myXMLReader.setContentHandler(dataHandler);
			if (buffer != null) {
				InputSource myInputSource = new InputSource(new StringReader(buffer));
				myXMLReader.parse(myInputSource);
			}
			if (gpxFile != null) {
				myXMLReader.parse(new InputSource(new FileInputStream(gpxFile)));
			}
		} catch (ParserConfigurationException e) {
			String str = "SAX parse error: " + e;
			Log.e("SAX XML", "sax parse error", e);
			return str;
		} catch (SAXException e) {
			String str = "SAX error: " + e;
			Log.e("SAX XML", "sax error", e);
			return str;
		} catch (IOException e) {
			String str = "SAX parse IO error: " + e;
			Log.e("SAX XML", "sax parse io error", e);
			return str;

		} finally {
			// The finally block commits even after a parse error, so caches and waypoints saved
			// before the error stay in the database while the error text is returned.
			db.setGgTransactionSuccessful();
			db.endGgTransaction();
			db.close();
		}


		// Summary counts go in front of the per-cache lines.
		log.insert(0, "Počet importovaných keší: " + 
				importedCaches + "\r\n" +
				"Počet aktualizovaných keší: " + 
				updatedCaches + "\r\n" +
				"Počet importovaných waypointů: " + 
				importedWpts + "\r\n");
		return log.toString();
	}

	@Override
	public void onGpxProgress(int type, String value) {
		SimpleDateFormat df;
		switch (type) 
		{
		case 0: // first step (cacheCode)
			code = value;
			break;

		case 1: // second step (cacheName)
			df = new SimpleDateFormat("H:mm:ss", Locale.US);
			name = value;
			if (listener != null) listener.onSyncProgress(0, code + " - " + name);
			Calendar rightNow = Calendar.getInstance();
			// Starts the report line with a time stamp, code and name; its end is added when the
			// cache is saved.
			log.append(df.format(rightNow.getTime()) + " | " + code + " - " + name);
			break;

		case 2: // third step (cacheData)
			GeoCache cache = dataHandler.getGeoCache();
			// With replace set, the stored copy is deleted before the save.
			if (replace) cache.delete(false);
			if (cache.tags == null) cache.tags = new ArrayList<>();
			cache.tags.add(new Pair<String, String>("LastImport", "x"));
			cache.setLite(false);
			// save returns 1 for an insert and 2 for an update; any other value is not counted and
			// the report line gets no ending.
			int importResult = cache.save(db); 
			switch (importResult) {
			case 1: // inserted
				importedCaches++;
				log.append(" [inserted]\r\n");
				break;
			case 2: // updated
				updatedCaches++;
				log.append(" [updated]\r\n");
				break;
			default:
				// NOP;
			}
			// Store into DB
			counter++;
			// Commits after every COMMIT_BLOCK_SIZE saved caches or waypoints, so a long import does
			// not build one huge transaction.
			if ( counter >= GlobalDataManager.COMMIT_BLOCK_SIZE) {
				counter = 0;
				db.setGgTransactionSuccessful();
				db.endGgTransaction();
				db.beginGgTransaction();
			}
			break;
			
		case 3: // waypoint ready
			Waypoint waypoint = dataHandler.getWaypoint();
			// A waypoint that save rejects is updated instead; either way it is counted as
			// imported.
			if (!waypoint.save(db)) {
				waypoint.update(db);
			}
			importedWpts++;
			log.append("\r\n");
			counter++;
			// Same block commit as for caches, sharing the same counter.
			if ( counter >= GlobalDataManager.COMMIT_BLOCK_SIZE) {
				counter = 0;
				db.setGgTransactionSuccessful();
				db.endGgTransaction();
				db.beginGgTransaction();
			}
			break;
		default:
			// NOP
		}
	}
	
	/**
	 * Optional; with no listener set, cache names are not reported as progress.
	 */
	public void setListnerer(IfSyncCallback vlistener){
		listener = vlistener;
	}


}
