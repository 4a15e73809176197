/*
 * Shows live trip statistics from LocationService on six gauges and an altitude profile, or, when
 * track saving is off and no track lock is set, a page with a button into the track settings.
 * While the fragment is resumed, a Handler reposts a task every second that refreshes the gauges
 * from LocationService.getTripStatistics(). Two gauges switch content on tap. The fragment
 * registers as the service's location listener when its page becomes visible, and it drops that
 * listener in onStop under the GPS-off preference, registering again on the next onResume.
 */
package cz.prileno;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.prileno.data.Track;
import cz.prileno.data.Trip;
import cz.prileno.service.LocationService;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.view.AltProfileView;
import cz.prileno.view.GaugeView;

public class GpsTrip extends Fragment implements LocationService.AdLocationListener {
    /**
     * Filled only for the gauge layout: 0 odometer, 1 duration by mode, 2 max speed, 3 average
     * speed by mode, 4 minimum altitude, 5 maximum altitude.
     */
    private final GaugeView[] gauge = new GaugeView[6];
    private final Handler mHandler = new Handler();
    int tickCount = 0;
    private int[] gaugeMode = null;
    private AltProfileView apv = null;
    /**
     * Returning early without reposting ends the once-a-second loop, which also keeps it away from
     * the empty gauge array in the settings-only layout.
     */
    private final Runnable mUpdateTask = new Runnable() {
        public void run() {
            if (!PreferenceHelper.getInstance().getMapSaveTrack()) return;
            updateGauges();
            for (GaugeView aGauge : gauge) aGauge.invalidate();
            apv.invalidate();
            mHandler.postDelayed(mUpdateTask, 1000);
        }
    };
    /**
     * Set only when onStop dropped the listener, so onResume registers again just in that case.
     */
    private boolean restartGPS = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // A track lock forces the gauge page even while track saving is off.
        if (!PreferenceHelper.getInstance().getMapSaveTrack() && !GlobalDataManager.getInstance().lockTrack) {
            v = inflater.inflate(R.layout.gps_trip_off, null, false);
            ((TextView) v.findViewById(R.id.textView1)).setText(R.string.gps_trip_dis);

            v.findViewById(R.id.button1).setOnClickListener(clicked -> {
                Intent detIntent = new Intent(getActivity(), PopupActivity.class);
                detIntent.putExtra("item_id", "SET");
                // Opens the settings popup on the track tab and closes the current activity so it
                // is recreated when the user returns.
                detIntent.putExtra("tab", PreferencesPage.TAB_TRACK);
                startActivity(detIntent);
                getActivity().finish();
            });

        } else {
            v = inflater.inflate(R.layout.gps_trip, null, false);
            gauge[0] = v.findViewById(R.id.gaugeView1);
            gauge[1] = v.findViewById(R.id.gaugeView2);
            gauge[2] = v.findViewById(R.id.gaugeView3);
            gauge[3] = v.findViewById(R.id.gaugeView4);
            gauge[4] = v.findViewById(R.id.gaugeView5);
            gauge[5] = v.findViewById(R.id.gaugeView6);
            apv = v.findViewById(R.id.altProfileView1);
            // The array is shared through GlobalDataManager, so tap modes survive recreation of
            // this fragment.
            gaugeMode = GlobalDataManager.gaugeMode;

            gauge[1].setOnClickListener(clicked -> {
                // Cycles through modes 0, 1, 2: from 2 the increment gives 3, which wraps to 0.
                if (++gaugeMode[1] == 3) gaugeMode[1] = 0;
                updateGauges();
            });

            gauge[3].setOnClickListener(clicked -> {
                if (++gaugeMode[3] == 2) gaugeMode[3] = 0;
                updateGauges();
            });

            if (GlobalDataManager.getInstance().lockTrack)
                v.findViewById(R.id.button1).setVisibility(View.GONE);
            else
                v.findViewById(R.id.button1).setOnClickListener(clicked -> new NewTrackTask().execute());

        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once so values show before the first timed tick a second later.
        updateGauges();
        mHandler.postDelayed(mUpdateTask, 1000);
        if (restartGPS) {
            LocationService.setLocationListener(this);
            restartGPS = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this the task would keep reposting itself while the fragment is paused.
        mHandler.removeCallbacks(mUpdateTask);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager calls this when the page becomes current, so the visible page takes over as
        // listener.
        if (isVisibleToUser) LocationService.setLocationListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // With the GPS-off preference set, leaving the screen drops the listener and flags
        // onResume to restore it.
        if (PreferenceHelper.getInstance().getGpsOff()) {
            LocationService.removeLocationListener(this);
            restartGPS = true;
        }
    }

    private void updateGauges() {
        // Same check as the layout choice; in the settings-only layout the gauge array is empty,
        // and this return keeps it untouched.
        if (!PreferenceHelper.getInstance().getMapSaveTrack() && !GlobalDataManager.getInstance().lockTrack)
            return;
        // getString needs an attached context, so a tick or tap after detaching does nothing.
        if (!isAdded()) return;
        Trip t = LocationService.getTripStatistics();
        if (t == null) return;

        // Labels follow the current modes, so one tap changes both label and value in a single
        // call.
        switch (gaugeMode[1]) {
            case 0:
                gauge[1].setLabel(getString(R.string.gps_trip_tot));
                break;
            case 1:
                gauge[1].setLabel(getString(R.string.gps_trip_dur));
                break;
            case 2:
                gauge[1].setLabel(getString(R.string.gps_trip_brk));
                break;
        }

        switch (gaugeMode[3]) {
            case 0:
                gauge[3].setLabel(getString(R.string.gps_trip_av2));
                break;
            case 1:
                gauge[3].setLabel(getString(R.string.gps_trip_avs));
                break;
        }

        gauge[0].setValue(t.getOdometer());
        switch (gaugeMode[1]) {
            case 0:
                gauge[1].setValue(t.getDuration());
                break;
            case 1:
                gauge[1].setValue(t.getDurationNetto());
                break;
            case 2:
                gauge[1].setValue(t.getBreakTime());
                break;
        }

        gauge[2].setValue(t.getMaxSpeed());
        switch (gaugeMode[3]) {
            case 0:
                gauge[3].setValue(t.getAvgSpeed());
                break;
            case 1:
                gauge[3].setValue(t.getAvgSpeedNetto());
                break;
        }
        gauge[4].setValue(t.getMinAlt());
        gauge[5].setValue(t.getMaxAlt());
        apv.setAltBuffer(t.altProfile);
    }

    /**
     * No per-fix work; the gauges read the trip statistics on the timer instead.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Starts a new track while a progress dialog covers the screen, with the service calls made
     * off the UI thread.
     */
    private class NewTrackTask extends AsyncTask<Void, String, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_loading));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The tail buffer is flushed before the new track id is handed to the service, so the
            // flush happens while the previous id is still set.
            LocationService.flushTailBuffer();
            Track t = Track.create();
            LocationService.clearTrackLog();
            LocationService.setTrackId(t.trackid);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // nothing
            }

        }
    }

}
