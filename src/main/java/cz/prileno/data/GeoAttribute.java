/*
 * Translates geocache attribute identifiers into Android string resources used as tips.
 * attrIdToString turns a numeric id into a text code, and attrToNameRes turns such a code,
 * optionally carrying a -yes or -no suffix, into an R.string id, so the two can be chained from id
 * to code to resource. Both are stateless static lookups that test candidates one after another
 * and fall back to a default when nothing matches: an empty string from the first, a_tip_dummy
 * from the second.
 */
package cz.prileno.data;

import cz.prileno.R;

import java.util.Locale;

/**
 * Holds no state; both members are static functions of their argument alone.
 */
public class GeoAttribute {

	/**
	 * Convert string attribute to resource id
	 * 
	 * @param attrString
	 */
	public static int attrToNameRes(String attrString) {

		// The argument must be non-null, since toLowerCase is called on it directly. Lowercasing
		// with Locale.US keeps the result independent of the device locale, and it lets mixed-case
		// codes from attrIdToString, such as UV, AbandonedBuilding or touristOK, match the
		// all-lowercase literals below.
		attrString = attrString.toLowerCase(Locale.US);

		// strip off -yes / -no
		attrString = attrString.replaceAll("-yes|-no", "");

		// By this point every occurrence of -yes or -no has been removed, so dogs-yes and dogs-no
		// both arrive as dogs and map to the same tip; the resource names the attribute, not
		// whether it is present or absent. Matching is exact equality, tried in order until one
		// hits.
		if (attrString.equals("abandonedbuilding")) {
			return R.string.a_tip_abandonedbuilding;
		}
		if (attrString.equals("available")) {
			return R.string.a_tip_available;
		}
		if (attrString.equals("bicycles")) {
			return R.string.a_tip_bicycles;
		}
		if (attrString.equals("boat")) {
			return R.string.a_tip_boat;
		}
		if (attrString.equals("campfires")) {
			return R.string.a_tip_campfires;
		}
		if (attrString.equals("camping")) {
			return R.string.a_tip_camping;
		}
		if (attrString.equals("cliff")) {
			return R.string.a_tip_cliff;
		}
		if (attrString.equals("climbing")) {
			return R.string.a_tip_climbing;
		}
		if (attrString.equals("cow")) {
			return R.string.a_tip_cow;
		}
		if (attrString.equals("danger")) {
			return R.string.a_tip_danger;
		}
		if (attrString.equals("dangerousanimals")) {
			return R.string.a_tip_dangerousanimals;
		}
		if (attrString.equals("dogs")) {
			return R.string.a_tip_dogs;
		}
		if (attrString.equals("fee")) {
			return R.string.a_tip_fee;
		}
		if (attrString.equals("field_puzzle")) {
			return R.string.a_tip_field_puzzle;
		}
		if (attrString.equals("firstaid")) {
			return R.string.a_tip_firstaid;
		}
		if (attrString.equals("flashlight")) {
			return R.string.a_tip_flashlight;
		}
		if (attrString.equals("food")) {
			return R.string.a_tip_food;
		}
		if (attrString.equals("frontyard")) {
			return R.string.a_tip_frontyard;
		}
		if (attrString.equals("fuel")) {
			return R.string.a_tip_fuel;
		}
		if (attrString.equals("hike_long")) {
			return R.string.a_tip_hike_long;
		}
		if (attrString.equals("hike_med")) {
			return R.string.a_tip_hike_med;
		}
		if (attrString.equals("hike_short")) {
			return R.string.a_tip_hike_short;
		}
		if (attrString.equals("hiking")) {
			return R.string.a_tip_hiking;
		}
		if (attrString.equals("horses")) {
			return R.string.a_tip_horses;
		}
		if (attrString.equals("hunting")) {
			return R.string.a_tip_hunting;
		}
		if (attrString.equals("jeeps")) {
			return R.string.a_tip_jeeps;
		}
		if (attrString.equals("kids")) {
			return R.string.a_tip_kids;
		}
		if (attrString.equals("mine")) {
			return R.string.a_tip_mine;
		}
		if (attrString.equals("motorcycles")) {
			return R.string.a_tip_motorcycles;
		}
		if (attrString.equals("night")) {
			return R.string.a_tip_night;
		}
		if (attrString.equals("nightcache")) {
			return R.string.a_tip_nightcache;
		}
		if (attrString.equals("onehour")) {
			return R.string.a_tip_onehour;
		}
		if (attrString.equals("parking")) {
			return R.string.a_tip_parking;
		}
		if (attrString.equals("parkngrab")) {
			return R.string.a_tip_parkngrab;
		}
		if (attrString.equals("phone")) {
			return R.string.a_tip_phone;
		}
		if (attrString.equals("picnic")) {
			return R.string.a_tip_picnic;
		}
		if (attrString.equals("poisonoak")) {
			return R.string.a_tip_poisonoak;
		}
		if (attrString.equals("public")) {
			return R.string.a_tip_public;
		}
		if (attrString.equals("quads")) {
			return R.string.a_tip_quads;
		}
		if (attrString.equals("rappelling")) {
			return R.string.a_tip_rappelling;
		}
		if (attrString.equals("restrooms")) {
			return R.string.a_tip_restrooms;
		}
		if (attrString.equals("rv")) {
			return R.string.a_tip_rv;
		}
		if (attrString.equals("scenic")) {
			return R.string.a_tip_scenic;
		}
		if (attrString.equals("scuba")) {
			return R.string.a_tip_scuba;
		}
		if (attrString.equals("seasonal")) {
			return R.string.a_tip_seasonal;
		}
		if (attrString.equals("skiis")) {
			return R.string.a_tip_skiis;
		}
		if (attrString.equals("snowmobiles")) {
			return R.string.a_tip_snowmobiles;
		}
		if (attrString.equals("snowshoes")) {
			return R.string.a_tip_snowshoes;
		}
		if (attrString.equals("stealth")) {
			return R.string.a_tip_stealth;
		}
		// The code keeps its hyphen while the resource name drops it; since neither -yes nor -no
		// occurs inside s-tool, the earlier stripping leaves it intact.
		if (attrString.equals("s-tool")) {
			return R.string.a_tip_stool;
		}
		if (attrString.equals("stroller")) {
			return R.string.a_tip_stroller;
		}
		if (attrString.equals("swimming")) {
			return R.string.a_tip_swimming;
		}
		if (attrString.equals("teamwork")) {
			return R.string.a_tip_teamwork;
		}
		if (attrString.equals("thorn")) {
			return R.string.a_tip_thorn;
		}
		if (attrString.equals("ticks")) {
			return R.string.a_tip_ticks;
		}
		if (attrString.equals("touristok")) {
			return R.string.a_tip_touristok;
		}
		if (attrString.equals("treeclimbing")) {
			return R.string.a_tip_treeclimbing;
		}
		// Id 48 in attrIdToString spells this code in upper case; the lowercasing at the top of
		// the method is what makes the two meet.
		if (attrString.equals("uv")) {
			return R.string.a_tip_uv;
		}
		if (attrString.equals("wading")) {
			return R.string.a_tip_wading;
		}
		if (attrString.equals("water")) {
			return R.string.a_tip_water;
		}
		if (attrString.equals("wheelchair")) {
			return R.string.a_tip_wheelchair;
		}
		if (attrString.equals("winter")) {
			return R.string.a_tip_winter;
		}
		if (attrString.equals("wirelessbeacon")) {
			return R.string.a_tip_wirelessbeacon;
		}
		if (attrString.equals("geotour")) {
			return R.string.a_tip_geotour;
		}
		if (attrString.equals("bonuscache")) {
			return R.string.a_tip_bonuscache;
		}
		if (attrString.equals("powertrail")) {
			return R.string.a_tip_powertrail;
		}
		if (attrString.equals("challengecache")) {
			return R.string.a_tip_challengecache;
		}
		if (attrString.equals("hqsolutionchecker")) {
			return R.string.a_tip_hqsolutionchecker;
		}
		// Any code not listed resolves to this placeholder. That includes the empty string
		// attrIdToString gives for unknown ids and the codes cactus, landf and partnership it can
		// produce, so every non-null input yields a resource id.
		return R.string.a_tip_dummy;
	}

