/*
 * Fragment that shows live GPS readings and satellite positions and signal levels. onResume gets
 * the LocationManager, registers a GNSS status callback on API 24 and up or the legacy GpsStatus
 * listener below that, and requests GPS updates every 500 ms. onPause removes both registrations.
 * Location updates fill the text views in metric or imperial units, status events convert
 * satellites for the two views, and extra buttons start or stop LocationService or open an
 * external GPS status app.
 */
package cz.prileno;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import cz.prileno.service.LocationService;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.view.SatLocView;
import cz.prileno.view.SatSignalView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment zobrazující satelity a informace o GPS přijímači
 */
public class GpsMonitor extends Fragment implements LocationListener {

    private TextView latitude, longitude, altitude, speed, bearing, accuracy;
    private SatLocView satLocation;
    private SatSignalView satSignal;
    private Button btnStart, btnStop;
    /**
     * Assigned at the start of onResume, before the permission check, so onPause and the start and
     * stop buttons find it set after the first resume.
     */
    private static LocationManager lm;
    /**
     * Holds whichever status listener type was registered, so onPause can unregister the matching
     * type.
     */
    private Object statusListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.gps_status, null, false);

        latitude = (TextView) v.findViewById(R.id.textView1);
        longitude = (TextView) v.findViewById(R.id.textView2);
        altitude = (TextView) v.findViewById(R.id.about_api);
        speed = (TextView) v.findViewById(R.id.textView4);
        bearing = (TextView) v.findViewById(R.id.textView5);
        accuracy = (TextView) v.findViewById(R.id.textView6);
        satLocation = (SatLocView) v.findViewById(R.id.satLocView1);
        satSignal = (SatSignalView) v.findViewById(R.id.satSignalView1);
        Button b = (Button) v.findViewById(R.id.button1);
        b.setOnClickListener(v1 -> {
            Intent marketIntent = new Intent();
            marketIntent.setData(Uri.parse("market://details?id=com.eclipsim.gpsstatus2"));
            try {
                startActivity(marketIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Installation failed", Toast.LENGTH_SHORT).show();
            }
        });
        Button b1 = (Button) v.findViewById(R.id.button2);
        b1.setOnClickListener(clicked -> {
            try {
                Intent i = new Intent("com.eclipsim.gpsstatus.VIEW");
                startActivity(i);
            } catch (Exception e) {
            }
        });
        // Only one of the two buttons is shown: the launch button if an activity answers the VIEW
        // action, otherwise the store link.
        Intent test = new Intent("com.eclipsim.gpsstatus.VIEW");
        if (getActivity().getPackageManager().resolveActivity(test, 0) != null) {
            b.setVisibility(View.GONE);
        } else {
            b1.setVisibility(View.GONE);
        }
        btnStart = (Button) v.findViewById(R.id.btn_start);
        btnStop = (Button) v.findViewById(R.id.btn_stop);
        btnStart.setOnClickListener(clicked -> {
            // Returns unless fine location is granted, which GPS_PROVIDER updates require.
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Every 500 ms with a minimum distance of 0, so even stationary fixes refresh the
            // display.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, GpsMonitor.this);
            LocationService.startServiceSafely(getActivity());
        });
        btnStop.setOnClickListener(clicked -> {
            // Stop ends both the background LocationService and this fragment's own updates.
            getActivity().stopService(new Intent(getActivity(), LocationService.class));
            lm.removeUpdates(GpsMonitor.this);
        });
        return v;
    }

    public void onResume() {
        lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Without fine location permission nothing is registered, and statusListener stays null so
        // onPause skips the unregister step.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            super.onResume();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A new callback object is registered on every resume and unregistered in onPause.
            GnssStatusCallback cb = new GnssStatusCallback();
            statusListener = cb;
            lm.registerGnssStatusCallback(cb);
        } else {
            GpsStatusListener gl = new GpsStatusListener();
            statusListener = gl;
            lm.addGpsStatusListener(gl);
        }
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
        super.onResume();
    }

    public void onPause() {
        // Removes the location updates and the status callbacks registered in onResume.
        lm.removeUpdates(this);
        if (statusListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The cast matches the branch used in onResume, since both branches test the same
                // SDK level.
                lm.unregisterGnssStatusCallback((GnssStatus.Callback) statusListener);
            } else {
                lm.removeGpsStatusListener((GpsStatus.Listener) statusListener);
            }
            // Cleared so a second pause cannot unregister the same object twice.
            statusListener = null;
        }
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude.setText(FormatUtils.formatLatH(location.getLatitude()));
        longitude.setText(FormatUtils.formatLonH(location.getLongitude()));
        bearing.setText(String.format("%d°", (int) location.getBearing()));
        if (PreferenceHelper.getInstance().getUnits().equals("metric")) {
            altitude.setText(String.format("%d m", (int) location.getAltitude()));
            // Speed arrives in m/s, so 10 m/s is shown as 36.0 km/h, or 22.4 mph after the extra
            // 0.621371192 factor.
            speed.setText(String.format("%.1f km/h", location.getSpeed() * 3.6));
            accuracy.setText(String.format("Δ %d m", (int) location.getAccuracy()));
        } else {
            // Metres are converted to feet with 3.2808399 and truncated, so 100 m is shown as 328
            // ft.
            altitude.setText(String.format("%d ft", (int) (location.getAltitude() * 3.2808399)));
            speed.setText(String.format("%.1f mph", (location.getSpeed() * 3.6 * 0.621371192)));
            accuracy.setText(String.format("Δ %d ft", (int) (location.getAccuracy() * 3.2808399)));
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(getActivity(), "GPS Enabled", Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Legacy status listener for API levels below 24; it rebuilds the satellite list on a first
     * fix or a status change and ignores start and stop events.
     */
    private class GpsStatusListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int status) {
            switch (status) {
                case GpsStatus.GPS_EVENT_STARTED:
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // getGpsStatus requires fine location permission, which is checked again here
                    // because it can be revoked after registration.
                    if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    GpsStatus gpsStatus = lm.getGpsStatus(null);
                    List<Satellite> sat = new ArrayList<Satellite>();
                    // Each platform satellite is converted to the Satellite type shared by both
                    // views.
                    for (GpsSatellite g : gpsStatus.getSatellites()) sat.add(Satellite.from(g));
                    satLocation.setSat(sat);
                    satSignal.setSat(sat);

                    break;
            }

        }

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private class GnssStatusCallback extends GnssStatus.Callback {
        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            // The list is pre-sized to the satellite count, and index i selects each satellite's
            // data within the status.
            ArrayList<Satellite> sat = new ArrayList<>(status.getSatelliteCount());
            for (int i = 0; i < status.getSatelliteCount(); i++)
                sat.add(Satellite.from(status, i));
            satLocation.setSat(sat);
            satSignal.setSat(sat);
        }
    }

}
