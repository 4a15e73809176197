/*
 * Draws an interactive map as an Android view: map tiles, geocache and waypoint balloons, the GPS
 * track, a metric and imperial scale bar, and the own-position arrow, and it turns drag, pinch,
 * double-tap and long-press gestures into map changes. Setters and gestures change the shared
 * GenericMap engine, set updateBg and invalidate. onDraw rebuilds an off-screen background bitmap
 * only when updateBg is set, then blits it with the live drag offset or pinch ratio and draws the
 * track, scale and position on top. Points come from a debounced ReadGpTask, started through the
 * handler, whose result replaces mGPoints before a redraw. Missing tiles are queued on
 * FileDownloadService, and its finish callback forces a repaint; an attached mapsforge view, when
 * set, supplies center and zoom.
 */
package cz.prileno.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import cz.prileno.R;
import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.Waypoint;
import cz.prileno.service.LocationService;
import cz.prileno.ui.NearestContextMenuItem;
import cz.prileno.utils.Bearing;
import cz.prileno.utils.CacheExportGPX;
import cz.prileno.utils.CacheFilter;
import cz.prileno.utils.FileDownloadRequest;
import cz.prileno.utils.FileDownloadService;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.model.IMapViewPosition;

/**
 * Acts as its own touch listener and as the download listener that FileDownloadService calls back
 * when a queued tile arrives.
 */
public class MapView extends View implements View.OnTouchListener, FileDownloadService.FileDownloadListener {
	
	/**
	 * Gesture state. DOWN means a finger is down but has not moved 20 px yet; DRAG and ZOOM are
	 * one- and two-finger moves. REFRESH is set by refreshMap so the next background pass drops
	 * cached tiles. Overlays, points, track and scale are drawn only in IDLE.
	 */
	private static final int IDLE = 0;
	private static final int DOWN = 1;
	private static final int DRAG = 2;
	private static final int ZOOM = 3;
	private static final int REFRESH = 4;

	/**
	 * Event parameters: MOVING_MAP, ZOOM_IN_ENABLED, ZOOM_OUT_ENABLED and PROGRESS_VISIBLE carry a
	 * Boolean; CONTEXT_MENU carries a List of NearestContextMenuItem.
	 */
	public interface MapViewEventListener {
		public static final int MOVING_MAP = 1;
		public static final int ZOOM_IN_ENABLED = 2;
		public static final int ZOOM_OUT_ENABLED = 3;
		public static final int PROGRESS_VISIBLE = 4;
		public static final int CONTEXT_MENU = 5;

		public void onMapEvent(int eventType, Object eventParam);
	}
	
    /**
     * Runs the delayed cache-read starter, the long-press detector and the redraw retry on the
     * thread that created the view.
     */
    private final Handler mHandler = new Handler();
	/**
	 * Posted with a 1 s delay when drawing the points throws, so the frame is tried again.
	 */
	private final Runnable mRedrawTask = new Runnable() {public void run() {
		invalidate();
	}};
	/**
	 * Live drag offset in map pixels (finger delta divided by the scale factor). It shifts the
	 * background blit and mOffset until the finger lifts and the engine center is moved for real.
	 */
	private final Point mTmpOffset = new Point();
	/**
	 * viewRect is the view size divided by the map scale factor, so it is measured in map pixels
	 * rather than screen pixels.
	 */
	private final Rect viewRect = new Rect(), rect = new Rect();
	private final Rect rc = new Rect();
	private final Point center = new Point();
	private final Matrix matrix = new Matrix();
	private final Path arrow = new Path();
	/**
	 * Translation from engine pixel coordinates to view coordinates, recomputed on every onDraw;
	 * drawGeoPoint, drawTrack and the context menu all depend on its latest value.
	 */
	private final Point mOffset = new Point();
	private final Paint tilePaint = null;
	private final Paint labelPaint = new Paint();
	private final Paint labelBgPaint = new Paint();
	private final Paint scaleTextPaint = new Paint();
	private final Paint scaleFrmPaint = new Paint();
	private final Paint scaleBgPaintW = new Paint(); 
	private final Paint posPaint = new Paint();
	private final Paint cachePaint = new Paint();
	private final Paint trackPaint = new Paint();
	private final Paint arrowPaint = new Paint();
	private final Paint markerPaint = new Paint();
	private final Paint acrStrokePaint = new Paint();
	private final Paint acrFillPaint = new Paint();
	private final Paint gpcStrokePaint = new Paint();
	private final Paint gpcFillPaint = new Paint();
	private Location mLocation;
	private boolean mShowCaches, mShowLabels, mMoveFinal;
	private boolean mMovingMap;
	protected Context context;
	private float mBearing;
	private int screenDensity;	// dpi
	/**
	 * Optional mapsforge view. When set, touches are forwarded to it and its position overrides
	 * the engine center and zoom at each draw.
	 */
	public org.mapsforge.map.android.view.MapView mfMv = null;
	private MapViewEventListener mEventListener = null;
	/**
	 * Set by adjustZoom when the stored zoom had to be clamped; nothing in this class sets it back
	 * to false.
	 */
	private boolean zoomAdjusted = false;
	/**
	 * mFilter selects the caches around the center. mFilterFI is a second copy restricted to the
	 * first waypoint type and is used to find final locations. Both are built lazily from
	 * preferences and dropped by resetFilter.
	 */
	private CacheFilter mFilter, mFilterFI;
	private GenericMap mMapEngine = null;
	/**
	 * Points drawn on the map. ReadGpTask replaces the whole reference on the UI thread instead of
	 * editing this list in place.
	 */
	private List<GeoPoint> mGPoints = Collections.synchronizedList(new ArrayList<GeoPoint>());
	private int pointCount = 0;
	private String gpxFile = null;
	/**
	 * False while a read forced by panning far with a moving map is running, so that readCaches
	 * does not cancel it.
	 */
	private boolean mReadGpTaskCanCancel = true;
	private ReadGpTask mReadGpTask = null;
	private long lastTapTime = 0;
	private int doubleTapTimeout = 0;
	private Bitmap background = null;
	/**
	 * updateBg requests a background rebuild on the next draw. updateCaches makes the first draw
	 * start the initial point read.
	 */
	private boolean updateBg = true;
	private boolean updateCaches = true;
	/**
	 * Set when a new point set is ready and cleared the first time the points are drawn after it.
	 */
	private boolean readFinished = false;
	/**
	 * Engine internal coordinates of the center when the last pan-triggered read happened; used to
	 * decide when the view has moved far enough for a re-read.
	 */
	private Point mLastReadCachesPoint = null;
	/**
	 * Pinch ratio for the live zoom preview; 0 means the background is drawn unscaled.
	 */
	private float mTmpZoom = 0;
	private Point rPP = new Point();
	private Canvas canvasBg = new Canvas();
	
	
	// For gesture evaluation
	private float oldDist, newDist;
	private int mode = IDLE;
	/**
	 * Private copy of the ACTION_DOWN event, needed for drag deltas and long-press position after
	 * the framework reuses the original.
	 */
	private MotionEvent lastPoint = null;
	
	
	/**
	 * Zoom-button state is reported here only when adjustZoom clamped the zoom; otherwise the
	 * listener first hears it from zoomIn, zoomOut or changeLayer.
	 */
	public void setEventListener(MapViewEventListener listener) {
		mEventListener = listener;
		if (zoomAdjusted && mEventListener != null) {
			mEventListener.onMapEvent(MapViewEventListener.ZOOM_IN_ENABLED, mMapEngine.getMapZoom() < mMapEngine.getMaxZoom());
			mEventListener.onMapEvent(MapViewEventListener.ZOOM_OUT_ENABLED, mMapEngine.getMapZoom() > mMapEngine.getMinZoom());
		}
	}

	/**
	 * Both constructors store the context before init, because init reads display density through
	 * it.
	 */
	public MapView(Context context)
	{
		super(context);
		this.context = context;
		init();
	}
	
	public MapView(Context context, AttributeSet set)
	{
		super(context, set);
		this.context = context;
		init();
	}
	
	/**
	 * Moves the engine and, if attached, the mapsforge view to the new center, then schedules a
	 * point read with the default 1500 ms delay.
	 */
	public void setCenter(double lat, double lon) {
		mMapEngine.setCenterLat(lat);
		mMapEngine.setCenterLon(lon);
		if (mfMv != null) mfMv.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
		updateBg = true;
		invalidate();
		readCaches();
	}
	
