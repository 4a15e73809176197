/*
 * Drives the ad-hoc waypoint screen opened from the WPT main-menu item under Robolectric, using
 * the helpers of CacheDetailTest: one test adds, renames and deletes a waypoint stored under GC0,
 * and the other checks that saving with an empty or already used prefix keeps the editor open and
 * shows a toast.
 */
package cz.prileno;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static cz.prileno.CacheDetailTest.*;
import static org.junit.Assert.*;

/**
 * The ad-hoc waypoints (main-menu item WPT, the pseudo-cache GC0): add, list, edit, delete, and
 * the prefix rules of the waypoint editor.
 */
@RunWith(RobolectricTestRunner.class)
public class AdHocWaypointTest {

	@Test
	public void addListEditDelete() throws Exception {
		MainActivity main = TestData.startApp();
		MainDetailActivity adhoc = TestData.openItem(main, "WPT");
		TestData.waitForTasks();
		GcDetWpts w = page(adhoc, GcDetWpts.class);
		// While GC0 has no waypoints the list has no adapter at all, not an empty one.
		assertNull(w.getListAdapter());
		w.getView().findViewById(R.id.btn_add).performClick();
		popup(adhoc, p -> {
			WptDetail d = page(p, WptDetail.class);
			setText(d, R.id.editText4, "Car");
			setText(d, R.id.editText1, "49°59.000");
			setText(d, R.id.editText2, "014°30.000");
		});
		assertEquals(1, w.getListAdapter().getCount());
		assertEquals("Car", wpt("GC0", "01").name);
		// 014°30.000 is 14 degrees plus 30 minutes, and 30 / 60 = 0.5, so the stored longitude is
		// 14.5.
		assertEquals(14.5, wpt("GC0", "01").getLon(), 1e-9);

		rowMenu(w, "01", R.id.wpt_edit);
		popup(adhoc, p -> setText(page(p, WptDetail.class), R.id.editText4, "Car park"));
		assertEquals("Car park", wpt("GC0", "01").name);

		rowMenu(w, "01", R.id.wpt_del);
		confirm();
		assertEquals(0, w.getListAdapter().getCount());
		// Deleting the only waypoint leaves GC0 with no waypoint list rather than an empty one.
		assertNull(read("GC0").wpts);
	}

	@Test
	public void prefixRules() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		TestData.openItem(main, "WPT").finish();
		// then a cache is opened (current cache GC1BBBB, with the prefixes P1 and S1)
		openDetail(main, "GC1BBBB").finish();
		MainDetailActivity adhoc = TestData.openItem(main, "WPT");
		TestData.waitForTasks();
		GcDetWpts w = page(adhoc, GcDetWpts.class);
		w.getView().findViewById(R.id.btn_add).performClick();
		PopupActivity p = popup(adhoc, q -> setText(page(q, WptDetail.class), R.id.editText3, ""));
		// The editor stays open when the prefix is empty.
		assertFalse(p.isFinishing());
		assertEquals(p.getString(R.string.wpt_prefix_missing), ShadowToast.getTextOfLatestToast());
		// P1 is free among the ad-hoc waypoints, whatever the cache seen before has
		w.getView().findViewById(R.id.btn_add).performClick();
		assertTrue(popup(adhoc, q -> setText(page(q, WptDetail.class), R.id.editText3, "P1")).isFinishing());
		w.getView().findViewById(R.id.btn_add).performClick();
		// A second waypoint with the same prefix P1 is refused as invalid, so GC0 still holds one
		// waypoint.
		p = popup(adhoc, q -> setText(page(q, WptDetail.class), R.id.editText3, "P1"));
		assertFalse(p.isFinishing());
		assertEquals(p.getString(R.string.wpt_prefix_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(1, read("GC0").wpts.size());
		assertEquals(1, w.getListAdapter().getCount());
	}
}
