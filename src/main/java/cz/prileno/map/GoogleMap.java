/*
 * Converts between WGS84 coordinates, an internal integer system and screen pixels for a tiled Web
 * Mercator map, then builds tile file paths and download URLs from tile indices. Internal
 * coordinates are tile index times 1000 plus the position within the tile, so one tile spans 1000
 * internal units and 256 pixels. Pixel conversions and dragging go through the current center,
 * converted with WGSToInternal each time. Every setter or zoom change that moves the view clears
 * the cached scale, and getScale rebuilds that cache on its next call.
 */
package cz.prileno.map;

import android.graphics.Point;
import android.location.Location;
import android.util.Pair;

import cz.prileno.data.GeoPoint;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;
import java.util.Locale;

public class GoogleMap extends GenericMap {
    // Returned scale is valid or needs to be recalculated
    private boolean mScaleValid = false;

    // Scale distance in meters (valid only if corresponding mScaleValid is true)
    private int mScaleDist;

    // Scale size in pixels (valid only if corresponding mScaleValid is true)
    private int mScaleSize;

    // Index of the subdomain used for the next tile URL. It is incremented
    // each time a URL is constructed and wraps to 0 once reaching the last
    // subdomain.
    private int mSubdomainIndex = 0;

    //================================================
    // TRANSFORMATION METHODS
    //================================================

    @Override
    public Point WGSToInternal(double aLat, double aLon) {
        Point p = new Point();

        // Fraction of the world width, times 2^zoom tiles, times 1000 units per tile; e.g. lon 0
        // at zoom 1 gives 0.5 * 2 * 1000 = 1000, the left edge of tile 1.
        p.x = (int) Math.floor(((aLon + 180.0) / 360.0) * Math.pow(2.0, mapCfg.getZoom()) * 1000.0);

        double lat = aLat * Math.PI / 180.0;
        // Standard Mercator y, ln(tan + sec) of the latitude, normalised so the north edge is 0
        // and values grow southward.
        p.y = (int) Math.floor((1.0 - (Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI)) / 2.0 * Math.pow(2.0, mapCfg.getZoom()) * 1000.0);

        return p;
    }

