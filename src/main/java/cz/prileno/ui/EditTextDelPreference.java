/*
 * Replaces the standard text field of an EditTextPreference dialog with an EditTextDel each time
 * the dialog view is bound. The replacement copies the original's layout params, text and input
 * type and takes over its android.R.id.edit id. On OK, onDialogClosed reads the text from the
 * replacement, and getEditText returns the replacement once it exists.
 */
package cz.prileno.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cz.prileno.view.EditTextDel;

public class EditTextDelPreference extends EditTextPreference {
	
	/**
	 * Null until the dialog view is first bound.
	 */
	private EditTextDel editTextD = null;

	public EditTextDelPreference(Context context) {
		super(context);
	}

	public EditTextDelPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextDelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The original field's state is captured before it is removed, so the replacement starts
        // with the same text and input type.
        EditText oldEditText = (EditText) view.findViewById(android.R.id.edit);
        ViewGroup.LayoutParams lp = oldEditText.getLayoutParams();
        String s = oldEditText.getText().toString();
        int type = oldEditText.getInputType();

        ViewGroup container = (ViewGroup) oldEditText.getParent();
        container.removeView(oldEditText);
        
        editTextD = new EditTextDel(getContext());
        editTextD.setLayoutParams(lp);
        // Reusing the original id keeps lookups of android.R.id.edit pointing at the replacement.
        editTextD.setId(android.R.id.edit);
        editTextD.setText(s);
        editTextD.setGravity(Gravity.CENTER_VERTICAL);
        editTextD.setInputType(type);
        
        // The replacement is appended after the container's remaining children rather than put
        // back at the original's index.
        container.addView(editTextD);
    }

	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult)
			if (editTextD != null) {
				String s = editTextD.getText().toString();
				if (callChangeListener(s))
					setText(s);
			}
	}
	
	@Override
	public EditText getEditText() {
		return (editTextD == null) ? super.getEditText() : editTextD;
	}
}
