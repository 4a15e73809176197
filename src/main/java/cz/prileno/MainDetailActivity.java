package cz.prileno;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfOnBackFragment;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.utils.ThemeSelector;

import java.util.ArrayList;

/**
 * Phone host of the screen chosen in the main menu ("item_id"). setFragment(key, false) navigates
 * to another screen and Back returns to the previous one; setFragment(key, true) replaces the
 * screen in place. Up goes back to MainActivity.
 */
public class MainDetailActivity extends AppCompatActivity implements IfReloadable {
	private static final String STATE_KEY = "detail_key";
	private static final String STATE_HISTORY = "detail_history";

	private String mKey = null;
	private ArrayList<String> mHistory = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The first screen after a process death can be this one, so preferences are set up here too.
		PreferenceHelper.getInstance().setContext(getApplicationContext());
		ThemeSelector.selectTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_detail);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			if (getIntent().getExtras() != null)
				args.putAll(getIntent().getExtras());
			show(getIntent().getStringExtra(MainDetailFragment.ARG_ITEM_ID), args);
		} else {
			// the fragments themselves are restored by the fragment manager
			mKey = savedInstanceState.getString(STATE_KEY);
			mHistory = savedInstanceState.getStringArrayList(STATE_HISTORY);
			setTitle(titleOf(this, mKey));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_KEY, mKey);
		outState.putStringArrayList(STATE_HISTORY, mHistory);
	}

	private void show(String key, Bundle args) {
		showFragment(this, R.id.main_detail_container, mKey, key, args, null);
		mKey = key;
		setTitle(titleOf(this, key));
	}

	@Override
	public void setFragment(String key, boolean reloadOnly) {
		if (!reloadOnly && mKey != null)
			mHistory.add(mKey);
		show(key, new Bundle());
	}

	@Override
	public void setFragment(String key, int state) {
		setTabState(key, state);
		setFragment(key, true);
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_detail_container);
		if (f instanceof IfOnBackFragment)
			((IfOnBackFragment) f).onBackPressed();
		if (!mHistory.isEmpty()) {
			show(mHistory.remove(mHistory.size() - 1), new Bundle());
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_detail_container);
		// GcSearch swallows Back while it reads caches
		if (f instanceof GcSearch && !((GcSearch) f).onMyKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the fragment of key in the container, with args set and tagged with key. Pager pages
	 * live untagged in the activity fragment manager, so every other fragment of the activity goes
	 * too, except keep (the menu beside the detail). Leaving the track view (TrackViewPagerHost)
	 * ends the lock on the viewed track.
	 */
	static void showFragment(FragmentActivity activity, int containerId, String oldKey, String key, Bundle args,
			Fragment keep) {
		if (MainMenuContent.FRG_TRV.equals(oldKey) && !MainMenuContent.FRG_TRV.equals(key))
			AsyncTask.execute(TrackViewPagerHost::unlockTrack);
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment f : fm.getFragments())
			if (f != keep)
				ft.remove(f);
		if (key != null) {
			Fragment f = MainMenuContent.createFragment(key, args);
			f.setArguments(args);
			ft.replace(containerId, f, key);
			// the visible hint that a pager hands its tabs, once resumed (maps read caches and follow GPS on it)
			fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
				@Override
				public void onFragmentResumed(FragmentManager m, Fragment cf) {
					if (cf == f) {
						m.unregisterFragmentLifecycleCallbacks(this);
						f.setUserVisibleHint(true);
					}
				}
			}, false);
		}
		// imports and other tasks ask for the next screen when they finish, maybe in background
		ft.commitAllowingStateLoss();
	}

	/**
	 * Forces the tab that the pager host of key opens with (setFragment(key, int state)).
	 */
	static void setTabState(String key, int state) {
		int slot;
		switch (key) {
			case MainMenuContent.FRG_DET:
				slot = GlobalDataManager.CURR_TAB_CACHE;
				break;
			case MainMenuContent.FRG_GPS:
				slot = GlobalDataManager.CURR_TAB_GPS;
				break;
			case MainMenuContent.FRG_SET:
				slot = GlobalDataManager.CURR_TAB_PREFS;
				break;
			case MainMenuContent.FRG_LDT:
				slot = GlobalDataManager.CURR_TAB_LOG;
				break;
			case MainMenuContent.FRG_TRV:
				slot = GlobalDataManager.CURR_TAB_TRACK;
				break;
			case MainMenuContent.FRG_TRA:
				slot = GlobalDataManager.CURR_TAB_TBS;
				break;
			case MainMenuContent.FRG_WPT:
				slot = GlobalDataManager.CURR_TAB_ADHW;
				break;
			case MainMenuContent.FRG_WDT:
				slot = GlobalDataManager.CURR_TAB_WPT;
				break;
			default:
				return;
		}
		GlobalDataManager.getInstance().setCurrentTab(slot, state + GlobalDataManager.CURR_TAB_OFFSET);
	}

	/**
	 * Title of the screen of key: the menu label, the current cache for DET.
	 */
	static String titleOf(Context context, String key) {
		if (key == null)
			return context.getString(R.string.app_name);
		switch (key) {
			case MainMenuContent.FRG_DET:
				String name = PreferenceHelper.getInstance().getCurrentCacheName();
				return name != null ? name : context.getString(R.string.app_name);
			case MainMenuContent.FRG_WDT:
				return context.getString(R.string.scr_title_wdt);
			case MainMenuContent.FRG_LDT:
				return context.getString(R.string.scr_title_ldt);
			case MainMenuContent.FRG_TRV:
				return context.getString(R.string.scr_title_trv);
			case MainMenuContent.FRG_IGP:
				return context.getString(R.string.scr_import_gpx);
			case MainMenuContent.FRG_IPQ:
				return context.getString(R.string.scr_import_pq);
			case MainMenuContent.FRG_IML:
				return context.getString(R.string.scr_title_iml);
		}
		MainMenuContent.MainMenuItem item = MainMenuContent.ITEM_MAP.get(key);
		return item != null ? context.getString(item.name) : context.getString(R.string.app_name);
	}
}
