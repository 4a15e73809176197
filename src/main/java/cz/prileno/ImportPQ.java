/*
 * Lists the user's pocket queries fetched from the live API and, on a tap, downloads the chosen
 * query's caches into the local database page by page. onResume attaches the tap handler and
 * starts ReadPQList, which fetches in the background and swaps the result into pqList on the UI
 * thread; PQListAdapter renders that same list. ReadPQData pages through the query ten caches at a
 * time, saves each one, counts new and updated caches, and appends one line per cache to the
 * shared log. When it finishes or is cancelled, writeReport publishes the counts and log through
 * GlobalDataManager and asks the host activity to show the result fragment.
 */
package cz.prileno;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import cz.prileno.data.GeoCache;
import cz.prileno.data.PocketQuery;
import cz.prileno.utils.GcLiveApiNew;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.JSONFunctions;
import cz.prileno.utils.PreferenceHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportPQ extends ListFragment {

    /**
     * Renders each pocket query as a row with its name, last generation time and cache count. pql
     * is the very list handed to the constructor, so the fragment passes pqList and a
     * notifyDataSetChanged after refilling it shows the new entries without building a new
     * adapter.
     */
    private class PQListAdapter extends ArrayAdapter<PocketQuery> {
        public List<PocketQuery> pql;
        private final int resId;

        public PQListAdapter(Context context, int textViewResourceId, int listItemLayoutId, List<PocketQuery> objects) {
            super(context, textViewResourceId, listItemLayoutId, objects);
            pql = objects;
            resId = listItemLayoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resId, null);
            }
            TextView pq_name = (TextView)v.findViewById(R.id.pq_name);
            pq_name.setText(pql.get(position).Name);

            // The generation time is printed in the device's default date-time style but always in
            // UTC, whatever the phone's time zone; any exception while formatting shows ???
            // instead.
            DateFormat df = DateFormat.getDateTimeInstance();
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            TextView pq_last = (TextView)v.findViewById(R.id.pq_last);
            try {                
                pq_last.setText(df.format(pql.get(position).DateLastGenerated));
            } catch (Exception e) {
                pq_last.setText("???");
            }

            TextView pq_size = (TextView)v.findViewById(R.id.pq_size);
            pq_size.setText(Integer.toString(pql.get(position).PQCount));

            return v;
        }
    }

    /**
     * Queries shown in the list; changed only on the UI thread in ReadPQList.onPostExecute, and
     * read by position by both the adapter and the click handler.
     */
    private final ArrayList<PocketQuery> pqList = new ArrayList<PocketQuery>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pq_list, container, false);
    }
    
    private ListView lv = null;

    @Override
    public void onResume() {
        super.onResume();

        lv = getListView();

        // A tap downloads the caches of the query at that position; position indexes pqList
        // directly, matching the adapter's rows.
        lv.setOnItemClickListener((parent, item, position, id) ->
            new ReadPQData().execute(pqList.get(position)));

        // Runs on every resume and replaces the contents of pqList with the loaded queries.
        new ReadPQList().execute();
    }

    /**
     * Fetches the query list behind a spinner dialog. Parsed entries go into the task's own loaded
     * list, so the background thread never touches pqList while the adapter may be drawing it.
     */
    private class ReadPQList extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private final ArrayList<PocketQuery> loaded = new ArrayList<PocketQuery>();

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ImportPQ.this.getActivity(), "", getString(R.string.dlg_dnl_live), true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String pqgets = GcLiveApiNew.getPocketQueryListURL;

            try {
                // load paged list
                JSONObject jsoNfromURL = JSONFunctions.getJSONfromURL(pqgets, null, "GET");
                JSONFunctions.checkJSONStatusNew(jsoNfromURL);

                try {
                    // Entries without a GUID are skipped, since ReadPQData needs it as the
                    // reference code in the data URL. A parse error stops the loop but keeps the
                    // entries already added; a network or status error leaves loaded empty, which
                    // then clears the list.
                    JSONArray pqarr = jsoNfromURL.getJSONArray("a");

                    for (int i = 0; i < pqarr.length(); i++) {
                        final JSONObject obj = pqarr.getJSONObject(i);
                        PocketQuery pq = new PocketQuery(obj);
                        if (pq.GUID != null) {
                            loaded.add(pq);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("PQList", "Error parsing data "+e);
                }

            } catch (Exception ex) {
                Log.e("PQList", "Error loading JSON", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissal may throw if the activity's window is already gone; that is ignored so the
            // list is still updated.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }

            // Replaces rather than appends, so repeated resumes do not duplicate queries.
            pqList.clear();
            pqList.addAll(loaded);
            if (getListAdapter() != null) {
                ((PQListAdapter) getListAdapter()).notifyDataSetChanged();
            }

            // A new adapter is installed only when showStatusMessage returns true.
            if (GlobalDataManager.getInstance().showStatusMessage(getActivity())) {
                setListOnPostExecute();
            }
        }
    }
    
    /**
     * Installs a fresh adapter over pqList only when it has entries; with an empty list no adapter
     * is set here and any earlier one stays.
     */
    public void setListOnPostExecute() {
        if (pqList.size() > 0) {
            final PQListAdapter plistAdapter;
            plistAdapter = new PQListAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, R.layout.pq_list_item, pqList);
            setListAdapter(plistAdapter);
        }
    }

    /**
     * Import lines in the form time | code - name, one per saved cache; writeReport prepends the
     * counts and hands the whole text to GlobalDataManager.
     */
    private final StringBuffer log = new StringBuffer();
    
    /**
     * Downloads one pocket query's caches and saves them inside database transactions that are
     * committed every COMMIT_BLOCK_SIZE caches and once more at the end, so caches saved before an
     * error or cancel are kept.
     */
    private class ReadPQData extends AsyncTask<PocketQuery, String, Void> {
        private ProgressDialog progressDialog;
        private final GgDbAdapter db = GgDbAdapter.getInstance();
        private String token;
        private String loadingMessage, savingMessage;
        /**
         * Page size sent as take; startItem is the skip offset of the next page and counter the
         * number of caches saved since the last commit.
         */
        private final int block = 10;
        private final SimpleDateFormat timeFormater = new SimpleDateFormat("H:mm:ss", Locale.US);
        
        private int startItem = 0;
        private int counter = 0;
        
        @Override
        protected void onPreExecute() {
            token = PreferenceHelper.getInstance().getAccessToken();            
            loadingMessage = getString(R.string.dlg_dnl_live);
            savingMessage = getString(R.string.dlg_saving);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int pad = 20;
            int maxWidth = 480; //px
            // Message width is the screen width less 20 px, capped at 480 px: a 1080 px screen
            // gives 480, a 400 px one gives 380. Two fixed lines keep long cache names from
            // resizing the dialog.
            int width = Math.min(metrics.widthPixels - pad, maxWidth);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.dlg_dnl_live));
            progressDialog.setCancelable(true);
            // Cancelling interrupts the task, but the background loop still ends by committing
            // what was saved, so the dialog is reopened as a non-cancelable indeterminate saving
            // notice until onCancelled dismisses it.
            progressDialog.setOnCancelListener((dialog) -> {
                cancel(true);
                progressDialog.setMessage(getString(R.string.dlg_saving));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            });
            progressDialog.show();
            TextView tg = (TextView) progressDialog.getWindow().findViewById(android.R.id.message);
            tg.setLines(2);
            tg.setWidth(width);
        }

        @Override
        protected Void doInBackground(PocketQuery... arg0) {
            // The bar counts caches up to the query's PQCount, one step per parsed cache.
            progressDialog.setMax(arg0[0].PQCount);
            db.open();
            db.beginGgTransaction();
            try {
                // A do-while, so at least one page is requested even when PQCount is 0. With
                // PQCount 25, pages are fetched at skip 0, 10 and 20; startItem then reaches 30
                // and the loop stops.
                do {
                    try {
                        publishProgress(loadingMessage);
                        
                        // load paged list
                        JSONObject jsoNfromURL = JSONFunctions.getJSONfromURL(GcLiveApiNew.getPocketQueryDataURL.replace("{referenceCode}", arg0[0].GUID) + "&take=" + block + "&skip=" + startItem, null, "GET");
                        JSONFunctions.checkJSONStatusNew(jsoNfromURL);
                        
                        // A JSON parse error drops the rest of that page but still advances
                        // startItem, so the next page is tried; any other exception, including the
                        // cancel thrown below, ends the loop.
                        try {
                            JSONArray findarr = jsoNfromURL.getJSONArray("a");
                            
                            for (int i = 0; i < findarr.length(); i++) {
                                GeoCache gc = new GeoCache(findarr.getJSONObject(i));
                                publishProgress(gc.name);
                                progressDialog.incrementProgressBy(1);
                                
                                Calendar cal = Calendar.getInstance();
                                
                                log.append(timeFormater.format(cal.getTime()) + " | " + gc.code + " - " + gc.name + "\n");

                                // save returns 1 for a new cache and 2 for an updated one; any
                                // other value is counted as neither.
                                int result = gc.save(db);
                                switch (result) {
                                    case 1:
                                        importedCaches ++;
                                        break;
                                    case 2:
                                        updatedCaches ++;
                                        break;
                                }

                                // store the update mark for this cache
                                GgDbAdapter.getInstance().saveLastUpdate(gc.code, "pg");

                                // Checked after the cache has been saved, so a cancelled import
                                // keeps that cache and everything before it.
                                if (isCancelled()) {
                                    throw new Exception("Cancelled");
                                }

                                // Save every COMMIT_BLOCK_SIZE caches
                                counter ++;
                                // Every COMMIT_BLOCK_SIZE saved caches the transaction is committed and
                                // a fresh one opened, which bounds how much work a failure can roll
                                // back.
                                if (counter >= GlobalDataManager.COMMIT_BLOCK_SIZE) {
                                    publishProgress(savingMessage);
                                    counter = 0;

                                    db.setGgTransactionSuccessful();
                                    db.endGgTransaction();
                                    db.beginGgTransaction();
                                }
                            }

                        } catch (JSONException e) {
                            Log.e("ImportPQ", "Error parsing data "+e);
                        }

                        startItem += block;

                    } catch (Exception ex) {
                        Log.e("ImportPQ", "Error loading JSON", ex);
                        break;
                    }
                } while (startItem < arg0[0].PQCount); // continue while we have some caches to download

                publishProgress(savingMessage);
            } finally {
                db.setGgTransactionSuccessful();
                db.endGgTransaction();
                db.close();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            // Expect only 1 parameter: the message to be dislayed in the progress dialog
            if (progress.length > 0 ) {
                progressDialog.setMessage(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }

            writeReport();
        }

        @Override
        protected void onCancelled()
        {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            
            writeReport();
            super.onCancelled();
        }        
    }
    
    /**
     * Caches saved as new (result 1) and as updated (result 2), incremented on ReadPQData's
     * background thread and read by writeReport.
     */
    private int importedCaches = 0;
    private int updatedCaches = 0;
    
    private void writeReport()
    {
        // Puts the two counts at the top of the log, then stores the whole text under status 0 for
        // the result fragment to display.
        log.insert(0, "Počet importovaných keší: " + importedCaches + "\nPočet aktualizovaných keší: " + updatedCaches + "\n");
        GlobalDataManager.getInstance().setStatus(0, log.toString());

        // refresh the result window
        if (getActivity() instanceof IfReloadable) {
            ((IfReloadable)getActivity()).setFragment("IML", true);
        }
    }
}
