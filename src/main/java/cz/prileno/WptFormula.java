/*
 * Pager page for solving coordinate formulas. A raw two-line formula is split into a north/south
 * part and an east/west part, and the variables are entered as text; CoordEvaluator evaluates each
 * part into a two-line result that can be applied to the current waypoint. Waypoint and cache come
 * from GlobalDataManager in onResume. updateFields writes the formula back as a "N/S part" line
 * and an "E/W part" line to wpt.formula, and the variable text to cache.variables, which the next
 * onResume reads and splits again. The evaluator is created in onResume, so the variable watcher
 * and the solve button depend on a resume having run.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cz.prileno.data.GeoCache;
import cz.prileno.data.Waypoint;
import cz.prileno.utils.CoordEvaluator;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfPagerChild;

import java.util.Set;
import java.util.TreeSet;

/**
 * View for coordinates formula entry.
 */

public class WptFormula extends GcDetBase implements View.OnClickListener, IfPagerChild {

    private ToggleButton latNS;
    private ToggleButton lonEW;

    private Button norm;
    private Button go;
    private Button parse;
    private Button apply;

    private TextView sum;
    private TextView var_sum;

    /**
     * raw formula text to be parsed
     */
    private EditText formula;

    /**
     * input field for north/south and east/west formula strings.
     */
    private EditText frmNS, frmEW;

    /**
     * variables used in formula
     */
    private EditText var;

    /**
     * result of evaluation
     */
    private EditText res;

    /**
     * Evaluator for formula
     */
    private CoordEvaluator ev;

    private GeoCache cache;
    private Waypoint wpt;

    public WptFormula() {
        super();
        cache = null;
        wpt = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.formula_solver, container, false);

