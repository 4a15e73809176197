package cz.prileno.map;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.model.IMapViewPosition;

/**
 * Download layer for online maps. Placeholder tiles from MfSQLiteTileCache carry timestamp -1,
 * so TileDownloadLayer takes them as stale and downloads them.
 */
public class MfTileDownloadLayer extends TileDownloadLayer {

    /**
     * Passes everything to TileDownloadLayer unchanged and overrides nothing.
     */
    public MfTileDownloadLayer(TileCache tileCache, IMapViewPosition mapViewPosition, TileSource tileSource, GraphicFactory graphicFactory) {
        super(tileCache, mapViewPosition, tileSource, graphicFactory);
    }
}
