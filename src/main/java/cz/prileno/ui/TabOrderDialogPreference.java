/*
 * Lets the user drag the detail tabs into a custom order and stores that order as a string of tab
 * numbers. mTabOrder holds one digit per position, for example "021" when position 0 shows tab 0,
 * position 1 shows tab 2 and position 2 shows tab 1. The adapter rows and the string are kept in
 * step by the drop handler and the reset button. onDialogClosed persists the string on OK. Each
 * time the dialog is prepared, both are rebuilt from PreferenceHelper.
 */
package cz.prileno.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import cz.prileno.GcDetPagerHost;
import cz.prileno.R;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab order preference. Shows a dialog for custom tab order arrangement.
 * 
 *
 */
public class TabOrderDialogPreference extends DialogPreference {

	private DragSortListView mDslv = null;
	private ArrayAdapter<Pair<Integer, String>> mAdapter = null;
	/**
	 * Moves are done one character at a time, so each tab number must be a single digit.
	 */
	private String mTabOrder;

	public TabOrderDialogPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Persisted on OK even when nothing was moved, and stored whatever the listener
			// returns.
			persistString(mTabOrder);
			callChangeListener(mTabOrder);
		} 
		super.onDialogClosed(positiveResult);
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		List<Pair<Integer, String>> tabs = new ArrayList<Pair<Integer, String>>();
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.tab_order_list, null, false);
		
		mDslv = (DragSortListView) view.findViewById(android.R.id.list);
		mTabOrder = "";
		ArrayList<Pair<Integer, String>> tl = new ArrayList<Pair<Integer, String>>();
		for (int i=0; i<GcDetPagerHost.TITLES.length; i++) {
			// getListingTabOrder(i) gives the tab number at position i, and its icon and title are
			// looked up by that number.
			int tabNr = PreferenceHelper.getInstance().getListingTabOrder(i);
			tl.add(new Pair<Integer, String>(
					GcDetPagerHost.ICONS[tabNr],
					getContext().getString(GcDetPagerHost.TITLES[tabNr])));
			mTabOrder += tabNr;
		}
		mAdapter = new TabListAdapter(getContext(), R.layout.tab_order_list_item, tl);
		mDslv.setAdapter(mAdapter);
		mDslv.setDropListener(onDrop);
		mDslv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Button buttonReset = (Button) view.findViewById(R.id.button1);
		buttonReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<Pair<Integer, String>> tl = new ArrayList<Pair<Integer, String>>();
				// Reset restores the identity order, so mTabOrder becomes "0", "01", "012" and so
				// on, one digit per tab.
				mAdapter.clear();
				mTabOrder = "";
				for (int i=0; i<GcDetPagerHost.TITLES.length; i++) {
					tl.add(new Pair<Integer, String>(
							GcDetPagerHost.ICONS[i],
							getContext().getString(GcDetPagerHost.TITLES[i])));
					mTabOrder += i;
				}
				// addAll notifies the list, so the view redraws in the default order.
				mAdapter.addAll(tl);
			}
		});
		builder.setView(view);
		super.onPrepareDialogBuilder(builder);
	}

	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Dropping an item onto its own place changes nothing.
			if (from != to) {
				Pair<Integer, String> item = mAdapter.getItem(from);
				mAdapter.remove(item);
				mAdapter.insert(item, to);

				// Mirrors the adapter move in the string. For example, "0123" dragged from 0 to 2
				// deletes '0', giving "123", then inserts it at index 2, giving "1203".
				StringBuilder stringBuilder = new StringBuilder(mTabOrder);
				char tmp = stringBuilder.charAt(from);
				stringBuilder.deleteCharAt(from);
				stringBuilder.insert(to, tmp);
				mTabOrder = stringBuilder.toString();
			}
		}
	};

	/**
	 * Reuses convertView when given. first is a drawable resource for the icon and second is the
	 * tab title.
	 */
	private class TabListAdapter extends ArrayAdapter<Pair<Integer, String>> {
		public List<Pair<Integer, String>> tabs;
		private int resId;
		
		public TabListAdapter(Context context, int textViewResourceId, List<Pair<Integer, String>> objects) {
			super(context, textViewResourceId, objects);
			this.tabs = objects;
			this.resId = textViewResourceId;
		}
		
		public View getView (int position, View convertView, android.view.ViewGroup parent){
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(resId, null);
			}
			Pair<Integer, String> tab = tabs.get(position);
			((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(
					getContext().getResources().getDrawable(tab.first));
			((TextView) convertView.findViewById(R.id.text)).setText(tab.second);
			
			return convertView;
		}
	}

}
