/*
 * Lets the user type a place name, looks it up with Android's Geocoder on a worker thread, and
 * lists the matches. Tapping a match formats its latitude and longitude into the coordinates
 * string and shows it. The match list is stored on the GeocodingPreference through setAddr, and
 * both the adapter and the click handler read it back with getAddr. A positive close saves the
 * coordinates only if a match was tapped.
 */
package cz.prileno.ui.preferences.dialog;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.R;
import cz.prileno.ui.preferences.preference.GeocodingPreference;
import cz.prileno.utils.FormatUtils;
import cz.prileno.view.EditTextDel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodingPreferenceDialog extends PreferenceDialogFragmentCompat
{
    private EditTextDel query = null;
    private ImageButton search = null;
    private TextView coords = null;
    private ListView result = null;
    /**
     * Stays null until a list item is tapped, and onDialogClosed skips saving while it is null.
     */
    private String coordinates;

    public static GeocodingPreferenceDialog newInstance(String key)
    {
        GeocodingPreferenceDialog geocodingPreferenceDialog = new GeocodingPreferenceDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        geocodingPreferenceDialog.setArguments(b);
        return geocodingPreferenceDialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        // Pressing OK without tapping a result leaves the stored coordinates unchanged.
        if (positiveResult && coordinates != null)
        {
            GeocodingPreference custPref = (GeocodingPreference) getPreference();
            custPref.setCoordinates(coordinates);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // The whole content view is inflated here and handed to the builder, not created through
        // onCreateDialogView.
        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inf.inflate(R.layout.geocoding_dlg, null, false);
        query = (EditTextDel) v.findViewById(R.id.editText1);
        GeocodingPreference pref = (GeocodingPreference) getPreference();

        search = (ImageButton) v.findViewById(R.id.button1);
        search.setOnClickListener(v1 ->
        {
            // The context and query text are read on the UI thread before the worker starts, so
            // the worker searches a snapshot of the query and never touches the views.
            final Context ctx = getContext();
            final String text = query.getText().toString();
            new Thread(() ->
            {
                Geocoder coder = new Geocoder(ctx);
                try
                {
                    // At most 10 matches are requested, and the call runs on a background thread
                    // until the geocoder answers.
                    List<Address> addressList = coder.getFromLocationName(text, 10);
                    // The list and adapter are updated through post so that the changes run back
                    // on the UI thread.
                    v1.post(() ->
                    {
                        // The results are kept on the preference, and the item click handler reads
                        // positions back from that same list, so the two must stay in step.
                        // null when nothing matched or no geocoder service answered
                        pref.setAddr(addressList == null ? new ArrayList<Address>() : addressList);
                        // Each search builds a new adapter over the list just stored on the
                        // preference, which replaces the previous results.
                        result.setAdapter(new AddressListAdapter(ctx, 0, pref.getAddr()));
                        ((BaseAdapter) result.getAdapter()).notifyDataSetChanged();
                    });
                } catch (IOException e)
                {
                    // When the lookup throws IOException, only a toast is shown and the previous
                    // results stay in the list.
                    v1.post(() -> Toast.makeText(ctx, "Service not available", Toast.LENGTH_SHORT).show());
                }
            }).start();
        });
        // The search handler reads coords and result only when a search finishes, and these
        // assignments happen before the view is shown, so the fields are set by the time any
        // search can run.
        coords = (TextView) v.findViewById(R.id.textView1);
        result = (ListView) v.findViewById(R.id.listView1);
        result.setOnItemClickListener((parent, view, position, id) ->
        {
            // The position indexes the list stored on the preference, and the current adapter was
            // built from that same list.
            Address addr = pref.getAddr().get(position);
            coordinates = FormatUtils.formatCoords(addr.getLatitude(), addr.getLongitude(), false);
            coords.setText(coordinates);
        });

        builder.setView(v);
        // The custom view is set before super runs, so the base class prepares a builder that
        // already holds it.
        super.onPrepareDialogBuilder(builder);
    }

}
