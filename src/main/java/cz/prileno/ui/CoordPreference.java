/*
 * Edits a latitude or longitude as text with a hemisphere prefix. On binding, the dialog's
 * EditText is swapped for an EditCoord beside a toggle button whose state comes from an "N "/"E "
 * or "S "/"W " prefix, which is stripped before editing. On confirm the prefix is rebuilt from the
 * toggle and the full text is saved through setText if the change listener accepts it.
 */
package cz.prileno.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import cz.prileno.R;
import cz.prileno.view.EditCoord;

public class CoordPreference extends EditTextPreference {
	private EditCoord editCoord = null;
	private ToggleButton hemisphere = null;
	private LinearLayout ll = null;	
	private boolean isLon;

	public CoordPreference(Context context) {
		super(context);
	}
	
	public CoordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);	
		if (attrs != null) {
			// maxLength (default 8) selects the axis: 8, 10 or 12 mean longitude, anything else
			// latitude. The other constructors leave isLon false.
			int maxLength = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 8);
			isLon = maxLength == 8 || maxLength == 10  || maxLength == 12;
		}	
	}
	
	public CoordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		EditText ed = (EditText) view.findViewById(android.R.id.edit);
		
		ViewGroup.LayoutParams p = ed.getLayoutParams();
		ViewGroup parent = (ViewGroup)ed.getParent(); 
		
		// Reads the current text before the EditText is removed, so it can move into the
		// replacement.
		String text = ((EditText)ed).getText().toString();
		parent.removeView(ed);
		 
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		hemisphere = new ToggleButton(this.getContext());
		hemisphere.setGravity(Gravity.CENTER_VERTICAL);
		hemisphere.setText("");
		hemisphere.setTextOn("");
		hemisphere.setTextOff("");
		// 42 dp in pixels, rounded by adding 0.5; e.g. density 2 gives 84.
		hemisphere.setWidth((int) ((42*scale) + 0.5));
		hemisphere.setHeight((int) ((42*scale) + 0.5));

		if (isLon) {
			hemisphere.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_hemisphere_ew));
		} else {
			hemisphere.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_hemisphere_ns));
		}
		
		// Checked means N or E; text with no known prefix starts checked and is kept whole.
		if (text.startsWith("N ") || text.startsWith("E ")) {
			hemisphere.setChecked(true);
			text = text.substring(2);
		} else if (text.startsWith("S ") || text.startsWith("W ")) {
			hemisphere.setChecked(false);
			text = text.substring(2);
		} else {
			hemisphere.setChecked(true);
		}

		editCoord = new EditCoord(getContext(), isLon);
		editCoord.setLayoutParams(p);
		// Takes the old EditText's id and layout params so lookups of android.R.id.edit find the
		// replacement.
		editCoord.setId(android.R.id.edit);
		
		editCoord.setText(text);
		editCoord.setGravity(Gravity.CENTER_VERTICAL);

		ll = new LinearLayout(getContext());
		ll.setGravity(Gravity.CENTER_VERTICAL);

		ll.addView(hemisphere);
		ll.addView(editCoord);
		// The row is appended at the end of the parent, not where the EditText was.
		parent.addView(ll);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			// editCoord stays null until the dialog view has been bound.
			if (editCoord != null) {
				String text = editCoord.getText().toString();
				
				if (isLon) {
					if (hemisphere.isChecked())
						text = "E " + text;
					else
						text = "W " + text;
				} else {
					if (hemisphere.isChecked())
						text = "N " + text;
					else
						text = "S " + text;
				}
				
				// Saves only when the listener accepts the prefixed value, e.g. "N 12.5".
				if (callChangeListener(text)) {
			        setText(text);
				}
			}
		}		
	}
	
	@Override
	public EditText getEditText() {
		// Falls back to the stock EditText until onBindDialogView has built editCoord.
		if (editCoord == null)
			return super.getEditText();
			
		return editCoord;
	}
}
