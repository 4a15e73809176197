package cz.prileno;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import cz.prileno.cmd.CmdGpxImport;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: the device, the started app, the sample data (src/test/resources/sample.gpx:
 * GC1AAAA traditional found, GC1BBBB multi with waypoints P1 and S1, GC1CCCC mystery disabled
 * with final FN, GC1DDDD event; all near 50.0N 14.4E).
 */
public class TestData {

	/**
	 * A fresh app process (the app's singletons and the location service's state start empty) and
	 * what the device provides: mounted external storage, the sticky USB broadcast, and a loopback
	 * address for the sync discovery (no multicast group is joined) and for the geocaching API.
	 */
	public static void setUpDevice() {
		// Static singletons outlive a test in the same JVM; without this a test would reuse the
		// previous test's database, preferences and map configuration.
		for (Class<?> c : new Class<?>[] { GlobalDataManager.class, GgDbAdapter.class, PreferenceHelper.class, cz.prileno.map.MapConfig.class })
			ReflectionHelpers.setStaticField(c, "instance", null);
		resetLocationService();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// commit() writes at once, so the values are already set when the app starts and reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ggSyncMulticast", "127.0.0.1:5000")
				// the geocaching API and sign-in on a closed loopback port
				.putString("liveServer", "http://127.0.0.1:9").commit();
		// A sticky broadcast stays stored, so a receiver registered after this call still gets it
		// on registration.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
	}

	/** setUpDevice, then the started MainActivity. */
	public static MainActivity startApp() {
		setUpDevice();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks the main-menu item id and starts the MainDetailActivity that it asks for. */
	public static MainDetailActivity openItem(MainActivity main, String id) {
		return openItemController(main, id).get();
	}

	/** openItem, giving the controller that takes the screen through its lifecycle. */
	public static ActivityController<MainDetailActivity> openItemController(MainActivity main, String id) {
		GridView grid = (GridView) main.getSupportFragmentManager().findFragmentById(R.id.main_grid).getView();
		// Building the item view for the menu index and clicking it runs the menu's own click
		// handler, which the shadow records as the next started activity.
		grid.getAdapter().getView(MainMenuContent.getIndex(id), null, grid).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		ActivityController<MainDetailActivity> detail = Robolectric.buildActivity(MainDetailActivity.class, next).setup();
		// Runs the work that the new screen's setup posted to the main looper before the caller
		// looks at it.
		ShadowLooper.idleMainLooper();
		return detail;
	}

	/**
	 * Idles the main looper until cond holds, at most 20 s (the app's AsyncTasks work on
	 * background threads).
	 */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// 2000 rounds of 10 ms give the 20 s limit.
		for (int i = 0; i < 2000 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One more idle and check, so a condition that came true during the last sleep still
		// passes; otherwise the test fails with "timed out".
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", cond.getAsBoolean());
	}

	/** Copies the test resource name into the app's data folder; returns the copy. */
	public static File copyToDataFolder(String name) throws Exception {
		File f = new File(PreferenceHelper.getInstance().getDataFolder(), name);
		// The data folder or a sub-folder in name may not exist yet.
		f.getParentFile().mkdirs();
		// The name is looked up from the classpath root; a missing resource gives a null stream,
		// and Files.copy then throws.
		try (InputStream in = TestData.class.getResourceAsStream("/" + name)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	/**
	 * Imports sample.gpx from the data folder with the app's GPX import (CmdGpxImport, as the sync
	 * uses it); needs the started app. Returns the import report.
	 */
	public static String importSample() throws Exception {
		copyToDataFolder("sample.gpx");
		return new CmdGpxImport().importFromFile("sample.gpx", "false");
	}

	/**
	 * Waits until the AsyncTasks started so far have run, with the tasks that their results start
	 * (the app's tasks run one after another, on AsyncTask's serial executor).
	 */
	public static void waitForTasks() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
			// This runnable runs only after every task queued before it has finished.
			android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue("timed out", done.await(20, java.util.concurrent.TimeUnit.SECONDS));
			// Delivers the results, which may queue further tasks; three rounds cover chains up to
			// three tasks deep.
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * A fresh process for the location service's shared state (its static fields: position, trip,
	 * track buffers, listeners, alerts).
	 */
	public static void resetLocationService() {
		Class<?> ls = cz.prileno.service.LocationService.class;
		// Emptied rather than replaced, so code still holding these collections sees them empty
		// too.
		for (String f : new String[] { "trackLog", "trackLogTail", "trackTail", "locListener" })
			((java.util.Collection<?>) ReflectionHelpers.getStaticField(ls, f)).clear();
		for (String f : new String[] { "location", "lastLoc", "locationListener" })
			ReflectionHelpers.setStaticField(ls, f, null);
		ReflectionHelpers.setStaticField(ls, "trip", new cz.prileno.data.Trip());
		ReflectionHelpers.setStaticField(ls, "trackId", 0L);
		ReflectionHelpers.setStaticField(ls, "alertPlayed1", false);
		ReflectionHelpers.setStaticField(ls, "alertPlayed2", false);
	}

	/**
	 * A map source on a closed loopback port (map-config.xml in the data folder), so the map
	 * pages that a screen creates download no tiles from the net; needs the started app.
	 */
	public static void loopbackMaps() throws Exception {
		try (java.io.FileWriter w = new java.io.FileWriter(new File(PreferenceHelper.getInstance().getDataFolder(), "map-config.xml"))) {
			w.write("<prileNo><MapSource><type>Google</type><name>Test</name><storage>database</storage>"
					+ "<MapType mode=\"basic\"><name>Tiles</name><file>test</file><url>http://127.0.0.1:9/{z}/{x}/{y}.png</url>"
					+ "<defaultZoom>12</defaultZoom><minZoom>1</minZoom><maxZoom>19</maxZoom><maxAvailZoom>19</maxAvailZoom>"
					+ "</MapType></MapSource></prileNo>");
		}
		cz.prileno.map.MapConfig.deleteInstance();
	}
}
