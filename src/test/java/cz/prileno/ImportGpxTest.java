package cz.prileno;

import android.util.Pair;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.prileno.data.GeoCache;
import cz.prileno.data.Waypoint;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Import item -> GPX import: the file chosen in the data folder lands in the database and the
 * report shows the counts.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportGpxTest {

	/** Import item, GPX import, the file name picked in the file dialog; returns the report. */
	static String importFromMenu(MainActivity main, String name) throws Exception {
		MainDetailActivity detail = TestData.openItem(main, MainMenuContent.FRG_IMP);
		detail.findViewById(R.id.btn_import_gpx).performClick();
		TestData.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The file dialog lists Pairs whose second element is the file name.
		ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((Pair<?, ?>) list.getItemAtPosition(i)).second))
				list.performItemClick(null, i, 0);
		// The import runs in the background, and the report fragment appears when it ends.
		TestData.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_IML) != null);
		return ((TextView) detail.findViewById(R.id.textView2)).getText().toString();
	}

	@Test
	public void importsAndReimportUpdates() throws Exception {
		MainActivity main = TestData.startApp();
		File gpx = TestData.copyToDataFolder("sample.gpx");
		String report = importFromMenu(main, "sample.gpx");
		// Four new caches, with three waypoints among them.
		assertTrue(report, report.startsWith("Počet importovaných keší: 4\nPočet aktualizovaných keší: 0\nPočet importovaných waypointů: 3\n"));

		GgDbAdapter db = GgDbAdapter.getInstance();
		db.open();
		GeoCache alpha = db.readCache("GC1AAAA", false);
		assertEquals("Alpha", alpha.name);
		assertEquals(2, alpha.logs.size());
		assertEquals(20200601, alpha.dateFound);
		assertTrue(alpha.hasTag("attribute", "dogs-yes"));
		// Apostrophes are stripped from the list text before comparing.
		assertEquals("[P1, S1]", db.readCache("GC1BBBB", false).wpts.toString().replace("'", ""));
		db.close();

		// the same file, changed: the caches and waypoints are updated, not doubled; texts that
		// compress far below their size are read back whole
		String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
		// 6006 and 12000 characters of repeated text, which compress to a small fraction of their
		// size.
		String longText = "Long A" + " x".repeat(3000), logText = "TFTC".repeat(3000);
		Files.write(gpx.toPath(), text.replace(">Alpha<", ">Alpha II<").replace("Beta parking", "Beta car park")
				.replace(">Long A<", ">" + longText + "<").replace(">TFTC<", ">" + logText + "<")
				.getBytes(StandardCharsets.UTF_8));
		report = importFromMenu(main, "sample.gpx");
		// All four caches already exist, so all are updated and none is added.
		assertTrue(report, report.startsWith("Počet importovaných keší: 0\nPočet aktualizovaných keší: 4\n"));
		db.open();
		assertEquals(4, db.getCacheCount());
		alpha = db.readCache("GC1AAAA", false);
		assertEquals("Alpha II", alpha.name);
		assertEquals(2, alpha.logs.size());
		assertEquals(longText, alpha.longDescr);
		assertEquals(logText, alpha.logs.get(0).text);
		GeoCache beta = db.readCache("GC1BBBB", false);
		// Still two waypoints: the imported ones replace the stored ones instead of joining them.
		assertEquals(2, beta.wpts.size());
		assertEquals("Beta car park", beta.wpts.get(0).name);
		db.close();
	}

	@Test
	public void importRules() throws Exception {
		MainActivity main = TestData.startApp();
		String text = new String(Files.readAllBytes(TestData.copyToDataFolder("sample.gpx").toPath()), StandardCharsets.UTF_8);
		TestData.importSample();

		// a broken file: the report tells the error and nothing is written, not even its first caches
		File broken = new File(PreferenceHelper.getInstance().getDataFolder(), "broken.gpx");
		// The file ends before GC1CCCC, so its XML is incomplete. Alpha's new name in the first
		// part must not be saved.
		Files.write(broken.toPath(), text.replace(">Alpha<", ">Alpha II<").substring(0, text.indexOf("GC1CCCC")).getBytes(StandardCharsets.UTF_8));
		String report = importFromMenu(main, "broken.gpx");
		assertTrue(report, report.startsWith("Počet importovaných keší: 0\nPočet aktualizovaných keší: 0\n") && report.contains("Error:"));
		GgDbAdapter db = GgDbAdapter.getInstance();
		db.open();
		GeoCache alpha = db.readCache("GC1AAAA", false);
		assertEquals("Alpha", alpha.name);
		// The tag from the earlier successful import is still there.
		assertTrue(alpha.hasTag(ImportGpx.LAST_IMPORT, "x"));
		// the user marks a waypoint "do not overwrite"
		Waypoint parking = db.readCache("GC1BBBB", false).wpts.get(0);
		parking.doNotOverwrite = true;
		parking.update(db);
		db.close();

		// a found log by the user's nickname marks the cache found; a marked waypoint stays as it is
		PreferenceHelper.getInstance().setNickname("Other");
		Files.write(broken.toPath(), text.replace("Write note", "Found it").replace("Beta parking", "Beta car park")
				.replace("Beta stage 1", "Beta stage one").getBytes(StandardCharsets.UTF_8));
		importFromMenu(main, "broken.gpx");
		db.open();
		GeoCache beta = db.readCache("GC1BBBB", false);
		// The date of that find becomes the found date.
		assertEquals(20210105, beta.dateFound);
		// Marked do-not-overwrite, this waypoint keeps its old name despite the new one in the
		// file.
		assertEquals("Beta parking", beta.wpts.get(0).name);
		assertEquals("Beta stage one", beta.wpts.get(1).name);
		db.close();
	}
}
