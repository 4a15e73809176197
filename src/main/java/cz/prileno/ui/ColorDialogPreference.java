/*
 * Lets the user pick a color in a preference dialog and saves it as an int. The dialog view draws
 * a hue ring with the current color filled in the middle, a saturation bar on its left and a value
 * bar on its right, each with a small triangle marker. The outer class and the picker share the
 * hsv array: onPrepareDialogBuilder loads it from the stored color, touches rewrite it, a finger
 * lift copies the picked color into the color field, and onDialogClosed persists that field when
 * the dialog is confirmed.
 */
package cz.prileno.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cz.prileno.utils.PreferenceHelper;

public class ColorDialogPreference extends DialogPreference {
	private int color = 0;
	/**
	 * Hue in degrees, saturation and value in 0..1; ColorPickerView edits it in place and briefly
	 * overwrites it while building gradients.
	 */
	private float[] hsv = new float[3];
	private OnColorChangedListener dialogColorChangedListener = null;

	private class ColorPickerView extends View {
		/**
		 * Geometry in unscaled units; onDraw scales the canvas by scaledDensity, so the ring's
		 * outer edge is 100 units from the centre.
		 */
		private static final int CENTER_X = 100;
		private static final int CENTER_Y = 100;
		private static final int CENTER_RADIUS = 32;

		private float scale = 1.0F;
		float radius = 0;
		RectF r;
		private Paint paintH = null;
		private Paint paintS = null;
		private Paint paintV = null;
		private Paint centerPaint = null;
		private Paint blackPaint = null;
		
		/**
		 * Red, magenta, blue, cyan, green, yellow, red: hue falls as the sweep angle grows,
		 * matching hue = (1 - unit) * 360 in onTouchEvent, e.g. one sixth of the way round gives
		 * 300, magenta.
		 */
		private final int[] colors = new int[] {
	        0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
	        0xFFFFFF00, 0xFFFF0000
	    };

