/*
 * Builds the map overlay for one geo point and draws it as a single layer. The constructor picks
 * either a small fixed-size dot (a white ring under a coloured dot) or a full balloon marker with
 * an optional occupancy circle and a name label. Balloon bitmaps are rendered once per marker
 * signature into a static cache that all instances share. Each use of a cached bitmap raises its
 * reference count, recycle() lowers it again, and clearCache() empties the map. draw() paints the
 * child overlays from back to front, and setLatLong() moves all of them together.
 */
package cz.prileno.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import cz.prileno.R;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.Waypoint;
import cz.prileno.utils.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;
import org.mapsforge.map.layer.overlay.Marker;

public class MfGeoPoint extends Layer {

    public GeoPoint geoPoint;
    /**
     * Keyed by getMarkerSignature(), so points whose balloon, marker colour, visited flag and type
     * all match share one bitmap; the map is static and shared by every instance.
     */
    private static final Map<String, org.mapsforge.core.graphics.Bitmap> bitmapBuffer =
            new HashMap<String, org.mapsforge.core.graphics.Bitmap>();
    private final Context context;
    private final int screenDensity;
    private LatLong latLong;
    private Marker icon;
    /**
     * Pixel offsets passed to Marker, which centres its bitmap on the point plus these offsets;
     * -10 lifts the bitmap 10 pixels up.
     */
    private final int horizontalOffset = 0, verticalOffsetM = -10;
    private float rotation = 0;
    private Circle circleOccup = null;
    private FixedPixelCircle smallPoint = null, smallPointBg = null;
    private MfLabel label = null;

    // ----------

    public MfGeoPoint(GeoPoint geoPoint, boolean small, boolean occup) {
        // The position is copied out of the GeoPoint once; later moves go through setLatLong, not
        // through the GeoPoint.
        this.latLong = new LatLong(geoPoint.getLat(), geoPoint.getLon());
        this.geoPoint = geoPoint;
        this.context = PreferenceHelper.getInstance().getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        screenDensity = context.getResources().getDisplayMetrics().densityDpi;

        // A small point gets no marker, occupancy circle or label, so draw() takes the dot branch.
        if (small) {
            createSmallPoint();
        } else {
            // OCCUPANCY CIRCLE
            if (occup) {
                // This only requests the circle; createCircleOccup still checks the occupancy
                // preference and may leave the circle null.
                createCircleOccup();
            }
            // MARKER
            org.mapsforge.core.graphics.Bitmap bitmap;
            String sig = this.getMarkerSignature();
            // A cache hit reuses the shared bitmap; both branches add one reference for this
            // instance, which recycle() later removes.
            if (bitmapBuffer.containsKey(sig)) {
                bitmap = bitmapBuffer.get(sig);
                bitmap.incrementRefCount();
            } else {
                // Rendered only on the first miss for this signature, so each distinct look is
                // drawn once.
                bitmap = AndroidGraphicFactory.convertToBitmap(this.prepareMarker());
                bitmap.incrementRefCount();
                bitmapBuffer.put(sig, bitmap);
            }
            icon = new Marker(latLong, bitmap, horizontalOffset, verticalOffsetM);
            createLabel();
        }
    }

    private void createLabel() {
        String lbl = geoPoint.getName();
        // Names over 25 characters are cut to 21 characters plus an ellipsis, so a 30-character
        // name becomes 24 characters, while a name of exactly 25 stays whole.
        if (lbl.length() > 25) {
            lbl = lbl.substring(0, 21) + "...";
        }
        // The last argument makes the label keep its fill paint aligned with the map when it is
        // drawn.
        label = new MfLabel(latLong, lbl, AndroidGraphicFactory.INSTANCE, true);
    }

    // ----------

    public static void clearCache() {
        // Drops the cache entries without changing their reference counts; markers already built
        // keep their bitmaps.
        bitmapBuffer.clear();
    }

    // ----------

    public void recycle() {
        if (icon != null) {
            // Releases the reference taken in the constructor; other points may still share the
            // same bitmap through the cache.
            icon.getBitmap().decrementRefCount();
        }
        smallPoint = null;
    }

    // ----------

