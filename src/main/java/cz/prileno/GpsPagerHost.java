package cz.prileno;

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

public class GpsPagerHost extends Fragment {

    /**
     * The {@link androidx.viewpager.widget.PagerAdapter} that will provide fragments for each of the
     * sections.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will display the sections.
     */
    ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pager, container, false);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Restores the page last shown; the CURR_TAB_GPS slot of the tab store belongs to this
        // pager, and onPause writes the same slot back.
        mViewPager.setCurrentItem(GlobalDataManager.getInstance().getCurrentTab(GlobalDataManager.CURR_TAB_GPS));

        // Bind the tabs to the ViewPager
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Help.showHelp(getActivity(),Help.HELP_PAGER);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible page under its slot so the next onCreateView reopens on it.
        GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_GPS, mViewPager.getCurrentItem());
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        /**
         * ICONS sets the page count, so TITLES and the switch in getItem must keep the same length
         * and order.
         */
        private final int[] ICONS = new int[]{
                R.drawable.ic_gps_trip,
                R.drawable.ic_gps_gps,
                R.drawable.ic_gps_averaging};

        private final int[] TITLES = new int[]{
                R.string.gps_trip,
                R.string.gps_status,
                R.string.gps_avg
        };

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // getItem is called to instantiate the fragment for the given page,
            // with the page number as its lone argument.
            switch (position) {
                case 0:
                    fragment = new GpsTrip();
                    break;
                case 1:
                    fragment = new GpsMonitor();
                    break;
                case 2:
                    fragment = new GpsAvg();
                    break;
            }

            Bundle args = new Bundle();
            args.putInt("section_number", position);
            // A position outside 0..2 leaves fragment null and this line throws
            // NullPointerException.
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return ICONS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }

        @Override
        public int getPageIconResId(int position) {
            // Returning 0 tells the tab strip to show no icon for small tabs.
            return (PreferenceHelper.getInstance().useSmallTabs() ? 0 : ICONS[position]);
        }

    }


    /**
     * Asks a reloadable host activity to rebuild this fragment under its own tag; other activities
     * ignore the call.
     */
    public void restartMe() {
        if (getActivity() instanceof IfReloadable) {
            ((IfReloadable) getActivity()).setFragment(getTag(), true);
        }
    }

}
