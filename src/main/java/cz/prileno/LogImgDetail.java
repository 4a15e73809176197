/*
 * Screen for choosing one image file and its description, returned to the caller as "path" and
 * "description" extras. It starts from optional extras when an existing image is edited and shows
 * a decoded preview. A new file comes either from the system image picker, whose URI is resolved
 * to a file path through MediaStore, or from a file dialog opened in the cache's attach folder. OK
 * returns RESULT_OK with both values; Cancel and Back return RESULT_CANCELED. The first flag
 * limits filling the description field to the initial setViewData call.
 */
package cz.prileno;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.prileno.data.GeoLog;
import cz.prileno.data.GeoLogImage;
import cz.prileno.ui.FileSelDlg;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.utils.ThemeSelector;
import cz.prileno.view.EditTextDel;

public class LogImgDetail extends Activity implements View.OnClickListener {

    /**
     * Working copy that is filled from the extras and the pickers and read back on OK.
     */
    private final GeoLogImage gli = new GeoLogImage();

    private EditTextDel edDescription;

    private ImageView iv;
    private Button btnOk, btnAtt, btnCancel, btnPhoto;

    /**
     * True only while onCreate runs, so a later image pick leaves the typed description alone.
     */
    private Boolean first = true;
    
    public static final int DIALOG_PICK_IMAGE = 1;
    /**
     * Request code for the storage permission; a tap that triggers the request opens no picker.
     */
    private static final int MY_PERMISSIONS_READ_IMG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeSelector.selectThemePopup(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_edit_img_det);

        first = true;

        iv = findViewById(R.id.imageView1);
        iv.setOnClickListener(this);
        edDescription = findViewById(R.id.editText2);
        btnAtt = findViewById(R.id.btn_att);
        btnAtt.setOnClickListener(this);
        btnPhoto = findViewById(R.id.btn_photo);
        btnPhoto.setOnClickListener(this);
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        Bundle b = getIntent().getExtras();
        // Extras exist only when an existing image is edited; for a new one, path and description
        // stay null.
        if (b != null) {
            gli.path = b.getString("path");
            gli.description = b.getString("description");

            setViewData(gli);
        }
        first = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case DIALOG_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    // Resolves the picked URI to a file path through the DATA column; if the
                    // cursor, its row or the column is missing, the previous path and preview
                    // stay.
                    Uri uri = intent.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    String imageFilePath = null;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            imageFilePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }

                    if (imageFilePath != null) {
                        gli.path = imageFilePath;
                        setViewData(gli);
                    }

                } else {
                    // Cancelling the picker also closes this screen with RESULT_CANCELED and drops
                    // any typed description.
                    setResult(RESULT_CANCELED);
                    finish();
                    super.onActivityResult(requestCode, resultCode, intent);
                }
                break;
            default: super.onActivityResult(requestCode, resultCode, intent);          
        }
    }

    @Override
    public void onClick(View v) {

        // Both the preview image and the photo button open the system picker, but only once the
        // permission check passes.
        if (v == iv || v == btnPhoto) {
            if (checkStoragePermission()) {
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, DIALOG_PICK_IMAGE);
            }
        }

        if (v == btnAtt) {
            // The log's id selects the attach folder in which the file dialog opens.
            GeoLog gl = GlobalDataManager.getInstance().editLogLog;
            FileSelDlg dlg = new FileSelDlg(this,
                    new OnDialogResultListener() {
                            @Override
                            public void onResult(String result) {
                                    // The dialog's result is used as the path directly, with no
                                    // MediaStore lookup.
                                    gli.path = result;
                                    setViewData(gli);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onResult(String result, int tag) {
                            }
                    }, FileSelDlg.MODE_OPEN, ".*", PreferenceHelper.getInstance().getCacheFolder(gl.id, "/attach"));
            dlg.show();
        }

        if (v == btnOk) {
            //get objects from input
            gli.description = edDescription.getText().toString();

            // Write to parent intent
            Intent i = new Intent();
            // The path is null if no image was ever chosen or passed in.
            i.putExtra("path", gli.path);
            i.putExtra("description", gli.description);
            setResult(RESULT_OK, i);
            finish();
        }

        if (v == btnCancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void setViewData(GeoLogImage gli) {
        // Decoded with 256 rather than the list's 80; when decoding returns null the old preview
        // stays.
        Bitmap bm = gli.decodeFile(256);
        if (bm != null) {
            bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            iv.setImageBitmap(bm);
        }

        // Only the call from onCreate fills the description; a later pick keeps what was typed.
        if (first)
            edDescription.setText(gli.description);
    }

    private boolean checkStoragePermission() {
        // The picker is launched only once read access to external storage has been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_READ_IMG);
            return false;
        } else {
            return true;
        }
    }
}
