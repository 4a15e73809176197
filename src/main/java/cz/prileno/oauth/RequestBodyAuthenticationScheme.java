/*
 * Adds OAuth2 client credentials to a token request as body parameters rather than as a header,
 * and hands out one shared instance through a holder class that the JVM initialises on first use.
 */
package cz.prileno.oauth;

import com.github.scribejava.core.model.OAuthConstants;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.oauth2.clientauthentication.ClientAuthentication;

public class RequestBodyAuthenticationScheme implements ClientAuthentication
{
    public static RequestBodyAuthenticationScheme instance()
    {
        return InstanceHolder.INSTANCE;
    }

    protected RequestBodyAuthenticationScheme()
    {
    }
    @Override
    public void addClientAuthentication(OAuthRequest request, String apiKey, String apiSecret)
    {
        request.addParameter(OAuthConstants.CLIENT_ID, apiKey);
        // A null secret is left out, so the request then carries only the client id.
        if (apiSecret != null) {
            request.addParameter(OAuthConstants.CLIENT_SECRET, apiSecret);
        }

        // Every call also adds this fixed redirect URI, whatever flow uses it.
        request.addParameter(OAuthConstants.REDIRECT_URI, "x-gclive://oauth.callback/");

    }
 private static class InstanceHolder
    {
        private static final RequestBodyAuthenticationScheme INSTANCE = new RequestBodyAuthenticationScheme();

        private InstanceHolder()
        {
        }
    }
}
