/*
 * Lets the user choose an action for each trackable they can log at this log's cache, and writes
 * those choices into the shared log. Trackables are read from the database once by ReadTbsTask
 * into GlobalDataManager.trackables. setListOnPostExecute then filters them into tbs and seeds
 * each action from the log's dropped and visited strings. A spinner on each row writes the chosen
 * action straight into its Trackable. updateFields, called before saving, turns the actions back
 * into ";"-separated "(tracking)" lists and copies the picked text.
 */
package cz.prileno;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import cz.prileno.data.GeoLog;
import cz.prileno.data.Trackable;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfPagerChild;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogDetailTbs extends ListFragment implements IfPagerChild {

    /**
     * Null until the first list is built; setListOnPostExecute uses that to detect its first run.
     */
    private List<Trackable> tbs;
    private String cacheCode = null;

    private GeoLog log;
    private EditText edPicked;
    private ListView lv;

    public LogDetailTbs() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.log_edit_tbs, container, false);
        edPicked = (EditText) view.findViewById(R.id.editText1);

        // The shared log being edited; updateFields writes into it.
        log = GlobalDataManager.getInstance().editLogLog;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        lv = getListView();
        lv.setItemsCanFocus(false);

        // the log's own cache: a draft edited from the pending logs may belong to any cache
        cacheCode = log.id;

        // Reloads the picked text from the log on each resume, so typed text survives only once
        // updateFields has copied it back.
        edPicked.setText(log.pickedTbs);

        // Only the first visit loads from the database; later ones reuse the shared list.
        if (GlobalDataManager.getInstance().trackables == null) {
            ReadTbsTask task = new ReadTbsTask();
            task.execute();
        } else {
            setListOnPostExecute();
        }
    }

    public void setListOnPostExecute() {
        // Nothing is shown while the shared list is missing, for example after a failed database
        // open.
        if (GlobalDataManager.getInstance().trackables == null) return;
        // The shared trackables keep the actions of an earlier log, so this page's first list
        // starts them from this log's choices.
        boolean first = tbs == null;
        tbs = new ArrayList<>();
        for (Trackable tb : GlobalDataManager.getInstance().trackables) {
            // Keeps trackables whose current owner is the user's nickname, that are in no cache or
            // already in this one, and that have a tracking number.
            if (tb.curr_owner != null && tb.curr_owner.equals(PreferenceHelper.getInstance().getNickname()) &&
                    (tb.curr_cache == null || tb.curr_cache.length() == 0 || tb.curr_cache.equals(cacheCode)) && tb.hasTrackingNo()) {

                if (first)
                    tb.action = Trackable.ACTION_NONE;
                // Visited is checked after dropped, so a tracking number found in both strings
                // ends as VISIT.
                if (log.droppedTbs != null) {
                    // Parentheses make the match exact: tracking "AB12" matches "(AB12)" but not
                    // "(XAB123)".
                    if (log.droppedTbs.contains("(" + tb.tracking + ")")) {
                        tb.action = Trackable.ACTION_DROP;
                    }
                }
                if (log.visitedTbs != null) {
                    if (log.visitedTbs.contains("(" + tb.tracking + ")")) {
                        tb.action = Trackable.ACTION_VISIT;
                    }
                }

                tbs.add(tb);
            }
        }

        // Sorts by Trackable's own Comparable ordering.
        Collections.sort(tbs);

        setListAdapter(new TbListAdapter(getActivity(), R.layout.log_edit_tbs_item, tbs));
    }

    @Override
    public void updateFields() {
        StringBuilder dropped = new StringBuilder();
        StringBuilder visited = new StringBuilder();

        // Before the list is built the log keeps all its previous values, including pickedTbs.
        if (tbs == null) {
            return;
        }

        for (Trackable tb : tbs) {
            if (tb.action == Trackable.ACTION_DROP) {
                // Example: two dropped trackables A1 and B2 give "(A1);(B2)", the format that
                // setListOnPostExecute searches for.
                if (dropped.length() > 0) dropped.append(";");
                dropped.append("(");
                dropped.append(tb.tracking);
                dropped.append(")");
                // Records this log's cache on each dropped trackable in the shared list.
                tb.setCurrentCache(cacheCode);
            }

            if (tb.action == Trackable.ACTION_VISIT) {
                if (visited.length() > 0) visited.append(";");
                visited.append("(");
                visited.append(tb.tracking);
                visited.append(")");
            }
        }

        log.pickedTbs = edPicked.getText().toString();
        log.droppedTbs = dropped.toString();
        log.visitedTbs = visited.toString();
    }


    private class TbListAdapter extends ArrayAdapter<Trackable> {

        public List<Trackable> tbs;
        private final int resId;

        public TbListAdapter(Context context, int textViewResourceId, List<Trackable> objects) {
            super(context, textViewResourceId, objects);
            tbs = objects;
            resId = textViewResourceId;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                Activity a = getActivity();
                //noinspection ConstantConditions
                LayoutInflater vi = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resId, null);
            }

            Trackable tb = tbs.get(index);

            TextView tv = v.findViewById(R.id.tb_code);

            // The row shows "reference | tracking" when a tracking number exists, and otherwise
            // the reference alone.
            if ((tb.tracking != null) && (tb.tracking.length() > 0))
                tv.setText(tb.reference + " | " + tb.tracking);
            else
                tv.setText(tb.reference);

            tv = v.findViewById(R.id.tb_name);
            tv.setText(tb.name);

            Spinner sp = v.findViewById(R.id.spFormat);
            // The tag carries the row's current trackable, so a recycled spinner updates the right
            // item.
            sp.setTag(tb);
            // The action value is used as the spinner position, so the ACTION constants and the
            // spinner entries must share one order.
            sp.setSelection(tb.action);
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int pos, long id) {
                    Trackable tb = (Trackable) parent.getTag();
                    // Writes the selection into the shared Trackable right away, so updateFields
                    // sees it without any copy step.
                    tb.action = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            return v;
        }
    }


    /**
     * Loads every trackable row into a temporary list off the UI thread, then publishes it to the
     * shared cache and builds the page list.
     */
    private class ReadTbsTask extends AsyncTask<String, Void, Void> {

        private ProgressDialog prog;
        private ArrayList<Trackable> tmpTbs = null;

        @Override
        protected void onPreExecute() {
            prog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.dlg_loading), true);
        }

        @Override
        protected Void doInBackground(String... args) {
            GgDbAdapter db = GgDbAdapter.getInstance(true);

            // If the open fails, tmpTbs stays null; the shared cache is then set to null and the
            // next resume tries to load again.
            if (db.open() == null) return null;

            try {
                // If reading throws, the rows read so far are still kept and published.
                tmpTbs = new ArrayList<>();

                Cursor c = db.readTrackables();

                if (c.moveToFirst()) {
                    do {
                        Trackable tb = new Trackable(c);
                        tmpTbs.add(tb);
                    }
                    while (c.moveToNext());

                }
                c.close();
            } catch (Exception e) {
                Log.e("Trackables", "SQL Error", e);
            }

            db.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Any exception from dismiss is swallowed so the result is still stored.
                prog.dismiss();
            } catch (Exception ignored) {
            }

            // Stored before the activity check so the cache is filled even when the fragment is
            // gone.
            GlobalDataManager.getInstance().trackables = tmpTbs;

            // A detached fragment has no views to fill.
            if (getActivity() == null) return;
            setListOnPostExecute();
        }
    }
}
