/*
 * Adds a "…" button beside the preference's text field that opens a FileSelDlg picker, for a
 * directory when the preference's mask is "[dir]" and otherwise for a file. The picker reports
 * back through onResult, which writes the chosen path into the field with the data-folder prefix
 * removed, so files inside the data folder are kept as relative paths. The editText field is
 * shared state: onBindDialogView assigns it, and onResult and onDialogClosed read it, so binding
 * must come first. Only a positive close copies the field text into the FilePreference.
 */
package cz.prileno.ui.preferences.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.PreferenceDialogFragmentCompat;

import cz.prileno.R;
import cz.prileno.ui.FileSelDlg;
import cz.prileno.ui.preferences.preference.FilePreference;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

/**
 * Dialog pro vlastní nastavení
 */
public class FilePreferenceDialog extends PreferenceDialogFragmentCompat implements OnDialogResultListener
{
    /**
     * Null until onBindDialogView finds the dialog's edit field; the picker callbacks and
     * onDialogClosed use it afterwards.
     */
    EditText editText = null;

    /**
     * The key goes under ARG_KEY so that the base class can resolve the preference that
     * getPreference returns.
     */
    public static FilePreferenceDialog newInstance(String key)
    {
        FilePreferenceDialog filePreferenceDialog = new FilePreferenceDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        filePreferenceDialog.setArguments(b);
        return filePreferenceDialog;
    }

    /**
     * Nastavení filepicker k vybranému dialogu
     *
     * @param view
     */
    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        editText = (EditText) view.findViewById(android.R.id.edit);
        ViewGroup parent = (ViewGroup) editText.getParent();

        final Button button = new Button(getContext());
        button.setText("…");

        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // Both children get a width of 0, so the weights decide the split: the field takes 5 of 6
        // parts of the row and the button takes 1.
        ll.setWeightSum(6);
        editText.setPadding(20, 30, 20, 30);
        editText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5f));
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        // A View can have only one parent, so the field is detached before it goes into the row;
        // adding it while still attached would throw IllegalStateException.
        parent.removeView(editText);
        ll.addView(editText);
        ll.addView(button);
        // The row is appended as the last child of the field's former parent, not put back at the
        // field's old index.
        parent.addView(ll);

        // The cast assumes this dialog is only opened for a FilePreference.
        final FilePreference pref = (FilePreference) this.getPreference();
        final String fileMask = pref.getFileMask();
        button.setOnClickListener(v ->
        {
            // The mask "[dir]" means a directory is picked, using MODE_DIR and the raw text as the
            // start path.
            if ("[dir]".equals(fileMask))
            {
                FileSelDlg dlg = new FileSelDlg(getContext(), FilePreferenceDialog.this, FileSelDlg.MODE_DIR, fileMask, editText.getText().toString());
                dlg.show();
            }
            else
            {
                Resources r = PreferenceHelper.getInstance().getContext().getResources();
                String path = editText.getText().toString();
                // A relative entry is resolved against the data folder before the picker opens, so
                // with data folder D the text "maps/a" starts the picker at "D/maps/a"; onResult
                // strips the same prefix on the way back.
                if (!path.startsWith("/")) path = PreferenceHelper.getInstance().getDataFolder() + "/" + path;
                FileSelDlg dlg = new FileSelDlg(getContext(), FilePreferenceDialog.this, FileSelDlg.MODE_OPEN, fileMask, path);
                dlg.setExclude(pref.getExclude());
                // Each filter entry has the form "mask|label". The preference's own mask comes
                // first, and a ".*" entry labelled from resources offers all files.
                dlg.setFileMask(
                        new String[] { fileMask + "|" + pref.getFileLabel(), ".*|" + r.getString(R.string.file_all) });
                dlg.show();
            }
        });

    }

    /**
     * Zpracování výsledku souboru
     *
     * @param res
     */
    @Override
    public void onResult(String res)
    {
        // vložím výsledek do data pole
        editText.setText(res.replace(PreferenceHelper.getInstance().getDataFolder() + "/", ""));
    }

    /**
     * Zpracování výsledku souboru
     *
     * @param res
     * @param id
     */
    @Override
    public void onResult(String res, int id)
    {
        // The id is ignored, so results tagged with any id are handled the same way.
        onResult(res);
    }

    /**
     * Closing with cancel discards any path picked during this session, and the preference keeps
     * its old text.
     */
    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            FilePreference custPref = (FilePreference) getPreference();
            custPref.setText(editText.getText().toString());
        }
    }

    /**
     * Cancelling the picker leaves the field as it was.
     */
    @Override
    public void onCancel()
    {
    }
}
