package cz.prileno;

import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cz.prileno.utils.MainMenuContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Each main-menu item, chosen from the started MainActivity, opens its screen in
 * MainDetailActivity on an empty database, and each screen and the menu can be left.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void eachItemOpensItsScreen() throws Exception {
		TestData.setUpDevice();
		// Written before MainActivity is built, so the menu is created with it set.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ggSync", true).commit();
		ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = menu.get();
		TestData.loopbackMaps();
		GridView grid = (GridView) main.getSupportFragmentManager().findFragmentById(R.id.main_grid).getView();
		// The grid shows every menu item.
		assertEquals(MainMenuContent.ITEMS.size(), grid.getAdapter().getCount());
		for (MainMenuContent.MainMenuItem item : MainMenuContent.ITEMS) {
			ActivityController<MainDetailActivity> screen = TestData.openItemController(main, item.id);
			MainDetailActivity detail = screen.get();
			// Each screen's fragment is tagged with its item id.
			Fragment f = detail.getSupportFragmentManager().findFragmentByTag(item.id);
			assertNotNull(item.id, f);
			assertNotNull(item.id, f.getView());
			System.out.println(item.id + " -> " + f.getClass().getSimpleName());
			// Back, as a user leaves the screen (the sync screen frees its port)
			detail.onBackPressed();
			ShadowLooper.idleMainLooper();
			// Each screen is destroyed before the next one opens.
			screen.pause().stop().destroy();
		}
		menu.pause().stop().destroy();
	}
}
