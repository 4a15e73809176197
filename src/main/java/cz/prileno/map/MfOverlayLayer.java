/*
 * Draws the app's own overlay above the base map tiles. It shows the recorded track, a line from
 * the current fix to the navigation target, an accuracy circle with a position arrow, a polyline
 * through the current cache's waypoints with a distance label, and a marker for each geo point.
 * Child layers live in objects and markers in gPoints, and draw paints objects first and markers
 * last, so markers sit on top. setGPoints rebuilds the markers, nav line and waypoint cluster,
 * while setLocation and setBearing update position-dependent parts in place. Rebuilds and drawing
 * both take this object's monitor.
 */
package cz.prileno.map;

import android.content.Context;
import android.location.Location;

import cz.prileno.R;
import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.Waypoint;
import cz.prileno.service.LocationService;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.MapViewPosition;

public class MfOverlayLayer extends Layer {

    /**
     * Extra width added on each side of a line by its white background stroke, so each coloured
     * line gets a white edge this wide before scaling.
     */
    private final int BG_LINE_WIDTH = 2;
    private final int NAV_LINE_WIDTH = 3;
    private final int TRACK_WIDTH = 5;
    private final int WPT_CLUSTER_LINE_WIDTH = 5;

    /**
     * Child layers are drawn in list order, so each white background polyline is added just before
     * its coloured line to lie underneath it.
     */
    private List<Layer> objects = null;
    /**
     * Markers for the geo points; when a navigation target exists, its marker is added first.
     */
    private List<MfGeoPoint> gPoints = null;
    private Polyline track = null;
    private Polyline trackBg = null;
    private Polyline navLine = null;
    private Polyline navLineBg = null;
    private Polyline wptCluster = null;
    private Polyline wptClusterBg = null;
    private MfLabel wptClusterLabel = null;

    private Circle accuracy = null;
    private MfMyPosition myPosArrow = null;
    /**
     * Selects the ad hoc navigation target instead of the normal one; set through setAdhoc, it
     * takes effect the next time setGPoints or addNavLine looks up the target.
     */
    private boolean isAdhoc = false;
    private GeoPoint navTo = null;
    private float bearing = 0f;
    /**
     * Number of markers inside the bounding box of the last draw, recomputed on every draw.
     */
    private int visibleGP = 0;
    private MapViewPosition mapViewPosition = null;
    private boolean showLabels;

    public MfOverlayLayer(MapViewPosition m) {
        super();
        mapViewPosition = m;
        objects = Collections.synchronizedList(new ArrayList<Layer>());
        gPoints = Collections.synchronizedList(new ArrayList<MfGeoPoint>());
        // The call order fixes the draw order: track below the navigation line, and both below the
        // accuracy circle and position arrow.
        addTrack();
        addNavLine();
        addMyPos();

        if (isAdhoc)
            navTo = GlobalDataManager.getInstance().getAdHocNavigateTo();
        else
            navTo = GlobalDataManager.getInstance().getNavigateTo();

        if (navTo != null) {
            // The target gets a marker here so it is shown before the first setGPoints call.
            MfGeoPoint mfNavTo = new MfGeoPoint(navTo, useSmallPoints(), PreferenceHelper.getInstance().getMapOccup());
            gPoints.add(mfNavTo);
        }
    }

    public void setGPoints(List<GeoPoint> g) {
        synchronized (this) {
            // The list is rebuilt from scratch on each call; old markers are recycled before it is
            // emptied.
            for (MfGeoPoint p : gPoints)
                p.recycle();
            gPoints.clear();

            if (isAdhoc)
                navTo = GlobalDataManager.getInstance().getAdHocNavigateTo();
            else
                navTo = GlobalDataManager.getInstance().getNavigateTo();
            if (navTo != null) {
                // addNavLine drops the old line pair and builds a new one toward the target just
                // read.
                addNavLine();
                // The occupancy flag is passed only for full-size markers of physical points; e.g.
                // at zoom 13 useSmallPoints is true, so the flag is false whatever the preference
                // says.
                MfGeoPoint mfNavTo = new MfGeoPoint(navTo, useSmallPoints(), PreferenceHelper.getInstance().getMapOccup() && !useSmallPoints() && navTo.isPhysical());
                gPoints.add(mfNavTo);
            }

            if (g != null) {
                for (GeoPoint p : g) {
                    // Visited waypoints are hidden unless the preference to show them is on.
                    boolean visitedWpt = (p instanceof Waypoint && ((Waypoint) p).visited && !PreferenceHelper.getInstance().getMapShowVisWpts());
                    // Skips nulls and any point equal to the navigation target, which already has
                    // its marker, so it is not drawn twice.
                    if (p != null && !p.equals(navTo) && !visitedWpt)
                        try {
                            // A point whose marker can't be built is skipped and the remaining
                            // points are still added.
                            MfGeoPoint mfPoint = new MfGeoPoint(p, useSmallPoints(), PreferenceHelper.getInstance().getMapOccup() && !useSmallPoints() && p.isPhysical());
                            gPoints.add(mfPoint);
                        } catch (Exception ex) {
                        }
                }
            }
        }

        // Runs after the markers are rebuilt because the cluster is collected from the new
        // gPoints.
        addWptCluster();
        requestRedraw();
    }

