package cz.prileno.utils;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * User profile related actions
 */
public class GcProfile {

    /**
     * Opens profile in browser.
     *
     * @param fragment Android component fragment
     * @param nickname Nickname
     * @param userId   User ID
     */
    public static void open(Fragment fragment, String nickname, int userId) {
        try {
            String nickOrId;

            // A nonzero ID is preferred. Only ID 0 falls back to the nickname.
            if (userId != 0) {
                nickOrId = "id=" + userId;
            }
            else {
                // The nickname is URL-encoded so that spaces and reserved characters survive in
                // the query string.
                nickOrId = "u=" + URLEncoder.encode(nickname, "UTF-8");
            }

            // The action string is the same value as Intent.ACTION_VIEW, so the URL opens in
            // whichever app handles web links.
            fragment.startActivity(new Intent("android.intent.action.VIEW", Uri
                    .parse("http://www.geocaching.com/profile/?" + nickOrId)));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
    }

}
