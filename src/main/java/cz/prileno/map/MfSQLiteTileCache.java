/*
 * Serves mapsforge tiles from a SQLite database of compressed tiles keyed by x, y and zoom instead
 * of keeping bitmaps in memory. The WorkingSetCache keeps only tile keys under a read-write lock,
 * so containsKey, capacity and purge act on that key set, while get always reads the database.
 * When a tile is missing or can't be decoded, get builds a placeholder from a stored lower-zoom
 * tile or from a cross pattern. Placeholders carry a marker timestamp so that put never writes
 * them back to the database. put stores the tile bytes, records the key and notifies observers.
 */
package cz.prileno.map;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import cz.prileno.utils.FileUtils;
import cz.prileno.utils.PreferenceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.util.WorkingSetCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observable;
import org.mapsforge.map.model.common.Observer;

public class MfSQLiteTileCache implements TileCache {

    /**
     * Half-length in pixels of each arm of the crosses in the fallback pattern.
     */
    private static final int PATTERN_SIZE = 6;
    /**
     * Timestamp marking a generated placeholder; storeData skips any bitmap carrying it.
     */
    private static final int DUMMY_TILE = -1;
    static final String FILE_EXTENSION = ".tile";

    /**
     * PNG bytes of the cross pattern, built on first use and reused for every later fallback tile.
     */
    private byte[] patternArray = null;

    private final MapDbAdapter db;
    /**
     * Holds keys only, since put stores null values; the tile data itself lives in db.
     */
    private final WorkingSetCache<String, File> lruCache;
    private final ReentrantReadWriteLock lock;
    private final Observable observable;
    /**
     * When true, destroy keeps the key set.
     */
    private final boolean persistent;
    private final GraphicFactory graphicFactory;

    /**
     * @param capacity      the maximum number of entries in the cache.
     * @param dbPath        path to SQLite database.
     * @param graphicFactory the GraphicFactory implementation used to create {@link TileBitmap}s
     */
    public MfSQLiteTileCache(int capacity, File dbPath, GraphicFactory graphicFactory) {
        this(capacity, dbPath, graphicFactory, false);
    }

    public MfSQLiteTileCache(int capacity, File dbPath, GraphicFactory graphicFactory, boolean persistent) {
        super();

        FileUtils.makeFileDiscoverable(dbPath.toString());
        FileUtils.makeFileDiscoverable(dbPath + "-journal");

        this.observable = new Observable();
        this.persistent = persistent;

        this.lruCache = new WorkingSetCache<>(capacity);
        this.db = new MapDbAdapter();
        this.db.open(dbPath);
        this.lock = new ReentrantReadWriteLock();
        this.graphicFactory = graphicFactory;
    }

