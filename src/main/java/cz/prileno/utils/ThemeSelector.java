/*
 * Applies the stored theme, screen orientation and language override to an activity. Each entry
 * point first gives PreferenceHelper the activity as its context if it isn't valid yet.
 */
package cz.prileno.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import cz.prileno.R;

import java.util.Locale;

public class ThemeSelector
{
    /**
     * setTheme affects only views inflated after it. A stored orientation is requested unless it
     * is unspecified; an exception there is ignored, and the language is still applied.
     */
    public static void selectTheme(Activity activity)
    {
        if (!PreferenceHelper.isValid())
            PreferenceHelper.getInstance().setContext(activity);
        activity.setTheme(PreferenceHelper.getInstance().getTheme());
        try
        {
            int scrOrien = PreferenceHelper.getInstance().getScreenOrientation();
            if (scrOrien != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                activity.setRequestedOrientation(scrOrien);
        }
        catch (Exception ignored)
        {
        }
        updateLanguage(activity);
    }

    public static void selectThemeKeepOrientation(Activity activity)
    {
        if (!PreferenceHelper.isValid())
            PreferenceHelper.getInstance().setContext(activity);
        activity.setTheme(PreferenceHelper.getInstance().getTheme());
        updateLanguage(activity);
    }

    /**
     * Picks only between the light and dark dimmed-title styles; the stored theme, orientation and
     * language are not applied.
     */
    public static void selectThemePopup(Activity activity)
    {
        if (!PreferenceHelper.isValid())
            PreferenceHelper.getInstance().setContext(activity);
        if (PreferenceHelper.getInstance().isLightTheme())
            activity.setTheme(R.style.Theme_D1TitleDim_Light);
        else
            activity.setTheme(R.style.Theme_D1TitleDim);
    }

    public static void updateLanguage(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = sp.getString("locale_override", "");
        updateLanguage(context, lang);
    }

    /**
     * An empty or null lang falls back to Locale.getDefault(). Only the locale is set on a fresh
     * Configuration, which is then applied to the context's resources.
     */
    public static void updateLanguage(Context context, String lang) {
        Configuration cfg = new Configuration();
        if (!TextUtils.isEmpty(lang))
            cfg.locale = new Locale(lang);
        else
            cfg.locale = Locale.getDefault();

        context.getResources().updateConfiguration(cfg, null);
    }
}
