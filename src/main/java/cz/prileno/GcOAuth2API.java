/*
 * Describes the OAuth 2.0 endpoints for ScribeJava as a lazily created singleton. Both endpoint
 * URLs are looked up through PreferenceHelper each time the library asks for them, and the client
 * credentials are sent with HTTP Basic authentication.
 */
package cz.prileno;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.oauth2.clientauthentication.ClientAuthentication;
import com.github.scribejava.core.oauth2.clientauthentication.HttpBasicAuthenticationScheme;

import cz.prileno.utils.GcLiveApiNew;
import cz.prileno.utils.PreferenceHelper;

public class GcOAuth2API extends DefaultApi20 {
	protected GcOAuth2API() {
	}

	/**
	 * The holder class is initialized on the first call to instance(), which gives lazy,
	 * thread-safe creation of the single instance.
	 */
	private static class InstanceHolder {
		private static final GcOAuth2API INSTANCE = new GcOAuth2API();
	}

	public static GcOAuth2API instance() {
		return InstanceHolder.INSTANCE;
	}

	@Override
	public ClientAuthentication getClientAuthentication() {
		return HttpBasicAuthenticationScheme.instance();
	}

	@Override
	public String getAccessTokenEndpoint() {
		return PreferenceHelper.getInstance().getLiveUrl(GcLiveApiNew.tokenUrl);
	}

	@Override
	protected String getAuthorizationBaseUrl() {
		return PreferenceHelper.getInstance().getLiveUrl(GcLiveApiNew.authURL);
	}
}
