/*
 * Static helpers that convert coordinates, distances, timestamps and identifiers between numbers
 * and display text. The coordinate formatters split decimal degrees into whole degrees and decimal
 * minutes. The Editable variants reshape text as it is typed into the same fixed degree-minute
 * layout. The two parsers turn such text back into signed decimal degrees, and the pair parser
 * fills missing parts from a current position. The remaining methods are independent one-step
 * conversions.
 */
package cz.prileno.utils;

import android.text.Editable;
import android.util.Pair;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FormatUtils {

	/**
	 * Day count for the zero instant; both date conversions add or subtract it.
	 */
	private static final double UnixStartDate = 25569.0;

	/**
	 * Treats the input as milliseconds: adds the local zone offset, then converts the total to
	 * days. With a zero offset, 86400000 gives 25569 + 1 = 25570.0.
	 */
	public static double UnixTimeToDateTime(double dSec) {
		double dRet = UnixStartDate;

		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();

		dSec = dSec + tz.getOffset((long) dSec);

		dRet += ((dSec / 1000.0) / (86400.0));
		return dRet;
	}

	/**
	 * Only the day arithmetic is reversed and no zone offset is removed, so 25570.0 gives
	 * 86400000.
	 */
	public static double DateTimeToUnixTime(double dDateTime) {
		return (dDateTime - UnixStartDate) * 86400.0 * 1000.0;
	}	

	/*
	 * Format coordinates as degrees and decimal minutes
	 */
	public static String formatCoords(double lat, double lon, boolean comma) {
		// Degrees are the truncated absolute value and minutes are the rest times 60, so 50.5
		// gives 50 and 30.0. The sign is written separately.
		double latMin = Math.abs(lat);
		int latDeg = (int) latMin;
		latMin = (latMin - latDeg) * 60;

		double lonMin = Math.abs(lon);
		int lonDeg = (int) lonMin;
		lonMin = (lonMin - lonDeg) * 60;

		char latHem, lonHem;
		if (lat < 0) {
			latHem = 'S';
		} else {
			latHem = 'N';
		}

		if (lon < 0) {
			lonHem = 'W';
		} else {
			lonHem = 'E';
		}

		// With comma off, 50.5 and -14.25 give "N 50°30.000 W 014°15.000".
		String str;
		// The comma flag drops hemisphere letters, so negative coordinates carry a minus sign
		// instead.
		if (comma)
			str = String.format(Locale.US, "%s%02d°%06.3f %s%03d°%06.3f", lat < 0 ? "-" : "", latDeg,
					latMin, lon < 0 ? "-" : "", lonDeg, lonMin);
		else
			str = String.format(Locale.US, "%c %02d°%06.3f %c %03d°%06.3f",
					latHem, latDeg, latMin, lonHem, lonDeg, lonMin);

		return str.replaceAll(",",".");
	}

	/*
	 * Format latitude as degrees and decimal minutes
	 */
	public static String formatLat(double lat) {
		double latMin = Math.abs(lat);
		int latDeg = (int) latMin;
		latMin = (latMin - latDeg) * 60;

		String str = String.format(Locale.US, "%02d°%06.3f", latDeg, latMin);

		return str.replaceAll(",", ".");
	}

	/*
	 * Format latitude as degrees and decimal minutes with hemisphere code
	 */
	public static String formatLatH(double lat) {
		double latMin = Math.abs(lat);
		int latDeg = (int) latMin;
		latMin = (latMin - latDeg) * 60;

		char latHem;
		if (lat < 0) {
			latHem = 'S';
		} else {
			latHem = 'N';
		}

		String str = String.format(Locale.US, "%s %02d°%06.3f", latHem, latDeg, latMin);

		return str.replaceAll(",", ".");
	}

	/*
	 * Format latitude as degrees and decimal minutes in editText
	 */
	public static void formatLat(Editable s) {
		// Existing separators are removed first so each call re-inserts them at fixed positions.
		// For example, 5012345 becomes 50°12.345, and anything past nine characters is cut off.
		String str = s.toString().replaceAll("[°,.]", "");
		if (str.length() >= 2)
			str = str.substring(0, 2) + "°" + str.substring(2);
		if (str.length() >= 5)
			str = str.substring(0, 5) + "." + str.substring(5);
		if (str.length() >= 9)
			str = str.substring(0, 9);
		s.clear();
		s.append(str);
	}

	/*
	 * Format longitude as degrees and decimal minutes
	 */
	public static String formatLon(double lon) {
		double lonMin = Math.abs(lon);
		int lonDeg = (int) lonMin;
		lonMin = (lonMin - lonDeg) * 60;

		String str = String.format(Locale.US, "%03d°%06.3f", lonDeg, lonMin);

		return str.replaceAll(",", ".");
	}

	/*
	 * Format longitude as degrees and decimal minutes with hemisphere code
	 */
	public static String formatLonH(double lon) {
		double lonMin = Math.abs(lon);
		int lonDeg = (int) lonMin;
		lonMin = (lonMin - lonDeg) * 60;

		char lonHem;
		if (lon < 0) {
			lonHem = 'W';
		} else {
			lonHem = 'E';
		}

		String str = String.format(Locale.US, "%s %03d°%06.3f", lonHem, lonDeg, lonMin);

		return str.replaceAll(",", ".");
	}

	/*
	 * Format longitude as degrees and decimal minutes in editText
	 */
	public static void formatLon(Editable s) {
		String str = s.toString();
		int posDeg = str.indexOf("°");
		// Fewer than three degree digits before the degree sign are padded with zeros so the fixed
		// positions still line up. For example, "14°5" becomes "014°5".
		if (posDeg > -1) {
			if (posDeg == 1)
				str = "00" + str;
			if (posDeg == 2)
				str = "0" + str;
		}
		str = str.replaceAll("[°,.]", "");
		if (str.length() >= 3)
			str = str.substring(0, 3) + "°" + str.substring(3);
		if (str.length() >= 6)
			str = str.substring(0, 6) + "." + str.substring(6);
		if (str.length() >= 10)
			str = str.substring(0, 10);
		s.clear();
		s.append(str);
	}

	/*
	 * Parse coordinate string in degrees and decimal minutes into one number
	 */
	public static double parseCoordinate(String str) {
		boolean neg = false;
		if (str.startsWith("N ") || str.startsWith("E ")) {
			str = str.substring(2);
		}
		if (str.startsWith("S ") || str.startsWith("W ")) {
			neg = true;
			str = str.substring(2);
		}

		int deg = 0;
		double min = 0.0;

		// With a degree sign, the part before it is degrees and the part after it is minutes, so
		// "S 50°30.0" gives -50.5. Without one, the first two characters are degrees, so "5030.5"
		// gives 50 + 30.5/60. Malformed numbers throw NumberFormatException.
		if (str.contains("°")) {
			String cs[] = str.split("°");
			if (!cs[0].equals(""))
				deg = Integer.parseInt(cs[0]);
			if (cs.length > 1)
				min = Double.parseDouble(cs[1]);
		} else if (str.length() > 2) {
			deg = Integer.parseInt(str.substring(0, 2));
			min = Double.parseDouble(str.substring(2));
		} else if (str.length() > 0) {
			deg = Integer.parseInt(str);
		}

		double dec = deg + min / 60;
		if (neg) {
			dec = -dec;
		}

		return dec;
	}

	/*
	 * Parse coordinates in various formats including a pair with free style
	 */
	public static Pair<Double, Double> parseCoordinates(String str, double crtLat, double crtLon) {
		// Signs start from the current position and are overridden by N, S, E or W letters in the
		// text; the last such letter seen wins.
		int sign1 = 1;
		if (crtLat < 0)
			sign1 = -1;
		int sign2 = 1;
		if (crtLon < 0)
			sign2 = -1;
		str = str.trim();
		StringBuilder sb = new StringBuilder();

		// A comma between two dotted numbers, as in "50.5,14.25", separates them. Anywhere else, a
		// comma is read below as a decimal point.
		Pattern p = Pattern.compile("\\..*,.*\\.");
		Matcher m = p.matcher(str);
		if (m.find()) {
			str = str.replace(',', ' ');
		}

		char pc = ' ';
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == 'N' || c == 'n')
				sign1 = 1;
			if (c == 'S' || c == 's')
				sign1 = -1;
			if (c == 'E' || c == 'e')
				sign2 = 1;
			if (c == 'W' || c == 'w')
				sign2 = -1;
			if (c == ',')
				c = '.';
			//non-number characters replace with single space
			if (!((c >= '0' && c <= '9') || c == '.'))
				c = ' ';
			// A space is kept only after a non-space, so runs of separators collapse and leading
			// ones vanish. For example, "N 50°30.000 E 014°15.000" becomes "50 30.000 014 15.000",
			// giving 50.5 and 14.25.
			if ((c != ' ') || !((pc == ' ') || (c != ' ')))
				sb.append(c);
			pc = c;
		}
		
		// Any token count other than four or two, or an unparseable token, returns null.
		String[] coords = sb.toString().split("\\s");
		double lat1, lat2, lon1, lon2;
		Double lat = 0.0, lon = 0.0;
		
		//coordinates - full DM
		if (coords.length == 4) {
			try {
				lat1 = Double.parseDouble(coords[0]);
				lat2 = Double.parseDouble(coords[1]);
				lon1 = Double.parseDouble(coords[2]);
				lon2 = Double.parseDouble(coords[3]);
			} catch (NumberFormatException e) {
				return null;
			}
			lat = sign1 * (lat1 + lat2/60);
			lon = sign2 * (lon1 + lon2/60);
		} else	if (coords.length == 2) {
			//only minutes given, degrees taken from current position
			try {
				lat1 = Double.parseDouble(coords[0]);
				lat2 = Double.parseDouble(coords[1]);
				//detect coordinates without '.' separator
				if (lat1 == (int)lat1) {
					// A whole-number token means thousandths of a minute added to the current
					// whole minute. At crtLat 50.5 that minute is 30, so "123" becomes 30.123.
					lat1 = (int)((crtLat - (int)crtLat) * 60) + lat1 / 1000;
				}
			} catch (NumberFormatException e) {
				return null;
			}
			if (lat2 == (int)lat2) {
				lat2 = (int)((crtLon - (int)crtLon) * 60) + lat2 / 1000;
			}
			lat = (int)crtLat + sign1 * lat1/60;
			lon = (int)crtLon + sign2 * lat2/60;
		} else return null;
			
		return new Pair<>(lat, lon);
	}

	/*
	 * Format distance
	 */
	public static String formatDistance(float dist) {
		// Input is in metres, and any units value other than metric goes imperial. The pattern is
		// chosen before scaling, so 1234 m prints "1.23 km".
		DecimalFormat df;
		if (PreferenceHelper.getInstance().getUnits().equals("metric")) {
			if (dist >= 100000)
				df = new DecimalFormat("#,##0");
			else if (dist >= 10000)
				df = new DecimalFormat("##0.0");
			else if (dist >= 1000)
				df = new DecimalFormat("0.00");
			else if (dist >= 100)
				df = new DecimalFormat("#,##0.0");
			else
				df = new DecimalFormat("##0.0");
			if (dist >= 1000) {
				dist = dist / 1000;
				return df.format(dist) + " km";
			} else {
				return df.format(dist) + " m";
			}
		} else {
			// Distances of one mile or more are shown in miles; anything shorter is shown in feet,
			// so 500 m (0.31 mi) prints as about 1640 ft.
			double imperialDistance = dist / 1000 / 1.609344;

			// distance in feet
			double realDistance = dist * 3.2808399;

			// cca 100 miles
			if (imperialDistance >= 100) {
				df = new DecimalFormat("#,##0");
			}
			// cca 10 miles
			else if (imperialDistance >= 10) {
				df = new DecimalFormat("##0.0");
			}
			// cca 1 miles
			else if (imperialDistance >= 1) {
				df = new DecimalFormat("0.00");
			}

			// convert from meters to feet, if distance is very close
			// cca 100 feets
			else if (realDistance >= 100) {
				df = new DecimalFormat("#,##0");
			}
			// cca 10 feets
			else {
				df = new DecimalFormat("##0.0");
			}
			if (imperialDistance >= 1)
				return df.format(imperialDistance) + " mi";
			else
				return df.format(realDistance) + " ft";
		}
	}

	/*
	 * Convert "null" string to null
	 */
	public static String nl(String s) {
		if (s == null)
			return s;
		if (s.equals("null"))
			return null;
		return s;
	}

	/*
	 * Parse string to double with error check
	 */
	public static double parseDouble(String s) {
		double rc = 0;
		if (s == null)
			return rc;
		try {
			rc = Double.parseDouble(s);
		} catch (NumberFormatException e) {
		}
		return rc;
	}

	/*
	 * Apply ROT13 on letters outside square brackets
	 */
	public static String rot13(String s) {
		StringBuilder sb = new StringBuilder();
		char c;
		int charCode;
		boolean data = false;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			charCode = (int) c;
			// Codes 91 and 93 are the brackets. The flag is set before and cleared after each one,
			// so the brackets stay unchanged. For example, "Abc [xyz] n" gives "Nop [xyz] a".
			if (charCode == 91)
				data = true;
			if (!data) {
				int base = 'a' <= c && c <= 'z' ? 'a' : 'A';
				if (c >= base && c <= base + 25) {
					c = (char) ((c - base + 13) % 26 + base);
				}
			}
			// text in [brackets] stays as it is
			sb.append(c);
			if (charCode == 93)
				data = false;
		}
		return sb.toString();
	}

	/*
	 * Generate geocache code from id
	 */
	public static String getCacheCodeFromCacheID(int cacheID) {
		StringBuilder sb = new StringBuilder();

		char[] alphabet;
		int modulus;

		// Ids up to 65535 are hexadecimal, so 65535 gives GCFFFF. Larger ids are shifted by 411120
		// into base 31, so 65536 becomes 476656, with digits 16,0,0,0, giving GCG000. Zero or
		// negative ids give only GC.
		if (cacheID <= 65535) {
			alphabet = "0123456789ABCDEF".toCharArray();
			modulus = 16;
		} else {
			alphabet = "0123456789ABCDEFGHJKMNPQRTVWXYZ".toCharArray();
			cacheID = cacheID + 411120;
			modulus = 31;
		}

		try {
			while (cacheID > 0) {
				sb.append(alphabet[cacheID % modulus]);
				cacheID = cacheID / modulus;
			}
		} catch (Exception e) {
			return null;
		}

		return "GC" + sb.reverse();
	}

	/*
	 * Create file name from arbitrary string
	 */
	public static String makeSaveFileName(String s) {
		// Accented letters survive as their base letters; any other non-alphanumeric character
		// becomes an underscore, so "Café č!" gives "Cafe_c_".
		StringBuilder sb = new StringBuilder(FormatUtils.removeDiacritics(s));
		char c;
		for (int i = 0; i < sb.length(); i++) {
			c = sb.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')))
				sb.setCharAt(i, '_');
		}
		return sb.toString();
	}

	/*
	 * Remove diacritics
	 */
	public static String removeDiacritics(String s) {
		return StringUtils.stripAccents(s);
	}

	/*
	 * Replace diacritics with underscore
	 */
	public static String replaceDiacritics(String s) {
		// Positions are compared by index, so each character changed by stripAccents becomes an
		// underscore: "čaj" gives "_aj".
		StringBuilder d = new StringBuilder(StringUtils.stripAccents(s));
		for (int i = 0; i < d.length(); i++) {
			if (s.charAt(i) != d.charAt(i)) {
				d.setCharAt(i, '_');
			}
		}
		return d.toString();
	}

	/*
	 * Escape special characters for XML
	 */
	public static String XMLEscape(String s) {
		// The ampersand goes first; otherwise the ampersands of &lt; and &gt; would be escaped
		// again.
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;");
	}

	/*
	 * Wrap string in a CDATA section
	 */
	public static String cData(String s) {
		if (s == null || s.length() == 0)
			return "";
		return "<![CDATA[" + s + "]]>";
	}
}
