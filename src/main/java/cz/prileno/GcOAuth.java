/*
 * Runs the OAuth 2.0 authorization-code sign-in with PKCE through ScribeJava and stores the
 * resulting tokens in the default shared preferences. When launched without intent data, onCreate
 * builds the service and a PKCE-enabled authorization URL builder, and a background task opens
 * that URL in a viewer and finishes the activity. When the activity is relaunched with the
 * CALLBACK redirect, onResume takes the "code" query parameter and RetrieveAccessToken exchanges
 * it with the PKCE verifier. The service and builder live in static fields so that they survive
 * from the first launch to the callback launch, and on success the tokens are saved and
 * MainActivity is opened.
 */
package cz.prileno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.AccessTokenRequestParams;
import com.github.scribejava.core.oauth.AuthorizationUrlBuilder;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;

import cz.prileno.utils.ThemeSelector;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class GcOAuth extends Activity {

    /**
     * Redirect URI given to the service; onResume recognises a returning authorization only when
     * the intent data contains this string.
     */
    public static final String CALLBACK = "x-gclive://oauth.callback/";
    public static final String USER_TOKEN = "user_token";
    public static final String USER_SECRET = "user_secret";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String TOKEN_EXP = "token_exp";
    private static final OAuth10aService service = null;
    /**
     * Set in onCreate on the first launch and read by RetrieveAccessToken on the callback launch;
     * it is cleared after a successful exchange.
     */
    private static OAuth20Service service2 = null;
    private static OAuth1RequestToken requestToken;
    /**
     * Holds the PKCE verifier whose challenge went into the authorization URL, and the token
     * exchange must send that same verifier.
     */
    private static AuthorizationUrlBuilder authorizationUrlBuilder;

    public GcOAuth() {
    }

    /**
     * Static so callers with only a Context can store or clear the OAuth 2.0 tokens; a null token
     * removes all three keys instead of writing them.
     */
    public static void saveAuthInformation2(OAuth2AccessToken token, Context context) {
        // Save access token, refresh token and expiry time
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        if (token == null) {
            editor.remove(ACCESS_TOKEN);
            editor.remove(REFRESH_TOKEN);
            editor.remove(TOKEN_EXP);
        } else {
            editor.putString(ACCESS_TOKEN, token.getAccessToken());
            editor.putString(REFRESH_TOKEN, token.getRefreshToken());
            // Stores an absolute expiry time in epoch milliseconds: expiresIn of 3600 seconds
            // becomes now plus 3,600,000 ms.
            editor.putLong(TOKEN_EXP, token.getExpiresIn() * 1000 + (new Date()).getTime());
        }
        // commit() writes synchronously, so the new tokens are persisted before this method
        // returns.
        editor.commit();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it takes effect before any views are
        // created.
        ThemeSelector.selectTheme(this);
        super.onCreate(savedInstanceState);
        boolean error = false;
        try {
            // The "expired" extra decides whether the message in textView1 is shown; if reading it
            // throws, the message stays hidden.
            error = getIntent().getBooleanExtra("expired", false);
        } catch (Exception e) {
        }
        setContentView(R.layout.oa_login);
        if (!error) {
            findViewById(R.id.textView1).setVisibility(View.GONE);
        }
        Uri uri = getIntent().getData();

        // No intent data means this is the initial launch rather than the redirect, so a new
        // authorization round is started here.
        if (uri == null) {
            service2 = new ServiceBuilder("YOUR_CLIENT_ID")
                    .apiSecret("YOUR_CLIENT_SECRET")
                    .callback(CALLBACK).defaultScope("*").build(GcOAuth2API.instance());

            authorizationUrlBuilder = service2.createAuthorizationUrlBuilder();
            // Generates the PKCE verifier and challenge; the challenge goes into the URL built
            // later and the verifier is read back during the token exchange.
            authorizationUrlBuilder.initPKCE();
            new GcOAuth.RetrieveRequestToken().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Uri uri = getIntent().getData();

        // Only a redirect to CALLBACK triggers the exchange; the code is passed to the task as its
        // single parameter.
        if (uri != null && uri.toString().contains(CALLBACK)) {
            String[] params = new String[1];
            params[0] = uri.getQueryParameter("code");
            new GcOAuth.RetrieveAccessToken().execute(params);
        }
    }

    /**
     * Stores or clears the OAuth 1.0a token and secret independently, so a null value removes its
     * own key and leaves the other untouched.
     */
    public void saveAuthInformation(String token, String secret) {
        // Save both OAuth token and secret
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        if (token == null) {
            editor.remove(USER_TOKEN);
        } else {
            editor.putString(USER_TOKEN, token);
        }
        if (secret == null) {
            editor.remove(USER_SECRET);
        } else {
            editor.putString(USER_SECRET, secret);
        }
        editor.commit();
    }

    /**
     * Convenience overload that uses this activity as the Context.
     */
    public void saveAuthInformation2(OAuth2AccessToken token) {
        saveAuthInformation2(token, this);
    }

    /**
     * Opens the authorization page on a worker thread and closes this activity, leaving the
     * browser to return through CALLBACK.
     */
    private class RetrieveRequestToken extends AsyncTask<Void, Void, Void> {

        public RetrieveRequestToken() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            String authUrl = authorizationUrlBuilder.build();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
            startActivity(intent);
            finish();
            return null;
        }


    }

    /**
     * Exchanges the authorization code for an OAuth 2.0 token on a worker thread, then saves the
     * token and moves on to MainActivity on the UI thread.
     */
    private class RetrieveAccessToken extends AsyncTask<String, Void, Boolean> {
        private OAuth1AccessToken accessToken;
        private OAuth2AccessToken accessToken2;
        private String oauth_verifier;

        public RetrieveAccessToken() {
        }


        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            oauth_verifier = params[0];

            // The statics are copied to locals so the null check and the later use see the same
            // objects; if either is missing, no exchange is attempted and the result is false.
            final OAuth20Service svc = service2;
            final AuthorizationUrlBuilder builder = authorizationUrlBuilder;
            if (svc == null || builder == null) {
                return false;
            }
            try {
                // The verifier must be the one created by initPKCE for the URL the user
                // authorized, otherwise the server rejects the code.
                String pkceCode = builder.getPkce().getCodeVerifier();
                final AccessTokenRequestParams otherParams = AccessTokenRequestParams.create(oauth_verifier)
                        .pkceCodeVerifier(pkceCode);
                accessToken2 = svc.getAccessToken(otherParams);
                // The result is true only when the exchange returned a token.
                result = accessToken2 != null;
            } catch (IOException | ExecutionException | InterruptedException e) {
                // A network or task failure leaves result false, so onPostExecute does nothing and
                // the login screen stays open.
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure nothing is saved and the activity is not finished.
            if (success) {
                saveAuthInformation2(accessToken2);
                // Dropping the service means a later sign-in starts over from onCreate with a new
                // service and builder.
                service2 = null;
                accessToken2 = null;
                Intent intent = new Intent(GcOAuth.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
