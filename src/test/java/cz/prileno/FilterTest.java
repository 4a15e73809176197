package cz.prileno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.GregorianCalendar;
import java.util.List;

import cz.prileno.utils.CacheFilter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Filter item: the filter pages narrow the database search; named filters are saved, loaded and
 * deleted through the filter menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	/** The Filter item's screen, cleared through its menu. */
	static MainDetailActivity openFilter(MainActivity main) {
		MainDetailActivity a = TestData.openItem(main, MainMenuContent.FRG_FLT);
		menu(a, R.id.menu_clear, null);
		return a;
	}

	/** Sets key on filter page n as its preference dialog or check box does; lets its tasks end. */
	static void set(MainDetailActivity a, int n, String key, String value) throws Exception {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(n);
		ShadowLooper.idleMainLooper();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (!(f instanceof FilterPage) || f.getArguments().getInt("section_number") != n) continue;
			Preference p = ((FilterPage) f).findPreference(key);
			if (p instanceof TwoStatePreference) {
				if (((TwoStatePreference) p).isChecked() != Boolean.parseBoolean(value)) p.performClick();
			} else if (p.callChangeListener(value)) {
				if (p instanceof ListPreference) ((ListPreference) p).setValue(value);
				else ((EditTextPreference) p).setText(value);
			}
		}
		TestData.waitForTasks();
	}

	/** Chooses the filter menu item id, then the entry titled sub of its submenu (if given). */
	static void menu(MainDetailActivity a, int id, String sub) {
		MenuBuilder m = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		MenuItem item = m.findItem(id);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		if (sub != null)
			for (int i = 0; i < item.getSubMenu().size(); i++)
				if (sub.equals(item.getSubMenu().getItem(i).getTitle().toString()))
					a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item.getSubMenu().getItem(i));
		ShadowLooper.idleMainLooper();
	}

	/** The filter menu's search; the names in the list that it shows. */
	static List<String> search(MainDetailActivity a) throws Exception {
		menu(a, R.id.menu_search, null);
		TestData.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SRC) != null
				&& ((GcSearch) a.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SRC)).getListAdapter() != null);
		return SearchTest.names(((GcSearch) a.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SRC)).getListView());
	}

	@Test
	public void eachSettingNarrowsTheSearch() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		MainDetailActivity a = openFilter(main);
		assertEquals("[Alpha, Beta, Gamma, Delta]", search(a).toString());

		a = openFilter(main);
		set(a, 2, "flt_tmulti", "true");
		set(a, 2, "flt_tmyst", "true");
		assertEquals("[Beta, Gamma]", search(a).toString());

		a = openFilter(main);
		set(a, 1, "flt_diff_lo", "1.5");
		set(a, 1, "flt_terr_hi", "2.0");
		assertEquals("[Alpha, Gamma]", search(a).toString());

		a = openFilter(main);
		set(a, 0, "flt_foundStatus", "found");
		assertEquals("[Alpha]", search(a).toString());

		a = openFilter(main);
		set(a, 4, "flt_refPoint", "manual");
		set(a, 4, "flt_man_lat", "N 50°00.000");
		set(a, 4, "flt_man_lon", "E 014°24.000");
		set(a, 4, "flt_distance", "5");
		assertEquals("[Alpha, Beta]", search(a).toString());

		a = openFilter(main);
		set(a, 5, "flt_use_tag", "excl");
		set(a, 5, "flt_tag_category", "Group");
		set(a, 5, "flt_tag_value", "puzzle");
		assertEquals("[Alpha, Beta, Delta]", search(a).toString());
	}

	@Test
	public void filterRules() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		// the distance is a radius: Gamma (6.6 km) lies inside the database query's box
		MainDetailActivity a = openFilter(main);
		set(a, 4, "flt_refPoint", "manual");
		set(a, 4, "flt_man_lat", "N 50°00.000");
		set(a, 4, "flt_man_lon", "E 014°24.000");
		set(a, 4, "flt_distance", "6");
		assertEquals("[Alpha, Beta]", search(a).toString());

		a = openFilter(main);
		set(a, 0, "flt_disabled", "true");
		assertEquals("[Gamma]", search(a).toString());

		// a tag category with any value
		a = openFilter(main);
		set(a, 5, "flt_use_tag", "incl");
		set(a, 5, "flt_tag_category", "Group");
		assertEquals("[Alpha, Gamma]", search(a).toString());

		a = openFilter(main);
		set(a, 0, "flt_max_rows", "2");
		assertEquals("[Alpha, Beta]", search(a).toString());

		// none matches: the list is emptied, not left with the last result
		a = openFilter(main);
		set(a, 0, "flt_foundStatus", "found");
		set(a, 0, "flt_disabled", "true");
		assertEquals("[]", search(a).toString());
		assertTrue(GlobalDataManager.getInstance().caches.isEmpty());

		// 500 m around Gamma's final FN: Gamma itself (660 m away) is out of range, but with the
		// move to the final it is listed by its final, found by code under the include-tag condition
		PreferenceHelper.getInstance().getSharedPreferences().edit().putBoolean("moveFinal", true).commit();
		a = openFilter(main);
		set(a, 4, "flt_refPoint", "manual");
		set(a, 4, "flt_man_lat", "N 50°03.300");
		set(a, 4, "flt_man_lon", "E 014°27.300");
		set(a, 4, "flt_distance", "0.5");
		set(a, 5, "flt_use_tag", "incl");
		set(a, 5, "flt_tag_category", "Group");
		assertEquals("[Gamma]", search(a).toString());

		// a hidden date set before: its page shows that date
		PreferenceHelper.getInstance().getSharedPreferences().edit().putLong("flt_hidden_lo", new GregorianCalendar(2020, 4, 17).getTimeInMillis()).commit();
		a = TestData.openItem(main, MainMenuContent.FRG_FLT);
		String shown = null;
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof FilterPage && f.getArguments().getInt("section_number") == 0)
				shown = ((FilterPage) f).findPreference("flt_hidden_lo").getSummary().toString();
		assertTrue(shown, shown.contains("2020"));
	}

	@Test
	public void savedFilterIsLoadedAndDeleted() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		MainDetailActivity a = openFilter(main);
		set(a, 2, "flt_tmulti", "true");
		set(a, 2, "flt_tmyst", "true");
		menu(a, R.id.menu_save, a.getString(R.string.flt_save_new));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("puzzles");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		a = openFilter(main);
		menu(a, R.id.menu_load, "puzzles");
		assertEquals("[Beta, Gamma]", search(a).toString());

		a = openFilter(main);
		menu(a, R.id.menu_delete, "puzzles");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(CacheFilter.getList());
	}
}
