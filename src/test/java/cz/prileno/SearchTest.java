package cz.prileno;

import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cz.prileno.data.GeoCache;
import cz.prileno.utils.MainMenuContent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search item with the database as source, its sort menu, and the recent caches.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Opens the list screen of the menu item id and waits until its list is shown. */
	static ListView openList(MainActivity main, String id) throws Exception {
		MainDetailActivity detail = TestData.openItem(main, id);
		ListFragment f = (ListFragment) detail.getSupportFragmentManager().findFragmentByTag(id);
		// The adapter is set only once the list is loaded; until then the list would be empty.
		TestData.waitFor(() -> f.getListAdapter() != null);
		return f.getListView();
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((GeoCache) list.getAdapter().getItem(i)).name);
		return names;
	}

	@Test
	public void searchSortsAndRemembersRecent() throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		ListView list = openList(main, MainMenuContent.FRG_SRC);
		// nearest first (no GPS fix: from the last point, 0,0)
		assertEquals("[Alpha, Beta, Gamma, Delta]", names(list).toString());
		// The sort applies to the shown list at once, without reopening it.
		shadowOf((MainDetailActivity) list.getContext()).clickMenuItem(R.id.menu_sort_diff);
		assertEquals("[Delta, Alpha, Beta, Gamma]", names(list).toString());

		// two caches opened from the list are the recent caches, the last one first
		list.performItemClick(null, 2, 0);
		list = openList(main, MainMenuContent.FRG_SRC);
		list.performItemClick(null, 0, 0);
		assertEquals("[Delta, Beta]", names(openList(main, MainMenuContent.FRG_REC)).toString());
	}
}
