/*
 * A dialog lists saved quick-select map entries, each a pair of an identifier (first) and a
 * display label (second), read from PreferenceHelper. Tapping a row passes its identifier to the
 * result listener and closes the dialog. The add button appends the current map, dragging reorders
 * rows, and a row's remove icon deletes it; each change is saved back to PreferenceHelper at once.
 * The adapter wraps the same list object as items, so an edit through either one is seen by both.
 * A row is styled as active when its identifier equals the map description captured in onCreate.
 */
package cz.prileno.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import cz.prileno.R;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;

public class MapQuickSelect extends Dialog implements android.view.View.OnClickListener {
  private DragSortListView list;
  private Button btnAdd;
  private ArrayList<Pair<String, String>> items = null;
  private MapSettingsAdapter itemsAdapter;
  /**
   * The adapter's remove and insert edit the shared items list, so saving items afterwards stores
   * the new order.
   */
  private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
    @Override
    public void drop(int from, int to) {
      if (from != to) {
        Pair<String, String> item = itemsAdapter.getItem(from);
        itemsAdapter.remove(item);
        itemsAdapter.insert(item, to);
        PreferenceHelper.getInstance().setMapQuickSel(items);
      }
    }
  };
  /**
   * Set in onCreate; getView calls equals on it, so rows must not be bound before onCreate has
   * run.
   */
  private String currentMap = null;
  private final OnDialogResultListener resultListener;

  public MapQuickSelect(Context context, OnDialogResultListener listener) {
    super(context);
    resultListener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_quick_sel);
    setTitle(getContext().getString(R.string.qms_title));

    items = PreferenceHelper.getInstance().getMapQuickSel();
    list = findViewById(R.id.listView1);
    list.setDropListener(onDrop);
    list.setOnItemClickListener((parent, view, position, id) -> {
      Pair<String, String> item = items.get(position);
      if (resultListener != null)
        resultListener.onResult(item.first);
      dismiss();
    });
    itemsAdapter = new MapSettingsAdapter(getContext(), R.layout.map_quick_sel_item, items);
    list.setAdapter(itemsAdapter);
    btnAdd = findViewById(R.id.button1);
    btnAdd.setOnClickListener(this);

    // Taken with true, the same argument onClick uses for the stored identifier, so an entry added
    // for the current map matches it and is highlighted.
    currentMap = MapConfig.getInstance().getMapDescription(true);
  }

  @Override
  public void onClick(View v) {
    if (v == btnAdd) {
      // Passing true gives the identifier that rows are compared by, and passing false gives the
      // label shown in the row. Duplicates are not checked, so pressing add twice stores the same
      // map twice.
      String l1 = MapConfig.getInstance().getMapDescription(true);
      String l2 = MapConfig.getInstance().getMapDescription(false);
      items.add(new Pair<>(l1, l2));

      itemsAdapter.notifyDataSetChanged();
      PreferenceHelper.getInstance().setMapQuickSel(items);
    }
  }

  private class MapSettingsAdapter extends ArrayAdapter<Pair<String, String>> {
    private final Context context;
    private final ArrayList<Pair<String, String>> items;

    public MapSettingsAdapter(Context context, int textViewResourceId, ArrayList<Pair<String, String>> items) {
      super(context, textViewResourceId, items);
      this.context = context;
      this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View row = convertView;
      if (row == null) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = vi.inflate(R.layout.map_quick_sel_item, null);
      }

      Pair<String, String> item = items.get(position);

      TextView tv = row.findViewById(R.id.textView1);
      tv.setText(item.second);
      // Style 0 is used for inactive rows. For the active row, the theme attribute resolves to a
      // style id held in data; if resolving throws, the style stays 0.
      int style = 0;
      TypedValue quickMapSelActive = new TypedValue();
      if (currentMap.equals(item.first)) {
        try {
          getContext().getTheme().resolveAttribute(R.attr.quickMapSelActive, quickMapSelActive, true);
          style = quickMapSelActive.data;
        } catch (Exception e) {
        }
      }
      tv.setTextAppearance(getContext(), style);

      ImageView btnRem = row.findViewById(R.id.button1);
      // Removes by the position this row was bound with. notifyDataSetChanged rebinds the visible
      // rows, so their positions are refreshed.
      btnRem.setOnClickListener(v -> {
        items.remove(position);
        itemsAdapter.notifyDataSetChanged();
        PreferenceHelper.getInstance().setMapQuickSel(items);
      });

      return row;
    }
  }
}
