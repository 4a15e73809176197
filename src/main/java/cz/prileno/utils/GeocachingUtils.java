package cz.prileno.utils;

/**
 * Groundspeak reference codes (GC…, GL…, PR…) and numeric ids
 */
public class GeocachingUtils {

	private static final String BASE31 = "0123456789ABCDEFGHJKMNPQRTVWXYZ";

	/**
	 * @param code full reference code with its two-letter prefix
	 * @return numeric id
	 */
	public static long cacheCodeToCacheId(String code) {
		// substring(2) drops the two-letter prefix, so the code needs at least three characters;
		// "GC" alone leaves an empty string for base31Decode.
		return base31Decode(code.substring(2));
	}

	/**
	 * Code without prefix to id: up to four characters starting below 'G' are hex, the others
	 * base 31 less 411120 (the inverse of FormatUtils.getCacheCodeFromCacheID).
	 */
	public static long base31Decode(String s) {
		// Example: "1A2F" is read as hex and gives 6703.
		if (s.length() <= 4 && s.charAt(0) < 'G')
			return Long.parseLong(s, 16);
		long id = 0;
		for (int i = 0; i < s.length(); i++)
			id = id * 31 + BASE31.indexOf(s.charAt(i));
		return id - 411120;
	}

	/**
	 * @return code without prefix for the id
	 */
	public static String base31Encode(int id) {
		return FormatUtils.getCacheCodeFromCacheID(id).substring(2);
	}
}
