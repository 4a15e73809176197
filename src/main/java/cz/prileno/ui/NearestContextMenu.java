/*
 * Shows nearby points as a dialog menu and forwards the tapped entry to a registered listener.
 * Callers fill the single NearestMenuAdapter with addItem and then call createMenu, which builds
 * an AlertDialog over that same adapter. Because the adapter is shared, a later clearItems also
 * updates an open dialog. A row with a negative distance renders as the add-waypoint entry; every
 * other row shows its point's name, type icon, distance, difficulty, terrain and size.
 */
package cz.prileno.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.prileno.R;
import cz.prileno.data.GeoCache;
import cz.prileno.data.Waypoint;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;

/**
 * Menu for one point in Nearest tab
 */
public class NearestContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    private NearestMenuAdapter menuAdapter = null;
    private NearestContextMenuOnClickListener clickHandler = null;
    private Activity parentActivity = null;

    /**
     * Creates the menu with an empty item adapter.
     *
     * @param parentActivity The Activity that created this
     */
    public NearestContextMenu(Activity parentActivity) {
        this.parentActivity = parentActivity;
        this.menuAdapter = new NearestMenuAdapter(this.parentActivity);
    }

    /**
     * Items keep their insertion order, which becomes the row order.
     */
    public void addItem(NearestContextMenuItem item) {
        menuAdapter.addItem(item);
    }

    public void clearItems() {
        menuAdapter.clearItem();
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the dialog showing the menu items; clicks are passed to the click handler.
     */
    public Dialog createMenu(String title) {

        final AlertDialog.Builder menu = new AlertDialog.Builder(parentActivity);
        menu.setTitle(title);

        // item is the tapped row position, resolved through the same adapter; with no listener
        // set, the tap only closes the dialog.
        DialogInterface.OnClickListener adapterListener = (dialog, item) -> {
            NearestContextMenuItem menuItem = (NearestContextMenuItem) menuAdapter.getItem(item);
            if (clickHandler != null)
                clickHandler.onClickNearestMenu(menuItem);
        };

        menu.setAdapter(menuAdapter, adapterListener);

        menu.setInverseBackgroundForced(true);

        AlertDialog myDialog = menu.create();
        myDialog.setOnCancelListener(this);
        myDialog.setOnDismissListener(this);

        return myDialog;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnClickListener(NearestContextMenuOnClickListener menuOnClickListener) {
        this.clickHandler = menuOnClickListener;
    }

    /**
     * Callback interface for callbacks when menu-items are clicked.
     */
    public interface NearestContextMenuOnClickListener {
        void onClickNearestMenu(NearestContextMenuItem clickedItem);
    }

    /**
     * Internal adapter holding the menu items
     */
    protected class NearestMenuAdapter extends BaseAdapter {

        /**
         * Holds the rows in display order, so an index in this list is a row position.
         */
        private final ArrayList<NearestContextMenuItem> mItems = new ArrayList<>();

        public NearestMenuAdapter(Context context) {
        }

        public void addItem(NearestContextMenuItem item) {
            mItems.add(item);
        }

        public void clearItem() {
            mItems.clear();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mItems.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The row id is the point's key, so every row needs a geoPoint.
            NearestContextMenuItem m = (NearestContextMenuItem) getItem(arg0);
            return m.geoPoint.key;
        }

        /**
         * Two types of item: 1. just "Add waypoint" item, 2. standard item
         */
        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            NearestContextMenuItem ci = (NearestContextMenuItem) getItem(arg0);
            View v = arg1;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.nearest_cm_item, null);
            }
            // Only the visibility of the two sub-layouts changes, so a recycled row keeps the
            // other layout's old content, hidden.
            if (ci.distance < 0) { // --- Add waypoint menu ---
                v.findViewById(R.id.item_normal).setVisibility(View.GONE);
                v.findViewById(R.id.item_addwpt).setVisibility(View.VISIBLE);
            } else { // --- Standard menu ---
                v.findViewById(R.id.item_normal).setVisibility(View.VISIBLE);
                v.findViewById(R.id.item_addwpt).setVisibility(View.GONE);
                // item name
                TextView tv = v.findViewById(R.id.item_name);
                tv.setTag(ci);
                // A waypoint shows its own name in parentheses before its parent's name, for
                // example "(P1)My cache". Any other point is cast to GeoCache for its name color
                // and status, so it must be a GeoCache.
                if (ci.geoPoint instanceof Waypoint) {
                    tv.setText("(" + ci.geoPoint.name + ")" + ((Waypoint) ci.geoPoint).parentName);
                } else {
                    tv.setText(ci.geoPoint.name);
                    tv.setTextColor(((GeoCache) ci.geoPoint).getNameColor());
                    // Any status but active is drawn struck through; the flag is also cleared so
                    // recycled rows don't keep it.
                    if (ci.geoPoint.status != GeoCache.CS_ACTIVE)
                        tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        tv.setPaintFlags(tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                // image
                ImageView iv = v.findViewById(R.id.item_type);
                iv.setImageDrawable(ci.image);
                // distance [diff] <size> |terr|
                tv = v.findViewById(R.id.item_distance);
                tv.setText(FormatUtils.formatDistance(ci.distance));
                tv = v.findViewById(R.id.item_diff);
                // getDiff, getTerr and getSize return drawable resource ids; difficulty and
                // terrain appear as right-side drawables on their text views.
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, ci.geoPoint.getDiff(), 0);
                tv = v.findViewById(R.id.item_terr);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, ci.geoPoint.getTerr(), 0);
                iv = v.findViewById(R.id.item_size);
                iv.setImageDrawable(parentActivity.getResources().getDrawable(ci.geoPoint.getSize()));

                // In the dark theme, the whole list background is set to opaque black each time a
                // standard row is drawn.
                if (!PreferenceHelper.getInstance().isLightTheme()) arg2.setBackgroundColor(0xFF000000);
            }
            return v;
        }
    }
}
