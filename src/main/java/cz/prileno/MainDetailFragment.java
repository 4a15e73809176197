package cz.prileno;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.MainMenuContent;

/**
 * Screen of a menu id that has no fragment of its own (MainMenuContent.createFragment passes the id
 * as "item_id"). For the Import item it offers the GPX file import and the pocket query import;
 * for any other id it stays empty.
 */
public class MainDetailFragment extends Fragment {
	public static final String ARG_ITEM_ID = "item_id";

	public MainDetailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.main_detail_fragment, container, false);
		String id = getArguments() != null ? getArguments().getString(ARG_ITEM_ID) : null;
		if (MainMenuContent.FRG_IMP.equals(id)) {
			rootView.findViewById(R.id.btn_import_gpx).setOnClickListener(v -> open(MainMenuContent.FRG_IGP));
			rootView.findViewById(R.id.btn_import_pq).setOnClickListener(v -> open(MainMenuContent.FRG_IPQ));
		} else {
			rootView.findViewById(R.id.main_detail_import).setVisibility(View.GONE);
		}
		return rootView;
	}

	private void open(String id) {
		if (getActivity() instanceof IfReloadable) {
			((IfReloadable) getActivity()).setFragment(id, false);
		}
	}
}
