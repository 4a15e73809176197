/*
 * Draws a satellite sky plot: three range rings with crosshairs centred in the view, north at the
 * top and east to the right. Each satellite is placed by elevation and azimuth and labelled with
 * its PRN. Satellites used in the fix are blue with white text, and the rest are grey with black
 * text. setSat stores the collection and redraws. The paints and the collection are protected so
 * SatSignalView can reuse them.
 */
package cz.prileno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import cz.prileno.Satellite;

import java.util.Collection;

public class SatLocView extends View {
    protected Collection<Satellite> sat = null;
    protected Paint radarPaint = new Paint();
    protected Paint satPaint = new Paint();
    protected Paint satFillPaint = new Paint();
    protected Paint satTextPaint = new Paint();

    public SatLocView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radarPaint.setAntiAlias(true);
        radarPaint.setColor(Color.GRAY);
        radarPaint.setStyle(Style.STROKE);
        radarPaint.setStrokeWidth(2f);

        satPaint.setAntiAlias(true);
        satPaint.setColor(Color.GRAY);
        satPaint.setStyle(Style.STROKE);
        satPaint.setStrokeWidth(1f);

        satFillPaint.setAntiAlias(true);
        satFillPaint.setColor(Color.BLUE);
        satFillPaint.setStyle(Style.FILL);

        final float density = getResources().getDisplayMetrics().density;
        satTextPaint.setAntiAlias(true);
        satTextPaint.setColor(Color.WHITE);
        satTextPaint.setTextAlign(Align.CENTER);
        // Text size in px scales with density: 12 px at density 1, 24 px at density 2.
        satTextPaint.setTextSize(12 * density);
    }

    /**
     * Reused for each satellite to avoid allocations while drawing.
     */
    private Point satPt = new Point();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int size = this.getWidth();
        final int size1 = this.getHeight();
        final int cx = size / 2;
        final int cy = size1 / 2;
        // The outer ring at 3r marks the horizon; 3.5 leaves a margin inside the smaller
        // half-dimension.
        float r = Math.min(cx, cy) / 3.5f;
        canvas.translate(cx, cy);
        canvas.save();
        canvas.drawLine(-3 * r, 0, 3 * r, 0, radarPaint);
        canvas.drawLine(0, 3 * r, 0, -3 * r, radarPaint);
        canvas.drawCircle(0, 0, r, radarPaint);
        canvas.drawCircle(0, 0, 2 * r, radarPaint);
        canvas.drawCircle(0, 0, 3 * r, radarPaint);

        final int satTxtOffset = (int) satTextPaint.getTextSize();
        // Colours are set for every satellite because the paints are shared across the loop.
        if (sat != null) {
            for (Satellite s : sat) {
                if (s.isUsedInFix()) {
                    satFillPaint.setColor(Color.BLUE);
                    satTextPaint.setColor(Color.WHITE);
                } else {
                    satFillPaint.setColor(Color.GRAY);
                    satTextPaint.setColor(Color.BLACK);
                }
                // Radius 3r·cos(elevation): elevation 0 sits on the outer ring, 90 at the centre,
                // and 60 at 1.5r.
                final double rx = r * 3 * Math.cos(Math.toRadians(s.getElevation()));
                final double tetha = Math.toRadians(90 - s.getAzimuth());
                // Azimuth 0 gives angle 90°, plotted straight up at (0, -rx); azimuth 90 gives
                // (rx, 0), to the right.
                satPt.set((int) (rx * Math.cos(tetha)), (int) (-rx * Math.sin(tetha)));
                canvas.drawCircle(satPt.x, satPt.y, 12, satFillPaint);
                canvas.drawCircle(satPt.x, satPt.y, 12, satPaint);
                // Baseline moved by 14 minus half the text size; at 24 px text that is 2 px below
                // the centre.
                canvas.drawText(Integer.toString(s.getPrn()), satPt.x, satPt.y + (14 - satTxtOffset / 2), satTextPaint);
            }
        }
    }

    public void setSat(Collection<Satellite> sat) {
        this.sat = sat;
        invalidate();
    }
}