    private void createCircleOccup() {
        if (!PreferenceHelper.getInstance().getMapOccup()) {
            return;
        }
        Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setColor(context.getResources().getColor(R.color.gpcircle_stroke));
        Paint paintFill = AndroidGraphicFactory.INSTANCE.createPaint();
        paintFill.setStyle(Style.FILL);
        paintFill.setColor(context.getResources().getColor(R.color.gpcircle_fill));
        // Circle takes its radius in metres, so this ring grows and shrinks with zoom, unlike the
        // fixed-pixel dots.
        circleOccup = new Circle(latLong, 161, paintFill, paintStroke, true);
    }

    // ----------

    private void createSmallPoint() {
        Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setColor(Color.DKGRAY);
        Paint paintFill = AndroidGraphicFactory.INSTANCE.createPaint();
        paintFill.setStyle(Style.FILL);
        paintFill.setColor(geoPoint.getTypeColor());
        // A 5-pixel dot filled with the type colour and outlined in dark grey; it keeps the same
        // screen size at every zoom.
        smallPoint = new FixedPixelCircle(latLong, 5, paintFill, paintStroke, true);

        Paint paintFillBg = AndroidGraphicFactory.INSTANCE.createPaint();
        paintFillBg.setStyle(Style.FILL);
        paintFillBg.setColor(Color.WHITE);
        // Drawn first with radius 7 and no stroke paint, it shows as a 2-pixel white ring around
        // the dot.
        smallPointBg = new FixedPixelCircle(latLong, 7, paintFillBg, null, true);
    }

    // ----------

    private String getMarkerSignature() {
        // The prefix follows the balloon choice in prepareMarker, in the same priority: found,
        // own, disabled, archived, final, otherwise NO.
        String out = "NO";
        if (geoPoint.isFound()) {
            out = "FO";
        } else if (geoPoint.isOwn()) {
            out = "OW";
        } else if (geoPoint.status == GeoPoint.CS_DISABLED) {
            out = "DI";
        } else if (geoPoint.status == GeoPoint.CS_ARCHIVED) {
            out = "AR";
        } else if (geoPoint.hasFinalOfNonSimpleType()) {
            out = "FI";
        }
        if (geoPoint.marker != Color.TRANSPARENT) {
            out += "-M" + geoPoint.marker;
        } else {
            out += "-o";
        }
        if (geoPoint instanceof Waypoint && ((Waypoint) geoPoint).visited) {
            out += "-X";
        } else {
            out += "-o";
        }
        // The marker colour itself is in the key, so two different non-transparent colours get
        // separate cached bitmaps.
        out += geoPoint.type;
        // Example: a found point with a transparent marker that is not a visited waypoint gives
        // "FO-o-o" followed by its type.
        return out;
    }

    // ----------