    @Override
    public boolean containsKey(Job key) {
        this.lock.readLock().lock();
        try {
            // Answers from the key set, not the database, so a tile saved by another instance is
            // not reported until put records its key here.
            return this.lruCache.containsKey(key.getKey());
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void destroy() {
        // Only the in-memory key set is cleared; tile rows in the database are left as they are.
        if (!persistent)
            purge();
    }

    @Override
    public TileBitmap get(Job key) {
        // Reads the database directly without the lock or the key set, so any stored tile is
        // returned even if its key was never recorded.
        byte[] data = db.getTile(key.tile.tileX, key.tile.tileY, key.tile.zoomLevel, null);
        TileBitmap tileBitmap;
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            try {
                // Stored tiles are 256 px, since storeData scales them before saving; they are
                // rescaled to the job's tile size below.
                tileBitmap = this.graphicFactory.createTileBitmap(bais, 256, key.hasAlpha);
            } catch (Exception ex) {
                // Bytes that can't be decoded fall back to a placeholder, the same as a missing
                // tile.
                tileBitmap = getPattern(key.tile.tileX, key.tile.tileY, key.tile.zoomLevel);
            }
        } else {
            tileBitmap = getPattern(key.tile.tileX, key.tile.tileY, key.tile.zoomLevel);
        }
        // getPattern can return null when the factory fails, and then null is returned without
        // scaling.
        if (tileBitmap != null)
            tileBitmap.scaleTo(key.tile.tileSize, key.tile.tileSize);
        return tileBitmap;
    }

    // Builds a placeholder tile by upscaling a stored lower-zoom tile, or a cross pattern if none is found
    private TileBitmap getPattern(int x, int y, byte z) {
        byte[] d = null;
        int div = 1;
        // Each pass steps up one zoom level and halves the grid, trying at most four levels (div
        // 2, 4, 8, 16). E.g. x=13, y=6, z=15 first tries tile (6, 3) at zoom 14.
        do {
            div = div * 2;
            z--;
            d = db.getTile(x / div, y / div, z, null);
        } while (d == null && div < 16);

        if (d != null) {
            ByteArrayInputStream bais = null;
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(d, 0, d.length);

                // A square of side 256/div in the parent tile covers this tile; for div 2 it is
                // 128 px.
                Rect rSrc = new Rect(0, 0, 256 / div, 256 / div);

                Bitmap overlay = Bitmap.createBitmap(256, 256, Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(overlay);

                // The offset picks this tile's part of the parent; in the example (13 % 2)·128 =
                // 128 and (6 % 2)·128 = 0, so the upper right 128 px square is stretched to 256.
                rSrc.offset((x % div) * (overlay.getWidth() / div), (y % div) * (overlay.getHeight() / div));
                canvas.drawBitmap(bitmap, rSrc, new Rect(0, 0, 256, 256), null);

                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                overlay.compress(CompressFormat.PNG, 100, compressed);
                bais = new ByteArrayInputStream(compressed.toByteArray());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (bais != null) {
                TileBitmap bmp = null;
                try {
                    bmp = this.graphicFactory.createTileBitmap(bais, 256, false);
                    // Marks the upscaled tile as a placeholder so put does not save it.
                    bmp.setTimestamp(DUMMY_TILE);
                } catch (Exception ex) {
                }
                return bmp;
            }
        }

        // The pattern's colours come from the theme in effect when it is first built.
        if (this.patternArray == null) {
            Rect rTile = new Rect(0, 0, 256, 256);

            Bitmap overlay = Bitmap.createBitmap(256, 256, Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(overlay);

            Paint p = new Paint();
            if (PreferenceHelper.getInstance().isLightTheme())
                p.setColor(Color.WHITE);
            else
                p.setColor(Color.BLACK);
            p.setStyle(Style.FILL);
            canvas.drawRect(rTile, p);

            if (PreferenceHelper.getInstance().isLightTheme())
                p.setColor(Color.LTGRAY);
            else
                p.setColor(Color.DKGRAY);
            p.setStyle(Style.STROKE);
            p.setStrokeWidth(2);

            // Cross centres at 32, 96, 160 and 224 on both axes give a 4×4 grid of 16 crosses,
            // each arm reaching PATTERN_SIZE pixels from its centre.
            for (int i = 32; i < 256; i = i + 64)
                for (int j = 32; j < 256; j = j + 64) {
                    canvas.drawLine(rTile.left + i - PATTERN_SIZE, rTile.top + j, rTile.left + i + PATTERN_SIZE, rTile.top + j, p);
                    canvas.drawLine(rTile.left + i, rTile.top + j - PATTERN_SIZE, rTile.left + i, rTile.top + j + PATTERN_SIZE, p);
                }

            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            overlay.compress(CompressFormat.PNG, 100, compressed);
            this.patternArray = compressed.toByteArray();
        }

        TileBitmap bmp = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.patternArray);
        try {
            bmp = this.graphicFactory.createTileBitmap(bais, 256, false);
            bmp.setTimestamp(DUMMY_TILE);
        } catch (Exception ex) {
        }

        return bmp;
    }

    @Override
    public int getCapacity() {
        this.lock.readLock().lock();
        try {
            return this.lruCache.capacity;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public int getCapacityFirstLevel() {
        // There is only one level, so both capacities are the same.
        return getCapacity();
    }

    @Override
    public TileBitmap getImmediately(Job key) {
        // This is the same database read as get; there is no separate in-memory path.
        return get(key);
    }

    @Override
    public void purge() {
        this.lock.writeLock().lock();
        try {
            this.lruCache.clear();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public void put(Job key, TileBitmap bitmap) {
        if (key == null)
            throw new IllegalArgumentException("key must not be null");
        if (bitmap == null)
            throw new IllegalArgumentException("bitmap must not be null");

        // With capacity 0 nothing is stored or recorded.
        if (getCapacity() == 0)
            return;

        // Tile bytes are written before the key is recorded and outside the lock, so only the
        // key-set update is serialized.
        storeData(key, bitmap);
        this.lock.writeLock().lock();
        try {
            // The value is null; the key alone marks the tile as known.
            this.lruCache.put(key.getKey(), null);
        } finally {
            this.lock.writeLock().unlock();
        }
        // Observers are told after every put, including placeholders whose data storeData skipped.
        this.observable.notifyObservers();
    }

    @Override
    public void setWorkingSet(Set<Job> workingSet) {
        Set<String> set = new HashSet<>();

        // Keys are copied while holding the set's monitor, so the caller's set can't change during
        // iteration.
        synchronized (workingSet) {
            for (Job key : workingSet)
                set.add(key.getKey());
        }

        this.lruCache.setWorkingSet(set);
    }

    @Override
    public void addObserver(Observer o) {
        this.observable.addObserver(o);
    }

    @Override
    public void removeObserver(Observer o) {
        this.observable.removeObserver(o);
    }

    private void remove(Job key) {
        this.lock.writeLock().lock();
        try {
            this.lruCache.remove(key.getKey());
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    private void storeData(Job key, TileBitmap bitmap) {
        // Placeholders from getPattern are never written, so the database holds only real tiles.
        if (bitmap.getTimestamp() == DUMMY_TILE)
            return;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Scaling to 256 keeps stored tiles at the size get and getPattern assume; this
            // resizes the caller's bitmap itself.
            bitmap.scaleTo(256, 256);
            bitmap.compress(stream);
            db.saveTile(key.tile.tileX, key.tile.tileY, key.tile.zoomLevel, null, stream.toByteArray());
        } catch (IOException e) {
        }
    }

    public boolean isPersistent() {
        return persistent;
    }

}
