/*
 * Adapter that shows each android.location.Address as one row holding only its first address line.
 */
package cz.prileno.ui.preferences.dialog;

import android.content.Context;
import android.location.Address;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AddressListAdapter extends ArrayAdapter<Address> {

    private List<Address> addr;
    private Context context;

    public AddressListAdapter(Context context, int textViewResourceId, List<Address> objects) {
        super(context, textViewResourceId, objects);
        addr = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a new TextView on every call, without reusing convertView. The text is 10 pt with
        // 5 px of padding above and below.
        Address a = addr.get(position);
        TextView v = new TextView(context);
        v.setText(a.getAddressLine(0));
        v.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
        v.setPadding(0, 5, 0, 5);
        return v;
    }
}
