package cz.prileno.ui;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the ad-showing fragment base of the original app: a plain androidx Fragment that
 * shows no ads. FilterPagerHost and GcDetPagerHost extend it.
 */
public class AdFragment extends Fragment {

	/**
	 * The framework recreates fragments through a public no-argument constructor.
	 */
	public AdFragment() {
	}
}