	/**
	 * Tests ids one at a time; ids with a code run from 1 to 72, with 68 absent. The returned
	 * spelling is not normalised. For example, 48 yields UV, and attrToNameRes lowercases that to
	 * uv and returns a_tip_uv.
	 */
	public static String attrIdToString(int attrId) {

		if (attrId == 1) {
			return "dogs";
		}
		if (attrId == 2) {
			return "fee";
		}
		if (attrId == 3) {
			return "rappelling";
		}
		if (attrId == 4) {
			return "boat";
		}
		if (attrId == 5) {
			return "scuba";
		}
		if (attrId == 6) {
			return "kids";
		}
		if (attrId == 7) {
			return "onehour";
		}
		if (attrId == 8) {
			return "scenic";
		}
		if (attrId == 9) {
			return "hiking";
		}
		if (attrId == 10) {
			return "climbing";
		}
		if (attrId == 11) {
			return "wading";
		}
		if (attrId == 12) {
			return "swimming";
		}
		if (attrId == 13) {
			return "available";
		}
		if (attrId == 14) {
			return "night";
		}
		if (attrId == 15) {
			return "winter";
		}
		if (attrId == 16) {
			// cactus, like landf (45) and partnership (61), has no branch in attrToNameRes, so
			// these ids end at a_tip_dummy there.
			return "cactus";
		}
		if (attrId == 17) {
			return "poisonoak";
		}
		if (attrId == 18) {
			return "dangerousanimals";
		}
		if (attrId == 19) {
			return "ticks";
		}
		if (attrId == 20) {
			return "mine";
		}
		if (attrId == 21) {
			return "cliff";
		}
		if (attrId == 22) {
			return "hunting";
		}
		if (attrId == 23) {
			return "danger";
		}
		if (attrId == 24) {
			return "wheelchair";
		}
		if (attrId == 25) {
			return "parking";
		}
		if (attrId == 26) {
			return "public";
		}
		if (attrId == 27) {
			return "water";
		}
		if (attrId == 28) {
			return "restrooms";
		}
		if (attrId == 29) {
			return "phone";
		}
		if (attrId == 30) {
			return "picnic";
		}
		if (attrId == 31) {
			return "camping";
		}
		if (attrId == 32) {
			return "bicycles";
		}
		if (attrId == 33) {
			return "motorcycles";
		}
		if (attrId == 34) {
			return "quads";
		}
		if (attrId == 35) {
			return "jeeps";
		}
		if (attrId == 36) {
			return "snowmobiles";
		}
		if (attrId == 37) {
			return "horses";
		}
		if (attrId == 38) {
			return "campfires";
		}
		if (attrId == 39) {
			return "thorn";
		}
		if (attrId == 40) {
			return "stealth";
		}
		if (attrId == 41) {
			return "stroller";
		}
		if (attrId == 42) {
			return "firstaid";
		}
		if (attrId == 43) {
			return "cow";
		}
		if (attrId == 44) {
			return "flashlight";
		}
		if (attrId == 45) {
			return "landf";
		}
		if (attrId == 46) {
			return "rv";
		}
		if (attrId == 47) {
			return "field_puzzle";
		}
		if (attrId == 48) {
			return "UV";
		}
		if (attrId == 49) {
			return "snowshoes";
		}
		if (attrId == 50) {
			return "skiis";
		}
		if (attrId == 51) {
			return "s-tool";
		}
		if (attrId == 52) {
			return "nightcache";
		}
		if (attrId == 53) {
			return "parkngrab";
		}
		if (attrId == 54) {
			// Mixed case, as with UV and touristOK; it equals abandonedbuilding only after
			// lowercasing.
			return "AbandonedBuilding";
		}
		if (attrId == 55) {
			return "hike_short";
		}
		if (attrId == 56) {
			return "hike_med";
		}
		if (attrId == 57) {
			return "hike_long";
		}
		if (attrId == 58) {
			return "fuel";
		}
		if (attrId == 59) {
			return "food";
		}
		if (attrId == 60) {
			return "wirelessbeacon";
		}
		if (attrId == 61) {
			return "partnership";
		}
		if (attrId == 62) {
			return "seasonal";
		}
		if (attrId == 63) {
			return "touristOK";
		}
		if (attrId == 64) {
			return "treeclimbing";
		}
		if (attrId == 65) {
			return "frontyard";
		}
		if (attrId == 66) {
			return "teamwork";
		}
		if (attrId == 67) {
			return "geotour";
		}
		// no attribute for id 68
		if (attrId == 69) {
			// Because 68 has no branch, an input of 68 falls past this test and all the others to
			// the empty-string default.
			return "bonuscache";
		}
		if (attrId == 70) {
			return "powertrail";
		}
		if (attrId == 71) {
			return "challengecache";
		}
		if (attrId == 72) {
			return "hqsolutionchecker";
		}

		// Reached for 0, negatives, 68 and anything above 72; attrToNameRes maps this to
		// a_tip_dummy.
		return "";
	}
}
