/*
 * Shows a help screen at most once per screen id until reset: showHelp starts this activity only
 * while the preference flag for that id is set, and reset sets the flag again for every stored
 * "helpScreen" key.
 */
package cz.prileno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cz.prileno.utils.PreferenceHelper;

import java.util.Map;

public class Help extends Activity {
    /**
     * Screen ids, sent as the "screen" extra and used as the per-screen preference id.
     */
    public static final int HELP_MAIN = 0;
    public static final int HELP_LOG = 1;
    public static final int HELP_COMPASS = 2;
    public static final int HELP_PAGER = 3;
    public static final int HELP_LIST = 4;
    public static final int HELP_MAP = 5;
    public static final int HELP_WPT = 6;


    public static void showHelp(Context ctx, int screen) {
        if (!PreferenceHelper.getInstance().isShowHelp(screen)) return;
        Intent helpIntent = new Intent(ctx, Help.class);
        helpIntent.putExtra("screen", screen);
        ctx.startActivity(helpIntent);
        // The flag is cleared after starting, so a second call for the same screen returns at the
        // first check.
        PreferenceHelper.getInstance().setShowHelp(screen, false);
    }

    public static void reset() {
        Map<String, ?> allEntries = PreferenceHelper.getInstance().getSharedPreferences().getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if ((entry.getKey()).startsWith("helpScreen")) {
                try {
                    // The numeric suffix gives the id, e.g. "helpScreen3" yields 3, HELP_PAGER;
                    // keys with a non-numeric suffix are skipped.
                    int screen = Integer.parseInt(entry.getKey().replace("helpScreen", ""));
                    PreferenceHelper.getInstance().setShowHelp(screen, true);
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getIntent().getIntExtra("screen", -1);
    }

    private void closeHelp(View v) {
        finish();
    }
}
