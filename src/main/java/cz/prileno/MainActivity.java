package cz.prileno;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfOnBackFragment;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.MainMenuCallback;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.utils.QSRecentSuggestionsProvider;
import cz.prileno.utils.ThemeSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the main menu, as a grid on a phone (each item opens in MainDetailActivity), or as
 * a list beside a detail pane on a tablet (layout-sw600dp, each item opens in the pane). It also
 * takes the navigation notification ("fromNotif") and the quick search (ACTION_SEARCH).
 */
public class MainActivity extends AppCompatActivity implements MainMenuCallback, IfReloadable {
	private static final String STATE_KEY = "detail_key";
	private static final String STATE_HISTORY = "detail_history";
	private static final int REQUEST_PERMISSIONS = 1;

	private boolean mTwoPane;
	private MainListFragment mMainList = null;
	private String mKey = null;
	private ArrayList<String> mHistory = new ArrayList<>();
	private int mMenuWidth;
	private int mTheme;
	private String mLang;

	/**
	 * Deletes the files that the listing and the gallery download into the tmp folder of the data
	 * folder.
	 */
	public static void deleteTmpFiles() {
		File[] files = new File(PreferenceHelper.getInstance().getDataFolder() + PreferenceHelper.DIR_TMP).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isFile())
				f.delete();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The menu fragments read preferences while they inflate, so this comes first.
		PreferenceHelper.getInstance().setContext(getApplicationContext());
		ThemeSelector.selectTheme(this);
		mTheme = PreferenceHelper.getInstance().getTheme();
		mLang = PreferenceHelper.getInstance().getSharedPreferences().getString("locale_override", "");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (findViewById(R.id.main_detail_container) != null) {
			mTwoPane = true;
			mMainList = (MainListFragment) getSupportFragmentManager().findFragmentById(R.id.main_list);
			mMainList.setActivateOnItemClick(true);
			mMenuWidth = findViewById(R.id.main_list).getLayoutParams().width;
		}

