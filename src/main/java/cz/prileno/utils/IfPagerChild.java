/*
 * Lets a pager page refresh its displayed fields on request.
 */
package cz.prileno.utils;

public interface IfPagerChild {
	void updateFields();
}
