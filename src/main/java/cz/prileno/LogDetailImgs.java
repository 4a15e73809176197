/*
 * Lists the images attached to the log being edited and lets the user add, edit or delete them.
 * The list is the same object as the shared log's images, so every change lands in the log
 * directly. Adding or editing opens LogImgDetail for a result. onActivityResult then appends the
 * returned image or replaces the one at oldIndex, depending on isNew. Tapping a row opens an icon
 * context menu whose info is the row position.
 */
package cz.prileno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import cz.prileno.data.GeoLogImage;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfPagerChild;
import cz.prileno.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import yuku.iconcontextmenu.IconContextMenu;

public class LogDetailImgs extends ListFragment implements IfPagerChild {

    /**
     * Aliases editLogLog.images, so add, set and remove edit the log itself; this is why
     * updateFields has nothing to copy.
     */
    private List<GeoLogImage> imgs;

    public static final int DIALOG_IMAGE = 1;

    private IconContextMenu iconContextMenu = null;

    /**
     * Position of the image sent to LogImgDetail for editing; read only when isNew is false.
     */
    private int oldIndex;
    private boolean isNew;

    private ListView lv;

    public LogDetailImgs() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.log_edit_imgs, container, false);

        // Restores which slot a pending LogImgDetail result belongs to when the fragment is
        // recreated; isNew defaults to true.
        if (savedInstanceState != null) {
            oldIndex = savedInstanceState.getInt("oldIndex", 0);
            isNew = savedInstanceState.getBoolean("isNew", true);
        }

        imgs = GlobalDataManager.getInstance().editLogLog.images;
        // A log without images gets a fresh list stored back into it, so later additions reach the
        // log; the cast holds because the list was just built as an ArrayList.
        if (imgs == null) {
            imgs = new ArrayList<>();
            GlobalDataManager.getInstance().editLogLog.images = (ArrayList<GeoLogImage>) imgs;
        }

        // Icon context menu
        iconContextMenu = new IconContextMenu(getActivity(), R.menu.logimgs_context_menu);
        iconContextMenu.setOnIconContextItemSelectedListener((item, info) -> {
            int id = item.getItemId();

            // The row position passed by setInfo in the onResume click listener.
            int pos = (Integer) info;

            if (id == R.id.img_edit) {
                // Recorded before launching so onActivityResult replaces this slot instead of
                // appending.
                isNew = false;
                oldIndex = pos;
                Intent i = new Intent(getActivity(), LogImgDetail.class);
                i.putExtra("path", imgs.get(pos).path);
                i.putExtra("description", imgs.get(pos).description);
                startActivityForResult(i, DIALOG_IMAGE);
            } else if (id == R.id.img_delete) {
                imgs.remove(pos);
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            }
        });


        Button b = view.findViewById(R.id.btn_add);
        b.setOnClickListener(v -> {
            // A free user who already has at least one image is sent to BuyPlus instead of the
            // editor.
            if (PreferenceHelper.getInstance().isFree() && imgs.size() > 0) {
                Intent intent = new Intent(getActivity(), BuyPlus.class);
                startActivity(intent);
            } else {
                isNew = true;
                Intent i = new Intent(getActivity(), LogImgDetail.class);
                startActivityForResult(i, DIALOG_IMAGE);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The click listener and a new adapter over imgs are set on every resume.
        lv = getListView();
        lv.setItemsCanFocus(false);
        lv.setOnItemClickListener((arg0, v, pos, id) -> {
            // show menu for editing
            iconContextMenu.setInfo(pos);
            iconContextMenu.show();
        });

        setListAdapter(new ImgListAdapter(getActivity(), R.layout.log_edit_imgs_item, imgs));
    }

    @Override
    public void updateFields() {
        // GUI to data before save - nothing to do here
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so a result arriving after recreation still targets the right slot.
        savedInstanceState.putInt("oldIndex", oldIndex);
        savedInstanceState.putBoolean("isNew", isNew);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == DIALOG_IMAGE) && (resultCode == Activity.RESULT_OK)) {
            // A new GeoLogImage replaces the old object rather than changing it in place.
            GeoLogImage gilTemp = new GeoLogImage();
            gilTemp.path = data.getStringExtra("path");
            gilTemp.description = data.getStringExtra("description");

            // Example: editing row 2 sets oldIndex 2, so the result goes through imgs.set(2, ...);
            // a new image is appended at the end.
            if (isNew)
                imgs.add(gilTemp);
            else
                imgs.set(oldIndex, gilTemp);

            BaseAdapter ba = (BaseAdapter) getListAdapter();
            // The adapter is null if the result arrives before onResume has set one; onResume then
            // builds a new adapter from the already updated list.
            if (ba != null)
                ba.notifyDataSetChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Row adapter over the same list; each row shows the description and a small decoded
     * thumbnail.
     */
    private class ImgListAdapter extends ArrayAdapter<GeoLogImage> {

        public List<GeoLogImage> imgs;
        private final int resId;

        public ImgListAdapter(Context context, int textViewResourceId, List<GeoLogImage> objects) {
            super(context, textViewResourceId, objects);
            imgs = objects;
            resId = textViewResourceId;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused; a row is inflated only when none is offered.
            if (v == null) {
                Activity a = getActivity();
                //noinspection ConstantConditions
                LayoutInflater vi = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resId, null);
            }

            GeoLogImage gli = imgs.get(index);

            TextView tv = v.findViewById(R.id.img_descr);
            tv.setText(gli.description);

            ImageView iv = v.findViewById(R.id.imageView1);

            // Decoded on the UI thread on every getView call; when decoding returns null the
            // ImageView is left as it was.
            Bitmap bm = gli.decodeFile(80);

            if (bm != null) {
                // Marks the bitmap with the default density so the ImageView scales it by the
                // screen density.
                bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                iv.setImageBitmap(bm);
            }

            return v;
        }
    }
}