		if (savedInstanceState == null) {
			requestPermissions();
			Help.showHelp(this, Help.HELP_MAIN);
			handleIntent(getIntent());
		} else {
			mKey = savedInstanceState.getString(STATE_KEY);
			mHistory = savedInstanceState.getStringArrayList(STATE_HISTORY);
			if (mTwoPane && mKey != null)
				setTitle(MainDetailActivity.titleOf(this, mKey));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// theme or language changed in the settings (PreferencesPage goes up to this activity)
		if (themeChanged()) {
			recreate();
			return;
		}
		readPendingLogsCount();
		// after the first layout, when the menu has its buttons
		findViewById(android.R.id.content).post(this::updateMenuLabels);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_KEY, mKey);
		outState.putStringArrayList(STATE_HISTORY, mHistory);
	}

	/**
	 * Location is asked for here, as nothing else asks for it (GpsMonitor only checks), and so are
	 * notifications from Android 13 (the navigation notification of LocationService).
	 */
	private void requestPermissions() {
		List<String> perms = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
			perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (Build.VERSION.SDK_INT >= 33
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			perms.add(Manifest.permission.POST_NOTIFICATIONS);
		}
		if (!perms.isEmpty())
			ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), REQUEST_PERMISSIONS);
	}

	private void handleIntent(Intent intent) {
		if (intent.getBooleanExtra("fromNotif", false)) {
			// the navigation notification opens the cache on its navigation tab
			GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_CACHE,
					GcDetPagerHost.getNavToTab() + GlobalDataManager.CURR_TAB_OFFSET);
			onItemSelected(MainMenuContent.FRG_DET);
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			new SearchRecentSuggestions(this, QSRecentSuggestionsProvider.AUTHORITY, QSRecentSuggestionsProvider.MODE)
					.saveRecentQuery(query, null);
			// GcSearch takes the query when it is created
			GlobalDataManager.getInstance().setQuickQuery(query);
			GlobalDataManager.getInstance().setNeedReload(true);
			onItemSelected(MainMenuContent.FRG_SRC);
		}
	}

	/**
	 * The count of logs not sent yet, shown on the pending logs item.
	 */
	private void readPendingLogsCount() {
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		if (db.open() == null)
			return;
		try {
			Cursor c = db.readLogs(null, 0, true);
			GlobalDataManager.getInstance().setPendingLogsCount(c.getCount());
			c.close();
		} catch (Exception e) {
			Log.e("MainActivity", "SQL Error", e);
		}
		db.close();
	}

	private void updateMenuLabels() {
		if (mTwoPane) {
			MainMenuContent.setPendingLogsButton(this, mMainList.getPendingLogsButton());
			MainMenuContent.setSearchButton(this, mMainList.getSearchButton());
		} else {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_grid);
			if (f instanceof MainGridFragment) {
				MainMenuContent.setPendingLogsButton(this, ((MainGridFragment) f).getPendingLogsButton());
				MainMenuContent.setSearchButton(this, ((MainGridFragment) f).getSearchButton());
			}
		}
	}

	private boolean themeChanged() {
		return mTheme != PreferenceHelper.getInstance().getTheme()
				|| !mLang.equals(PreferenceHelper.getInstance().getSharedPreferences().getString("locale_override", ""));
	}

	@Override
	public void onItemSelected(String id) {
		if (!mTwoPane) {
			startActivity(new Intent(this, MainDetailActivity.class).putExtra(MainDetailFragment.ARG_ITEM_ID, id));
			return;
		}
		// flings on the menu list: narrow it to its icons, and widen it again
		if ("min".equals(id) || "max".equals(id)) {
			View menu = findViewById(R.id.main_list);
			ViewGroup.LayoutParams lp = menu.getLayoutParams();
			lp.width = "min".equals(id) ? (int) (64 * getResources().getDisplayMetrics().density) : mMenuWidth;
			menu.setLayoutParams(lp);
			return;
		}
		// a menu choice starts anew, Back does not return through earlier choices
		mHistory.clear();
		show(id);
	}

	private void show(String key) {
		MainDetailActivity.showFragment(this, R.id.main_detail_container, mKey, key, new Bundle(), mMainList);
		mKey = key;
		setTitle(MainDetailActivity.titleOf(this, key));
		// the imports belong to the Import item
		String menuId = key;
		if (MainMenuContent.FRG_IGP.equals(key) || MainMenuContent.FRG_IPQ.equals(key) || MainMenuContent.FRG_IML.equals(key))
			menuId = MainMenuContent.FRG_IMP;
		mMainList.setActivatedPosition(MainMenuContent.getIndex(menuId));
	}

	@Override
	public void setFragment(String key, boolean reloadOnly) {
		if (!mTwoPane) {
			onItemSelected(key);
			return;
		}
		if (!reloadOnly && mKey != null)
			mHistory.add(mKey);
		show(key);
	}

	@Override
	public void setFragment(String key, int state) {
		MainDetailActivity.setTabState(key, state);
		setFragment(key, true);
	}

	/**
	 * Screens go up to this activity (cache deleted, map file missing, theme changed). On a tablet
	 * it is this one: the detail pane is emptied, and the theme or language applied.
	 */
	@Override
	public boolean navigateUpTo(Intent upIntent) {
		if (!mTwoPane)
			return super.navigateUpTo(upIntent);
		MainDetailActivity.showFragment(this, R.id.main_detail_container, mKey, null, null, mMainList);
		mKey = null;
		mHistory.clear();
		setTitle(R.string.app_name);
		mMainList.setActivatedPosition(ListView.INVALID_POSITION);
		if (themeChanged())
			recreate();
		return true;
	}

	@Override
	public void onBackPressed() {
		if (mTwoPane) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_detail_container);
			if (f instanceof IfOnBackFragment)
				((IfOnBackFragment) f).onBackPressed();
			if (!mHistory.isEmpty()) {
				setFragment(mHistory.remove(mHistory.size() - 1), true);
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mTwoPane) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_detail_container);
			// GcSearch swallows Back while it reads caches
			if (f instanceof GcSearch && !((GcSearch) f).onMyKeyDown(keyCode, event))
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.main_quick_search) {
			onSearchRequested();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
