/*
 * Hosts a three-page tabbed editor for one log and saves it locally or sends it to the web. The
 * log and its cache come from GlobalDataManager's editLogLog and editLogCache. Before any save or
 * send, updateFields asks every attached IfPagerChild to write its edits into the shared log. The
 * back press and the save item run SaveLogTask, which writes only a log that passes validation.
 * The send item runs SendLogTask after an OAuth check and the promote choice. For found-type logs
 * both tasks record the found date, set an activity result and then usually finish the activity.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoLog;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfOnBackFragment;
import cz.prileno.utils.IfPagerChild;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.PreferenceHelper;

/**
 * Fragment holding the three fragments which together allow editing the log.
 * This fragment manages menu and a couple of basic things, uses tabs to separate
 * the real fragments.
 * Communication between {@link LogPagerHost} and child {@link LogDetail}, {@link LogDetailImgs},
 * {@link LogDetailTbs} fragments is solved by {@link #updateFields()} method which calling
 * {@link cz.prileno.utils.IfPagerChild#updateFields()} in all contained fragments.
 */
public class LogPagerHost extends Fragment implements IfOnBackFragment {
    /**
     * Values passed to setResult: RESULT_SAVED after a local save or an unsuccessful send,
     * RESULT_SEND when sending ends with status code 0, RESULT_CANCEL when validation fails.
     */
    public static final int RESULT_SAVED = 1, RESULT_SEND = 2, RESULT_CANCEL = 3;
    private GeoLog log;
    /**
     * May be null; then the found date and finder id are stored on the log itself instead of the
     * cache.
     */
    private GeoCache cache;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Read from the "sendEnabled" argument; false hides the send menu item.
     */
    private boolean sendEnabled = true;
    /**
     * Set just before each SendLogTask starts and read in its doInBackground as the promote flag
     * for log.send.
     */
    private boolean promoteToLog = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Both tasks work on these two references taken at creation; SaveLogTask later stores the
        // log back into editLogLog.
        cache = GlobalDataManager.getInstance().editLogCache;
        log = GlobalDataManager.getInstance().editLogLog;
        Bundle b = getArguments();
        // Without arguments, or without the key, sending stays enabled.
        if (b != null)
            sendEnabled = b.getBoolean("sendEnabled", true);

        // Display help
        Help.showHelp(getActivity(), Help.HELP_LOG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.pager, container, false);
        // Pages are registered with the activity's support fragment manager rather than a child
        // manager of this fragment.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = mainView.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // CURR_TAB_LOG is the slot used by this screen to remember the last open page; onPause
        // stores it back under the same slot.
        mViewPager.setCurrentItem(GlobalDataManager.getInstance().getCurrentTab(GlobalDataManager.CURR_TAB_LOG));

        PagerSlidingTabStrip pagerTabStrip = mainView.findViewById(R.id.tabs);
        pagerTabStrip.setViewPager(mViewPager);
        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the visible page index so onCreateView can restore it next time.
        GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_LOG, mViewPager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        // Back saves instead of just leaving; an invalid log keeps the activity open and only
        // shows a toast.
        new SaveLogTask().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.log_detail, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rechecked each time the menu is prepared, so going offline hides the send item.
        if (!sendEnabled || !PreferenceHelper.getInstance().isOnline())
            menu.findItem(R.id.menu_send).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Cancel finishes without saving; the later checks still run but cannot match this id.
        if (id == R.id.menu_cancel)
            getActivity().finish();

        if (id == R.id.menu_save) {
            new SaveLogTask().execute();
        }

