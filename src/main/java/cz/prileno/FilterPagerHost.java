/*
 * Hosts a tabbed pager of filter pages plus a final summary page, with an options menu that runs a
 * database or live search, opens the map, resets the filter, or loads, saves and deletes named
 * filters through CacheFilter. Menu visibility comes from intent extras read in onCreate and from
 * the online state, checked each time the menu is prepared. Choosing a load, save or delete parent
 * item records its id in mainMenuId, and the later submenu click reads it to pick the action.
 * Actions that change filter preferences end in restartMe, which asks the IfReloadable activity to
 * recreate this fragment.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import cz.prileno.ui.AdFragment;
import cz.prileno.utils.CacheFilter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.view.EditTextDel;

import java.util.Map;

public class FilterPagerHost extends AdFragment {

	// màchen sí boolean info o zakázaných toolbarech map a find, podle toho se
	// posléz nastaví
	// pøi vytvoøení menu pro každý prvek, jeho viditelnost
	private boolean disableSearch = false;
	private boolean disableMap = false;
	// pamatuje si aktuální id hlavního menu (load/save/delete) pro položky podmenu
	private int mainMenuId = 0;
	// pokud je k dispozici input dialog, je nastaven
	private EditTextDel input = null;
	/**
	 * Created anew in every onCreateView; its pages are handled by the activity's support fragment
	 * manager.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
		// invoked.
		setHasOptionsMenu(true);

		// test jestli má neskrýt nìkteré buttony - inicializace disable_search
		// a disable_map promìnných
		Bundle extras = getActivity().getIntent().getExtras();
		// Without extras both flags stay false, so the search, live and map items are all shown.
		if (extras != null) {
			disableSearch = extras.getBoolean("disable_search", false);
			disableMap = extras.getBoolean("disable_map", false);
		}

		// help
		Help.showHelp(getActivity(), Help.HELP_PAGER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.pager, container, false);

		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getActivity().getSupportFragmentManager());
		mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// The pager opens on the first filter tab, position 0.
		mViewPager.setCurrentItem(0);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
		// The strip is bound after the adapter is set, because it reads the page count, titles and
		// icons from that adapter.
		tabs.setViewPager(mViewPager);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the filter screen marks data for reload, because the filter may have changed
		// while it was open.
		GlobalDataManager.getInstance().setNeedReload(true);
	}
	
	// volá se jen poprvé
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_filter, menu);
	}

	// volá se dokaždé
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Search and live search both depend on disableSearch.
		menu.findItem(R.id.menu_search).setVisible(!disableSearch);
		menu.findItem(R.id.menu_live).setVisible(!disableSearch);

		menu.findItem(R.id.menu_map).setVisible(!disableMap);

		SubMenu sMenuLoad = menu.findItem(R.id.menu_load).getSubMenu();
		SubMenu sMenuSave = menu.findItem(R.id.menu_save).getSubMenu();
		SubMenu sMenuDel = menu.findItem(R.id.menu_delete).getSubMenu();
		// The submenus are rebuilt on every prepare, so they are cleared first to avoid duplicate
		// entries. Save always gets the id -1 "new name" entry ahead of the stored names.
		sMenuSave.clear();
		sMenuSave.add(0, -1, 0, R.string.flt_save_new);
		sMenuLoad.clear();
		sMenuDel.clear();

		String[] filters = CacheFilter.getList();
		// With no stored filters, load and delete are disabled while save still offers its
		// new-name entry.
		if (filters == null) {
			menu.findItem(R.id.menu_load).setEnabled(false);
			menu.findItem(R.id.menu_delete).setEnabled(false);
		} else {
			// Each stored name goes into all three submenus with its list index as id. For
			// example, three filters get ids 0, 1 and 2 in each submenu. The action later takes
			// the filter name from the item title, not from this id.
			for (int i = 0; i < filters.length; ++i) {
				sMenuSave.add(0, i, 0, filters[i]);
				sMenuLoad.add(0, i, 0, filters[i]);
				sMenuDel.add(0, i, 0, filters[i]);
			}
		}

		// schová live search z menu, když není zrovna online
		if (!PreferenceHelper.getInstance().isOnline())
			menu.findItem(R.id.menu_live).setVisible(false);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Resource ids of the fixed items are matched first. Submenu entries carry small index ids
		// and reach the default branch.
		switch (itemId) {
		case R.id.menu_search:
			// The data source is set before doSearch, so the search fragment reads "db" here and
			// "live" in the next case.
			PreferenceHelper.getInstance().setDataSrc("db");
			doSearch();
			return true;

		case R.id.menu_live:
			PreferenceHelper.getInstance().setDataSrc("live");
			doSearch();
			return true;

		case R.id.menu_map:
			doMap();
			return true;

		case R.id.menu_clear:
			doClear();
			return true;

		case R.id.menu_load:
		case R.id.menu_save:
		case R.id.menu_delete:
			// A parent item only opens its submenu. The id is stored so the next submenu click
			// knows whether to load, save or delete.
			mainMenuId = itemId;
			return true;

		// The -1 id belongs only to the new-name entry in the save submenu, so it always opens the
		// name dialog.
		case -1:
			doSave(null);
			return true;

		default:
			// Only ids 0 to 99 count as filter entries. For example, with mainMenuId equal to
			// menu_load, clicking the entry titled "A" calls doLoad("A").
			if (itemId >= 0 && itemId < 100) {
				if (mainMenuId == R.id.menu_delete) {
					doDelete(item.getTitle().toString());
					return true;
				}
				if (mainMenuId == R.id.menu_load) {
					doLoad(item.getTitle().toString());
					return true;
				}
				if (mainMenuId == R.id.menu_save) {
					doSave(item.getTitle().toString());
					return true;
				}
			}
			// Ids that match no case, and index ids with no recorded parent action, go to the
			// superclass.
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void doSearch() {
		// Data is marked for reload before the activity is asked to switch to the fragment tagged
		// "SRC".
		GlobalDataManager.getInstance().setNeedReload(true);
		if (getActivity() instanceof IfReloadable) {
			((IfReloadable) getActivity()).setFragment("SRC", true);
		}
	}

	private void doMap() {
		PreferenceHelper p = PreferenceHelper.getInstance();

		// jestli ma reference point gps, zapni on-line mapu
		// pokud ne, nastav posledni bod na referencni bod
		if (p.isRefPointGps())
			p.setMovingMap(true);
		else {
			// With a fixed reference point, the last point is set to that reference point and
			// moving-map mode is turned off before the map opens.
			p.setLastPoint(p.getRefPoint());
			p.setMovingMap(false);
		}

		// Prejdi do mapy
		if (getActivity() instanceof IfReloadable)
			((IfReloadable) getActivity()).setFragment("MAP", true);
	}

	private void doClear() {
		// Reset: every preference whose key starts with "flt" is removed and committed
		// synchronously first. Only then are the XML defaults applied, because setDefaultValues
		// writes only keys that have no value yet.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();

		// remove all current items (of fltXXX type)
		for (Map.Entry<String, ?> item : prefs.getAll().entrySet())
			if (item.getKey().startsWith("flt"))
				editor.remove(item.getKey());
		editor.commit();
		// re-set default values from XMLs
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_prop, true);
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_ctyp, true);
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_wtyp, true);
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_loc, true);
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_tags, true);

		// The fragment is recreated so every page shows the restored defaults.
		restartMe();
	}

	/**
	 * The filter is deleted and the fragment recreated only after OK; Cancel does nothing.
	 */
	private void doDelete(final String name) {
		// ask for deletion confirmation
		new AlertDialog.Builder(getActivity()).setTitle(name).setMessage(R.string.flt_del_confirm)
				.setPositiveButton(android.R.string.ok, (dialog, id) -> {
					CacheFilter.deleteFilter(name);
					restartMe();
				}).setNegativeButton(android.R.string.cancel, (dialog, id) -> {
				}).show();
	}

	private void doSave(final String name) {
		if (name == null) { // neurèeno jméno, je tøeba doptat se
			input = new EditTextDel(getActivity());
			// ask for filter name
			new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.flt_save_name)).setView(input)
					.setPositiveButton(android.R.string.ok, (dialog, id) -> {
						Editable value = input.getText();
						// The current preference state is copied into a new CacheFilter and stored
						// under the typed name.
						CacheFilter mCacheFilter = new CacheFilter();
						mCacheFilter.loadFromPreferences(getActivity());
						mCacheFilter.saveFilter(value.toString());
						restartMe();
						input = null;
					}).setNegativeButton(android.R.string.cancel, (dialog, id) -> {
					}).show();
		} else {
			// When a name is picked from the save submenu, the current preferences are stored
			// under it without asking.
			CacheFilter mCacheFilter = new CacheFilter();
			mCacheFilter.loadFromPreferences(getActivity());
			mCacheFilter.saveFilter(name);
		}

	}

	private void doLoad(String name) {
		// The named filter is applied through CacheFilter.loadFilter, and the fragment is then
		// recreated so the pages show it.
		CacheFilter mCacheFilter = new CacheFilter();
		mCacheFilter.loadFilter(getActivity(), name);
		restartMe();
	}

	/**
	 * Asks the activity to set the fragment under this fragment's own tag. Nothing happens if the
	 * activity does not implement IfReloadable.
	 */
	public void restartMe() {
		if (getActivity() instanceof IfReloadable) {
			((IfReloadable) getActivity()).setFragment(getTag(), true);
		}
	}

	/**
	 * Supplies seven pages whose icons and titles come from the parallel ICONS and TITLES arrays
	 * at the same index. The two arrays must keep the same length and order.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

		private final int[] ICONS = { R.drawable.ic_det_main, R.drawable.ic_flt_stars, R.drawable.ic_flt_ctype,
				R.drawable.ic_det_wpts, R.drawable.ic_det_compass, R.drawable.ic_det_tags, R.drawable.ic_det_listing };

		private final int[] TITLES = { R.string.flt_tab_prop, R.string.flt_tab_stars, R.string.flt_tab_ctyp,
				R.string.flt_tab_wtyp, R.string.flt_tab_loc, R.string.flt_tab_tags, R.string.flt_tab_summary };

		public SectionsPagerAdapter(FragmentManager fm) {
			// Only the visible page is resumed, so FilterSummary builds its content only when its
			// tab becomes current.
			super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;

			// Positions 0 to 5 get a FilterPage and position 6 gets the FilterSummary. The
			// section_number argument tells each page which section it shows.
			if (position < ICONS.length - 1) // for all pages except last one
				fragment = new FilterPage();
			else
				// last page - FilterSummary
				fragment = new FilterSummary();
			Bundle args = new Bundle();
			args.putInt("section_number", position);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getCount() {
			return ICONS.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(TITLES[position]);
		}

		@Override
		public int getItemPosition(Object object) {
			// reload all the time
			return POSITION_NONE;
		}

		@Override
		public int getPageIconResId(int position) {
			// With small tabs turned on, 0 is returned so the tabs show no icons.
			if (PreferenceHelper.getInstance().useSmallTabs() != true)
				return ICONS[position];
			
			return 0; // no icons on tabs when using small tabs
		}
	}
}
