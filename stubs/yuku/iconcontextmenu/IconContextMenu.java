/*
 * Stand-in for the third-party library yuku.iconcontextmenu, which no package registry serves.
 * Written from the app's calls alone (GcDetWpts, GcDetMap, GcDetMapNew, GcDetMyLog,
 * LogDetailImgs): a dialog listing the visible items of a menu resource with their icons; the
 * chosen item and the info object go to the listener.
 */
package yuku.iconcontextmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates the menu resource into a MenuBuilder at construction, so changes made through getMenu()
 * before show() take effect; show() lists only the items visible at that moment, each with its
 * title and its icon at the left, in an AlertDialog, and passes the chosen item and the object
 * last given to setInfo to the listener, if one is set.
 */
public class IconContextMenu {

    public interface IconContextItemSelectedListener {
        void onIconContextItemSelected(MenuItem item, Object info);
    }

    private final Context context;
    private final Menu menu;
    private Object info = null;
    private IconContextItemSelectedListener listener = null;

    public IconContextMenu(Context context, int menuId) {
        this.context = context;
        this.menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuId, menu);
    }

    public Menu getMenu() {
        return menu;
    }

    public void setInfo(Object info) {
        this.info = info;
    }

    public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        final List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                items.add(menu.getItem(i));
        final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                MenuItem item = getItem(position);
                tv.setText(item.getTitle());
                tv.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                tv.setCompoundDrawablePadding(padding);
                return tv;
            }
        };
        new AlertDialog.Builder(context).setAdapter(adapter, (dialog, which) -> {
            if (listener != null)
                listener.onIconContextItemSelected(items.get(which), info);
        }).show();
    }
}