    @Override
    public GeoPoint InternalToWGS(Point aPnt) {
        int y = aPnt.y;
        GeoPoint p = new GeoPoint();
        p.setLon((aPnt.x / 1000.0) / Math.pow(2.0, mapCfg.getZoom()) * 360.0 - 180.0);

        double n = Math.PI - ((2.0 * Math.PI * (y / 1000.0)) / Math.pow(2.0, mapCfg.getZoom()));
        // The expression 0.5 * (exp(n) - exp(-n)) is sinh(n), and atan(sinh(n)) inverts the
        // Mercator projection used in WGSToInternal.
        p.setLat(180.0 / Math.PI * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))));

        return p;
    }

    @Override
    public Point InternalToPixel(Point P) {
        // Pixels are measured from the top-left corner of the tile holding the map center, not
        // from the center point itself.
        Point center = WGSToInternal(getCenterLat(), getCenterLon());
        int n1 = getX(center) * 1000;
        int m1 = getY(center) * 1000;

        Point res = new Point();
        // Integer scaling by 256/1000; e.g. P.x 1500 with center tile 1 gives (1500 - 1000) * 256
        // / 1000 = 128 px.
        res.x = (P.x - n1) * 256 / 1000;
        res.y = (P.y - m1) * 256 / 1000;

        return res;
    }

    @Override
    public Point PixelToInternal(Point P) {
        Point center = WGSToInternal(getCenterLat(), getCenterLon());
        int n1 = getX(center) * 1000;
        int m1 = getY(center) * 1000;

        Point res = new Point();
        // Inverse of InternalToPixel, but integer division truncates, so a round trip can differ
        // by a few units.
        res.x = P.x * 1000 / 256 + n1;
        res.y = P.y * 1000 / 256 + m1;

        return res;
    }

    // Tile index
    @Override
    public int getX(Point P) {
        return P.x / 1000;
    }

    // Tile index
    @Override
    public int getY(Point P) {
        return P.y / 1000;
    }

    // Tile internal
    @Override
    public int roundX(Point P) {
        return P.x / 1000 * 1000;
    }

    // Tile internal
    @Override
    public int roundY(Point P) {
        return P.y / 1000 * 1000;
    }

    //================================================
    // MANIPULATION METHODS
    //================================================

    @Override
    public Point Offset(Point P, int dX, int dY) {
        // Moves by whole tiles and changes P itself; dY is negated because internal y grows
        // downward.
        P.offset(dX * 1000, -dY * 1000);
        return P;
    }

    @Override
    public Point getSubTile(int newZoom, Point P) {
        // Coefficient how much zoomed in (or out) is the required zoom level
        // with respect to the internal map zoom.
        int zoomXs = (int) (Math.pow(2, newZoom - getMapZoom()));

        // Zoomed tile indices for invoked zoom level
        int zX = getX(P) / zoomXs;
        int zY = getY(P) / zoomXs;

        // Despite of name, next instructions does not determine the point
        // itself, but only it's zoomed down coordinates within the new Zoom frame.
        int px = getX(P) - zX * zoomXs;
        // The result is the remainder of the tile index modulo zoomXs; e.g. tile x 13 with zoomXs
        // 4 gives zX 3 and px 1.
        int py = getY(P) - zY * zoomXs;

        return new Point(px, py);
    }

    //================================================
    // NAVIGATION METHODS
    //================================================

    @Override
    public void dragCenter(int dx, int dy) {
        Point P = GoogleMap.this.WGSToInternal(getCenterLat(), getCenterLon());
        // Pixels become internal units at 1000/256 per pixel, so a 256 px drag moves the center by
        // exactly one tile.
        P.x += dx * 1000 / 256;
        P.y += dy * 1000 / 256;
        GeoPoint G = InternalToWGS(P);

        setCenterLat(G.getLat());
        setCenterLon(G.getLon());
    }

    //================================================
    // SETTERS
    //================================================

    @Override
    public void setCenterLat(double centerLat) {
        // Any change of center or zoom clears the cached scale so the next getScale recomputes it.
        mScaleValid = false;
        super.setCenterLat(centerLat);
    }

    @Override
    public void setCenterLon(double centerLon) {
        mScaleValid = false;
        super.setCenterLon(centerLon);
    }

    @Override
    public void setMapZoom(int MapZoom) {
        mScaleValid = false;
        super.setMapZoom(MapZoom);
    }

    @Override
    public void mapZoomIn() {
        mScaleValid = false;
        super.mapZoomIn();
    }

    @Override
    public void mapZoomOut() {
        mScaleValid = false;
        super.mapZoomOut();
    }

    //================================================
    // ZOOMING METHODS
    //================================================

    @Override
    public void mapPpZoomIn(Point pos) {
        // One zoom level doubles the number of tiles along each axis, so positions scale by 2.
        pos.x = 2 * pos.x;
        pos.y = 2 * pos.y;
    }

    @Override
    public void mapPpZoomOut(Point pos) {
        pos.x = pos.x / 2;
        pos.y = pos.y / 2;
    }

    //================================================
    // TILE DOWNLOADING RELATED METHODS
    //================================================

    @Override
    public String getS(int index) {
        return null;
    }

    @Override
    public String getSs(int index) {
        return Integer.toString(index);
    }

    @Override
    public String getTileFile(Point P, int typeIdx) {
        return String.format(Locale.US, "%s/%s/%d/%d/%d.<ext>", PreferenceHelper.getInstance().getDataFolder() + "/maps",
                mapCfg.getMapTypeFile(typeIdx), mapCfg.getZoom(), getX(P), getY(P));
    }

    @Override
    public String findTileFile(Point P, int typeIdx) {
        // Regex for "<y>." followed by any extension, so a cached tile is found whatever its file
        // type.
        final String fileName = String.format(Locale.US, "%d\\..*", getY(P));
        final String fileFolder = String.format(Locale.US, "%s/%s/%d/%d", PreferenceHelper.getInstance().getDataFolder() + "/maps",
                mapCfg.getMapTypeFile(typeIdx), mapCfg.getZoom(), getX(P));

        // Filter only files list, which matches the pattern
        File[] listOfFiles = new File(fileFolder).listFiles(file ->
                file.getName().matches(fileName));

        String notAlreadyFile = null;
        // listFiles returns null when the folder does not exist, so null means no cached tile as
        // well as an empty match.
        if (listOfFiles != null && listOfFiles.length > 0) {
            notAlreadyFile = listOfFiles[0].getAbsolutePath();
        }
        return notAlreadyFile;
    }

    @Override
    public String getTileURL(Point P, int aIdx) {
        String subdomain;
        // Each character of this string is one subdomain.
        String mSubdomain = mapCfg.getType(aIdx).mSubdomain;

        if (mSubdomain.length() > 0) {
            // mSubdomainIndex is shared by all map types, so a shorter subdomain string from
            // another type can leave it out of range.
            if (mSubdomainIndex >= mSubdomain.length()) {
                mSubdomainIndex = 0;
            }
            // Round-robin over the subdomains; e.g. "abc" yields a, b, c, a across successive
            // calls.
            subdomain = mSubdomain.substring(mSubdomainIndex, mSubdomainIndex + 1);
            mSubdomainIndex += 1;
            if (mSubdomainIndex == mSubdomain.length()) {
                mSubdomainIndex = 0;
            }
        } else {
            subdomain = "";
        }

        int y = getY(P);

        if (mapCfg.getInvertY(aIdx)) {
            // Flips the row for sources that count rows from the south; e.g. zoom 3, y 2 gives 8 -
            // 1 - 2 = 5.
            y = (int) (Math.pow(2.0, mapCfg.getZoom()) - 1) - y;
        }

        String sX = String.format(Locale.US, "%d", getX(P));
        String sY = String.format(Locale.US, "%d", y);
        String sZ = String.format(Locale.US, "%d", mapCfg.getZoom());

        // Fills the {s}, {x}, {y} and {z} placeholders of the type's URL template.
        return mapCfg.getType(aIdx).mUrl.replace("{s}", subdomain).replace("{x}", sX).replace("{y}", sY).replace("{z}", sZ);
    }

    @Override
    public boolean useSmallPoint() {
        return (mapCfg.getZoom() < 12);
    }

    //================================================
    // GETTERS
    //================================================

    @Override
    public android.util.Pair<Integer, Integer> getScale() {
        Point point, point2;
        GeoPoint g1, g2;
        float[] dist = new float[1];

        if (mScaleValid) {
            return new Pair<>(mScaleDist, mScaleSize);
        }

        point = WGSToInternal(getCenterLat(), getCenterLon());
        point2 = new Point();
        // Snaps to the top-left corner of the center's tile, so the measured length is one tile
        // width along that tile's top edge.
        point2.x = point.x / 1000 * 1000;
        point2.y = point.y / 1000 * 1000;
        g1 = InternalToWGS(point2);
        point2.offset(1000, 0);
        g2 = InternalToWGS(point2);
        Location.distanceBetween(g1.getLat(), g1.getLon(), g2.getLat(), g2.getLon(), dist);
        // Meters per 64 px (a quarter tile), rounded to the nearest 10; e.g. 1000 m per tile gives
        // (250 + 5) / 10 = 25, times 10 = 250.
        mScaleDist = (int) ((dist[0] / 4.0F + 5.0) / 10.0) * 10;
        // Zoom levels 1 to 18 replace the rounded value with a fixed round distance; any other
        // zoom keeps the value computed above.
        switch(getMapZoom()) {
            case 1: mScaleDist = 5000000; break;
            case 2: mScaleDist = 2000000; break;
            case 3: mScaleDist = 1000000; break;
            case 4: mScaleDist = 500000; break;
            case 5: mScaleDist = 200000; break;
            case 6: mScaleDist = 100000; break;
            case 7: mScaleDist = 50000; break;
            case 8: mScaleDist = 20000; break;
            case 9: mScaleDist = 20000; break;
            case 10: mScaleDist = 10000; break;
            case 11: mScaleDist = 5000; break;
            case 12: mScaleDist = 2000; break;
            case 13: mScaleDist = 1000; break;
            case 14: mScaleDist = 500; break;
            case 15: mScaleDist = 200; break;
            case 16: mScaleDist = 100; break;
            case 17: mScaleDist = 50; break;
            case 18: mScaleDist = 20; break;
        }
        // Bar length in pixels for mScaleDist; e.g. 200 m against 250 m per 64 px gives 200 * 64 /
        // 250 = 51 px.
        mScaleSize = (int) (mScaleDist * 64.0 / (dist[0] / 4.0F));
        mScaleValid = true;

        return new android.util.Pair<>(mScaleDist, mScaleSize);
    }

    //================================================
    // MISC
    //================================================
    public boolean isScaleValid() {
        // Returns false after any center or zoom change, until getScale runs again.
        return mScaleValid;
    }
}
