/*
 * Holds the remote service's endpoint addresses and request limits, plus calls that load account
 * data into GlobalDataManager. Most addresses share one base path; those ending in an access token
 * parameter need the encoded token appended. getApiLimits sends the stored token and stops when
 * the status check leaves a positive status code. Otherwise it stores the first entry of the full
 * and lite limit arrays. isBasicMember reads the member type held by the same manager.
 */
package cz.prileno.utils;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcLiveApi {

	public static final int CACHES_PER_PAGE = 15;
	public static final int SEARCH_LIMIT_COUNT = 60;
	public static final int SEARCH_LIMIT_IN_MIN = 1;

	private static final String baseURL = "https://api.groundspeak.com/LiveV6/Geocaching.svc/";

	public static final String OAUTH_URL = "https://www.geocaching.com/OAuth/mobileoauth.ashx";
	public static final String OAUTH_CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String OAUTH_CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	public static final String cacheLogsURL = baseURL + "GetGeocacheLogsByCacheCode?format=JSON";
	public static final String cacheStatusURL = baseURL + "GetGeocacheStatus?format=JSON";
	public static final String getUsersTrackablesURL = baseURL + "GetUsersTrackables?format=JSON";
	public static final String getTrackablesByTrackingNumberURL = baseURL + "GetTrackablesByTrackingNumber?format=JSON&trackableLogCount=10&AccessToken=";
	public static final String getTrackablesByTBCodeURL = baseURL + "GetTrackablesByTBCode?format=JSON&trackableLogCount=10&AccessToken=";
	public static final String createTrackableLogURL = baseURL + "CreateTrackableLog?format=JSON";
	public static final String getOwnedTrackablesURL = baseURL + "GetOwnedTrackables?format=JSON";
	public static final String sendLogURL = baseURL + "CreateFieldNoteAndPublish?format=JSON";
	public static final String uploadImageURL = baseURL + "UploadImageToGeocacheLog?format=JSON";
	public static final String nearestURL = baseURL + "SearchForGeocaches?format=JSON";
	public static final String getUserProfileURL = baseURL + "GetYourUserProfile?format=JSON";
	public static final String getApiLimitsURL = baseURL + "GetAPILimits?format=JSON&AccessToken=";
	public static final String getPocketQueryData = baseURL + "GetFullPocketQueryData?format=JSON&accessToken=";
	public static final String getMoreURL = baseURL + "GetMoreGeocaches?format=JSON";
	public static final String getPocketQueryList = baseURL + "GetPocketQueryList?format=JSON&accessToken=";

	public static void getMemberType() {
		GcLiveApiNew.getMemberType();
	}

	public static void getApiLimits() {
		// The stored access token is URL-encoded and appended to an address ending in
		// AccessToken=.
		JSONObject jsonObj = JSONFunctions.getJSONfromURL(
				getApiLimitsURL + URLEncoder.encode(PreferenceHelper.getInstance().getAccessToken()), null,
				"GET");

		JSONFunctions.checkJSONStatus(jsonObj);
		// A positive status code after checkJSONStatus returns early and keeps previously stored
		// limits.
		if (GlobalDataManager.getInstance().getStatusCode() > 0)
			return;

		// values not parsed before an error stay 0
		int remainingCaches = 0;
		int cacheLiteInMinutes = 0;
		int remainingCachesLite = 0;
		int liteInMinutes = 0;
    	try {
			// Only the first element of each array is read; a missing key or empty array jumps to
			// the catch.
			JSONObject jo = jsonObj.getJSONObject("Limits");

            JSONArray ja = jo.getJSONArray("CacheLimits");
            JSONObject jsonItem = ja.getJSONObject(0);
            remainingCaches = jsonItem.getInt("CacheLimit");
            cacheLiteInMinutes = jsonItem.getInt("InMinutes");

            ja = jo.getJSONArray("LiteCacheLimits");
            jsonItem = ja.getJSONObject(0);
            remainingCachesLite = jsonItem.getInt("CacheLimit");
            liteInMinutes = jsonItem.getInt("InMinutes");
		}
    	catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e);
		}
		// Limits are stored even after a parse error, so unread fields overwrite earlier values
		// with zeros.
		GlobalDataManager.getInstance().setCacheLimits(remainingCaches, cacheLiteInMinutes, remainingCachesLite, liteInMinutes);
	}

	public static boolean isBasicMember() {
		//true - basic member or unknown (null) / false - premium member
		String memberType = GlobalDataManager.getInstance().getMemberType();
		return memberType == null || memberType.equals("Basic");
	}
}
