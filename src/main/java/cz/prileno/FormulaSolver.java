/*
 * Edits and evaluates a two-line coordinate formula: a latitude with an N/S toggle and a longitude
 * with an E/W toggle, using shared variables. Intent extras prefill the form, and a formula extra
 * is split into its two lines with the leading hemisphere letters moved onto the toggles.
 * Normalize rewrites both formulas, and Solve evaluates them through CoordEvaluator, shows the
 * digit sum and may warn. OK or Cancel returns the variables, the rebuilt formula and the result
 * text to the caller.
 */
package cz.prileno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.prileno.utils.CoordEvaluator;
import cz.prileno.utils.ThemeSelector;

public class FormulaSolver extends Activity implements View.OnClickListener {

	/**
	 * One evaluator serves both lines. Variables are parsed again on each solve, before either
	 * formula is set.
	 */
	private final CoordEvaluator evaluator = new CoordEvaluator(this);

	private Button norm;
	private Button go;

	private Button ok;
	private Button cancel;

	private ToggleButton latNS;
	private ToggleButton lonEW;

	private EditText frmNS;
	private EditText frmEW;

	private EditText var;
	private EditText res;
	private TextView sum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Nastav theme
		ThemeSelector.selectThemePopup(this);
		// The theme is chosen before super.onCreate and setContentView, so the inflated views pick
		// it up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.formula_solver);

		latNS = (ToggleButton) findViewById(R.id.toggleNS);
		lonEW = (ToggleButton) findViewById(R.id.toggleEW);

		frmNS = (EditText) findViewById(R.id.editTextNS);
		frmEW = (EditText) findViewById(R.id.editTextEW);

		var = (EditText) findViewById(R.id.editTextVars);
		res = (EditText) findViewById(R.id.editTextRes);
		sum = (TextView) findViewById(R.id.text_sum);

		norm = (Button) findViewById(R.id.btn_norm);
		norm.setOnClickListener(this);
		go = (Button) findViewById(R.id.btn_solve);
		go.setOnClickListener(this);

		ok = (Button) findViewById(R.id.btn_ok);
		ok.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(this);

		// Vyparsuj initial data
		Intent i = getIntent();
		// Both toggles default to checked (N and E) when the extras are missing.
		latNS.setChecked(i.getBooleanExtra("latNS", true));
		lonEW.setChecked(i.getBooleanExtra("lonWE", true));
		var.setText(i.getStringExtra("variables"));

		String frm = i.getStringExtra("formula");
		if (frm != null) {

			// The formula is trimmed, CRs are dropped and newlines become '#', and then it is
			// split. For example, "N 49 12.345\r\nE 016 34.567" gives two items. Only exactly two
			// items fill the fields; otherwise both stay empty.
			frm = frm.trim().replaceAll("\r", "").replaceAll("\n", "#");
			String[] frm_items = frm.split("#");

			if ((frm_items != null) && (frm_items.length == 2)) {

				// A leading N or S sets the toggle; any other first character leaves the value
				// taken from the extras.
				if (frm_items[0].startsWith("N"))
					latNS.setChecked(true);
				if (frm_items[0].startsWith("S"))
					latNS.setChecked(false);
				// Strips the leading hemisphere letter and the spaces after it, so "N 49 12.345"
				// becomes "49 12.345".
				frm = frm_items[0].replaceAll("^[N|S] *", "");
				frmNS.setText(frm);

				if (frm_items[1].startsWith("E"))
					lonEW.setChecked(true);
				if (frm_items[1].startsWith("W"))
					lonEW.setChecked(false);
				frm = frm_items[1].replaceAll("^[E|W] *", "");
				frmEW.setText(frm);
			}
		}

	}

	@Override
	public void onClick(View v) {

		// Set normalized formula
		if (v == norm) {
			// Both formula fields are replaced in place by their normalized text.
			frmNS.setText(CoordEvaluator.normalizeFormula(frmNS.getText().toString()));
			frmEW.setText(CoordEvaluator.normalizeFormula(frmEW.getText().toString()));
		}

		// Evaluate formula
		if (v == go) {

			// Collects "N " or "S ", the evaluated latitude, a newline, "E " or "W " and the
			// evaluated longitude.
			StringBuilder result = new StringBuilder();

			// NS part

			if (latNS.isChecked())
				result.append("N ");
			else
				result.append("S ");

			// Set up
			evaluator.parseVariables(var.getText().toString());
			evaluator.setFormula(frmNS.getText().toString());
			result.append(evaluator.evaluate());
			result.append("\n");

			// EW part

			if (lonEW.isChecked())
				result.append("E ");
			else
				result.append("W ");

			evaluator.setFormula(frmEW.getText().toString());
			result.append(evaluator.evaluate());

			// Nastav vysledek
			res.setText(result);

			// Spocitej soucet
			int chars_sum = 0;
			// Adds every decimal digit in the result text and skips letters, spaces and
			// punctuation. For example, "N 12\nE 3" gives 1+2+3 = 6.
			for (int i = 0; i < result.length(); i++)
				if ((result.charAt(i) >= '0') && (result.charAt(i) <= '9'))
					chars_sum = chars_sum + Integer.parseInt(result.substring(i, i + 1));

			// After the sum is shown, a warning dialog is added when the evaluator's isZeroCorr
			// check holds.
			sum.setText(getString(R.string.wpt_sum) + ": " + chars_sum);

			// Zeroness
			if (evaluator.isZeroCorr())
				new AlertDialog.Builder(this).setMessage(R.string.wpt_solve_zeros).setTitle(R.string.warning)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.ok, null).show();
		}

		// OK and Cancel return the same extras; only the result code differs.
		if ((v == ok) || (v == cancel)) {

			// Vraceni vysledku
			int ret_code = 0;
			// Rebuilds the same two-line form that onCreate parses from the formula extra, so the
			// caller can pass it back in unchanged.
			StringBuilder passFormula = new StringBuilder();

			// NS part
			if (latNS.isChecked())
				passFormula.append("N ");
			else
				passFormula.append("S ");

			passFormula.append(frmNS.getText().toString());
			passFormula.append("\n");

			// EW part
			if (lonEW.isChecked())
				passFormula.append("E ");
			else
				passFormula.append("W ");

			passFormula.append(frmEW.getText().toString());

			Intent i = new Intent();
			i.putExtra("variables", var.getText().toString());
			i.putExtra("formula", passFormula.toString());
			// The result is the current text of the result field, which is empty if Solve was
			// never pressed.
			i.putExtra("result", res.getText().toString());

			if (v == ok)
				ret_code = RESULT_OK;

			if (v == cancel)
				ret_code = RESULT_CANCELED;

			// ret_code is always replaced here, since v is OK or Cancel in this branch.
			setResult(ret_code, i);
			finish();
		}
	}

}
