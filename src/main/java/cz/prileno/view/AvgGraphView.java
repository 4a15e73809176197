package cz.prileno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import cz.prileno.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scatter plot of the averaged GPS fixes (GpsAvg): each fix is drawn at its offset in metres from
 * the mean position, north up, scaled so that the farthest fix reaches the edge. The mean is the
 * centre cross, the circle is the mean distance of the fixes from it.
 */
public class AvgGraphView extends View {
    /**
     * This treats the earth as a sphere with a fixed length per degree of latitude.
     */
    private static final double METERS_PER_DEG_LAT = 111320.0;

    private final Paint axisPaint = new Paint();
    private final Paint pointPaint = new Paint();
    private final Paint meanPaint = new Paint();
    private final Paint spreadPaint = new Paint();
    private final Paint textPaint = new Paint();

    /**
     * Copy of the fixes; GpsAvg keeps adding to its own list and overwrites their altitude.
     */
    private List<double[]> offsets = new ArrayList<>();

    public AvgGraphView(Context context) {
        super(context);
        init();
    }

    public AvgGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final float density = getResources().getDisplayMetrics().density;
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStyle(Style.STROKE);
        axisPaint.setStrokeWidth(1f);

        pointPaint.setAntiAlias(true);
        pointPaint.setColor(Color.BLUE);
        pointPaint.setStyle(Style.FILL);

        meanPaint.setAntiAlias(true);
        meanPaint.setColor(Color.RED);
        meanPaint.setStyle(Style.STROKE);
        meanPaint.setStrokeWidth(2 * density);

        spreadPaint.setAntiAlias(true);
        spreadPaint.setColor(Color.RED);
        spreadPaint.setStyle(Style.STROKE);
        spreadPaint.setStrokeWidth(1f);

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Align.LEFT);
        textPaint.setTextSize(12 * density);
    }

    /**
     * Takes the mean position and the fixes collected so far.
     */
    public void setPoints(double avgLat, double avgLon, List<Location> points) {
        // A degree of longitude shrinks with cos(latitude). At 50° it is about 111320 * 0.643 = 71
        // 556 m.
        final double metersPerDegLon = METERS_PER_DEG_LAT * Math.cos(Math.toRadians(avgLat));
        List<double[]> list = new ArrayList<>(points.size());
        for (Location l : points) {
            // east, north in metres
            list.add(new double[]{(l.getLongitude() - avgLon) * metersPerDegLon,
                    (l.getLatitude() - avgLat) * METERS_PER_DEG_LAT});
        }
        // The list is filled before it is assigned, and onDraw reads the field only once, into
        // pts.
        offsets = list;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float density = getResources().getDisplayMetrics().density;
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        // radius of the plot area in pixels
        final float r = Math.min(cx, cy) - 6 * density;
        // A view too small for the margin draws nothing.
        if (r <= 0)
            return;

        canvas.drawLine(cx - r, cy, cx + r, cy, axisPaint);
        canvas.drawLine(cx, cy - r, cx, cy + r, axisPaint);
        canvas.drawCircle(cx, cy, r, axisPaint);

        final List<double[]> pts = offsets;
        if (pts.isEmpty())
            return;

        double maxDist = 0;
        double sumDist = 0;
        for (double[] p : pts) {
            double d = Math.hypot(p[0], p[1]);
            sumDist += d;
            if (d > maxDist)
                maxDist = d;
        }
        // at least 1 m across the radius, so a single fix does not blow up the scale
        final double range = Math.max(maxDist, 1.0);
        // For example, r = 150 px and a farthest fix 3 m away give 50 px per metre, so that fix
        // touches the outer circle.
        final float scale = (float) (r / range);

        for (double[] p : pts) {
            // North is up while screen y grows downward, so the north offset is subtracted.
            canvas.drawCircle(cx + (float) p[0] * scale, cy - (float) p[1] * scale, 2 * density, pointPaint);
        }

        // pts is not empty here, so the division cannot be by zero.
        final float meanDist = (float) (sumDist / pts.size());
        canvas.drawCircle(cx, cy, meanDist * scale, spreadPaint);

        final float m = 6 * density;
        canvas.drawLine(cx - m, cy, cx + m, cy, meanPaint);
        canvas.drawLine(cx, cy - m, cx, cy + m, meanPaint);

        // outer circle = distance of the farthest fix
        canvas.drawText(FormatUtils.formatDistance((float) range), 2 * density, textPaint.getTextSize(), textPaint);
    }
}
