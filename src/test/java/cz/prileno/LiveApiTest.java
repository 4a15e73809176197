package cz.prileno;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import apistub.ApiStub;
import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoLog;
import cz.prileno.data.GeoLogImage;
import cz.prileno.data.GgDate;
import cz.prileno.data.Trackable;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

import static cz.prileno.CacheDetailTest.page;
import static cz.prileno.CacheDetailTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that talk to the geocaching API, against the stand-in apistub.ApiStub (data:
 * src/test/resources/api-data.json: the basic member "Tester", the sample caches with other
 * data, 12 more caches near 50.0N 14.4E and one far away, the pocket query PQ1A of those 12, the
 * watch list, a held and an owned trackable) on a free loopback port, the app pointed at it by the
 * preference "liveServer" and signed in through GcOAuth. read and page are CacheDetailTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveApiTest {

	private ApiStub api;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		api = ApiStub.start(0, new File(getClass().getResource("/api-data.json").toURI()).getPath());
		main = TestData.startApp();
		prefs().edit().putString("liveServer", api.url()).putFloat("last_lat", 50f).putFloat("last_lon", 14.4f).commit();
	}

	@After
	public void stop() {
		api.stop();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Signs in through GcOAuth started by open: the browser step is the stand-in's authorize page,
	 * whose redirect (the callback with a code) is delivered to GcOAuth as the browser would.
	 */
	private void signIn(Intent open) throws Exception {
		shadowOf(main).clearNextStartedActivities();
		GcOAuth login = Robolectric.buildActivity(GcOAuth.class, open).setup().get();
		TestData.waitForTasks();
		String authorize = shadowOf(login).getNextStartedActivity().getDataString();
		assertTrue(authorize, authorize.startsWith(api.url() + "/oauth/authorize.aspx?"));
		HttpURLConnection browser = (HttpURLConnection) new URL(authorize).openConnection();
		browser.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(browser.getHeaderField("Location"));
		Robolectric.buildActivity(GcOAuth.class, new Intent(Intent.ACTION_VIEW, callback)).setup();
		TestData.waitForTasks();
		assertTrue(prefs().contains(GcOAuth.ACCESS_TOKEN));
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Chooses the radio button in the refresh dialog (LiveModeDlg), confirms, waits for the tasks. */
	private static void liveMode(int radio) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(radio).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		TestData.waitForTasks();
	}

	private static String logTexts(String code) {
		StringBuilder texts = new StringBuilder();
		for (GeoLog l : read(code).logs)
			texts.append(l.text).append('|');
		return texts.toString();
	}

	private static int pendingCount() {
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		db.open();
		Cursor c = db.readLogs(null, 0, true);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/** Signed in, the sample caches imported and listed from the database (SRC). */
	private MainDetailActivity openSampleList() throws Exception {
		TestData.importSample();
		signIn(new Intent(main, GcOAuth.class));
		MainDetailActivity det = TestData.openItem(main, MainMenuContent.FRG_SRC);
		TestData.waitForTasks();
		return det;
	}

	/** The detail of the sample cache code, tapped in the list. */
	private MainDetailActivity openDetail(String code) throws Exception {
		MainDetailActivity det = openSampleList();
		ListView list = ((ListFragment) det.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SRC)).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (((GeoCache) list.getItemAtPosition(i)).code.equals(code))
				list.performItemClick(null, i, 0);
		TestData.waitForTasks();
		return det;
	}

	/** The screen that openPocketQueries opened last. */
	private ActivityController<MainDetailActivity> pqScreen;

	/** The pocket-query screen (IMP, then its PQ button), its list read. */
	private ImportPQ openPocketQueries() throws Exception {
		pqScreen = TestData.openItemController(main, MainMenuContent.FRG_IMP);
		MainDetailActivity det = pqScreen.get();
		det.findViewById(R.id.btn_import_pq).performClick();
		ShadowLooper.idleMainLooper();
		TestData.waitForTasks();
		return (ImportPQ) det.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_IPQ);
	}

	/** A pending (unsent) find of GC1AAAA, as the log editor saves it. */
	private static GeoLog pendingLog(String text) {
		GeoLog log = new GeoLog();
		log.id = "GC1AAAA";
		log.type = "Found it";
		log.date = GgDate.now();
		log.gs_finderid = 1200;
		log.gs_logid = -1;
		log.text = text;
		return log;
	}

	@Test
	public void signInAndAccountStatus() throws Exception {
		ActivityController<MainDetailActivity> live = TestData.openItemController(main, MainMenuContent.FRG_GCL);
		MainDetailActivity det = live.get();
		// without a token the live screen opens the sign-in, once: backed out of, not again
		Intent login = shadowOf(det).getNextStartedActivity();
		assertEquals(GcOAuth.class.getName(), login.getComponent().getClassName());
		live.pause().resume();
		Intent again = shadowOf(det).getNextStartedActivity();
		while (again != null && again.getComponent() == null) // the permission request
			again = shadowOf(det).getNextStartedActivity();
		assertNull(again);
		signIn(login);

		det.findViewById(R.id.button2).performClick();
		TestData.waitForTasks();
		String html = shadowOf((WebView) shadowOf(latestDialog()).getView()).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Tester") && html.contains("Basic") && html.contains("42"));
		assertEquals("27", PreferenceHelper.getInstance().getUserId());

		// an expired token is refreshed before the next call
		String token = prefs().getString(GcOAuth.ACCESS_TOKEN, "");
		prefs().edit().putLong(GcOAuth.TOKEN_EXP, 0).commit();
		det.findViewById(R.id.button2).performClick();
		TestData.waitForTasks();
		assertTrue(shadowOf((WebView) shadowOf(latestDialog()).getView()).getLastLoadDataWithBaseURL().data.contains("Tester"));
		assertNotEquals(token, prefs().getString(GcOAuth.ACCESS_TOKEN, ""));

		// the screen left while the status is read: the answer is dropped
		det.findViewById(R.id.button2).performClick();
		AlertDialog progress = latestDialog();
		live.pause().stop().destroy();
		TestData.waitForTasks();
		assertEquals(progress, latestDialog());

		// a sign-in whose exchange fails (the server gone) keeps the token and opens nothing
		token = prefs().getString(GcOAuth.ACCESS_TOKEN, "");
		Robolectric.buildActivity(GcOAuth.class, new Intent(main, GcOAuth.class)).setup();
		TestData.waitForTasks();
		api.stop();
		shadowOf(main).clearNextStartedActivities();
		GcOAuth back = Robolectric.buildActivity(GcOAuth.class, new Intent(Intent.ACTION_VIEW, Uri.parse(GcOAuth.CALLBACK + "?code=x"))).setup().get();
		TestData.waitForTasks();
		assertNull(shadowOf(back).getNextStartedActivity());
		assertEquals(token, prefs().getString(GcOAuth.ACCESS_TOKEN, ""));
	}

	@Test
	public void liveSearchPages() throws Exception {
		signIn(new Intent(main, GcOAuth.class));
		PreferenceHelper.getInstance().setDataSrc("live");
		MainDetailActivity det = TestData.openItem(main, MainMenuContent.FRG_SRC);
		TestData.waitForTasks();
		// a basic member is shown the terms first
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.waitForTasks();
		GcSearch search = (GcSearch) det.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SRC);
		assertEquals(15, search.getListAdapter().getCount());
		assertEquals("Live 1", ((GeoCache) search.getListAdapter().getItem(0)).name);
		// scrolled to the end (the footer), the next page
		search.getListView().setSelection(search.getListView().getCount() - 1);
		TestData.waitForTasks();
		assertEquals(16, search.getListAdapter().getCount());
		assertNotNull(read("GC1DDDD"));
		assertNull(read("GC2F000"));
	}

	@Test
	public void refreshListedCaches() throws Exception {
		MainDetailActivity det = openSampleList();
		shadowOf(det).clickMenuItem(R.id.menu_refresh);
		liveMode(R.id.radioButton1);
		assertEquals(1, read("GC1AAAA").status);
		assertEquals(2, read("GC1BBBB").status);
		assertEquals(0, read("GC1CCCC").status);
		assertEquals("Delta live", read("GC1DDDD").name);
	}

	@Test
	public void refreshOneCache() throws Exception {
		MainDetailActivity det = openDetail("GC1AAAA");
		shadowOf(det).clickMenuItem(R.id.menu_live);
		liveMode(R.id.radioButton1);
		assertEquals(1, read("GC1AAAA").status);
		assertEquals("Alpha", read("GC1AAAA").name);

		shadowOf(det).clickMenuItem(R.id.menu_live);
		liveMode(R.id.radioButton3);
		assertTrue(logTexts("GC1AAAA").contains("Found at last"));

		// a note of the user's, stored as the listing saves it
		GeoCache stored = read("GC1AAAA");
		stored.note = "localNote";
		stored.noteChanged = true;
		stored.saveNote();

		// the whole cache, from the main tab: a basic member is first told the limits (LiveV6)
		((ViewPager) det.findViewById(R.id.pager)).setCurrentItem(0, false);
		ShadowLooper.idleMainLooper();
		shadowOf(det).clickMenuItem(R.id.menu_live);
		liveMode(R.id.radioButton2);
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("13"));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.waitForTasks();
		assertEquals("Alpha live", read("GC1AAAA").name);
		// the personal note from the API goes before the local one, once however often refreshed
		assertEquals("apiNote\nlocalNote", read("GC1AAAA").note);
		shadowOf(det).clickMenuItem(R.id.menu_live);
		liveMode(R.id.radioButton2);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.waitForTasks();
		assertEquals("apiNote\nlocalNote", read("GC1AAAA").note);
	}

	/** The logs tab of the detail of the sample cache code. */
	private GcDetLogs logsTab(String code) throws Exception {
		MainDetailActivity det = openDetail(code);
		((ViewPager) det.findViewById(R.id.pager)).setCurrentItem(PreferenceHelper.getInstance().getListingTabPos(GcDetPagerHost.TAB_LOGS), false);
		ShadowLooper.idleMainLooper();
		return page(det, GcDetLogs.class);
	}

	/** The texts of the logs that the logs tab lists, each followed by '|'. */
	private static String shownLogs(GcDetLogs logs) {
		assertNotNull("no list shown", logs.getListAdapter());
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < logs.getListAdapter().getCount(); i++)
			shown.append(((GeoLog) logs.getListAdapter().getItem(i)).text).append('|');
		return shown.toString();
	}

	@Test
	public void logsTabRefresh() throws Exception {
		GcDetLogs logs = logsTab("GC1AAAA");
		logs.onRefresh();
		TestData.waitForTasks();
		assertTrue(logTexts("GC1AAAA").contains("Found at last"));
		String shown = shownLogs(logs);
		assertTrue(shown, shown.contains("Found at last|"));
		// a refresh that fails (the server gone) keeps the logs shown
		api.stop();
		logs.onRefresh();
		TestData.waitForTasks();
		assertEquals(shown, shownLogs(logs));
	}

	@Test
	public void logsTabRefreshOfCacheWithoutLogs() throws Exception {
		// imported with no logs: the loaded ones are listed
		GcDetLogs logs = logsTab("GC1DDDD");
		logs.onRefresh();
		TestData.waitForTasks();
		assertEquals("See you there|", shownLogs(logs));
	}

	@Test
	public void watchListToggle() throws Exception {
		MainDetailActivity det = openDetail("GC1AAAA");
		ToggleButton watch = det.findViewById(R.id.btn_watch);
		watch.performClick();
		TestData.waitForTasks();
		assertTrue(read("GC1AAAA").isWatched);
		assertEquals("[\"GC1AAAA\"]", api.data.getJSONArray("lists").getJSONObject(1).getJSONArray("geocaches").toString());
		watch.performClick();
		TestData.waitForTasks();
		assertTrue(!read("GC1AAAA").isWatched);
		assertEquals("[]", api.data.getJSONArray("lists").getJSONObject(1).getJSONArray("geocaches").toString());
		// the server gone: the error is shown, the cache stays unwatched and the toggle off
		api.stop();
		watch.performClick();
		TestData.waitForTasks();
		assertTrue(!read("GC1AAAA").isWatched);
		assertTrue(!watch.isChecked());
		assertTrue(latestDialog().isShowing());
	}

	@Test
	public void pocketQueryImport() throws Exception {
		signIn(new Intent(main, GcOAuth.class));
		ImportPQ pq = openPocketQueries();
		assertEquals(1, pq.getListAdapter().getCount());
		// left and come back to, the screen reads the list again: each query still once
		pqScreen.pause().resume();
		TestData.waitForTasks();
		assertEquals(1, pq.getListAdapter().getCount());
		MainDetailActivity det = (MainDetailActivity) pq.getActivity();
		pq.getListView().performItemClick(null, 0, 0);
		TestData.waitForTasks();
		// the report: 12 imported (in pages of 10), none imported twice
		String report = ((TextView) det.findViewById(R.id.textView2)).getText().toString();
		assertTrue(report, report.contains(": 12\n") && report.contains(": 0\n"));
		assertNotNull(read("GC2A00C"));
	}

	@Test
	public void sendPendingLogsAsDrafts() throws Exception {
		TestData.importSample();
		pendingLog("Draft text").save();
		signIn(new Intent(main, GcOAuth.class));
		MainDetailActivity det = TestData.openItem(main, MainMenuContent.FRG_PLG);
		shadowOf(det).clickMenuItem(R.id.plg_send);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.waitForTasks();
		JSONObject draft = api.data.getJSONArray("logdrafts").getJSONObject(0);
		assertEquals("GC1AAAA", draft.getString("geocacheCode"));
		assertEquals(2, draft.getJSONObject("geocacheLogType").getInt("id"));
		assertTrue(draft.getString("note").contains("Draft text"));
		assertEquals(0, pendingCount());
	}

	@Test
	public void publishPendingLogWithImageAndTrackables() throws Exception {
		TestData.importSample();
		GeoLog log = pendingLog("Published text");
		GeoLogImage img = new GeoLogImage();
		img.path = PreferenceHelper.getInstance().getDataFolder() + "/photo.jpg";
		try (FileOutputStream out = new FileOutputStream(img.path)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		log.images = new ArrayList<>(Collections.singletonList(img));
		log.droppedTbs = "(AB1234)";
		log.visitedTbs = "(CD5678)";
		log.save();
		signIn(new Intent(main, GcOAuth.class));
		// opened in the log editor from the pending logs, sent from there
		MainDetailActivity det = TestData.openItem(main, MainMenuContent.FRG_PLG);
		((ListFragment) det.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_PLG)).getListView().performItemClick(null, 0, 0);
		shadowOf(latestDialog()).clickOnItem(0);
		PopupActivity editor = Robolectric.buildActivity(PopupActivity.class,
				shadowOf(det).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(editor).clickMenuItem(R.id.menu_send);
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestData.waitForTasks();
		assertTrue(editor.isFinishing());
		assertEquals(0, pendingCount());
		// kept in the cache's logs under the id that the server gave
		assertTrue(logTexts("GC1AAAA").contains("Published text"));
		JSONObject sent = api.data.getJSONArray("geocaches").getJSONObject(0).getJSONArray("geocacheLogs").getJSONObject(0);
		assertTrue(sent.getString("text").contains("Published text"));
		assertEquals("Tester", sent.getJSONObject("owner").getString("username"));
		assertTrue(sent.getJSONArray("images").getJSONObject(0).getString("base64ImageData").length() > 0);
		JSONArray tbs = api.data.getJSONArray("trackables");
		assertEquals("Dropped Off", tbs.getJSONObject(0).getJSONArray("trackableLogs").getJSONObject(0).getJSONObject("trackableLogType").getString("name"));
		assertEquals("GC1AAAA", tbs.getJSONObject(0).getString("currentGeocacheCode"));
		assertEquals("Visited", tbs.getJSONObject(1).getJSONArray("trackableLogs").getJSONObject(0).getJSONObject("trackableLogType").getString("name"));
	}

	@Test
	public void trackablesRefresh() throws Exception {
		signIn(new Intent(main, GcOAuth.class));
		MainDetailActivity det = TestData.openItem(main, MainMenuContent.FRG_TRA);
		shadowOf(det).clickMenuItem(R.id.tra_refresh);
		TestData.waitForTasks();
		List<Trackable> tbs = new ArrayList<>(GlobalDataManager.getInstance().trackables);
		Collections.sort(tbs);
		assertEquals(2, tbs.size());
		assertEquals("Own Coin", tbs.get(0).name);
		assertEquals("Tester", tbs.get(0).owner);
		assertEquals("Tester", tbs.get(1).curr_owner);
		tbs.get(0).readDetails();
		assertEquals("Took it", tbs.get(0).logs.get(0).text);
	}

	/** The held sample trackable (TB1A) in the list the pages show. */
	private static Trackable travelBug() {
		for (Trackable t : GlobalDataManager.getInstance().trackables)
			if (t.reference.equals("TB1A"))
				return t;
		return null;
	}

	@Test
	public void trackableAddedByTrackingNumber() throws Exception {
		signIn(new Intent(main, GcOAuth.class));
		MainDetailActivity det = TestData.openItem(main, MainMenuContent.FRG_TRA);
		shadowOf(det).clickMenuItem(R.id.tra_add);
		((EditText) shadowOf(latestDialog()).getView()).setText("AB1234");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.waitForTasks();
		assertEquals("AB1234", travelBug().tracking);
		// a refresh, which gets no numbers, keeps it
		shadowOf(det).clickMenuItem(R.id.tra_refresh);
		TestData.waitForTasks();
		assertEquals("AB1234", travelBug().tracking);
		// logged from the detail page: the stand-in finds the trackable by the number sent; from a
		// device east of UTC the log still goes at noon (UTC) of its day
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
		try {
			TbListPagerHost.find(det.getSupportFragmentManager()).showTrackable(travelBug());
			TestData.waitForTasks();
			shadowOf(det).clickMenuItem(R.id.tra_log);
			((EditText) latestDialog().findViewById(R.id.tra_log_cache)).setText("GC1AAAA");
			((EditText) latestDialog().findViewById(R.id.tra_log_text)).setText("Logged by number");
			String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
			latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestData.waitForTasks();
			JSONObject sent = api.data.getJSONArray("trackables").getJSONObject(0).getJSONArray("trackableLogs").getJSONObject(0);
			assertEquals("Logged by number", sent.getString("text"));
			assertEquals(day + "T12:00:00", sent.getString("loggedDate"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void trackableActionsPerLog() throws Exception {
		MainDetailActivity det = openDetail("GC1AAAA");
		// the held trackable, with its tracking number
		MainDetailActivity tra = TestData.openItem(main, MainMenuContent.FRG_TRA);
		shadowOf(tra).clickMenuItem(R.id.tra_add);
		((EditText) shadowOf(latestDialog()).getView()).setText("AB1234");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.waitForTasks();
		// a log in which it is visited, then a new log, which starts with no action for it
		((ViewPager) det.findViewById(R.id.pager)).setCurrentItem(PreferenceHelper.getInstance().getListingTabPos(GcDetPagerHost.TAB_MY_LOG), false);
		ShadowLooper.idleMainLooper();
		GcDetMyLog myLog = page(det, GcDetMyLog.class);
		String visited = "";
		for (int i = 1; i <= 2; i++) {
			myLog.getView().findViewById(R.id.btn_add).performClick();
			ShadowActivity.IntentForResult req = shadowOf(det).getNextStartedActivityForResult();
			PopupActivity editor = Robolectric.buildActivity(PopupActivity.class, req.intent).setup().get();
			((EditText) LogTest.find(editor, LogDetail.class).getView().findViewById(R.id.logText)).setText("Log " + i);
			((ViewPager) LogTest.find(editor, LogPagerHost.class).getView().findViewById(R.id.pager)).setCurrentItem(2);
			ShadowLooper.idleMainLooper();
			Spinner action = LogTest.find(editor, LogDetailTbs.class).getListView().getChildAt(0).findViewById(R.id.spFormat);
			if (i == 1)
				action.setSelection(2);
			else
				assertEquals(0, action.getSelectedItemPosition());
			ShadowLooper.idleMainLooper();
			shadowOf(editor).clickMenuItem(R.id.menu_save);
			TestData.waitFor(editor::isFinishing);
			shadowOf(det).receiveResult(req.intent, LogPagerHost.RESULT_SAVED, null);
			ShadowLooper.idleMainLooper();
			visited += GlobalDataManager.getInstance().editLogLog.visitedTbs + "|";
		}
		assertEquals("(AB1234)||", visited);
	}

	@Test
	public void refusedTokenAndUnreachableServer() throws Exception {
		// a token that the server never gave (and not expired, so not refreshed)
		prefs().edit().putString(GcOAuth.ACCESS_TOKEN, "not-given").putLong(GcOAuth.TOKEN_EXP, Long.MAX_VALUE).commit();
		ImportPQ pq = openPocketQueries();
		assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("[401]"));
		assertNull(pq.getListAdapter());

		api.stop();
		pq = openPocketQueries();
		assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("[99]"));
		assertNull(pq.getListAdapter());
	}
}
