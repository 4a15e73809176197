package cz.prileno.ui;

import androidx.fragment.app.ListFragment;

/**
 * Stand-in for the ad-showing list fragment base of the original app: a plain androidx
 * ListFragment that shows no ads. GcSearch extends it.
 */
public class AdListFragment extends ListFragment {

	/**
	 * The framework recreates fragments through a public no-argument constructor.
	 */
	public AdListFragment() {
	}
}
