/*
 * Round-trip tests for the GPX export, from the search list and from one cache's detail. Each test
 * imports the sample data and flattens the chosen caches' database rows into strings with caches.
 * It exports through export, points the database preference at a new file and imports the GPX back
 * through the menu. The flattened strings from before and after must then match exactly. export
 * drives the file dialog of whatever screen it is given; caches opens and closes the database
 * itself.
 */
package cz.prileno;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoLog;
import cz.prileno.data.Waypoint;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The export of the search list and of the cache detail to GPX.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportGpxTest {

	/** The export menu of the screen a shows; OK in its file dialog with the Geoget GPX format. */
	static File export(MainDetailActivity a) throws Exception {
		// Opens the export file dialog; the next steps reach its views through the latest dialog,
		// so nothing may open another dialog in between.
		shadowOf(a).clickMenuItem(R.id.menu_exp_gpx);
		((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spFormat)).setSelection(1);
		// The name is read before OK, because the dialog is closed afterwards and the returned
		// File is built from this name.
		String name = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_file_name)).getText().toString();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// The dialog closing is the only sign the test uses that the export has ended.
		TestData.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return new File(PreferenceHelper.getInstance().getDataFolder(), name);
	}

	/** What the database holds of each of the caches. */
	static List<String> caches(String... codes) {
		// One string per code, in the order the codes are given, so two calls can be compared
		// directly.
		List<String> all = new ArrayList<>();
		GgDbAdapter db = GgDbAdapter.getInstance();
		db.open();
		for (String code : codes) {
			GeoCache c = db.readCache(code, false);
			// Numbers are turned into strings with "" +; String.join writes a null text field as
			// "null", so nulls must match too.
			StringBuilder sb = new StringBuilder(String.join("|", c.code, c.name, c.type, c.size, c.owner, c.hint,
					c.shortDescr, c.longDescr, "" + c.diff, "" + c.terr, "" + c.status, "" + c.getLat(), "" + c.getLon(),
					"" + c.dateHidden, "" + c.dateFound, "" + c.gs_cacheid));
			// A cache whose waypoint or log list is null adds nothing here, the same as an empty
			// list.
			if (c.wpts != null) for (Waypoint w : c.wpts)
				sb.append(String.join("|", " wpt", w.prefix, w.name, w.type, w.shortDescr, "" + w.getLat(), "" + w.getLon()));
			if (c.logs != null) for (GeoLog l : c.logs)
				sb.append(String.join("|", " log", "" + l.gs_logid, "" + l.date, l.type, l.finder, l.text));
			// Tags are sorted by their text, so a different order from the database does not fail
			// the comparison.
			sb.append(" tags ").append(c.tags.stream().map(Object::toString).sorted().collect(Collectors.toList()));
			all.add(sb.toString());
		}
		// Closed before returning, because the test switches the database file right after.
		db.close();
		return all;
	}

	@Test
	public void exportedListImportsAsTheSameCaches() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		String[] codes = { "GC1AAAA", "GC1BBBB", "GC1CCCC", "GC1DDDD" };
		List<String> before = caches(codes);
		// the folder last saved to is gone: the file goes to the data folder that the dialog shows
		String folder = PreferenceHelper.getInstance().getDataFolder();
		// The remembered path lies in a missing subfolder, which forces the dialog's fallback that
		// the comment above describes.
		PreferenceHelper.getInstance().getSharedPreferences().edit().putString("FileSelDlg1", folder + "/gone/list.gpx").commit();
		ListView list = SearchTest.openList(main, MainMenuContent.FRG_SRC);
		File gpx = export((MainDetailActivity) list.getContext());

		// a new, empty database
		PreferenceHelper.getInstance().getSharedPreferences().edit().putString(PreferenceHelper.PREFS_DB, "copy.db3").commit();
		String report = ImportGpxTest.importFromMenu(main, gpx.getName());
		// The report's leading counts must read 4 caches imported, 0 updated and 3 waypoints; on
		// failure the message shows the whole report.
		assertTrue(report, report.startsWith("Počet importovaných keší: 4\nPočet aktualizovaných keší: 0\nPočet importovaných waypointů: 3\n"));
		// Joining with newlines makes a failure show the differing cache lines side by side.
		assertEquals(String.join("\n", before), String.join("\n", caches(codes)));
	}

	@Test
	public void exportedCacheImportsAsTheSameCache() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		List<String> before = caches("GC1BBBB");
		ListView list = SearchTest.openList(main, MainMenuContent.FRG_SRC);
		// Row 1 is the second cache of the list, the one read into before.
		list.performItemClick(null, 1, 0);
		MainDetailActivity a = (MainDetailActivity) list.getContext();
		// Both conditions are needed: the detail fragment must exist and no progress dialog may
		// still be showing before the menu is used.
		TestData.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_DET) != null
				&& !ShadowDialog.getLatestDialog().isShowing());
		File gpx = export(a);

		PreferenceHelper.getInstance().getSharedPreferences().edit().putString(PreferenceHelper.PREFS_DB, "copy.db3").commit();
		String report = ImportGpxTest.importFromMenu(main, gpx.getName());
		// The one exported cache comes back with its 2 waypoints.
		assertTrue(report, report.startsWith("Počet importovaných keší: 1\nPočet aktualizovaných keší: 0\nPočet importovaných waypointů: 2\n"));
		assertEquals(before, caches("GC1BBBB"));
	}
}
