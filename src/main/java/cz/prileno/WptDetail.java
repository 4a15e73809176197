/*
 * Shows one waypoint's fields for editing and writes the edits back to the shared current
 * waypoint. The waypoint comes from GlobalDataManager.currentWpt. populateFields copies it into
 * the widgets on resume and when the page becomes visible, and updateFields copies the widgets
 * back on pause and when the page is hidden. Both do nothing until onCreateView has built the
 * views. Coordinates are kept signed on the waypoint: the text fields are parsed and then negated
 * when the matching hemisphere toggle is off. Text watchers keep a live digit sum of both
 * coordinate fields and mark an empty or non-unique prefix.
 */
package cz.prileno;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GgDate;
import cz.prileno.data.Waypoint;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfPagerChild;
import cz.prileno.view.EditCoord;

/**
 * Detailed information about a single waypoint.
 */
public class WptDetail extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, IfPagerChild {

    final private boolean isNew = true;
    /**
     * One watcher instance is attached to both coordinate fields, so an edit in either one
     * refreshes the same sum.
     */
    private final UpdateDigitSum updateDigitSum = new UpdateDigitSum();
    private EditCoord lat;
    private EditCoord lon;
    private EditText prefix;
    private EditText name;
    private EditText shortDescr;
    private EditText cmt;
    private ImageButton pasteButton;
    private ImageButton copyButton;
    private TextView lastUpd;
    private Spinner spnWptType;
    private TextView digitSum;

    private ToggleButton latNS;
    private ToggleButton lonWE;

    private TextView obsolete;
    private CheckBox visited;
    private CheckBox doNotOverwrite;
    private TabHost tabHost;

    /**
     * Read from the current cache in onCreateView, then replaced in onResume by the ad-hoc set
     * when the isAdHoc argument is true; used for the prefix uniqueness check and the obsolete
     * label.
     */
    private GeoCache cache = null;
    private Waypoint wpt = null;

    /**
     * Guards populateFields and updateFields, because setUserVisibleHint can be called before the
     * views exist.
     */
    private boolean viewCreated = false;
    /**
     * First word of the type the name was last filled from; a name still equal to it counts as
     * untouched and is replaced when the type changes.
     */
    private String autoName = "";

    /**
     * Result of the last clipboard parse; null when the clipboard text did not parse as
     * coordinates.
     */
    private Pair<Double, Double> pasteCoord = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        cache = GlobalDataManager.getInstance().getCurrentCache();
        View v = inflater.inflate(R.layout.wpt_detail, container, false);

        spnWptType = (Spinner) v.findViewById(R.id.spWptType);
        spnWptType.setOnItemSelectedListener(this);

        latNS = (ToggleButton) v.findViewById(R.id.toggleNS);
        lonWE = (ToggleButton) v.findViewById(R.id.toggleWE);
        digitSum = (TextView) v.findViewById(R.id.text_sum);

        pasteButton = (ImageButton) v.findViewById(R.id.btn_paste);
        // Commits the typed coordinates to the waypoint first, so the clipboard parse gets the
        // values as currently shown in its two extra arguments.
        pasteButton.setOnClickListener(v1 -> {
            wpt.setLat(FormatUtils.parseCoordinate(lat.getText().toString()));
            if (!latNS.isChecked()) {
                wpt.setLat(-wpt.getLat());
            }

            wpt.setLon(FormatUtils.parseCoordinate(lon.getText().toString()));
            if (!lonWE.isChecked()) {
                wpt.setLon(-wpt.getLon());
            }

            pasteCoord = FormatUtils.parseCoordinates(((ClipboardManager) getActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString(),
                    wpt.getLat(), wpt.getLon());

            if (pasteCoord != null) {
                lat.setText(FormatUtils.formatLat(pasteCoord.first));
                lon.setText(FormatUtils.formatLon(pasteCoord.second));
                // A zero coordinate counts as north or east here.
                latNS.setChecked(pasteCoord.first >= 0.0);
                lonWE.setChecked(pasteCoord.second >= 0.0);
            } else {
                Toast.makeText(getActivity(), getString(R.string.wpt_coord_invalid), Toast.LENGTH_SHORT).show();
                // Paste stays disabled until a later copy or populateFields enables it again.
                v1.setEnabled(false);
            }
        });
        copyButton = (ImageButton) v.findViewById(R.id.btn_copy);
        // Copy also commits the typed coordinates before formatting them, so the clipboard gets
        // what the fields show, not an older waypoint value.
        copyButton.setOnClickListener(view -> {
            wpt.setLat(FormatUtils.parseCoordinate(lat.getText().toString()));
            if (!latNS.isChecked()) {
                wpt.setLat(-wpt.getLat());
            }

            wpt.setLon(FormatUtils.parseCoordinate(lon.getText().toString()));
            if (!lonWE.isChecked()) {
                wpt.setLon(-wpt.getLon());
            }

            ClipboardManager cb = (ClipboardManager) getActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE);

            cb.setText(FormatUtils.formatCoords(wpt.getLat(), wpt.getLon(), false));
            Toast.makeText(getActivity(), R.string.coord_copied, Toast.LENGTH_SHORT).show();
            // A successful copy puts parsable coordinates on the clipboard, so paste is enabled
            // again.
            pasteButton.setEnabled(true);
        });
        lat = (EditCoord) v.findViewById(R.id.editText1);
        lon = (EditCoord) v.findViewById(R.id.editText2);

