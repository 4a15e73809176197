package cz.prileno.utils;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class for exporting the caches into GPX format
 */
public class CacheExportGPX {

    /**
     * Display names for the two extension formats; index 1 corresponds to extendedGPX being true.
     */
    public static String[] formatGPX = new String[]{"Grounspeak PQ GPX","Geoget GPX v2"};

    /**
     * Export all caches into GPX format
     * @param file  file to store it
     * @param extendedGPX - flag to decide which extension format to use
     * @param listener  callback to update about progress
     */
    public static void exportAll(File file, boolean extendedGPX, ProgressListener listener) {
        GgDbAdapter mDb = GgDbAdapter.getInstance(true);
        // Returns without creating the file when the database cannot be opened.
        if (mDb.open() == null) {
            return;
        }

        try {
            PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8));
            CacheExportGPX.gpxHeader(w);
            // Each cache is read again from the database so that the full record is written;
            // readCache is assumed to return non-null here.
            for (GeoCache c : GlobalDataManager.getInstance().caches) {
                GeoCache cc = mDb.readCache(c.code, false);
                if (listener != null) listener.onGPXProgress(c.name, true);
                cc.writeGPX(w, extendedGPX);
            }
            CacheExportGPX.gpxFooter(w);
            // The writer is closed only on success; any other exception thrown from the loop skips
            // both this close and mDb.close.
            w.close();

            // Called after close so that the finished file gets indexed.
            FileUtils.makeFileDiscoverable(file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Also reached after a FileNotFoundException, so the database is closed even when the file
        // cannot be opened.
        mDb.close();
    }

    /**
     * Export only caches from given geopoint list (filtered caches) to GPX format
     * @param list  list of geopoints
     * @param file  file to save the caches
     * @param extendedGPX - flag to decide which extension format to use
     * @param listener  callback to update about progress
     */
    public static void exportList(List<GeoPoint> list, File file, boolean extendedGPX, ProgressListener listener) {
        GgDbAdapter mDb = GgDbAdapter.getInstance(true);
        if (mDb.open() == null) return;

        try {
            PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8));
            gpxHeader(w);
            // Non-cache geopoints such as waypoints are skipped; an empty list still produces a
            // valid empty GPX document.
            for (GeoPoint gp : list) if (gp instanceof GeoCache) {
                GeoCache cc = mDb.readCache(gp.code, false);
                if (listener != null) listener.onGPXProgress(cc.name, true);
                cc.writeGPX(w, extendedGPX);
            }
            gpxFooter(w);
            w.close();
            FileUtils.makeFileDiscoverable(file.getAbsolutePath());
        } catch (FileNotFoundException e) { e.printStackTrace(); }
        mDb.close();
    }

    /**
     * Export filtered list of geocaches to string
     * @param list  list of geopoints
     * @param extendedGPX - Flag to decide which XML format to use
     * @param listener  optional listener to provide progress
     * @return it XML as string
     */
    public static String exportList(List<GeoPoint> list, boolean extendedGPX, ProgressListener listener) {
        GgDbAdapter mDb = GgDbAdapter.getInstance(true);
        if (mDb.open() == null) return null;

        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        // This writer uses the platform default charset, while the decoding below assumes UTF-8;
        // the two match only where the default is UTF-8.
        PrintWriter w = new PrintWriter(new OutputStreamWriter(ba));

        gpxHeader(w);
        for (GeoPoint gp : list) if (gp instanceof GeoCache) {
            GeoCache cc = mDb.readCache(gp.code, false);
            if (listener != null) listener.onGPXProgress(cc.name, true);
            cc.writeGPX(w, extendedGPX);
        }
        gpxFooter(w);
        // Closing flushes the PrintWriter into ba, so it has to happen before toString.
        w.close();
        mDb.close();
        String s;
        // If decoding fails the exception text is returned in place of the XML.
        try { s = ba.toString("UTF-8"); } catch (UnsupportedEncodingException e) { s = e.toString(); }

        return s;
    }

    /**
     * Export single GeoCache into file
     * @param file  file where to save it
     * @param c GeoCache to be saved
     * @param extendedGPX - flag to decide which extension format to use
     */
    public static void exportSingle(File file, GeoCache c, boolean extendedGPX) {
        try {
            // FileOutputStream(file) truncates the file, the same as append=false above.
            PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            gpxHeader(w);
            c.writeGPX(w, extendedGPX);
            gpxFooter(w);
            w.close();
            FileUtils.makeFileDiscoverable(file.getAbsolutePath());
        } catch (FileNotFoundException e) { e.printStackTrace(); }
    }

    /**
     * Export single GeoCache to string
     * @param code  Code of the geocache
     * @param extendedGPX - flag to decide which extension format to use
     * @return  it XML
     */
    public static String exportSingle(String code, boolean extendedGPX) {
        GgDbAdapter mDb = GgDbAdapter.getInstance(true);
        // Returns null if the database cannot be opened; the database is left open after a
        // successful read.
        if (mDb.open() == null) return null;
        GeoCache c = mDb.readCache(code, false);
        return exportSingle(c, extendedGPX);
    }

    /**
     * Export single GeoCache in gpx format to string
     * @param c GeoCache to format
     * @param extendedGPX  flag to decide which extension format to use
     * @return  XML
     */
    public static String exportSingle(GeoCache c, boolean extendedGPX) {
        // A null cache, for example an unknown code, yields null rather than an empty GPX
        // document.
        if (c == null) return null;
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        PrintWriter w = new PrintWriter(new OutputStreamWriter(ba));
        gpxHeader(w);
        c.writeGPX(w, extendedGPX);
        gpxFooter(w);
        w.close();
        String s;
        try { s = ba.toString("UTF-8"); } catch (UnsupportedEncodingException e) { s = e.toString(); }
        return s;
    }

    /**
     * Export header to GPX file format
     * @param w writer
     */
    private static void gpxHeader(PrintWriter w) {
        w.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        w.println("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"a:Drake\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xsi:schemaLocation=\"https://www.geoget.cz/GpxExtensions/v2 https://www.geoget.cz/GpxExtensions/v2/geoget.xsd http://www.groundspeak.com/cache/1/0 http://www.groundspeak.com/cache/1/0/cache.xsd http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www8.garmin.com/xmlschemas/GpxExtensionsv3.xsd\">");
        w.println("<desc>Geocache file</desc>");
        w.println("<author>a:Drake</author>");
        // The timestamp is in UTC with minute precision, for example 2024-05-01T09:30Z. Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        w.println("<time>" + df.format(new Date()) + "</time>");
        w.println("<keywords>cache, geocache, groundspeak</keywords>");
    }

    /**
     * Export footer to GPX file format
     * @param w writer
     */
    private static void gpxFooter(PrintWriter w) { w.println("</gpx>"); }

    /**
     * Listener to update about progress of file saving
     */
    public interface ProgressListener {
        /**
         * Update after its exported
         * @param name  name of geocache
         * @param success   flag whether its successfully exported
         */
        void onGPXProgress(String name, boolean success);
    }
}
