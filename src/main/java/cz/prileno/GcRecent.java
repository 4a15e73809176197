/*
 * Reuses the GcSearch screen in its recent-items mode: after the normal setup it sets showRecent
 * and asks the global data manager to reload.
 */
package cz.prileno;

import android.os.Bundle;

import cz.prileno.utils.GlobalDataManager;

public class GcRecent extends GcSearch {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.showRecent = true;
		GlobalDataManager.getInstance().setNeedReload(true);
	}
	
}
