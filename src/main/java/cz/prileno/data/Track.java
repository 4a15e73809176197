/*
 * Holds one recorded track's metadata and writes its points out as GPX, KML or OziExplorer PLT.
 * create() builds a name from the track-name template and inserts a new row, while merge, rename
 * and delete act on rows by id. Each public export opens a file in the tracks folder and hands a
 * writer to a private method, which reads the points through the database adapter's cursor.
 * getTrack reuses those same private methods with an in-memory buffer and returns the text. Every
 * database step opens the shared adapter and closes it again, and is skipped when open() returns
 * null.
 */
package cz.prileno.data;

import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import cz.prileno.service.LocationService;
import cz.prileno.utils.FileUtils;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Track
{
	public long trackid;
	public String name;
	public int date;
	/**
	 * Time is packed as hour*100+minute, so 9:05 is stored as 905 (see create).
	 */
	public int time;
	public int size;
	public double odo;
	public boolean checked = false;
	
	/**
	 * Ends in "/tracks/", so each export appends the file name directly.
	 */
	private final String trackFolder;
	
	/**
	 * Each exported line ends in CR LF.
	 */
	private static final String crlf = "\r\n";
	
	public Track()
    {
        trackFolder = PreferenceHelper.getInstance().getDataFolder() + "/tracks/";
    }
	public Track(long trackId)
	{
		this();
		trackid = trackId;
	}

	/**
	 * Expects the row's columns in this order: id, name, date, time, size, odo.
	 */
	public Track(Cursor c)
	{
		this();
		trackid = c.getInt(0);
		name = c.getString(1);
		date = c.getInt(2);
		time = c.getInt(3);
		size = c.getInt(4);
		odo = c.getInt(5);
	}

	/**
	 * Fills the template tokens: [Y] becomes a four-digit year, [M] a two-digit month (Calendar
	 * months start at 0, hence +1), and [D], [h] and [m] become day, hour and minute. At 9:05,
	 * "[h][m]" becomes "0905". The first [L] or [_L] becomes the geocoded sub-admin area; with
	 * [_L], whitespace is turned into underscores. The new row is then inserted and its id
	 * returned on the track.
	 */
	public static Track create()
    {
        Track rval = new Track();
        Calendar cal = new GregorianCalendar();

        String templ = PreferenceHelper.getInstance().getTrackTemplate();
        String loc = "track";
        // Reverse geocoding is a network or disk lookup, so it runs only when the template asks
        // for a location.
        if (templ.contains("[L]") || templ.contains("[_L]"))
        {
            Location l = LocationService.getLocation();
            if (l != null)
            {
                Geocoder gc = new Geocoder(PreferenceHelper.getInstance().getContext());
                try
                {
                    List<Address> addr = gc.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
                    if (addr != null && addr.size() > 0)
                    {
                        loc = addr.get(0).getSubAdminArea();
                        if (loc != null && templ.contains("[_L]"))
                            loc = loc.replaceAll("[\\s ]", "_");
                    }
                } catch (IOException e)
                {
                }
            }
        }

        rval.name = templ.replace("[Y]", String.format("%04d", cal.get(GregorianCalendar.YEAR)))
                .replace("[M]", String.format("%02d", cal.get(GregorianCalendar.MONTH) + 1))
                .replace("[D]", String.format("%02d", cal.get(GregorianCalendar.DAY_OF_MONTH)))
                .replace("[h]", String.format("%02d", cal.get(GregorianCalendar.HOUR_OF_DAY)))
                .replace("[m]", String.format("%02d", cal.get(GregorianCalendar.MINUTE)));
        // loc is null only when the address had no sub-admin area; the placeholder is then left in
        // the name unchanged.
        if (loc != null)
        {
            // The pattern matches both [L] and [_L], but only the first occurrence is replaced.
            rval.name = rval.name.replaceFirst("\\[_?L\\]", loc);
        }

        rval.date = GgDate.now();
        rval.time = cal.get(GregorianCalendar.HOUR_OF_DAY) * 100 + cal.get(GregorianCalendar.MINUTE);
        rval.size = 0;
        rval.odo = 0;
        GgDbAdapter dba = GgDbAdapter.getInstance();
        // If the database cannot be opened, trackid keeps its default 0 and the returned track is
        // not stored.
        if (dba.open() != null)
        {
            rval.trackid = dba.insertTrack(rval);
            dba.close();
        }
        return rval;
    }
	
	
	/**
	 * For each listed track other than the target, its points are moved into trackId and its row
	 * is deleted. Skipping the target lets callers pass the whole selection, target included.
	 */
	public static void merge(long trackId, List<Track> tracks)
	{
        GgDbAdapter dba = GgDbAdapter.getInstance();
        if (dba.open() != null)
        {
	        for (Track t : tracks)
	        {
	        	if (trackId != t.trackid)
	        	{
	        		dba.mergeTrack(trackId, t.trackid);
	        		dba.deleteTrack(t.trackid);       		
	        	}
	        }
        	dba.close();
        }		
	}
	
	
	/**
	 * The in-memory name changes even when the database cannot be opened.
	 */
	public void rename(String newName)
	{
	    name = newName;
        GgDbAdapter dba = GgDbAdapter.getInstance();
        if (dba.open() != null)
        {
            dba.renameTrack(trackid, newName);
            dba.close();
        }
	}	
	
	
	
	public boolean delete()
    {
        boolean rval = false;
        GgDbAdapter dba = GgDbAdapter.getInstance();
        if (dba.open() != null)
        {
            rval = dba.deleteTrack(trackid);
            dba.close();
        }
        return rval;
    }	
	
	
	
	/**
	 * Overwrites any existing file of the same name. It returns false only if the file cannot be
	 * opened, or if the writer method reports failure. The file is still made discoverable in that
	 * second case.
	 */
	public boolean doExportGpx()
    {
		File path = new File(trackFolder + FormatUtils.makeSaveFileName(name) + ".gpx");
		if (!path.exists())
		{
			// Creates the tracks folder when it is missing so that FileOutputStream can open the
			// path.
			path.getParentFile().mkdirs();
		}
		
		PrintWriter wr;
		try {
			wr = new PrintWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(path, false),
                            StandardCharsets.UTF_8));

			boolean exported = doExportGpx(wr);
			FileUtils.makeFileDiscoverable(path.getAbsolutePath());
			return exported;
		} catch (FileNotFoundException e) {
			return false;
		}
    }
	
	/**
	 * Writes the header, then one trkpt per cursor row in cursor order, then the footer. It closes
	 * the writer and the database at the end. If the database cannot be opened it returns false
	 * before writing anything.
	 */
	private boolean doExportGpx(PrintWriter wr)
	{
        GgDbAdapter dba = GgDbAdapter.getInstance(true);
        if (dba.open() == null)
        {
            return false;
        }
        
        wr.print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" + crlf);
        wr.print("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"a:Drake\" version=\"1.1\">" + crlf);
        wr.print("<trk><name>a:Drake track log</name><trkseg>" + crlf);
        
        // GPX times are UTC
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without this, the formatter would use the device time zone while the pattern still
        // appends a literal Z.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Cursor c = dba.readTrack(trackid, 0);		
        if (c.moveToFirst())
        {
        	do
        	{
        		// Locale.US forces a dot as the decimal separator whatever the device locale is;
        		// lat and lon get six decimals.
        		wr.print(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\">", c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lon"))) + crlf);
        		wr.print(String.format(Locale.US, "<ele>%.2f</ele>", c.getDouble(c.getColumnIndex("alt"))) + crlf);
        		Date dt = GgDate.toJavaDateSec(c.getInt(c.getColumnIndex("date")), c.getInt(c.getColumnIndex("time")));
        		wr.print("<time>" + utc.format(dt) + "</time>" + crlf);
        		// The stored accuracy value is written as the point's hdop.
        		wr.print(String.format(Locale.US, "<hdop>%.2f</hdop>", c.getDouble(c.getColumnIndex("accuracy"))) + crlf);
        		wr.print("</trkpt>" + crlf);
        	} while (c.moveToNext());        	
        }

        wr.print("</trkseg></trk></gpx>");        
		wr.flush();
		wr.close();
        dba.close();
        return true;
	}

	/**
	 * Same flow as the GPX export, but the file is written as UTF-16; Java's UTF-16 encoder begins
	 * the output with a byte-order mark.
	 */
	public boolean doExportKml()
	{
		File path = new File(trackFolder + FormatUtils.makeSaveFileName(name) + ".kml");
		if (!path.exists())
		{
			path.getParentFile().mkdirs();
		}

		PrintWriter wr;
		try {
            wr = new PrintWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(path, false),
                            StandardCharsets.UTF_16));

			boolean exported = doExportKml(wr);
			FileUtils.makeFileDiscoverable(path.getAbsolutePath());
			return exported;
		} catch (FileNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * All points go into a single LineString coordinates block, followed by fixed style, name and
	 * folder elements.
	 */
	private boolean doExportKml(PrintWriter wr)
	{
        GgDbAdapter dba = GgDbAdapter.getInstance(true);
        if (dba.open() == null)
        {
            return false;
        }
        
        wr.print("<?xml version=\"1.0\" standalone=\"yes\"?>" + crlf);
        wr.print("<kml xmlns=\"http://earth.google.com/kml/2.2\">" + crlf);
        wr.print("<Document><Folder id=\"Tracks\"><Placemark><MultiGeometry><LineString>" + crlf);

        wr.print("<altitudeMode>clampToGround</altitudeMode><coordinates>" + crlf);
        
        Cursor c = dba.readTrack(trackid, 0);		
        if (c.moveToFirst())
        {
        	do
        	{
        		// KML wants longitude first, so each tuple is lon,lat,alt with a trailing space,
        		// one tuple per line.
        		wr.print(String.format(Locale.US, "%.9f,%.9f,%.3f ",
                        c.getDouble(c.getColumnIndex("lon")),
                        c.getDouble(c.getColumnIndex("lat")),
                        c.getDouble(c.getColumnIndex("alt"))
                ) + crlf);
        	} while (c.moveToNext());        	
        }
        wr.print("</coordinates><tessellate>1</tessellate></LineString></MultiGeometry>" + crlf);
        wr.print("<Snippet></Snippet><Style><LineStyle><color>FFAB814B</color><width>4</width></LineStyle></Style>" + crlf);
        wr.print("<description><![CDATA[&nbsp;]]></description>" + crlf);
        wr.print("<name><![CDATA[a:Drake track log]]></name>" + crlf);
        wr.print("</Placemark><name>Tracks</name><open>0</open><visibility>1</visibility></Folder>" + crlf);
        wr.print("<Snippet><![CDATA[created using <A href=\"http://trackapp.example\">a:Drake</A>]]></Snippet>" + crlf);
        wr.print("<name><![CDATA[track]]></name><open>1</open><visibility>1</visibility></Document></kml>" + crlf);
		wr.flush();
		wr.close();
        dba.close();
        return true;
	}
	
	/**
	 * Same file-handling flow as the GPX and KML exports, but with the .plt extension.
	 */
	public boolean doExportPlt()
	{
		File path = new File(trackFolder + FormatUtils.makeSaveFileName(name) + ".plt");
		if (!path.exists())
		{
			path.getParentFile().mkdirs();
		}

		PrintWriter wr;
		try {
            wr = new PrintWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(path, false),
                            StandardCharsets.UTF_16));

			boolean exported = doExportPlt(wr);
			FileUtils.makeFileDiscoverable(path.getAbsolutePath());
			return exported;
		} catch (FileNotFoundException e) {
			return false;
		}
	}
	
	private boolean doExportPlt(PrintWriter wr)
	{
        GgDbAdapter dba = GgDbAdapter.getInstance(true);
        if (dba.open() == null)
        {
            return false;
        }

        // A fixed six-line OziExplorer header comes before the point lines; it declares altitude
        // in feet.
        wr.print("OziExplorer Track Point File Version 2.0" + crlf);
        wr.print("WGS 84" + crlf);
        wr.print("Altitude is in Feet" + crlf);
        wr.print("Reserved 3" + crlf);
        wr.print("0,2,255,PocketDrake Track Log,1" + crlf);
        wr.print("0" + crlf);
        
        Cursor c = dba.readTrack(trackid, 0);		
        if (c.moveToFirst())
        {
        	do
        	{
        		Date dt = GgDate.toJavaDateSec(c.getInt(c.getColumnIndex("date")), c.getInt(c.getColumnIndex("time")));
        		// Metres times 3.28083990 gives feet to match the header, so 100 m is written as
        		// 328.1. The fourth field is FormatUtils' conversion of the point's millisecond
        		// time, and the last two fields stay empty.
        		wr.print(String.format(Locale.US, "%.8f, %.8f, 0, %.1f, %f,,",
                        c.getDouble(c.getColumnIndex("lat")),
                        c.getDouble(c.getColumnIndex("lon")),
                        c.getDouble(c.getColumnIndex("alt")) * 3.28083990,
                        FormatUtils.UnixTimeToDateTime(dt.getTime())
                ) + crlf);
        	} while (c.moveToNext());        	
        }

        wr.flush();
		wr.close();
        dba.close();
        return true;
	}
	
	/**
	 * type must be exactly "GPX", "KML" or "PLT"; any other value returns null. The text is always
	 * buffered as UTF-8, even for the formats whose files use UTF-16. If the database cannot be
	 * opened, nothing is written and the result is an empty string.
	 */
	public String getTrack(String type)
	{
		String rval = "UnsupportedEncodingException";
		PrintWriter wr;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			wr = new PrintWriter(
                    new OutputStreamWriter(
                            bos,
                            StandardCharsets.UTF_8));

			if ("GPX".equals(type))
			{
				doExportGpx(wr);
			}
			else if ("KML".equals(type))
			{
				doExportKml(wr);
			}
			else if ("PLT".equals(type))
			{
				doExportPlt(wr);
			}
			else return null;
			
			// The private export has already closed the writer, which flushes everything into bos
			// before it is read here.
			rval = bos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return rval;
	}
	
	
}
