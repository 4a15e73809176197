package cz.prileno;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import cz.prileno.service.LocationService;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

/**
 * Shows the track that TrackLogManager loaded into the location service: its trip figures and the
 * track on the map. The track log stays locked (GlobalDataManager.lockTrack) while it is shown.
 */
public class TrackViewPagerHost extends Fragment {

    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pager, container, false);

        // The pages live in the activity's fragment manager, as in the other pager hosts.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getSupportFragmentManager());

        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Opens on the tab that was shown last, which onPause stores.
        mViewPager.setCurrentItem(GlobalDataManager.getInstance().getCurrentTab(GlobalDataManager.CURR_TAB_TRACK));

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
        GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_TRACK, mViewPager.getCurrentItem());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A map page restarts this fragment through the activity, so the lock is undone here only
        // when the activity goes away; otherwise the host or TrackLogManager undoes it.
        if (getActivity() != null && getActivity().isFinishing())
            AsyncTask.execute(TrackViewPagerHost::unlockTrack);
    }

    /**
     * Ends track viewing: recording appends to the track log again, and the log and trip figures
     * return to the last track in the database, as when the location service starts.
     */
    static void unlockTrack() {
        GlobalDataManager.getInstance().lockTrack = false;
        // The shown track's points are dropped before the service reloads its last track.
        LocationService.clearTrackLog();
        LocationService.restoreTrack(0);
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        private final int[] ICONS = new int[]{
                R.drawable.ic_gps_trip,
                R.drawable.ic_det_map};

        private final int[] TITLES = new int[]{
                R.string.gps_trip,
                R.string.det_map
        };

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args = new Bundle();
            // Page 0 is the trip figures; every other position is the map. The page count comes
            // from ICONS, so ICONS and TITLES must keep the same length.
            if (position == 0) {
                fragment = new GpsTrip();
            } else {
                // With "viewTrack" the map does not start the location service.
                fragment = PreferenceHelper.getInstance().useNewMap() ? new GcDetMapNew() : new GcDetMap();
                args.putBoolean("viewTrack", true);
                // The map of a viewed track does not show the ad hoc waypoints.
                args.putBoolean(GlobalDataManager.SHOW_ADHOC, false);
            }
            args.putInt(GlobalDataManager.ARG_SECTION_NUMBER, position);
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
            return (PreferenceHelper.getInstance().useSmallTabs() ? 0 : ICONS[position]);
        }
    }
}
