/*
 * Shows the trackable held in GlobalDataManager.trackable as a list header above its logs, and
 * offers menu actions to log or delete it. updateFields reads the shared selection on every call.
 * It is called once the view exists, by TbListPagerHost.updateFields whenever the host changes the
 * selection or the list, and again after SaveLogTask finishes. Logging takes this path: the menu
 * stores the trackable in editTbLogTb, showLogDialog builds a TrackableLog, and SaveLogTask saves
 * it, optionally sends it, and rereads the trackable off the UI thread before the page is redrawn.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import cz.prileno.data.GgDate;
import cz.prileno.data.Trackable;
import cz.prileno.data.TrackableLog;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfPagerChild;
import cz.prileno.utils.PreferenceHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detail page of {@link TbListPagerHost}: the trackable in GlobalDataManager.trackable with its
 * logs. Its menu logs the trackable (GlobalDataManager.editTbLogTb) or deletes it.
 */
public class TbDetail extends ListFragment implements IfPagerChild {

    /**
     * Inflated without a parent in onCreateView and attached to the list only in
     * onActivityCreated, once getListView() is available; updateFields fills it in on every
     * refresh.
     */
    private View header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        header = inflater.inflate(R.layout.tra_detail_head, null, false);
        return inflater.inflate(R.layout.tra_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header goes in before updateFields sets the first adapter, because older ListView
        // versions reject addHeaderView after setAdapter. With null data and not selectable,
        // tapping the header does nothing.
        getListView().addHeaderView(header, null, false);
        updateFields();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tra_detail_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both actions need a chosen trackable, so with none selected the log and delete items are
        // hidden.
        boolean shown = GlobalDataManager.getInstance().trackable != null;
        menu.findItem(R.id.tra_log).setVisible(shown);
        menu.findItem(R.id.tra_delete).setVisible(shown);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Trackable tb = GlobalDataManager.getInstance().trackable;
        if (tb == null)
            return super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.tra_log) {
            // The selection is copied into editTbLogTb first because showLogDialog reads it from
            // there, not from GlobalDataManager.trackable.
            GlobalDataManager.getInstance().editTbLogTb = tb;
            showLogDialog();
            return true;
        }
        if (item.getItemId() == R.id.tra_delete) {
            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(tb.name).setMessage(R.string.tra_del_confirm)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Deletes the trackable from storage, drops it from the shared list if
                        // that list is loaded, and clears the selection. host.updateFields then
                        // redraws every page: the lists no longer show it and this page shows the
                        // "none selected" state.
                        tb.delete();
                        if (GlobalDataManager.getInstance().trackables != null)
                            GlobalDataManager.getInstance().trackables.remove(tb);
                        GlobalDataManager.getInstance().trackable = null;
                        TbListPagerHost host = TbListPagerHost.find(getFragmentManager());
                        if (host != null)
                            host.updateFields();
                    })
                    .setNegativeButton(android.R.string.no, null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateFields() {
        // The host may call this before this page's view exists or after it is gone; the next
        // onActivityCreated fills the fields anyway.
        if (getView() == null)
            return;
        Trackable tb = GlobalDataManager.getInstance().trackable;

        ImageView icon = header.findViewById(R.id.tra_icon);
        if (tb != null && tb.icon != null)
            icon.setImageBitmap(tb.icon);
        else
            icon.setImageResource(R.drawable.ic_tb_other);

        // With no selection, every optional line is hidden through setText(…, null) and the list
        // is emptied, so no text or logs from an earlier trackable are left on screen.
        if (tb == null) {
            ((TextView) header.findViewById(R.id.tra_name)).setText(R.string.tra_none_sel);
            setText(R.id.tra_code, null);
            setText(R.id.tra_owner, null);
            setText(R.id.tra_holder, null);
            setText(R.id.tra_cache, null);
            setText(R.id.tra_goal, null);
            setText(R.id.tra_descr, null);
            setListAdapter(new LogListAdapter(getActivity(), R.layout.tra_log_item, new ArrayList<>()));
            return;
        }

        ((TextView) header.findViewById(R.id.tra_name)).setText(tb.name);
        // The reference code alone, or the reference code and tracking number joined by " | " when
        // the trackable has a tracking number.
        setText(R.id.tra_code, tb.hasTrackingNo() ? tb.reference + " | " + tb.tracking : tb.reference);
        setText(R.id.tra_owner, label(R.string.tra_owner, tb.owner));
        setText(R.id.tra_holder, label(R.string.tra_holder, tb.curr_owner));
        // The cache code is followed by the cache name only when both are known; a name without a
        // code gives null, which hides the line.
        String cache = tb.curr_cache;
        if (cache != null && tb.curr_cache_name != null)
            cache = cache + " " + tb.curr_cache_name;
        setText(R.id.tra_cache, label(R.string.tra_cache, cache));
        setText(R.id.tra_goal, label(R.string.tra_goal, tb.goal));
        setText(R.id.tra_descr, label(R.string.tra_descr, tb.description));

        // A trackable whose logs have not been read yet shows an empty list instead of failing on
        // null.
        setListAdapter(new LogListAdapter(getActivity(), R.layout.tra_log_item,
                tb.logs != null ? tb.logs : new ArrayList<>()));
    }

    /**
     * Returns null for an empty value, so the line is hidden.
     */
    private String label(int label, String value) {
        // For example label(R.string.tra_goal, "") returns null, so setText hides the goal line
        // instead of showing a bare caption.
        if (value == null || value.length() == 0)
            return null;
        return getString(label) + " " + value;
    }

    private void setText(int id, String text) {
        TextView tv = header.findViewById(id);
        tv.setText(text);
        // Every header line is hidden exactly when its text is null, so the layout closes up
        // around missing fields.
        tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * New log of GlobalDataManager.editTbLogTb: type, cache and text. OK saves it and sends it when
     * online.
     */
    private void showLogDialog() {
        final Trackable tb = GlobalDataManager.getInstance().editTbLogTb;
        // The new log takes its reference and tracking number from the trackable and is dated now;
        // its initial type comes from TrackableLog itself.
        final TrackableLog log = new TrackableLog();
        log.tbid = tb.reference;
        log.tracking = tb.tracking;
        log.date = GgDate.now();

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.tra_log_dlg, null, false);
        final Spinner type = v.findViewById(R.id.tra_log_type);
        final EditText cache = v.findViewById(R.id.tra_log_cache);
        final EditText text = v.findViewById(R.id.tra_log_text);
        // The default type is the last one used (TrackableLog.type starts with it).
        int sel = Arrays.asList(getResources().getStringArray(R.array.tra_log_types)).indexOf(log.type);
        type.setSelection(Math.max(sel, 0));
        String code = PreferenceHelper.getInstance().getCurrentCacheCode();
        // Pre-filled with the current cache code, or left empty when none is set; an empty field
        // is later stored as cacheid null.
        cache.setText(code != null ? code : "");
        text.setText(PreferenceHelper.getInstance().getTrackableLog());

        new AlertDialog.Builder(getActivity()).setTitle(tb.name).setView(v)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    log.type = type.getSelectedItem().toString();
                    String c = cache.getText().toString().trim();
                    log.cacheid = c.length() > 0 ? c : null;
                    log.text = text.getText().toString();
                    // The log is sent only when the app is online and a token is stored. With the
                    // "[empty]" token, the login screen opens and the log is still saved locally,
                    // only unsent.
                    boolean send = PreferenceHelper.getInstance().isOnline();
                    if (send && PreferenceHelper.getInstance().getAccessToken().equals("[empty]")) {
                        send = false;
                        startActivity(new Intent(getActivity(), GcOAuth.class));
                    }
                    new SaveLogTask(tb, log, send).execute();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private class LogListAdapter extends ArrayAdapter<TrackableLog> {

        private final int resId;
        private final List<TrackableLog> logs;

        public LogListAdapter(Context context, int textViewResourceId, List<TrackableLog> objects) {
            super(context, textViewResourceId, objects);
            logs = objects;
            resId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view from convertView is reused and only inflated when there is
            // none, so every field below must be set for each row.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resId, null);
            }
            TrackableLog log = logs.get(position);

            ImageView icon = v.findViewById(R.id.tra_log_icon);
            // If opening the asset fails, is stays null; decodeStream then returns null and
            // setImageBitmap(null) clears the icon left by a recycled row.
            InputStream is = null;
            try {
                // A missing asset, or a log without type, shows no icon.
                is = getActivity().getAssets().open("logs/" + log.getIcon() + ".png");
            } catch (Exception ignored) {
            }
            icon.setImageBitmap(BitmapFactory.decodeStream(is));

            ((TextView) v.findViewById(R.id.tra_log_head)).setText(GgDate.toString(log.date) + " "
                    + log.type + " (" + log.finder + ")");
            TextView cache = v.findViewById(R.id.tra_log_cache);
            // The cache name is preferred over the cache code; with neither, the line is hidden.
            String c = log.cacheName != null ? log.cacheName : log.cacheid;
            cache.setText(c);
            cache.setVisibility(c == null ? View.GONE : View.VISIBLE);
            ((TextView) v.findViewById(R.id.tra_log_text)).setText(log.text);
            return v;
        }
    }

    /**
     * Saves the log, sends it when asked, then reads the trackable's logs again.
     */
    private class SaveLogTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private final Trackable tb;
        private final TrackableLog log;
        private final boolean send;

        SaveLogTask(Trackable tb, TrackableLog log, boolean send) {
            this.tb = tb;
            this.log = log;
            this.send = send;
        }

        @Override
        protected void onPreExecute() {
            // The message says "sending" only when the log will go to the web; otherwise it says
            // "saving".
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(send ? R.string.pl_sending_web : R.string.dlg_saving), true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Saved before sending, so the log is stored even if sending fails; readDetails then
            // rereads the trackable so updateFields shows the current logs. All three calls run
            // off the UI thread.
            log.save();
            if (send)
                log.sendNew();
            tb.readDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // dismiss can throw when the activity was destroyed while the task ran; that is
            // ignored so the task can finish.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            // If the fragment was detached meanwhile, getActivity() would be null, so no status or
            // redraw is attempted.
            if (!isAdded())
                return;
            // A status message is shown only when a send was attempted.
            if (send)
                GlobalDataManager.getInstance().showStatusMessage(getActivity());
            updateFields();
        }
    }
}
