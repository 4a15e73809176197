/*
 * Looks up places by text and stores the chosen place's coordinates as a formatted string. The
 * search button runs Geocoder off the main thread and posts the matches back to fill the list.
 * Tapping a match formats its latitude and longitude into coordinates and shows them. On OK, that
 * string is persisted, but only once a match has been tapped. The dialog view is rebuilt in each
 * onPrepareDialogBuilder, so the view fields always refer to the latest dialog.
 */
package cz.prileno.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.prileno.R;
import cz.prileno.utils.FormatUtils;
import cz.prileno.view.EditTextDel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Geocoding preference. Shows a dialog for supplying textual query and location text returned.
 * 
 *
 */
public class GeocodingPreference extends DialogPreference {

	private EditTextDel query = null;
	private ImageButton search = null;
	private TextView coords = null;
	private ListView result = null;
	/**
	 * Backs the list adapter and is replaced on every search, so item positions index straight
	 * into it.
	 */
	private List<Address> addr = null;
	/**
	 * Null until a match is tapped. It is not cleared between openings, so an earlier pick stays
	 * pending.
	 */
	private String coordinates = null;
	
	public GeocodingPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// With no match tapped, OK stores nothing.
		if (positiveResult && coordinates != null) {
			persistString(coordinates);
			callChangeListener(coordinates);
		} 
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.geocoding_dlg, null, false);
		query = (EditTextDel) view.findViewById(R.id.editText1);
		search = (ImageButton) view.findViewById(R.id.button1);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The lookup runs on a background thread and asks for at most 10 matches.
				final Geocoder geocoder = new Geocoder(getContext());
				// The query text is read on the UI thread before the worker starts.
				final String query2 = query.getText().toString();
				new Thread(() -> {
					try {
						List<Address> found = geocoder.getFromLocationName(query2, 10);
						// The list and adapter are touched only inside v.post, which runs on the
						// thread owning the view.
						v.post(() -> {
							// null when nothing matched or no geocoder service answered
							addr = (found == null) ? new ArrayList<Address>() : found;
							// A new adapter is built per search, wrapping the same list that item
							// clicks read.
							result.setAdapter(new AddressListAdapter(getContext(), 0, addr));
							((BaseAdapter)result.getAdapter()).notifyDataSetChanged();
						});
					} catch (IOException e) {
						// On a lookup failure the previous results stay in the list.
						v.post(() -> Toast.makeText(getContext(), "Service not available", Toast.LENGTH_SHORT).show());
					}
				}).start();
			}
		});
		
		coords = (TextView) view.findViewById(R.id.textView1);
		// Assigned after the search listener is attached, but before any click could use it.
		result = (ListView) view.findViewById(R.id.listView1);
		result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Address adr = addr.get(position);
				coordinates = FormatUtils.formatCoords(adr.getLatitude(), adr.getLongitude(), false);
				coords.setText(coordinates);
			}
		});

		builder.setView(view);
		super.onPrepareDialogBuilder(builder);
	}


	/**
	 * Builds a fresh TextView for every row, ignoring convertView, and shows the first address
	 * line. The resource id passed to the superclass goes unused because getView is overridden.
	 */
	private class AddressListAdapter extends ArrayAdapter<Address> {
		private Context context = null;
		private List<Address> addr = null;

		public AddressListAdapter(Context context, int resourceId, List<Address> objects) {
			super(context, resourceId, objects);	
			this.addr = objects;
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Address adr = addr.get(position);
			TextView tw = new TextView(context);
			tw.setText(adr.getAddressLine(0));
			// Text size is 10 typographic points.
			tw.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
		    tw.setPadding(0, 5, 0, 5);
			return tw;
		}
	}
}
