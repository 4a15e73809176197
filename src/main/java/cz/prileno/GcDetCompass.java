/*
 * Shows a compass that points from the device's position to a navigation target, with the target's
 * name, icon, coordinates and cache ratings. onCreate picks the target, and onCreateView binds the
 * widgets. onResume fills the view, reads the north-up and radar preferences and registers the
 * orientation sensor listener. setUserVisibleHint attaches the location listener while the tab is
 * visible and reloads the cache and target. Each location fix updates the compass and the bearing,
 * distance, accuracy and position texts. onStop unregisters the sensor. When the GPS-off
 * preference is set, it also flags the location service to be restarted on the next resume.
 */
package cz.prileno;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cz.prileno.data.GeoPoint;
import cz.prileno.service.LocationService;
import cz.prileno.ui.HintDialog;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.view.CompassView;

public class GcDetCompass extends GcDetBase implements View.OnClickListener, LocationService.AdLocationListener {
    private SensorManager sensorManager;
    private Sensor sensor;
    private CompassView compass;

    private Location location;
    private TextView tvPosition;
    private TextView tvBearing;
    private TextView tvDistance;
    private TextView tvAccuracy;

    private GeoPoint navTo;

    private ToggleButton btnMode;
    private ToggleButton btnUseRadar;

    /**
     * Read from the fragment arguments. It selects whether the ad hoc waypoints or the current
     * cache feed cache and navTo when the tab becomes visible.
     */
    private boolean isAdhoc = false;
    private boolean northUp = false;
    private boolean useRadar = false;
    /**
     * Set in onStop when the GPS-off preference removed the location listener. The next onResume
     * restarts the location service, re-attaches this fragment and clears the flag.
     */
    private boolean restartGPS = false;
    
    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Orientation values are in degrees: values[0] becomes the bearing, and tilt is the
            // larger absolute pitch or roll. For example, pitch -12 and roll 5 give a tilt of 12.
            // The null check skips events that arrive while no compass view is bound.
            if (compass != null) {
                compass.setBearing(event.values[0]);
                compass.setTilt(Math.max(Math.abs(event.values[1]), Math.abs(event.values[2])));
                compass.invalidate();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null here, or this line throws.
        isAdhoc = getArguments().getBoolean(GlobalDataManager.SHOW_ADHOC);

        navTo = GlobalDataManager.getInstance().getNavigateTo();
        // With no stored target, the current cache becomes the target and is written back to the
        // global data, so later reads of getNavigateTo return it.
        if(navTo == null) {
            navTo = GlobalDataManager.getInstance().getCurrentCache();
            GlobalDataManager.getInstance().setNavigateTo(navTo);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gc_detail_compass, container, false);

        tvPosition = v.findViewById(R.id.text_pos);
        tvBearing = v.findViewById(R.id.text_bearing);
        tvDistance = v.findViewById(R.id.text_distance);
        tvAccuracy = v.findViewById(R.id.text_accuracy);
        compass = v.findViewById(R.id.compass);
        btnMode = v.findViewById(R.id.btn_mode);
        btnUseRadar = v.findViewById(R.id.btn_radar);

        Button btnHint = v.findViewById(R.id.btn_hint);
        btnHint.setOnClickListener(v1 -> HintDialog.show(getActivity(), cache.hint));

        return v;
    }

