package cz.prileno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cz.prileno.data.AltProfileBuffer;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.PreferenceHelper;

import java.util.Locale;

/**
 * Altitude profile of the trip (GpsTrip): the buffered samples from left to right over the whole
 * buffer length (getBufferSizeKm) starting at getStartingDistanceKm, heights between the lowest
 * and the highest sample. Samples of 0 are unset and leave a gap.
 */
public class AltProfileView extends View {
    private final Paint framePaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint();
    private AltProfileBuffer buffer = null;

    public AltProfileView(Context context) {
        super(context);
        init();
    }

    public AltProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final float density = getResources().getDisplayMetrics().density;
        framePaint.setAntiAlias(true);
        framePaint.setColor(Color.GRAY);
        framePaint.setStyle(Style.STROKE);
        framePaint.setStrokeWidth(1f);

        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.rgb(0, 160, 0));
        linePaint.setStyle(Style.STROKE);
        linePaint.setStrokeWidth(2 * density);

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(11 * density);
    }

    public void setAltBuffer(AltProfileBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Any units value other than "metric" is shown in feet. For example, 100 m prints as "328 ft".
     */
    private String formatAlt(double alt) {
        if (PreferenceHelper.getInstance().getUnits().equals("metric"))
            return String.format(Locale.US, "%.0f m", alt);
        else
            return String.format(Locale.US, "%.0f ft", alt * 3.2808399);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float h = getHeight();
        final float text = textPaint.getTextSize();
        // plot area: a text line below for the distances, a little room above
        final float top = text / 2;
        // The bottom keeps 1.5 text heights free for the distance labels drawn at h - 2. For
        // example, at density 2 the text is 22 px, so top = 11 and bottom = h - 33.
        final float bottom = h - text * 1.5f;
        canvas.drawRect(0, top, w - 1, bottom, framePaint);

        if (buffer == null)
            return;
        final double minAlt = buffer.getMinAlt();
        final double maxAlt = buffer.getMaxAlt();
        final int size = buffer.getBufferSize();
        // 9999 / -9999 when nothing was recorded yet
        if (size <= 0 || minAlt > maxAlt)
            return;

        // at least 10 m of height, so a flat track is not stretched over the whole view
        final double altRange = Math.max(maxAlt - minAlt, 10.0);
        // Sample i sits at i * xStep, so the last slot of the buffer length lands on the right
        // edge. Slots from size onward stay empty. The max(..., 1) avoids dividing by zero when
        // the length is 1.
        final float xStep = w / Math.max(buffer.getBufferLength() - 1, 1);
        // Samples of 200 to 260 m in a 120 px plot give 2 px per metre. Samples of 200 to 203 m
        // use the 10 m floor, so the line rises only 36 of 120 px.
        final float yScale = (float) ((bottom - top) / altRange);

        Path path = new Path();
        boolean inSegment = false;
        try {
            for (int i = 0; i < size; i++) {
                double alt = buffer.get(i);
                // A 0 ends the current segment, so the next valid sample starts with moveTo. A
                // real altitude of exactly 0 is also shown as a gap.
                if (alt == 0) {
                    inSegment = false;
                    continue;
                }
                float x = i * xStep;
                // Screen y grows downward, so minAlt lands on the bottom edge and maxAlt on the
                // top.
                float y = bottom - (float) ((alt - minAlt) * yScale);
                if (inSegment)
                    path.lineTo(x, y);
                else
                    path.moveTo(x, y);
                inSegment = true;
            }
        } catch (Exception e) {
            // the buffer changed while drawing; draw what was read
        }
        canvas.drawPath(path, linePaint);

        textPaint.setTextAlign(Align.LEFT);
        canvas.drawText(formatAlt(maxAlt), 2, top + text, textPaint);
        canvas.drawText(formatAlt(minAlt), 2, bottom - 2, textPaint);
        final double startKm = buffer.getStartingDistanceKm();
        // formatDistance is given metres here, so the kilometre values are multiplied by 1000.
        canvas.drawText(FormatUtils.formatDistance((float) (startKm * 1000)), 0, h - 2, textPaint);
        textPaint.setTextAlign(Align.RIGHT);
        canvas.drawText(FormatUtils.formatDistance((float) ((startKm + buffer.getBufferSizeKm()) * 1000)), w, h - 2,
                textPaint);
    }
}
