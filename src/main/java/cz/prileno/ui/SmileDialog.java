/*
 * Shows an untitled dialog with a grid of emoticon buttons and reports the choice through the
 * OnDialogResultListener. Tapping a button passes that emoticon's bracketed text code to the
 * listener and dismisses the dialog. The cancel button passes an empty string and dismisses it
 * too. The inner adapter builds each button from two arrays indexed by the same grid position.
 */
package cz.prileno.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cz.prileno.R;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

public class SmileDialog extends Dialog {

    private final Context context;
    private final OnDialogResultListener resultListener;

    public SmileDialog(Context context, OnDialogResultListener resultListener) {
        super(context);
        this.context = context;
        this.resultListener = resultListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /* Request the dialog layout */
        setContentView(R.layout.smile_dlg);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(context));
        View btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            // The empty string is how the listener learns that nothing was chosen, so every code
            // in mSmileTxt must stay non-empty to be told apart from it.
            resultListener.onResult("");
            dismiss();
        });
    }

    /**
     * Supplies one square button per icon. It has no item objects, so getItem and getItemId return
     * placeholders and everything is looked up by position.
     */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;

        public ImageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // The grid size follows the icon array, and mSmileTxt is read at the same positions,
            // so both arrays must keep equal length and matching order.
            return mSmileIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Button btnSmile;
            if (convertView == null) {
                // Converts 48 dp to pixels with rounding: at density 2.0, 48 * 2.0 + 0.5 = 96.5,
                // truncated to 96 px for width and height. Only new buttons get size and padding;
                // recycled ones keep theirs.
                final float scale = PreferenceHelper.getInstance().getContext().getResources().getDisplayMetrics().density;
                int heightSpecified = (int) (48 * scale + 0.5);
                btnSmile = new Button(mContext);
                btnSmile.setLayoutParams(new AbsListView.LayoutParams(heightSpecified, heightSpecified));
                btnSmile.setPadding(16, 16, 16, 16);
            } else {
                btnSmile = (Button) convertView;
            }
            Drawable smileIcon =
                    PreferenceHelper.getInstance().getContext().getResources().getDrawable(mSmileIds[position]);
            btnSmile.setBackgroundDrawable(smileIcon);
            // Set on every bind, including for recycled buttons, so a click reports the code for
            // the position now shown, not the one the view was created for.
            btnSmile.setOnClickListener(v -> {
                resultListener.onResult(mSmileTxt[position]);
                dismiss();
            });
            return btnSmile;
        }

        /**
         * Icon i is drawn in grid cell i, and mSmileTxt[i] is the code returned when that cell is
         * tapped.
         */
        private final Integer[] mSmileIds =
                {
                        R.drawable.icon_smile, R.drawable.icon_smile_big, R.drawable.icon_smile_cool,
                        R.drawable.icon_smile_blush, R.drawable.icon_smile_tongue,
                        R.drawable.icon_smile_evil, R.drawable.icon_smile_wink,
                        R.drawable.icon_smile_clown, R.drawable.icon_smile_blackeye,
                        R.drawable.icon_smile_8ball, R.drawable.icon_smile_sad,
                        R.drawable.icon_smile_shy, R.drawable.icon_smile_shock,
                        R.drawable.icon_smile_angry, R.drawable.icon_smile_dead,
                        R.drawable.icon_smile_sleepy, R.drawable.icon_smile_kisses,
                        R.drawable.icon_smile_approve, R.drawable.icon_smile_dissapprove,
                        R.drawable.icon_smile_question
                };
        private final String[] mSmileTxt =
                {
                        "[:)]", "[:D]", "[8D]", "[:I]", "[:P]", "[}:)]", "[;)]",
                        "[:o)]", "[B)]", "[8]", "[:(]", "[8)]", "[:O]", "[:(!]", "[xx(]",
                        "[|)]", "[:X]", "[^]", "[V]", "[?]"
                };
    }
}
