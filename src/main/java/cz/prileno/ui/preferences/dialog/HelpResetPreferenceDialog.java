/*
 * A confirmation dialog titled with the help-reset string that calls Help.reset() only when the
 * user confirms.
 */
package cz.prileno.ui.preferences.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.Help;
import cz.prileno.R;

public class HelpResetPreferenceDialog extends PreferenceDialogFragmentCompat
{
    public static HelpResetPreferenceDialog newInstance(String key)
    {
        HelpResetPreferenceDialog dialog = new HelpResetPreferenceDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
    	builder.setTitle(R.string.pref_help_reset);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        // A negative close or a cancel does nothing.
        if (positiveResult)
        {
            Help.reset();
        }
    }
}
