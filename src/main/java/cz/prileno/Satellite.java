/*
 * Immutable snapshot of one satellite for the satellite views, built either from a legacy
 * GpsSatellite or from one index of a GnssStatus report. Both factories go through the single
 * private constructor, so the two sources end up with the same five read-only values.
 */
package cz.prileno;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * One GNSS satellite as shown by the satellite views
 */
public class Satellite {

    private final int prn;
    private final float snr;
    private final float elevation;
    private final float azimuth;
    private final boolean usedInFix;

    private Satellite(int prn, float snr, float elevation, float azimuth, boolean usedInFix) {
        this.prn = prn;
        this.snr = snr;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.usedInFix = usedInFix;
    }

    public static Satellite from(GpsSatellite g) {
        return new Satellite(g.getPrn(), g.getSnr(), g.getElevation(), g.getAzimuth(), g.usedInFix());
    }

    /**
     * GnssStatus exists only from API level 24 (Android N), so callers on older devices must use
     * the GpsSatellite factory instead.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static Satellite from(GnssStatus s, int i) {
        // The satellite's svid is stored as the PRN and its carrier-to-noise density in dB-Hz as
        // the SNR; index i must be below the status's satellite count.
        return new Satellite(s.getSvid(i), s.getCn0DbHz(i), s.getElevationDegrees(i), s.getAzimuthDegrees(i), s.usedInFix(i));
    }

    public int getPrn() { return prn; }

    public float getSnr() { return snr; }

    /** degrees */
    public float getElevation() { return elevation; }

    /** degrees */
    public float getAzimuth() { return azimuth; }

    public boolean isUsedInFix() { return usedInFix; }
}