        formula = view.findViewById(R.id.raw_formula);
        latNS = view.findViewById(R.id.toggleNS);
        lonEW = view.findViewById(R.id.toggleEW);
        frmNS = view.findViewById(R.id.editTextNS);
        frmEW = view.findViewById(R.id.editTextEW);
        var = view.findViewById(R.id.editTextVars);
        // Re-parses the variables and refreshes their sum on each change, but only once onResume
        // has created the evaluator.
        var.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ev != null) {
                    ev.parseVariables(var.getText().toString());
                    var_sum.setText(getString(R.string.wpt_var_sum) + ": " + ev.getVarSum());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        res = view.findViewById(R.id.editTextRes);

        sum = view.findViewById(R.id.text_sum);
        var_sum = view.findViewById(R.id.text_var_sum);

        norm = view.findViewById(R.id.btn_norm);
        norm.setOnClickListener(this);

        go = view.findViewById(R.id.btn_solve);
        go.setOnClickListener(this);

        parse = view.findViewById(R.id.btn_parse);
        parse.setOnClickListener(this);

        apply = view.findViewById(R.id.btn_apply);
        apply.setOnClickListener(this);
        // Apply stays disabled until a solve gives a result that parses as coordinates.
        apply.setEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Bundle args = getArguments();
        if (args.getBoolean("isAdHoc")) {
            cache = GlobalDataManager.getInstance().getAdHocWpts();
        } else
            cache = GlobalDataManager.getInstance().getCurrentCache();

        wpt = GlobalDataManager.getInstance().currentWpt;
        // A fresh evaluator is created on every resume.
        ev = new CoordEvaluator(getActivity());

        // Any exception here, such as a missing waypoint or cache, stops the loading and is
        // ignored, leaving the fields as they were.
        try {
            // A zero coordinate leaves the toggle off here, meaning south or west.
            latNS.setChecked(wpt.getLat() > 0);
            lonEW.setChecked(wpt.getLon() > 0);

            if (cache.variables != null)
                var.setText(cache.variables);

            String frm = wpt.formula;
            if (frm != null) {
                // Line breaks become '#' so that the split gives one part per line; any '#' inside
                // the formula also splits. Only text with exactly two parts is loaded.
                frm = frm.trim().replaceAll("\r", "").replaceAll("\n", "#");
                String[] fld = frm.split("#");
                if (fld != null && fld.length == 2) {

                    if (fld[0].startsWith("N"))
                        latNS.setChecked(true);
                    if (fld[0].startsWith("S"))
                        latNS.setChecked(false);
                    // The regex class [N|S] removes a leading N, S or '|' and the spaces after it.
                    frmNS.setText(fld[0].replaceAll("^[N|S] *", ""));

                    if (fld[1].startsWith("E"))
                        lonEW.setChecked(true);
                    if (fld[1].startsWith("W"))
                        lonEW.setChecked(false);
                    frmEW.setText(fld[1].replaceAll("^[E|W] *", ""));
                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        String frm;
        // Parsing uses the same split as onResume but normalizes each part, and fills the variable
        // list only while it is still empty.
        if (v == parse && (frm = formula.getText().toString()) != null) {
            frm = frm.trim().replaceAll("\r", "").replaceAll("\n", "#");
            String[] fld = frm.split("#");
            if (fld != null && fld.length == 2) {

                if (fld[0].startsWith("N"))
                    latNS.setChecked(true);
                if (fld[0].startsWith("S"))
                    latNS.setChecked(false);
                frmNS.setText(CoordEvaluator.normalizeFormula(fld[0].replaceAll("^[N|S] *", "")));

                if (fld[1].startsWith("E"))
                    lonEW.setChecked(true);
                if (fld[1].startsWith("W"))
                    lonEW.setChecked(false);
                frmEW.setText(CoordEvaluator.normalizeFormula(fld[1].replaceAll("^[E|W] *", "")));

                if (var.getText().length() == 0)
                    extractVariables();
            }
        }

        if (v == apply) {
            // The formula is saved first, so applying coordinates does not lose it.
            updateFields();
            // The result text is parsed with 0.0, 0.0 as the two extra arguments. On success the
            // coordinates go to the shared waypoint and the page switches to tab 0.
            Pair<Double, Double> cr = FormatUtils.parseCoordinates(res.getText().toString(), 0.0, 0.0);
            if (cr != null) {
                wpt.setLat(cr.first);
                wpt.setLon(cr.second);
                GlobalDataManager.getInstance().currentWpt = wpt;
                setCurrentTab(0);
            } else {
                Toast.makeText(getActivity(), getString(R.string.wpt_invalid_coords), Toast.LENGTH_LONG).show();
            }
        }

        if (v == norm) {
            frmNS.setText(CoordEvaluator.normalizeFormula(frmNS.getText().toString()));
            frmEW.setText(CoordEvaluator.normalizeFormula(frmEW.getText().toString()));
        }

        if (v == go) {
            // Builds a two-line result such as "N <value>" followed by "E <value>", with the
            // letters taken from the toggles.
            StringBuilder ans = new StringBuilder();
            if (latNS.isChecked())
                ans.append("N ");
            else
                ans.append("S ");

            // parse vars
            ev.parseVariables(var.getText().toString());
            // Variables are re-read before evaluating, so the latest edits are used.
            var_sum.setText(getString(R.string.wpt_var_sum) + ": " + ev.getVarSum());

            // parse formula
            ev.setFormula(frmNS.getText().toString());
            ans.append(ev.evaluate());
            ans.append("\n");

            if (lonEW.isChecked())
                ans.append("E ");
            else
                ans.append("W ");

            ev.setFormula(frmEW.getText().toString());
            ans.append(ev.evaluate());

            res.setText(ans);

            // enable apply button if result has right coordinate format
            if (FormatUtils.parseCoordinates(res.getText().toString(), 0.0, 0.0) != null)
                apply.setEnabled(true);

            // Adds every ASCII digit of the result, including those inside the evaluated text.
            int digitSum = 0;
            for (int ii = 0; ii < ans.length(); ii++) {
                if ((ans.charAt(ii) >= '0') && (ans.charAt(ii) <= '9'))
                    digitSum += Integer.parseInt(ans.substring(ii, ii + 1));
            }
            sum.setText(getString(R.string.wpt_sum) + ": " + digitSum);
            // The evaluator reports zero-related conditions through isZeroCorr, and a warning
            // dialog is then shown.
            if (ev.isZeroCorr()) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.wpt_solve_zeros)
                        .setTitle(R.string.warning).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

    /**
     * Called by virtue of interface IfPagerChild, when this view gets hidden/revealed.
     */
    @Override
    public void updateFields() {
        // The formula is stored only when both parts are non-empty. Otherwise it is cleared to an
        // empty string, so a half-entered formula is dropped.
        String lat = null, lon = null;
        StringBuilder frm = new StringBuilder();

        lat = frmNS.getText().toString();
        lon = frmEW.getText().toString();

        if (lat.length() > 0 && lon.length() > 0) {
            if (latNS.isChecked())
                frm.append("N ");
            else
                frm.append("S ");
            frm.append(lat);

            frm.append("\n");

            if (lonEW.isChecked())
                frm.append("E ");
            else
                frm.append("W ");
            frm.append(lon);
        } else
            frm.setLength(0);

        // The formula is written into whatever waypoint is current now.
        wpt = GlobalDataManager.getInstance().currentWpt;
        wpt.formula = frm.toString();
        GlobalDataManager.getInstance().currentWpt = wpt;
        // cache is null until onResume; the exception that causes is ignored.
        try {
            cache.variables = var.getText().toString();
        } catch (Exception e) {
        }
    }

    // Extracts variables from entered formulas: every capital letter A-Z is
    // taken as a variable name and listed once, in alphabetical order.
    private void extractVariables() {
        // The east/west text comes first, but the TreeSet sorts the letters anyway. For example
        // "50 AB.CD" and "14 BE.F" give A through F.
        String s = frmEW.getText().toString() + frmNS.getText().toString();
        StringBuilder b = new StringBuilder();
        Set<String> tree = new TreeSet<>();

        for (int ii = 0; ii < s.length(); ii++) {
            char c = s.charAt(ii);
            if (c >= 'A' && c <= 'Z')
                tree.add(String.valueOf(c));
        }

        // Each letter becomes a line such as "A= " for the user to complete.
        for (String aTree : tree) b.append(aTree).append("= \n");

        var.setText(b);
    }

}