    public void setLabels(boolean showLabels) {
        this.showLabels = showLabels;
        requestRedraw();
    }

    public boolean useSmallPoints() {
        // Zoom 13 and below gives small markers; 14 and above gives full-size ones.
        return mapViewPosition.getMapPosition().zoomLevel <= 13;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        synchronized (this) {
            for (Layer layer : objects) {
                // Children get this layer's display model before drawing, since they are drawn
                // through this layer.
                layer.setDisplayModel(displayModel);
                layer.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
            }
            // Reset so the count reflects only this draw.
            visibleGP = 0;
            for (MfGeoPoint point : gPoints) {
                point.setDisplayModel(displayModel);
                // Every marker gets the current bearing, including those outside the box.
                point.setRotation(bearing);
                // Only markers whose position lies in the visible box are drawn and counted.
                if (boundingBox.contains(point.getPosition())) {
                    point.draw(boundingBox, zoomLevel, canvas, topLeftPoint, showLabels);
                    visibleGP++;
                }
            }
        }
    }

    public void setLocation(Location location) {
        // A null fix changes nothing and requests no redraw.
        if (location == null)
            return;

        LatLong locLatLon = new LatLong(location.getLatitude(), location.getLongitude());
        if (accuracy != null) {
            accuracy.setLatLong(locLatLon);
            accuracy.setRadius(location.getAccuracy());
        }
        if (myPosArrow != null) {
            myPosArrow.setLatLong(locLatLon);
        }
        if (navLine != null) {
            // Element 0 of each nav line is the user's position, because addNavLine adds it before
            // the target. Replacing it moves the line's start while its end stays on the target.
            List<LatLong> llCollection = navLine.getLatLongs();
            if (llCollection.size() > 0)
                llCollection.set(0, locLatLon);
        }
        if (navLineBg != null) {
            List<LatLong> llCollection = navLineBg.getLatLongs();
            if (llCollection.size() > 0)
                llCollection.set(0, locLatLon);
        }
        if (trackBg != null) {
            // The track polylines are refilled from the whole track log on each fix rather than
            // extended by one point.
            addTrackPoints(trackBg);
        }
        if (track != null) {
            addTrackPoints(track);
        }

        requestRedraw();
    }

    public void setBearing(float bearing) {
        // Stored for the next draw, where it rotates the markers; no redraw is requested here.
        this.bearing = bearing;

        if (myPosArrow != null) {
            myPosArrow.setBearing(bearing);
        }
    }

    private synchronized void addTrack() {
        // With the track preference off, track and trackBg stay null, so setLocation skips them.
        if (!PreferenceHelper.getInstance().getMapDispTrack())
            return;

        Paint strokeBg = AndroidGraphicFactory.INSTANCE.createPaint();
        strokeBg.setColor(Color.WHITE);
        strokeBg.setStyle(Style.STROKE);
        // The background is two edges wider; e.g. with scale factor 1 it is 5 + 2·2 = 9 against
        // the track's 5, leaving a 2-wide white edge on each side.
        strokeBg.setStrokeWidth((TRACK_WIDTH + BG_LINE_WIDTH * 2) * PreferenceHelper.getInstance().getMapScaleFactor());

        trackBg = new Polyline(strokeBg, AndroidGraphicFactory.INSTANCE, true);
        addTrackPoints(trackBg);
        // Added before the coloured track so it is drawn underneath.
        objects.add(trackBg);

        Paint stroke = AndroidGraphicFactory.INSTANCE.createPaint();
        stroke.setColor(PreferenceHelper.getInstance().getColor("pref_map_tcol"));
        stroke.setStyle(Style.STROKE);
        stroke.setStrokeWidth(TRACK_WIDTH * PreferenceHelper.getInstance().getMapScaleFactor());
        stroke.setStrokeJoin(Join.ROUND);

        track = new Polyline(stroke, AndroidGraphicFactory.INSTANCE, true);
        addTrackPoints(track);
        objects.add(track);
    }

