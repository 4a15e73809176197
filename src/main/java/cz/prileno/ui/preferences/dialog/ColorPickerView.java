/*
 * Custom view that edits a colour in HSV form. It draws a hue ring with a sweep gradient, a
 * saturation bar to its left, a value bar to its right, and a filled centre disc in the current
 * colour. The hsv array passed to the constructor is kept and written in place: the constructor
 * loads the initial colour into it, touch handling updates it, and drawing reads it. Drags
 * recompute the bar gradients and the centre colour, then redraw. Lifting the finger passes the
 * centre colour to the OnColorChangedListener. Geometry is laid out in about 200 units and
 * multiplied by the display's scaledDensity.
 */
package cz.prileno.ui.preferences.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

class ColorPickerView extends View {

    /**
     * The seven stops run from red back to red, so the sweep gradient joins without a seam around
     * the ring.
     */
    private final int[] colors =
            new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
    private Paint paintH = null;
    private Paint paintS = null;
    private Paint paintV = null;
    private Paint centerPaint = null;
    private Paint blackPaint = null;

    // settings for hue ring
    private static final int CENTER_X = 100;
    private static final int CENTER_Y = 100;
    /**
     * Used both as the centre disc's radius and as the hue ring's stroke width.
     */
    private static final int CENTER_RADIUS = 32;

    private final float[] hsv;

    private float scale = 1;

    private final OnColorChangedListener listener;
    /**
     * circleH and radius trace the ring's centre line: radius = 100 - 32 * 0.5 = 84, so the
     * 32-unit stroke spans 68 to 100 from the centre.
     */
    RectF circleH;
    float radius = 0;

