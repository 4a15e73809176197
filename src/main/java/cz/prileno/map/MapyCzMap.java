/*
 * Maps a tile map onto a UTM-based integer grid. Easting and northing are shifted by fixed offsets
 * and scaled by 32, and each tile is mZoomFact grid units wide, where mZoomFact is 2^28 shifted
 * right by the zoom. Pixel conversion, tile rounding, file paths and URLs all work on this grid
 * using GenericMap's current center and zoom. WGSToInternal records the UTM zones of the last
 * point it converted, and InternalToWGS uses those zones, so a reverse conversion assumes that
 * zone. mZoomFact is set only by the zoom methods, so one of them must run before any conversion
 * that divides by it.
 */
package cz.prileno.map;

import android.graphics.Point;
import android.util.Pair;

import cz.prileno.data.GeoPoint;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.UTMRef;

public class MapyCzMap extends GenericMap {
  private int mSubdomainIndex = 0;
  private char latZone;
  private int lonZone;
  private int mZoomFact;

  @Override
  public Point WGSToInternal(double aLat, double aLng) {
    Point p = new Point();
    LatLng latLng = new LatLng(aLat, aLng);
    UTMRef utm = latLng.toUTMRef(true);
    latZone = utm.getLatZone();
    lonZone = utm.getLngZone();
    // Shifting left by 5 multiplies by 32; for example, an easting of 500000 becomes 4200000 << 5
    // = 134400000.
    p.x = ((int) (utm.getEasting() + 3700000)) << 5;
    p.y = ((int) (utm.getNorthing() - 1300000)) << 5;
    return p;
  }

  @Override
  public GeoPoint InternalToWGS(Point p) {
    double Easting = (p.x >> 5) - 3700000;
    double Northing = (p.y >> 5) + 1300000;
    UTMRef utm = new UTMRef(Easting, Northing, latZone, lonZone);
    LatLng latLng = utm.toLatLng();
    GeoPoint gp = new GeoPoint();
    gp.setLat(latLng.getLat());
    gp.setLon(latLng.getLng());
    return gp;
  }

  @Override
  public Point InternalToPixel(Point p) {
    Point c = WGSToInternal(getCenterLat(), getCenterLon());
    // Clearing the low bits rounds the center down to its tile origin, which works because
    // mZoomFact is a power of two. At zoom 13 it is 32768, so the lower 15 bits are cleared.
    c.x &= ~(mZoomFact - 1);
    c.y &= ~(mZoomFact - 1);
    // Internal y grows north while pixel y grows down, hence the flip. A point at the origin's y
    // maps to pixel row 256, the bottom of the first 256-pixel tile.
    return new Point((p.x - c.x) * 256 / mZoomFact, 256 - (p.y - c.y) * 256 / mZoomFact);
  }

  @Override
  public Point PixelToInternal(Point p) {
    Point c = WGSToInternal(getCenterLat(), getCenterLon());
    c.x &= ~(mZoomFact - 1);
    c.y &= ~(mZoomFact - 1);
    // Reverses InternalToPixel from the same tile-aligned center.
    return new Point(p.x * mZoomFact / 256 + c.x, (256 - p.y) * mZoomFact / 256
            + c.y);
  }

  @Override
  public int getX(Point p) {
    return (p.x & ~(mZoomFact - 1));
  }

  @Override
  public int getY(Point p) {
    return (p.y & ~(mZoomFact - 1));
  }

  @Override
  public int roundX(Point p) {
    return getX(p);
  }

  @Override
  public int roundY(Point p) {
    return getY(p);
  }

  @Override
  public String getS(int n) {
    MapType mt = mapCfg.getType(n);
    if (mt == null)
      return "";
    return mt.mFile;
  }

  @Override
  public Point Offset(Point p, int dx, int dy) {
    // dx and dy count whole tiles; p itself is moved and then returned.
    p.offset(dx * mZoomFact, dy * mZoomFact);
    return p;
  }

