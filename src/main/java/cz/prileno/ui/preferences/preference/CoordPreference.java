/*
 * Text-entry preference for a coordinate that decides once, at construction, whether it holds a
 * longitude, using the android maxLength attribute, and reports that through isLon.
 */
package cz.prileno.ui.preferences.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * Coordinate preference - in XML parameter maxLength determines coordinate type
 */
public class CoordPreference extends EditTextPreference {

    /**
     * Fixed per instance; the one-argument constructor and a null attribute set both give false.
     */
    private final boolean isLon;

    public CoordPreference(Context context) {
        super(context);
        isLon = false;
    }

    public CoordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // A missing maxLength defaults to 8 and so counts as longitude; for example maxLength
            // 9 gives false and 10 gives true.
            int maxLength = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 8);
            isLon = maxLength == 8 || maxLength == 10 || maxLength == 12;
        } else {
            isLon = false;
        }
    }

    public CoordPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            int maxLength = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 8);
            isLon = maxLength == 8 || maxLength == 10 || maxLength == 12;
        } else {
            isLon = false;
        }
    }

    /**
     * Checks if longitude
     * @return true if longitude
     */
    public boolean isLon() {
        return isLon;
    }
}
