package cz.prileno;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cz.prileno.utils.IfOnBackFragment;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.utils.ThemeSelector;

/**
 * Host of a screen started for a result: the waypoint editor (WDT), the log editor (LDT), the
 * settings (SET, "tab") and the filter (FLT, "disable_search", "disable_map"), chosen by
 * "item_id". The extras are the fragment's arguments. The hosted screen sets the result and
 * finishes; closing it otherwise answers RESULT_CANCELED.
 */
public class PopupActivity extends AppCompatActivity implements IfReloadable {
	/**
	 * Key of the hosted screen in the saved state, so the title can be restored after recreation.
	 */
	private static final String STATE_KEY = "detail_key";

	private String mKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first: everything below reads preferences through the helper.
		PreferenceHelper.getInstance().setContext(getApplicationContext());
		// the full theme: the editors put Save, Cancel and Send in the action bar
		ThemeSelector.selectTheme(this);
		// The theme has to be chosen before super.onCreate and setContentView, or the window keeps
		// the default theme.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_detail);
		setResult(RESULT_CANCELED);

		if (savedInstanceState == null)
			show(getIntent().getStringExtra(MainDetailFragment.ARG_ITEM_ID));
		else {
			// After recreation the fragment manager restores the hosted fragment by itself;
			// showing it again would add a second copy.
			mKey = savedInstanceState.getString(STATE_KEY);
			setTitle(MainDetailActivity.titleOf(this, mKey));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_KEY, mKey);
	}

	private void show(String key) {
		// the hosted screens read the extras as they are now (the settings drop "tab" once used)
		Bundle args = new Bundle(getIntent().getExtras());
		// mKey still holds the previous key here; it changes only after the switch.
		MainDetailActivity.showFragment(this, R.id.main_detail_container, mKey, key, args, null);
		mKey = key;
		setTitle(MainDetailActivity.titleOf(this, key));
	}

	/**
	 * The hosted screens restart themselves through this (filter loaded or cleared, map source
	 * changed).
	 */
	@Override
	public void setFragment(String key, boolean reloadOnly) {
		show(key);
	}

	@Override
	public void setFragment(String key, int state) {
		MainDetailActivity.setTabState(key, state);
		show(key);
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_detail_container);
		// the editors save on Back and finish by themselves (or stay open when invalid)
		if (f instanceof IfOnBackFragment) {
			((IfOnBackFragment) f).onBackPressed();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * A screen may finish the activity below this one (GpsTrip does on a tablet): then the main
	 * menu is started again instead of leaving the app.
	 */
	@Override
	public void finish() {
		// With nothing left below this activity, finishing would leave the app.
		if (isTaskRoot())
			startActivity(new Intent(this, MainActivity.class));
		super.finish();
	}
}
