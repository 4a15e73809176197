/*
 * Classifies geocache types, given either as free-form type names or as integer CT_ constants, for
 * display and filtering. Most methods test a type name with String.contains against a fixed
 * sequence of keywords and return on the first hit, so keyword order decides the answer when a
 * name contains more than one. The same keyword families recur across the icon, color, event,
 * physical and simple checks, and unmatched names get a per-method default. Index2Type and
 * Type2String cover the integer side, mapping a list position to a constant and a constant to a
 * name the keyword tests recognise.
 */
package cz.prileno.data;

import android.graphics.Color;

import cz.prileno.R;

public class GeoCacheType {

	/**
	 * Index2Type returns this for positions outside 0 to 9, and Type2String maps it to an empty
	 * string.
	 */
	public static final int CT_DUMMY = -1;
	public static final int CT_TRADITIONAL = 2;
	public static final int CT_MULTI = 3;
	public static final int CT_VIRTUAL = 4;
	public static final int CT_LETTERBOX = 5;
	public static final int CT_EVENT = 6;
	public static final int CT_WEBCAM = 11;
	public static final int CT_WHERIGO = 1858;
	public static final int CT_EARTH = 137;
	public static final int CT_LAB = 9998;
	public static final int CT_UNKNOWN = 8;

	public static final int CT_OTHER = 9999;

	/**
	 * Indicates whether the cache type is 'simple' - can be opened in the
	 * primary details screen
	 * 
	 * @param type
	 */
	public static boolean isSimple(String type) {

		// A null name counts as simple, as does any name matching no keyword; only names
		// containing Multi, Unknown, Letter or Wherigo, and not Traditional, return false.
		if (type == null) {
			return true;
		}

		if (type.contains("Traditional")) {
			return true;
		}
		if (type.contains("Multi")) {
			return false;
		}
		if (type.contains("Unknown")) {
			return false;
		}
		if (type.contains("Letter")) {
			return false; // hybrid
		}
		if (type.contains("Wherigo")) {
			return false;
		}
		if (type.contains("Event")) {
			return true;
		}
		if (type.contains("Trash")) {
			return true;
		}
		if (type.contains("GPS Adventures")) {
			return true;
		}
		if (type.contains("Earth")) {
			return true;
		}
		if (type.contains("Virtual")) {
			return true;
		}
		if (type.contains("Webcam")) {
			return true;
		}
		if (type.contains("Lab")) {
			return true;
		}

		return true;
	}

	/**
	 * Gets resource icon id from the type string
	 * 
	 * @param type
	 */
	public static int getIcon(String type) {
		// Passes solved as false, so an Unknown type gets the plain mystery icon.
		return getIcon(type, false);
	}

	public static int getIcon(String type, boolean solved) {

		if (type == null) {
			return R.drawable.ic_cache_myst;
		}

		if (type.contains("Traditional")) {
			return R.drawable.ic_cache_trad;
		}
		if (type.contains("Multi")) {
			return R.drawable.ic_cache_mult;
		}
		if (type.contains("Unknown")) {
			// Only this branch reads solved; for every other type the flag changes nothing.
			if (solved)
				return R.drawable.ic_cache_myst_solved;
			else
				return R.drawable.ic_cache_myst;
		}
		if (type.contains("Letter")) {
			return R.drawable.ic_cache_letter;
		}
		if (type.contains("Wherigo")) {
			return R.drawable.ic_cache_wig;
		}
		// Events are merged graphically with CITO:
		if (type.contains("Event")) {
			return R.drawable.ic_cache_event;
		}
		if (type.contains("Trash")) {
			return R.drawable.ic_cache_event;
		}
		if (type.contains("GPS Adventures")) {
			return R.drawable.ic_cache_event;
		}
		if (type.contains("Earth")) {
			return R.drawable.ic_cache_earth;
		}
		if (type.contains("Virtual")) {
			return R.drawable.ic_cache_virt;
		}
		if (type.contains("Webcam")) {
			return R.drawable.ic_cache_wcam;
		}
		if (type.contains("Lab")) {
			return R.drawable.ic_cache_lab;
		}

		// use Mystery if could not find a match
		return R.drawable.ic_cache_myst;
	}

