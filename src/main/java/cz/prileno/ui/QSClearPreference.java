/*
 * Confirmation dialog that, on OK, clears the recent-query history kept through
 * SearchRecentSuggestions.
 */
package cz.prileno.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;

import cz.prileno.R;

/**
 * Quick Search preference to clear query history.
 * 
 *
 */
public class QSClearPreference extends DialogPreference {
	
	public QSClearPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_quick_search_conf);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The authority and mode 1 must match those used when the queries were saved, or a
			// different history store is addressed.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
					"cz.prileno.QSSuggestionProvider",
					1);
			// Only an OK press clears the history.
			suggestions.clearHistory();
		}

		super.onDialogClosed(positiveResult);
	}
}