	/**
	 * When PreferenceHelper has no context, the engine is never created, mMapEngine stays null and
	 * onDraw only draws placeholder text.
	 */
	private void init()
	{
		if (PreferenceHelper.getInstance().getContext() != null) {
			mMapEngine = MapConfig.getInstance().getMapEngine();
			mMovingMap = PreferenceHelper.getInstance().isMovingMap();
			mShowCaches = PreferenceHelper.getInstance().getMapCaches();
			mShowLabels = PreferenceHelper.getInstance().getMapLabels();
			mMoveFinal = PreferenceHelper.getInstance().getMoveToFinal();
			
			GeoPoint lastPoint = PreferenceHelper.getInstance().getLastPoint();
			// A stored last point of exactly 0,0 counts as unset. A moving map always starts from
			// the reference point instead of the stored one.
			if (mMovingMap || (lastPoint.getLat() == 0 && lastPoint.getLon() == 0)) {
				lastPoint = GlobalDataManager.getInstance().getReferencePoint(true);
			}
			mMapEngine.setCenterLat(lastPoint.getLat());
			mMapEngine.setCenterLon(lastPoint.getLon());
			// The engine must exist and be centered before adjustZoom, which reads its min and max
			// zoom.
			adjustZoom();

			doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		}
		mTmpOffset.set(0, 0);

		
		labelPaint.setAntiAlias(true);
		// The label size preference is skipped in the layout editor, where the preference store is
		// not set up.
		if (!isInEditMode()) {
			labelPaint.setTextSize(1f * PreferenceHelper.getInstance().getMapLblsSize());
		}
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setStyle(Style.FILL_AND_STROKE);

        labelBgPaint.setColor(Color.argb(192, 255, 255, 255));
        labelBgPaint.setStyle(Style.FILL);
        
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setTextSize(14);
        scaleTextPaint.setTextAlign(Paint.Align.CENTER);
        scaleTextPaint.setStyle(Style.FILL_AND_STROKE);

        scaleFrmPaint.setColor(Color.argb(192, 0, 0, 0));
        scaleFrmPaint.setStyle(Style.STROKE);
        scaleFrmPaint.setStrokeWidth(3);
        
        scaleBgPaintW.setColor(Color.argb(192, 255, 255, 255));
        scaleBgPaintW.setStyle(Style.FILL);

        posPaint.setAntiAlias(true);
        posPaint.setColor(Color.RED);
        posPaint.setStyle(Style.FILL_AND_STROKE);
        posPaint.setStrokeWidth(2);

        cachePaint.setAntiAlias(true);
        cachePaint.setStyle(Style.FILL_AND_STROKE);
        
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(PreferenceHelper.getInstance().getColor("pref_map_tcol"));
        trackPaint.setStyle(Style.FILL);
        trackPaint.setStrokeWidth(4);
        trackPaint.setStrokeCap(Cap.ROUND);
        
        arrowPaint.setAntiAlias(true);
        arrowPaint.setColor(Color.BLUE);
        arrowPaint.setStyle(Style.FILL_AND_STROKE);

        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Style.FILL_AND_STROKE);
        markerPaint.setColor(Color.BLUE);
        markerPaint.setShadowLayer(5, 0, 0, Color.BLUE);

        acrStrokePaint.setAntiAlias(true);
        acrStrokePaint.setColor(getResources().getColor(R.color.accuracy_stroke));
        acrStrokePaint.setStyle(Style.STROKE);
        
        acrFillPaint.setAntiAlias(true);
        acrFillPaint.setColor(getResources().getColor(R.color.accuracy_fill));
        acrFillPaint.setStyle(Style.FILL);

        gpcStrokePaint.setAntiAlias(true);
        gpcStrokePaint.setColor(getResources().getColor(R.color.gpcircle_stroke));
        gpcStrokePaint.setStyle(Style.STROKE);
        
        gpcFillPaint.setAntiAlias(true);
        gpcFillPaint.setColor(getResources().getColor(R.color.gpcircle_fill));
        gpcFillPaint.setStyle(Style.FILL);
        
