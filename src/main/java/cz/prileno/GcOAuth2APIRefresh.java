/*
 * Same endpoints as GcOAuth2API, but client authentication is replaced with
 * RequestBodyAuthenticationScheme. It keeps its own holder, so instance() returns a
 * GcOAuth2APIRefresh and not the parent singleton.
 */
package cz.prileno;

import com.github.scribejava.core.oauth2.clientauthentication.ClientAuthentication;

import cz.prileno.oauth.RequestBodyAuthenticationScheme;

public class GcOAuth2APIRefresh extends GcOAuth2API {
    protected GcOAuth2APIRefresh() {
    }

	private static class InstanceHolder {
		private static final GcOAuth2APIRefresh INSTANCE = new GcOAuth2APIRefresh();
	}

	public static GcOAuth2APIRefresh instance() {
		return GcOAuth2APIRefresh.InstanceHolder.INSTANCE;
	}

	@Override
	public ClientAuthentication getClientAuthentication() {
		return RequestBodyAuthenticationScheme.instance();
	}
}
