package cz.prileno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import cz.prileno.data.GeoCache;
import cz.prileno.data.Waypoint;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache detail (DET) and its tabs, opened as a click in the search list opens it: summary,
 * listing with note and variables, compass, reference point, delete; waypoints; tags; a cache
 * that the database does not have.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDetailTest {

	/**
	 * Reads the full cache (false, unlike the lite read in openDetail) and closes the database, so
	 * each assertion sees what is stored.
	 */
	static GeoCache read(String code) {
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		db.open();
		GeoCache c = db.readCache(code, false);
		db.close();
		return c;
	}

	/**
	 * Returns null when no waypoint has the prefix. Throws NullPointerException if the cache or
	 * its waypoint list is missing.
	 */
	static Waypoint wpt(String code, String prefix) {
		for (Waypoint w : read(code).wpts)
			if (w.prefix.equals(prefix)) return w;
		return null;
	}

	/** As a click on the row c of the search list: c becomes the current cache, then DET opens. */
	static MainDetailActivity openDetail(MainActivity main, GeoCache c) throws Exception {
		GlobalDataManager.getInstance().setNavigateTo(c);
		GlobalDataManager.getInstance().setCurrentCache(c);
		PreferenceHelper.getInstance().setCurrentCache(c);
		MainDetailActivity det = TestData.openItem(main, "DET");
		// Lets the detail's background work finish before the caller inspects its pages.
		TestData.waitForTasks();
		return det;
	}

	/** openDetail on the search-list row (a lite read) of the stored cache code. */
	static MainDetailActivity openDetail(MainActivity main, String code) throws Exception {
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		db.open();
		GeoCache c = db.readCache(code, true);
		db.close();
		return openDetail(main, c);
	}

	/**
	 * The last matching fragment wins. Returns null when there is none.
	 */
	static <T> T page(FragmentActivity a, Class<T> cls) {
		T found = null;
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f)) found = cls.cast(f);
		return found;
	}

	/** Swipes the pager of the screen tagged host to the page tab. */
	static void showTab(FragmentActivity a, String host, int tab) {
		((ViewPager) a.getSupportFragmentManager().findFragmentByTag(host).getView().findViewById(R.id.pager)).setCurrentItem(tab);
		// Runs the pending main-thread work, so the new page exists before page() searches for it.
		ShadowLooper.idleMainLooper();
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	static void setText(Fragment f, int id, String s) {
		((TextView) f.getView().findViewById(id)).setText(s);
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row of the waypoint prefix and chooses item in its context menu. */
	static void rowMenu(GcDetWpts w, String prefix, int item) {
		ListView lv = w.getListView();
		// Every row with the prefix gets a click, so the prefix should be unique. The menu is then
		// the latest dialog.
		for (int i = 0; i < lv.getCount(); i++)
			if (((Waypoint) lv.getItemAtPosition(i)).prefix.equals(prefix))
				lv.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Menu entries are matched by item id, not by position, so reordering the menu does not
		// change the choice.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == item)
				shadowOf(menu).clickOnItem(i);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The waypoint editor (PopupActivity "WDT") that from has started for a result: runs edit in
	 * it, chooses Save, and hands the editor's result back to from.
	 */
	static PopupActivity popup(Activity from, Consumer<PopupActivity> edit) {
		// The same intent is passed to receiveResult later, so Robolectric can match it to its
		// request code.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		PopupActivity p = Robolectric.buildActivity(PopupActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		edit.accept(p);
		shadowOf(p).clickMenuItem(R.id.menu_save);
		ShadowLooper.idleMainLooper();
		// Only the result code goes back to from. The result data is null.
		shadowOf(from).receiveResult(i, shadowOf(p).getResultCode(), null);
		ShadowLooper.idleMainLooper();
		// Returned so callers can check isFinishing, because a rejected save leaves the editor
		// open.
		return p;
	}

	@Test
	public void summaryListingCompassRefAndDelete() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		// the map page beside the compass
		TestData.loopbackMaps();
		MainDetailActivity det = openDetail(main, "GC1BBBB");
		GcDetMain m = page(det, GcDetMain.class);
		assertEquals("Beta", text(m, R.id.item_name));
		assertEquals("GC1BBBB", text(m, R.id.item_code));

		showTab(det, "DET", GcDetPagerHost.TAB_LISTING);
		TestData.waitForTasks();
		GcDetListing l = page(det, GcDetListing.class);
		// The listing HTML goes in through loadDataWithBaseURL, and it must contain the long
		// description.
		assertTrue(shadowOf((WebView) l.getView().findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data.contains("Long B"));
		setText(l, R.id.editText1, "Parked by the gate");
		l.getView().findViewById(R.id.button1).performClick();
		setText(l, R.id.editText1, "A=3\nB=7");
		// switched back to the unchanged note: leaving the listing saves both
		l.getView().findViewById(R.id.button1).performClick();
		showTab(det, "DET", GcDetPagerHost.TAB_COMPASS);
		GeoCache c = read("GC1BBBB");
		assertEquals("Parked by the gate", c.note);
		assertEquals("A=3\nB=7", c.variables);

		GcDetCompass compass = page(det, GcDetCompass.class);
		assertEquals("Beta", text(compass, R.id.item_name));
		// The compass target shows the cache's own coordinates.
		assertEquals(FormatUtils.formatCoords(50.02, 14.42, false), text(compass, R.id.text_target));

		shadowOf(det).clickMenuItem(R.id.menu_setref);
		assertEquals(50.02, PreferenceHelper.getInstance().getRefPoint().getLat(), 1e-9);
		assertEquals(14.42, PreferenceHelper.getInstance().getRefPoint().getLon(), 1e-9);

		shadowOf(det).clickMenuItem(R.id.menu_delete);
		confirm();
		assertNull(read("GC1BBBB"));
		assertEquals("Beta " + det.getString(R.string.cache_deleted), ShadowToast.getTextOfLatestToast());
		// Deleting also clears the current cache.
		assertNull(GlobalDataManager.getInstance().getCurrentCache());
	}

	@Test
	public void waypointsAddEditProjectDelete() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		MainDetailActivity det = openDetail(main, "GC1BBBB");
		showTab(det, "DET", GcDetPagerHost.TAB_WAYPOINTS);
		GcDetWpts w = page(det, GcDetWpts.class);
		assertEquals(2, w.getListAdapter().getCount());

		w.getView().findViewById(R.id.btn_add).performClick();
		popup(det, p -> {
			WptDetail d = page(p, WptDetail.class);
			setText(d, R.id.editText4, "Gate");
			setText(d, R.id.editText1, "50°01.500");
			setText(d, R.id.editText2, "014°25.500");
		});
		assertEquals(3, w.getListAdapter().getCount());
		Waypoint g = wpt("GC1BBBB", "01");
		assertEquals("Gate", g.name);
		// 50°01.500 is 50 + 1.5/60 = 50.025, and 014°25.500 is 14.425.
		assertEquals(50.025, g.getLat(), 1e-9);
		assertEquals(14.425, g.getLon(), 1e-9);

		rowMenu(w, "01", R.id.wpt_edit);
		popup(det, p -> setText(page(p, WptDetail.class), R.id.editText4, "Gate west"));
		assertEquals("Gate west", wpt("GC1BBBB", "01").name);
		// Editing changes 01 in place and adds no waypoint.
		assertEquals(3, read("GC1BBBB").wpts.size());

		// 1000 m to the east of 01 gives the new waypoint 02
		rowMenu(w, "01", R.id.wpt_proj);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText1)).setText("1000");
		((EditText) d.findViewById(R.id.editText2)).setText("90");
		confirm();
		// The editor opened by the projection is saved without changes.
		popup(det, p -> { });
		Waypoint pr = wpt("GC1BBBB", "02");
		assertEquals(50.025, pr.getLat(), 1e-4);
		// Bearing 90 keeps the latitude. Longitude moves by 1000 / (111320 * cos 50.025°), about
		// 0.01398°.
		assertEquals(14.425 + 1000 / (111320 * Math.cos(Math.toRadians(50.025))), pr.getLon(), 1e-4);
		assertEquals(4, w.getListAdapter().getCount());

		rowMenu(w, "P1", R.id.wpt_del);
		confirm();
		assertNull(wpt("GC1BBBB", "P1"));
		assertEquals(3, w.getListAdapter().getCount());

		// with imperial units the distance is in feet: 3280.8399 ft (1000 m) east of 01 is 02's place
		PreferenceHelper.getInstance().getSharedPreferences().edit().putString(PreferenceHelper.PREFS_UNITS, PreferenceHelper.PREFS_UNITS_IMP).commit();
		rowMenu(w, "01", R.id.wpt_proj);
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText1)).setText("3280.8399");
		((EditText) d.findViewById(R.id.editText2)).setText("90");
		confirm();
		popup(det, p -> { });
		Waypoint ft = wpt("GC1BBBB", "03");
		// 3280.8399 ft is 1000 m, so 03 must land on 02's place.
		assertEquals(pr.getLon(), ft.getLon(), 1e-6);
		assertEquals(pr.getLat(), ft.getLat(), 1e-6);
	}

	/**
	 * Adds a tag with the tags tab's button and TagAddNew, and hands the result back; with no
	 * category yet, OK leaves the dialog open.
	 */
	private static void addTag(MainDetailActivity det, GcDetTags t, String category, String value) {
		t.getView().findViewById(R.id.button1).performClick();
		Intent i = shadowOf(det).getNextStartedActivityForResult().intent;
		TagAddNew a = Robolectric.buildActivity(TagAddNew.class, i).setup().get();
		a.findViewById(R.id.btn_ok).performClick();
		// OK with an empty category leaves TagAddNew open.
		assertFalse(a.isFinishing());
		((TextView) a.findViewById(R.id.tag_category)).setText(category);
		((TextView) a.findViewById(R.id.tag_value)).setText(value);
		a.findViewById(R.id.btn_ok).performClick();
		// The tag comes back to the detail in TagAddNew's result intent.
		shadowOf(det).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tagsAddRemove() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		MainDetailActivity det = openDetail(main, "GC1BBBB");
		showTab(det, "DET", GcDetPagerHost.TAB_TAGS);
		GcDetTags t = page(det, GcDetTags.class);
		// n is the count before adding, so the new tag is expected at row n.
		int n = t.getListAdapter().getCount();

		addTag(det, t, "Group", "city");
		assertEquals(n + 1, t.getListAdapter().getCount());
		assertTrue(read("GC1BBBB").hasTag("Group", "city"));

		// Tapping a tag row asks whether to remove it, and confirm() answers yes.
		t.getListView().performItemClick(null, n, n);
		ShadowLooper.idleMainLooper();
		confirm();
		assertEquals(n, t.getListAdapter().getCount());
		assertFalse(read("GC1BBBB").hasTag("Group", "city"));
	}

	/**
	 * A cache whose last tag was removed has no tag list when it is opened again; a tag added
	 * there is shown and stored.
	 */
	@Test
	public void tagAddedToCacheWithoutTags() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		MainDetailActivity det = openDetail(main, "GC1DDDD");
		showTab(det, "DET", GcDetPagerHost.TAB_TAGS);
		GcDetTags t = page(det, GcDetTags.class);
		// the import's LastImport tag only
		assertEquals(1, t.getListAdapter().getCount());
		t.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		confirm();

		// Reopened, the cache now has no tag list at all.
		det = openDetail(main, "GC1DDDD");
		showTab(det, "DET", GcDetPagerHost.TAB_TAGS);
		t = page(det, GcDetTags.class);
		addTag(det, t, "Group", "pub");
		// Only the new tag shows, since the LastImport tag was removed.
		assertEquals(1, t.getListAdapter().getCount());
		assertTrue(read("GC1DDDD").hasTag("Group", "pub"));
	}

	/**
	 * A search-list row of a cache that the database does not have (a live search): a GC code
	 * is read on-line, which asks for the login first; another code cannot be, and the detail
	 * closes with a message.
	 */
	@Test
	public void unknownCode() throws Exception {
		MainActivity main = TestData.startApp();
		GeoCache c = new GeoCache();
		c.code = "GC9ZZZZ";
		MainDetailActivity det = openDetail(main, c);
		// A GC code absent from the database closes the detail and starts the GcOAuth login.
		assertTrue(det.isFinishing());
		assertEquals(GcOAuth.class.getName(), shadowOf(det).getNextStartedActivity().getComponent().getClassName());

		c = new GeoCache();
		c.code = "OC9ZZZ";
		// A code without the GC prefix cannot be read on-line, so the detail closes with a
		// not-found toast.
		det = openDetail(main, c);
		assertTrue(det.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cache was not found in database"));
	}
}
