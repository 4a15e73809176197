/*
 * Shows the main menu as a vertical list built from MainMenuContent.ITEMS and passes each tapped
 * item's id to the host activity through MainMenuCallback. A receiver registered in onCreate and
 * unregistered in onDestroy refreshes the list when LIST_UPDATE_BROADCAST arrives. The refresh
 * rebuilds the visible rows, and each rebuild hands the search, pending-logs and current-cache
 * views to MainMenuContent again. A horizontal fling over the list is reported as the ids "min" or
 * "max". The checked row is saved with the instance state and restored once the view exists.
 */
package cz.prileno;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import cz.prileno.utils.MainMenuCallback;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

public class MainListFragment extends ListFragment {
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private static final MainMenuCallback sDummyCallbacks = new MainMenuCallback() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	private MainMenuCallback mCallbacks = sDummyCallbacks;
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private TextView btnSearch = null;
	private TextView btnPendingLogs = null;
	private TextView btnAbout = null;
	private UpdateReceiver updateReceiver = null;

	/**
	 * notifyDataSetChanged makes the list call getView again for the visible rows, which re-runs
	 * the MainMenuContent setters for the special items.
	 */
	public class UpdateReceiver extends BroadcastReceiver {
		public static final String LIST_UPDATE_BROADCAST = "cz.prileno.LIST_UPDATE_BROADCAST"; //NON-NLS

		@Override
		public void onReceive(Context context, Intent intent) {
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * The adapter is built with no objects of its own; the rows and the count come from
	 * MainMenuContent.ITEMS, so a position indexes that list directly.
	 */
	private class MenuAdapter extends ArrayAdapter<MainMenuContent.MainMenuItem> {
		private int resItem;
		private int resText;

		public MenuAdapter(Context context, int item, int text) {
			super(context, item, text);
			resItem = item;
			resText = text;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Rows are recycled, so every field below is set on each call, because a reused
				// row may have shown a different item.
				row = inflater.inflate(resItem, null);
			}
			final MainMenuContent.MainMenuItem item = MainMenuContent.ITEMS.get(position);
			TextView textView = row.findViewById(resText);
			textView.setText(getString(item.name));
			textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
			textView.setCompoundDrawablePadding(5);
			TypedValue outValue = new TypedValue();
			getActivity().getTheme().resolveAttribute(R.attr.main_list_sel, outValue, true);
			textView.setBackgroundResource(outValue.resourceId);
			textView.setLines(1);
			textView.setPadding(5, 2, 5, 2);

			// Each special id passes its view to MainMenuContent on every bind; the search and
			// pending-logs views are also kept for the getters below.
			if (item.id.equals("DET")) { //NON-NLS
				MainMenuContent.setCurrentCacheButton(textView);
			}
			if (item.id.equals("SRC")) { //NON-NLS
				MainMenuContent.setSearchButton(getContext(), textView);
				btnSearch = textView;
			}
			if (item.id.equals("PLG")) { //NON-NLS
				MainMenuContent.setPendingLogsButton(getContext(), textView);
				btnPendingLogs = textView;
			}
			if (item.id.equals("ABO")) { //NON-NLS
				btnAbout = textView;
			}
			return row;
		}

		@Override
		public int getCount() {
			// With isGgSync() false the last ITEMS entry is not listed, the same rule as in the
			// grid.
			if (PreferenceHelper.getInstance().isGgSync()) {
				return MainMenuContent.ITEMS.size();
			} else {
				return MainMenuContent.ITEMS.size() - 1;
			}
		}
	}

	public MainListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new MenuAdapter(getActivity(), R.layout.main_menu_list_item_activated, android.R.id.text1));

		IntentFilter filter = new IntentFilter(UpdateReceiver.LIST_UPDATE_BROADCAST);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.updateReceiver = new UpdateReceiver();
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
		getActivity().registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		if (updateReceiver != null) {
			getActivity().unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restores the row checked before the state was saved; the key is present only when a
		// valid row was stored.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
		getListView().setDividerHeight(0);
		TypedValue outValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.main_list_bg, outValue, true);
		getListView().setBackgroundResource(outValue.resourceId);
		getListView().setPadding(0, 10, 0, 0);
		final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown keeps the detector tracking the gesture, so onFling
				// can fire.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				MainMenuCallback activity = (MainMenuCallback) getActivity();
				try {
					// A gesture that drifts more than 250 px vertically is not counted as a swipe.
					if ((Math.abs(e1.getY() - e2.getY())) > 250) {
						return false;
					}
					// A swipe needs horizontal speed above 200 and travel over 120 px: moving from
					// x 400 to x 250 is 150 px leftward and sends "min", and moving from 250 to
					// 400 sends "max".
					if (Math.abs(velocityX) > 200 && e1.getX() - e2.getX() > 120) {
						// right to left
						activity.onItemSelected("min"); //NON-NLS
						return true;
					} else if (Math.abs(velocityX) > 200 && e2.getX() - e1.getX() > 120) {
						// left to right
						activity.onItemSelected("max"); //NON-NLS
						return true;
					}
				} catch (Exception e) {
				}
				// Anything that is not a qualifying swipe, including a check that threw and was
				// caught above, falls back to the default handler.
				return super.onFling(e1, e2, velocityX, velocityY);
			}
		});
		getListView().setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof MainMenuCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (MainMenuCallback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The position maps straight into ITEMS because the rows are built in ITEMS order with no
		// header row.
		mCallbacks.onItemSelected(MainMenuContent.ITEMS.get(position).id);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	public void setActivatedPosition(int position) {
		// INVALID_POSITION unchecks the previously stored row, and any other value checks the
		// given row. The stored value is what onSaveInstanceState writes.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	public TextView getPendingLogsButton() {
		return btnPendingLogs;
	}

	public TextView getSearchButton() {
		return btnSearch;
	}
}
