/*
 * ArrayAdapter that shows each (drawable resource id, title) pair as one row. The row layout comes
 * from the resource id passed to the constructor and must contain R.id.icon and R.id.text views.
 */
package cz.prileno.ui.preferences.dialog;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.prileno.R;

import java.util.List;

public class TabListAdapter extends ArrayAdapter<Pair<Integer, String>>
{
	private final int resId;
	/**
	 * Holds the same list that was handed to the base adapter, so getView reads items through the
	 * adapter's own backing list.
	 */
	public List<Pair<Integer, String>> tabs;

	public TabListAdapter(Context context, int textViewResourceId, List<Pair<Integer, String>> items)
	{
		super(context, textViewResourceId, items);
		tabs = items;
		resId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is reused, and only the icon and text are reset for the new position.
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(resId, null);
		}

		Pair<Integer, String> tab = tabs.get(position);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		// The first element of the pair must be a drawable resource id.
		icon.setImageDrawable(getContext().getResources().getDrawable(tab.first));
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(tab.second);

		return view;
	}

}
