/*
 * A confirmation dialog for the quick-search setting that, when the user confirms, clears the
 * recent search suggestions history.
 */
package cz.prileno.ui.preferences.dialog;

import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.R;

public class QSClearPreferenceDialog extends PreferenceDialogFragmentCompat
{
    public static QSClearPreferenceDialog newInstance(String key)
    {
        QSClearPreferenceDialog dialog = new QSClearPreferenceDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            // The authority string and mode passed here must match the suggestion provider's own
            // setup for clearHistory to reach its stored entries.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
                    "cz.prileno.QSSuggestionProvider", 1);
            suggestions.clearHistory();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        builder.setTitle(R.string.pref_quick_search_conf);
    }
}