	/**
	 * Gets one-lettter equivalent for the cache type name
	 * 
	 * @param typeStr
	 */
	public static char getOneLetterType(String typeStr) {

		// The name must be non-null, since contains is called on it directly. Cache In Trash Out
		// is tested before Event, so a name containing both phrases gets C rather than E.
		if (typeStr.contains("Cache In Trash Out")) {
			return 'C';
		}

		if (typeStr.contains("Lost and Found")) {
			return 'Y';
		}

		if (typeStr.contains("Event")) {
			return 'E';
		}

		if (typeStr.contains("Earth")) {
			return 'G';
		}

		if (typeStr.contains("Letterbox")) {
			return 'H'; // H = letterboxHybrid
		}

		if (typeStr.contains("Wherigo")) {
			return 'I'; // I = wherIgo
		}

		if (typeStr.contains("Locationless")) {
			return 'L'; // L = locationLess
		}

		if (typeStr.contains("Multi")) {
			return 'M';
		}

		if (typeStr.contains("Other")) {
			return 'O'; // O = other
		}

		if (typeStr.contains("Traditional")) {
			return 'T';
		}

		if (typeStr.contains("Unknown")) {
			return 'U';
		}

		if (typeStr.contains("Virtual")) {
			return 'V'; // V = virtual
		}

		// With the space, Webcam Cache matches, while a name ending in Webcam with nothing after
		// it falls through to the question mark.
		if (typeStr.contains("Webcam ")) { // note the trailing space
			return 'W'; // W = webcam
		}

		// Also reached by Lab Cache from Type2String, since Lab is not among the keywords here.
		return '?';

	}

	public static int getBigIcon(String type) {
		return getBigIcon(type, false);
	}

	/**
	 * Mirrors getIcon(type, solved) keyword for keyword, returning the 64 variant of each
	 * drawable; a type added to only one of the two gets the mystery fallback in the other.
	 */
	public static int getBigIcon(String type, boolean solved) {

		if (type == null) {
			return R.drawable.ic_cache64_myst;
		}

		if (type.contains("Traditional")) {
			return R.drawable.ic_cache64_trad;
		}
		if (type.contains("Multi")) {
			return R.drawable.ic_cache64_mult;
		}
		if (type.contains("Unknown")) {
			if (solved)
				return R.drawable.ic_cache64_myst_solved;
			else
				return R.drawable.ic_cache64_myst;
		}
		if (type.contains("Letter")) {
			return R.drawable.ic_cache64_letter;
		}
		if (type.contains("Wherigo")) {
			return R.drawable.ic_cache64_wig;
		}
		// Events are merged graphically with CITO:
		if (type.contains("Event")) {
			return R.drawable.ic_cache64_event;
		}
		if (type.contains("Trash")) {
			return R.drawable.ic_cache64_event;
		}
		if (type.contains("GPS Adventures")) {
			return R.drawable.ic_cache64_event;
		}
		if (type.contains("Earth")) {
			return R.drawable.ic_cache64_earth;
		}
		if (type.contains("Virtual")) {
			return R.drawable.ic_cache64_virt;
		}
		if (type.contains("Webcam")) {
			return R.drawable.ic_cache64_wcam;
		}
		if (type.contains("Lab")) {
			return R.drawable.ic_cache64_lab;
		}

		// use Mystery if could not find a match
		return R.drawable.ic_cache64_myst;
	}