        if (id == R.id.menu_send) {
            // "[empty]" marks a missing access token: the user is sent to the OAuth screen and the
            // editor closes without saving.
            if (PreferenceHelper.getInstance().getAccessToken().equals("[empty]")) {
                startActivity(new Intent(getActivity(), GcOAuth.class));
                getActivity().finish();
            } else {
                // When asking is enabled, the positive button sends without promoting and the
                // negative button promotes; otherwise the stored preference decides.
                if (PreferenceHelper.getInstance().isPublishFnAsk())
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.pl_send_web)
                            .setPositiveButton(R.string.a_fn_publish1, (dialog, which) -> {
                                promoteToLog = false;
                                new SendLogTask().execute();
                            })
                            .setNegativeButton(R.string.a_fn_publish2, (dialog, whichButton) -> {
                                promoteToLog = true;
                                new SendLogTask().execute();
                            })
                            .show();
                else {
                    promoteToLog = PreferenceHelper.getInstance().isPublishFnPromote();
                    new SendLogTask().execute();
                }
            }
        }
        // Runs for every selected item, including cancel, and the method always reports the item
        // as handled.
        GlobalDataManager.getInstance().setFoundCount(0);
        return true;
    }

    /**
     * Explicitly restart me. This one is called externally and can be used to reset
     * the fragment after some modifications are done.
     */
    public void restartMe() {
        // Does nothing unless the activity implements IfReloadable.
        if (getActivity() instanceof IfReloadable)
            ((IfReloadable) getActivity()).setFragment(getTag(), true);
    }

    /**
     * Calls {@link IfPagerChild#updateFields()} in all attached fragments.
     */
    private void updateFields() {
        FragmentManager fm = getFragmentManager();
        // A detached fragment has no manager, so no child is updated.
        if (fm == null)
            return;
        for (Fragment f : fm.getFragments())
            if (f instanceof IfPagerChild)
                ((IfPagerChild) f).updateFields();
    }

    /**
     * Pager adapter for {@link ViewPager}
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements
            PagerSlidingTabStrip.IconTabProvider {
        /**
         * Its length, 3, sets the page count; TITLES and getItem must use the same positions.
         */
        private final int[] ICONS = new int[]{
                R.drawable.ic_det_my_log,
                R.drawable.ic_det_gallery,
                R.drawable.ic_tb_other
        };

        private final int[] TITLES = new int[]{
                R.string.det_my_log,
                R.string.log_images,
                R.string.log_trackables
        };

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions 0 to 2 map to the log text, images and trackables pages, the same order as
            // ICONS and TITLES.
            switch (position) {
                case 0:
                    fragment = new LogDetail();
                    break;
                case 1:
                    fragment = new LogDetailImgs();
                    break;
                case 2:
                    fragment = new LogDetailTbs();
                    break;
            }
            Bundle args = new Bundle();
            // Each page receives its own index under "section_number".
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
        public int getPageIconResId(int position) {
            // With small tabs enabled this returns 0 instead of an icon id for every position.
            return (PreferenceHelper.getInstance().useSmallTabs()) ? 0
                    : ICONS[position];
        }
    }

    /**
     * Validates and saves the log locally.
     */
    private class SaveLogTask extends AsyncTask<Void, String, Void> {
        private ProgressDialog progressDialog;
        /**
         * Written in onPreExecute on the UI thread, then read by doInBackground and onPostExecute.
         */
        boolean isValid = false;

        @Override
        protected void onPreExecute() {
            // Child edits must reach the log before it is validated; the progress dialog only
            // appears for a valid log.
            updateFields();
            if (isValid = log.isValid())
                progressDialog = ProgressDialog.show(getActivity(), "",
                        getString(R.string.dlg_saving));
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isValid)
                return null;
            // A found-type log sets the found date and finder id on the cache and resets its
            // navigation target.
            if (log.isFoundType())
                if (cache != null) {
                    cache.saveDtfound(log.date, log.gs_finderid);
                    GlobalDataManager.getInstance().resetNavigateTo(cache);
                } else
                    log.saveDtfound(log.date, log.gs_finderid);
            log.save();
            // Republishes the saved log so later readers of editLogLog see this instance.
            GlobalDataManager.getInstance().editLogLog = log;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isValid) {
                try {
                    // Errors from dismissing, for example when the dialog's window is already
                    // gone, are ignored.
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                FragmentActivity a = getActivity();
                // If the fragment is already detached, no result, toast or finish happens.
                if (a == null)
                    return;
                a.setResult(RESULT_SAVED);
                Toast.makeText(getActivity(), getString(R.string.log_saved), Toast.LENGTH_SHORT)
                        .show();
                a.finish();
            } else {
                // An invalid log is not written; the user stays in the editor to fix it.
                getActivity().setResult(RESULT_CANCEL);
                Toast.makeText(getActivity(), getString(R.string.fn_log_sel), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Saves the log and sends it to the web, reporting progress in a dialog.
     */
    private class SendLogTask extends AsyncTask<Void, String, Void> implements
            GeoLog.onLogProgressListener {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Unlike saving, no validation is done; the dialog appears first and fields are then
            // pulled into the log.
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.pl_sending_web));
            updateFields();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (log.isFoundType()) {
                if (cache != null) {
                    cache.saveDtfound(log.date, log.gs_finderid);
                    GlobalDataManager.getInstance().resetNavigateTo(cache);
                } else
                    log.saveDtfound(log.date, log.gs_finderid);
            }
            log.save();
            // The task is passed as the progress listener, so messages from send reach the dialog
            // through publishProgress.
            log.send(promoteToLog, this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Any exception in this block, such as a missing activity, is swallowed and nothing
            // else happens.
            try {
                progressDialog.dismiss();
                // Status code 0 counts as success: the local copy is deleted, dropped from the
                // global logs list, and the cache is marked lite when the log id equals the cache
                // code.
                if (GlobalDataManager.getInstance().getStatusCode() == 0) {
                    getActivity().setResult(RESULT_SEND);
                    Toast.makeText(getActivity(), getString(R.string.log_sentWeb), Toast.LENGTH_SHORT)
                            .show();
                    log.delete(true);
                    GlobalDataManager.getInstance().logs.remove(log);
                    if (cache != null && log.id.equals(cache.code))
                        cache.setLite(true);
                } else {
                    // On any other status the log stays saved locally and the result says saved,
                    // not sent.
                    getActivity().setResult(RESULT_SAVED);
                    Toast.makeText(getActivity(), getString(R.string.log_saved), Toast.LENGTH_SHORT)
                            .show();
                }
                GlobalDataManager.getInstance().editLogLog = log;
                // Any error text is shown in a dialog and the activity stays open; with no errors
                // it finishes.
                if (log.errors != null && log.errors.length() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.error)
                            .setMessage(log.errors.toString())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    getActivity().finish();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            super.onProgressUpdate(messages);
            // Only the first message of each update is shown.
            if (messages.length > 0)
                progressDialog.setMessage(messages[0]);
        }

        @Override
        public void onLogProgress(String message) {
            // Forwards the message to publishProgress, which delivers it to onProgressUpdate on
            // the UI thread.
            publishProgress(message);
        }

    }
}
