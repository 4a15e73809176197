/*
 * Lets a fragment handle the back button for its host.
 */
package cz.prileno.utils;

public interface IfOnBackFragment {
	void onBackPressed();
}
