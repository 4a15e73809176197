/*
 * Tile source that builds download URLs from the URL template of the current map type. Template
 * braces become underscores so the string parses as a URL, which leaves placeholders such as _z_,
 * _x_, _y_ and _s_. The hostnames come from expanding the subdomain placeholder. getTileUrl fills
 * the zoom and tile numbers into the stored path and flips Y when the map type asks for it.
 */
package cz.prileno.map;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

public class MfOnlineSource extends OnlineTileSource {

    protected MapConfig mapCfg;
    // The port of the URL template (-1 when it names none, for the protocol's default).
    private int urlPort = -1;

    public MfOnlineSource() {
        // getHostnames is static because it runs before the constructor body; it reads the current
        // map type again on its own.
        super(getHostnames(), 80);
        mapCfg = MapConfig.getInstance();
        MapType mapTyp = mapCfg.getType(mapCfg.getCurrentMapType());

        try {
            String url = mapTyp.mUrl.replaceAll("\\{", "_").replaceAll("\\}", "_");
            java.net.URL urlObj = new java.net.URL(url);
            // getFile keeps the path and query, placeholders included, while the host comes from
            // the hostnames list. If the template fails to parse, the base URL, protocol and port
            // keep their earlier values.
            this.setBaseUrl(urlObj.getFile());
            this.setProtocol(urlObj.getProtocol());
            urlPort = urlObj.getPort();
        } catch (java.net.MalformedURLException ignore) {
        }
        this.setAlpha(false);
        this.setName(mapTyp.mFile);
        this.setParallelRequestsLimit(8);
        this.setTileSize(256);
        this.setZoomLevelMax((byte) mapTyp.mMaxAvailZoom);
        this.setZoomLevelMin((byte) mapTyp.mMinZoom);
    }

    /**
     * @return list of available hostnames
     */
    private static String[] getHostnames() {
        MapConfig mapCfgTmp = MapConfig.getInstance();
        MapType mapTypTmp = mapCfgTmp.getType(mapCfgTmp.getCurrentMapType());

        ArrayList<String> result = new ArrayList<String>();
        String baseUrl = mapTypTmp.mUrl.replaceAll("\\{", "_").replaceAll("\\}", "_");

        try {
            if (baseUrl.contains("_s_")) {
                // For three known hosts, a default subdomain set fills an empty one; this writes
                // into the shared MapType, so the value persists for later sources.
                if (mapTypTmp.mSubdomain.length() == 0) {
                    if (baseUrl.toLowerCase(Locale.getDefault()).contains("mapy.cz")) {
                        mapTypTmp.mSubdomain = "1234";
                    }

                    if (baseUrl.toLowerCase(Locale.getDefault()).contains("google.com")) {
                        mapTypTmp.mSubdomain = "0123";
                    }

                    if (baseUrl.toLowerCase(Locale.getDefault()).contains("osm.org")) {
                        mapTypTmp.mSubdomain = "abc";
                    }
                }
                if (mapTypTmp.mSubdomain.length() == 0) {
                    URL urlv = new URL(baseUrl);
                    result.add(urlv.getHost());
                } else {
                    // Each subdomain character gives one host: subdomains "abc" with host
                    // "_s_.tiles" give a.tiles, b.tiles and c.tiles.
                    for (int i = 0; i < mapTypTmp.mSubdomain.length(); i++) {
                        URL urlv = new URL(baseUrl.replace("_s_", mapTypTmp.mSubdomain.substring(i, i + 1)));
                        result.add(urlv.getHost());
                    }
                }
            } else {
                URL urlv = new URL(baseUrl);
                result.add(urlv.getHost());
            }
        } catch (MalformedURLException ex) {
            // Any malformed template falls back to a single localhost entry, so the
            // super-constructor still gets a hostname.
            result.add("localhost");
        }
        return result.toArray(new String[result.size()]);
    }

    // ----------

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        int Y = tile.tileY;
        if (mapCfg.getInvertY(
                mapCfg.getCurrentMapType())) {
            // Flips the row numbering: zoom 3 has 8 rows, so tile row 1 becomes 8 − 1 − 1 = 6.
            Y = (int) (Math.pow(2, tile.zoomLevel) - 1) - Y;
        }
        // Uses one of the hostnames given to the super-constructor and the template's own port,
        // where -1 means the protocol default.
        return new URL(this.getProtocol(), this.getHostName(), urlPort,
                this.getBaseUrl().replace("_z_",
                        Byte.toString(tile.zoomLevel)).replace("_x_",
                        Integer.toString(tile.tileX)).replace("_y_",
                        Integer.toString(Y)));
    }

}