    public void onResume() {
        super.onResume();
        // populateView returns early while getView is null, so it needs a created view to do
        // anything.
        populateView();

        btnMode.setOnClickListener(this);
        btnUseRadar.setOnClickListener(this);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        northUp = PreferenceHelper.getInstance().getNorthUp();
        btnMode.setChecked(northUp);
        compass.setNorthUp(northUp);

        useRadar = PreferenceHelper.getInstance().getUseRadar();
        btnUseRadar.setChecked(useRadar);

        // Registered on every resume and unregistered in onStop, so the compass rotates only while
        // the fragment is started.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        if(restartGPS) {
            LocationService.startServiceSafely(getActivity());
            LocationService.setLocationListener(this);
            restartGPS = false;
        }
    }

    // called when tab layer is shown
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The listener is fed the last known fix at once, which may be null. That fix is applied
        // to the target held before the reload below. populateView then refreshes the header for
        // the reloaded target.
        if(isVisibleToUser) {
            LocationService.setLocationListener(this);
            onLocationChanged(LocationService.getLocation());

            if(isAdhoc) {
                cache = GlobalDataManager.getInstance().getAdHocWpts();
                navTo = GlobalDataManager.getInstance().getAdHocNavigateTo();
            }else{
                cache = GlobalDataManager.getInstance().getCurrentCache();
                navTo = GlobalDataManager.getInstance().getNavigateTo();
            }

            populateView();
            Help.showHelp(getActivity(), Help.HELP_COMPASS);
        }else{
            // A hidden tab stops receiving location updates until it is shown again.
            LocationService.removeLocationListener(this);
        }
    }

    public void onStop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }

        // stop gps if not needed
        if(PreferenceHelper.getInstance().getGpsOff()) {
            LocationService.removeLocationListener(this);
            restartGPS = true;
        }
        super.onStop();
    }

    public void onPause() {
        super.onPause();
    }

    public void onClick(View view) {
        // The two buttons are checked independently. Each toggle's new state is saved to
        // preferences so onResume restores it.
        if(view == btnMode) {
            northUp = btnMode.isChecked();
            PreferenceHelper.getInstance().setNorthUp(northUp);

            if(northUp) {
                Toast.makeText(getActivity(), getString(R.string.cps_north_up), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(), getString(R.string.cps_rotate), Toast.LENGTH_SHORT).show();
            }

            compass.setNorthUp(northUp);
            compass.invalidate();
        }

        // The radar state is only saved and the compass redrawn; no radar setter on the compass is
        // called here.
        if(view == btnUseRadar) {
            useRadar = btnUseRadar.isChecked();
            PreferenceHelper.getInstance().setUseRadar(useRadar);

            if(useRadar) {
                Toast.makeText(getActivity(), getString(R.string.cps_radar_on), Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(getActivity(), getString(R.string.cps_radar_off), Toast.LENGTH_SHORT).show();
            }
            compass.invalidate();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        this.location = location;

        // Without a compass view or target, only the location field is updated. Bearing and
        // distance come from navTo itself. Accuracy and coordinates are written only for a
        // non-null fix, so a null fix leaves the previous text in place.
        if (compass != null && navTo != null) {
            compass.setLocation(location);

            tvBearing.setText(navTo.getBearing(true) + "°");

            tvDistance.setText(navTo.getDistance(true));

            if (this.location != null) {
                tvAccuracy.setText("Δ " + FormatUtils.formatDistance(this.location.getAccuracy()));
                tvPosition.setText(FormatUtils.formatCoords(this.location.getLatitude(), this.location.getLongitude(), false));
            }
        }

    }

    private void populateView() {
        // getView is null before onCreateView has run, so early calls change nothing.
        View v = getView();
        if (v == null)
            return;

        if (compass != null) {
            compass.setNavTo(navTo);
        }

        // Name
        TextView tv = v.findViewById(R.id.item_name);
        if(navTo != null) {
            tv.setText(navTo.getName());
            // The attachment icon is only ever set here and never cleared.
            if(cache != null && cache.hasAttachment()) {
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cache_attach, 0, 0, 0);
            }

            // Type
            ImageView iv = v.findViewById(R.id.item_type);
            iv.setImageResource(navTo.getIcon(true));

            tv = v.findViewById(R.id.text_target);
            tv.setText(FormatUtils.formatCoords(navTo.getLat(), navTo.getLon(), false));
        }else{
            tv.setText("???");
        }

        // Diff/Terr
        if (cache != null && !cache.code.equals("GC0")) {
            tv = v.findViewById(R.id.item_diff);
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, cache.getDiff(), 0);
            tv.setVisibility(View.VISIBLE);
            tv = v.findViewById(R.id.item_terr);
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, cache.getTerr(), 0);
            tv.setVisibility(View.VISIBLE);

            // Size
            ImageView is = v.findViewById(R.id.item_size);
            is.setImageResource(cache.getSize());
            is.setVisibility(View.VISIBLE);
        } else {
            tv = v.findViewById(R.id.item_diff);
            tv.setVisibility(View.GONE);
            tv = v.findViewById(R.id.item_terr);
            tv.setVisibility(View.GONE);

            ImageView is = v.findViewById(R.id.item_size);
            is.setVisibility(View.GONE);
        }
    }
}