        DisplayMetrics metrics = new DisplayMetrics();
        // Stored so drawGeoPoint can decode balloon bitmaps with matching densities, which keeps
        // them at their resource pixel size.
        screenDensity = context.getResources().getDisplayMetrics().densityDpi;

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        setOnTouchListener(this);
	}
  
  /**
   * A stored zoom of 0 leaves the engine zoom untouched, but the value is still clamped to the
   * engine range. For example, stored 20 with a maximum of 18 sets the engine and the preference
   * to 18. Stored 0 with a minimum of 2 sets both to 2.
   */
  private void adjustZoom()
  {
	int zoom = PreferenceHelper.getInstance().getMapZoom();
	if (zoom != 0) mMapEngine.setMapZoom(zoom);
    if (zoom > mMapEngine.getMaxZoom()) {
    	zoom = mMapEngine.getMaxZoom();
    	zoomAdjusted = true;
    }
    if (zoom < mMapEngine.getMinZoom()) {
    	zoom = mMapEngine.getMinZoom();
    	zoomAdjusted = true;
    }
    if (zoomAdjusted) {
    	mMapEngine.setMapZoom(zoom); 
    	PreferenceHelper.getInstance().setMapZoom(zoom);
    }
  }
  
  private void readCaches()
  {
	  // Default 1500 ms delay, so a burst of moves or zooms yields a single database read.
	  readCaches(1500);
  }
  
  /**
   * A running task is cancelled only when that is allowed. If it may not be cancelled, nothing new
   * is scheduled. Otherwise any pending start is removed and reposted, so only the last call
   * within the delay window starts a read.
   */
  private void readCaches(int delay)
  {
	  if (mReadGpTask != null && mReadGpTaskCanCancel) {
		  mReadGpTask.cancel(true);
		  mReadGpTask = null;
	  }
	  if (mReadGpTask == null) {
		  mHandler.removeCallbacks(mReadGpTaskStarter);
		  mHandler.postDelayed(mReadGpTaskStarter, delay);
	  }
  }
  
	public void openMap()
	{
		// Opening and closing only apply to database-backed map sources; file-based sources need
		// neither.
		if (MapConfig.getInstance().isDatabase()) {
			mMapEngine.openMap();
		}
	}
  
	public void closeMap()
	{
		if (MapConfig.getInstance().isDatabase()) {
			mMapEngine.closeMap();
		}
	}
  
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  /**
   * Dropping the bitmap makes onDraw allocate one at the new size. The fresh Canvas detaches the
   * old bitmap.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
  	background = null;
  	updateBg = true;
  	canvasBg = new Canvas();
  	super.onSizeChanged(w, h, oldw, oldh);
  }
  
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Without an engine, as in the layout editor, only a label is drawn.
    if (mMapEngine == null) {
    	canvas.drawText("MapView", 100, 100, labelPaint);
    	return;
    }
    // The mapsforge position is the source of truth when it is attached, so the engine is synced
    // to it before any coordinates are computed.
    if (mfMv != null) {
    	IMapViewPosition mapViewPosition = mfMv.getModel().mapViewPosition;
    	mMapEngine.setCenterLat(mapViewPosition.getCenter().latitude);
    	mMapEngine.setCenterLon(mapViewPosition.getCenter().longitude);
    	mMapEngine.setMapZoom(mapViewPosition.getZoomLevel());
    }

    GeoPoint navTarget = isAdhoc ? GlobalDataManager.getInstance().getAdHocNavigateTo() : GlobalDataManager.getInstance().getNavigateTo();
    float scaleFactor = PreferenceHelper.getInstance().getMapScaleFactor();
    Pair<Integer, Integer> scale = mMapEngine.getScale();
    // Example: a 1080x1920 view with scale factor 1.5 gives a 720x1280 viewRect in map pixels.
    viewRect.set(0, 0, (int)(getWidth() / scaleFactor), (int)(getHeight() / scaleFactor));
    
    // Tiles needed on each side of the center. For a width of 1080: 1080/256 = 4.22, plus 0.5
    // truncates to 4, plus 1 gives 5, so columns -5..5 are tried and culled by intersection below.
    int tileCols = (int) (getWidth() / 256.0 + 0.5) + 1;
    int tileRows = (int) (getHeight() / 256.0 + 0.5) + 1;

    try {		
    	// The bitmap is created lazily. Any failure is ignored, for example createBitmap throwing
    	// on a zero-sized view before layout.
    	if (background == null) {
    		Config conf = Config.ARGB_8888;
    		background = Bitmap.createBitmap(getWidth(), getHeight(), conf);
    	} 
    	canvasBg.setBitmap(background);
    } catch (Exception e) {
    }
    // The center in internal units and in engine pixels. The location pixel stays null without a
    // fix, which is why later uses are guarded by mLocation.
    Point centerP = mMapEngine.WGSToInternal(mMapEngine.getCenterLat(), mMapEngine.getCenterLon());
    Point mapPxCenterP = mMapEngine.InternalToPixel(centerP);
    Point locationPp = mLocation != null ? mMapEngine.InternalToPixel(mMapEngine.WGSToInternal(mLocation.getLatitude(), mLocation.getLongitude())) : null;

  	// Re-reading is triggered once the center has moved more than half the viewRect width or
  	// height since the last trigger. For example, a 720 px wide viewRect re-reads after a 361 px
  	// shift. The read starts immediately and cannot be cancelled, but only with a moving map.
  	if (mLastReadCachesPoint == null) {
  		mLastReadCachesPoint = centerP;
  	} else {
  		Point centerPp = mMapEngine.InternalToPixel(mLastReadCachesPoint);
  		if (Math.abs(mapPxCenterP.x - centerPp.x) > viewRect.width() / 2 || Math.abs(mapPxCenterP.y - centerPp.y) > viewRect.height() / 2) {
  			mLastReadCachesPoint = centerP;
  			if (mMovingMap) {
  				mReadGpTaskCanCancel = false;
  				readCaches(0);
  			}
  		}
  	}
  	
    // A moving map re-centers on the fix whenever it is off by more than 1 px, and pushes that
    // center to mapsforge so both stay in step.
    if (mMovingMap && mLocation != null) {
		if (Math.abs(locationPp.x - mapPxCenterP.x) > 1 || Math.abs(locationPp.y - mapPxCenterP.y) > 1) {
			updateBg = true;
	  		mMapEngine.setCenterLat(mLocation.getLatitude());
			mMapEngine.setCenterLon(mLocation.getLongitude());
	    	centerP = mMapEngine.WGSToInternal(mMapEngine.getCenterLat(), mMapEngine.getCenterLon());
	    	mapPxCenterP = mMapEngine.InternalToPixel(centerP);
	    	if (mfMv != null) {
	    		mfMv.getModel().mapViewPosition.setCenter(new LatLong(mMapEngine.getCenterLat(), mMapEngine.getCenterLon()));
	    	} 
		}
	}
    // Example: viewRect center (360,640) and engine pixel center (10000,20000) with no drag give
    // mOffset (-9640,-19360). A point at pixel (10000,20000) then lands at the view center.
    center.set(viewRect.centerX(), viewRect.centerY());
    mOffset.set(center.x - mapPxCenterP.x + mTmpOffset.x, center.y - mapPxCenterP.y + mTmpOffset.y);
    // Base 256 px tile square shifted by mOffset. Each grid cell moves it by whole tiles, with oy
    // counted upward, hence the negated y offset.
    rect.set(viewRect.left, viewRect.top, viewRect.left + 256, viewRect.top + 256);
    rect.offset(mOffset.x, mOffset.y);
    // The expensive tile and point drawing happens only here. When updateBg is false, the previous
    // bitmap is reused and only blitted, which keeps dragging cheap.
    if (updateBg) {
        canvasBg.save();
    	// Scaling the background canvas lets tiles and points be drawn in map pixels.
    	if (scaleFactor != 1) {
    		canvasBg.scale(scaleFactor, scaleFactor);
    	}
    	// For the MapsForge source no tiles are drawn here; the bitmap is only cleared to
    	// transparent before points are drawn onto it.
    	if (MapConfig.getInstance().getCurrentMapSrcType().equals("MapsForge")) {
        	canvasBg.drawColor(0, PorterDuff.Mode.CLEAR); //0x00000000
    	}
    	else {
    		// REFRESH empties the engine tile buffer instead of just refreshing it, so every tile
    		// is fetched again.
    		if (mode == REFRESH) {
    			mMapEngine.emptyBuffer();
    		} else {
    			mMapEngine.refreshBuffer();
    		}
    		for (int ox = -tileCols; ox <= tileCols; ox++) {
		        for (int oy = -tileRows; oy <= tileRows; oy++) {
		        	rc.set(rect);
		        	rc.offset(ox * 256, -oy * 256);
		            if (Rect.intersects(rc, viewRect)) {
		            	rPP.set(centerP.x, centerP.y);
		            	// Tile coordinates ox, oy tiles away from the center tile.
		            	rPP = mMapEngine.Offset(rPP, ox, oy);
			            // In REFRESH mode, cached base and overlay tiles for this cell are removed
			            // so drawTile has to load them again.
			            if (mode == REFRESH) {
			            	mMapEngine.removeTile(rPP, mMapEngine.getCurrentLayer());
			            	// Overlay layers use the numbers from LAYER_OVERLAY on.
			            	for (int i = 0; i < MapConfig.MAX_OVERLAY; i++) { // remove the overlays
			            		if (mMapEngine.isOverlay(MapConfig.LAYER_OVERLAY + i)) {
			            			mMapEngine.removeTile(rPP, MapConfig.LAYER_OVERLAY + i);
			            		}
				            }
			            }
		            	drawTile(canvasBg, rc, mMapEngine.getCurrentLayer(), rPP);
                        // Overlay layers are drawn only in IDLE, so a rebuild during a gesture
                        // shows just the base layer.
                        if (mode == IDLE) {
		            		for (int i = 0; i < MapConfig.MAX_OVERLAY; i++) { // draw the overlays
                                if (mMapEngine.isOverlay(MapConfig.LAYER_OVERLAY + i)) {
                                    drawTile(canvasBg, rc, MapConfig.LAYER_OVERLAY + i, rPP);
                                }
                            }
		            	}
		            }
		        }
		    }
	    	// Called once after all visible cells were requested.
	    	mMapEngine.cleanOutBuffer();
    	}
    	// pointCount ends up as the number of points that drawGeoPoint actually drew inside the
    	// view, which getInfo reports.
    	if (mShowCaches && mode == IDLE) {
	    	pointCount = 0;
	    	try {
		    	for (GeoPoint p : mGPoints) {
		    		if (drawGeoPoint(canvasBg, p)) {
		    			pointCount++;
		    		}
		    	}
	    	} catch (Exception e) {
	    		// removeCallbacks first keeps at most one pending retry.
	    		mHandler.removeCallbacks(mRedrawTask);
    			mHandler.postDelayed(mRedrawTask, 1000);
	    	}
	    	// The navigation target is drawn last, so it sits above the other balloons, and it
	    	// goes through the same checks in drawGeoPoint.
	    	if (navTarget != null) {
	    		drawGeoPoint(canvasBg, navTarget);
	    	}
	    	if (readFinished) {
	    		readFinished = false;
	    		PreferenceHelper.getInstance().getMapCntToast();
	    	}
    	}
    	canvasBg.restore();
    }
    
    // REFRESH lasts for one draw pass only.
    if (mode == REFRESH) {
    	mode = IDLE;
    }

  	// During a pinch the bitmap is scaled about the view center. With width 1000 and ratio 2, the
  	// translation is 1000*(1-2)/2 = -500, so x 500 maps to 500*2-500 = 500 and stays fixed.
  	if (mTmpZoom == 0) {
        canvas.drawBitmap(background, mTmpOffset.x, mTmpOffset.y, tilePaint);
    } else {
    	matrix.reset();
        matrix.setScale(mTmpZoom, mTmpZoom);
        matrix.postTranslate(getWidth() * (1-mTmpZoom) / 2, getHeight() * (1-mTmpZoom) / 2);
        canvas.drawBitmap(background, matrix, tilePaint);
    }
    
    // Everything drawn after this point uses map pixels, like the background.
    if (scaleFactor != 1) {
    	canvas.scale(scaleFactor, scaleFactor);
    }
    
    if (mode == IDLE) {
    	// track
    	drawTrack(canvas);
    	
    	// scale
    	String scaleTxt = ((scale.first < 1000) ? String.format(Locale.US, "%d m", scale.first) : String.format(Locale.US, "%d km", scale.first / 1000));
        int textSize = (int)scaleTextPaint.getTextSize();
        int x0 = 10;
        int y0 = textSize + 10;
        // The metric bar sits on baseline y0 with end ticks going up by half the text height.
        canvas.drawLine(x0, y0 - textSize / 2, x0, y0, scaleFrmPaint);
        canvas.drawLine(x0, y0, x0 + scale.second, y0, scaleFrmPaint);
        canvas.drawLine(x0 + scale.second, y0, x0 + scale.second, y0 - textSize / 2, scaleFrmPaint);
        canvas.drawText(scaleTxt, x0 + scale.second / 2, textSize + 7, scaleTextPaint);
        
        // The imperial bar: for each known metric step the table picks a round value, in feet
        // below 2000 m and in miles from 2000 m, and any other step keeps the raw foot count.
        // Example: 100 m over 80 px gives feet 328, ftScale 500, and a bar of 80*500/328 = 121 px.
        int feet = (int)(scale.first * 3.2808399); // m -> ft
        int ftScale = (scale.first == 20) ? 100 : feet;
        ftScale = (scale.first == 50) ? 200 : ftScale;
        ftScale = (scale.first == 100) ? 500 : ftScale;
        ftScale = (scale.first == 200) ? 1000 : ftScale;
        ftScale = (scale.first == 500) ? 2000 : ftScale;
        ftScale = (scale.first == 1000) ? 2000 : ftScale;
        ftScale = (scale.first == 2000) ? 1 : ftScale;
        ftScale = (scale.first == 5000) ? 2 : ftScale;
        ftScale = (scale.first == 10000) ? 5 : ftScale;
        ftScale = (scale.first == 20000) ? 10 : ftScale;
        ftScale = (scale.first == 50000) ? 50 : ftScale;
        ftScale = (scale.first == 100000) ? 100 : ftScale;
        ftScale = (scale.first == 200000) ? 200 : ftScale;
        ftScale = (scale.first == 500000) ? 200 : ftScale;
        ftScale = (scale.first == 1000000) ? 500 : ftScale;
        ftScale = (scale.first == 2000000) ? 1000 : ftScale;
        ftScale = (scale.first == 5000000) ? 5000 : ftScale;
        
        if (scale.first < 2000) {
            scaleTxt = String.format(Locale.US, "%d ft", ftScale);
            feet = scale.second * ftScale / feet; // ft -> px
        } else {
            scaleTxt = String.format(Locale.US, "%d mi", ftScale);
            feet = scale.second * (ftScale * 5280) / feet; // ft -> px
        }
        // The imperial ticks point down from the same baseline, so both bars share one line.
        canvas.drawLine(x0, y0 + textSize / 2, x0, y0, scaleFrmPaint);
        canvas.drawLine(x0, y0, x0 + feet, y0, scaleFrmPaint);
        canvas.drawLine(x0 + feet, y0, x0 + feet, y0 + textSize / 2, scaleFrmPaint);
        
        canvas.drawText(scaleTxt, x0 + feet / 2, y0 + textSize - 1, scaleTextPaint);
        
    	// me
    	float bearing = 0;
        if (mLocation != null) {
        	// locationPp is non-null here because mLocation is set; the offset turns engine pixels
        	// into view positions.
        	locationPp.offset(mOffset.x, mOffset.y);
        	if (navTarget != null) {
        		Point p =  mMapEngine.WGSToInternal(navTarget.getLat(), navTarget.getLon());
        		Point targetPp = mMapEngine.InternalToPixel(p);
        		targetPp.offset(mOffset.x, mOffset.y);
        		// Red line from the own position to the navigation target.
        		canvas.drawLine(locationPp.x, locationPp.y, targetPp.x, targetPp.y, posPaint);
        	}

        	// accuracy
        	if (PreferenceHelper.getInstance().getMapAcc()) {
        		float acc = mLocation.getAccuracy();
        		// Accuracy in metres is converted to pixels with the scale ratio; 20 m at 80 px
        		// per 100 m gives a 16 px radius.
        		acc = acc * scale.second / scale.first;
        		canvas.drawCircle(locationPp.x, locationPp.y, acc, acrFillPaint);
        		canvas.drawCircle(locationPp.x, locationPp.y, acc, acrStrokePaint);
        	}
        	
        	// compass
        	arrow.reset();
        	// Arrow with its tip 30 px ahead and 7 px half-width. It is rotated by the adjusted
        	// bearing and then moved to the position, and that order keeps the rotation about the
        	// arrow's own origin.
        	arrow.moveTo(0, -30);
        	arrow.lineTo(-7, 0);
        	arrow.lineTo(0, 7);
        	arrow.lineTo(7, 0);
        	arrow.close();
        	bearing = Bearing.adjustBearing(getContext(), mBearing, mLocation);
        	matrix.reset();
            matrix.postRotate(bearing);
            matrix.postTranslate(locationPp.x, locationPp.y);
        	arrow.transform(matrix);
        	canvas.drawPath(arrow, arrowPaint);
        }
    }
    
    // Cleared only after a full pass. The first draw also starts the initial point read, because
    // viewRect is valid only from here on.
    updateBg = false;
    if (updateCaches) {
        readCaches();
        updateCaches = false;
    }
  }
  
  /**
   * Draws the engine tile at pos when it exists. Otherwise it zooms the engine out one level at a
   * time, up to four levels (d = 2, 4, 8, 16), and draws the matching 1/d sub-square of the
   * coarser tile stretched over pos. Example: one level out on 256 px tiles crops a 128x128 square
   * at the getSubTile position. It then queues downloads and restores the engine zoom. Base layers
   * with nothing found get a placeholder grid.
   */
  private void drawTile(Canvas canvas, Rect pos, int layer, Point pp)
  {
	Bitmap tileBitmap = mMapEngine.getTileBitmap(pp, layer);
	if (tileBitmap == null) {
		mMapEngine.removeTile(pp, layer);
	    // search for a broader tile
	    Point dPP = new Point(pp);
	    int z = mMapEngine.getMapZoom();
	    int d = 1;
	    // The engine zoom and dPP change together on each step, so dPP always addresses the
	    // coarser tile that covers pp.
	    do {
	        d *= 2;
	        mMapEngine.mapZoomOut();
	        mMapEngine.mapPpZoomOut(dPP);
	        tileBitmap = mMapEngine.getTileBitmap(dPP, layer);
	    } while (tileBitmap == null && d < 16);

	    int z1 = 0;
	    if (tileBitmap != null) {
	        Rect rc = new Rect(0, 0, tileBitmap.getWidth() / d, tileBitmap.getHeight() / d);
	        Point pp2 = mMapEngine.getSubTile(z, pp);
	        rc.offset(pp2.x * (tileBitmap.getWidth() / d), pp2.y * (tileBitmap.getHeight() / d));
	        canvas.drawBitmap(tileBitmap, rc, pos, tilePaint);
	        // Records the zoom at which the fallback tile was found; it stays 0 when none was
	        // found.
	        z1 = mMapEngine.getMapZoom();
	    }
	    
	    // When the view zoom is above the deepest level the layer offers, the tile at that deepest
	    // level is also queued, unless the fallback already came from that level or deeper.
	    if (z > mMapEngine.getMaxAvailZoom(layer) && z1 < mMapEngine.getMaxAvailZoom(layer)) {
	    	mMapEngine.setMapZoom(mMapEngine.getMaxAvailZoom(layer));
	    	if (mMapEngine.isAvailable(layer)) {
	    		FileDownloadService.getInstance().setListener(this);
	    		if (MapConfig.getInstance().isFilesystem()) {
	        		FileDownloadService.getInstance().add(new FileDownloadRequest(mMapEngine.getTileURL(pp, layer), mMapEngine.getTileFile(pp, layer)));
	    		}
	    		if (MapConfig.getInstance().isDatabase()) {
	    			// Database requests carry tile x, y, zoom and the engine instead of a target
	    			// file.
	    			FileDownloadService.getInstance().add(new FileDownloadRequest(mMapEngine.getTileURL(pp, layer), mMapEngine.getX(pp), mMapEngine.getY(pp), 
		    			mMapEngine.getMaxAvailZoom(layer), mMapEngine.getSs(layer), mMapEngine));
	    		}
	    	}
	    }
	    // The engine zoom is shared by all later tiles and by coordinate conversions, so it must
	    // be back at z before returning.
	    mMapEngine.setMapZoom(z);
	    
	    // The missing tile at the current zoom is always queued when the layer is available; the
	    // download listener then triggers a redraw.
	    if (mMapEngine.isAvailable(layer)) {
	    	FileDownloadService.getInstance().setListener(this);
	    	if (MapConfig.getInstance().isFilesystem()) {
	    		FileDownloadService.getInstance().add(new FileDownloadRequest(mMapEngine.getTileURL(pp, layer), mMapEngine.getTileFile(pp, layer)));
	    	}
	    	if (MapConfig.getInstance().isDatabase()) {
	    		FileDownloadService.getInstance().add(new FileDownloadRequest(mMapEngine.getTileURL(pp, layer), mMapEngine.getX(pp), mMapEngine.getY(pp), 
	    			mMapEngine.getMapZoom(), mMapEngine.getSs(layer), mMapEngine));
	    	}
	    }

	    // Overlays (LAYER_OVERLAY and up) stay transparent when missing; only base layers get the
	    // placeholder grid.
	    if (tileBitmap == null && layer < MapConfig.LAYER_OVERLAY) {
	        // no tile, draw the raster
	        Paint paint = new Paint();
	        // Tile background follows the theme: white in light mode, black otherwise.
	        if (PreferenceHelper.getInstance().isLightTheme()) {
	        	paint.setColor(Color.WHITE);
	        } else {
	        	paint.setColor(Color.BLACK);
	        }
	        paint.setStyle(Paint.Style.FILL);
	        canvas.drawRect(pos, paint);
	        
	        if (PreferenceHelper.getInstance().isLightTheme()) {
	        	paint.setColor(Color.LTGRAY);
	        } else {
	        	paint.setColor(Color.DKGRAY);
	        }
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(2);
	        
	        // Sixteen small crosses on a 4x4 grid at 32, 96, 160 and 224 px inside the tile, each
	        // arm reaching 4 px from the centre.
	        for (int x = 32; x < 256; x += 64) {
	            for (int y = 32; y < 256; y += 64) {
	                canvas.drawLine(pos.left + x - 4, pos.top + y, pos.left + x + 4, pos.top + y, paint);
	                canvas.drawLine(pos.left + x, pos.top + y - 4, pos.left + x, pos.top + y + 4, paint);
	            }
	        }
	    }
	} else {
		canvas.drawBitmap(tileBitmap, pos.left, pos.top, tilePaint);
	}
  }
  
  /**
   * Returns true only when the point passed the filters and lies inside viewRect, so the caller's
   * count reflects visible points.
   */
  private boolean drawGeoPoint(Canvas canvas, GeoPoint p)
  {
	  // Final-stage waypoints are skipped when move-to-final is on, unless ad hoc mode or the ad
	  // hoc preference is active.
	  if (mMoveFinal && p instanceof Waypoint && p.type.startsWith("Final") && !isAdhoc && !PreferenceHelper.getInstance().getMapShowAdHoc()) return false;
	  if (p instanceof Waypoint && ((Waypoint)p).visited && !PreferenceHelper.getInstance().getMapShowVisWpts()) return false;
	  Point pp = mMapEngine.WGSToInternal(p.getLat(), p.getLon());
	  Point ppx = mMapEngine.InternalToPixel(pp);
	  ppx.offset(mOffset.x, mOffset.y);
	  // Points outside viewRect are not drawn and not counted.
	  if (!viewRect.contains(ppx.x, ppx.y)) return false;
	  
	  // Occupancy circle of 161 m around physical points in balloon mode, drawn with integer
	  // arithmetic: 80 px per 100 m gives 12880/100 = 128 px. A zero scale is skipped to avoid
	  // division by zero.
	  if (PreferenceHelper.getInstance().getMapOccup() && !mMapEngine.useSmallPoint() && p.isPhysical()) {
		  Pair<Integer, Integer> scale = mMapEngine.getScale();
		  if (scale.first != 0) {
			  float acc = 161 * scale.second / scale.first;
			  canvas.drawCircle(ppx.x, ppx.y, acc, gpcFillPaint);
			  canvas.drawCircle(ppx.x, ppx.y, acc, gpcStrokePaint);
		  }
	  }

	  // Compact mode draws a 5 px dot in the type colour with a frame on a 7 px white disc.
	  if (mMapEngine.useSmallPoint()) {
		  cachePaint.setColor(p.getTypeColor());
		  canvas.drawCircle(ppx.x, ppx.y, 7, scaleBgPaintW);
		  canvas.drawCircle(ppx.x, ppx.y, 5, cachePaint);
		  canvas.drawCircle(ppx.x, ppx.y, 5, scaleFrmPaint);
	  } else {
        // inScaled false and equal densities keep the decoded bitmaps at resource pixel size.
        // Bitmaps are decoded again on every call.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inDensity = screenDensity;
        opts.inScreenDensity = screenDensity;
        opts.inTargetDensity = screenDensity;
		  Bitmap baloon;
		  // Balloon choice by precedence: found or own first, then disabled, archived, final of
		  // non-simple type, and the plain balloon last.
		  if (p.isFound() || p.isOwn()) {
			  baloon = BitmapFactory.decodeResource(getResources(), R.drawable.baloon_fnd_own, opts);
		  } else if (p.status == GeoPoint.CS_DISABLED) {
			  baloon = BitmapFactory.decodeResource(getResources(), R.drawable.baloon_disabled, opts);
		  } else if (p.status == GeoPoint.CS_ARCHIVED) {				  
			  baloon = BitmapFactory.decodeResource(getResources(), R.drawable.baloon_archived, opts);
		  } else if (p.hasFinalOfNonSimpleType()) {
			  baloon = BitmapFactory.decodeResource(getResources(), R.drawable.baloon_final, opts);
		  } else {
			  baloon = BitmapFactory.decodeResource(getResources(), R.drawable.baloon, opts);
		  }

        if (p.marker != 0) {
            markerPaint.setColor(p.marker);
            markerPaint.setShadowLayer(6, 0, 0, p.marker);
            // The marker halo is centred on the round head of the balloon: y is the point minus
            // the balloon height plus half its width.
            canvas.drawCircle(ppx.x, ppx.y - baloon.getHeight() + baloon.getWidth() / 2, baloon.getWidth() / 2 + 1, markerPaint);
        }
		  // The balloon is anchored by its bottom centre on the point.
		  canvas.drawBitmap(baloon, ppx.x - baloon.getWidth() / 2, ppx.y - baloon.getHeight(), tilePaint);
		  Bitmap type = BitmapFactory.decodeResource(getResources(), p.getIcon(), opts);
		  // The type icon is centred horizontally and inset equally from the top of the balloon
		  // head.
		  canvas.drawBitmap(type, ppx.x - type.getWidth() / 2, ppx.y - baloon.getHeight() + (baloon.getWidth() - type.getWidth()) / 2, tilePaint);

        if (p instanceof Waypoint && ((Waypoint)p).visited) {
            Bitmap visited = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wpt_visited, opts);
            // The visited badge is drawn at the same spot, over the type icon.
            canvas.drawBitmap(visited, ppx.x - type.getWidth() / 2, ppx.y - baloon.getHeight() + (baloon.getWidth() - type.getWidth()) / 2, tilePaint);
        }
	  }

	  if (mShowLabels && mMapEngine.drawCacheName()) {
		  String n = p.name;
		  if (p instanceof Waypoint) {
			  // Waypoint labels read "[name]parent" and are cut to 21 characters plus "..." when
			  // longer than 25. Cache names are cut to 16 plus "..." when longer than 20, so a
			  // 30-character cache name becomes 19 characters.
			  n = "["+p.name+"]" + ((Waypoint)p).parentName;
			  if (n.length() > 25) n = n.substring(0, 21) + "...";
		  } else {
			  if (n.length() > 20) n = n.substring(0, 16) + "...";
		  }
		  float w = labelPaint.measureText(n) / 2;
		  float h = labelPaint.getTextSize() / 2 + 1;
		  // The label box is centred 12 px below the point and sized from the measured text width
		  // and text size.
		  canvas.drawRect(ppx.x - w, ppx.y + 12 - h, ppx.x + w, ppx.y + 12 + h, labelBgPaint);
		  canvas.drawText(n, ppx.x, ppx.y + 12 + 5, labelPaint);
	  }
	  
	  return true;
  }

  /**
   * Joins consecutive track-log fixes; the first fix draws a zero-length segment. Any exception
   * ends track drawing for this frame.
   */
  private void drawTrack(Canvas canvas) {
	  if (PreferenceHelper.getInstance().getMapDispTrack()) {
          try {
              Point pp = null;
              for (Location l : LocationService.getTrackLog()) {
                  Point pp1 = mMapEngine.WGSToInternal(l.getLatitude(), l.getLongitude());
                  pp1 = mMapEngine.InternalToPixel(pp1);
                  pp1.offset(mOffset.x, mOffset.y);
                  if (pp == null) {
                      pp = pp1;
                  }
                  canvas.drawLine(pp.x, pp.y, pp1.x, pp1.y, trackPaint);
                  pp = pp1;
              }
          } catch (Exception e) {
              // nothing
          }
	  }
  }

  public boolean onTouch(View v, MotionEvent event) {
	float scaleFactor = PreferenceHelper.getInstance().getMapScaleFactor();
	if (mfMv != null) {
		try {
			// Mapsforge gets every event first, so its own pan and zoom stay in step with this
			// view.
			mfMv.onTouchEvent( event );
		} catch (Exception e) {}
	}
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	// Copied because the framework reuses the event object after this call.
        	lastPoint = MotionEvent.obtain(event);
          	mode = DOWN;
        	// A new touch cancels any running or pending point read and starts the 400 ms
        	// long-press timer.
        	if (mReadGpTask != null) {
       		  mReadGpTask.cancel(true);
       		  mReadGpTask = null;
          	}
          	mHandler.removeCallbacks(mReadGpTaskStarter);
        	mHandler.removeCallbacks(mLongTouchTask);
			mHandler.postDelayed(mLongTouchTask, 400);
        	return true;
        case MotionEvent.ACTION_POINTER_DOWN:
          	// Only fingers more than 10 px apart start a zoom, which keeps the ratio away from
          	// division by a tiny distance.
          	oldDist = spacing(event);
            if (oldDist > 10f) {
            	mode = ZOOM;
        		mHandler.removeCallbacks(mLongTouchTask);
            }
        	return false;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        	mHandler.removeCallbacks(mLongTouchTask);
        	if (mode == DOWN) {
        		long now = System.currentTimeMillis();
         		// Two taps within the double-tap timeout zoom in. lastTapTime is overwritten with
         		// now right after being zeroed, so a third quick tap zooms in again.
         		if (lastTapTime > now - doubleTapTimeout) {
        			zoomIn();
         			lastTapTime = 0;
         		}
         		lastTapTime = now;
        	} else if (mode == DRAG) {
              if (lastPoint != null) {
                  // A drag is committed only after at least 10 px on either axis. The engine
                  // center moves by the finger delta in map pixels, and following the location is
                  // turned off and reported.
                  if (Math.abs(mTmpOffset.x) >= 10 || Math.abs(mTmpOffset.y) >= 10) {
                      mTmpOffset.set(0, 0);
                      mMapEngine.dragCenter((int)((lastPoint.getX() - event.getX()) / scaleFactor), (int)((lastPoint.getY() - event.getY()) / scaleFactor));
                      updateBg = true;
                      mMovingMap = false;
                      PreferenceHelper.getInstance().setMovingMap(mMovingMap);
                      if (mEventListener != null) {
                    	  mEventListener.onMapEvent(MapViewEventListener.MOVING_MAP, mMovingMap);
                      }
                      invalidate();
                      readCaches();
                  }
                  mTmpOffset.set(0, 0);
              }
        	} else if (mode == ZOOM) {
              if (newDist > 10f) {
            	// Ratio thresholds: above 3 zooms in twice, above 1.5 once, below 0.7 out once,
            	// below 0.3 out twice. Example: fingers going from 100 to 200 px apart give 2.0
            	// and one zoomIn.
            	float scale = newDist / oldDist;
            	if (scale > 3) zoomIn();
            	if (scale > 1.5) zoomIn();
            	if (scale < 0.7) zoomOut();
            	if (scale < 0.3) zoomOut();
                mTmpOffset.set(0, 0);
                mTmpZoom = 0;
              }
        	}
        	if (mfMv != null) {
        		IMapViewPosition mapViewPosition = mfMv.getModel().mapViewPosition;
        		// Pushes any zoom change made here back to mapsforge, whose zoom otherwise
        		// overrides the engine at the next draw.
        		if (mapViewPosition.getZoomLevel() != mMapEngine.getMapZoom()) {
        			mapViewPosition.setZoomLevel((byte)mMapEngine.getMapZoom());
        		}
        	}
          	mode = IDLE;
          	try {
          		// Frees the copy made at ACTION_DOWN; any failure from an already recycled event
          		// is ignored.
          		if (lastPoint != null) lastPoint.recycle();
          	} catch (Exception e) {}
          	return true;
        case MotionEvent.ACTION_MOVE:
          if (mode == ZOOM) {
      		newDist = spacing(event);
      		if (newDist > 10f) {
      			// Live pinch preview: only the background blit is scaled until the finger lifts.
      			mTmpZoom = newDist / oldDist;
      			invalidate();
      		}
		} else if (mode == DOWN || mode == DRAG) {
      		if (lastPoint == null) return true;
      		mTmpOffset.set((int) ((event.getX() - lastPoint.getX()) / scaleFactor), (int) ((event.getY() - lastPoint.getY()) / scaleFactor));
      		// Movement under 20 px is still treated as a tap; beyond it the long press is
      		// cancelled and the background follows the finger.
      		if (Math.abs(mTmpOffset.x) >= 20 || Math.abs(mTmpOffset.y) >= 20) {
      			invalidate();
      			if (mode == DOWN) mHandler.removeCallbacks(mLongTouchTask);
      			mode = DRAG;
      		}
      	}
      	return true;
    }
    return false;
  }
  
  /**
   * Does nothing while caches are hidden. It starts the background read and reopens the map
   * database only when no tile download is running.
   */
  private final Runnable mReadGpTaskStarter = new Runnable() {
		public void run() {
	  		if (!mShowCaches) return;
	  		if (viewRect == null) {
	  			readCaches();
	  		} else {
	  			mReadGpTask = new ReadGpTask();
	  			mReadGpTask.execute();
	    		if (!FileDownloadService.getInstance().isRunning()) {
		    		closeMap();
		    		openMap();
	    		}
	  		}
		}
	};
	
	/**
	 * Queries caches and waypoints around the engine center into private lists on a worker thread.
	 * Only onPostExecute, on the UI thread, replaces mGPoints, so a cancelled run leaves the shown
	 * points unchanged.
	 */
	private class ReadGpTask extends AsyncTask<Void, Void, Void> {
		private final List<GeoPoint> mTmpGPoints = new ArrayList<GeoPoint>();
	  	private final List<Waypoint> mTmpWpts  = new ArrayList<Waypoint>();
	  	private final boolean readDatabase = true;
	  	private GgDbAdapter db = null;
	  	private int cachesLeft = 0;
	  	private int currentCount = 0, maxCount = 0;
		
		@Override
		protected void onPreExecute()
		{
			if (mEventListener != null) {
				mEventListener.onMapEvent(MapViewEventListener.PROGRESS_VISIBLE, true);
			}
		}
		
		@Override
		protected Void doInBackground(Void... unused)
		{
			if (!mShowCaches) {
				return null;
			}
			// A zero scale would break the radius division below, so the run ends with no new
			// points.
			Pair<Integer, Integer> scale = mMapEngine.getScale();
			if (scale.first == 0 || scale.second == 0) return null;
		
			if (mFilter == null) {
				mFilter = new CacheFilter();
				mFilter.loadFromPreferences(getContext());
			}
			mFilter.mLatitude = mMapEngine.getCenterLat();
			mFilter.mLongitude = mMapEngine.getCenterLon();
			// Radius in km is half the longer viewRect side converted to metres. Example: a
			// 720x1280 viewRect at 80 px per 100 m gives 1280/80 = 16, times 100 = 1600, over 2 =
			// 800 m, so 0.8 km.
			mFilter.mDistance = Math.max(viewRect.height(), viewRect.width()) / scale.second * scale.first / 2.0 / 1000.0;
			mFilter.mMaxCaches = 2000;
			mFilter.mFuzzyLimit = false;

			if (mFilterFI == null) {
				mFilterFI = new CacheFilter();
				mFilterFI.loadFromPreferences(getContext());
			}
			mFilterFI.mLatitude = mMapEngine.getCenterLat();
			mFilterFI.mLongitude = mMapEngine.getCenterLon();
			mFilterFI.mDistance = Math.max(viewRect.height(), viewRect.width()) / scale.second * scale.first / 2.0 / 1000.0;
			mFilterFI.mMaxCaches = 2000;
			mFilterFI.mFuzzyLimit = false;
			// This copy matches only the first waypoint type, which the final-location step below
			// relies on.
			Arrays.fill(mFilterFI.mWptType, false);
			mFilterFI.mWptType[0] = true;

			db = GgDbAdapter.getInstance(true);
			// When the database cannot be opened, the run ends and the previous points are kept.
			if (db.open() == null) return null;
			try {
				Cursor cursor = db.searchByFilter(mFilter);
				if (cursor != null && cursor.moveToFirst()) {
					mTmpGPoints.clear();
					do {
						GeoCache c = new GeoCache(cursor);
						// Final information is loaded when the filter needs it or when balloons
						// are drawn, because the balloon choice in drawGeoPoint checks it.
						if ((mFilter.mMustHaveFinal || !mMapEngine.useSmallPoint()) && readDatabase) db.testFinal(c);
						// Keeps a cache when its final requirement is met and, in "excl" tag mode,
						// when it lacks the excluded tag. Its marker colour comes from the "star"
						// tag.
						if ((!mFilter.mMustHaveFinal || c.hasFinal()) && ((!CacheFilter.getUseTags(context).equals("excl") || !c.hasTag(CacheFilter.getTagCategory(context), CacheFilter.getTagValue(context), db)))) {
							String color = c.getTag("star", db);
							c.marker = c.getMarkerColor(color);
							mTmpGPoints.add(c);
						}
					} while (cursor.moveToNext() && !isCancelled());
				}
				cursor.close();

				// Waypoint mode: NONE shows none, SEL the current cache's only, and NFND those of
				// caches not found. The filter fields changed here are restored after the query.
				int waypointMode = PreferenceHelper.getInstance().getMapWpts();
				// add waypoints
				if (!isCancelled() && !mMapEngine.useSmallPoint() && waypointMode != PreferenceHelper.MAP_WPT_NONE) {
					String oldCode = mFilter.mCode;
					int oldCFound = mFilter.mCFound;
					if (waypointMode == PreferenceHelper.MAP_WPT_SEL) mFilter.mCode = GlobalDataManager.getInstance().getCurrentCache().code;
					if (waypointMode == PreferenceHelper.MAP_WPT_NFND) mFilter.mCFound = CacheFilter.CF_NOT_FOUND;
					// With the SEL mode the query is limited to the current cache's code.
					Cursor wc = db.searchWptByFilter(mFilter, waypointMode == PreferenceHelper.MAP_WPT_SEL);
					if (wc.moveToFirst()) {
						do {
							Waypoint wp = new Waypoint(wc);
							if (!CacheFilter.getUseTags(context).equals("excl") || !wp.hasTag(CacheFilter.getTagCategory(context), CacheFilter.getTagValue(context), db)) {
								mTmpGPoints.add(wp);
							}
						} while (wc.moveToNext() && !isCancelled());
					}
					mFilter.mCode = oldCode;
					mFilter.mCFound = oldCFound;
					wc.close();
				}
				
				// include "final locations" from visible caches in logged waypoints list
				if (!isCancelled() && !mMapEngine.useSmallPoint() && mMoveFinal) {
					mTmpWpts.clear();
					String oldCode = mFilterFI.mCode;
					Cursor wc = db.searchWptByFilter(mFilterFI, false);
					if (wc.moveToFirst()) {
						do {
							Waypoint wp = new Waypoint(wc);
							if (!CacheFilter.getUseTags(context).equals("excl") || !wp.hasTag(CacheFilter.getTagCategory(context), CacheFilter.getTagValue(context), db)) {
								mTmpWpts.add(wp);
							}
						} while (wc.moveToNext() && !isCancelled());
					}
					wc.close();
					// For each final waypoint whose code is not already listed, the cache with
					// that code is queried with mDistance 0, so it is added even if it lies
					// outside the view radius.
					for (Waypoint wp : mTmpWpts) {
						// skip this waypoint if an identical point is already visible
						boolean wptExists = false;
						for (GeoPoint p : mTmpGPoints) {
							if (p.code.equals(wp.code)) wptExists = true;
						}
						if (!wptExists) {
							mFilterFI.mCode = wp.code;
							mFilterFI.mPreferCode = false;
							mFilterFI.mDistance = 0;
							Cursor cc = db.searchByFilter(mFilterFI);
							if (cc != null && cc.moveToFirst()) {
								do {
									GeoCache c = new GeoCache(cc);
									if ((mFilter.mMustHaveFinal || !mMapEngine.useSmallPoint()) && readDatabase) db.testFinal(c);
									if ((!mFilter.mMustHaveFinal || c.hasFinal()) && ((!CacheFilter.getUseTags(context).equals("excl") || !c.hasTag(CacheFilter.getTagCategory(context), CacheFilter.getTagValue(context), db)))) {
										mTmpGPoints.add(c);
									}
								} while (cc.moveToNext() && !isCancelled());
							}
							cc.close();
						}
					}
					// Only mCode is put back. mDistance is set again at the start of every run,
					// while mPreferCode stays false.
					mFilterFI.mCode = oldCode;
				}
			}
			catch (Exception ex) {
				Log.e("GcNearest", "SQL Error", ex);
			}
			db.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
			if (mEventListener != null) {
				mEventListener.onMapEvent(MapViewEventListener.PROGRESS_VISIBLE, false);
			}
			mReadGpTaskCanCancel = true;
			mReadGpTask = null;
			// The task's list becomes the drawn list. readFinished and updateBg make the next draw
			// show it.
			mGPoints = mTmpGPoints;
			readFinished = true;
			updateBg = true;
			postInvalidate();
		}
		
		@Override
		protected void onCancelled()
		{
			if (mEventListener != null) {
				mEventListener.onMapEvent(MapViewEventListener.PROGRESS_VISIBLE, false);
			}
			// Re-allows cancellation, so a later readCaches can cancel and reschedule again.
			mReadGpTaskCanCancel = true;
			super.onCancelled();
		}
	}
	
	/**
	 * Fires 400 ms after ACTION_DOWN unless a move or second finger cancelled it. Setting mode to
	 * IDLE keeps the finger-up from counting as a tap or a drag.
	 */
	private final Runnable mLongTouchTask = new Runnable() {
		public void run() {
			if (getVisibility() == View.VISIBLE) {
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(50);
				mode = IDLE;
				createNearestContextMenu(lastPoint);
			}
		}
	};
	
	private boolean isAdhoc=false;
	/**
	 * The first menu entry is the touched spot itself, converted back to WGS with distance -1. The
	 * other entries are up to 10 loaded points, sorted by ascending distance in metres from the
	 * touch.
	 */
	private void createNearestContextMenu(MotionEvent event)
	{
		if (mEventListener == null) return;
		
		float scaleFactor = PreferenceHelper.getInstance().getMapScaleFactor();
		Pair<Integer, Integer> scale = mMapEngine.getScale();
		List<Pair<Float, GeoPoint>> points = new LinkedList<Pair<Float,GeoPoint>>();
        // The touch is converted to map pixels and then to engine pixels by removing mOffset, the
        // reverse of the draw transform.
        Point pp = new Point((int)(event.getX() / scaleFactor), (int)(event.getY() / scaleFactor));
        pp.offset(-mOffset.x, -mOffset.y);
        Point pp1 = mMapEngine.PixelToInternal(pp);
        GeoPoint touchPoint = mMapEngine.InternalToWGS(pp1);
        try {
	        for (GeoPoint p : mGPoints) {
	        	Point pp2 = mMapEngine.WGSToInternal(p.getLat(), p.getLon());
	        	Point point2 = mMapEngine.InternalToPixel(pp2);
	        	point2.offset(mOffset.x, mOffset.y);
	        	float distance = (float) Math.sqrt((float)Math.pow(point2.x - event.getX() / scaleFactor, 2) + (float)Math.pow(point2.y - event.getY() / scaleFactor, 2));
	        	// Pixel distance converted to metres: 40 px at 80 px per 100 m gives 50 m.
	        	distance = distance * scale.first / scale.second;
	        	if (points.size() == 0) {
	        		points.add(new Pair<Float, GeoPoint>(distance, p));
	        		continue;
	        	} else {
	        		// idx is the first position holding a larger distance, so equal distances keep
	        		// their arrival order. After the insert the list is trimmed back to 10.
	        		int idx = 0;
	        		for (Pair<Float, GeoPoint> pair : points) {
	        			if (distance < pair.first) {
	        				break;
	        			}
	        			idx++;
	        		}
	        		if (idx > -1) {
	        			points.add(idx, new Pair<Float, GeoPoint>(distance, p));
	        			while (points.size() > 10) points.remove(10);
	        		} else {
	        			if (points.size() < 10) {
	        				points.add(new Pair<Float, GeoPoint>(distance, p));
	        			}
	        		}
	        	}
	        }
        } catch (Exception e) {}
        
        List<NearestContextMenuItem> items = new ArrayList<NearestContextMenuItem>();
        Resources resources = getResources();
        items.add(new NearestContextMenuItem(resources, touchPoint, -1));
        
        for (Pair<Float, GeoPoint> p : points) {
    		items.add(new NearestContextMenuItem(resources, p.second, p.first));
        }
        
        mEventListener.onMapEvent(MapViewEventListener.CONTEXT_MENU, items);
	}
	
	/**
	 * Distance between the first two pointers; (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return (float)Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Zooming in persists the new zoom and always enables zoom-out. Points are re-read only when
	 * none are loaded or move-to-final is on; otherwise the points read at the lower zoom, queried
	 * for a larger radius, are reused.
	 */
	public void zoomIn()
	{
		mMapEngine.mapZoomIn();
		PreferenceHelper.getInstance().setMapZoom(mMapEngine.getMapZoom());
		if (mEventListener != null) {
			mEventListener.onMapEvent(MapViewEventListener.ZOOM_OUT_ENABLED, true);
			mEventListener.onMapEvent(MapViewEventListener.ZOOM_IN_ENABLED, mMapEngine.getMapZoom() < mMapEngine.getMaxZoom());
		}
		updateBg = true;
		invalidate();
		if (mGPoints.size() == 0 || mMoveFinal) readCaches();
		else {
			readFinished = true;
		}
	}
	
	/**
	 * Zooming out always re-reads, because the visible area grows beyond the last query radius.
	 */
	public void zoomOut()
	{
		mMapEngine.mapZoomOut();
		PreferenceHelper.getInstance().setMapZoom(mMapEngine.getMapZoom());
		if (mEventListener != null) {
			mEventListener.onMapEvent(MapViewEventListener.ZOOM_IN_ENABLED, true);
			mEventListener.onMapEvent(MapViewEventListener.ZOOM_OUT_ENABLED, mMapEngine.getMapZoom() > mMapEngine.getMinZoom());
		}
		updateBg = true;
		invalidate();
		readCaches();
	}
	
	public void setShowCaches(boolean showgc) {
		mShowCaches = showgc;
		PreferenceHelper.getInstance().setMapCaches(showgc);
		// Hiding caches clears the list at once; showing them schedules a read.
		if (showgc) readCaches();
		else mGPoints.clear();
		updateBg = true;
		invalidate();
	}
	
	public void setShowLabels(boolean showl) {
		mShowLabels = showl;
		PreferenceHelper.getInstance().setMapLabels(showl);
		updateBg = true;
		invalidate();
	}
	
	/**
	 * The next read rebuilds both filters from preferences.
	 */
	public void resetFilter() {
		mFilter = null;
		mFilterFI = null;
		readCaches();
	}

	public void changeLayer() {
		mMapEngine.changeLayer(context);
		updateBg = true;
		mMapEngine.emptyBuffer();
		// The new layer can have a different zoom range, so the zoom is clamped again and the
		// buttons updated.
		adjustZoom();
		if (zoomAdjusted && mEventListener != null) {
			mEventListener.onMapEvent(MapViewEventListener.ZOOM_IN_ENABLED, mMapEngine.getMapZoom() < mMapEngine.getMaxZoom());
			mEventListener.onMapEvent(MapViewEventListener.ZOOM_OUT_ENABLED, mMapEngine.getMapZoom() > mMapEngine.getMinZoom());
 		}
		invalidate();
	}
	
	/**
	 * Closes the current engine, takes whatever engine MapConfig now provides, opens it and
	 * reloads the track colour preference.
	 */
	public void resetMap() {
		mMapEngine.closeMap();
		mMapEngine = null;
		mMapEngine = MapConfig.getInstance().getMapEngine();
		mMapEngine.openMap();
		updateBg = true;
		trackPaint.setColor(PreferenceHelper.getInstance().getColor("pref_map_tcol"));
		invalidate();
	}
	
	public void refreshMap() {
		mode = REFRESH;
		updateBg = true;
		// postInvalidate allows this to be called from any thread.
		postInvalidate();
	}
	
	// GPX-Export
	public void exportGPX(String path, boolean readDatabase) 
	{
		gpxFile = path;
		gpxFile.endsWith(".gpx");
		// Runs the export on a worker thread with the database-read flag passed through.
		new ExportGpx().execute(readDatabase);
	}
	
	/**
	 * Shows a horizontal progress dialog and exports the currently loaded points to gpxFile. The
	 * dialog maximum is the number of GeoCache entries, and CacheExportGPX reports progress
	 * through onGPXProgress, which forwards messages to the UI thread.
	 */
	private class ExportGpx extends AsyncTask<Boolean, String, Void> implements CacheExportGPX.ProgressListener {
		private ProgressDialog progressDialog;
		private File gpxf;
		
		@Override
		protected void onPreExecute()
		{
			gpxf = new File(gpxFile);
			// Parent directories are created only when the target file does not exist yet.
			if (!gpxf.exists()) {
				File dir = gpxf.getParentFile();
				dir.mkdirs();
			}

			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The message view is widened to at most 480 px, or the screen width minus 20, with
			// two lines for longer progress text.
			int maxWidth = Math.min(metrics.widthPixels - 20, 480);

			progressDialog = new ProgressDialog(getContext());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getContext().getString(R.string.dlg_saving));
			progressDialog.setCancelable(true);
			progressDialog.show();
			TextView tv = (TextView) progressDialog.getWindow().findViewById(android.R.id.message);
			tv.setLines(2);
			tv.setWidth(maxWidth);
		}
		@Override
		protected Void doInBackground(Boolean... params)
		{
			// generate GPX file
			int total = 0;
			if (mGPoints == null) return null;
			for (GeoPoint p : mGPoints) {
				if (!(p instanceof GeoCache)) continue;
				++total;
			}
			// Nothing is exported when no GeoCache entry is loaded.
			if (total > 0) {
				boolean readDatabase = params[0];
				progressDialog.setMax(total);
				CacheExportGPX.exportList(mGPoints, gpxf, readDatabase, this);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... msg)
		{
			super.onProgressUpdate(msg);
			if (msg.length > 0) {
				progressDialog.setMessage(msg[0]);
			}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			try {
				// Dismiss failures are ignored, for example when the dialog's window is already
				// gone.
				progressDialog.dismiss();
			} catch (Exception e) {}
		}

		@Override
		public void onGPXProgress(String msg, boolean incrementCount)
		{
			// Only callbacks that report a finished item advance the bar; every message is
			// published.
			if (incrementCount) progressDialog.incrementProgressBy(1);
			publishProgress(msg);
		}
	}
	
	@Override
	public void onFileDownloadFinished(String url, boolean succeeded)
	{
		// Any finished download, successful or not, forces a background rebuild; postInvalidate is
		// used because it can be called from any thread.
		updateBg = true;
		postInvalidate();
	}

	/**
	 * Builds an HTML summary from the MapConfig center and zoom, not from the engine: the
	 * coordinates, internal coordinates divided by 1000, zoom, scale factor, and pointCount
	 * substituted for "#".
	 */
	public String getInfo() {
		String desc = MapConfig.getInstance().getMapDescription(false);
		String labpos = getResources().getString(R.string.a_pos_map);
		String lat = FormatUtils.formatLatH(MapConfig.getInstance().getCenterLat());
		String lon = FormatUtils.formatLonH(MapConfig.getInstance().getCenterLon());
		Point centerPp = mMapEngine.WGSToInternal(MapConfig.getInstance().getCenterLat(), MapConfig.getInstance().getCenterLon());
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"><style>body {background: black; color: white; font-size:10pt; }</style></head><body><table width=\"100%\"><tr><td width=\"50%\" colspan=2>"+desc+"</td></tr><tr><td>"+labpos+"</td><td>" + lat + "<br/>" + lon + "</td></tr><tr><td>"+getResources().getString(R.string.map_int_coord)+"</td><td>x = " + centerPp.x/1000 + "<br/>y = " + centerPp.y/1000 + "</td></tr><tr><td>Zoom</td><td>z = " + MapConfig.getInstance().getZoom() + "</td></tr><tr><td>"+getResources().getString(R.string.pref_map_scaleF)+"</td><td>" + PreferenceHelper.getInstance().getMapScaleFactor() + "</td></tr><tr><td width=\"50%\" colspan=2>"+getResources().getString(R.string.map_pt_count).replace("#", Integer.toString(pointCount))+"</td></tr></body></html>";
	}
	
	public boolean isMovingMap() {
		return mMovingMap;
	}

	/**
	 * Bearing, location and the ad hoc flag take effect on the next draw; these setters do not
	 * invalidate.
	 */
	public void setBearing(float bearing) {
		 mBearing = bearing;	
	}

	public void setIsAdhoc(boolean isAdhoc) {
		this.isAdhoc=isAdhoc;
		
	}

	public void setLocation(Location lastLocation) {
		mLocation=lastLocation;
		
	}

	public void setMovingMap(boolean movingMap) {
		mMovingMap=movingMap;
	}
}
