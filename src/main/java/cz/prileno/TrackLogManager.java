/*
 * Lists the recorded tracks held in GlobalDataManager.tracks and runs each track action off the UI
 * thread. A background read fills that shared list from the database when it is null or while a
 * viewed track is still locked, and the list adapter draws rows straight from it. View, export,
 * delete and merge each run in an AsyncTask behind a progress dialog. Delete and merge set the
 * shared list to null and read it again, and a row's checkbox writes Track.checked, which the
 * merge menu item collects. View sets lockTrack and switches the activity to "TRV", so returning
 * here triggers a re-read that unlocks the track first.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import cz.prileno.data.GgDate;
import cz.prileno.data.Track;
import cz.prileno.service.LocationService;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.view.EditTextDel;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the recorded tracks. A tap on a row offers view, rename, export and delete; the ticked
 * rows can be merged into one track from the options menu.
 */
public class TrackLogManager extends ListFragment {

    /**
     * Export formats offered in the export dialog; the lower-case name is the key under which
     * PreferenceHelper remembers whether the format was ticked.
     */
    private static final String[] FORMATS = {"GPX", "KML", "PLT"};

    /**
     * Set in onResume, because getListView needs the inflated view; onPause saves its scroll state
     * and setList restores it.
     */
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the merge item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain android.R.id.empty; ListFragment shows that view while the
        // adapter has no rows.
        View v = inflater.inflate(R.layout.tlm_list, container, false);
        ((TextView) v.findViewById(android.R.id.empty)).setText(R.string.tlm_no_tracks);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        listView = getListView();

