package cz.prileno.utils;

import android.content.Context;
import android.location.Location;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Date;

/**
 * Methods for bearing adjustment.
 */
public class Bearing {

    /**
     * Corrects bearing based on configuration changes and validity of provided location
     * @param   context window requestor
     * @param   currBearing source bearing
     * @param   location (optional) non-null location to be checked its an actual and up-to-date one
     * @return  bearing corrected according to device orientation and location changes in case of running
     */
    public static float adjustBearing(Context context, float currBearing, Location location) {

        if (context != null) {
            WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (winMan != null) {
                // Bearing is shifted by the screen rotation. The result is not normalized, so it
                // can fall outside 0 to 360; for example 30 at ROTATION_270 gives -60.
                switch (winMan.getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_270:
                        currBearing -= 90.0f;
                        break;
                    case Surface.ROTATION_180:
                        currBearing += 180.0f;
                        break;
                    case Surface.ROTATION_90:
                        currBearing += 90.0f;
                        break;
                }
            }
        }

        // location adjustment
        if (location != null) {
            long millis = new Date().getTime() - location.getTime();
            // The GPS course replaces the rotated bearing entirely, but only when moving faster
            // than 0.5 m/s with a fix less than 2 seconds old. Clock skew that makes millis
            // negative also passes.
            if (location.getSpeed() > 0.5 && millis < 2000) currBearing = location.getBearing();
        }
        return currBearing;
    }
}
