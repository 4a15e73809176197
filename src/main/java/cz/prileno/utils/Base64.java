package cz.prileno.utils;

/**
 * Base64 encoding
 */
public class Base64 {

	/**
	 * @return standard Base64 without line breaks
	 */
	public static String encodeBytes(byte[] source) {
		// NO_WRAP leaves out the line breaks that DEFAULT adds every 76 characters.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
