package cz.prileno;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cz.prileno.utils.MainMenuContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The cipher tools (main menu CPH): each button and the number-base spinner convert the text.
 */
@RunWith(RobolectricTestRunner.class)
public class CipherToolsTest {

	private View screen;

	@Before
	public void openTools() {
		MainDetailActivity detail = TestData.openItem(TestData.startApp(), MainMenuContent.FRG_CPH);
		// Its view holds the source field, the result field, the buttons and the spinner that
		// press and base use.
		screen = detail.getSupportFragmentManager().findFragmentByTag(MainMenuContent.FRG_CPH).getView();
	}

	/** Types text into the source field, presses the button and returns the result. */
	private String press(String text, int button) {
		((TextView) screen.findViewById(R.id.text_source)).setText(text);
		screen.findViewById(button).performClick();
		return ((TextView) screen.findViewById(R.id.text_result)).getText().toString();
	}

	/** Types text and picks the number base at spinner position pos. */
	private String base(String text, int pos) {
		((TextView) screen.findViewById(R.id.text_source)).setText(text);
		((Spinner) screen.findViewById(R.id.spFormat)).setSelection(pos);
		// The spinner's selection is handled on the main looper, so the result can only be read
		// after the looper has run.
		ShadowLooper.idleMainLooper();
		return ((TextView) screen.findViewById(R.id.text_result)).getText().toString();
	}

	@Test
	public void eachToolConverts() {
		// text in [brackets] is kept as it is, the rest is rotated
		assertEquals("Cbq fgbar [Keep] 7", press("Pod stone [Keep] 7", R.id.button1));
		// Morse output ends every letter with '/', including the last.
		assertEquals(".../---/.../", press("SOS", R.id.button2));
		assertEquals("HELP", press("...././.-../.--.", R.id.button2));
		// letters may also be separated by spaces
		assertEquals("SOS", press("... --- ...", R.id.button2));
		// button3 swaps dots and dashes, so S (...) becomes --- and O (---) becomes ....
		assertEquals("---/.../---/", press("SOS", R.id.button3));
		// HELP with dots and dashes swapped: H ----, E -, L -.--, P -..-.
		assertEquals("HELP", press("----/-/-.--/-..-", R.id.button3));
		assertEquals("MCMXCIV", press("1994", R.id.button4));
		assertEquals("1994", press("mcmxciv", R.id.button4));
		// hexadecimal 1F (position 4); the spinner goes back to its prompt after each conversion
		assertEquals("Bin: 1 1111\nOct: 37\nDec: 31\n", base("1f", 4));
		// Position 3 reads decimal 18, which is binary 1 0010, octal 22 and hex 12. Binary digits
		// are grouped by four from the right.
		assertEquals("Bin: 1 0010\nOct: 22\nHex: 12\n", base("18", 3));
		// The dialog opens even when the source is empty.
		press("", R.id.button5);
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void rejectsWhatItCannotConvert() {
		assertEquals("Error", base("102", 1));
		assertEquals("Too big number", press("10000", R.id.button4));
		// Negative numbers get the same message as ones that are too big.
		assertEquals("Too big number", press("-12345", R.id.button4));
		// a five-symbol code with no letter
		assertEquals("E#", press("./.-.-.", R.id.button2));
	}
}
