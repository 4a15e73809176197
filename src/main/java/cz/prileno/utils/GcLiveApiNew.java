/*
 * Builds request URLs for the Groundspeak v1 REST API and the geocaching.com OAuth endpoints, and
 * refreshes the signed-in user's profile and call limits. Both fetch methods stop when offline,
 * clear the global status when the stored access token is "[empty]", and otherwise load JSON
 * through JSONFunctions. They then push the parsed values into the GlobalDataManager singleton.
 * getMemberType also copies the nickname and user ID into PreferenceHelper.
 */
package cz.prileno.utils;

import android.util.Log;

import cz.prileno.data.User;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GcLiveApiNew {

    public static final String baseURL = "https://api.groundspeak.com/v1/";
    public static final String getUserProfileURL = baseURL + "users/me?fields=referenceCode,findCount,hideCount,username,membershipLevelId,geocacheLimits";
    public static final String getUserLimitsURL = baseURL + "users/me?fields=geocacheLimits";
    /**
     * This field is not final, but searchURL, cacheFullFieldList and the URLs built from them copy
     * its value once at class initialization, so reassigning it later does not change those
     * strings.
     */
    public static String cacheBasicFieldList = "referenceCode,name,difficulty,terrain,geocacheType,geocacheSize,status,location,postedCoordinates,ownerCode,ownerAlias,isPremiumOnly,";
    public static final String searchURL = baseURL + "geocaches/search?fields=" + cacheBasicFieldList + "&q=";
    /**
     * Strings with {referenceCode} or {geocacheCode} are templates, and the caller must substitute
     * the placeholder before sending the request.
     */
    public static final String getGeocacheStatusURL = baseURL + "geocaches/{referenceCode}?lite=true&fields=referenceCode,status";
    public static final int CACHES_PER_PAGE = 15;
    /**
     * This list starts from the basic list, so any field added there also appears in
     * getGeocacheURL and getPocketQueryDataURL.
     */
    public static String cacheFullFieldList = cacheBasicFieldList + ",placedDate,publishedDate,favoritePoints,userData,lastVisitedDate,shortDescription,longDescription,hints,attributes,containsHtml,additionalWaypoints,geocachelogs[loggedDate,geocacheLogType,owner[username],text,referenceCode],images";
    public static final String getGeocacheURL = baseURL + "geocaches/{referenceCode}?expand=geocachelogs:10,images:20&fields=" + cacheFullFieldList;
    public static final String getPocketQueryListURL = baseURL + "users/me/lists?fields=referenceCode,name,lastUpdatedDateUtc,count&types=pq";
    public static final String getPocketQueryDataURL = baseURL + "lists/{referenceCode}/geocaches?lite=false&expand=geocachelogs:10,images:20&fields=" + cacheFullFieldList;
    public static final String addLogImageURL = baseURL + "geocachelogs/{referenceCode}/images";
    public static String trackableFieldList = "referenceCode,name,owner[username,referenceCode],goal,description,currentGeocacheCode,currentGeocacheName,holder[username],iconUrl,trackablelogs[geocacheCode,geocacheName,loggedDate,trackableLogType,ownerCode,owner[username],text,referencecode]";
    public static final String getTrackableURL = baseURL + "trackables/{referenceCode}?expand=trackablelogs:10&fields=" + trackableFieldList;
    public static final String getOwnedTrackablesURL = baseURL + "trackables?type=3&expand=trackablelogs:10&fields=" + trackableFieldList;
    public static final String getUsersTrackablesURL = baseURL + "trackables?type=1&expand=trackablelogs:10&fields=" + trackableFieldList;
    public static final String getWatchlistURL = baseURL + "lists/{referenceCode}/geocaches?fields=referenceCode&take=50";
    public static final String createLogURL = baseURL + "geocachelogs";
    public static final String createDraftURL = baseURL + "logdrafts";
    public static final String addToWatchlistURL = baseURL + "lists/watch/geocaches";
    public static final String removeFromWatchlistURL = baseURL + "lists/watch/geocaches/{geocacheCode}";
    public static final String addToListURL = baseURL + "lists/{referenceCode}/geocaches";
    public static final String removeFromListURL = baseURL + "lists/{referenceCode}/geocaches/{geocacheCode}";
    public static final String getGeocacheLogsURL = baseURL + "geocaches/{referenceCode}/geocachelogs?fields=loggedDate,geocacheLogType,owner[username],text,referenceCode";
    public static final String createTrackableLogURL = baseURL + "trackablelogs";
    public static final String tokenUrl = "https://oauth.geocaching.com/token";
    public static final String authURL = "https://www.geocaching.com/oauth/authorize.aspx";
    public static final String OAUTH_CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String OAUTH_CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /**
     * Updates user member type, nickname and user ID
     */
    public static void getMemberType() {

        // The connectivity check comes first, so no token lookup or request happens while offline.
        if (!PreferenceHelper.getInstance().isOnline()) return;

        User user = new User();

        // "[empty]" marks a stored token as absent, so the global status is cleared instead of
        // making an unauthenticated call.
        if ("[empty]".equals(PreferenceHelper.getInstance().getAccessToken())) {
            GlobalDataManager.getInstance().clearStatus();
            return;
        }

        // A null result skips every update, including the user and the preferences.
        JSONObject jsono = JSONFunctions.getJSONfromURL(getUserProfileURL);
        if (jsono != null) {
            try {
                // A level outside 0 to 3 leaves memberType as the new User set it.
                switch (jsono.getInt("membershipLevelId")) {
                    case 0:
                        user.memberType = "Unknown";
                        break;
                    case 1:
                        user.memberType = "Basic";
                        break;
                    case 2:
                        user.memberType = "Charter";
                        break;
                    case 3:
                        user.memberType = "Premium";
                        break;
                }

                user.nickname = jsono.getString("username");
                // The first two characters of the reference code are dropped, and the rest is
                // decoded as base 31 and narrowed to int.
                user.userId = (int) GeocachingUtils.base31Decode(jsono.getString("referenceCode").substring(2));
                user.findCount = jsono.getInt("findCount");
                user.hideCount = jsono.getInt("hideCount");
                JSONObject limits = jsono.getJSONObject("geocacheLimits");
                // The remaining full and lite call counts are stored through setCacheUsed and
                // setLiteCacheUsed, and the seconds-to-live value through setCacheLimitMin.
                GlobalDataManager.getInstance().setCacheUsed(limits.getInt("fullCallsRemaining"));
                // optInt yields -1 when the seconds-to-live key is absent, so a profile without it
                // still reaches the lite-call line.
                GlobalDataManager.getInstance().setCacheLimitMin(limits.optInt("fullCallsSecondsToLive", -1));
                GlobalDataManager.getInstance().setLiteCacheUsed(limits.getInt("liteCallsRemaining"));

            } catch (JSONException e) {
                Log.e("log_tag", "Error parsing data " + e);
            }

            // This runs outside the try, so a JSONException partway through still publishes a
            // partly filled User with whatever fields were set before it.
            GlobalDataManager.getInstance().setUser(user);

            PreferenceHelper.getInstance().getNickname().length();
            PreferenceHelper.getInstance().setNickname(user.nickname);
            // The user ID is saved only when the nickname read back from preferences equals the
            // one just fetched.
            if (PreferenceHelper.getInstance().getNickname().equals(user.nickname)) {
                PreferenceHelper.getInstance().setUserId(Integer.toString(user.userId));
            }

        }
    }

    /**
     * Refreshes only the call counters, using a lighter request that asks for geocacheLimits alone
     * and leaves the user and preferences untouched.
     */
    public static void getUserLimits() {
        if (!PreferenceHelper.getInstance().isOnline()) return;

        if ("[empty]".equals(PreferenceHelper.getInstance().getAccessToken())) {
            GlobalDataManager.getInstance().clearStatus();
            return;
        }

        JSONObject jsono = JSONFunctions.getJSONfromURL(getUserLimitsURL);
        if (jsono != null) {
            try {

                JSONObject limits = jsono.getJSONObject("geocacheLimits");
                GlobalDataManager.getInstance().setCacheUsed(limits.getInt("fullCallsRemaining"));
                // Unlike getMemberType, getInt throws here when fullCallsSecondsToLive is missing.
                // The exception lands in the catch, and the lite-call count is then not updated.
                GlobalDataManager.getInstance().setCacheLimitMin(limits.getInt("fullCallsSecondsToLive"));
                GlobalDataManager.getInstance().setLiteCacheUsed(limits.getInt("liteCallsRemaining"));

            } catch (JSONException e) {
                Log.e("log_tag", "Error parsing data " + e);
            }

        }
    }

}
