/*
 * Tests of the GPS item's pages in Robolectric: status, averaging and trip computer. start grants
 * location permission or leaves it out, resets the location service and starts the app. fix moves
 * the main looper's clock a second on, then feeds one location through the shadow LocationManager.
 * page finds a page fragment by class, and startService turns the Start button's service intent
 * into a created LocationService. Most tests open the GPS item, feed fixes and read the text views
 * or gauges each page shows. The two tests that start the service destroy it at their end.
 */
package cz.prileno;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import cz.prileno.data.GeoCache;
import cz.prileno.data.Waypoint;
import cz.prileno.service.LocationService;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.view.GaugeView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GPS item: status (fix and satellites), averaging into an ad-hoc waypoint and the trip
 * computer, fed by Robolectric's location manager.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

	/** The started app with fresh location state; location permission granted or not. */
	static MainActivity start(boolean location) {
		// Permissions are only granted here; with false the app starts without them, which
		// statusWithoutPermissionShowsNothing relies on.
		if (location)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Reset before the app starts, so location state from an earlier test does not carry over.
		TestData.resetLocationService();
		return TestData.startApp();
	}

	/** The time of the last fix. */
	private static long lastFix;

	/** One second later, the device reports a fix from provider (altitude 240 m, accuracy 5 m). */
	static void fix(String provider, double lat, double lon, float speed) {
		// Idles the main looper with its clock one second ahead, so each fix arrives a second
		// after the previous one on that clock.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(240);
		l.setAccuracy(5);
		l.setSpeed(speed);
		// a second on from the last, as fast runs give several fixes the same clock time
		l.setTime(lastFix = Math.max(System.currentTimeMillis(), lastFix + 1000));
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
		// Runs the location callbacks posted to the main looper before the test reads the pages.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The same as above, from the GPS provider.
	 */
	static void fix(double lat, double lon, float speed) {
		fix(LocationManager.GPS_PROVIDER, lat, lon, speed);
	}

	/**
	 * The first fragment of the given class among the activity's fragments, or null if there is
	 * none.
	 */
	static <T> T page(MainDetailActivity a, Class<T> cls) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f))
				return cls.cast(f);
		return null;
	}

	/** GPS item, Start on the status page; returns the location service that it starts. */
	static ServiceController<LocationService> startService(MainDetailActivity gps) throws Exception {
		// The click only records the started service; Robolectric does not run it.
		page(gps, GpsMonitor.class).getView().findViewById(R.id.btn_start).performClick();
		// The service is built from the recorded intent, and create() runs its onCreate.
		ServiceController<LocationService> sc = Robolectric.buildService(LocationService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
		// Lets the tasks started by the service's creation finish.
		TestData.waitForTasks();
		return sc;
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	static String gauge(Fragment f, int id) {
		return ((GaugeView) f.getView().findViewById(id)).getValue();
	}

	@Test
	public void statusShowsFixAndSatellites() throws Exception {
		MainDetailActivity gps = TestData.openItem(start(true), MainMenuContent.FRG_GPS);
		GpsMonitor mon = page(gps, GpsMonitor.class);
		fix(50.0875, 14.4213, 10);
		// 50.0875° gives 0.0875 × 60 = 5.250 minutes, and 14.4213° gives 25.278 minutes, shown
		// with three-digit degrees.
		assertEquals("N 50°05.250", text(mon, R.id.textView1));
		assertEquals("E 014°25.278", text(mon, R.id.textView2));
		// The speed of 10 m/s × 3.6 = 36.0 km/h; the next line shows the fix's 5 m accuracy.
		assertEquals("36.0 km/h", text(mon, R.id.textView4));
		assertEquals("Δ 5 m", text(mon, R.id.textView6));

		// PRN 7 has elevation 45° and is used in the fix; PRN 12 has elevation 10° and is not
		// used.
		shadowOf((LocationManager) gps.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(
				new GnssStatus.Builder()
						.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 35f, 45f, 120f, false, false, true, false, 0f, false, 0f)
						.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20f, 10f, 300f, false, false, false, false, 0f, false, 0f)
						.build());
		ShadowLooper.idleMainLooper();
		// Reads the satellite view's private field "sat" by reflection.
		Collection<Satellite> sats = ReflectionHelpers.getField(mon.getView().findViewById(R.id.satLocView1), "sat");
		assertEquals(2, sats.size());
		// Assumes the collection keeps the order in which the satellites were reported.
		Satellite s = sats.iterator().next();
		assertEquals(7, s.getPrn());
		assertEquals(45f, s.getElevation(), 0);
		assertTrue(s.isUsedInFix());
	}

	@Test
	public void statusWithoutPermissionShowsNothing() {
		MainDetailActivity gps = TestData.openItem(start(false), MainMenuContent.FRG_GPS);
		GpsMonitor mon = page(gps, GpsMonitor.class);
		fix(50.0875, 14.4213, 10);
		// Without permission the fix is never shown, so the text stays empty.
		assertEquals("", text(mon, R.id.textView1));
		mon.getView().findViewById(R.id.btn_start).performClick();
		assertNull(shadowOf(gps).getNextStartedService());
	}

	@Test
	public void averagingSavesAdHocWaypoint() throws Exception {
		MainDetailActivity gps = TestData.openItem(start(true), MainMenuContent.FRG_GPS);
		ServiceController<LocationService> sc = startService(gps);
		((ViewPager) gps.findViewById(R.id.pager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		GpsAvg avg = page(gps, GpsAvg.class);
		// nothing averaged yet: no waypoint, so no editor opens
		shadowOf(gps).clearNextStartedActivities();
		avg.getView().findViewById(R.id.button3).performClick();
		TestData.waitForTasks();
		assertNull(shadowOf(gps).getNextStartedActivity());
		// Starts averaging; only fixes fed after this click count.
		avg.getView().findViewById(R.id.button1).performClick();
		fix(50.010, 14.410, 0);
		fix(50.011, 14.412, 0);
		// a network fix is not averaged
		fix(LocationManager.NETWORK_PROVIDER, 50.02, 14.42, 0);
		// Only the two GPS fixes are counted. Their mean is 50.0105° (0.630 minutes) and 14.411°
		// (24.660 minutes).
		assertEquals("2", gauge(avg, R.id.gaugeView3));
		assertEquals("N 50°00.630 E 014°24.660", gauge(avg, R.id.gaugeView2));

		avg.getView().findViewById(R.id.button3).performClick();
		TestData.waitForTasks();
		// the ad-hoc waypoints open with the editor of the new waypoint
		android.content.Intent edit = shadowOf(gps).getNextStartedActivity();
		// The editor is built from the recorded intent, then saved.
		PopupActivity editor = Robolectric.buildActivity(PopupActivity.class, edit).setup().get();
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		// Hands the editor's result code back to the GPS screen, as finishing the editor would.
		shadowOf(gps).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		ShadowLooper.idleMainLooper();

		GgDbAdapter db = GgDbAdapter.getInstance(true);
		db.open();
		// The ad-hoc waypoints are stored under the cache code "GC0".
		GeoCache adHoc = db.readCache("GC0", false);
		db.close();
		assertEquals(1, adHoc.wpts.size());
		Waypoint w = adHoc.wpts.get(0);
		// The saved point is the mean of the two GPS fixes, within 1e-9 degrees.
		assertEquals(50.0105, w.getLat(), 1e-9);
		assertEquals(14.4110, w.getLon(), 1e-9);
		sc.destroy();
	}

	@Test
	public void tripShowsDistanceAndSpeedAndStartsNewTrack() throws Exception {
		MainActivity main = start(true);
		// Track saving is turned on before the service starts.
		cz.prileno.utils.PreferenceHelper.getInstance().setMapSaveTrack(true);
		MainDetailActivity gps = TestData.openItem(main, MainMenuContent.FRG_GPS);
		ServiceController<LocationService> sc = startService(gps);
		long track = LocationService.getTrackId();
		GpsTrip trip = page(gps, GpsTrip.class);
		// Four fixes, each 0.001° of latitude further north (about 111 m apart), with speeds of 2
		// to 5 m/s.
		for (int i = 0; i < 4; i++)
			fix(50.0 + i * 0.001, 14.4, 2 + i);
		// Lets the trip page's timed updates run before the gauges are read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Three steps of about 111.2 m give 333.7 m. The speed gauge shows 5 m/s × 3.6 = 18.0
		// km/h, the speed of the last and fastest fix.
		assertEquals("333.7 m", gauge(trip, R.id.gaugeView1));
		assertEquals("18.0 km/h", gauge(trip, R.id.gaugeView3));

		// A new trip must start a new track with a larger id, and the distance must drop back to
		// zero.
		trip.getView().findViewById(R.id.button1).performClick();
		TestData.waitForTasks();
		assertTrue(LocationService.getTrackId() > track);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("0.0 m", gauge(trip, R.id.gaugeView1));
		sc.destroy();
	}
}
