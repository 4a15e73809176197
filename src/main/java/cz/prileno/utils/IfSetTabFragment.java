/*
 * Lets a fragment host select a tab by its index.
 */
package cz.prileno.utils;

public interface IfSetTabFragment {
	void setCurrentTab(int item);
}
