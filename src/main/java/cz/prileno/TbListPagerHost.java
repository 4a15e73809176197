/*
 * Hosts the trackable screens in a three-tab pager: inventory, owned and detail. On first creation
 * the trackables are read from the database into the shared GlobalDataManager.trackables on a
 * background thread, and when auto update is on and the app is online they are also downloaded.
 * Every background task ends with updateFields, which fans out to all IfPagerChild fragments in
 * the same fragment manager. The pages reach this host through find to select a trackable. The
 * current tab is stored on pause and restored when the view is built.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import cz.prileno.data.Trackable;
import cz.prileno.utils.GcLiveApiNew;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfPagerChild;
import cz.prileno.utils.JSONFunctions;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.view.EditTextDel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trackables stored in the database: the user's inventory, the owned ones and the detail of the
 * chosen one. The list is shared through GlobalDataManager.trackables with LogDetailTbs; pages are
 * refreshed through {@link IfPagerChild#updateFields()}.
 */
public class TbListPagerHost extends Fragment {

    /**
     * Pager positions, also passed to each page as its section number; positions 0 and 1 are list
     * pages and 2 is the detail page.
     */
    public static final int PAGE_INVENTORY = 0;
    public static final int PAGE_OWNED = 1;
    public static final int PAGE_DETAIL = 2;

    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The database is read only while the shared list is null, so a recreated host reuses the
        // list already loaded.
        if (GlobalDataManager.getInstance().trackables == null)
            new ReadTbsTask().execute();
        // Updated automatically when the screen opens, not when it is recreated.
        if (savedInstanceState == null && PreferenceHelper.getInstance().getTrackableAutoUpdate()
                && PreferenceHelper.getInstance().isOnline())
            refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pager, container, false);

        // Pages are created in the activity's fragment manager, the same one this host lives in,
        // which is what lets find and updateFields reach them.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getSupportFragmentManager());

        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Reopens the tab that onPause stored.
        mViewPager.setCurrentItem(GlobalDataManager.getInstance().getCurrentTab(GlobalDataManager.CURR_TAB_TBS));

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
        GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_TBS, mViewPager.getCurrentItem());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tra_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.tra_refresh) {
            refresh();
            return true;
        }
        if (item.getItemId() == R.id.tra_add) {
            add();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the user's and the owned trackables; without a token the login screen opens.
     */
    private void refresh() {
        // Without a stored token ("[empty]"), the login screen opens instead of a download.
        if (PreferenceHelper.getInstance().getAccessToken().equals("[empty]"))
            startActivity(new Intent(getActivity(), GcOAuth.class));
        else
            new RefreshTask().execute();
    }

    /**
     * Asks for a tracking number and downloads that trackable; without a token the login screen
     * opens.
     */
    private void add() {
        if (PreferenceHelper.getInstance().getAccessToken().equals("[empty]")) {
            startActivity(new Intent(getActivity(), GcOAuth.class));
            return;
        }
        final EditText input = new EditTextDel(getActivity());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.tra_add).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> new RefreshTask().execute(input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Makes tb the trackable of the detail page, reads its logs and shows the page.
     */
    public void showTrackable(Trackable tb) {
        // The selection must be set before the task starts, because ReadDetailsTask reads it from
        // GlobalDataManager.
        GlobalDataManager.getInstance().trackable = tb;
        new ReadDetailsTask().execute();
    }

    /**
     * Calls {@link IfPagerChild#updateFields()} in all attached fragments.
     */
    public void updateFields() {
        FragmentManager fm = getFragmentManager();
        // After the host is detached there is no manager, so there is nothing to update.
        if (fm == null)
            return;
        // Every IfPagerChild in the manager is called, not only this pager's pages; each page
        // ignores the call while it has no view.
        for (Fragment f : fm.getFragments())
            if (f instanceof IfPagerChild)
                ((IfPagerChild) f).updateFields();
    }

    /**
     * The host among the fragments of fm, which the pages share with it.
     */
    public static TbListPagerHost find(FragmentManager fm) {
        // Returns the first TbListPagerHost found, or null when fm is null or holds none.
        if (fm != null)
            for (Fragment f : fm.getFragments())
                if (f instanceof TbListPagerHost)
                    return (TbListPagerHost) f;
        return null;
    }

    /**
     * Reads the trackables from the database into GlobalDataManager.trackables.
     */
    private static void readTrackables() {
        // Static and called from background threads (ReadTbsTask and RefreshTask), so it touches
        // no views.
        GgDbAdapter db = GgDbAdapter.getInstance(true);
        // If the database cannot be opened, the shared list keeps its previous value, which may
        // still be null.
        if (db.open() == null)
            return;
        try {
            List<Trackable> tmpTbs = new ArrayList<>();
            Cursor c = db.readTrackables();
            // An empty table gives an empty list rather than null, so the pages treat it as
            // loaded.
            if (c.moveToFirst()) {
                do {
                    tmpTbs.add(new Trackable(c));
                } while (c.moveToNext());
            }
            c.close();
            // The shared list is replaced only after every row has been read, so readers never see
            // a partly filled list; after an exception the old list stays.
            GlobalDataManager.getInstance().trackables = tmpTbs;
        } catch (Exception e) {
            Log.e("Trackables", "SQL Error", e);
        }
        db.close();
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        private final int[] ICONS = new int[]{
                R.drawable.ic_tb_other,
                R.drawable.ic_tb_other,
                R.drawable.ic_det_main};

        private final int[] TITLES = new int[]{
                R.string.tra_inventory,
                R.string.tra_owned,
                R.string.tra_detail
        };

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The detail position gets a TbDetail and both other positions get a TbListPage, which
            // reads the position as its section.
            Fragment fragment = (position == PAGE_DETAIL) ? new TbDetail() : new TbListPage();
            Bundle args = new Bundle();
            args.putInt(GlobalDataManager.ARG_SECTION_NUMBER, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Three tabs, one for each ICONS entry; TITLES must stay the same length.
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

    private class ReadTbsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            readTrackables();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the read; pages without a view yet skip the call and
            // fill themselves in onActivityCreated.
            updateFields();
        }
    }

    private class ReadDetailsTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_loading), true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Reads the selected trackable's details, its logs included, off the UI thread.
            GlobalDataManager.getInstance().trackable.readDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            updateFields();
            // The detail tab is shown only if this host's view has been created.
            if (mViewPager != null)
                mViewPager.setCurrentItem(PAGE_DETAIL);
        }
    }

    /**
     * Downloads the trackables in the user's inventory (type 1) and the owned ones (type 3) and
     * saves them with their logs; given a tracking number, only that trackable, which the API
     * takes in place of the reference code, saved with the number (the API does not return it).
     * Trackable(JSONObject) downloads the icon, so this runs in the background.
     */
    private class RefreshTask extends AsyncTask<String, String, Void> {
        private ProgressDialog progressDialog;
        private String savingMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_dnl_live), true);
            // Resolved on the UI thread here so that doInBackground does not need the fragment's
            // resources.
            savingMessage = getString(R.string.dlg_saving);
        }

        @Override
        protected Void doInBackground(String... tracking) {
            // The pages pick the trackables by the stored nickname; an empty one is filled in
            // from GlobalDataManager, as GcSearch does.
            if (PreferenceHelper.getInstance().getNickname().equals(""))
                PreferenceHelper.getInstance().setNickname(GlobalDataManager.getInstance().getNickname());

            if (tracking.length > 0) {
                // The tracking number replaces the {referenceCode} placeholder in the URL.
                JSONObject json = JSONFunctions.getJSONfromURL(GcLiveApiNew.getTrackableURL.replace("{referenceCode}", tracking[0]));
                if (JSONFunctions.checkJSONStatusNew(json)) {
                    Trackable tb = new Trackable(json);
                    // The tracking number is set by hand before saving because it is not in the
                    // downloaded data.
                    tb.tracking = tracking[0];
                    tb.save();
                }
            } else for (String url : new String[]{GcLiveApiNew.getUsersTrackablesURL, GcLiveApiNew.getOwnedTrackablesURL}) {
                JSONObject json = JSONFunctions.getJSONfromURL(url);
                if (!JSONFunctions.checkJSONStatusNew(json))
                    break;
                publishProgress(savingMessage);
                try {
                    // The trackables are read from the "a" array of the response; a parse error
                    // stops that list but not the next URL.
                    JSONArray jtbs = json.getJSONArray("a");
                    for (int i = 0; i < jtbs.length(); i++) {
                        new Trackable(jtbs.getJSONObject(i)).save();
                    }
                } catch (JSONException e) {
                    Log.e("Trackables", "Error parsing data " + e);
                }
            }
            // Whatever was downloaded, the shared list is rebuilt from the database, so it also
            // picks up trackables saved by earlier refreshes.
            readTrackables();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            // Switches the dialog text from downloading to saving once a list has arrived.
            progressDialog.setMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            // If the fragment was detached while downloading, no status is shown and the pages are
            // not updated.
            if (!isAdded())
                return;
            GlobalDataManager.getInstance().showStatusMessage(getActivity());
            updateFields();
        }
    }
}
