/*
 * Text watcher that marks an EditText while its content is empty, showing a red error message from
 * resources, and clears the mark once text is present. It must be added to the same field it was
 * built with.
 */
package cz.prileno.utils;

import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import cz.prileno.R;

/**
 *  Simple editText field if its empty or not
 */
public class CheckEmpty implements TextWatcher {

    private EditText editText;

    /**
     * Constructor
     * @param editText  edittext used for checking
     */
    public CheckEmpty(EditText editText) {
        this.editText = editText;
    }


    @Override
    public void afterTextChanged(Editable s) {
        // Only a length of zero counts as empty, so text made only of spaces clears the error.
        if (s.toString().length() == 0) {
            String errText = editText.getContext().getString(R.string.mce_fill_field);
            ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
            SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errText);
            ssbuilder.setSpan(fgcspan, 0, errText.length(), 0);
            editText.setError(ssbuilder);
        } else editText.setError(null);
    }

    /**
     * Only the final text matters, so the earlier callbacks do nothing.
     */
    @Override   public void beforeTextChanged(CharSequence s, int start, int count, int after) {    }
    @Override   public void onTextChanged(CharSequence s, int start, int before, int count) {    }
}
