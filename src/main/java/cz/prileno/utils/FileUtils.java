package cz.prileno.utils;

import android.media.MediaScannerConnection;
import android.os.StatFs;

import java.io.File;

/**
 * File helpers
 */
public class FileUtils {

	/**
	 * Passes a new or changed file to the media scanner, so that it is indexed and shows over MTP.
	 */
	public static void makeFileDiscoverable(String path) {
		// A null MIME type makes the scanner infer the type from the file extension, and the null
		// callback means nothing reports when the scan ends.
		MediaScannerConnection.scanFile(PreferenceHelper.getInstance().getContext(), new String[] { path }, null, null);
	}

	/**
	 * @return free bytes on the volume holding dir
	 */
	public static long getAvailableSpace(File dir) {
		return new StatFs(dir.getPath()).getAvailableBytes();
	}
}