	/**
	 * Gets color based on the cache type
	 * @param typeStr
	 */
	public static int getTypeColor(String typeStr) {

		if (typeStr == null) {
			return Color.BLUE;  // If invalid type provided
		}

		if (typeStr.contains("Traditional")) {
			return Color.rgb(128, 175, 100);
		}

		if (typeStr.contains("Multi")) {
			return Color.rgb(252, 222, 25);
		}

		// Unknown, Wherigo and Letter share one blue, and the next branch gives Event, Trash and
		// GPS Adventures one red, matching the shared event icon in getIcon.
		if (typeStr.contains("Unknown") || typeStr.contains("Wherigo") || typeStr.contains("Letter")) {
			return Color.rgb(0, 47, 193);
		}

		if (typeStr.contains("Event") || typeStr.contains("Trash")
				|| typeStr.contains("GPS Adventures")) {
			return Color.rgb(150, 0, 0);
		}

		if (typeStr.contains("Earth") || typeStr.contains("Virtual")
				|| typeStr.contains("Webcam")) {
			return Color.rgb(242, 242, 242);  // Quasi-White
		}

		if (typeStr.contains("Lab")) {
			return Color.rgb(169, 255, 240);
		}

		// Unmatched names get the same Color.BLUE as a null name.
		return Color.BLUE;

	}

	/**
	 * Uses the same three keywords as the event icon group in getIcon; null counts as not an
	 * event.
	 */
	public static boolean isEvent(String type) {
		if (type == null) {
			return false;
		}

		if (type.contains("Event")) {
			return true;
		}
		if (type.contains("Trash")) {
			return true;
		}
		if (type.contains("GPS Adventures")) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the cache contains physical cache
	 * 
	 * @param type
	 */
	public static boolean isPhysical(String type) {

		if (type == null) {
			return false; // cache type unknown
		}

		// Only a name containing Traditional returns true; null, every other keyword and an
		// unmatched name all return false.
		if (type.contains("Traditional")) {
			return true;
		}
		if (type.contains("Multi")) {
			return false;
		}
		if (type.contains("Unknown")) {
			return false;
		}
		if (type.contains("Letter")) {
			return false; // hybrid
		}
		if (type.contains("Wherigo")) {
			return false;
		}
		if (type.contains("Event")) {
			return false;
		}
		if (type.contains("Trash")) {
			return false;
		}
		if (type.contains("GPS Adventures")) {
			return false;
		}
		if (type.contains("Earth")) {
			return false;
		}
		if (type.contains("Virtual")) {
			return false;
		}
		if (type.contains("Webcam")) {
			return false;
		}
		if (type.contains("Lab")) {
			return false;
		}

		return false;
	}

	/**
	 * Turns a position in a list of ten types into a CT_ constant: 0 gives CT_TRADITIONAL, 2 gives
	 * CT_UNKNOWN, 9 gives CT_LAB. The positions do not follow the numeric order of the constants.
	 */
	public static int Index2Type(int ind) {

		switch (ind) {
		case 0:
			return CT_TRADITIONAL;
		case 1:
			return CT_MULTI;
		case 2:
			return CT_UNKNOWN;
		case 3:
			return CT_EARTH;
		case 4:
			return CT_WHERIGO;
		case 5:
			return CT_WEBCAM;
		case 6:
			return CT_LETTERBOX;
		case 7:
			return CT_EVENT;
		case 8:
			return CT_VIRTUAL;
		case 9:
			return CT_LAB;

		default:
			return CT_DUMMY;
		}

	}

	/**
	 * Produces names the keyword tests accept; for example, CT_EARTH gives Earthcache, which
	 * contains Earth, so getIcon returns ic_cache_earth.
	 */
	public static String Type2String(int type) {
		switch (type) {
		case CT_TRADITIONAL:
			return "Traditional Cache";
		case CT_UNKNOWN:
			return "Unknown Cache";
		case CT_EARTH:
			return "Earthcache";
		case CT_WHERIGO:
			return "Wherigo Cache";
		case CT_WEBCAM:
			return "Webcam Cache";
		case CT_LETTERBOX:
			return "Letterbox Hybrid";
		case CT_EVENT:
			return "Event Cache";
		case CT_VIRTUAL:
			return "Virtual Cache";
		case CT_LAB:
			return "Lab Cache";
		case CT_MULTI:
			return "Multi-cache";

		default:
			// CT_DUMMY, CT_OTHER and any other value give an empty string, which the name-based
			// methods treat as unmatched: getIcon returns the mystery icon and getOneLetterType
			// returns a question mark.
			return "";
		}
	}
}
