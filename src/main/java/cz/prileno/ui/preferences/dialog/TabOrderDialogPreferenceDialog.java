/*
 * Shows the detail tabs in a drag-sortable list so the user can reorder them. The adapter items
 * and the mTabOrder string are kept in parallel, and each character holds the index of the tab at
 * that list position. Dragging moves both the item and its character, and the reset button
 * rebuilds both in default order. A positive close stores the string on the
 * TabOrderDialogPreference and passes it to the change listener.
 */
package cz.prileno.ui.preferences.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.mobeta.android.dslv.DragSortListView;

import cz.prileno.GcDetPagerHost;
import cz.prileno.R;
import cz.prileno.ui.preferences.preference.TabOrderDialogPreference;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class TabOrderDialogPreferenceDialog extends PreferenceDialogFragmentCompat
{
    /**
     * One decimal digit per list position, such as "0123". The string is built by appending ints,
     * so its character positions line up with list positions only while every tab index is a
     * single digit.
     */
    private String mTabOrder;
    private DragSortListView mDslv = null;
    private ArrayAdapter<Pair<Integer, String>> mAdapter = null;

    /**
     * The item and its digit are moved with the same remove-then-insert steps. For example, with
     * the order "0123", a drag from 0 to 2 removes '0' to give "123", then inserts it at 2 to give
     * "1203", which matches the new item order.
     */
    private final DragSortListView.DropListener onDrop = (from, to) ->
            {
                // Dropping an item back onto its own position changes nothing.
                if (from != to)
                {
                    Pair<Integer, String> item = mAdapter.getItem(from);

                    mAdapter.remove(item);
                    mAdapter.insert(item, to);

                    // aktualizace stringu s pořadím tabů
                    StringBuilder sb = new StringBuilder(mTabOrder);
                    char ch = sb.charAt(from);
                    sb.deleteCharAt(from);
                    sb.insert(to, ch);
                    mTabOrder = sb.toString();
                }
            };

    public static TabOrderDialogPreferenceDialog newInstance(String key)
    {
        TabOrderDialogPreferenceDialog dialog = new TabOrderDialogPreferenceDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            TabOrderDialogPreference tabPref = (TabOrderDialogPreference) getPreference();
            tabPref.setTabOrder(mTabOrder);
            // The listener receives the order string after it has already been stored on the
            // preference.
            tabPref.callChangeListener(mTabOrder);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        List<Pair<Integer, String>> items = new ArrayList<>();
        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inf.inflate(R.layout.tab_order_list, null, false);
        mDslv = (DragSortListView) v.findViewById(android.R.id.list);
        // Reset to empty on each build so the loop below can rebuild the string from the saved
        // order.
        mTabOrder = "";

        items = new ArrayList<>();
        for (int i = 0; i < GcDetPagerHost.TITLES.length; i++)
        {
            // The saved order maps list position i to a tab index, and that index selects both the
            // icon and the title.
            int order = PreferenceHelper.getInstance().getListingTabOrder(i);
            items.add(new Pair<>(GcDetPagerHost.ICONS[order], getContext().getString(GcDetPagerHost.TITLES[order])));
            mTabOrder += order;
        }

        // vytvořím adaptér k listu
        mAdapter = new TabListAdapter(getContext(), R.layout.tab_order_list_item, items);
        mDslv.setAdapter(mAdapter);
        mDslv.setDropListener(onDrop);
        mDslv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // obnovení výchozího pořadí tabů
        v.findViewById(R.id.button1).setOnClickListener(v1 -> {
            ArrayList<Pair<Integer, String>> items1 = new ArrayList<>();

            // The adapter is cleared and refilled with the same steps as the mTabOrder reset, so
            // the list and the string stay in step.
            mAdapter.clear();
            mTabOrder = "";
            for (int i = 0; i < GcDetPagerHost.TITLES.length; i++)
            {
                items1.add(new Pair<>(GcDetPagerHost.ICONS[i], getContext().getString(GcDetPagerHost.TITLES[i])));
                // The default order is the identity, so position i holds tab i, for example "0123"
                // when there are four tabs.
                mTabOrder += i;
            }

            mAdapter.addAll(items1);
        });

        builder.setView(v);
        super.onPrepareDialogBuilder(builder);
    }
}
