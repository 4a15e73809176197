/*
 * Checks whether Sygic and Waze are installed by looking up their package names, and opens either
 * app on a coordinate through a custom-scheme URI sent with ACTION_VIEW.
 */
package cz.prileno.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

/**
 * Navigation in Sygic and Waze
 */
public class ExtNavHelper {

	private static final String SYGIC_PACKAGE = "com.sygic.aura";
	private static final String WAZE_PACKAGE = "com.waze";

	/**
	 * @return 0 when Sygic is not installed, 1 when it is
	 */
	public static int getSygicMode(Context context) {
		return isInstalled(context, SYGIC_PACKAGE) ? 1 : 0;
	}

	public static boolean isWaze(Context context) {
		return isInstalled(context, WAZE_PACKAGE);
	}

	public static void startSygic(Context context, int mode, double lat, double lon) {
		// Sygic takes longitude first
		start(context, String.format(Locale.US, "com.sygic.aura://coordinate|%.6f|%.6f|drive", lon, lat));
	}

	public static void startWaze(Context context, double lat, double lon) {
		// Locale.US keeps the decimal point a dot; six decimals, so 50.1 becomes 50.100000.
		start(context, String.format(Locale.US, "waze://?ll=%.6f,%.6f&navigate=yes", lat, lon));
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void start(Context context, String uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (Exception e) {
			// Any failure to open the URI, such as no activity for the scheme, ends in this toast
			// instead of an exception.
			Toast.makeText(context, "Cannot start navigation app", Toast.LENGTH_SHORT).show();
		}
	}
}
