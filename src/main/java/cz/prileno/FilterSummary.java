/*
 * Shows the current filter as an HTML table in a WebView. The page is rebuilt on each resume from
 * the filter preferences, with the current reference point's coordinates copied in first. Colours
 * follow the light or dark theme setting.
 */
package cz.prileno;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import cz.prileno.data.GeoPoint;
import cz.prileno.utils.CacheFilter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

public class FilterSummary extends Fragment {
	private WebView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The WebView is kept in a field so onResume can refill it.
		return text = new WebView(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// fill in summary of the current filter
		CacheFilter toCompare = new CacheFilter();
		toCompare.loadFromPreferences(getActivity());
		GeoPoint ref = GlobalDataManager.getInstance().getReferencePoint(false);
		// The reference point's latitude and longitude are copied into the filter before
		// getSummary, which uses them for location-based lines.
		toCompare.mLatitude = ref.getLat();
		toCompare.mLongitude = ref.getLon();
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>");

		if (PreferenceHelper.getInstance().isLightTheme())
			sb.append("<style> BODY {background:white; color:black;font-size:10pt;" + "padding-top: 0.2em; "
					+ "padding-bottom: 1em; " + "padding-left: 0.2em; " + "padding-right: 0.2em;} ");
		else
			sb.append("<style> BODY {background:black; color:white;font-size:10pt;" + "padding-top: 0.2em; "
					+ "padding-bottom: 1em; " + "padding-left: 0.2em; " + "padding-right: 0.2em;} ");

		sb.append("</style></head><body>");
		sb.append("<table>");
		// getSummary's output goes inside the table element, so it is expected to supply table
		// rows.
		sb.append(toCompare.getSummary(getActivity()));
		sb.append("</table>");
		sb.append("<p style=\"padding-bottom:20px\"></body></html>");
		text.getSettings().setDefaultTextEncodingName("utf-8");
		// The HTML is loaded with an empty base URL; the default text encoding was set to UTF-8
		// just before.
		text.loadDataWithBaseURL("", sb.toString(), "text/html", null, "");
	}
	
}
