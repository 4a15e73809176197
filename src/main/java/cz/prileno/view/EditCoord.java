/*
 * Edit field for one coordinate in degree-and-minute form. An input filter rewrites typed
 * separators and rejects any edit that would break the mask. A CoordinateTextWatcher formats the
 * text further, and a right-hand icon resets the field to NULL_COORD. The one-argument constructor
 * skips init, so it gets neither the filter, the watcher nor the icon.
 */
package cz.prileno.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import cz.prileno.utils.CoordinateTextWatcher;

public class EditCoord extends AppCompatEditText {
    public final static String NULL_COORD = "00°00.000";

    /**
     * Digits, an optional ':', '°' or 'd', digits, an optional '.', and digits; e.g. "49°12.345"
     * matches.
     */
    private static final String MASK_INPUT =
            "\\d*[\\:°d]?\\d*[.]?\\d*";

    public EditCoord(Context context, boolean coord8) {
        super(context);
        init(context, coord8);
    }

    public EditCoord(Context context) {
        super(context);
    }

    public EditCoord(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean coord8 = false;
        if (attrs != null) {
            // maxLength defaults to 8 when absent, so a layout without it still gets coord8 =
            // true.
            int maxLen = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 8);
            coord8 = (maxLen == 8) || (maxLen == 10) || (maxLen==12);
        }
        init(context, coord8);
    }

    private void init(Context context, boolean coord8) {
        // Returning null keeps the source as typed; that happens when end <= start, such as on a
        // deletion.
        setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            if (end > start) {
                String destTxt = dest.toString();
                // Checks the whole text the edit would produce, after the same rewrites as below,
                // so "49,5" is tested as "49.5".
                String resultingTxt = destTxt.substring(0, dstart)
                        + source.subSequence(start, end).toString().replaceAll("[/*#]", "°").replaceAll(",", ".")
                        + destTxt.substring(dend);
                if (!resultingTxt.matches(MASK_INPUT)) {
                    if (source instanceof Spanned) {
                        // Empty result rejects the edit; a Spannable is returned for Spanned input
                        // to keep the same type.
                        return new SpannableString("");
                    } else {
                        return "";
                    }
                } else {
                    CharSequence tmp = source.subSequence(start, end);
                    char[] dst = new char[end - start];
                    TextUtils.getChars(tmp, 0, end - start, dst, 0);
                    String result = (new String(dst)).replaceAll("[/*#]", "°");
                    result = result.replaceAll(",", ".");
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(result);
                        // Each rewrite swaps one char for one char, so span offsets from the
                        // source still line up in the result.
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return result;
                    }
                }
            }
            return null;
        }});

        addTextChangedListener(new CoordinateTextWatcher(this, coord8));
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
            // Touches past the left edge of the icon clear the field; returning false lets normal
            // touch handling go on.
            if (event.getX() > getWidth() - getPaddingRight() - x.getIntrinsicWidth()) {
                setText(NULL_COORD);
            }
            return false;
        });
    }
}
