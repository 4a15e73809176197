package cz.prileno;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import cz.prileno.data.GeoCache;
import cz.prileno.data.Waypoint;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfOnBackFragment;
import cz.prileno.utils.IfPagerChild;
import cz.prileno.utils.IfSetTabFragment;
import cz.prileno.utils.PreferenceHelper;

/**
 * Waypoint editor opened by GcDetWpts through PopupActivity ("WDT"). Its pages {@link WptDetail}
 * and {@link WptFormula} edit GlobalDataManager.currentWpt, a copy prepared by the caller. Save
 * writes the waypoint to the database and returns RESULT_OK, after which the caller puts
 * currentWpt into its list; cancel leaves the listed waypoint untouched.
 */
public class WptPagerHost extends Fragment implements IfSetTabFragment, IfOnBackFragment {

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    private boolean isNew = false;
    private boolean isAdHoc = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle b = getArguments();
        if (b != null) {
            // Without arguments both flags stay false, so a save updates an existing waypoint
            // checked against the current cache.
            isNew = b.getBoolean("isNew", false);
            isAdHoc = b.getBoolean("isAdHoc", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.pager, container, false);
        // The activity's fragment manager is used, so WptFormula (GcDetBase.setCurrentTab) and
        // updateFields below find the pages and this host there.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getSupportFragmentManager());

        mViewPager = mainView.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Opens on the tab shown last, which onPause stores.
        mViewPager.setCurrentItem(GlobalDataManager.getInstance().getCurrentTab(GlobalDataManager.CURR_TAB_WPT));

        PagerSlidingTabStrip pagerTabStrip = mainView.findViewById(R.id.tabs);
        pagerTabStrip.setViewPager(mViewPager);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Help.showHelp(getActivity(), Help.HELP_WPT);
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_WPT, mViewPager.getCurrentItem());
    }

    @Override
    public void setCurrentTab(int item) {
        mViewPager.setCurrentItem(item);
    }

    @Override
    public void onBackPressed() {
        // Back saves the waypoint, as in the log editor; an invalid prefix keeps the screen open.
        saveWpt();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wdt_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_cancel)
            getActivity().finish();

        if (id == R.id.menu_save)
            saveWpt();

        return true;
    }

    /**
     * Calls {@link IfPagerChild#updateFields()} in all attached fragments.
     */
    private void updateFields() {
        FragmentManager fm = getFragmentManager();
        if (fm == null)
            return;
        // Every attached fragment implementing IfPagerChild is asked, not only this pager's pages.
        for (Fragment f : fm.getFragments())
            if (f instanceof IfPagerChild)
                ((IfPagerChild) f).updateFields();
    }

    /**
     * Takes the edits of both pages, checks the prefix as WptDetail's hint does, stores the
     * waypoint (insert when new, update otherwise) and closes with RESULT_OK.
     */
    private void saveWpt() {
        // Pulled first so the prefix checks below see the text just typed on the pages.
        updateFields();
        Waypoint wpt = GlobalDataManager.getInstance().currentWpt;
        // Ad hoc waypoints are checked against the ad hoc list, all others against the current
        // cache.
        GeoCache cache = isAdHoc ? GlobalDataManager.getInstance().getAdHocWpts()
                : GlobalDataManager.getInstance().getCurrentCache();

        // An empty prefix ends the save with the screen still open, and nothing is stored.
        if (wpt.prefix.length() == 0) {
            Toast.makeText(getActivity(), R.string.wpt_prefix_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        // The waypoint's key goes along with the prefix. A clash ends the save with the screen
        // still open.
        if (!cache.isPrefixUnique(wpt.key, wpt.prefix)) {
            Toast.makeText(getActivity(), R.string.wpt_prefix_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        // A new waypoint is inserted, and an existing one is updated under its key.
        if (isNew)
            wpt.save();
        else
            wpt.update();

        // Set before finish so the calling activity receives RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Pager adapter for {@link ViewPager}
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements
            PagerSlidingTabStrip.IconTabProvider {
        private final int[] ICONS = new int[]{
                R.drawable.ic_det_wpts,
                R.drawable.ic_mm_cipher
        };

        private final int[] TITLES = new int[]{
                R.string.wdt_tab_detail,
                R.string.wdt_tab_formula
        };

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 0 is the detail page; every other position is the formula page. The count
            // comes from ICONS, so ICONS and TITLES must keep the same length.
            if (position == 0)
                fragment = new WptDetail();
            else
                fragment = new WptFormula();
            // Both pages read "isAdHoc" from their arguments without a null check.
            Bundle args = new Bundle();
            args.putInt("section_number", position);
            args.putBoolean("isAdHoc", isAdHoc);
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
        public int getPageIconResId(int position) {
            return (PreferenceHelper.getInstance().useSmallTabs()) ? 0
                    : ICONS[position];
        }
    }
}
