/*
 * Lists the trackables from the shared GlobalDataManager.trackables that belong to the user,
 * either as current holder (inventory page) or as owner (owned page), chosen by the section number
 * the pager passes as an argument. updateFields rebuilds a filtered, sorted copy each time and
 * puts it into a new adapter. It runs when the view is created and whenever TbListPagerHost
 * updates its pages. A tap hands the trackable to the host, which selects it, loads its details
 * and switches to the detail page.
 */
package cz.prileno;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import cz.prileno.data.Trackable;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfPagerChild;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Page of {@link TbListPagerHost}: the trackables the user holds (section 0) or owns (section 1).
 * A tap shows the trackable on the detail page.
 */
public class TbListPage extends ListFragment implements IfPagerChild {

    /**
     * Stays the inventory page when the fragment has no arguments or no section number.
     */
    private int section = TbListPagerHost.PAGE_INVENTORY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
            section = args.getInt(GlobalDataManager.ARG_SECTION_NUMBER, TbListPagerHost.PAGE_INVENTORY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tra_list, container, false);
        ((TextView) v.findViewById(android.R.id.empty)).setText(R.string.tra_no_tbs);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateFields();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TbListPagerHost host = TbListPagerHost.find(getFragmentManager());
        // The item is the Trackable from the filtered list; the host may be missing if this page
        // outlived it, and then the tap does nothing.
        if (host != null)
            host.showTrackable((Trackable) l.getItemAtPosition(position));
    }

    @Override
    public void updateFields() {
        if (getView() == null)
            return;
        List<Trackable> tbs = new ArrayList<>();
        // Before ReadTbsTask has filled the shared list it is null; the page then shows the empty
        // text rather than failing.
        if (GlobalDataManager.getInstance().trackables != null) {
            String nick = PreferenceHelper.getInstance().getNickname();
            for (Trackable tb : GlobalDataManager.getInstance().trackables) {
                String who = (section == TbListPagerHost.PAGE_OWNED) ? tb.owner : tb.curr_owner;
                // Matches the stored nickname against the owner on the owned page and the current
                // holder otherwise; a null owner or holder never matches.
                if (nick.equals(who))
                    tbs.add(tb);
            }
        }
        // Sorting the copy uses Trackable's own ordering and leaves the shared list's order
        // untouched.
        Collections.sort(tbs);
        // A new adapter over the fresh copy replaces the old one on every call, so later changes
        // to the shared list do not reach the list until the next updateFields.
        setListAdapter(new TbAdapter(getActivity(), R.layout.tra_list_item, tbs));
    }

    private class TbAdapter extends ArrayAdapter<Trackable> {

        private final int resId;
        private final List<Trackable> tbs;

        public TbAdapter(Context context, int textViewResourceId, List<Trackable> objects) {
            super(context, textViewResourceId, objects);
            tbs = objects;
            resId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the icon and the cache line visibility are set in both
            // directions for every row.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resId, null);
            }
            Trackable tb = tbs.get(position);

            ImageView icon = v.findViewById(R.id.tra_icon);
            if (tb.icon != null)
                icon.setImageBitmap(tb.icon);
            else
                icon.setImageResource(R.drawable.ic_tb_other);

            ((TextView) v.findViewById(R.id.tra_name)).setText(tb.name);
            ((TextView) v.findViewById(R.id.tra_code)).setText(tb.hasTrackingNo() ? tb.reference + " | " + tb.tracking : tb.reference);
            TextView cache = v.findViewById(R.id.tra_cache);
            // The current cache line is shown only when the trackable is in a cache with a
            // non-empty code.
            if (tb.curr_cache != null && tb.curr_cache.length() > 0) {
                cache.setText(tb.curr_cache);
                cache.setVisibility(View.VISIBLE);
            } else {
                cache.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
