/*
 * Averages GPS fixes into one position and lets the user save it as an ad-hoc waypoint. Start
 * resets the sums and schedules mUpdateTask once per second on the main-thread Handler, and each
 * run samples LocationService, adds qualifying fixes and refreshes the gauges and graph. Stop ends
 * the rescheduling, and the waypoint button stops as well and writes the mean position into a new
 * waypoint. Lifecycle callbacks remove the pending task and, depending on a preference, detach and
 * later reattach the location listener.
 */
package cz.prileno;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import cz.prileno.data.GeoCache;
import cz.prileno.data.Waypoint;
import cz.prileno.service.LocationService;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.view.AvgGraphView;
import cz.prileno.view.GaugeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsAvg extends Fragment implements LocationService.AdLocationListener {

	private final Handler mHandler = new Handler();
	private boolean mDoAvg;
	/**
	 * Collected fixes; mSumLat and mSumLon always hold the sums over exactly these points, so
	 * dividing by their count gives the mean.
	 */
	private List<Location> mPoints;
	private GaugeView[] gauge;
	AvgGraphView agv;
	private double mSumLat;
	private double mSumLon;
	Button btnStart;
	Button btnStop;
	Button btnWpt;

	// This is a special handler that does the timing
	private final Runnable mUpdateTask = new Runnable() {
		// Pulls the current location rather than using onLocationChanged, then posts itself again
		// after one second for as long as mDoAvg is true.
		public void run() {
			// Only GPS fixes with known accuracy are averaged
			Location loc = LocationService.getLocation();
			if (loc != null && loc.getProvider().equalsIgnoreCase("gps") && loc.hasAccuracy()) {
				mPoints.add(loc);
				mSumLat += loc.getLatitude();
				mSumLon += loc.getLongitude();
				GpsAvg.this.updateGauges();
				for (GaugeView gv : gauge)
					gv.invalidate();
				agv.invalidate();
			}
			// Reschedule while averaging is running
			if (mDoAvg) {
				mHandler.postDelayed(mUpdateTask, 1000);
			}
		}
	};
	/**
	 * Set when onStop detaches the location listener, so that onResume knows to attach it again.
	 */
	private boolean restartGPS = false;

	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.gps_avg, null, false);

		mPoints = new ArrayList<Location>();
		this.gauge = new GaugeView[5];
		this.gauge[0] = (GaugeView) v.findViewById(R.id.gaugeView1);
		this.gauge[1] = (GaugeView) v.findViewById(R.id.gaugeView2);
		this.gauge[2] = (GaugeView) v.findViewById(R.id.gaugeView3);
		this.gauge[3] = (GaugeView) v.findViewById(R.id.gaugeView4);
		this.gauge[4] = (GaugeView) v.findViewById(R.id.gaugeView5);

		btnStart = (Button) v.findViewById(R.id.button1);
		btnStart.setOnClickListener(view -> {
            mDoAvg = true;
            btnStart.setEnabled(false);
            btnStop.setEnabled(true);
            // Sums and points are reset together so the mean never mixes fixes from an earlier
            // run.
            mSumLon = 0;
            mSumLat = 0;
            mPoints.clear();
            mHandler.postDelayed(mUpdateTask, 1000);
        });
		btnStop = (Button) v.findViewById(R.id.button2);
		btnStop.setOnClickListener(view -> {
            mDoAvg = false;
            btnStart.setEnabled(true);
            btnStop.setEnabled(false);
        });
		btnWpt = (Button) v.findViewById(R.id.button3);
		btnWpt.setOnClickListener(view -> {
            mDoAvg = false;
            btnStart.setEnabled(true);
            btnStop.setEnabled(false);
            if (mPoints.isEmpty()) {
                return;
            }
            Waypoint wpt = new Waypoint();
            // The waypoint takes its code and prefix from the ad-hoc cache, which is reset after
            // the waypoint has been handed to the WPT fragment.
            GeoCache adHoc = GlobalDataManager.getInstance().getAdHocWpts();
            wpt.code = adHoc.code;
            wpt.doNotOverwrite = true;
            // At least one point has been collected here, so the mean is defined.
            wpt.setLat(mSumLat / mPoints.size());
            wpt.setLon(mSumLon / mPoints.size());
            wpt.prefix = adHoc.createWptPrefix();
            // A clone is published with isNewWpt set, and the WPT fragment is opened when the host
            // activity implements IfReloadable.
            GlobalDataManager.getInstance().currentWpt = wpt.clone();
            GlobalDataManager.getInstance().isNewWpt = true;
            if (getActivity() instanceof IfReloadable) {
                ((IfReloadable)getActivity()).setFragment("WPT", true);
            }
            GlobalDataManager.getInstance().resetAdHocWpts();
        });

		btnStart.setEnabled(true);
		btnStop.setEnabled(false);
		agv = (AvgGraphView) v.findViewById(R.id.avgGraphView1);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDoAvg) {
			// Removing before posting keeps a single task scheduled even if one was still pending.
			mHandler.removeCallbacks(mUpdateTask);
			mHandler.postDelayed(mUpdateTask, 1000);
		}
		if (restartGPS) {
			LocationService.setLocationListener(this);
			restartGPS = false;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			LocationService.setLocationListener(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		mHandler.removeCallbacks(mUpdateTask);
		// The listener is dropped only when the GPS-off preference is set; the task itself is
		// always removed, so averaging pauses until onResume.
		if (PreferenceHelper.getInstance().getGpsOff()) {
			LocationService.removeLocationListener(this);
			restartGPS = true;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	/**
	 * Runs only after a point has been added, so the point count is at least one for every
	 * division here.
	 */
	private void updateGauges() {
		boolean units = PreferenceHelper.getInstance().getUnits().equals("metric");
		double avgLat = mSumLat / mPoints.size();
		double avgLon = mSumLon / mPoints.size();
		float[] res = new float[2];
		double avgDist = 0;
		for (Location l : mPoints) {
			Location.distanceBetween(l.getLatitude(), l.getLongitude(), avgLat, avgLon, res);
			avgDist += res[0];
			// The altitude field of each stored point is overwritten with its distance from the
			// mean, and the second loop and the graph read that value.
			l.setAltitude(res[0]);
		}
		avgDist /= mPoints.size();
		double variance = 0; // rozptyl
		for (Location l : mPoints) {
			// This is the spread of the distances around their mean: distances of 2 m and 4 m give
			// an average of 3 m, a variance sum of 2, a divisor of 2, so the result is 1 m.
			variance += (avgDist - l.getAltitude()) * (avgDist - l.getAltitude());
		}
		int sd; // standardni odchylka
		if (units)
			sd = (int) (Math.sqrt(variance / mPoints.size()) + 0.5);
		else
			sd = (int) ((Math.sqrt(variance / mPoints.size()) * 3.2808399) + 0.5);

		String sdText;
		if (units)
			sdText = String.format(Locale.US, "%d m", sd);
		else
			sdText = String.format(Locale.US, "%d ft", sd);

		Location loc = LocationService.getLocation();
		// The current fix is shown next to the running mean.
		gauge[0].setValue(FormatUtils.formatCoords(loc.getLatitude(), loc.getLongitude(), false));
		gauge[1].setValue(FormatUtils.formatCoords(avgLat, avgLon, false));
		gauge[2].setValue(Integer.toString(mPoints.size()));
		gauge[3].setValue(sdText);
		if (loc.hasAccuracy()) {
			gauge[4].setValue(FormatUtils.formatDistance(loc.getAccuracy()));
		} else {
			gauge[4].setValue("---");
		}
		agv.setPoints(avgLat, avgLon, mPoints);
	}
}
