/*
 * Base for cache detail fragments: it applies the theme before creation and holds cache and code
 * fields for subclasses. setCurrentTab passes a tab index to a fragment implementing
 * IfSetTabFragment.
 */
package cz.prileno;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cz.prileno.data.GeoCache;
import cz.prileno.utils.IfSetTabFragment;
import cz.prileno.utils.ThemeSelector;

import java.util.List;

public class GcDetBase extends Fragment {

	protected GeoCache cache = null;
	protected String code = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		ThemeSelector.selectTheme(getActivity());
		super.onCreate(savedInstanceState);
	}

	protected void setCurrentTab(int tab) {
		// find the fragment that can switch tabs
		IfSetTabFragment mainFragment = null;
		List<Fragment> children = getFragmentManager().getFragments();
		// The last matching fragment in the manager's list wins; with none, the call does nothing.
		for (Fragment f : children)
			if (f instanceof IfSetTabFragment)
				mainFragment = (IfSetTabFragment) f;

		if (mainFragment != null)
			mainFragment.setCurrentTab(tab);
	}
}
