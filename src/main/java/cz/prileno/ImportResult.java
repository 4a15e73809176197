/*
 * Shows the status text held by GlobalDataManager, such as the import report, in a text view,
 * reading it once each time the view is created.
 */
package cz.prileno;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.prileno.utils.GlobalDataManager;

public class ImportResult extends Fragment {

    private TextView tv ;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.import_log, container, false);

        tv = (TextView) v.findViewById(R.id.textView2);
        // Lets long reports scroll inside the text view itself.
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setText(GlobalDataManager.getInstance().getStatusMessage());

        return v;
    }
}
