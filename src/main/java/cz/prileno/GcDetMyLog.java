/*
 * Lists the current cache's local logs (those with a negative gs_logid) and lets the user add,
 * edit or delete them. onResume copies those logs from the cache into the shared
 * GlobalDataManager.logs list, which the adapter displays directly. Add and edit pass the cache
 * and log to PopupActivity through GlobalDataManager's editLogCache and editLogLog fields, and
 * onActivityResult applies the returned result. After a save or delete, updateCacheLogs writes the
 * shared list back into the cache in place of its negative-id logs, and the list's scroll state is
 * kept in GlobalDataManager between pause and resume.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoLog;
import cz.prileno.data.GgDate;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.utils.ThemeSelector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import yuku.iconcontextmenu.IconContextMenu;

public class GcDetMyLog extends ListFragment implements View.OnClickListener {

    private Button btnLogAdd;
    private static final int LOG_EDIT_DIALOG_ID = 1;
    /**
     * Built in onCreateView and shown by the row click listener set in onResume, which first
     * stores the clicked position as the menu's info.
     */
    private IconContextMenu iconContextMenu = null;
    private GeoLog currentLog = null;
    /**
     * Position of the log being edited, used on return to replace or remove that row of the shared
     * list.
     */
    private int logIndex;
    private ListView listView;
    /**
     * True when the editor was opened by newLog and false when it was opened from the edit menu
     * item; it decides between appending and replacing, and a send result removes a row only when
     * this is false.
     */
    private boolean isNew;
    /**
     * Lowest local id seen so far. newLog decrements it, so each new log gets an id below every
     * loaded one; with no local logs the first new log gets -1.
     */
    private int pendingLogId = 0;

    protected GeoCache cache = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate, ahead of any view inflation.
        ThemeSelector.selectTheme(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.gc_detail_my_log_list, container, false);

        btnLogAdd = (Button) result.findViewById(R.id.btn_add);
        btnLogAdd.setOnClickListener(this);

        iconContextMenu = new IconContextMenu(getActivity(), R.menu.logs_context_menu);
        iconContextMenu.setOnIconContextItemSelectedListener((item,info) -> {
            switch (item.getItemId()) {
                case R.id.log_delete: {
                    final int index = (Integer) info;
                    // The log is looked up now, so the confirm handler acts on this object and not
                    // on whatever sits at that position later.
                    final GeoLog itemAtPosition = (GeoLog) listView.getItemAtPosition(index);
                    new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.log_del_confirm).setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                        // The log leaves the shared list only when delete reports more than zero,
                        // but the refresh and the cache write-back run in either case.
                        if (itemAtPosition.delete(true) > 0) {
                            GlobalDataManager.getInstance().logs.remove(itemAtPosition);
                        }
                        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                        updateCacheLogs();
                    }).setNegativeButton(android.R.string.no, null).show();

                    break;
                }
                case R.id.log_edit: {
                    int index = (Integer) info;
                    currentLog = (GeoLog) listView.getItemAtPosition(index);
                    // Kept so onActivityResult can put the edited log back at the same position.
                    logIndex = index;
                    isNew = false;

                    // The editor gets its cache and log from these shared fields; the intent
                    // carries only the item id.
                    GlobalDataManager.getInstance().editLogCache = cache;
                    GlobalDataManager.getInstance().editLogLog = currentLog;

                    Intent dlgLog = new Intent(getActivity(), PopupActivity.class);
                    dlgLog.putExtra("item_id", "LDT");
                    startActivityForResult(dlgLog, LOG_EDIT_DIALOG_ID);

                    break;
                }
            }});

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.cache = GlobalDataManager.getInstance().getCurrentCache();

        // The list is cleared and refilled on each resume, so coming back to the fragment does not
        // add the same logs twice.
        if (GlobalDataManager.getInstance().logs == null) {
            GlobalDataManager.getInstance().logs = new ArrayList<GeoLog>();
        } else {
            GlobalDataManager.getInstance().logs.clear();
        }

        if (this.cache.logs != null)
            for (GeoLog log : this.cache.logs) {

                // Only negative ids count as local logs. The minimum is tracked so that later new
                // logs get an unused lower id.
                if (log.gs_logid < 0) {
                    GlobalDataManager.getInstance().logs.add(log);
                    if (log.gs_logid < pendingLogId)
                        pendingLogId = log.gs_logid;
                }

            }

        // Assigns the listView field that the context menu handler uses to resolve positions.
        registerForContextMenu(listView = this.getListView());

        listView.setOnItemClickListener((adapter, v, position, id) -> {
            iconContextMenu.setInfo(position);
            iconContextMenu.show();
        });

        // Each resume creates a new adapter over the same shared list object.
        setListAdapter(new LogListAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, R.layout.log_list_item,
                GlobalDataManager.getInstance().logs));
        // The saved state is restored after the adapter is set, so the saved position applies to
        // the filled list.
        if (GlobalDataManager.getInstance().cacheMyLogsState != null)
            listView.onRestoreInstanceState(GlobalDataManager.getInstance().cacheMyLogsState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        // Saved to the shared manager rather than to a Bundle, and read back in onResume.
        GlobalDataManager.getInstance().cacheMyLogsState = listView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the shared list becomes null here, onActivityResult recreates it before adding
        // to it.
        GlobalDataManager.getInstance().logs = null;
    }

    // ---- Handle returning dialog result from edit log
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case LOG_EDIT_DIALOG_ID:
                    // 0 = cancelled; after RESULT_SEND the editor has deleted the local copy
                    if (resultCode != 0) {
                        // A save either appends the new log or replaces the edited row, then
                        // refreshes the view and writes the list back into the cache.
                        if (resultCode == LogPagerHost.RESULT_SAVED) {

                        // The saved log's cacheName is cleared, so its row shows an empty name
                        // line.
                        GlobalDataManager.getInstance().editLogLog.cacheName = "";

                        if (isNew) {
                            if (GlobalDataManager.getInstance().logs == null) {
                                GlobalDataManager.getInstance().logs = new ArrayList<GeoLog>();
                            }
                            GlobalDataManager.getInstance().logs.add(GlobalDataManager.getInstance().editLogLog);
                        } else {
                            // A replace happens only when logIndex still falls inside the list.
                            if (GlobalDataManager.getInstance().logs != null)
                                if (GlobalDataManager.getInstance().logs.size() > logIndex) {
                                    GlobalDataManager.getInstance().logs.set(logIndex, GlobalDataManager.getInstance().editLogLog);
                                }
                        }

                        BaseAdapter adapter = ((BaseAdapter) this.getListAdapter());
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                        updateCacheLogs();
                        }

                        // The editor's deletion after a send only removes the row locally here.
                        // Unlike a save, it neither notifies the adapter nor updates the cache logs.
                        if (resultCode == LogPagerHost.RESULT_SEND)
                            if (!isNew)
                                if (GlobalDataManager.getInstance().logs != null && logIndex < GlobalDataManager.getInstance().logs.size()) {
                                    GlobalDataManager.getInstance().logs.remove(logIndex);
                                    GlobalDataManager.getInstance().showMessages(getActivity());
                                }
                    }
                break;
            default:
                // Other request codes go to the default fragment handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnLogAdd) {
            newLog();
        }
    }

    /**
     * Creates a log stamped with the current date and a rounded time, then opens the same editor
     * as an edit, with isNew set.
     */
    private void newLog() {
        // new log - insert current date and time
        pendingLogId--;

        Calendar cal = Calendar.getInstance();
        int hours = cal.get(Calendar.HOUR_OF_DAY);

        // round the minutes to the nearest multiple of the configured step
        int roundStep = PreferenceHelper.getInstance().getRoundFnTime();
        // Rounds to the nearest step: at minute 53 with a step of 5, (53 + 2.5) / 5 = 11.1, which
        // truncates to 11, giving 55.
        double minuty = cal.get(Calendar.MINUTE) + (roundStep / 2.0);
        minuty = minuty / roundStep;
        // The cast binds to minuty before the multiplication, so the quotient is truncated first
        // and then scaled by the step.
        int minutyint = (int) minuty * roundStep;
        // Rounding can reach 60: minute 58 with a step of 5 gives 12 × 5 = 60, which becomes
        // minute 0 of the next hour.
        if (minutyint >= 60) {
            minutyint = minutyint - 60;
            hours++;
        }

        currentLog = new GeoLog();
        currentLog.id = cache.code;
        currentLog.cacheName = cache.name;
        currentLog.date = GgDate.now();
        // The time is packed as hours × 100 + minutes, so 14:55 is stored as 1455; the adapter
        // unpacks it with / 100 and % 100.
        currentLog.gs_finderid = hours * 100 + minutyint;
        currentLog.gs_logid = pendingLogId;

        this.isNew = true;

        GlobalDataManager.getInstance().editLogCache = cache;
        GlobalDataManager.getInstance().editLogLog = currentLog;

        Intent dlgLog = new Intent(getActivity(), PopupActivity.class);
        dlgLog.putExtra("item_id", "LDT");
        startActivityForResult(dlgLog, LOG_EDIT_DIALOG_ID);
    }

    /**
     * Replaces every negative-id log in the cache with the contents of the shared list. When the
     * cache has no log list, nothing is copied and only setLite runs.
     */
    private void updateCacheLogs() {
        if (this.cache.logs != null) {

            // Matching logs are gathered first and removed in a second pass, not inside the
            // for-each over the same list.
            ArrayList<GeoLog> logsToRemove = new ArrayList<GeoLog>();

            for (GeoLog log : this.cache.logs) {
                if (log.gs_logid < 0) {
                    logsToRemove .add(log);
                }
            }

            for (GeoLog log : logsToRemove)
                this.cache.logs.remove(log);

            for (GeoLog log : GlobalDataManager.getInstance().logs) {
                this.cache.addLog(log);
            }

        }
        // Called whether or not the cache had a log list.
        this.cache.setLite(true);
    }

    private class LogListAdapter extends ArrayAdapter<GeoLog> {
        public List<GeoLog> logs;
        private final Context context;
        private final int resId;

        public LogListAdapter(Context context, int textViewResourceId, int resId, List<GeoLog> objects) {
            super(context, textViewResourceId, resId, objects);
            // Holds the very list passed in, which is the shared list, so changes made to it show
            // after notifyDataSetChanged.
            logs = objects;
            this.context = context;
            this.resId = resId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = convertView;

            // Recycled rows are reused, and a new one is inflated from resId only when none is
            // offered.
            if (mView == null) {
                mView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
            }

            GeoLog log = logs.get((position));
            // icon
            InputStream logIconStream = null;
            try {
                // The icon comes from assets at logs/<icon>.png. If opening fails, the stream
                // stays null, decodeStream returns null and no image is set.
                String strName = "logs/" + log.getIcon() + ".png";
                AssetManager assetManager = context.getResources().getAssets();
                logIconStream = assetManager.open(strName);
            } catch (IOException e) {}
            Bitmap bmpLog = BitmapFactory.decodeStream(logIconStream);
            ImageView imgViewLog = (ImageView) mView.findViewById(R.id.log_icon);
            if (bmpLog != null) {
                // Marking the bitmap as default density makes the ImageView scale it for the
                // screen's density.
                bmpLog.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                imgViewLog.setImageBitmap(bmpLog);
            }
            // log text - type, date and texts
            int hours = log.gs_finderid / 100;
            // Unpacks the HHMM value written by newLog, so 905 shows as "09:05".
            int minutes = log.gs_finderid % 100;
            String finderid = String.format(Locale.US, "%02d:%02d", hours, minutes);
            ((TextView) mView.findViewById(R.id.log_type)).setText(log.type + " | " + GgDate.toString(log.date) + " " + finderid);
            ((TextView) mView.findViewById(R.id.log_name)).setText(log.cacheName);
            ((TextView) mView.findViewById(R.id.log_text)).setText(log.text);
            // toggle off check-box
            ((CheckBox) mView.findViewById(R.id.itemCheckBox)).setVisibility(View.GONE);
            return mView;
        }
    }
}
