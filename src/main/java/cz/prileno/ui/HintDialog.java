/*
 * Shows a hint in a selectable, padded text view inside an alert dialog, with a neutral button
 * that transforms the text in place.
 */
package cz.prileno.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.prileno.R;
import cz.prileno.utils.FormatUtils;

public class HintDialog {
    public static void show(Context c, final String text) {
        final TextView content = new TextView(c);
        content.setText(text);
        content.setTextIsSelectable(true);
        content.setPadding(50, 50, 50, 50);
        content.setTextSize(18);

        AlertDialog alert = new AlertDialog.Builder(c)
                .setTitle(c.getResources().getString(R.string.main_hint_show))
                .setView(content)
                .setNeutralButton(R.string.main_hint_decrypt, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alert.show();

        // The listener is attached after show(), because the button exists only then. Setting it
        // on the button directly keeps the dialog open, so each press passes the current text
        // through FormatUtils.rot13 again.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> content.setText(FormatUtils.rot13(content.getText().toString())));

    }
}