		ColorPickerView(Context context, OnColorChangedListener l, int color) {
			super(context);

			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			scale = dm.scaledDensity;

			// Saves the starting saturation and value before hsv is overwritten below.
			Color.colorToHSV(color, hsv);
			float cs = hsv[1];
			float cv = hsv[2];

			paintH = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintH.setShader(new SweepGradient(0, 0, colors, null));
			paintH.setStyle(Paint.Style.STROKE);
			paintH.setStrokeWidth(32);
			// Radius to the middle of the 32-wide stroke: 100 - 16 = 84, so the ring spans
			// 68..100.
			radius = CENTER_X - paintH.getStrokeWidth() * 0.5f;

			r = new RectF(-radius, -radius, radius, radius);

			// Saturation bar runs from the fully saturated color at the top (-100) to white at the
			// bottom, so hsv is set to s = 1 while it is built.
			hsv[1] = 1.f;
			hsv[2] = cv;
		    paintS = new Paint(Paint.ANTI_ALIAS_FLAG);
		    int color1 = Color.HSVToColor(hsv);
		    paintS.setShader(new LinearGradient(0, -100, 0, 100, color1, 0xFFFFFFFF, Shader.TileMode.CLAMP));
		    paintS.setStyle(Paint.Style.STROKE);
		    paintS.setStrokeWidth(16);

			// Value bar runs from full brightness at the top to black at the bottom.
			hsv[1] = cs;
			hsv[2] = 1.f;
			paintV = new Paint(Paint.ANTI_ALIAS_FLAG);
			int color2 = Color.HSVToColor(hsv);
		    paintV.setShader(new LinearGradient(0, -100, 0, 100, color2, 0xFF000000, Shader.TileMode.CLAMP));
		    paintV.setStyle(Paint.Style.STROKE);
		    paintV.setStrokeWidth(16);
		    
			// Restores hsv to the real color before it fills the centre.
			hsv[1] = cs;
			hsv[2] = cv;
		    int color3 = Color.HSVToColor(hsv);
			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    centerPaint.setColor(color3);
		    centerPaint.setStrokeWidth(5);

		    blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    blackPaint.setColor(0xFF000000);
		    blackPaint.setStyle(Paint.Style.STROKE);
		    blackPaint.setStrokeWidth(1);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Origin goes to the horizontal centre, 110 scaled units down, leaving a 10-unit
			// margin above the ring; onMeasure reserves 220 units of height to match.
			canvas.translate(getWidth() / 2, (CENTER_X+10)*scale);
			
			canvas.scale(scale, scale);

			canvas.drawOval(r, paintH);
			canvas.drawCircle(0, 0, CENTER_RADIUS, centerPaint);
			
			// The cast binds before the multiply: (int)5 * 3 = 15, so the marker tip sits 15 units
			// inside the ring's middle radius.
			int deltax = (int)centerPaint.getStrokeWidth()*3;
			
			// Rotating by minus the hue puts the marker at that hue's angle on the ring; rotating
			// back keeps the bars below upright.
			canvas.rotate(-hsv[0]);
			canvas.drawLine(radius - deltax, 0, radius - deltax - 10, -6, blackPaint);
			canvas.drawLine(radius - deltax - 10, -6, radius - deltax - 10, 6, blackPaint);
			canvas.drawLine(radius - deltax - 10, 6, radius - deltax, 0, blackPaint);
			canvas.rotate(hsv[0]);
			
			// Saturation 1 maps to y = -100 (top), 0 to y = 100; e.g. s = 0.25 gives 0.75 * 200 -
			// 100 = 50.
			int y =(int) ((1-hsv[1])*CENTER_X*2) - CENTER_X;
			canvas.drawLine(-radius - 32, -CENTER_X, -radius - 32, CENTER_X, paintS);
			canvas.drawLine(-radius - 40, y, -radius - 50, y-6, blackPaint);
			canvas.drawLine(-radius - 50, y-6, -radius - 50, y+6, blackPaint);
			canvas.drawLine(-radius - 50, y+6, -radius - 40, y, blackPaint);
			
			y =(int) ((1-hsv[2])*CENTER_X*2) - CENTER_X;
			canvas.drawLine(radius + 32, -CENTER_X, radius + 32, CENTER_X, paintV);
			canvas.drawLine(radius + 40, y, radius + 50, y-6, blackPaint);
			canvas.drawLine(radius + 50, y-6, radius + 50, y+6, blackPaint);
			canvas.drawLine(radius + 50, y+6, radius + 40, y, blackPaint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Height is fixed at 220 units times scaledDensity; width takes whatever the parent
			// offers.
			setMeasuredDimension(
				MeasureSpec.getSize(widthMeasureSpec), (int)((CENTER_X+10+CENTER_X+10)*scale)
			);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Centres x horizontally and makes y relative to the ring's row, so atan2 below yields
			// the ring angle.
			float x = event.getX() - getRootView().getWidth()/2;
			float y = event.getY() - CENTER_X * scale;

			// scaled radius of the hue ring
			float rTmp = (CENTER_X - paintH.getStrokeWidth() * 0.5f) * scale;

			// keep the current saturation and value unless they are being changed
			float s = hsv[1];
			float v = hsv[2];

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:					
	
					// Zones are split by x alone: more than 50 pixels left of the scaled ring
					// radius sets saturation, more than 30 right sets value, anything between sets
					// hue, even far above or below the ring.
					if (x < -rTmp - 50) {
						// Saturation, vertical left
						s = (1 - event.getY() / (CENTER_X * 2 * scale));
						if (s < 0) s = 0;
						if (s > 1) s = 1;
					} else if (x > rTmp + 30) {
						// Value, vertical right
						v = (1 - event.getY() / (CENTER_X * 2 * scale));
						if (v < 0) v = 0;
						if (v > 1) v = 1;
					} else {
						// Hue, ring
						float angle = (float)Math.atan2(y, x);
						float unit = (float)(angle / (2 * Math.PI));
						if (unit < 0) {
							unit += 1;
						}
				        hsv[0] = (1 - unit) * 360;
					}
					
					// Rebuilds both bar gradients from the new hue with the same temporary
					// overrides as the constructor, ending with hsv holding the picked s and v.
					hsv[1] = 1.f;
					hsv[2] = v;
				    int color1 = Color.HSVToColor(hsv);
				    paintS.setShader(new LinearGradient(0, -100, 0, 100, color1, 0xFFFFFFFF, Shader.TileMode.CLAMP));

					hsv[1] = s;
					hsv[2] = 1.f;
				    int color2 = Color.HSVToColor(hsv);
				    paintV.setShader(new LinearGradient(0, -100, 0, 100, color2, 0xFF000000, Shader.TileMode.CLAMP));

					hsv[1] = s;
					hsv[2] = v;
					int color3 = Color.HSVToColor(hsv);
					centerPaint.setColor(color3);
										
				    invalidate();
					break;
				case MotionEvent.ACTION_UP:
				    // take the picked color as the result
					color = centerPaint.getColor();
					break;
			}

			// Returning true for every action keeps this view receiving the gesture's later MOVE
			// and UP events.
			return true;
		}
	}

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	public ColorDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int value) {
		// Keeps hsv in step with the color.
		color = value;
	    Color.colorToHSV(value, hsv);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// A color of 0 is never persisted, so the stored value stays as it was.
			if (color != 0)
				persistInt(color);
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		dialogColorChangedListener = new OnColorChangedListener() {
			@Override
			public void colorChanged(int c) {
				color = c;
			}
		};
		
		// The picker starts from the color saved under this preference's key, not from the color
		// field.
		int col = PreferenceHelper.getInstance().getColor(getKey());
		
	    Color.colorToHSV(col, hsv);
	    builder.setView(new ColorPickerView(getContext(), dialogColorChangedListener, col));
		super.onPrepareDialogBuilder(builder);
	}
}