        lat.addTextChangedListener(updateDigitSum);
        lon.addTextChangedListener(updateDigitSum);

        prefix = (EditText) v.findViewById(R.id.editText3);
        // Shows an error on the prefix field while it is empty or rejected by the cache.
        prefix.addTextChangedListener(new CheckPrefix());

        name = (EditText) v.findViewById(R.id.editText4);
        shortDescr = (EditText) v.findViewById(R.id.tab1);
        cmt = (EditText) v.findViewById(R.id.tab2);

        lastUpd = (TextView) v.findViewById(R.id.textView6);
        obsolete = (TextView) v.findViewById(R.id.text_obsolete);
        visited = (CheckBox) v.findViewById(R.id.cb_visited);
        doNotOverwrite = (CheckBox) v.findViewById(R.id.cb_do_not_overwrite);

        tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost is not hosted by a TabActivity.
        tabHost.setup();
        // The first tab shows the shortDescr field under the comment label, and the second shows
        // the cmt field under the note label.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getString(R.string.wpt_cmt)).setContent(R.id.tab1));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getString(R.string.wpt_note)).setContent(R.id.tab2));

        spnWptType.requestFocus();

        // Set only after every widget field is assigned, because populateFields and updateFields
        // touch all of them.
        viewCreated = true;
        return v;
    }

    @Override
    public void onResume() {
        // Arguments must be present; isAdHoc picks the ad-hoc waypoint set instead of the current
        // cache.
        final Bundle args = getArguments();
        if (args.getBoolean("isAdHoc")) {
            cache = GlobalDataManager.getInstance().getAdHocWpts();
        } else
            cache = GlobalDataManager.getInstance().getCurrentCache();

        wpt = GlobalDataManager.getInstance().currentWpt;
        populateFields();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves edits into the shared waypoint before the page leaves the screen.
        updateFields();
        super.onPause();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible the shared waypoint is reloaded, since another page may have changed
        // it; on hiding, edits are saved.
        if (isVisibleToUser) {
            wpt = GlobalDataManager.getInstance().currentWpt;
            populateFields();
        } else
            updateFields();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void updateFields() {
        // Edits are written into whatever object is current now, not into the one loaded earlier.
        wpt = GlobalDataManager.getInstance().currentWpt;
        if (viewCreated && wpt != null) {
            // The spinner item text is stored as the type unchanged.
            wpt.type = (String) spnWptType.getSelectedItem();

            // The text is parsed as a magnitude and negated when the toggle is off, for example
            // text for 50° with the toggle on south gives a negative latitude.
            wpt.setLat(FormatUtils.parseCoordinate(lat.getText().toString()));
            if (!latNS.isChecked())
                wpt.setLat(-wpt.getLat());

            wpt.setLon(FormatUtils.parseCoordinate(lon.getText().toString()));
            if (!lonWE.isChecked())
                wpt.setLon(-wpt.getLon());

            wpt.prefix = prefix.getText().toString();
            wpt.name = name.getText().toString();
            wpt.comment = cmt.getText().toString();
            wpt.shortDescr = shortDescr.getText().toString();

            wpt.visited = visited.isChecked();
            wpt.doNotOverwrite = doNotOverwrite.isChecked();

            GlobalDataManager.getInstance().currentWpt = wpt;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        wpt.name = name.getText().toString();
        // Only the first space-separated word of the selected item is used as the automatic name.
        String[] fld = ((String) parent.getItemAtPosition(position)).split(" ");

        // A name typed by the user is kept. If the name is empty or still equals the previous
        // automatic one, it is replaced: with autoName "Parking", choosing an item whose first
        // word is "Trail" renames the waypoint to "Trail", but a typed name "Car" stays.
        if (wpt.name.length() == 0 || wpt.name.equals(autoName)) {
            wpt.name = autoName = fld[0];
            name.setText(wpt.name);
            // Puts the cursor after the inserted name.
            name.setSelection(wpt.name.length());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void populateFields() {
        if (!viewCreated || wpt == null)
            return;

        latNS.setChecked(wpt.getLat() >= 0.0);
        lonWE.setChecked(wpt.getLon() >= 0.0);
        lat.setText(FormatUtils.formatLat(wpt.getLat()));
        lon.setText(FormatUtils.formatLon(wpt.getLon()));
        digitSum.setText(getString(R.string.wpt_sum) + ": " + countDigitSum());
        prefix.setText(wpt.prefix);

        Spinner spinner = spnWptType;
        // autoName comes from the item the spinner shows at this point, which is before
        // setSelection below moves it to the stored type.
        autoName = ((String) spinner.getItemAtPosition(spinner.getSelectedItemPosition())).split(" ")[0];
        if (wpt.name.length() > 0)
            name.setText(wpt.name);
        else {
            wpt.name = autoName;
            name.setText(wpt.name);
        }

        // ArrayAdapter.getPosition gives the index of the stored type string, or -1 when the
        // adapter does not hold it; the false argument selects it without animation.
        int pos = ((ArrayAdapter) spnWptType.getAdapter()).getPosition(wpt.type);
        spnWptType.setSelection(pos, false);

        shortDescr.setText(wpt.shortDescr);
        cmt.setText(wpt.comment);

        lastUpd.setText(getString(R.string.wpt_last_update) + ": " + GgDate.toString(wpt.dateUpdate));

        visited.setChecked(wpt.visited);
        doNotOverwrite.setChecked(wpt.doNotOverwrite);

        // check clipboard
        ClipboardManager cb = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        // Paste is enabled only when the clipboard holds text that parses as coordinates.
        if (!cb.hasText())
            pasteButton.setEnabled(false);
        else {
            pasteCoord = FormatUtils.parseCoordinates(cb.getText().toString(),
                    wpt.getLat(), wpt.getLon());
            pasteButton.setEnabled(pasteCoord != null);
        }

        // The obsolete label is shown only when dateUpdate2 is non-zero, not later than the
        // cache's listingDateUpdate, and doNotOverwrite is set; for example 5, 8 and true show it,
        // and 9, 8 and true hide it.
        if (wpt.dateUpdate2 == 0 || wpt.dateUpdate2 > cache.listingDateUpdate
                || !wpt.doNotOverwrite) {
            obsolete.setVisibility(View.GONE);
        } else {
            obsolete.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Performs on the fly sum of digits.
     */
    private class UpdateDigitSum implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of either coordinate field.
            digitSum.setText(getString(R.string.wpt_sum) + ": " + countDigitSum());
        }
    }

    private class CheckPrefix implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both are null until onResume, so early text changes are ignored.
            if (cache == null || wpt == null)
                return;

            String val = s.toString();
            // The current waypoint's own key is passed along with the new prefix. When the prefix
            // is empty, the missing-prefix message replaces the invalid-prefix one.
            if (!cache.isPrefixUnique(wpt.key, val) || (val.length() == 0)) {

                String errMsg = prefix.getContext().getString(R.string.wpt_prefix_invalid);
                if (val.length() == 0)
                    errMsg = prefix.getContext().getString(R.string.wpt_prefix_missing);

                // Opaque red in ARGB, applied to the whole error message.
                ForegroundColorSpan fgcspan = new ForegroundColorSpan(0xFFFF0000);
                SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errMsg);
                ssbuilder.setSpan(fgcspan, 0, errMsg.length(), 0);

                prefix.setError(ssbuilder);
                return;
            }

            // A valid prefix removes any earlier error.
            prefix.setError(null);
        }
    }

    /**
     * Joins the text of both coordinate fields and adds every ASCII digit, skipping spaces, dots
     * and letters. For example "50 05.123" and "014 25.456" give 16 + 27 = 43.
     */
    private String countDigitSum() {
        String buf = lat.getText().toString() + lon.getText().toString();
        int res = 0;
        for (int ii = 0; ii < buf.length(); ii++) {
            if ((buf.charAt(ii) >= '0') && (buf.charAt(ii) <= '9'))
                res += Integer.parseInt(buf.substring(ii, ii + 1));
        }
        return Integer.toString(res);
    }

}
