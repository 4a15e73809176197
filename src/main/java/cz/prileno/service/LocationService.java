/*
 * Runs an Android background service that receives GPS and network fixes, keeps the best one and
 * passes it on to registered AdLocationListener callbacks. Each accepted fix also drives two
 * proximity alerts and a distance notification toward the GlobalDataManager navigation target.
 * When accurate enough, a fix is appended to an in-memory track and to a tail buffer that
 * flushTailBuffer writes to the database. Trip statistics build up in the shared static trip,
 * which restoreTrack rebuilds from stored points at start-up. Nearly all state is static, so the
 * static helpers can reach it and it outlives one service instance, and the service stops itself
 * once no listeners remain.
 */
package cz.prileno.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import cz.prileno.MainActivity;
import cz.prileno.R;
import cz.prileno.data.GeoPoint;
import cz.prileno.data.GgDate;
import cz.prileno.data.Track;
import cz.prileno.data.Trip;
import cz.prileno.data.Waypoint;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationService extends Service {
    /**
     * Callback for consumers of fixes; each registered one gets every fix that isBetterLocation
     * accepts, plus the known location right after registering.
     */
    public interface AdLocationListener {
        void onLocationChanged(Location l);
    }

    /**
     * Lets a bound component reach this running instance; getService is package-private.
     */
    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Runs initLogger off the main thread, so opening the database and restoring the track do not
     * block onCreate.
     */
    private class initTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            initLogger();
            return null;
        }
    }


    /**
     * One instance is shared by both providers; it filters fixes, drives alerts and the
     * notification, then updates the track and trip.
     */
    public class MyLocationListener implements LocationListener {
        /**
         * Last rounded distance shown in the notification; 0 means none shown yet, and since a
         * rounded value is never below 50 the next fix then always rebuilds it.
         */
        public float lastDist = 0;

        @Override
        public void onLocationChanged(@NonNull final Location loc) {
            if (locListener == null) stopSelf();

             // A fix that loses against the current best is dropped entirely, so it triggers no
             // alert, notification or recording.
             if (isBetterLocation(loc, location)) {
                location = loc;

                // inform our current listener
                if (locListener != null)
                    for (AdLocationListener ll : locListener) {
                        ll.onLocationChanged(location);
                    }

                // Seeds the comparison point on the first accepted fix, so that fix yields a zero
                // step below.
                if (lastLoc == null)
                    lastLoc = location;

                GeoPoint nav = GlobalDataManager.getInstance().getNavigateTo();

                if (nav != null) {
                    // Each alert fires once when dist drops below its configured distance and
                    // re-arms only after dist exceeds min(1.5 × adist, adist + 50), giving
                    // hysteresis: adist 60 re-arms above 90 m, adist 200 above 250 m.
                    float dist = nav.getDistanceF(true);

                    // Check alert 1
                    if (PreferenceHelper.getInstance().getAlert(1)) {
                        int adist = PreferenceHelper.getInstance().getAlertDist(1);
                        if (dist < adist && !alertPlayed1) {
                            String ssound = PreferenceHelper.getInstance().getAlertSound(1);
                            // A null stored sound means the system default notification sound; if
                            // no ringtone can be built, a toast replaces both sound and vibration.
                            Uri notification = (ssound == null) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) :
                                    Uri.parse(ssound);
                            if (notification != null) {
                                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                if (r != null) {
                                    r.play();
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(500);
                                } else
                                    Toast.makeText(getApplicationContext(), "alert1", Toast.LENGTH_SHORT).show();
                            }

                            // Only alert 1 marks a waypoint target as visited.
                            if (nav instanceof Waypoint)
                                ((Waypoint) nav).setVisited();

                            alertPlayed1 = true;
                        }
                        // reset alarm if we start to separate from Nav waypoint
                        if (dist > Math.min(adist * 1.5, adist + 50)) {
                            alertPlayed1 = false;
                        }
                    }

                    // Check alert 2
                    if (PreferenceHelper.getInstance().getAlert(2)) {
                        int adist = PreferenceHelper.getInstance().getAlertDist(2);
                        if (dist < adist && !alertPlayed2) {
                            String ssound = PreferenceHelper.getInstance().getAlertSound(2);
                            Uri notification = (ssound == null) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) :
                                    Uri.parse(ssound);
                            if (notification != null) {
                                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                if (r != null) {
                                    r.play();
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(500);
                                } else
                                    Toast.makeText(getApplicationContext(), "alert2", Toast.LENGTH_SHORT).show();
                            }
                            alertPlayed2 = true;
                        }
                        // reset alarm if we start to separate from Nav waypoint
                        if (dist > Math.min(adist * 1.5, adist + 50)) {
                            alertPlayed2 = false;
                        }
                    }

                    // Update notification if needed
                    int lstep;
                    float ndist;
                    // Rounds to the nearest 500 m above 550 m and to the nearest 100 m below that,
                    // with anything under 55 m shown as 50: 1234 gives 1484/500 → 2 → 1000, 320
                    // gives 370/100 → 3 → 300, 549 gives 500 and 40 gives 50.
                    if (dist > 550) {
                        lstep = 500;
                        ndist = ((int)((dist + 250) / lstep)) * lstep;
                    } else {
                        lstep = 100;
                        ndist = ((int)((dist + 50) / lstep)) * lstep;
                        if (dist < 55)
                            ndist = 50;
                    }
                    // Icons exist for 50 and for 100 to 400 in steps of 100, plus one for 500 or
                    // more; any other value falls back to the generic icon.
                    int iconResId;
                    if (ndist == 50)
                        iconResId = R.drawable.notif_icon50;
                    else if (ndist == 100)
                        iconResId = R.drawable.notif_icon100;
                    else if (ndist == 200)
                        iconResId = R.drawable.notif_icon200;
                    else if (ndist == 300)
                        iconResId = R.drawable.notif_icon300;
                    else if (ndist == 400)
                        iconResId = R.drawable.notif_icon400;
                    else if (ndist >= 500)
                        iconResId = R.drawable.notif_icon500;
                    else
                        iconResId = R.drawable.notif_icon;
                    // Rebuilding only when the rounded value changes keeps the notification and
                    // its channel from being recreated on every fix.
                    if (ndist != lastDist) {
                        lastDist = ndist;
                        Intent notificationIntent = new Intent(PreferenceHelper.getInstance().getContext(), MainActivity.class);
                        notificationIntent.putExtra("fromNotif", true);
                        // The launch intent is flagged with the fromNotif extra.
                        showNotification(PreferenceHelper.getInstance().getContext(), nav.name,
                                getString(R.string.notif_remain).replace("#1", FormatUtils.formatDistance(ndist)),
                                iconResId, nav.getBigIcon(), notificationIntent);
                    }
                }

                // Stats & recording
                synchronized (LocationService.class) {
                // Runs under the class lock, the same one the static synchronized restoreTrack
                // takes, so a fix cannot change trackLog or trip while a restore rebuilds them.
                if (loc != null && lastLoc != null) {
                    float sdist = lastLoc.distanceTo(location);
                    // Seconds since the last logged point; the long division truncates before
                    // widening, so 15.9 s counts as 15.
                    double stime = (loc.getTime() - lastLoc.getTime()) / 1000;

                    // When the preferences judge the gap too large, the old tail is written under
                    // the old id, a new track starts with this fix as its first saved point, and
                    // the fix is left out of the statistics.
                    if (PreferenceHelper.getInstance().shouldSplitTrack(sdist, stime)) {
                        flushTailBuffer();
                        Track newt = Track.create();
                        // clearTrackLog resets trip and lastLoc, and because it runs before
                        // setTrackId, any tail still queued is flushed under the old id.
                        clearTrackLog();
                        setTrackId(newt.trackid);
                        trackLogTail.add(location);
                        flushTailBuffer();
                        lastLoc = location;
                        return;
                    }

                    // A fix is logged only with altitude and accuracy present, accuracy within
                    // minAccuracyMeters (50 m unless changed) and a move of more than
                    // minStepMeters; smaller moves leave lastLoc in place, so slow drift adds up
                    // until it passes 10 m.
                    boolean log = loc.hasAltitude() && loc.hasAccuracy() &&
                            (location.getAccuracy() <= minAccuracyMeters) &&
                            (sdist > minStepMeters);

                    if (log) {
                        lastLoc = location;
                        // lockTrack freezes both the in-memory track and the trip statistics,
                        // while lastLoc still advances.
                        if (!GlobalDataManager.getInstance().lockTrack) {
                            trackLog.add(location);
                            // Keeps only the newest MAX_TRACK_LEN points by dropping the oldest
                            // first.
                            while (trackLog.size() > MAX_TRACK_LEN)
                                trackLog.remove(0);

                            // store tail and flush to DB when it grows too long
                            if (!lockTrackTail && PreferenceHelper.getInstance().getMapSaveTrack() && !GlobalDataManager.getInstance().lockTrack) {
                                trackLogTail.add(location);
                                if (trackLogTail.size() > MAX_TTAIL_LEN)
                                    flushTailBuffer();
                            }

                            trip.mOdometer += sdist;
                            if (location.getAltitude() > trip.mMaxAlt)
                                trip.mMaxAlt = location.getAltitude();
                            if (location.getAltitude() < trip.mMinAlt)
                                trip.mMinAlt = location.getAltitude();
                            if (location.getSpeed() > trip.mMaxSpeed)
                                trip.mMaxSpeed = location.getSpeed();
                            trip.addAltProfilePoint(trip.mOdometer, location.getAltitude());
                            // A logged step after more than 15 s that moved under 20 m counts as
                            // break time, and the pending break is cleared.
                            if (stime > 15 && sdist < 20) {
                                trip.mBreakTime += stime;
                                trip.mBreakTmp = 0;
                            }
                        }
                    } else {
                        // An unlogged fix after a gap of more than 15 s records a break still in
                        // progress in mBreakTmp.
                        if (stime > 15) {
                            trip.mBreakTmp = stime;
                        }
                    }
                }
                }
            }
        }


        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Uses the fixed notification id 1, so each call replaces the previous notification and
         * clearNotification can remove it.
         */
        private void showNotification(Context context, String title, String message, int iconResId, int bitmapResId, Intent notificationIntent) {
            NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String ID = "channel-4";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the channel name shows the target's name, so the
                // notification is cancelled and the channel deleted and created anew with the
                // current title on each call.
                m.cancel(1);
                m.deleteNotificationChannel(ID);  // recreate the channel with the current title
                @SuppressLint("WrongConstant") NotificationChannel mChannel = new NotificationChannel(ID, title, NotificationManager.IMPORTANCE_LOW);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);  // show also on lock screen
                try {
                    m.createNotificationChannel(mChannel);
                } catch (Exception ignored) {
                }
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, ID)
                    .setSmallIcon(iconResId)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), bitmapResId))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setOnlyAlertOnce(true);

            // Builds a back stack holding only the given intent, so tapping the notification opens
            // that activity.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(notificationIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_MUTABLE
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            m.notify(1, mBuilder.build());
        }
    }

    /**
     * Recency decides beyond two minutes; otherwise accuracy (a larger reported radius is worse)
     * and provider decide. Example: a fix 30 s newer and 150 m less accurate is accepted from the
     * same provider but rejected from another.
     */
    protected boolean isBetterLocation(final Location location, final Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        final long timeDelta = location.getTime() - currentBestLocation.getTime();
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        final boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        final boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(final String provider1, final String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Set only in startLoggerService; shutdownLoggerService unregisters updates through it.
     */
    private LocationManager lm;
    /**
     * Static so that resetNotification can reach the current instance's lastDist.
     */
    private static MyLocationListener locationListener;
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private final IBinder mBinder = new LocalBinder();
    private Runnable zombieKiller = null;

    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Oldest-first in-memory track; getTrackLog hands out this same list, not a copy.
     */
    private static final List<Location> trackLog = new LinkedList<>();  // Cache for track points
    private static final List<Location> trackLogTail = new LinkedList<>();  // Tail for buffered save
    private static final LinkedList<Point> trackTail = new LinkedList<>();
    private static final List<AdLocationListener> locListener = new ArrayList<>(); // Listener
    private static Location lastLoc;            // point for basic statistics comparisions (only good location not all updates)
    /**
     * Replaced by a new object in clearTrackLog, so a reference kept elsewhere goes stale after a
     * track is cleared or split.
     */
    public static Trip trip = new Trip();       // class for statistics

    /**
     * Passed to requestLocationUpdates only in startLoggerService, so their setters affect only a
     * later start; 0 asks for every update the provider delivers.
     */
    private static long minTimeMillis = 0;
    private static long minDistanceMeters = 0;
    private static float minAccuracyMeters = 50;
    /**
     * Track id under which flushTailBuffer saves points and the odometer.
     */
    private static long trackId = 0;

    /**
     * Current best fix as chosen by isBetterLocation, seeded at start from the last known GPS or
     * network fix.
     */
    private static Location location;

    private static final int MAX_TRACK_LEN = 5000;
    private static final int MAX_TTAIL_LEN = 100;
    /**
     * Volatile guard that stops a flush from being re-entered and stops new points joining the
     * tail while it is written or cleared.
     */
    private static volatile boolean lockTrackTail = false;
    private static final float minStepMeters = 10;       // 使用最小移动距离判断记录点方法
    /**
     * Once-per-approach flags for the two alerts; clearAlert re-arms both.
     */
    private static boolean alertPlayed1 = false;
    private static boolean alertPlayed2 = false;

    private static final String tag = "LocationService";

    /**
     * Break thresholds used by restoreTrack and getTripStatistics; the listener uses the same
     * values as literals.
     */
    private static final int minBreakTime = 15;
    private static final float maxBreakDist = 20;


    /**
     * Any exception from startService is logged and swallowed, so the caller gets no sign of
     * failure.
     */
    public static void startServiceSafely(Activity act) {
        try {
            act.startService(new Intent(act, LocationService.class));
        } catch (Exception e) {
            Log.e("LOC", "Can't start Location Service", e);
        }
    }


    /**
     * Passing 0 selects the last stored track id. Points are reloaded only when tracks are saved
     * or locked; otherwise trip is just cleared.
     */
    public static synchronized void restoreTrack(long paramTrackId) {
        LocationService.trip.clear();
        GgDbAdapter dbAdapter = GgDbAdapter.getInstance(true);
        if (dbAdapter.open() != null) {
            if (paramTrackId == 0)
                LocationService.trackId = dbAdapter.readLastTrackId();
            else
                LocationService.trackId = paramTrackId;
            if (PreferenceHelper.getInstance().getMapSaveTrack() || GlobalDataManager.getInstance().lockTrack) {
                trackLog.clear();
                LocationService.trip.altProfile.clear();
                // The cursor yields the newest point first; inserting each at index 0 leaves
                // trackLog oldest-first, and the cnt check keeps only the newest MAX_TRACK_LEN
                // points while every row still feeds the statistics.
                Cursor cur = dbAdapter.readTrackBackward(getTrackId(), 0);
                if (cur.moveToFirst()) {
                    Location prev = null;
                    lastLoc = null;
                    double cLat = 0, cLon = 0;
                    int cnt = 0;
                    while (true) {
                        Location loc = new Location("gps");
                        // Columns are read by position, so they depend on the column order that
                        // readTrackBackward returns.
                        loc.setTime(GgDate.toJavaDateSec(cur.getInt(2), cur.getInt(3)).getTime()); //set seconds
                        loc.setLatitude(cur.getDouble(4));
                        loc.setLongitude(cur.getDouble(5));
                        loc.setAltitude(cur.getDouble(6));
                        loc.setAccuracy(cur.getFloat(7));
                        loc.setSpeed(cur.getFloat(8));
                        loc.setBearing(cur.getFloat(9));
                        cLat += loc.getLatitude();
                        cLon += loc.getLongitude();
                        // The first row is the newest point, which becomes the base for the next
                        // live step.
                        if (lastLoc == null)
                            lastLoc = loc;
                        if (cnt < MAX_TRACK_LEN)
                            trackLog.add(0, loc);    // insert from beginning

                        cnt++;
                        if (prev != null) {
                            float sdist = prev.distanceTo(loc);
                            trip.mOdometer += sdist;
                            if (loc.getSpeed() > trip.mMaxSpeed)
                                trip.mMaxSpeed = loc.getSpeed();
                            // Points stored with altitude 0 are left out of the altitude range,
                            // the profile and break time, but still count for distance and speed.
                            if (loc.getAltitude() != 0) {
                                if (loc.getAltitude() > trip.mMaxAlt)
                                    trip.mMaxAlt = loc.getAltitude();
                                if (loc.getAltitude() < trip.mMinAlt)
                                    trip.mMinAlt = loc.getAltitude();
                                trip.addAltProfilePointInit(trip.mOdometer, loc.getAltitude());
                                // prev is newer than loc here, so prev minus loc gives a positive
                                // gap in whole seconds.
                                double stime = (prev.getTime() - loc.getTime()) / 1000;
                                if (stime > minBreakTime && sdist < maxBreakDist) {
                                    trip.mBreakTime += stime;       // break time in sec (gap>15s, dist<20m)
                                }
                            }
                        }
                        prev = loc;
                        if (!cur.moveToNext())
                            break;
                    }
                    trip.mStartTime = prev.getTime();       // track is read backward, so the last read point is the oldest
                    trip.adjustAltProfile();
                    // The centre is the plain average of all rows; cnt is at least 1 because
                    // moveToFirst succeeded.
                    trip.mCenter.setLat(cLat / (double) cnt);
                    trip.mCenter.setLon(cLon / (double) cnt);
                }
            }
            dbAdapter.close();
        }
    }

    /**
     * Writes the queued points and the current odometer under the current track id. It returns at
     * once while another flush holds lockTrackTail or when nothing is queued.
     */
    public static void flushTailBuffer() {
        if (lockTrackTail) return;
        if (trackLogTail == null || trackLogTail.size() == 0) return;
        lockTrackTail = true;
        long curTrackId = getTrackId();
        double curOdometer = (trip != null) ? trip.mOdometer : 0;
        GgDbAdapter dbAdapter = GgDbAdapter.getInstance();
        if (dbAdapter.open() != null) {
            for (Location loc : trackLogTail) {
                dbAdapter.saveTrackPoint(curTrackId, loc);
            }
            dbAdapter.updateTrackHeader(curTrackId, curOdometer);
            dbAdapter.close();
            // Cleared only after a successful write, so if the database cannot be opened the
            // points stay queued for a later flush.
            trackLogTail.clear();
        }
        lockTrackTail = false;
    }

    public static void clearAlert() {
        alertPlayed1 = false;
        alertPlayed2 = false;
    }


    public static void clearNotification() {
        Context ctx = PreferenceHelper.getInstance().getContext();
        if (ctx != null) {
            NotificationManager mNotifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(1);
        }
    }

    /**
     * Listeners are compared by identity, so registering one twice has no effect. With no location
     * yet, every listener is called 1500 ms later on the caller's looper thread, provided a fix
     * has arrived by then.
     */
    public static void setLocationListener(AdLocationListener ll) {
        boolean isNew = true;
        for (AdLocationListener lsnr : locListener)     // don't add one more time
            if (lsnr == ll)
                isNew = false;

        if (isNew) {
            locListener.add(ll);
            if (location != null)
                ll.onLocationChanged(location);     // deliver the known location at once
            else
                new Handler().postDelayed(() -> {
                    if (location != null && locListener != null)
                        for (AdLocationListener lsnr : locListener)
                            lsnr.onLocationChanged(location);
                }, 1500);

        }
    }

    public static void removeLocationListener(AdLocationListener ll) {
        if (locListener != null) locListener.remove(ll);
    }

    /**
     * Forces the next accepted fix to rebuild the notification, since a rounded distance is never
     * 0.
     */
    public static void resetNotification() {
        if (locationListener != null) locationListener.lastDist = 0;
    }

    /**
     * Flushes first so queued points reach the database under the current id, then empties both
     * lists and starts a fresh trip.
     */
    public static void clearTrackLog() {
        flushTailBuffer();
        lockTrackTail = true;
        trackLog.clear();
        trackLogTail.clear();
        lockTrackTail = false;
        lastLoc = null;
        trip = new Trip();
    }

    /**
     * When the last logged point is more than 15 s old, its age is first stored in mBreakTmp, so a
     * stop without new fixes shows as an ongoing break.
     */
    public static Trip getTripStatistics() {
        if (lastLoc != null) {
            double stime = (new Date().getTime() - lastLoc.getTime()) / 1000;
            if (stime > minBreakTime)
                trip.mBreakTmp = stime;      // present secs of break until gps update
        }
        return trip;
    }


    /**
     * Both providers feed the same listener, and isBetterLocation picks between their fixes. A
     * SecurityException from missing location permission is logged and the service keeps running
     * without updates.
     */
    private void startLoggerService() {
        try {
            Log.d("GPS", "LocationService starting");
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        minTimeMillis, minDistanceMeters, locationListener);
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        minTimeMillis, minDistanceMeters, locationListener);
                Log.d("GPS", "LocationService started");
            } catch (Exception ignored) {
            }
            new initTask().execute();
        } catch (SecurityException se) {
            Log.e("GPS", "Security during start location service", se);
        }
    }

    /**
     * Stops the service when the database cannot be opened; otherwise it loads the last track and
     * ignores restore errors.
     */
    private void initLogger() {
        GgDbAdapter dbAdapter = GgDbAdapter.getInstance(true);
        if (dbAdapter.open() == null) {
            stopSelf();
        } else {
            dbAdapter.close();
            Log.i("LocationService", "Database opened ok");
            try {
                restoreTrack(0);        // restore track with last trackid from DB
            } catch (Exception ignored) {
            }
        }
    }

    private void shutdownLoggerService() {
        if (lm != null)
            lm.removeUpdates(locationListener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("GPS", "LocationService onCreate");
        startLoggerService();

        // Re-posts itself every second while any listener is registered; once the last one is
        // removed, it clears the notification and stops the service.
        zombieKiller = () -> {
            if (locListener == null || locListener.size() == 0) {   //stop if no more listeners
                clearNotification();
                stopSelf();
            } else
                new Handler().postDelayed(zombieKiller, 1000);    //check every second
        };
        new Handler().postDelayed(zombieKiller, 1000);
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    /**
     * Flushes queued points before unregistering, so the final tail is written when the service
     * ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        flushTailBuffer();
        clearNotification();
        shutdownLoggerService();
    }

    public static Location getLocation() {
        return location;
    }

    public static float getMinAccuracyMeters() {
        return minAccuracyMeters;
    }

    public static long getMinDistanceMeters() {
        return minDistanceMeters;
    }

    public static long getMinTimeMillis() {
        return minTimeMillis;
    }

    public static long getTrackId() {
        return trackId;
    }

    public static List<Location> getTrackLog() {
        return trackLog;
    }

    public static LinkedList<Point> getTrackTail() {
        return trackTail;
    }

    public static void setMinAccuracyMeters(float m) {
        minAccuracyMeters = m;
    }

    public static void setMinDistanceMeters(long m) {
        minDistanceMeters = m;
    }

    public static void setMinTimeMillis(long m) {
        minTimeMillis = m;
    }

    /**
     * Changes where the next flush writes; points already queued are saved under the new id.
     */
    public static void setTrackId(long id) {
        trackId = id;
    }
}
