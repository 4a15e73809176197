package cz.prileno;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.PreferenceHelper;

/**
 * Settings screen: the seven {@link PreferencesPage} pages in tabs. The pages live in the
 * activity's fragment manager, where {@link PreferencesPage} looks for this host to restart it.
 */
public class PreferencesPagerHost extends Fragment {

    /**
     * The {@link androidx.viewpager.widget.PagerAdapter} that will provide fragments for each of the
     * sections.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will display the sections.
     */
    ViewPager mViewPager;

    /**
     * The pager and its pages are rebuilt on every view creation, including after restartMe.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pager, container, false);

        // The activity's fragment manager, not the child one, so PreferencesPage finds this host
        // among the same fragments.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getSupportFragmentManager());

        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // A "tab" extra (maps open TAB_MAP, the trip page TAB_TRACK) wins once and is then removed,
        // so a later restart, or a recreation, opens the tab stored in slot 2 (PreferencesPage
        // stores its restart tab there).
        int tab = GlobalDataManager.getInstance().getCurrentTab(GlobalDataManager.CURR_TAB_PREFS);
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.hasExtra("tab")) {
            // On recreation the tab that was saved wins; a negative tab is ignored. The extra is
            // removed in either case.
            if (savedInstanceState == null && intent.getIntExtra("tab", -1) >= 0)
                tab = intent.getIntExtra("tab", -1);
            intent.removeExtra("tab");
        }
        // Set before the tab strip is bound, so the strip starts on the same tab.
        mViewPager.setCurrentItem(tab);

        // Bind the tabs to the ViewPager
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Help.showHelp(getActivity(), Help.HELP_PAGER);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored on every pause, so a restart or a return to the screen opens the same tab.
        GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_PREFS, mViewPager.getCurrentItem());
    }

    /**
     * Rebuilds this fragment under its own tag, for example after the map source changed or the map
     * configuration was edited; activities that cannot reload ignore the call.
     */
    public void restartMe() {
        if (getActivity() instanceof IfReloadable) {
            ((IfReloadable) getActivity()).setFragment(getTag(), true);
        }
    }

    /**
     * One {@link PreferencesPage} per tab; the position is the page's section number
     * (PreferencesPage.TAB_GEN .. TAB_TRACK).
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        /**
         * ICONS and TITLES are parallel: index i is section i, and getCount uses ICONS.length, so
         * both need the same length.
         */
        private final int[] ICONS = new int[]{
                R.drawable.ic_mm_settings,
                R.drawable.ic_det_listing,
                R.drawable.ic_det_my_log,
                R.drawable.ic_det_map,
                R.drawable.ic_det_wpts,
                R.drawable.ic_det_compass,
                R.drawable.ic_gps_trip};

        private final int[] TITLES = new int[]{
                R.string.prefs_tab_gen,
                R.string.prefs_tab_lst,
                R.string.prefs_tab_log,
                R.string.prefs_tab_map,
                R.string.prefs_tab_wpt,
                R.string.prefs_tab_alert,
                R.string.prefs_tab_track
        };

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new PreferencesPage();
            Bundle args = new Bundle();
            args.putInt(PreferencesPage.ARG_SECTION_NUMBER, position);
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
            // With small tabs no icon is given, and the strip shows the titles.
            return (PreferenceHelper.getInstance().useSmallTabs() ? 0 : ICONS[position]);
        }
    }
}
