package cz.prileno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Stand-in for the ad-aware web view of the original app: a plain WebView that shows no ads. It is
 * inflated as the listing view of GcDetListing.
 */
public class AdWebView extends WebView {

	public AdWebView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this two-argument constructor, so it has to stay even though it only
	 * passes through.
	 */
	public AdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