  @Override
  public Point getSubTile(int z, Point p) {
    // div is the number of subtiles per side at zoom z, and s is one subtile's size in grid units.
    // subY is flipped so that 0 is the top row. For example, at map zoom 13 and z 14, div is 2 and
    // s is 16384, and a point in the tile's northern half gives subY 0.
    int div = (int) Math.pow(2, z - getMapZoom());

    int dx = p.x & ~(mZoomFact - 1);
    int dy = p.y & ~(mZoomFact - 1);
    int s = 268435456 >> z;
    int subX = ((p.x & ~(s - 1)) - dx) / s;
    int subY = (div - 1) - ((p.y & ~(s - 1)) - dy) / s;

    return new Point(subX, subY);
  }

  @Override
  public void dragCenter(int dX, int dY) {

    Point center = WGSToInternal(
            getCenterLat(),
            getCenterLon());
    // Screen pixels become grid units through mZoomFact / 256, and dY is negated because screen y
    // grows down. InternalToWGS then uses the zones that were just recorded for the center.
    center.x = center.x + dX * mZoomFact / 256;
    center.y = center.y + (-dY) * mZoomFact / 256;

    GeoPoint geo = InternalToWGS(center);
    setCenterLat(geo.getLat());
    setCenterLon(geo.getLon());
  }

  @Override
  public void setMapZoom(int zoom) {
    super.setMapZoom(zoom);
    // For example, zoom 13 gives 32768 grid units per tile, which is 128 per pixel.
    mZoomFact = 268435456 >> zoom;
  }

  @Override
  public void mapZoomIn() {
    super.mapZoomIn();
    // The base class changes the zoom first, so the factor is rebuilt from the zoom that mapCfg
    // now holds.
    mZoomFact = 268435456 >> mapCfg.getZoom();
  }

  @Override
  public void mapZoomOut() {
    super.mapZoomOut();
    mZoomFact = 268435456 >> mapCfg.getZoom();
  }

  @Override
  public String getTileFile(Point point, int type) {
    int x = getX(point);
    int y = getY(point);

    // Folder names take the first two and the next two hex digits of x and y, so both need at
    // least four hex digits. For example, x 0x8500000 gives the folders "85" and "00".
    String strx = String.format("%x", x);
    String stry = String.format("%x", y);
    String file =
        String.format("%s/kachle/%s/%s/%s/%s/%s_%d_%x_%x.kachle",
            PreferenceHelper.getInstance().getDataFolder() + "/maps", strx.substring(0, 2), stry.substring(0, 2),
            strx.substring(2, 4), stry.substring(2, 4), mapCfg.getMapTypeFile(type),
            mapCfg.getZoom(), x, y);

    if (mapCfg.getMapTypeFile(type).startsWith("base")) {
      // fall back to the "base-n" file name when only that one exists
      String alt = file.replace("base_n", "base-n");
      if (!(new File(file).exists()) && new File(alt).exists())
        file = alt;
    }
    return file;
  }

  @Override
  public String getTileURL(Point point, int type) {
    // Subdomain letters rotate on each call, so "abc" yields a, b, c, a. The modulo keeps the
    // shared index in range when the types' strings differ in length.
    String s = mapCfg.getType(type).mSubdomain;
    if (s.length() > 0) {
      mSubdomainIndex %= s.length();
      s = s.substring(mSubdomainIndex, mSubdomainIndex + 1);
      mSubdomainIndex++;
      if (mSubdomainIndex == mapCfg.getType(type).mSubdomain.length())
        mSubdomainIndex = 0;
    }
    // x and y are inserted in hexadecimal and z in decimal.
    String x = String.format("%x", getX(point));
    String y = String.format("%x", getY(point));
    String z = String.format("%d", mapCfg.getZoom());
    return mapCfg.getType(type).mUrl.replace("{s}", s).replace("{x}", x)
            .replace("{y}", y).replace("{z}", z);
  }

  @Override
  public boolean useSmallPoint() {
    return (mapCfg.getZoom() < 11);
  }

  @Override
  public Pair<Integer, Integer> getScale() {
    Pair<Integer, Integer> coef = new Pair<Integer, Integer>((int) (mZoomFact / 131.072), 64);
    return coef;
  }
}