        // Coming back from the track view the track is still locked; the read task unlocks it, so
        // the list is read again in that case.
        if (GlobalDataManager.getInstance().tracks == null || GlobalDataManager.getInstance().lockTrack) {
            new ReadTracksTask().execute();
        } else {
            setList();
        }
    }

    @Override
    public void onPause() {
        // The scroll state is kept in the shared manager, like the other lists of the app.
        GlobalDataManager.getInstance().trackMngrState = listView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tlm_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.tlm_merge) {
            // Ticks live on the shared Track objects, so a re-read that replaces the list also
            // drops them.
            final List<Track> checked = new ArrayList<>();
            if (GlobalDataManager.getInstance().tracks != null)
                for (Track t : GlobalDataManager.getInstance().tracks)
                    if (t.checked)
                        checked.add(t);
            // A null list or a single ticked track both end here with only a toast; merging needs
            // at least two tracks.
            if (checked.size() < 2) {
                Toast.makeText(getActivity(), getString(R.string.tlm_merge_none), Toast.LENGTH_SHORT).show();
                return true;
            }
            // The collected list is captured now and handed to MergeTask only after the user
            // confirms.
            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.tlm_merge_confirm)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> new MergeTask(checked).execute())
                    .setNegativeButton(android.R.string.no, null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item is the shared Track itself, so rename and tick changes apply to the
        // cached list directly.
        showItemMenu(v, (Track) l.getItemAtPosition(position));
    }

    private void setList() {
        // The list stays null when the database could not be opened, and then no adapter is set.
        if (GlobalDataManager.getInstance().tracks == null)
            return;
        setListAdapter(new TrackListAdapter(getActivity(), R.layout.tlm_list_item, GlobalDataManager.getInstance().tracks));
        // The scroll state is restored after the adapter is set; before that the list has no rows
        // to position.
        if (GlobalDataManager.getInstance().trackMngrState != null)
            listView.onRestoreInstanceState(GlobalDataManager.getInstance().trackMngrState);
    }

    private void showItemMenu(View anchor, final Track t) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        popup.getMenuInflater().inflate(R.menu.tlm_item_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.tlm_view) {
                new ViewTrackTask(t).execute();
            } else if (id == R.id.tlm_rename) {
                doRename(t);
            } else if (id == R.id.tlm_export) {
                doExport(t);
            } else if (id == R.id.tlm_delete) {
                new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(t.name).setMessage(R.string.tlm_del_confirm)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> new DeleteTask(t).execute())
                        .setNegativeButton(android.R.string.no, null).show();
            }
            // Returning true marks every click as handled, including an item none of the branches
            // match.
            return true;
        });
        popup.show();
    }

    private void doRename(final Track t) {
        // The field starts with the current name; on OK the text is passed to Track.rename as
        // typed.
        final EditTextDel input = new EditTextDel(getActivity());
        input.setText(t.name);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.tlm_rename).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // The adapter wraps the same Track objects, so notifying it is enough to
                    // redraw the new name.
                    t.rename(input.getText().toString());
                    ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void doExport(final Track t) {
        // Each box starts from the remembered choice for that format, for example the "gpx" key
        // for index 0. The dialog's listener writes into this same array, which then goes to
        // ExportTask.
        final boolean[] selected = new boolean[FORMATS.length];
        for (int i = 0; i < FORMATS.length; i++)
            selected[i] = PreferenceHelper.getInstance().getTrackExport(FORMATS[i].toLowerCase());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.tlm_export)
                .setMultiChoiceItems(FORMATS, selected, (dialog, which, isChecked) -> selected[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // The ticks are stored even when all are off; ExportTask then runs no export,
                    // ok stays true and the success toast shows.
                    for (int i = 0; i < FORMATS.length; i++)
                        PreferenceHelper.getInstance().setTrackExport(FORMATS[i].toLowerCase(), selected[i]);
                    new ExportTask(t, selected).execute();
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Keeps its own reference to the list so getView can read the Track at a position.
     */
    private class TrackListAdapter extends ArrayAdapter<Track> {

        private final int resId;
        private final List<Track> tracks;

        public TrackListAdapter(Context context, int textViewResourceId, List<Track> objects) {
            super(context, textViewResourceId, objects);
            tracks = objects;
            resId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as is; only a missing one is inflated from the row layout.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resId, null);
            }

            Track t = tracks.get(position);

            CheckBox cb = v.findViewById(R.id.tlm_check);
            // The listener is removed before the state is set, so a recycled row does not tick the
            // track it showed before.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(t.checked);
            // The tag carries the row's current track, so the listener ticks whichever track the
            // row shows now.
            cb.setTag(t);
            cb.setOnCheckedChangeListener((button, isChecked) -> ((Track) button.getTag()).checked = isChecked);

            ((TextView) v.findViewById(R.id.tlm_name)).setText(t.name);
            ((TextView) v.findViewById(R.id.tlm_date)).setText(GgDate.toString(t.date)
                    + String.format(" %02d:%02d", t.time / 100, t.time % 100));
            ((TextView) v.findViewById(R.id.tlm_info)).setText(t.size + " " + getString(R.string.tlm_points)
                    + ", " + FormatUtils.formatDistance((float) t.odo));
            // The track the location service is recording into.
            v.findViewById(R.id.tlm_rec).setVisibility(t.trackid == LocationService.getTrackId() ? View.VISIBLE : View.GONE);
            return v;
        }
    }

    private class ReadTracksTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, on the UI thread.
         */
        private ProgressDialog progressDialog;
        /**
         * Stays null when the database cannot be opened. If an exception is thrown mid-read, it
         * keeps the rows already read.
         */
        private List<Track> tmpTracks = null;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_loading), true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // unlockTrack clears the service's track log and restores track 0 before the list is
            // read.
            if (GlobalDataManager.getInstance().lockTrack)
                TrackViewPagerHost.unlockTrack();
            // Flushed before the database is read, as before every other track operation in this
            // class.
            LocationService.flushTailBuffer();
            GgDbAdapter db = GgDbAdapter.getInstance(true);
            if (db.open() == null)
                return null;
            try {
                // Runs before readTrackList, so the list never shows tracks this call removes.
                db.cleanTracks(5, 1000.0);
                Cursor c = db.readTrackList();
                tmpTracks = new ArrayList<>();
                // An empty cursor leaves an empty list, and the fragment's empty text is shown.
                if (c.moveToFirst()) {
                    do {
                        tmpTracks.add(new Track(c));
                    } while (c.moveToNext());
                }
                c.close();
            } catch (Exception e) {
                Log.e("TrackLogManager", "SQL Error", e);
            }
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Dismissing can throw once the activity that showed the dialog is gone; the error
                // is ignored so the result is still stored.
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            // The list is stored even when the fragment is detached, so the next onResume can use
            // it without reading again.
            GlobalDataManager.getInstance().tracks = tmpTracks;
            if (isAdded())
                setList();
        }
    }

    /**
     * Locks the track log, loads the chosen track and its trip figures into the location service
     * and opens the track view.
     */
    private class ViewTrackTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private final Track track;

        ViewTrackTask(Track t) {
            track = t;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_loading), true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The lock is set before the track is loaded, so onResume on return re-reads the list
            // and unlocks it.
            GlobalDataManager.getInstance().lockTrack = true;
            LocationService.flushTailBuffer();
            // Loads the chosen track's id into the service, whereas unlockTrack later restores id
            // 0.
            LocationService.restoreTrack(track.trackid);
            // The maps open at the last point, so the track view shows the middle of the track.
            PreferenceHelper.getInstance().setLastPoint(LocationService.getTripStatistics().mCenter);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            // Only an activity implementing IfReloadable can switch to the track view; otherwise
            // the loaded track is not shown.
            if (getActivity() instanceof IfReloadable)
                ((IfReloadable) getActivity()).setFragment("TRV", false);
        }
    }

    private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private final Track track;
        private final boolean[] formats;

        ExportTask(Track t, boolean[] selected) {
            track = t;
            formats = selected;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_saving), true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean ok = true;
            // Indices follow FORMATS: 0 GPX, 1 KML, 2 PLT. Because &= evaluates its right side,
            // every ticked format is tried even after one fails, and any failure makes the result
            // false.
            if (formats[0])
                ok = track.doExportGpx();
            if (formats[1])
                ok &= track.doExportKml();
            if (formats[2])
                ok &= track.doExportPlt();
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            // The toasts need an attached activity; when detached, only the dialog is dismissed.
            if (!isAdded())
                return;
            if (ok)
                Toast.makeText(getActivity(), getString(R.string.tlm_exported) + " "
                        + PreferenceHelper.getInstance().getDataFolder() + "/tracks/", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getActivity(), getString(R.string.tlm_export_failed), Toast.LENGTH_LONG).show();
        }
    }

    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private final Track track;

        DeleteTask(Track t) {
            track = t;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_saving), true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The comparison must happen before the delete, while the track still exists; the
            // buffer is flushed only when the deleted track is the one being recorded.
            boolean recording = track.trackid == LocationService.getTrackId();
            if (recording)
                LocationService.flushTailBuffer();
            track.delete();
            // The recording track is gone, so recording goes on in a new track, as GpsTrip starts
            // one.
            if (recording) {
                Track t = Track.create();
                // The log is cleared before the service gets the new id, so recording continues in
                // an empty track.
                LocationService.clearTrackLog();
                LocationService.setTrackId(t.trackid);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            // Nulling the cache makes a later onResume read again even if this fragment is
            // detached now.
            GlobalDataManager.getInstance().tracks = null;
            if (isAdded())
                new ReadTracksTask().execute();
        }
    }

    /**
     * Folds the ticked tracks into the newest of them, which keeps the track being recorded when
     * it is among them.
     */
    private class MergeTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private final List<Track> tracks;

        MergeTask(List<Track> checked) {
            tracks = checked;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_saving), true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The target is the largest trackid among the ticked tracks: ids 12, 40 and 7 give 40.
            long target = 0;
            for (Track t : tracks)
                if (t.trackid > target)
                    target = t.trackid;
            // Flushing first means the recording track's buffered points are in the database
            // before Track.merge reads them.
            LocationService.flushTailBuffer();
            Track.merge(target, tracks);
            // the recording track now holds the merged points: the service's trip counts them
            if (target == LocationService.getTrackId())
                LocationService.restoreTrack(target);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            // As after a delete, the merged-away tracks are dropped by clearing the cache and
            // reading it again.
            GlobalDataManager.getInstance().tracks = null;
            if (isAdded())
                new ReadTracksTask().execute();
        }
    }
}