    private synchronized void addTrackPoints(Polyline t) {
        List<LatLong> trackPoints = t.getLatLongs();
        // Clearing first makes repeated calls rebuild the list rather than append duplicate
        // points.
        trackPoints.clear();
        for (Location l : LocationService.getTrackLog()) {
            LatLong ll = new LatLong(l.getLatitude(), l.getLongitude());
            trackPoints.add(ll);
        }
    }

    public synchronized void addNavLine() {
        // The old line pair is removed first so repeated calls never stack lines in objects.
        if (navLine != null)
            objects.remove(navLine);
        if (navLineBg != null)
            objects.remove(navLineBg);

        GeoPoint gPoint = null;
        if (isAdhoc)
            gPoint = GlobalDataManager.getInstance().getAdHocNavigateTo();
        else
            gPoint = GlobalDataManager.getInstance().getNavigateTo();

        Location pos = LocationService.getLocation();

        // A line is built only when there is both a target and a location fix.
        if (gPoint != null && pos != null) {
            Paint strokeBg = AndroidGraphicFactory.INSTANCE.createPaint();
            strokeBg.setColor(Color.WHITE);
            strokeBg.setStyle(Style.STROKE);
            strokeBg.setStrokeWidth((NAV_LINE_WIDTH + BG_LINE_WIDTH * 2) * PreferenceHelper.getInstance().getMapScaleFactor());

            navLineBg = new Polyline(strokeBg, AndroidGraphicFactory.INSTANCE, true);
            List<LatLong> trackPointsBg = navLineBg.getLatLongs();

            // Position first and target second; setLocation relies on index 0 being the position.
            trackPointsBg.add(new LatLong(pos.getLatitude(), pos.getLongitude()));
            trackPointsBg.add(new LatLong(gPoint.getLat(), gPoint.getLon()));
            objects.add(navLineBg);

            Paint stroke = AndroidGraphicFactory.INSTANCE.createPaint();
            stroke.setColor(Color.RED);
            stroke.setStyle(Style.STROKE);
            stroke.setStrokeWidth(NAV_LINE_WIDTH * PreferenceHelper.getInstance().getMapScaleFactor());

            navLine = new Polyline(stroke, AndroidGraphicFactory.INSTANCE, true);
            List<LatLong> trackPoints = navLine.getLatLongs();

            trackPoints.add(new LatLong(pos.getLatitude(), pos.getLongitude()));
            trackPoints.add(new LatLong(gPoint.getLat(), gPoint.getLon()));
            objects.add(navLine);
        }
    }