    private BitmapDrawable prepareMarker() {
        float scale = PreferenceHelper.getInstance().getMarkerScaleFactor();
        // The base size of 70x80 is scaled, so with a scale of 1.5 the bitmap is 105x120 pixels.
        int markerWidth = (int) (70 * scale);
        int markerHeight = (int) (80 * scale);

        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(markerWidth, markerHeight,
                android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bmp);
        // The origin is in unscaled units because the canvas matrix applies the scale later:
        // 105/1.5/2 = 35 and 120/1.5/2 = 40, the bitmap centre.
        Point origin = new Point(
                (int) (((float) bmp.getWidth() / scale) / 2),
                (int) (((float) bmp.getHeight() / scale) / 2)
        );
        Matrix matrix = new Matrix();
        // The translate comes before the scale, so everything moves down 12 unscaled units (18
        // pixels at scale 1.5) and the balloon's lower end lands below the bitmap centre.
        matrix.postTranslate(0, 12);
        matrix.postScale(scale, scale);
        canvas.setMatrix(matrix);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at the screen density with scaling turned off keeps each resource at its stored
        // pixel size; only the canvas matrix scales it.
        options.inScaled = false;
        options.inDensity = screenDensity;
        options.inScreenDensity = screenDensity;
        options.inTargetDensity = screenDensity;

        android.graphics.Bitmap baloon;
        // Found and own points share one balloon image, though their cache signatures differ.
        if (geoPoint.isFound() || geoPoint.isOwn()) {
            baloon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baloon_fnd_own, options);
        } else if (geoPoint.status == GeoPoint.CS_DISABLED) {
            baloon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baloon_disabled, options);
        } else if (geoPoint.status == GeoPoint.CS_ARCHIVED) {
            baloon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baloon_archived, options);
        } else {
            if (geoPoint.hasFinalOfNonSimpleType()) {
                baloon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baloon_final, options);
            } else {
                baloon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baloon, options);
            }
        }

        if (geoPoint.marker != Color.TRANSPARENT) {
            android.graphics.Paint p = new android.graphics.Paint();
            p.setAntiAlias(true);
            p.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
            p.setColor(geoPoint.marker);
            p.setShadowLayer(6, 0, 0, geoPoint.marker);
            // A circle with radius equal to half the balloon's width, centred one radius below the
            // balloon top, sits behind the round head; the shadow layer gives it a glow in the
            // same colour.
            int r = baloon.getWidth() / 2;
            canvas.drawCircle(origin.x, origin.y - baloon.getHeight() + r, r + 1, p);
        }
        // The balloon is centred horizontally with its bottom on origin.y; it is drawn after the
        // colour circle so it covers that circle.
        canvas.drawBitmap(baloon, origin.x - baloon.getWidth() / 2, origin.y - baloon.getHeight(), null);
        android.graphics.Bitmap pin = BitmapFactory.decodeResource(context.getResources(), geoPoint.getIcon(), options);
        // The icon is centred horizontally and set down from the balloon top by half the
        // difference in widths, which centres it inside the round head.
        canvas.drawBitmap(pin, origin.x - pin.getWidth() / 2, origin.y - baloon.getHeight() + (baloon.getWidth() - pin.getWidth()) / 2, null);

        if (geoPoint instanceof Waypoint) {
            if (((Waypoint) geoPoint).visited) {
                android.graphics.Bitmap visited = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_wpt_visited, options);
                // The overlay uses the pin's offsets, so it lines up with the icon when both
                // images are the same size.
                canvas.drawBitmap(visited, origin.x - pin.getWidth() / 2, origin.y - baloon.getHeight() + (baloon.getWidth() - pin.getWidth()) / 2, null);
            }
        }
        return new BitmapDrawable(bmp);
    }

    // ----------

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas canvas,
            org.mapsforge.core.model.Point topLeftPoint) {
        // The map calls this variant, so labels are drawn only by callers of the five-argument
        // draw.
        draw(boundingBox, zoomLevel, canvas, topLeftPoint, false);
    }

    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas canvas,
            org.mapsforge.core.model.Point topLeftPoint, boolean withLabel) {
        // These child overlays are drawn directly from here, so each one first gets this layer's
        // display model; the circle comes first so it lies under the marker.
        if (circleOccup != null) {
            circleOccup.setDisplayModel(this.displayModel);
            circleOccup.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        }
        if (smallPoint != null) {
            smallPointBg.setDisplayModel(this.displayModel);
            smallPointBg.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
            smallPoint.setDisplayModel(this.displayModel);
            smallPoint.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        } else if (icon != null) {
            icon.setDisplayModel(this.displayModel);
            icon.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
            // Labels appear only at or above the configured default zoom.
            if (withLabel && label != null && zoomLevel >= MapConfig.getInstance().getDefaultZoom()) {
                label.setDisplayModel(this.displayModel);
                label.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
            }
        }
    }

    @Override
    public synchronized LatLong getPosition() {
        return latLong;
    }

    public synchronized LatLong getLatLong() {
        return latLong;
    }

    public synchronized void setLatLong(LatLong latLong) {
        this.latLong = latLong;
        if (icon != null) {
            icon.setLatLong(latLong);
        }
        if (circleOccup != null) {
            circleOccup.setLatLong(latLong);
        }
        if (smallPoint != null) {
            smallPoint.setLatLong(latLong);
            smallPointBg.setLatLong(latLong);
        }
        // MfLabel holds a final position, so a moved label is rebuilt; small points never get a
        // label and still have none after moving.
        if (label != null) {
            createLabel();
        }
    }

    public void setRotation(float rot) {
        this.rotation = rot;
    }

}
