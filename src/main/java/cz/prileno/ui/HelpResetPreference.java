/*
 * Confirmation dialog whose OK calls Help.reset(), with the title set from resources before the
 * base class fills in the rest.
 */
package cz.prileno.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import cz.prileno.Help;
import cz.prileno.R;

public class HelpResetPreference extends DialogPreference {
	
	public HelpResetPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_help_reset);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only an OK press resets; cancel does nothing.
		if (positiveResult)
			Help.reset();
		super.onDialogClosed(positiveResult);
	}

}
