/*
 * Dialog preference adding nothing beyond DialogPreference; it only forwards the context and XML
 * attributes.
 */
package cz.prileno.ui.preferences.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class QSClearPreference extends DialogPreference {

    public QSClearPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
