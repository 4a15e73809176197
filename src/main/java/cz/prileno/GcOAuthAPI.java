/*
 * Describes an OAuth 1.0a provider for ScribeJava as a lazily created singleton. The
 * request-token, authorization and access-token endpoints all resolve to the same fixed address,
 * and getAuthorizationBaseUrl returns null because getAuthorizationUrl is overridden directly.
 */
package cz.prileno;

import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.model.OAuth1RequestToken;

class GcOAuthAPI extends DefaultApi10a {
    private static final String AUTHORIZE_URL = "https://www.geocaching.com/OAuth/mobileoauth.ashx";

    protected GcOAuthAPI() {
    }

    private static class InstanceHolder {
        private static final GcOAuthAPI INSTANCE = new GcOAuthAPI();
    }

    public static GcOAuthAPI instance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getAuthorizationUrl(OAuth1RequestToken requestToken) {
        return String.format(AUTHORIZE_URL, requestToken.getToken());
    }

    @Override
    public String getAccessTokenEndpoint() {
        return "https://www.geocaching.com/OAuth/mobileoauth.ashx";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return null;
    }

    @Override
    public String getRequestTokenEndpoint() {
        return "https://www.geocaching.com/OAuth/mobileoauth.ashx";
    }


}
