package cz.prileno;

import android.app.Activity;
import android.os.Bundle;

import cz.prileno.utils.PreferenceHelper;
import cz.prileno.utils.ThemeSelector;

/**
 * Stand-in for the purchase screen of the original app. Its billing service is not part of this
 * build: the screen only says that the purchase is not available here, answers "unpaid"
 * (RESULT_CANCELED) and grants nothing. PreferenceHelper.isFree() decides who gets here.
 */
public class BuyPlus extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceHelper.getInstance().setContext(getApplicationContext());
		ThemeSelector.selectThemePopup(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_plus);
		setTitle(R.string.scr_buy_plus_title);
		setResult(RESULT_CANCELED);

		findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
	}
}
