/*
 * Shows the current cache's logs as a list and extends it from the live API, with swipe-to-refresh
 * reloading from offset 0 and scrolling to the footer loading the next page. Paging passes the
 * number of logs already held as the skip value. The ReadGcLiveLogs task parses one JSON page in
 * the background, updates the cache's found date and status, and saves the new logs to the
 * database. Its onPostExecute merges them into cache.logs on the UI thread, sorts the list, and
 * refreshes or creates the adapter. The flags readingLogs, noMoreData and loadLive link the scroll
 * listener to the task, and the list scroll state is kept in GlobalDataManager across pause and
 * resume.
 */
package cz.prileno;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GeoLog;
import cz.prileno.data.GgDate;
import cz.prileno.ui.OnPosClickListener;
import cz.prileno.ui.PosOnClickListener;
import cz.prileno.utils.GcLiveApiNew;
import cz.prileno.utils.GcProfile;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.JSONFunctions;
import cz.prileno.utils.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcDetLogs extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Taken from GlobalDataManager in onCreate; its logs list is both the adapter's backing list
	 * and the list the task merges into, so notifyDataSetChanged shows the merge.
	 */
	protected GeoCache cache = null;
    private SwipeRefreshLayout swipeLayout;
    private ListView listView;
    private View footerView = null;
	/**
	 * Click handler for finder names; PosOnClickListener hands back the row position set in
	 * getView, and getItemAtPosition maps it to the log whose finder name and id open the profile.
	 */
	OnPosClickListener finderClick = new OnPosClickListener() {
		@Override
		public void OnCustomClick(View v, int position) {
			GeoLog log = (GeoLog)listView.getItemAtPosition(position);
			GcProfile.open(GcDetLogs.this, log.finder, log.gs_finderid);
		}
	};
	/**
	 * Only while this is true does initAutoLoadMore add the footer; it is set true after every
	 * live load finishes.
	 */
	private boolean loadLive = false;            // we have to try to load live logs
    /**
     * Checked by the scroll listener so only one paging task starts at a time; cleared in
     * onPostExecute.
     */
    private volatile boolean readingLogs = false;     // reading logs now - no next reads
    /**
     * Set true in onPreExecute and back to false only when a page held at least one log, so an
     * empty or failed page stops paging and hides the footer.
     */
    private boolean noMoreData = false;        // there isn't next log
    private int screenDensity;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = GlobalDataManager.getInstance().getCurrentCache();
        // Local copy, so the fragment keeps its choice after onPause clears cache.loadLive.
        loadLive = cache.loadLive;

        // get screen density
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.densityDpi;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gc_detail_log_list, container, false);
		TextView tvEmpty = (TextView)v.findViewById(android.R.id.empty);
		tvEmpty.setText(getString(R.string.no_logs));
        swipeLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.action_bar_color, R.color.swipe_refresh_1, R.color.swipe_refresh_2, R.color.swipe_refresh_3);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Fetched here because getListView needs the created view; initAutoLoadMore adds its
        // footer and scroll listener to this list.
        listView = getListView();
		// With no logs the adapter is not set here, and the empty view with no_logs stays on screen.
		if (cache.logs != null) {
            // The footer is added before setListAdapter is called.
            initAutoLoadMore();
            LogListAdapter adapter = new LogListAdapter(getActivity(), R.layout.log_list2_item, cache.logs);
			setListAdapter(adapter);
		}

		// Written in onPause, so coming back to the fragment restores the scroll position.
		if (GlobalDataManager.getInstance().cacheLogsState != null) {
			 listView.onRestoreInstanceState(GlobalDataManager.getInstance().cacheLogsState);
		}
	}

    /**
     * Adds the "load more" footer and scroll listener once; the early return when live loading is
     * off or a footer exists stops onResume and onPostExecute from adding a second footer.
     */
    private void initAutoLoadMore() {
        if (!loadLive || footerView != null) {
            return;
        }
        //Initialize autoloading "Load more"
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService
                (getActivity().LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.gc_list_more, listView, false);
        listView.addFooterView(footerView);
        footerView.setVisibility(View.VISIBLE);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
                if (totalItemCount == 0) {
                    return;
                }
                // Fires when the last visible row is the last row, footer included; for example
                // first 10 plus 8 visible equals 18 total, and the page then starts with skip
                // equal to the number of logs held.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !readingLogs && !noMoreData) {
                    // Set before execute, so further onScroll calls during the same scroll start
                    // no second task.
                    readingLogs = true;
                    new ReadGcLiveLogs().execute(cache.logs.size());
                }
            }
        });
    }

	@Override
	public void onPause() {
		GlobalDataManager.getInstance().cacheLogsState = listView.onSaveInstanceState();
        // Only the cache's flag is cleared; this fragment's loadLive keeps its value.
        cache.loadLive = false;
		super.onPause();
	}

    @Override
    public void onRefresh() {
        // Offset 0 marks a refresh, so onPostExecute drops the old logs before adding the new
        // ones.
        new ReadGcLiveLogs().execute(0);
    }

    // asynchronous read logs from other sources
    private class ReadGcLiveLogs extends AsyncTask<Integer, String, Void> {

        /**
         * Filled in the background and merged into cache.logs only in onPostExecute on the UI
         * thread.
         */
        private List<GeoLog> tmpLogs;
        private int skip;
        /**
         * True only when parsing and the database save both finished; otherwise onPostExecute
         * leaves the existing list as it was.
         */
        private boolean loaded = false;

        @Override
        protected void onPreExecute() {
            readingLogs = true;
            // Assumed true until the page proves more logs exist.
            noMoreData = true;
            tmpLogs = new ArrayList<GeoLog>();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            skip = params[0];
            try {
                String url = GcLiveApiNew.getGeocacheLogsURL
                        .replace("{referenceCode}", cache.code);
                // For example a skip of 20 appends "&skip=20"; a refresh gets the plain URL.
                if (params[0] > 0) {    //paging
                    url += "&skip=" + params[0];
                }

                JSONObject obj = JSONFunctions.getJSONfromURL(url);

                publishProgress(getString(R.string.dlg_saving));
                // process JSON
                try {
                    // Created here so the later sort and adapter steps have a list even for a
                    // cache first shown without logs.
                    if (cache.logs == null) {
                        cache.logs = new ArrayList<GeoLog>();
                    }

                    // The shown list (cache.logs) is changed in onPostExecute, on the UI thread.
                    cache.setLite(false);        // this cache is full

                    // A missing "a" array throws JSONException, which is caught below and leaves
                    // loaded false.
                    JSONArray jlogs = obj.getJSONArray("a");

                    if (jlogs != null && jlogs.length() > 0) {
                        noMoreData = false;
                        // Date of the newest disable or enable log seen so far; a disable at 100
                        // and an enable at 200 leave CS_ACTIVE, whatever their order in the array.
                        int statusDate = 0;
                        for (int i=0; i<jlogs.length();i++) {
                            JSONObject logJson = jlogs.getJSONObject(i);
                            if (logJson != null) {
                                GeoLog log = new GeoLog(logJson, cache.code);
                                tmpLogs.add(log);
                                // Only logs whose finder equals the user's nickname count; with
                                // several found logs, the last one in the array sets dateFound.
                                if (PreferenceHelper.getInstance().getNickname().equals(log.finder)) {
                                    if (log.isFoundType()) {
                                        cache.dateFound = log.date;     // we want to set date_found to cache
                                    }
                                }
                                // the newest disable/enable log decides the cache status
                                if (log.isDisableType() && log.date > statusDate) {
                                    cache.status = GeoCache.CS_DISABLED;
                                    statusDate = log.date;
                                }
                                if (log.isEnableType() && log.date > statusDate) {
                                    cache.status = GeoCache.CS_ACTIVE;
                                    statusDate = log.date;
                                }
                            }
                        }
                    }

                    // save the new logs into DB
                    GgDbAdapter db = GgDbAdapter.getInstance();
                    db.open();
                    for (GeoLog l : tmpLogs) {
                        db.saveLog(l);
                    }
                    db.close();
                    // Set only after every log is saved, so an exception while saving leaves it
                    // false.
                    loaded = true;
                    db = GgDbAdapter.getInstance();
                    db.saveLastUpdate(cache.code, "live");
                } catch (JSONException e) {
                    Log.e("log_tag", "Error parsing data " + e);
                }
            } catch (Exception e2) {
                // Errors are only logged; the task still ends and onPostExecute runs with loaded
                // false.
                Log.e("GeocacheLogs", "Error loading JSON " + e2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void tmp) {
            // first check if there are cached any website logs: a refresh (skip 0) drops those
            // that deleteLogs does not keep, then the loaded logs are added
            if (skip == 0 && loaded) {
                // Only after a successful refresh, so a failed refresh keeps the old logs.
                cache.deleteLogs();
            }
            if (loaded) {
                for (GeoLog l : tmpLogs) {
                    cache.addLog(l);
                }
            }
            swipeLayout.setRefreshing(false);
            // Any finished load turns auto-loading on; initAutoLoadMore adds the footer if it is
            // not there yet.
            loadLive = true;
            initAutoLoadMore();
            readingLogs = false;

            if (noMoreData && footerView != null) {   // GC server; end of the list
                footerView.setVisibility(View.GONE);
            }

            // Sorted after the merge, so refreshed and paged logs share GeoLog's natural order.
            Collections.sort(cache.logs);
            // Null when the fragment was first shown with no logs. A list made later by this task
            // then gets its adapter here.
            LogListAdapter adapter = (LogListAdapter)getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                setListAdapter(new LogListAdapter(getActivity(), R.layout.log_list2_item, cache.logs));
            }
            tmpLogs = null;
        }
    }

    /**
     * Builds each log row from its date, type icon, underlined finder link, pending marker and
     * text.
     */
    private class LogListAdapter extends ArrayAdapter<GeoLog> {

		private final Context context;
		private final int resId;
		/**
		 * The same list object that was passed in, so merges into cache.logs show here.
		 */
		public List<GeoLog> logs;

		public LogListAdapter(Context context, int textViewResourceId,
				List<GeoLog> objects) {
			super(context, textViewResourceId, objects);
			this.logs = objects;
			this.context = context;
			this.resId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			// A recycled row is reused; otherwise the row layout is inflated.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(resId, null);
			} else {
				rowView = convertView;
			}

			GeoLog log = logs.get(position);

			InputStream mIs = null;
			try {
				String icon = log.getIcon()+".png";
				// A missing asset leaves mIs null, BitmapFactory.decodeStream then returns null,
				// and the icon step below is skipped.
				mIs = context.getResources().getAssets().open("logs/" + icon);
			} catch (IOException e) { }
			BitmapDrawable iconDrawable = new BitmapDrawable(BitmapFactory.decodeStream(mIs));

			TextView type = (TextView)rowView.findViewById(R.id.log_type);
			type.setText(GgDate.toString(log.date) + " by ");
			if (iconDrawable.getBitmap() != null) {
				// The bitmap is marked as default density (160 dpi) and drawn at screen density;
				// at 320 dpi a 16 px icon draws at 32 px.
				iconDrawable.getBitmap().setDensity(DisplayMetrics.DENSITY_DEFAULT);
				iconDrawable.setTargetDensity(screenDensity);
				ImageView icon = (ImageView)rowView.findViewById(R.id.log_icon);
				icon.setImageDrawable(iconDrawable);
			}
			TextView finder = (TextView)rowView.findViewById(R.id.log_finder);
			finder.setPaintFlags(finder.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
			finder.setText(log.finder);
			// The position is bound again on every call because rows are recycled.
			finder.setOnClickListener(new PosOnClickListener(finderClick, position));

			TextView pending = (TextView)rowView.findViewById(R.id.log_pending);
			// A negative gs_logid gets the pending label, and its text comes from formatLog(0, 0)
			// instead of the raw text.
			if (log.gs_logid < 0) {
				pending.setText(getString(R.string.log_pending));
				pending.setVisibility(View.VISIBLE);
			} else {
				pending.setVisibility(View.GONE);
			}

			TextView logtext = (TextView)rowView.findViewById(R.id.log_text);
			if (log.gs_logid < 0) {
				logtext.setText(log.formatLog(0, 0));
			} else {
				logtext.setText(log.text);
			}

			return rowView;
		}
	}
	
}
