package cz.prileno;

import androidx.preference.ListPreference;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.prileno.ui.preferences.preference.FilePreference;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The settings (main menu SET): every page opens, and changed values reach PreferenceHelper and
 * change what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The page of the pager at position i, made current. */
	static PreferencesPage page(MainDetailActivity set, ViewPager pager, int i) {
		pager.setCurrentItem(i);
		ShadowLooper.idleMainLooper();
		// The pager gives no fragment by position, so the page is the PreferencesPage whose
		// section argument is i. It returns null if the pager has not created that page.
		for (androidx.fragment.app.Fragment f : set.getSupportFragmentManager().getFragments())
			if (f instanceof PreferencesPage && f.getArguments().getInt(PreferencesPage.ARG_SECTION_NUMBER) == i)
				return (PreferencesPage) f;
		return null;
	}

	@Test
	public void pagesOpenAndValuesTakeEffect() throws Exception {
		MainDetailActivity set = TestData.openItem(TestData.startApp(), MainMenuContent.FRG_SET);
		ViewPager pager = set.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SET).getView().findViewById(R.id.pager);
		// Pages 0 to 6; the loop below relies on this count.
		assertEquals(7, pager.getAdapter().getCount());
		// from the last page back, so that the pager drops the far pages as swiping does
		for (int i = 6; i >= 0; i--)
			assertTrue(page(set, pager, i).getPreferenceScreen().getPreferenceCount() > 0);

		// as the list dialog does: the change listener first, then the value
		PreferencesPage gen = page(set, pager, PreferencesPage.TAB_GEN);
		ListPreference units = gen.findPreference("units");
		// The change listener must accept the value first; false would mean the value is refused
		// and must not be set.
		assertTrue(units.callChangeListener("imperial"));
		units.setValue("imperial");
		// 3218.688 m is exactly 2 miles, so with imperial units it is shown in miles.
		assertTrue(FormatUtils.formatDistance(3218.688f).endsWith(" mi"));

		// storage "any" shows the data folder; a folder chosen there holds the database and,
		// once the settings are left, the ini file
		ListPreference storage = gen.findPreference("storage");
		assertTrue(storage.callChangeListener("any"));
		storage.setValue("any");
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "moved");
		folder.mkdirs();
		FilePreference data = gen.findPreference("datafolder");
		assertTrue(data.callChangeListener(folder.getPath()));
		// The database is in the new folder right after the change, before the settings are left.
		data.setText(folder.getPath());
		assertEquals(folder.getPath(), PreferenceHelper.getInstance().getDataFolder());
		assertTrue(new File(folder, "cachedb.db3").exists());
		// Pausing the settings screen counts as leaving it, and that writes the ini file.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(set);
		String ini = new String(Files.readAllBytes(new File(folder, "prileNo.ini").toPath()), StandardCharsets.UTF_8);
		// The ini lines end in CRLF.
		assertTrue(ini, ini.contains("DataFolder=" + folder.getPath() + "\r\n"));
		// the template's line break is escaped so that it stays on one line
		assertTrue(ini, ini.contains("FNTemplate=[T] #[N]\\x0d\\x0a[L]\r\n"));
	}

	@Test
	public void newMapSourceReopensMapsPage() {
		MainDetailActivity set = TestData.openItem(TestData.startApp(), MainMenuContent.FRG_SET);
		ViewPager pager = set.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SET).getView().findViewById(R.id.pager);
		ListPreference src = page(set, pager, PreferencesPage.TAB_MAP).findPreference("pref_map_src");
		// The map source is stored as a string and read back as the int 1.
		assertTrue(src.callChangeListener("1"));
		src.setValue("1");
		ShadowLooper.idleMainLooper();
		// the map source has its own settings: the screen is built again on the maps page
		ViewPager again = set.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SET).getView().findViewById(R.id.pager);
		// A different pager shows that the screen was built again, not just refreshed.
		assertNotSame(pager, again);
		assertEquals(PreferencesPage.TAB_MAP, again.getCurrentItem());
		assertEquals(1, PreferenceHelper.getInstance().getMapSource());
	}

	@Test
	public void themeChangeRecreatesMainMenu() {
		TestData.setUpDevice();
		ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = menu.get();
		ActivityController<MainDetailActivity> set = TestData.openItemController(main, MainMenuContent.FRG_SET);
		// The main menu is stopped, as it would be under the settings screen.
		menu.pause().stop();
		ViewPager pager = set.get().getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_SET).getView().findViewById(R.id.pager);
		ListPreference theme = page(set.get(), pager, PreferencesPage.TAB_GEN).findPreference("theme");
		assertTrue(theme.callChangeListener("DarkTheme"));
		theme.setValue("DarkTheme");
		// the settings go up to the main menu, which applies the theme by recreating itself
		set.pause().stop().destroy();
		// The theme is applied when the main menu comes back to the front.
		menu.restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertNotSame(main, menu.get());
		assertTrue(main.isDestroyed());
		assertFalse(PreferenceHelper.getInstance().isLightTheme());
	}
}
