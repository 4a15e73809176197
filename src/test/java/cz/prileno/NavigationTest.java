/*
 * Drives navigation to a cache under Robolectric. openCache starts the app, imports the sample
 * caches, opens the search screen, creates the location service from the intent the search
 * started, and taps the cache's row. Each test then feeds fixes through GpsTest.fix and checks one
 * of three things: the compass texts, the notification and toasts, or the URIs that the navigator
 * items start. The service controller is shared between openCache and its caller, and every test
 * destroys it at its end.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import cz.prileno.data.GeoCache;
import cz.prileno.service.LocationService;
import cz.prileno.utils.MainMenuContent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Navigation to a cache: the compass tab, the proximity alert and its notification, and the
 * external navigators (system, Sygic, Waze).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * Set only by openCache, so a test must call openCache before destroying it.
	 */
	private ServiceController<LocationService> service;

	/**
	 * The started app with the sample caches; the search list, then the tap on code opens its
	 * detail. The search starts the location service, which is created here.
	 */
	MainDetailActivity openCache(String code) throws Exception {
		MainActivity main = GpsTest.start(true);
		// The sample import needs the started app, so the start comes first.
		TestData.importSample();
		// the map tab of the detail loads its tiles from loopback only
		TestData.loopbackMaps();
		MainDetailActivity a = TestData.openItem(main, MainMenuContent.FRG_SRC);
		// Robolectric records a started service without running it, so the one the search asked
		// for is built from its intent and created here.
		service = Robolectric.buildService(LocationService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
		// Waits for the queued AsyncTasks so the list holds its rows before it is scanned.
		TestData.waitForTasks();
		ListView list = ((GcSearch) a.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SRC)).getListView();
		// Rows that are not GeoCache objects are skipped, and every row whose code matches is
		// clicked.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof GeoCache && ((GeoCache) list.getItemAtPosition(i)).code.equals(code))
				list.performItemClick(null, i, 0);
		// Waits again, for the tasks that the click started.
		TestData.waitForTasks();
		return a;
	}

	/** Back to the first tab: the map tab goes, and its threads stop. */
	static void leaveMap(MainDetailActivity a) {
		pager(a).setCurrentItem(0);
		ShadowLooper.idleMainLooper();
	}

	static ViewPager pager(MainDetailActivity a) {
		// The pager sits in the view of the detail fragment tagged FRG_DET, not in the activity's
		// own layout.
		return a.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_DET).getView().findViewById(R.id.pager);
	}

	static Notification notification() {
		// Reads the notification posted under id 1 from the shadow notification manager.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void compassShowsBearingAndDistance() throws Exception {
		MainDetailActivity a = openCache("GC1BBBB");
		// Idling lets the navigation page be created before it is looked up.
		pager(a).setCurrentItem(GcDetPagerHost.getNavToTab());
		ShadowLooper.idleMainLooper();
		GcDetCompass cps = GpsTest.page(a, GcDetCompass.class);
		assertEquals("N 50°01.200 E 014°25.200", GpsTest.text(cps, R.id.text_target));
		// no fix yet: no position
		assertEquals("", GpsTest.text(cps, R.id.text_pos));
		GpsTest.fix(50.0, 14.4, 0);
		assertEquals("N 50°00.000 E 014°24.000", GpsTest.text(cps, R.id.text_pos));
		// The target is 0.02° north and 0.02° east of the fix at 50.0, 14.4, so the bearing lies
		// between north and east.
		assertEquals("32°", GpsTest.text(cps, R.id.text_bearing));
		assertEquals("2.65 km", GpsTest.text(cps, R.id.text_distance));
		leaveMap(a);
		service.destroy();
	}

	@Test
	public void alertAndNotificationOpenNavigationTab() throws Exception {
		openCache("GC1AAAA"); // at 50.0100 14.4100
		GpsTest.fix(50.0, 14.41, 0);
		assertEquals("Remaining 1.00 km", shadowOf(notification()).getContentText());
		// No alert has played yet, so no toast has been shown.
		assertEquals(0, ShadowToast.shownToastCount());
		GpsTest.fix(50.0099, 14.41, 0);
		assertEquals("Alpha", shadowOf(notification()).getContentTitle());
		assertEquals("Remaining 50.0 m", shadowOf(notification()).getContentText());
		// the alert (a toast where the device has no ringtone) plays once inside the radius
		assertEquals("alert1", ShadowToast.getTextOfLatestToast());
		GpsTest.fix(50.0098, 14.41, 0);
		// A further fix still inside the radius plays nothing more, so the count stays 1.
		assertEquals(1, ShadowToast.shownToastCount());
		// and again after leaving it
		GpsTest.fix(50.009, 14.41, 0);
		// The fix at 50.009 lies outside the radius, so entering again at 50.0099 plays the alert
		// a second time.
		GpsTest.fix(50.0099, 14.41, 0);
		assertEquals(2, ShadowToast.shownToastCount());

		// The saved Intent of the notification's PendingIntent is what a tap would start:
		// MainActivity, which in turn starts MainDetailActivity.
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		MainDetailActivity det = Robolectric.buildActivity(MainDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		TestData.waitForTasks();
		assertEquals(GcDetPagerHost.getNavToTab(), pager(det).getCurrentItem());
		leaveMap(det);
		service.destroy();
	}

	@Test
	public void navigatorsGetTheTarget() throws Exception {
		MainDetailActivity a = openCache("GC1BBBB");
		Menu menu = shadowOf(a).getOptionsMenu();
		// Sygic and Waze stay hidden while their packages are not installed.
		assertFalse(menu.findItem(R.id.menu_sygic).isVisible());
		assertFalse(menu.findItem(R.id.menu_waze).isVisible());
		shadowOf(a).clickMenuItem(R.id.menu_sysnav);
		assertEquals("google.navigation:q=N 50°01.200 E 014°25.200", shadowOf(a).getNextStartedActivity().getDataString());

		for (String pkg : new String[] { "com.sygic.aura", "com.waze" }) {
			PackageInfo p = new PackageInfo();
			p.packageName = pkg;
			shadowOf(a.getPackageManager()).installPackage(p);
		}
		// Installing packages does not refresh the menu; invalidating it and idling rebuilds it,
		// so visibility is evaluated again.
		a.invalidateOptionsMenu();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.findItem(R.id.menu_sygic).isVisible());
		assertTrue(menu.findItem(R.id.menu_waze).isVisible());
		shadowOf(a).clickMenuItem(R.id.menu_sygic);
		// Sygic's URI puts longitude before latitude, each with six decimals; Waze's puts latitude
		// first.
		assertEquals("com.sygic.aura://coordinate|14.420000|50.020000|drive", shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(a).clickMenuItem(R.id.menu_waze);
		assertEquals("waze://?ll=50.020000,14.420000&navigate=yes", shadowOf(a).getNextStartedActivity().getDataString());

		// a waypoint's menu on the waypoints tab: Waze to the parking
		pager(a).setCurrentItem(GcDetPagerHost.TAB_WAYPOINTS);
		ShadowLooper.idleMainLooper();
		ListView wpts = GpsTest.page(a, GcDetWpts.class).getListView();
		// Clicking the first waypoint row opens a dialog that lists menu items; the loop clicks
		// the item with the Waze id.
		wpts.performItemClick(null, 0, 0);
		AlertDialog menuDlg = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menuDlg.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((android.view.MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.menu_waze)
				items.performItemClick(null, i, 0);
		ShadowLooper.idleMainLooper();
		// The URI carries the waypoint's coordinates, 50.021, 14.421, not the cache's.
		assertEquals("waze://?ll=50.021000,14.421000&navigate=yes", shadowOf(a).getNextStartedActivity().getDataString());
		service.destroy();
	}
}
