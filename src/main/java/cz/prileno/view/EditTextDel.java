/*
 * An edit field with a clear icon as its right compound drawable that empties the text when a
 * touch is released over the icon; the touch listener returns false in every case, so the field's
 * own touch handling still runs.
 */
package cz.prileno.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText with a clear button on the right.
 */
public class EditTextDel extends AppCompatEditText {

    public EditTextDel(Context context) {
        super(context);
        init();
    }

    public EditTextDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final Drawable x = getResources().getDrawable(android.R.drawable.presence_offline);
        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
        setCompoundDrawables(null, null, x, null);
        setOnTouchListener((v, event) -> {
            if (getCompoundDrawables()[2] == null) {
                return false;
            }
            // only on UP
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            // A tap released over the right drawable clears the field.
            if (event.getX() > getWidth() - getPaddingRight() - x.getIntrinsicWidth()) {
                setText("");
            }
            return false;
        });
    }
}
