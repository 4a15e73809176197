/*
 * Draws a navigation display for a target GeoPoint, choosing one of three renderings on every
 * onDraw call: a camera-overlay direction indicator when useCamera() is true, a radar of the
 * user's position around the target when the radar preference is on and the target distance is at
 * most 30, and otherwise a compass dial with sun and course arrows. Callers push state in through
 * the setters. Drawing reads those fields, and all heading rotations use the bearing returned by
 * Bearing.adjustBearing. The radar adds points to the shared LocationService track tail and trims
 * it, and the compass clears it once the distance exceeds 50.
 */
package cz.prileno.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import cz.prileno.R;
import cz.prileno.data.GeoPoint;
import cz.prileno.service.LocationService;
import cz.prileno.utils.Bearing;
import cz.prileno.utils.PreferenceHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.TimeZone;

public class CompassView extends View {
	private float bearing;
	private float tilt;
	private boolean northUp;
	private Location location;
	private GeoPoint navTo;

	private final Path arrow = new Path();
	private final Paint arrowPaint = new Paint();
	private final Paint sunStrokePaint = new Paint();
	private final Paint sunFillPaint = new Paint();
	private final Paint radarPaint = new Paint();
	private final Paint trackPaint = new Paint();
	private final Paint acrStrokePaint = new Paint();
	private final Paint acrFillPaint = new Paint();
	private final Paint indiPaint = new Paint();
	/**
	 * Dial image that turns with the heading in compass mode; frame is drawn over it later at the
	 * same offset without rotation.
	 */
	private final Bitmap bg;
	private final Bitmap frame;
	/**
	 * Held in radians; setViewAngle converts from degrees, and the default is 45°.
	 */
	private double viewAngle;
	/**
	 * Both the matrix and the point are reused on every frame instead of being allocated per draw.
	 */
	private Matrix m;
	private Point pos;

	public CompassView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.bearing = 0;
		this.tilt = 0;
		this.viewAngle = Math.toRadians(45);
		this.m = new Matrix();
		this.pos = new Point();
		this.bg = BitmapFactory.decodeResource(this.getResources(), R.drawable.cps_bg);
		this.frame = BitmapFactory.decodeResource(this.getResources(), R.drawable.cps_frame);

		this.arrowPaint.setAntiAlias(true);
		this.arrowPaint.setColor(Color.RED);
		this.arrowPaint.setStyle(Paint.Style.FILL);

		this.sunStrokePaint.setAntiAlias(true);
		this.sunStrokePaint.setColor(Color.BLACK);
		this.sunStrokePaint.setStyle(Paint.Style.STROKE);

		this.sunFillPaint.setAntiAlias(true);
		this.sunFillPaint.setColor(Color.YELLOW);
		this.sunFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		this.radarPaint.setAntiAlias(true);
		this.radarPaint.setColor(Color.GRAY);
		this.radarPaint.setStyle(Paint.Style.STROKE);
		this.radarPaint.setStrokeWidth(0f);
		this.radarPaint.setTextSize(22f);

		this.trackPaint.setAntiAlias(true);
		this.trackPaint.setColor(PreferenceHelper.getInstance().getColor("pref_map_tcol"));
		this.trackPaint.setStyle(Paint.Style.FILL);
		this.trackPaint.setStrokeWidth(4f);
		this.trackPaint.setStrokeCap(Paint.Cap.ROUND);

		this.acrStrokePaint.setAntiAlias(true);
		this.acrStrokePaint.setColor(this.getResources().getColor(R.color.accuracy_stroke));
		this.acrStrokePaint.setStyle(Paint.Style.STROKE);

		this.acrFillPaint.setAntiAlias(true);
		this.acrFillPaint.setColor(this.getResources().getColor(R.color.accuracy_fill));
		this.acrFillPaint.setStyle(Paint.Style.FILL);

