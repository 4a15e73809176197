package cz.prileno;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cz.prileno.utils.MainMenuContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each main-menu item, chosen from the started MainActivity, opens its screen in
 * MainDetailActivity on an empty database.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void eachItemOpensItsScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ggSync", true)
				// a plain loopback address: the sync screen's discovery joins no multicast group
				.putString("ggSyncMulticast", "127.0.0.1:5000").commit();
		// the device sends this sticky broadcast at boot; the sync screen reads it
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) main.getSupportFragmentManager().findFragmentById(R.id.main_grid).getView();
		assertEquals(MainMenuContent.ITEMS.size(), grid.getAdapter().getCount());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String id = MainMenuContent.ITEMS.get(i).id;
			grid.getAdapter().getView(i, null, grid).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(id, next.getStringExtra(MainDetailFragment.ARG_ITEM_ID));
			MainDetailActivity detail = Robolectric.buildActivity(MainDetailActivity.class, next).setup().get();
			ShadowLooper.idleMainLooper();
			Fragment f = detail.getSupportFragmentManager().findFragmentByTag(id);
			assertNotNull(id, f);
			assertNotNull(id, f.getView());
			System.out.println(id + " -> " + f.getClass().getSimpleName());
		}
	}
}
