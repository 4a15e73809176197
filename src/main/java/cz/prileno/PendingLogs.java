package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import cz.prileno.cmd.CmdDrafts;
import cz.prileno.data.GeoLog;
import cz.prileno.data.GgDate;
import cz.prileno.sync.IfSyncCallback;
import cz.prileno.utils.FileUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import yuku.iconcontextmenu.IconContextMenu;

/**
 * The pending logs (drafts) of all caches. A log is edited in the log editor or deleted; the
 * drafts are sent to the web through CmdDrafts, or the checked ones are exported as the field-notes
 * file.
 */
public class PendingLogs extends ListFragment {

    private static final int LOG_EDIT_DIALOG_ID = 1;
    private final ArrayList<GeoLog> logs = new ArrayList<>();
    private int todayIndex = 0;
    private IconContextMenu iconContextMenu = null;
    private boolean promoteToLog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.plg_empty));

        iconContextMenu = new IconContextMenu(getActivity(), R.menu.logs_context_menu);
        iconContextMenu.setOnIconContextItemSelectedListener((item, info) -> {
            final GeoLog log = (GeoLog) getListView().getItemAtPosition((Integer) info);
            switch (item.getItemId()) {
                case R.id.log_delete:
                    new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.log_del_confirm)
                            .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                                log.delete(true);
                                readLogs();
                            }).setNegativeButton(android.R.string.no, null).show();
                    break;
                case R.id.log_edit:
                    // The editor takes the cache and log through the shared manager, as in
                    // GcDetMyLog; the cache is read here because a draft may belong to any cache.
                    GgDbAdapter db = GgDbAdapter.getInstance(true);
                    GlobalDataManager.getInstance().editLogCache = null;
                    if (db.open() != null) {
                        GlobalDataManager.getInstance().editLogCache = db.readCache(log.id, true);
                        db.close();
                    }
                    GlobalDataManager.getInstance().editLogLog = log;
                    // the editor removes a sent log from this list
                    GlobalDataManager.getInstance().logs = logs;

                    Intent dlgLog = new Intent(getActivity(), PopupActivity.class);
                    dlgLog.putExtra("item_id", "LDT");
                    startActivityForResult(dlgLog, LOG_EDIT_DIALOG_ID);
                    break;
            }
        });

        getListView().setOnItemClickListener((adapter, v, position, id) -> {
            iconContextMenu.setInfo(position);
            iconContextMenu.show();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        readLogs();
        if (GlobalDataManager.getInstance().pendingLogsState != null)
            getListView().onRestoreInstanceState(GlobalDataManager.getInstance().pendingLogsState);
    }

    @Override
    public void onPause() {
        GlobalDataManager.getInstance().pendingLogsState = getListView().onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOG_EDIT_DIALOG_ID) {
            // Whatever the result, onResume reads the drafts again from the database; a sent log
            // may have left messages, as in GcDetMyLog.
            if (resultCode == LogPagerHost.RESULT_SEND)
                GlobalDataManager.getInstance().showMessages(getActivity());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.plg_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Sending needs a connection, as in the log editor.
        if (!PreferenceHelper.getInstance().isOnline())
            menu.findItem(R.id.plg_send).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.plg_send) {
            // A stored token equal to this marker means no token, so the user is sent to the OAuth
            // screen.
            if (PreferenceHelper.getInstance().getAccessToken().equals("[empty]")) {
                startActivity(new Intent(getActivity(), GcOAuth.class));
            } else if (PreferenceHelper.getInstance().isPublishFnAsk()) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.pl_send_web)
                        .setPositiveButton(R.string.a_fn_publish1, (dialog, which) -> {
                            promoteToLog = false;
                            new SendDraftsTask().execute();
                        })
                        .setNegativeButton(R.string.a_fn_publish2, (dialog, whichButton) -> {
                            promoteToLog = true;
                            new SendDraftsTask().execute();
                        })
                        .show();
            } else {
                promoteToLog = PreferenceHelper.getInstance().isPublishFnPromote();
                new SendDraftsTask().execute();
            }
            return true;
        }

        if (id == R.id.plg_export) {
            exportDrafts();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the drafts from the database, numbers the finds, and updates the count shown in the
     * main menu.
     */
    private void readLogs() {
        logs.clear();
        todayIndex = CmdDrafts.readLogs(logs);
        setListAdapter(new LogListAdapter(getActivity(), R.layout.log_list_item, logs));

        GlobalDataManager.getInstance().setPendingLogsCount(logs.size());
        Intent intent = new Intent();
        intent.setAction("cz.prileno.LIST_UPDATE_BROADCAST");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Writes the checked drafts to the field-notes file named in the exported ini (FNFile), and
     * deletes them afterwards when the preference says so.
     */
    private void exportDrafts() {
        String fileName = PreferenceHelper.getInstance().getDataFolder() + "/fieldnotes/fieldnotes.txt";
        ArrayList<GeoLog> exported = new ArrayList<>();
        int count = CmdDrafts.exportTxt(fileName, logs, exported, todayIndex);
        if (count < 0) {
            Toast.makeText(getActivity(), R.string.plg_export_failed, Toast.LENGTH_LONG).show();
            return;
        }
        FileUtils.makeFileDiscoverable(fileName);
        Toast.makeText(getActivity(), getString(R.string.plg_exported).replace("#", Integer.toString(count))
                + "\n" + fileName, Toast.LENGTH_LONG).show();
        if (PreferenceHelper.getInstance().shouldDelFn()) {
            for (GeoLog log : exported)
                log.delete(true);
            readLogs();
        }
    }

    /**
     * Sends all drafts through CmdDrafts.sendToWeb, which deletes the ones accepted and sends the
     * list-update broadcast; its progress messages are shown in a dialog.
     */
    private class SendDraftsTask extends AsyncTask<Void, String, String> implements IfSyncCallback {
        private ProgressDialog progressDialog;
        private Context context;

        @Override
        protected void onPreExecute() {
            context = getActivity().getApplicationContext();
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.pl_sending_web));
        }

        @Override
        protected String doInBackground(Void... params) {
            return CmdDrafts.sendToWeb(context, this, promoteToLog, false);
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            super.onProgressUpdate(messages);
            if (messages.length > 0)
                progressDialog.setMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog and the list may be gone when the fragment was left during the upload.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            if (getActivity() == null)
                return;
            if ("err".equals(result))
                GlobalDataManager.getInstance().addMessage("[" + GlobalDataManager.getInstance().getStatusCode() + "] "
                        + GlobalDataManager.getInstance().getStatusMessage());
            GlobalDataManager.getInstance().showMessages(getActivity());
            readLogs();
        }

        @Override
        public void onSyncProgress(int level, String text) {
            publishProgress(text);
        }

        @Override
        public void onSyncFinish() {
        }
    }

    private class LogListAdapter extends ArrayAdapter<GeoLog> {
        private final List<GeoLog> logs;
        private final Context context;
        private final int resId;

        public LogListAdapter(Context context, int resId, List<GeoLog> objects) {
            super(context, resId, objects);
            this.logs = objects;
            this.context = context;
            this.resId = resId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = convertView;

            if (mView == null) {
                mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
            }

            final GeoLog log = logs.get(position);
            // icon
            InputStream logIconStream = null;
            try {
                AssetManager assetManager = context.getResources().getAssets();
                logIconStream = assetManager.open("logs/" + log.getIcon() + ".png");
            } catch (IOException e) {
            }
            Bitmap bmpLog = BitmapFactory.decodeStream(logIconStream);
            ImageView imgViewLog = (ImageView) mView.findViewById(R.id.log_icon);
            if (bmpLog != null) {
                bmpLog.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                imgViewLog.setImageBitmap(bmpLog);
            }
            // log text - type, date and time (gs_finderid holds HHMM), cache and text
            String time = String.format(Locale.US, "%02d:%02d", log.gs_finderid / 100, log.gs_finderid % 100);
            ((TextView) mView.findViewById(R.id.log_type)).setText(log.type + " | " + GgDate.toString(log.date) + " " + time);
            ((TextView) mView.findViewById(R.id.log_name)).setText(log.cacheName);
            ((TextView) mView.findViewById(R.id.log_text)).setText(log.text);
            // Only checked logs are exported; a focusable check box would swallow the row click.
            CheckBox cb = (CheckBox) mView.findViewById(R.id.itemCheckBox);
            cb.setFocusable(false);
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(log.checked);
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> log.checked = isChecked);
            return mView;
        }
    }
}