    ColorPickerView(float[] hsv, Context c, OnColorChangedListener l, int initialColor) {
        super(c);
        this.hsv = hsv;
        this.listener = l;

        // detect scale
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // scaledDensity includes the user's font scale, so the whole picker grows with larger text
        // settings.
        scale = metrics.scaledDensity;

        // get current color
        Color.colorToHSV(initialColor, hsv);
        // s and v are saved because hsv[1] and hsv[2] are overwritten below to build the bar
        // endpoints. They are restored afterwards, leaving hsv holding the initial colour.
        float s = hsv[1];
        float v = hsv[2];

        // create hue ring
        paintH = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintH.setShader(new SweepGradient(0, 0, colors, null));
        paintH.setStyle(Paint.Style.STROKE);
        paintH.setStrokeWidth(CENTER_RADIUS);

        radius = CENTER_X - paintH.getStrokeWidth() * 0.5f;

        circleH = new RectF(-radius, -radius, radius, radius);

        // create saturation line
        hsv[1] = 1f;
        hsv[2] = v;
        int colorS1 = Color.HSVToColor(hsv);
        paintS = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The saturation bar fades from full saturation at the top (y = -100) to white at the
        // bottom, at the current hue and value.
        paintS.setShader(new LinearGradient(0, -CENTER_Y, 0, CENTER_Y, colorS1, 0xFFFFFFFF, Shader.TileMode.CLAMP));
        paintS.setStyle(Paint.Style.STROKE);
        paintS.setStrokeWidth(16);

        // create value line
        hsv[1] = s;
        hsv[2] = 1f;
        int colorV1 = Color.HSVToColor(hsv);
        paintV = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintV.setShader(new LinearGradient(0, -CENTER_Y, 0, CENTER_Y, colorV1, 0xFF000000, Shader.TileMode.CLAMP));
        paintV.setStyle(Paint.Style.STROKE);
        paintV.setStrokeWidth(16);

        // create the center circle
        hsv[1] = s;
        hsv[2] = v;
        int color4 = Color.HSVToColor(hsv);
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(color4);
        centerPaint.setStrokeWidth(5);

        // create the marker paint
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the horizontal middle and 110 scaled pixels down, the middle of the
        // 220 * scale height set in onMeasure. This leaves a 10-unit margin outside the ring's
        // outer edge at 100.
        canvas.translate(this.getWidth() / 2, CENTER_Y * 1.10f * scale);
        canvas.scale(scale, scale);

        canvas.drawOval(circleH, paintH);

        canvas.drawCircle(0, 0, CENTER_RADIUS, centerPaint);

        // The hue marker is a small triangle drawn along the x axis inside the ring, with its tip
        // at 84 - 15 = 69. Rotating by -hue first places it at the hue's angle, and the second
        // rotate undoes this before the bars are drawn.
        int pad = ((int) centerPaint.getStrokeWidth()) * 3;
        canvas.rotate(-hsv[0]);
        canvas.drawLine(radius - pad, 0, radius - pad - 10, -6, blackPaint);
        canvas.drawLine(radius - pad - 10, -6, radius - pad - 10, 6, blackPaint);
        canvas.drawLine(radius - pad - 10, 6, radius - pad, 0, blackPaint);
        canvas.rotate(hsv[0]);

        // S VALUE
        int x = (int) ((1 - hsv[1]) * 200);
        canvas.drawLine(-radius - CENTER_RADIUS, -100, -radius - CENTER_RADIUS, 100, paintS);
        canvas.drawLine(-radius - CENTER_RADIUS - 8, x - 100, -radius - CENTER_RADIUS - 18, x - 106, blackPaint);
        canvas.drawLine(-radius - CENTER_RADIUS - 18, x - 106, -radius - CENTER_RADIUS - 18, x - 94, blackPaint);
        canvas.drawLine(-radius - CENTER_RADIUS - 18, x - 94, -radius - CENTER_RADIUS - 8, x - 100, blackPaint);

        // V VALUE
        x = (int) ((1 - hsv[2]) * 200);
        canvas.drawLine(radius + CENTER_RADIUS, -100, radius + CENTER_RADIUS, 100, paintV);
        canvas.drawLine(radius + CENTER_RADIUS + 8, x - 100, radius + CENTER_RADIUS + 18, x - 106, blackPaint);
        canvas.drawLine(radius + CENTER_RADIUS + 18, x - 106, radius + CENTER_RADIUS + 18, x - 94, blackPaint);
        canvas.drawLine(radius + CENTER_RADIUS + 18, x - 94, radius + CENTER_RADIUS + 8, x - 100, blackPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed at 220 scaled pixels; the width takes whatever the parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (CENTER_Y * 2.2f * scale));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - this.getRootView().getWidth() / 2;
        float y = event.getY() - CENTER_Y * scale;

        // mr is the 84-unit ring radius in pixels, so the touch regions below can be compared with
        // pixel coordinates.
        float mr = (CENTER_X - paintH.getStrokeWidth() * 0.5f) * scale;

        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // saturation
                if (x < -mr - 50) {
                    s = 1 - event.getY() / (200 * scale);
                    if (s < 0) s = 0;
                    if (s > 1) s = 1;
                }
                // value
                else if (x > mr + 30) {
                    v = 1 - event.getY() / (200 * scale);
                    if (v < 0) v = 0;
                    if (v > 1) v = 1;
                }
                // hue
                else {
                    // atan2 returns -PI..PI with y pointing down. A touch straight below the
                    // centre gives PI/2, so unit is 0.25 and hue is (1 - 0.25) * 360 = 270, which
                    // the -hue rotation in onDraw draws at that same spot.
                    float angle = (float) Math.atan2(y, x);
                    // need to turn angle [-PI ... PI] into angle [0...1]
                    float unit = (float) (angle / (2 * Math.PI));
                    if (unit < 0) {
                        unit += 1;
                    }
                    h = (1.0f - unit) * 360.0f;
                }

                // Only the hue branch changes h, so touching a bar leaves the hue unchanged.
                hsv[0] = h;

                // Update center circle color
                hsv[1] = 1f;
                hsv[2] = v;
                int colorS1 = Color.HSVToColor(hsv);
                paintS.setShader(new LinearGradient(0, -CENTER_Y, 0, CENTER_Y, colorS1, 0xFFFFFFFF, Shader.TileMode.CLAMP));
                hsv[1] = s;
                hsv[2] = 1.0f;
                int colorV1 = Color.HSVToColor(hsv);
                paintV.setShader(new LinearGradient(0, -CENTER_Y, 0, CENTER_Y, colorV1, 0xFF000000, Shader.TileMode.CLAMP));
                hsv[1] = s;
                hsv[2] = v;
                int color = Color.HSVToColor(hsv);
                centerPaint.setColor(color);

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The listener hears only the colour at release, not the intermediate drag
                // colours.
                listener.colorChanged(centerPaint.getColor());
                return true;
        }
        return true;
    }
}
