/*
 * Holds an image attached to a log. decodeFile loads the file at path reduced by a power-of-two
 * sample size, and base64Encode turns that bitmap into a Base64 JPEG string for upload.
 */
package cz.prileno.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cz.prileno.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * Geocache Log image
 */
public class GeoLogImage {
    public String path;
    public String description;

    public Bitmap decodeFile (int size) {

        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image dimensions.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(path), null, o);

            //Find the correct scale value. It should be the power of 2.
            int scale = 1;
            while(o.outWidth /scale /2>=size || o.outHeight /scale /2>=size) scale *=2;

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // For a 3000x2000 image and size 640: 1500 ≥ 640 gives 2, 750 ≥ 640 gives 4, then 375
            // and 500 are below, so scale 4 yields about 750x500.
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(path), null, o2);
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged and null is returned.
            Log.d("IMG", e.getMessage());
        }
        return null;
    }

    public String base64Encode (Bitmap bitmap) {
        if (bitmap==null) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses at JPEG quality 100; a null bitmap gives null, which sendNew reports as a
        // missing image.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] ba = baos.toByteArray();
        return Base64.encodeBytes(ba);
    }

}
