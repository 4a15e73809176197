/*
 * Shows the current cache's tags as category/value pairs and lets the user add or delete them. The
 * cache is taken from GlobalDataManager once in onCreate. Its tags list is the adapter's backing
 * list, so every change is made to that list and then announced with notifyDataSetChanged. New
 * tags come back from TagAddNew through onActivityResult and are saved to the database, and a row
 * tap asks for confirmation before removing the tag from the list and the database. A tag in the
 * "star" category also sets or clears the cache's marker.
 */
package cz.prileno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import cz.prileno.data.GeoCache;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.ThemeSelector;

import java.util.ArrayList;

public class GcDetTags extends ListFragment {

    /**
     * Request code that routes the TagAddNew result to the right branch of onActivityResult.
     */
    final private int TAG_ADD_NEW = 1;

    protected GeoCache cache = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeSelector.selectTheme(getActivity());
        super.onCreate(savedInstanceState);

        // Read only here, so the fragment keeps working on the cache that was current when it was
        // created.
        cache = GlobalDataManager.getInstance().getCurrentCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.gc_detail_tag_list, container, false);

        // With no tag list an empty one is created, so the adapter always exists for the later
        // notify casts and tag clicks.
        if (cache.tags == null) {
            cache.tags = new ArrayList<Pair<String, String>>();
        }
        // The adapter holds cache.tags itself, so adding to or removing from that list changes the
        // rows directly.
        setListAdapter(new TagListAdapter(getActivity(), R.layout.two_col_list_item, cache.tags));

        Button button_tag_add = (Button) result.findViewById(R.id.button1);
        button_tag_add.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), TagAddNew.class);
            // TagAddNew receives only the cache code, and the category and value come back as
            // result extras.
            intent.putExtra("code", cache.code);
            startActivityForResult(intent, TAG_ADD_NEW);
        });

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        ListView listView = this.getListView();

        // Installed on each resume; the tapped position selects the pair to delete.
        listView.setOnItemClickListener((adapter, v, position, id) -> {
            final Pair<String, String> item = cache.tags.get(position);
            new AlertDialog.Builder(GcDetTags.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(item.first + " : " + item.second).setMessage(R.string.tag_del_confirm).setPositiveButton(android.R.string.yes,
                    (dialog, whichButton) -> {
                // The pair leaves the in-memory list even when the database cannot be opened.
                cache.tags.remove(item);
                GgDbAdapter adapter1 = GgDbAdapter.getInstance();
                // The database delete and the star marker reset happen only when open returns
                // non-null.
                if (adapter1.open() != null) {
                    adapter1.deleteTag(cache.code, item.first, item.second);
                    adapter1.close();
                    // Deleting a star tag resets the cache's marker to 0.
                    if (item.first.equals("star"))
                        cache.marker = 0;
                }
                ((ArrayAdapter<?>) (GcDetTags.this.getListAdapter())).notifyDataSetChanged();
            }).setNegativeButton(android.R.string.no, null).show();
        });
    }

    // ---- Handle returning dialog result from add new tag
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAG_ADD_NEW:
                // On ADD NEW TAG dialog result process
                if (resultCode == Activity.RESULT_OK) {
                    // read the new tag
                    String category = data.getStringExtra("category");
                    String value = data.getStringExtra("value");
                    // store it to the database
                    GgDbAdapter dbHelper = GgDbAdapter.getInstance();
                    // Unlike the delete path, the result of open is not checked here before
                    // saving.
                    dbHelper.open();
                    dbHelper.saveTag(cache.code, category, value);
                    dbHelper.close();
                    // Push connected item to the list and update it
                    cache.tags.add(new Pair<String, String>(category, value));
                    ((ArrayAdapter<?>) (getListAdapter())).notifyDataSetChanged();
                    // A new star tag sets the marker from getMarkerColor applied to the tag's
                    // value.
                    if (category.equals("star"))
                        cache.marker = cache.getMarkerColor(value);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private class TagListAdapter extends ArrayAdapter<Pair<String, String>> {
        private ArrayList<Pair<String, String>> items;
        private final int resId;

        public TagListAdapter(Context context, int textViewResourceId, ArrayList<Pair<String, String>> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            // The single layout id is used both by the superclass and by getView to inflate rows.
            this.resId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = convertView;

            // A new row is inflated only when there is no recycled view to reuse.
            if (mView == null) {
                mView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
            }

            // The category goes in the first column and the value in the second.
            Pair<String, String> t = items.get((position));

            ((TextView) mView.findViewById(R.id.textView1)).setText(t.first);
            ((TextView) mView.findViewById(R.id.textView2)).setText(t.second);

            return mView;
        }
    }
}
