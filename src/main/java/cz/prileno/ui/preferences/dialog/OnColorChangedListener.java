/*
 * Callback that reports a picked color as an int.
 */
package cz.prileno.ui.preferences.dialog;

public interface OnColorChangedListener {
	void colorChanged(int color);
}
