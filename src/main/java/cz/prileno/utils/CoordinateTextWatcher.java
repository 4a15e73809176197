package cz.prileno.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reformats coordinate input as it is typed: DD°MM.MMM for latitude, DDD°MM.MMM for longitude.
 */
public class CoordinateTextWatcher implements TextWatcher {

    private final EditText editText;
    private final boolean isLon;
    private boolean formatting = false;
    /**
     * Set in onTextChanged and read in afterTextChanged of the same edit.
     */
    private boolean deleting = false;

    public CoordinateTextWatcher(EditText editText, boolean isLon) {
        this.editText = editText;
        this.isLon = isLon;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Deletions are left as they are, otherwise the separators could never be deleted.
        deleting = count < before;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The format helpers rewrite the Editable, which calls this watcher again.
        if (formatting || deleting) return;
        // Guards the nested call that the format helpers cause.
        formatting = true;
        if (isLon)
            FormatUtils.formatLon(s);
        else
            FormatUtils.formatLat(s);
        // The cursor goes to the end, because reformatting can change the length of the text.
        editText.setSelection(s.length());
        formatting = false;
    }
}
