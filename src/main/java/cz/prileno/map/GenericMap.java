/*
 * Base for tiled maps: subclasses supply tile coordinates, projections and tile paths, while this
 * class loads tile bitmaps and caches them in memory. getTileBitmap looks first in the cache,
 * keyed by layer, x, y and zoom. It then tries the tile database, where Google sources keep
 * overlay layers in separate adapters indexed from LAYER_OVERLAY, and then the filesystem. The
 * used flag supports a cycle: refreshBuffer clears every flag, getTileBitmap sets it on hits and
 * loads, and cleanOutBuffer drops tiles still unflagged. openMap must run before database reads.
 */
package cz.prileno.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Pair;
import android.widget.Toast;

import cz.prileno.data.GeoPoint;
import cz.prileno.utils.FileDownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class GenericMap {
    protected MapConfig mapCfg;

    /**
     * Per-pass counters shown by getBufferStat: bufTiles counts cache hits, dbTiles counts tiles
     * decoded from database or file, and newTiles counts misses; refreshBuffer resets all three.
     */
    private int newTiles;
    private int bufTiles;
    private int dbTiles;
    protected MapDbAdapter db;
    /**
     * One adapter per overlay, at index layer minus LAYER_OVERLAY, sized MAX_OVERLAY in the
     * constructor.
     */
    protected MapDbAdapter[] dbo;
    /**
     * Written only inside the synchronized openMap and closeMap.
     */
    private volatile boolean isOpened;
    private final Map<String,MapTile> tileBuffer = new HashMap<String,MapTile>();

    public double getCenterLat() {
	return(mapCfg.getCenterLat());
    }

    public void setCenterLat(double aCenterLat) {
	mapCfg.setCenterLat(aCenterLat);
    }

    public double getCenterLon() {
	return(mapCfg.getCenterLon());
    }

    public void setCenterLon(double aCenterLon) {
	mapCfg.setCenterLon(aCenterLon);
    }

    public String getSs(int layer) {
	return getS(layer);
    }

    public String findTileFile(Point center, int layer) {
	return getTileFile(center, layer);
    }

    public String getTileKey(Point center, int layer) {
	// Locale.US keeps the digits ASCII whatever the device locale; layer 2, x 10, y 20 and zoom 5
	// give "2_10_20_5".
	return(String.format(Locale.US, "%d_%d_%d_%d",layer,getX(center),getY(center),mapCfg.getZoom()));
    }

    public abstract Point getSubTile(int layer, Point pos);

    public abstract int getX(Point center);

    public abstract int getY(Point center);

    public abstract int roundX(Point center);

    public abstract int roundY(Point center);

    public abstract Point WGSToInternal(double lat,double lon);

    public abstract Point InternalToPixel(Point point);

    public abstract Point PixelToInternal(Point point);

    public abstract GeoPoint InternalToWGS(Point point);


    public abstract String getTileURL(Point center, int layer);

    public abstract String getTileFile(Point center, int layer);


    public abstract String getS(int layer);

    public Bitmap getTileBitmap(Point center, int layer) {
	Bitmap result=null;

	String key = getTileKey(center,layer);
	MapTile mapTile = tileBuffer.get(key);
	// A hit is flagged used so the next cleanOutBuffer keeps it.
	if(mapTile != null) {
	    bufTiles++;
	    mapTile.used = true;
	    return(mapTile.tile);
	}

	if (mapCfg.isDatabase()) {
	    try {
		byte[] img = null;

		// overlay layers (LAYER_OVERLAY and above) are stored in their own databases
		if (mapCfg.getCurrentMapSrcType().equals("Google")) {
		    // For Google sources, layer LAYER_OVERLAY maps to dbo[0], so valid overlay layers are
		    // the next MAX_OVERLAY because dbo has that many entries.
		    if (layer >= MapConfig.LAYER_OVERLAY) {
			img = dbo[layer - MapConfig.LAYER_OVERLAY].
				getTile(getX(center), getY(center),mapCfg.getZoom(), getS(layer));
		    } else {
			img = db.getTile(getX(center), getY(center),
				mapCfg.getZoom(), getS(layer));
		    }
		} else {
		    img = db.getTile(getX(center), getY(center),
			    mapCfg.getZoom(), getS(layer));
		}
		// An empty or undecodable blob leaves result null, so the filesystem step can still supply
		// the tile.
		if (img != null) {
		    if(img.length > 0) {
			try {
			    result = BitmapFactory.decodeByteArray(img, 0, img.length);
			} catch (Exception e) {
			    e.printStackTrace();
			    result = null;
			}
			if(result != null) {
			    tileBuffer.put(key, new MapTile(true, result));
			    dbTiles++;
			}
		    }
		}
	    } catch (Exception e) {
		// A database error returns at once, skipping the filesystem lookup and the miss counter.
		return(null);
	    }
	}

	// When both storage modes are enabled this step also runs after a database hit, and a file
	// found here replaces that result.
	if (mapCfg.isFilesystem()) {
	    try {
		String tileFile = findTileFile(center,layer);
		if(tileFile != null) {
		    // The stream is closed once the tile is decoded.
		    FileInputStream fis = new FileInputStream(tileFile);
		    try {
			result = BitmapFactory.decodeStream(fis);
		    } finally {
			fis.close();
		    }
		    if (result != null) {
			tileBuffer.put(key, new MapTile(true, result));
			// Tiles read from files are counted in dbTiles as well.
			dbTiles++;
		    }
		}
	    } catch (IOException ignore) {
	    }
	}

	if(result == null) {
	    newTiles++;
	}
	return(result);
    }

    public void emptyBuffer() {
	// Drops every cached bitmap reference regardless of the used flags.
	for (Map.Entry<String, MapTile> entry : tileBuffer.entrySet()) {
	    MapTile mapTile = entry.getValue();
	    mapTile.tile = null;
	}
	tileBuffer.clear();
    }

    public void refreshBuffer() {
	for (Map.Entry<String, MapTile> entry : tileBuffer.entrySet()) {
	    MapTile mapTile = entry.getValue();
	    mapTile.used = false;
	}
	newTiles = 0;
	bufTiles = 0;
	dbTiles = 0;
    }

    public void cleanOutBuffer() {
        // Keys are collected first because removing from a HashMap while iterating its entry set
        // throws ConcurrentModificationException.
        Set<String> unused = new HashSet<>();

	for (Map.Entry<String, MapTile> entry : tileBuffer.entrySet()) {
	    MapTile mapTile = entry.getValue();
	    if(! mapTile.used) {
		unused.add(entry.getKey());
	    }
	}
	for(String key : unused) {
	    MapTile mapTile = tileBuffer.get(key);
	    mapTile.tile = null;
	    tileBuffer.remove(key);
        }

    }

    public String getBufferStat() {
        return("B:D:N " + bufTiles + ":" + dbTiles + ":" + newTiles);
    }

    /**
     * Removes the tile from each enabled store; each failure is ignored, so an error in one store
     * does not stop the other.
     */
    public void removeTile(Point center, int layer) {
	if (mapCfg.isFilesystem()) {
	    try {
		File fname = new File(getTileFile(center,layer));
		fname.delete();
	    } catch (Exception ignore) {
	    }
	}
	if (mapCfg.isDatabase()) {
	    try {
		if(mapCfg.getCurrentMapSrcType().equals("Google") && (layer >= MapConfig.LAYER_OVERLAY)) {
		    dbo[layer - MapConfig.LAYER_OVERLAY].
			    removeTile(getX(center), getY(center), mapCfg.getZoom(), getS(layer));
		} else {
		    db.removeTile(getX(center), getY(center), mapCfg.getZoom(), getS(layer));
		}
	    } catch (Exception ignore) {
	    }
	}
    }

    public void saveTile(int x, int y, int zoom, String sLayer, byte[] tile) {
	// A layer string that is not a number stays -1 and goes to the main database under the given
	// string; overlay layers go to their own adapter under getS(layer).
	int layer = -1;
	try {
	    layer = Integer.parseInt(sLayer);
	} catch(NumberFormatException ignore) {
	}
	if(layer >= MapConfig.LAYER_OVERLAY) {
	    dbo[layer - MapConfig.LAYER_OVERLAY].saveTile(x, y, zoom, getS(layer), tile);
	} else {
	    db.saveTile(x, y, zoom, sLayer, tile);
	}
    }

    public synchronized boolean openMap() {
	// MapsForge sources use no tile database, so this returns false without opening anything.
	if(mapCfg.getCurrentMapSrcType().equals("MapsForge")) {
	    return false;
	}
	// Returns true only when this call opened the map, and false if it was already open.
	if(! isOpened) {
	    if (db == null) {
		db = new MapDbAdapter();
	    }
	    db.open(new File(mapCfg.getMapFile()));

	    if(mapCfg.getCurrentMapSrcType().equals("Google")) {
		// Overlay adapters are created lazily and reused, and opened only for Google sources and
		// only for overlays the config enables.
		for (int i = 0; i < dbo.length; i++) {
		    if (mapCfg.isMapOverlay(i)) {
			if (dbo[i] == null) {
			    dbo[i] = new MapDbAdapter();
			}
			dbo[i].open(new File(mapCfg.getMapFile(i)));
		    }
		}
	    }
	    isOpened = true;
	    return true;
	}
	return false;
    }

    public synchronized void closeMap() {
	if(isOpened) {
	    isOpened = false;
	    db.close();

	    if(mapCfg.getCurrentMapSrcType().equals("Google")) {
		// Closes every overlay adapter that exists, including ones the current config no longer
		// enables.
		for (int i = 0; i < dbo.length; i++) {
		    if (dbo[i] != null) {
			dbo[i].close();
		    }
		}
	    }
	}
    }

    // getters & setters

    public boolean drawCacheName() {
	// Cache names are drawn only above the layer's default zoom, for example zoom 16 with default
	// 15.
	return(mapCfg.getZoom() > getDefaultZoom());
    }

    public boolean isAvailable(int aLayer) {
	// A layer is available only when it has a non-empty URL and the current zoom does not exceed
	// its maximum available zoom.
	return((mapCfg.getType(aLayer).mUrl.length() > 0) &&
		(mapCfg.getZoom() <= mapCfg.getMaxAvailZoom(aLayer)));
    }

    public int getCurrentLayer() {
	return(mapCfg.getCurrentMapType());
    }

    public int getMapZoom() {
	return(mapCfg.getZoom());
    }

    public void setMapZoom(int aZoom) {
	mapCfg.setZoom(aZoom);
    }

    public int getDefaultZoom() {
	return(mapCfg.getDefaultZoom(mapCfg.getCurrentMapType()));
    }

    public int getMaxAvailZoom() {
	return(mapCfg.getMaxAvailZoom(mapCfg.getCurrentMapType()));
    }

    public int getMaxAvailZoom(int layer) {
	return(mapCfg.getMaxAvailZoom(layer));
    }

    public int getMaxZoom(int layer) {
	return(mapCfg.getMaxZoom(layer));
    }

    public int getMaxZoom() {
	return(mapCfg.getMaxZoom(mapCfg.getCurrentMapType()));
    }

    public int getMinZoom(int layer) {
	return(mapCfg.getMinZoom(layer));
    }

    public int getMinZoom() {
	return(mapCfg.getMinZoom(mapCfg.getCurrentMapType()));
    }

    public void mapZoomIn() {
	this.mapCfg.mapZoomIn();
    }

    public void mapZoomOut() {
	this.mapCfg.mapZoomOut();
    }

    public void mapPpZoomIn(Point point) {
    }

    public void mapPpZoomOut(Point point) {
    }

    public abstract Point Offset(Point point, int xOff, int yOff);

    public abstract void dragCenter(int dx,int dy);

    public void changeLayer(Context ctx) {
	// Pending downloads are cleared before the switch; the toast shows the text returned by the
	// config's changeLayer.
	FileDownloadService.getInstance().clear();
	Toast.makeText(ctx,this.mapCfg.changeLayer(),Toast.LENGTH_SHORT).show();
	// Close must come before open, since openMap does nothing while isOpened is still true;
	// reopening points the adapters at the new layer's files.
	this.closeMap();
	this.openMap();
    }

    public boolean isOverlay(int lLayer) {
	return(mapCfg.getCurrentMapOverlay(lLayer));
    }

    public abstract Pair<Integer,Integer> getScale();

    public abstract boolean useSmallPoint();

    private class MapTile {
	/**
	 * Set when the tile is loaded or hit since the last refreshBuffer; cleanOutBuffer evicts tiles
	 * where it is false.
	 */
	public boolean used;
	public Bitmap tile;
	public MapTile(boolean used, Bitmap tile) {
	    this.used = used;
	    this.tile = tile;
	}
    }
    
    public GenericMap() {
	// All zoom, center and layer state lives in the MapConfig returned by getInstance, not in this
	// object.
	mapCfg = MapConfig.getInstance();
	dbo = new MapDbAdapter[MapConfig.MAX_OVERLAY];
	isOpened = false;
    }
}
