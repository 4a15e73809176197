/*
 * Draws the current position as a filled blue arrowhead that points along a bearing. setBearing
 * turns the bearing into sine and cosine once, and every draw reuses them while projecting the
 * stored position to pixels at the current zoom. The arrow's size follows the map scale
 * preference.
 */
package cz.prileno.map;

import cz.prileno.utils.PreferenceHelper;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

public class MfMyPosition extends Layer {

    private LatLong latLong;
    private final Paint paintFill;
    private float bearing;
    /**
     * These defaults match a bearing of 0, so until setBearing is called the arrow points straight
     * up.
     */
    private float sin = 0;
    private float cos = 1;
    private final GraphicFactory graphicFactory;
    private final boolean keepAligned;

    // ----------

    public MfMyPosition(LatLong latLong, GraphicFactory graphicFactory) {
        this(latLong, graphicFactory, false);
    }

    // ----------

    public MfMyPosition(LatLong latLong, GraphicFactory graphicFactory, boolean keepAligned) {
        this.latLong = latLong;
        this.graphicFactory = graphicFactory;
        this.keepAligned = keepAligned;

        this.paintFill = AndroidGraphicFactory.INSTANCE.createPaint();
        this.paintFill.setStyle(Style.FILL);
        this.paintFill.setColor(0xFF0000FF);
    }

    // ----------

    public void setBearing(float bearing) {
        this.bearing = bearing;
        // Cached here so draw does no trigonometry on each frame.
        this.sin = (float) Math.sin(Math.toRadians(bearing));
        this.cos = (float) Math.cos(Math.toRadians(bearing));
    }

    // ----------

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas canvas, Point topLeftPoint) {
        float mapScaleFactor = PreferenceHelper.getInstance().getMapScaleFactor();
        Path path = this.graphicFactory.createPath();
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        float pointX = (float) (MercatorProjection.longitudeToPixelX(this.latLong.longitude, mapSize) - topLeftPoint.x);
        float pointY = (float) (MercatorProjection.latitudeToPixelY(this.latLong.latitude, mapSize) - topLeftPoint.y);

        // At scale 1 the tip sits 30 pixels ahead of the point, and the sides and tail sit 7
        // pixels out.
        float halfWidth = 7 * mapScaleFactor;
        // Four vertices (tip, left, tail, right) are rotated with the same formula as the label,
        // and filling closes the outline. At bearing 90 the tip (0, −30) maps to (30, 0), so the
        // bearing turns clockwise from screen up.
        path.moveTo(
                pointX + cos * 0 - sin * (-30 * mapScaleFactor),
                pointY + sin * 0 + cos * (-30 * mapScaleFactor)
        );
        path.lineTo(
                pointX + cos * (-halfWidth) - sin * 0,
                pointY + sin * (-halfWidth) + cos * 0
        );

        path.lineTo(
                pointX + cos * 0 - sin * (halfWidth),
                pointY + sin * 0 + cos * (halfWidth)
        );
        path.lineTo(
                pointX + cos * (halfWidth) - sin * 0,
                pointY + sin * (halfWidth) + cos * 0
        );

        if (this.keepAligned) {
            // Ties any shader pattern of the fill to map coordinates rather than to the screen.
            this.paintFill.setBitmapShaderShift(topLeftPoint);
        }
        canvas.drawPath(path, this.paintFill);
    }

    // ----------

    public void setLatLong(LatLong latLong) {
        this.latLong = latLong;
    }

}