		this.indiPaint.setAntiAlias(true);
		this.indiPaint.setColor(Color.GREEN);
		this.indiPaint.setStrokeWidth(4f);
		this.indiPaint.setStrokeCap(Paint.Cap.ROUND);
		this.indiPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
	}

	/**
	 * Draws the camera indicator, the radar or the compass.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		try {
			this.getClass().getMethod("setLayerType", Integer.TYPE, Paint.class).invoke(this, View.LAYER_TYPE_SOFTWARE, null);
		} catch (final NoSuchMethodException e) {
			// Ignore, since we can't handle it anyway
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		}

		// Keeps 999 when there is no target, which fails the radar test (at most 30) and exceeds
		// the 50 that clears the track tail.
		float distance=999;
		if (navTo!=null) {
			distance=this.navTo.getDistanceF(true);
		}

		// scale relative to the 160 dpi baseline density
		final float coef = canvas.getDensity() / (float) DisplayMetrics.DENSITY_DEFAULT;

		// Example: a 320 dpi canvas gives coef 2, so the arrow tip drawn at y=100 ends up 200 px
		// from the centre.
		this.m.reset();
		this.m.setScale(coef, coef);
		this.arrow.reset();
		// Tip points down the canvas (+y); the arrow rotations below subtract 180° so the tip
		// turns toward the given bearing.
		this.arrow.moveTo(0, 100);
		this.arrow.lineTo(-15, -10);
		this.arrow.lineTo(0, -20);
		this.arrow.lineTo(15, -10);
		this.arrow.close();
		this.arrow.transform(this.m);

		final int size = this.getWidth();
		final int size1 = this.getHeight();

		float bearing_ = Bearing.adjustBearing(getContext(), this.bearing, location);

		// Use camera screen as well as arrow display
		if (useCamera()) {
			// Target direction relative to the heading, wrapped into -180..180 so its sign tells
			// left (negative) from right.
			double navBear = this.navTo.getBearing(true) - bearing_;
			if (navBear < -180)
				navBear += 360;
			if (navBear > 180)
				navBear -= 360;
			final int chunk = size / 10;
			final int chunkH = size / 20;

			final double navBearRad = Math.toRadians(navBear);
			if (Math.abs(navBearRad) < viewAngle / 2) {
				// Tangent projection onto the screen width: with a 45° view, 0° maps to the centre
				// and ±22.5° maps to either edge.
				final int pos = (int) (Math.tan(navBearRad) * (size / 2.0) / Math.tan(viewAngle / 2));
				canvas.drawLine(pos + size / 2 - chunkH, size1 / 5, pos + size / 2 - chunkH,
						size1 - size1 / 5, indiPaint);
				canvas.drawLine(pos + size / 2 + chunkH, size1 / 5, pos + size / 2 + chunkH,
						size1 - size1 / 5, indiPaint);

			}

			// Target lies left of the field of view, so a double chevron is drawn near the left
			// edge; the next block mirrors this on the right.
			if (-navBearRad > viewAngle / 2) {
				canvas.drawLine(chunk * 2f, size1 / 4, chunk, size1 / 2, indiPaint);
				canvas.drawLine(chunk, size1 / 2, chunk * 2f, size1 - size1 / 4, indiPaint);
				canvas.drawLine(chunk * 3f, size1 / 4, chunk * 2f, size1 / 2, indiPaint);
				canvas.drawLine(chunk * 2f, size1 / 2, chunk * 3f, size1 - size1 / 4, indiPaint);
			}

			if (navBearRad > viewAngle / 2) {
				canvas.drawLine(size - chunk * 2f, size1 / 4, size - chunk, size1 / 2, indiPaint);
				canvas.drawLine(size - chunk, size1 / 2, size - chunk * 2f, size1 - size1 / 4, indiPaint);
				canvas.drawLine(size - chunk * 3f, size1 / 4, size - chunk * 2f, size1 / 2, indiPaint);
				canvas.drawLine(size - chunk * 2f, size1 / 2, size - chunk * 3f, size1 - size1 / 4, indiPaint);
			}
		} else if (! (distance>30 || ! PreferenceHelper.getInstance().getUseRadar())) {
			final int cx = size / 2;
			final int cy = size1 / 2;
			// One ring step; at r/10 px per distance unit the three rings stand for distances 10,
			// 20 and 30.
			final float r = Math.min(cx, cy) / 3.2f;
			canvas.translate(cx, cy);

			canvas.save();

			if (!this.northUp) {
				canvas.rotate( -bearing_);
			}

			canvas.drawLine(-3 * r, 0, 3 * r, 0, this.radarPaint);
			canvas.drawLine(0, 3 * r, 0, -3 * r, this.radarPaint);
			canvas.drawCircle(0, 0, r, this.radarPaint);
			canvas.drawCircle(0, 0, 2 * r, this.radarPaint);
			canvas.drawCircle(0, 0, 3 * r, this.radarPaint);
			canvas.drawText("N", 0, -3 * r + 20, this.radarPaint);

			if (navTo != null) {
				// Restoring drops the heading rotation so the target icon stays upright at the
				// centre; the rotation is then applied again for the position and the track.
				canvas.restore();
				Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), navTo.getIcon());
				canvas.drawBitmap(bmp,-bmp.getWidth()/2,-bmp.getHeight()/2,null);

				canvas.save();
				if (!this.northUp) {
					canvas.rotate( -bearing_);
				}

				// Puts the user opposite the target's bearing, r/10 px per unit: bearing 0 at
				// distance 15 gives (0, 1.5r), straight below the centre, and bearing 90 gives
				// (-1.5r, 0).
				pos.x=(int)(Math.cos(Math.toRadians(-this.navTo.getBearing(true)-90))*(r/ 10.0 * distance));
				pos.y=-(int)(Math.sin(Math.toRadians(-this.navTo.getBearing(true)-90))*(r / 10.0 * distance));

				if (location != null) {
					// Accuracy circle uses the same r/10 scale as the distance.
					canvas.drawCircle(pos.x, pos.y, location.getAccuracy()*r/10, acrFillPaint);
					canvas.drawCircle(pos.x, pos.y, location.getAccuracy()*r/10, acrStrokePaint);
					canvas.drawCircle(pos.x, pos.y,6, trackPaint);
					canvas.drawCircle(pos.x, pos.y,6, sunStrokePaint);
				}
				Point lastPos=null;
				if (LocationService.getTrackTail().size()>0) lastPos=LocationService.getTrackTail().getLast();
				// A point is added only after the user moves more than 5 px on either axis, and
				// only the newest 500 points are kept.
				if (lastPos==null || Math.abs(lastPos.x-pos.x)>5 || Math.abs(lastPos.y-pos.y)>5)
					LocationService.getTrackTail().add(new Point(pos));
				while (LocationService.getTrackTail().size()>500)
					LocationService.getTrackTail().removeFirst();
				// The tail cannot be empty here, because a point is always added when it had none.
				Point prev=LocationService.getTrackTail().getFirst();
				for (Point i : LocationService.getTrackTail()) {
					canvas.drawLine(prev.x,prev.y,i.x,i.y,trackPaint);
					prev=i;
				}
			}
			canvas.restore();
		} else {
			// The tail is cleared only beyond 50, so between 30 and 50 it survives until the radar
			// shows again.
			if (distance>50) {
				LocationService.getTrackTail().clear();
			}
			// Using compass arrow and sunset
			canvas.save();
			// Centres the dial; the rotation pivot is the dial's own centre, so it turns in place.
			canvas.translate((size - this.bg.getWidth()) / 2, (size1 - this.bg.getHeight()) / 2);
			this.m.reset();
			if (!this.northUp) {
				this.m.setRotate( -bearing_, this.bg.getWidth() / 2, this.bg.getHeight() / 2);
			}
			canvas.drawBitmap(this.bg, this.m, null);
			canvas.restore();

			canvas.save();
			canvas.translate(size / 2, size1 / 2);
			if (!this.northUp) {
				canvas.rotate( -bearing_);
			}

			canvas.save();

			if (location != null) {
				final Calendar df = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				df.setTimeInMillis(location.getTime());
				// Sun marker angle from UTC time and longitude: 12:00 UTC at longitude 0 gives 0°,
				// putting the marker straight below the centre.
				canvas.rotate((float) ((df.get(Calendar.HOUR_OF_DAY) + df.get(Calendar.MINUTE) / 60.0) / 24.0 * 360.0
						+ location.getLongitude() - 180));
				canvas.scale(coef, coef);
				canvas.drawLine(0, 0, 0, 90, this.sunStrokePaint);
				canvas.drawCircle(0, 90, 10, this.sunFillPaint);
				canvas.drawCircle(0, 90, 10, this.sunStrokePaint);
				canvas.restore();

				canvas.save();
				// Both arrows share one Paint, so its colour is set before each arrow is drawn.
				this.arrowPaint.setColor(Color.BLUE);
				// Blue arrow follows the fix's own bearing; bearing 0 turns the downward tip to
				// point straight up.
				canvas.rotate(location.getBearing() - 180.0f);
				canvas.drawPath(this.arrow, this.arrowPaint);
				canvas.restore();

				// This extra save matches the restore at the end of the target block, so the two
				// final restores stay balanced with or without a location.
				canvas.save();
			}

			if (this.navTo != null) {
				this.arrowPaint.setColor(Color.RED);
				canvas.rotate(this.navTo.getBearing(true) - 180);
				canvas.drawPath(this.arrow, this.arrowPaint);
			}
			canvas.restore();
			canvas.restore();
			// Frame is drawn after every restore, so it keeps the dial's offset but never rotates.
			canvas.translate((size - this.bg.getWidth()) / 2, (size1 - this.bg.getHeight()) / 2);
			this.m.reset();
			canvas.drawBitmap(this.frame, this.m, null);
		}
	}

	public void setViewAngle(final double angle) {
		this.viewAngle = Math.toRadians(angle);
	}

	public float getTilt() {
		return this.tilt;
	}

	public boolean isNorthUp() {
		return this.northUp;
	}

	public  boolean useCamera(){
		return false;
	}

	public void setBearing(final float bearing) {
		this.bearing = bearing;
	}

	public void setLocation(final Location l) {
		this.location = l;
	}

	public void setNavTo(final GeoPoint navTo) {
		this.navTo = navTo;
	}

	public void setNorthUp(final boolean northUp) {
		this.northUp = northUp;
	}

	public void setTilt(final float tilt) {
		this.tilt = tilt;
	}
}
