/*
 * Lets a host switch to a fragment by key, with state or reload flag.
 */
package cz.prileno.utils;

public interface IfReloadable {
	void setFragment(String key, int state);
	void setFragment(String key, boolean reloadOnly);
}
