/*
 * Shows the main menu as a grid of square buttons built from MainMenuContent.ITEMS and passes each
 * tapped item's id to the host activity's MainMenuCallback. The adapter creates or reuses one
 * button per position and styles new buttons for the light or dark theme. It also keeps the
 * search, pending-logs and current-cache buttons as it builds them, so those fields stay null
 * until the grid has drawn the matching rows.
 */
package cz.prileno;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.prileno.utils.MainMenuCallback;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

public class MainGridFragment extends Fragment {

	private final int mActivatedPosition = GridView.INVALID_POSITION;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * No-op callbacks used while no activity is attached, so a click after onDetach calls nothing.
	 */
	private static final MainMenuCallback sDummyCallbacks = new MainMenuCallback() {
		@Override
		public void onItemSelected(String id) {

		}
	};

	private MainMenuCallback mCallbacks = sDummyCallbacks;
	private Button btnSearch = null;
	private Button btnCurrentCache = null;
	private Button btnPendingLogs = null;

	public MainGridFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.main_grid, container, false);
		GridView gridView = (GridView) rootView.findViewById(R.id.gridview);

		gridView.setAdapter(new ImageAdapter(getActivity()));


		return rootView;
	}

	@Override
	public void onResume() {
		// btnCurrentCache stays null until the adapter has built the DET button, so the first
		// resume can pass null.
		MainMenuContent.setCurrentCacheButton(btnCurrentCache);
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement MainMenuCallback; any other activity fails here at attach time
		// rather than on the first click.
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public TextView getPendingLogsButton() {
		return btnPendingLogs;
	}

	public TextView getSearchButton() {
		return btnSearch;
	}

	private class ImageAdapter extends BaseAdapter {
		private final Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// When isGgSync() is false the last entry of ITEMS is left out, so five items give a
			// four-button grid.
			if (PreferenceHelper.getInstance().isGgSync()) {
				return MainMenuContent.ITEMS.size();
			} else {
				return MainMenuContent.ITEMS.size() -1;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// create a new Button for each item referenced by the Adapter
		public View getView(final int position, View convertView, ViewGroup parent) {
			Button button;
			if (convertView == null) {
				final float scale = getResources().getDisplayMetrics().density;
				// Converts 88 dp to pixels with rounding: at density 2.0, 88 * 2.0 + 0.5 = 176.5,
				// which truncates to 176 px.
				int px = (int) (88 * scale + 0.5f);
				button = new Button(mContext);
				button.setLayoutParams(new GridView.LayoutParams(px, px));
				button.setPadding(8, 8, 8, 8); // todo dp
				button.setTypeface(null, Typeface.NORMAL);
				// Styling runs only for new buttons; a recycled convertView keeps the text colour
				// it was given when created.
				if (PreferenceHelper.getInstance().isLightTheme()) {
					button.setTextColor(getActivity().getResources().getColor(R.color.text_black));
				} else {
					button.setTextColor(getActivity().getResources().getColor(R.color.text_white));
				}
			} else {
				button = (Button) convertView;
			}

			final MainMenuContent.MainMenuItem item = MainMenuContent.ITEMS.get(position);
			if (item.id.equals("SRC")) { //NON-NLS
				btnSearch = button;
			}
			if (item.id.equals("PLG")) { //NON-NLS
				btnPendingLogs = button;
			}
			// The DET button gets no icon or text here and is handed to
			// MainMenuContent.setCurrentCacheButton instead; every other item shows its icon above
			// its label.
			if (item.id.equals("DET")) { //NON-NLS
				btnCurrentCache = button;
				MainMenuContent.setCurrentCacheButton(btnCurrentCache);
			} else {
				button.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
				button.setText(getString(item.name));
			}
			button.setBackgroundResource(R.drawable.menu_button);
			button.setTextSize(12);
			button.setTransformationMethod(null);
			// The id is looked up again at click time, and mCallbacks is read then too, so a
			// detached fragment reports to the no-op callbacks.
			button.setOnClickListener(v -> mCallbacks.onItemSelected(MainMenuContent.ITEMS.get(position).id));
			return button;
		}
	}
}
