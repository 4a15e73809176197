/*
 * Callback that receives the id of a chosen main menu item.
 */
package cz.prileno.utils;

public interface MainMenuCallback
{
	void onItemSelected(String id);
}
