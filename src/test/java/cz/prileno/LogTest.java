package cz.prileno;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.prileno.cmd.CmdDrafts;
import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoLog;
import cz.prileno.sync.IfSyncCallback;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Writing a log: from the cache's "my log" tab into the log editor (PopupActivity LDT), saved to
 * the database, listed in the tab and in the pending logs (PLG), edited, exported as the
 * field-notes file and deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

	/**
	 * Only fragments added to the activity's own manager are searched, not child fragments. The
	 * first match wins, and null means there is none.
	 */
	static <T extends Fragment> T find(FragmentActivity a, Class<T> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return c.cast(f);
		return null;
	}

	/**
	 * Starts the log editor that host asked for, enters text and the type at typePos (all three
	 * pages opened) and saves; a null text leaves the editor with Back, which saves too. The
	 * result goes back to host.
	 */
	static void editLog(FragmentActivity host, String text, int typePos) throws InterruptedException {
		// Takes the next request that host started for a result, so the editor must have been
		// started before this call.
		ShadowActivity.IntentForResult req = shadowOf(host).getNextStartedActivityForResult();
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, req.intent).setup().get();
		// Lets the fragments attach, so LogDetail and the pager exist when find() looks for them.
		ShadowLooper.idleMainLooper();
		if (text == null) {
			popup.onBackPressed();
		} else {
			LogDetail detail = find(popup, LogDetail.class);
			((Spinner) detail.getView().findViewById(R.id.logType)).setSelection(typePos);
			((EditText) detail.getView().findViewById(R.id.logText)).setText(text);
			((ViewPager) find(popup, LogPagerHost.class).getView().findViewById(R.id.pager)).setCurrentItem(2);
			ShadowLooper.idleMainLooper();
			shadowOf(popup).clickMenuItem(R.id.menu_save);
		}
		// The editor finishes some time after the save or Back, not during the click, so this
		// waits for it.
		TestData.waitFor(popup::isFinishing);
		assertEquals(LogPagerHost.RESULT_SAVED, shadowOf(popup).getResultCode());
		// The host gets no result on its own under the test runner. This hands it over, so the
		// host reloads its list.
		shadowOf(host).receiveResult(req.intent, LogPagerHost.RESULT_SAVED, null);
		ShadowLooper.idleMainLooper();
	}

	/** Opens the pending logs; with row >= 0 opens the context menu of that row and picks item. */
	static ListFragment pendingLogs(MainActivity main, int row, int item) {
		MainDetailActivity plg = TestData.openItem(main, MainMenuContent.FRG_PLG);
		ListFragment list = find(plg, PendingLogs.class);
		if (row >= 0) {
			// A click on a row opens its context menu; item 0 edits the log and item 1 deletes it.
			list.getListView().performItemClick(null, row, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
		return list;
	}

	@Test
	public void writeListEditExportDelete() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();

		// the cache is chosen in the search list; its detail opens on the "my log" tab
		MainDetailActivity det = TestData.openItem(main, MainMenuContent.FRG_SRC);
		ListView caches = ((ListFragment) find(det, GcSearch.class)).getListView();
		// The list fills in the background, and the sample holds four caches.
		TestData.waitFor(() -> caches.getCount() == 4);
		int pos = 0;
		while (!"GC1BBBB".equals(((GeoCache) caches.getItemAtPosition(pos)).code)) pos++;
		caches.performItemClick(null, pos, 0);
		TestData.waitFor(() -> find(det, GcDetMain.class) != null);
		((ViewPager) find(det, GcDetPagerHost.class).getView().findViewById(R.id.pager)).setCurrentItem(GcDetPagerHost.TAB_MY_LOG);
		ShadowLooper.idleMainLooper();
		GcDetMyLog myLog = find(det, GcDetMyLog.class);
		myLog.getView().findViewById(R.id.btn_add).performClick();
		// Type position 1 is the type that is exported as "Found it" below.
		editLog(det, "Nice multi", 1);
		assertEquals(1, myLog.getListAdapter().getCount());
		assertEquals("Nice multi", ((GeoLog) myLog.getListAdapter().getItem(0)).text);

		// listed from the database in the pending logs, edited there
		ListFragment plg = pendingLogs(main, 0, 0);
		assertEquals(1, plg.getListAdapter().getCount());
		editLog(plg.getActivity(), "Nice multi, 3 stages", 1);

		// the export writes the checked logs to the field-notes file (UTF-16); [N] counts this
		// find after the one imported as found (template "[T] #[N]\r\n[L]")
		plg = pendingLogs(main, -1, -1);
		shadowOf(plg.getActivity()).clickMenuItem(R.id.plg_export);
		String notes = new String(Files.readAllBytes(new File(PreferenceHelper.getInstance().getDataFolder(),
				"fieldnotes/fieldnotes.txt").toPath()), StandardCharsets.UTF_16);
		assertTrue(notes, notes.matches("GC1BBBB,\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\dZ,Found it,\"\\d\\d:\\d\\d #2\r\nNice multi, 3 stages\"\r\n"));

		// deleted after the confirmation
		plg = pendingLogs(main, 0, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, plg.getListAdapter().getCount());
		// Opened anew, the list is read again from the database, so the delete was stored.
		assertEquals(0, pendingLogs(main, -1, -1).getListAdapter().getCount());
	}

	@Test
	public void draftsOfOtherCachesKeepTheirValues() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		// drafts sent by the desktop sync before any cache was opened; GC9ZZZZ is not in the database
		CmdDrafts.updateDrafts(main, new IfSyncCallback() {
			public void onSyncProgress(int level, String text) { }
			public void onSyncFinish() { }
		}, "GC9ZZZZ,2024-05-01T10:00Z,Found it,\"Unknown cache\",1\nGC1AAAA,2024-05-02T10:00Z,Write note,\"From the desk\",2\n");
		ListFragment plg = pendingLogs(main, 0, 0);
		int date = ((GeoLog) plg.getListAdapter().getItem(0)).date;
		// Back with no change still saves. Type, text and date must stay those of the draft, with
		// no defaults.
		editLog(plg.getActivity(), null, 0);
		// Editing the other draft must leave row 0 as it was.
		editLog(pendingLogs(main, 1, 0).getActivity(), "From the desk, edited", 0);
		ListAdapter drafts = pendingLogs(main, -1, -1).getListAdapter();
		GeoLog unknown = (GeoLog) drafts.getItem(0);
		assertEquals("Found it", unknown.type);
		assertEquals("Unknown cache", unknown.text);
		assertEquals(date, unknown.date);
		assertEquals("From the desk, edited", ((GeoLog) drafts.getItem(1)).text);
	}
}
