package cz.prileno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import cz.prileno.data.Track;
import cz.prileno.service.LocationService;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track recording by the location service (GgDbAdapter's track tables) and the track manager
 * (TLM item): list, rename, export, merge, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

	/** A stored track (Track.create) of n points 0.001° apart northwards, step ms apart from time. */
	static long track(int n, long time, long step) {
		Track t = Track.create();
		GgDbAdapter db = GgDbAdapter.getInstance();
		db.open();
		for (int i = 0; i < n; i++) {
			Location l = new Location("gps");
			l.setLatitude(50.0 + i * 0.001);
			l.setLongitude(14.4);
			l.setAltitude(240);
			l.setTime(time + i * step);
			db.saveTrackPoint(t.trackid, l);
		}
		// 0.001° of latitude is about 111.2 m, so n = 5 stores an odometer of 4 × 111.2 = 444.8 m.
		db.updateTrackHeader(t.trackid, (n - 1) * 111.2);
		db.close();
		return t.trackid;
	}

	/** The stored tracks as "id name size odo" lines. */
	static String stored() {
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		db.open();
		StringBuilder sb = new StringBuilder();
		Cursor c = db.readTrackList();
		while (c.moveToNext())
			sb.append(c.getLong(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(4))
					.append(' ').append(Math.round(c.getDouble(5))).append('\n');
		c.close();
		db.close();
		return sb.toString();
	}

	static TrackLogManager openManager(MainActivity main) throws Exception {
		MainDetailActivity tlm = TestData.openItem(main, MainMenuContent.FRG_TLM);
		TestData.waitForTasks();
		return (TrackLogManager) tlm.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_TLM);
	}

	/** Row texts: name | points, distance. */
	static String rows(ListView l) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			sb.append(((TextView) v.findViewById(R.id.tlm_name)).getText()).append(" | ")
					.append(((TextView) v.findViewById(R.id.tlm_info)).getText()).append('\n');
		}
		return sb.toString();
	}

	/** Taps row pos and chooses action id from its menu. */
	static void rowAction(ListView l, int pos, int id) {
		// The tap opens the row's popup menu, which is then the latest one.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, 0);
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
		ShadowLooper.idleMainLooper();
	}

	static void confirm() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.waitForTasks();
	}

	@Test
	public void recordsPointsAndContinuesAfterRestart() throws Exception {
		MainActivity main = GpsTest.start(true);
		PreferenceHelper.getInstance().setMapSaveTrack(true);
		ServiceController<LocationService> sc = GpsTest.startService(TestData.openItem(main, MainMenuContent.FRG_GPS));
		for (int i = 0; i < 5; i++)
			GpsTest.fix(50.0 + i * 0.001, 14.4, 1);
		sc.destroy();
		// the first fix is the start; the 4 steps over 10 m are stored, with the odometer
		long id = LocationService.getTrackId();
		// Four steps of 111.2 m give 444.8, stored as 445.
		assertTrue(stored(), stored().matches(id + " track_\\S+ 4 445\n"));

		// a restarted service goes on in the last track, with its figures
		sc = Robolectric.buildService(LocationService.class).create();
		TestData.waitForTasks();
		assertEquals(id, LocationService.getTrackId());
		assertEquals(4, LocationService.getTrackLog().size());
		// The odometer is recomputed from the 4 loaded points, 3 steps of about 111.2 m, rather
		// than taken from the stored 445.
		assertEquals(333.7, LocationService.getTripStatistics().mOdometer, 0.1);
		GpsTest.fix(50.005, 14.4, 1);
		sc.destroy();
		assertTrue(stored(), stored().matches(id + " track_\\S+ 5 445\n"));
	}

	@Test
	public void managerRenamesExportsMergesDeletes() throws Exception {
		TimeZone tz = TimeZone.getDefault();
		// A fixed zone makes the local times in the PLT file the same on every machine; the old
		// zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
		try {
			MainActivity main = GpsTest.start(true);
			// 2024-01-15 10:00 UTC, then every 30 days (the last in summer time)
			track(5, 1705312800000L, 30 * 86400000L);
			track(2, 1717236000000L, 1000);
			TrackLogManager tlm = openManager(main);
			ListView l = tlm.getListView();
			String name = ((Track) l.getAdapter().getItem(0)).name;
			assertEquals(name + " | 5 points, 444.0 m\n" + name + " | 2 points, 111.0 m\n", rows(l));

			rowAction(l, 0, R.id.tlm_rename);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(d).getView()).setText("Morning walk");
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(rows(l).startsWith("Morning walk | 5 points"));
			// The first track created gets id 1.
			assertTrue(stored().startsWith("1 Morning walk 5"));

			rowAction(l, 0, R.id.tlm_export);
			d = ShadowAlertDialog.getLatestAlertDialog();
			// Ticks the first three formats of the export list: GPX, KML and PLT, as read below.
			for (int i = 0; i < 3; i++)
				d.getListView().performItemClick(null, i, 0);
			confirm();
			String dir = PreferenceHelper.getInstance().getDataFolder() + "/tracks/Morning_walk.";
			String gpx = new String(Files.readAllBytes(new File(dir + "gpx").toPath()), StandardCharsets.UTF_8);
			assertEquals(5, gpx.split("<trkpt ").length - 1);
			assertTrue(gpx, gpx.contains("<trkpt lat=\"50.000000\" lon=\"14.400000\">\r\n<ele>240.00</ele>\r\n<time>2024-01-15T10:00:00Z</time>"));
			assertTrue(gpx, gpx.contains("<time>2024-05-14T10:00:00Z</time>"));
			// The KML and PLT files are written in UTF-16.
			String kml = new String(Files.readAllBytes(new File(dir + "kml").toPath()), StandardCharsets.UTF_16);
			assertTrue(kml, kml.contains("<coordinates>\r\n14.400000000,50.000000000,240.000 \r\n14.400000000,50.001000000,240.000 "));
			String[] plt = new String(Files.readAllBytes(new File(dir + "plt").toPath()), StandardCharsets.UTF_16).split("\r\n");
			// 6 header lines, then one line per point.
			assertEquals(6 + 5, plt.length);
			// local time in days since 1899-12-30
			assertEquals("50.00000000, 14.40000000, 0, 787.4, 45306.458333,,", plt[6]);
			// 120 days later, and .500000 is 12:00 local, because summer time adds 2 h.
			assertEquals("50.00400000, 14.40000000, 0, 787.4, 45426.500000,,", plt[10]);

			// the ticked tracks go into the newer one, which the service records
			PreferenceHelper.getInstance().setMapSaveTrack(true);
			ServiceController<LocationService> sc = Robolectric.buildService(LocationService.class).create();
			TestData.waitForTasks();
			for (int i = 0; i < 2; i++)
				((Track) l.getAdapter().getItem(i)).checked = true;
			shadowOf(tlm.getActivity()).clickMenuItem(R.id.tlm_merge);
			confirm();
			// 5 + 2 points; the row shows the two stored odometers added: 444.8 + 111.2 = 556.
			assertEquals(name + " | 7 points, 556.0 m\n", rows(l));
			// its next save keeps the merged points (with the gap between the parts) in the distance
			GpsTest.fix(50.002, 14.4, 1);
			sc.destroy();
			// Recomputed over all points: 444.8 + a 444.8 gap from 50.004 back to 50.0 + 111.2 +
			// the new 111.2 = 1112.
			assertTrue(stored(), stored().matches("\\d+ track_\\S+ 8 1112\n"));

			rowAction(l, 0, R.id.tlm_delete);
			confirm();
			// it was the recording track: recording goes on in a new one
			assertTrue(stored(), stored().matches(LocationService.getTrackId() + " track_\\S+ 0 0\n"));
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void onePointTrack() throws Exception {
		MainActivity main = GpsTest.start(true);
		PreferenceHelper.getInstance().setMapSaveTrack(true);
		track(1, 1717236000000L, 0);
		// One day after the other one-point track.
		long id = track(1, 1717322400000L, 0);
		// an older track with one point is dropped from the list, the newest one stays
		ListView l = openManager(main).getListView();
		assertEquals(1, l.getAdapter().getCount());
		assertTrue(rows(l), rows(l).endsWith(" | 1 points, 0.0 m\n"));
		assertEquals(id, ((Track) l.getAdapter().getItem(0)).trackid);

		// the service goes on in it
		ServiceController<LocationService> sc = Robolectric.buildService(LocationService.class).create();
		TestData.waitForTasks();
		assertEquals(id, LocationService.getTrackId());
		assertEquals(1, LocationService.getTrackLog().size());
		// A single point gives no distance, and the trip centre is that point.
		assertEquals(0, LocationService.getTripStatistics().mOdometer, 0);
		assertEquals(50.0, LocationService.getTripStatistics().mCenter.getLat(), 1e-9);
		sc.destroy();
	}
}
