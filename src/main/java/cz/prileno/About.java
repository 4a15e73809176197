package cz.prileno;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.prileno.utils.PreferenceHelper;

/**
 * The About page of the main menu: the app's name and version.
 */
public class About extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.abo_about, container, false);
        ((TextView) v.findViewById(R.id.abo_version)).setText(getString(R.string.abo_version) + " "
                + PreferenceHelper.getInstance().getAppVersion());
        return v;
    }
}
