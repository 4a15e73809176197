package cz.prileno;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import cz.prileno.data.GeoPoint;
import cz.prileno.data.Track;
import cz.prileno.data.Waypoint;
import cz.prileno.map.MapConfig;
import cz.prileno.service.LocationService;
import cz.prileno.ui.NearestContextMenuItem;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;
import tileserver.TileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The maps, online tiles from the tile server stand-in (stubs/tileserver), with the sample caches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

	static final int ZOOM = 14;
	// Alpha, the found traditional of sample.gpx
	static final double LAT = 50.01, LON = 14.41;

	/**
	 * Started at most once per test, on any free port (port 0), and shared by every type with an
	 * empty url.
	 */
	TileServer server;

	@After
	public void stopServer() {
		// Null when no test type had an empty url.
		if (server != null)
			server.stop();
	}

	/**
	 * Started app with the sample caches, the map at Alpha (zoom 14, not following the GPS); the
	 * map types (name, url; "" for the stand-in, which this starts) in map-config.xml.
	 */
	MainActivity start(String... types) throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		StringBuilder cfg = new StringBuilder("<prileNo><MapSource><type>Google</type><name>Test</name><storage>database</storage>");
		// types come in name and url pairs, so an odd count throws at types[i + 1].
		for (int i = 0; i < types.length; i += 2) {
			String url = types[i + 1];
			if (url.isEmpty()) {
				if (server == null)
					server = TileServer.start(0);
				url = "http://127.0.0.1:" + server.port() + "/{z}/{x}/{y}.png";
			}
			// The type index follows this order: setMapType(1) picks the second pair. "Flipped"
			// numbers its tile rows from the bottom, as tile() does with flipped.
			cfg.append("<MapType mode=\"basic\"><name>").append(types[i]).append("</name><file>").append(types[i]).append("</file><url>")
					.append(url).append("</url><minZoom>1</minZoom><maxZoom>18</maxZoom>")
					.append(types[i].equals("Flipped") ? "<invertY>true</invertY>" : "").append("</MapType>");
		}
		try (FileWriter w = new FileWriter(new File(PreferenceHelper.getInstance().getDataFolder(), "map-config.xml"))) {
			w.write(cfg + "</MapSource></prileNo>");
		}
		// The config was already read when the app started; dropping the instance makes the next
		// map read this file.
		MapConfig.deleteInstance();
		GeoPoint p = new GeoPoint();
		p.setLat(LAT);
		p.setLon(LON);
		PreferenceHelper.getInstance().setLastPoint(p);
		PreferenceHelper.getInstance().setMapZoom(ZOOM);
		// A map that follows the GPS would leave the point set above.
		PreferenceHelper.getInstance().setMovingMap(false);
		return main;
	}

	/** Lays out and draws the screen until the picture passes (at most 1000 rounds, 20 s and more). */
	static Bitmap show(MainDetailActivity a, Predicate<Bitmap> until) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		// Each round advances the main looper by 50 ms and sleeps 20 ms of real time, so tiles
		// loaded off the main thread can arrive. 1000 rounds sleep 20 s and run 50 s of looper
		// time.
		for (int i = 0; i < 1000; i++) {
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			// Clears the last round's picture, so only this frame is tested.
			bmp.eraseColor(0);
			root.draw(new Canvas(bmp));
			if (until.test(bmp))
				break;
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		return bmp;
	}

	/** Pixels of the colour rgb, within the steps of the map's 16-bit tile bitmaps. */
	static int count(Bitmap bmp, int rgb) {
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		int n = 0;
		// A tolerance of 8 per channel covers the 16-bit tiles: 5 bits of red and blue keep steps
		// of 8, 6 bits of green steps of 4. Alpha is ignored.
		for (int p : px)
			if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 8 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 8
					&& Math.abs((p & 255) - (rgb & 255)) < 8)
				n++;
		return n;
	}

	/** The stand-in's colour of the tile under lat/lon at zoom z (flipped: rows from the bottom). */
	static int tile(int z, double lat, double lon, boolean flipped) {
		int y = MercatorProjection.latitudeToTileY(lat, (byte) z);
		// Flipped rows count from the bottom. At zoom 14 there are 16384 rows, so row y becomes
		// 16383 - y.
		return TileServer.color(z, MercatorProjection.longitudeToTileX(lon, (byte) z), flipped ? (1 << z) - 1 - y : y);
	}

	/** Whether a good part of a tile of that colour is on the screen. */
	static boolean shows(Bitmap bmp, int rgb) {
		// The threshold keeps a few scattered pixels of a similar colour from counting as a tile.
		return count(bmp, rgb) > 20000;
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Lets a cache read that the map started run to its end. */
	static void read() throws Exception {
		// The read starts after a delay on the main looper and then runs as a background task.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		TestData.waitForTasks();
	}

	/** The map view (old or new) of the map screen. */
	static View mapView(MainDetailActivity a) {
		View v = a.findViewById(R.id.mapMf);
		return v != null ? v : a.findViewById(R.id.map);
	}

	/**
	 * A long press at the centre of the map: the list of nearest points that it opens (codes,
	 * waypoints as W:code), the first entry being the spot itself.
	 */
	static List<String> nearest(MainDetailActivity a) {
		View mv = mapView(a);
		// The looper passes 500 ms between down and up, so the long press fires before the finger
		// is lifted.
		touch(mv, MotionEvent.ACTION_DOWN, mv.getWidth() / 2f, mv.getHeight() / 2f);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		touch(mv, MotionEvent.ACTION_UP, mv.getWidth() / 2f, mv.getHeight() / 2f);
		ListView l = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> near = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			GeoPoint g = ((NearestContextMenuItem) l.getAdapter().getItem(i)).geoPoint;
			near.add((g instanceof Waypoint ? "W:" : "") + g.code);
		}
		return near;
	}

	/** The map's More menu: chooses the item id. */
	static void more(MainDetailActivity a, int id) {
		a.findViewById(R.id.btn_more).performClick();
		ListView l = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((MenuItem) l.getAdapter().getItem(i)).getItemId() == id)
				l.performItemClick(l.getAdapter().getView(i, null, l), i, 0);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * show() for a map whose tiles are all kept: after a while, a reload of the caches redraws it
	 * (under the host the first frame of such a map may stay placed where the map was before it
	 * moved to its point).
	 */
	static Bitmap showKept(MainDetailActivity a, int rgb) throws Exception {
		// The predicate fails for 20 calls, so at least 20 frames are drawn first. The long press
		// on the caches button then reloads them and forces a redraw.
		int[] rounds = {0};
		show(a, b -> ++rounds[0] > 20);
		a.findViewById(R.id.btn_caches).performLongClick();
		read();
		return show(a, b -> shows(b, rgb));
	}

	/** Pixels that differ between a and b in the box of 20x40 above x, y. */
	static int changed(Bitmap a, Bitmap b, int x, int y) {
		// The box runs from x - 10 to x + 9 and from y - 40 to y - 1. x must be at least 10 and y
		// at least 40, or getPixel throws.
		int n = 0;
		for (int i = x - 10; i < x + 10; i++)
			for (int j = y - 40; j < y; j++)
				if (a.getPixel(i, j) != b.getPixel(i, j))
					n++;
		return n;
	}

	/**
	 * The map (old or new) opens at Alpha and shows the stand-in's tiles; it draws the caches and
	 * waypoints near it by itself; a long press lists the nearest points and choosing Alpha opens
	 * its detail. Opened again with the server down, the map shows the tiles that it keeps, and it
	 * follows the GPS.
	 */
	void mapShowsTilesCachesAndOpensDetail(boolean oldMap) throws Exception {
		MainActivity main = start("Tiles", "");
		PreferenceHelper.getInstance().getSharedPreferences().edit().putBoolean("pref_use_old_map", oldMap)
				.putString("pref_map_wpts", "all").commit();
		MainDetailActivity map = TestData.openItem(main, MainMenuContent.FRG_MAP);
		assertEquals(oldMap ? GcDetMap.class : GcDetMapNew.class, map.getSupportFragmentManager().findFragmentByTag("MAP").getClass());
		int alpha = tile(ZOOM, LAT, LON, false);
		// Kept as the picture before any cache was read, to compare with later frames.
		Bitmap before = show(map, b -> shows(b, alpha)).copy(Bitmap.Config.ARGB_8888, false);
		assertTrue(shows(before, alpha));

		// the map reads the caches near it by itself
		read();
		View mv = mapView(map);
		int[] at = new int[2];
		mv.getLocationInWindow(at);
		// The bitmap holds the whole window, so the map's centre is taken in window coordinates.
		int x = at[0] + mv.getWidth() / 2, y = at[1] + mv.getHeight() / 2;
		// Alpha lies at the centre, and its mark appears in the box once the caches have been
		// read.
		assertTrue(changed(before, show(map, b -> changed(before, b, x, y) > 100), x, y) > 100);

		List<String> near = nearest(map);
		// Entry 0 is the pressed spot. pref_map_wpts "all" adds the two waypoints of GC1BBBB.
		assertEquals(Arrays.asList("GC1AAAA", "GC1BBBB", "W:GC1BBBB", "W:GC1BBBB"), near.subList(1, 5));
		ListView l = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Position 1 is GC1AAAA, because position 0 is the spot.
		l.performItemClick(l.getAdapter().getView(1, null, l), 1, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("GC1AAAA", GlobalDataManager.getInstance().getCurrentCache().code);
		assertNotNull(map.getSupportFragmentManager().findFragmentByTag("DET"));

		// From here on the map gets no tiles from the server, only those it stored.
		server.stop();
		map = TestData.openItem(main, MainMenuContent.FRG_MAP);
		assertTrue(shows(showKept(map, alpha), alpha));
		assertEquals("1.32 km", distanceAfterFix(map));
	}

	/** The map screen's distance to the target GC1BBBB after a GPS fix at Alpha. */
	static String distanceAfterFix(FragmentActivity a) throws Exception {
		// Granted before the service is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ServiceController<LocationService> sc = Robolectric.buildService(LocationService.class).create();
		// The target is set before the fix, so the fix updates the distance to it.
		GlobalDataManager.getInstance().setNavigateTo(CacheDetailTest.read("GC1BBBB"));
		GpsTest.fix(LAT, LON, 0);
		sc.destroy();
		return ((TextView) a.getSupportFragmentManager().findFragmentByTag("MAP").getView().findViewById(R.id.item_distance)).getText().toString();
	}

	/** On a tablet the (old) map opens in the pane beside the menu and follows the GPS too. */
	@Test
	@Config(qualifiers = "sw600dp")
	public void mapInPaneFollowsGps() throws Exception {
		MainActivity main = start("Tiles", "");
		PreferenceHelper.getInstance().getSharedPreferences().edit().putBoolean("pref_use_old_map", true).commit();
		// On sw600dp the map fragment is added to MainActivity itself, so the distance is read
		// from main.
		main.onItemSelected(MainMenuContent.FRG_MAP);
		ShadowLooper.idleMainLooper();
		assertEquals("1.32 km", distanceAfterFix(main));
	}

	@Test
	public void newMapShowsTilesCachesAndOpensDetail() throws Exception {
		mapShowsTilesCachesAndOpensDetail(false);
	}
	@Test
	public void oldMapShowsTilesCachesAndOpensDetail() throws Exception {
		mapShowsTilesCachesAndOpensDetail(true);
	}

	/** The map's filter (More, Filter) narrows the caches on the map. */
	@Test
	public void filterAppliesToMap() throws Exception {
		MainDetailActivity map = TestData.openItem(start("Tiles", ""), MainMenuContent.FRG_MAP);
		show(map, b -> shows(b, tile(ZOOM, LAT, LON, false)));
		// A long press on the caches button reloads the caches.
		map.findViewById(R.id.btn_caches).performLongClick();
		read();
		assertTrue(nearest(map).contains("GC1BBBB"));

		more(map, R.id.map_filter);
		Intent filter = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals("FLT", filter.getStringExtra("item_id"));
		// the filter screen keeps its settings in the preferences: found caches only
		PreferenceHelper.getInstance().getSharedPreferences().edit()
				.putString("flt_foundStatus", map.getResources().getStringArray(R.array.flt_foundValues)[1]).commit();
		// The result makes the map read the caches again with the new filter.
		shadowOf(map).receiveResult(filter, Activity.RESULT_OK, null);
		read();
		List<String> near = nearest(map);
		assertTrue(near.contains("GC1AAAA"));
		assertFalse(near.contains("GC1BBBB"));
	}

	/**
	 * The layer button: a long press goes to the next map type, a press opens the quick selection,
	 * whose entries (added with its button) bring their map back.
	 */
	@Test
	public void layerAndQuickSelectChangeTheMap() throws Exception {
		MainDetailActivity map = TestData.openItem(start("Tiles", "", "Flipped", ""), MainMenuContent.FRG_MAP);
		// At zoom 14 row y and row 16383 - y are never the same row, so the two types draw
		// different tiles here.
		int tiles = tile(ZOOM, LAT, LON, false), flipped = tile(ZOOM, LAT, LON, true);
		assertTrue(shows(show(map, b -> shows(b, tiles)), tiles));
		map.findViewById(R.id.btn_layer).performClick();
		Dialog qms = ShadowDialog.getLatestDialog();
		// Adds the current type, Tiles, as the one quick-selection entry.
		qms.findViewById(R.id.button1).performClick();
		qms.dismiss();

		// A long press switches to the next type, Flipped.
		map.findViewById(R.id.btn_layer).performLongClick();
		ShadowLooper.idleMainLooper();
		Bitmap b1 = show(map, b -> shows(b, flipped));
		assertTrue(shows(b1, flipped));
		assertFalse(shows(b1, tiles));

		map.findViewById(R.id.btn_layer).performClick();
		ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		assertEquals(1, l.getAdapter().getCount());
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		ShadowLooper.idleMainLooper();
		// Tiles were already kept, so the first frame may be stale.
		assertTrue(shows(showKept(map, tiles), tiles));
	}

	/** The track view draws a recorded track on its map page. */
	@Test
	public void trackViewDrawsTrack() throws Exception {
		MainActivity main = start("Tiles", "");
		PreferenceHelper.getInstance().getSharedPreferences().edit().putBoolean("pref_map_disp_track", true).commit();
		Track t = Track.create();
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		db.open();
		// Five points 0.002° apart eastwards and one minute apart: 0.008° of longitude at latitude
		// 50, about 0.57 km.
		for (int i = 0; i < 5; i++) {
			Location loc = new Location("gps");
			loc.setLatitude(LAT);
			loc.setLongitude(LON + i * 0.002);
			loc.setTime(1600000000000L + i * 60000);
			db.saveTrackPoint(t.trackid, loc);
		}
		db.close();
		MainDetailActivity tlm = TestData.openItem(main, MainMenuContent.FRG_TLM);
		TestData.waitForTasks();
		ListView l = ((TrackLogManager) tlm.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_TLM)).getListView();
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		// The popup is not shown under the test runner, so its listener is called directly.
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(R.id.tlm_view));
		TestData.waitForTasks();
		((ViewPager) tlm.findViewById(R.id.pager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		int track = PreferenceHelper.getInstance().getColor("pref_map_tcol");
		assertTrue(count(show(tlm, b -> count(b, track) > 300), track) > 300);
	}

	/**
	 * Without tiles: with the server down, the new map shows the part of a kept tile of a lower
	 * zoom enlarged; with a template that is no URL, the old map shows the placeholder grid; the
	 * vector map source without its map file says so.
	 */
	@Test
	public void withoutTilesMapsShowKeptParentOrPlaceholder() throws Exception {
		MainActivity main = start("Tiles", "", "Bad", "127.0.0.1/{z}/{x}/{y}.png");
		// Zoom 13 is shown first, so its tile is stored before the server stops.
		PreferenceHelper.getInstance().setMapZoom(ZOOM - 1);
		MainDetailActivity map = TestData.openItem(main, MainMenuContent.FRG_MAP);
		int parent = tile(ZOOM - 1, LAT, LON, false);
		assertTrue(shows(show(map, b -> shows(b, parent)), parent));
		server.stop();
		map.findViewById(R.id.btn_zoom_in).performClick();
		// enlarged: more of its colour than a tile holds
		assertTrue(count(show(map, b -> count(b, parent) > 100000), parent) > 100000);

		PreferenceHelper.getInstance().getSharedPreferences().edit().putBoolean("pref_use_old_map", true).commit();
		// Type 1 is "Bad", whose template has no scheme.
		PreferenceHelper.getInstance().setMapType(1);
		map = TestData.openItem(main, MainMenuContent.FRG_MAP);
		// 500000 of the 921600 screen pixels, more than half, must be white.
		assertTrue(count(show(map, b -> count(b, 0xFFFFFF) > 500000), 0xFFFFFF) > 500000);

		PreferenceHelper.getInstance().getSharedPreferences().edit().putBoolean("pref_use_old_map", false).commit();
		PreferenceHelper.getInstance().setMapSource(1);
		TestData.openItem(main, MainMenuContent.FRG_MAP);
		assertEquals(main.getString(R.string.pref_map_file_missing), ShadowToast.getTextOfLatestToast());
	}
}