    private synchronized void addWptCluster() {
        if (!PreferenceHelper.getInstance().getWptCluster())
            return;

        // Earlier cluster parts are removed up front, so a call that finds no cache or no usable
        // waypoints leaves no cluster drawn.
        if (wptCluster != null)
            objects.remove(wptCluster);
        if (wptClusterBg != null)
            objects.remove(wptClusterBg);
        if (wptClusterLabel != null)
            objects.remove(wptClusterLabel);

        GeoCache currentCache = GlobalDataManager.getInstance().getCurrentCache();
        if (currentCache != null) {
            ArrayList<Waypoint> waypoints = new ArrayList<>();

            // Keeps waypoints whose code matches the current cache and leaves out any whose
            // position is exactly 0,0.
            for (MfGeoPoint g : gPoints)
                if (g.geoPoint.code.equals(currentCache.code) && g.geoPoint instanceof Waypoint)
                    if (g.getLatLong().latitude != 0 || g.getLatLong().longitude != 0)
                        waypoints.add((Waypoint) g.geoPoint);

            if (waypoints.size() == 0)
                return;

            // sort with order 1, then restore the user's sort order
            int order = PreferenceHelper.getInstance().getWptSortOrder();
            PreferenceHelper.getInstance().setWptSortOrder(1);
            // Waypoint's natural ordering decides the order in which the cluster line visits the
            // points.
            Collections.sort(waypoints);
            PreferenceHelper.getInstance().setWptSortOrder(order);

            MfLabel label = null;
            if (waypoints.size() > 1) {
                float distance = 0;
                float[] results = new float[1];
                Waypoint prev = waypoints.get(0);
                Waypoint current = null;
                // Sums the legs between consecutive sorted waypoints; the first pass compares the
                // first waypoint with itself and adds 0. E.g. for A, B, C the passes are (A,A),
                // (A,B), (B,C), which leaves current = B and prev = C.
                for (Waypoint wpt : waypoints) {
                    current = prev;
                    prev = wpt;
                    Location.distanceBetween(current.getLat(), current.getLon(), wpt.getLat(), wpt.getLon(), results);
                    distance += results[0];
                }
                // The label sits at the plain average of the last leg's endpoints, B and C in that
                // example.
                LatLong mid = new LatLong((current.getLat() + prev.getLat()) / 2, (current.getLon() + prev.getLon()) / 2);
                label = new MfLabel(mid, FormatUtils.formatDistance(distance), AndroidGraphicFactory.INSTANCE);
            }

            {
                Paint strokeBg = AndroidGraphicFactory.INSTANCE.createPaint();
                strokeBg.setColor(Color.WHITE);
                strokeBg.setStyle(Style.STROKE);
                strokeBg.setStrokeWidth((WPT_CLUSTER_LINE_WIDTH + BG_LINE_WIDTH * 2) * PreferenceHelper.getInstance().getMapScaleFactor());

                wptClusterBg = new Polyline(strokeBg, AndroidGraphicFactory.INSTANCE, true);
                List<LatLong> trackPointsBg = wptClusterBg.getLatLongs();

                Paint stroke = AndroidGraphicFactory.INSTANCE.createPaint();
                stroke.setColor(PreferenceHelper.getInstance().getColor("pref_map_wcol"));
                stroke.setStyle(Style.STROKE);
                stroke.setStrokeWidth(WPT_CLUSTER_LINE_WIDTH * PreferenceHelper.getInstance().getMapScaleFactor());

                wptCluster = new Polyline(stroke, AndroidGraphicFactory.INSTANCE, true);
                List<LatLong> trackPoints = wptCluster.getLatLongs();

                // Both lines start at the cache's own coordinates and then visit the sorted
                // waypoints, while the label's distance covers only the legs between waypoints.
                trackPointsBg.add(new LatLong(currentCache.getLat(), currentCache.getLon()));
                trackPoints.add(new LatLong(currentCache.getLat(), currentCache.getLon()));
                for (Waypoint currentWpt : waypoints) {
                    trackPointsBg.add(new LatLong(currentWpt.getLat(), currentWpt.getLon()));
                    trackPoints.add(new LatLong(currentWpt.getLat(), currentWpt.getLon()));
                }
                // Background before foreground so the white edge lies under the coloured line.
                objects.add(wptClusterBg);
                objects.add(wptCluster);
            }

            // Stored even when null, so the next call has no stale label to remove; with a single
            // waypoint no label is shown.
            wptClusterLabel = label;
            if (label != null)
                objects.add(label);
        }
    }

    private synchronized void addMyPos() {
        Context ctx = PreferenceHelper.getInstance().getContext();

        Paint strokePaint = AndroidGraphicFactory.INSTANCE.createPaint();
        strokePaint.setColor(ctx.getResources().getColor(R.color.accuracy_stroke));
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeWidth(2);

        Paint fillPaint = AndroidGraphicFactory.INSTANCE.createPaint();
        fillPaint.setColor(ctx.getResources().getColor(R.color.accuracy_fill));
        fillPaint.setStyle(Style.FILL);

        Location currentLocation = LocationService.getLocation();

        // Without a fix at this point, neither circle nor arrow is created, and setLocation only
        // updates them when they exist.
        if (currentLocation == null)
            return;

        LatLong locLatLon = new LatLong(currentLocation.getLatitude(), currentLocation.getLongitude());
        // The radius is the fix's accuracy in metres, and setLocation keeps it current.
        accuracy = new Circle(locLatLon, currentLocation.getAccuracy(), fillPaint, strokePaint);
        objects.add(accuracy);

        myPosArrow = new MfMyPosition(locLatLon, AndroidGraphicFactory.INSTANCE);
        // Added after the circle so the arrow is drawn over it.
        objects.add(myPosArrow);
    }

    public int getVisibleGPCount() {
        // The value comes from the most recent draw and is 0 before the first one.
        return visibleGP;
    }

    public void setAdhoc(boolean v) {
        isAdhoc = v;
    }

}
