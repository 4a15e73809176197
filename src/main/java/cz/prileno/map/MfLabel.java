/*
 * Draws a text label as a box hanging below a map position: a semi-transparent white rectangle
 * with black text inside. Each draw projects the point to pixels at the current zoom, and the
 * rotation, set separately, turns the box about that point. Padding follows the marker scale
 * preference, and the text size follows the label-size preference, which is read once at
 * construction.
 */
package cz.prileno.map;

import android.graphics.Color;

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

public class MfLabel extends Layer {

    private final LatLong latLong;
    private final String text;
    private final Paint paintFill;
    private final Paint paintStroke;
    private final GraphicFactory graphicFactory;
    private final boolean keepAligned;
    private float rotation = 0;

    // ----------

    public MfLabel(LatLong latLong, String text, GraphicFactory graphicFactory) {
        this(latLong, text, graphicFactory, false);
    }

    // ----------

    public MfLabel(LatLong latLong, String text, GraphicFactory graphicFactory, boolean keepAligned) {
        this.latLong = latLong;
        this.text = text;
        this.graphicFactory = graphicFactory;
        this.keepAligned = keepAligned;

        this.paintFill = AndroidGraphicFactory.INSTANCE.createPaint();
        this.paintFill.setStyle(Style.FILL);
        // An alpha of 0xD0 (208 of 255) leaves the box slightly see-through.
        this.paintFill.setColor(0xD0FFFFFF);

        this.paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        // Despite its name this is the text paint: fill style and black, with its size read once
        // from preferences, so a later preference change needs a new label.
        this.paintStroke.setStyle(Style.FILL);
        this.paintStroke.setColor(Color.BLACK);
        this.paintStroke.setTextSize(PreferenceHelper.getInstance().getMapLblsSize());
    }

    // ----------

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas canvas, Point topLeftPoint) {
        float scf = PreferenceHelper.getInstance().getMarkerScaleFactor();
        float paddingX = 3 * scf;
        float paddingY = 3 * scf;
        float width = this.paintStroke.getTextWidth(text) + 2 * paddingX;
        // The height is measured on "Ag" so the box fits both ascenders and descenders whatever
        // the text is.
        float height = this.paintStroke.getTextHeight("Ag") + 2 * paddingY;
        Path path = this.graphicFactory.createPath();
        // The world size in pixels at this zoom; with 256-pixel tiles at zoom 10 it is 256 × 2^10
        // = 262144.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        float pointX = (float) (MercatorProjection.longitudeToPixelX(this.latLong.longitude, mapSize) - topLeftPoint.x);
        float pointY = (float) (MercatorProjection.latitudeToPixelY(this.latLong.latitude, mapSize) - topLeftPoint.y);
        // The box extends one padding beyond the text area on each side: at scale 1 with text 50
        // pixels wide, width is 56 and halfWidth is 31.
        float halfWidth = width / 2 + paddingX;
        // box spans from just below the point down to the text baseline plus padding
        float top = 2 * paddingY;
        float bottom = height + 2 * paddingY;
        // Each corner offset (dx, dy) becomes (cos·dx − sin·dy, sin·dx + cos·dy), a turn about the
        // point; at rotation 0 the box is the plain rectangle from x−31, y+6 to x+31, y+height+6.
        float sin = (float) Math.sin(Math.toRadians(rotation));
        float cos = (float) Math.cos(Math.toRadians(rotation));
        path.moveTo(pointX + cos * -halfWidth - sin * top, pointY + sin * -halfWidth + cos * top);
        path.lineTo(pointX + cos * halfWidth - sin * top, pointY + sin * halfWidth + cos * top);
        path.lineTo(pointX + cos * halfWidth - sin * bottom, pointY + sin * halfWidth + cos * bottom);
        path.lineTo(pointX + cos * -halfWidth - sin * bottom, pointY + sin * -halfWidth + cos * bottom);
        if (this.keepAligned) {
            // Shifts the origin of the fill paint's shader by the view's top-left point, so a
            // shader pattern stays tied to map coordinates.
            this.paintFill.setBitmapShaderShift(topLeftPoint);
        }
        canvas.drawPath(path, this.paintFill);
        // The text runs along the rotated line from −width/2 to +width/2, one box height below the
        // point, inside the box.
        canvas.drawTextRotated(this.text, (int) (pointX + cos * -(width / 2) - sin * height),
                (int) (pointY + sin * -(width / 2) + cos * height),
                (int) (pointX + cos * (width / 2) - sin * height),
                (int) (pointY + sin * (width / 2) + cos * height),
                this.paintStroke);
    }

    // ----------

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

}
