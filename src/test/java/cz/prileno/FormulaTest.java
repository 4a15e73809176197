package cz.prileno;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cz.prileno.data.Waypoint;

import static cz.prileno.CacheDetailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Coordinates from a formula with variables: the formula page of the waypoint editor (WptFormula)
 * and the FormulaSolver screen, both on CoordEvaluator.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaTest {

	/** Opens the editor of the waypoint S1 of GC1BBBB on its formula page and runs edit there. */
	static void formulaPage(java.util.function.Consumer<WptFormula> edit) throws Exception {
		MainActivity main = TestData.startApp();
		TestData.importSample();
		MainDetailActivity det = openDetail(main, "GC1BBBB");
		showTab(det, "DET", GcDetPagerHost.TAB_WAYPOINTS);
		// Chooses edit in S1's row menu; the editor opens as a popup.
		rowMenu(page(det, GcDetWpts.class), "S1", R.id.wpt_edit);
		popup(det, p -> {
			// Tab 1 of the waypoint editor is the formula page.
			showTab(p, "WDT", 1);
			edit.accept(page(p, WptFormula.class));
		});
	}

	static void click(WptFormula f, int id) {
		f.getView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void solveInWaypointEditor() throws Exception {
		formulaPage(f -> {
			setText(f, R.id.raw_formula, "N 50 01.(A*100+22)\nE 14 25.B5C");
			click(f, R.id.btn_parse);
			// Parsing turns round brackets into square ones and leaves the hemisphere letter out
			// of the field.
			assertEquals("50°01.[A*100+22]", text(f, R.id.editTextNS));
			// Each variable found is listed once, with no value.
			assertEquals("A= \nB= \nC= \n", text(f, R.id.editTextVars));
			setText(f, R.id.editTextVars, "A=3\nB=1\nC=7");
			click(f, R.id.btn_solve);
			// A=3 gives 3*100+22 = 322, and B5C with B=1, C=7 gives 157.
			assertEquals("N 50°01.322\nE 14°25.157", text(f, R.id.editTextRes));
			click(f, R.id.btn_apply);
		});
		Waypoint s1 = wpt("GC1BBBB", "S1");
		assertEquals(50 + 1.322 / 60, s1.getLat(), 1e-9);
		assertEquals(14 + 25.157 / 60, s1.getLon(), 1e-9);
		// The stored formula keeps the hemisphere letters and puts brackets around B5C too.
		assertEquals("N 50°01.[A*100+22]\nE 14°25.[B5C]", s1.formula);
	}

	/**
	 * An unknown variable gives its error as the result; applying a result that is no coordinates
	 * leaves the waypoint as it was.
	 */
	@Test
	public void unknownVariableAndInvalidCoordinates() throws Exception {
		formulaPage(f -> {
			setText(f, R.id.editTextNS, "50°01.[A*100+22]");
			setText(f, R.id.editTextEW, "14°25.[B5C]");
			setText(f, R.id.editTextVars, "A=3\nB=1\nC=7");
			click(f, R.id.btn_solve);
			setText(f, R.id.editTextVars, "");
			// The second solve, with no variables, must replace the first result.
			click(f, R.id.btn_solve);
			String unknown = f.getString(R.string.eval_unknown_var);
			assertEquals("N " + unknown.replace("#", "A") + "\nE " + unknown.replace("#", "B"), text(f, R.id.editTextRes));
			click(f, R.id.btn_apply);
			assertEquals(f.getString(R.string.wpt_invalid_coords), ShadowToast.getTextOfLatestToast());
		});
		// The waypoint still holds the coordinates it had before the editor opened.
		assertEquals(50.022, wpt("GC1BBBB", "S1").getLat(), 1e-9);
		assertEquals(14.422, wpt("GC1BBBB", "S1").getLon(), 1e-9);
	}

	/**
	 * FormulaSolver: a variable of two letters outside the brackets, a variable given by a formula
	 * of others, "name: value"; a result with two decimals of minutes gets a zero and a warning;
	 * OK returns the formula, the variables and the result.
	 */
	@Test
	public void formulaSolverRules() throws Exception {
		TestData.startApp();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FormulaSolver.class)
				.putExtra("formula", "S 50°0AB.[XY]\nE 14°25.[C][D]")
				.putExtra("variables", "XY=12\nAB=5\nC=XY*2\nD: 4");
		FormulaSolver s = Robolectric.buildActivity(FormulaSolver.class, i).setup().get();
		s.findViewById(R.id.btn_solve).performClick();
		// AB=5 gives 05 minutes. XY=12 gives only two decimals, padded to 012. C=XY*2=24 and D=4
		// give 244.
		assertEquals("S 50°05.012\nE 14°25.244", ((TextView) s.findViewById(R.id.editTextRes)).getText().toString());
		assertEquals(s.getString(R.string.wpt_solve_zeros), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		s.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("S 50°05.012\nE 14°25.244", shadowOf(s).getResultIntent().getStringExtra("result"));
		assertEquals("S 50°0AB.[XY]\nE 14°25.[C][D]", shadowOf(s).getResultIntent().getStringExtra("formula"));
	}
}
