/*
 * Shows one section of the app's settings, picked by the section_number argument, as a preference
 * fragment that several pages of a pager share. onViewCreated loads that section's XML and adjusts
 * its entries at runtime. It then registers the page as a shared-preferences listener and fills
 * every summary. Later edits come through onSharedPreferenceChanged, which applies side effects
 * such as reloading data, navigating up, or showing a warning, and then refreshes the summary.
 * Custom preference types open their own dialog fragments. Results from the ringtone picker and
 * the map-config editor return through onActivityResult, and restartMe asks the
 * PreferencesPagerHost to rebuild the pages.
 */
package cz.prileno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.List;

import cz.prileno.admc.MapConfigEditor;
import cz.prileno.map.MapConfig;
import cz.prileno.ui.preferences.dialog.ColorPreferenceDialog;
import cz.prileno.ui.preferences.dialog.CoordPreferenceDialog;
import cz.prileno.ui.preferences.dialog.DateTimePreferenceDialog;
import cz.prileno.ui.preferences.dialog.EditTextDelPreferenceDialog;
import cz.prileno.ui.preferences.dialog.FilePreferenceDialog;
import cz.prileno.ui.preferences.dialog.GeocodingPreferenceDialog;
import cz.prileno.ui.preferences.dialog.HelpResetPreferenceDialog;
import cz.prileno.ui.preferences.dialog.QSClearPreferenceDialog;
import cz.prileno.ui.preferences.dialog.TabOrderDialogPreferenceDialog;
import cz.prileno.ui.preferences.dialog.TimePreferenceDialog;
import cz.prileno.ui.preferences.preference.ColorPreference;
import cz.prileno.ui.preferences.preference.CoordPreference;
import cz.prileno.ui.preferences.preference.DateTimePreference;
import cz.prileno.ui.preferences.preference.EditTextDelPreference;
import cz.prileno.ui.preferences.preference.FilePreference;
import cz.prileno.ui.preferences.preference.GeocodingPreference;
import cz.prileno.ui.preferences.preference.HelpResetPreference;
import cz.prileno.ui.preferences.preference.QSClearPreference;
import cz.prileno.ui.preferences.preference.TabOrderDialogPreference;
import cz.prileno.ui.preferences.preference.TimePreference;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

/**
 * Warnings are suppressed because this class calls deprecated fragment APIs such as
 * startActivityForResult, setTargetFragment and getFragmentManager.
 */
@SuppressWarnings("deprecation")
public class PreferencesPage extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code for the map-config editor. It differs from DLG_ALERT1 and DLG_ALERT2 (2 and 3),
     * so onActivityResult can tell the three results apart.
     */
    public static final int DLG_MAP_CONFIG_EDITOR = 1;
    /**
     * Argument key read in onViewCreated. It should hold one of the TAB_ values; for any other
     * value no XML is loaded, and the screen stays null.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Section numbers 0 to 6, each mapped to one XML resource in onViewCreated and also passed to
     * restartMe to choose the page to return to.
     */
    public static final int TAB_GEN = 0;
    public static final int TAB_LST = 1;
    public static final int TAB_LOG = 2;
    public static final int TAB_MAP = 3;
    public static final int TAB_WPT = 4;
    public static final int TAB_ALERT = 5;
    public static final int TAB_TRACK = 6;

    /**
     * Request code given to ActivityCompat.requestPermissions; the framework delivers the grant
     * result to the activity's permission callback, not to this fragment.
     */
    public static int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
    public static final int DLG_ALERT1 = 2;
    public static final int DLG_ALERT2 = 3;

    /**
     * Stays -1 until onViewCreated stores the section. onResume and the external-search check
     * compare it with TAB_GEN.
     */
    private int index = -1;
    /**
     * Language code taken when the view is built; "cs" (and "sk" for the search notice) selects
     * the localized help content.
     */
    private String lang = "";

    /**
     * Map source and type saved before the map-config editor opens, and written back in
     * onActivityResult because the editor can change them.
     */
    private int saveMapSource;
    private int saveMapType;

    /**
     * Ensures that the external-search notice appears at most once for each instance of this page.
     */
    private boolean extSearchWarning = true;

    /**
     * Returns true when no storage permission is needed or it is already granted. Returns false
     * right after issuing a request; the answer arrives later and asynchronously, so false means
     * "not granted yet", not "denied".
     */
    public static boolean checkExtStoragePermission(Activity activity) {
        if (PreferenceHelper.getInstance().isStoragePermissionNeeded()) {
            if (ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Preferences are built here instead of in onCreatePreferences, because that method is
        // left empty.
        super.onViewCreated(view, savedInstanceState);
        lang = PreferenceHelper.getInstance().getLanguage();

        // The fragment must be created with an arguments bundle. A bundle that lacks this key
        // yields 0 from getInt, which selects TAB_GEN.
        int section = getArguments().getInt(ARG_SECTION_NUMBER);
        index = section;
        switch (section) {
            case TAB_GEN: // GENERAL
                addPreferencesFromResource(R.xml.pref_gen);
                // The storage choices depend on whether PreferenceHelper reports an SD card, so
                // one of two pairs of entry and value arrays is installed.
                ListPreference l = (ListPreference) findPreference("storage");
                if (PreferenceHelper.getInstance().isSdCard()) {
                    l.setEntries(getResources().getStringArray(R.array.sysStorage));
                    l.setEntryValues(getResources().getStringArray(R.array.sysStorageValues));
                } else {
                    l.setEntries(getResources().getStringArray(R.array.sysStorage0));
                    l.setEntryValues(getResources().getStringArray(R.array.sysStorageValues0));
                }
                // Shows the data-folder picker only when "any" storage is chosen. Returning true
                // lets the new value be saved.
                l.setOnPreferenceChangeListener((preference, newValue) -> {
                    String v = newValue.toString();
                    showDataFolderPref(v.equals("any"));
                    return true;
                });
                // Sets the initial visibility from the current value; getValue() must be non-null
                // here.
                showDataFolderPref(l.getValue().equals("any"));
                break;

            case TAB_LST: // LISTINGS
                addPreferencesFromResource(R.xml.pref_cache);
                break;

            case TAB_LOG: // LOGGING
                addPreferencesFromResource(R.xml.pref_logs);
                EditTextDelPreference foundsNumber = (EditTextDelPreference) findPreference("pref_extra_founds");
                // Only the keyboard is restricted to digits; the value is still stored as text.
                foundsNumber.setOnBindEditTextListener(
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
                break;

            case TAB_MAP: // MAPS
                addPreferencesFromResource(R.xml.pref_map);
                // isFixed means the config file failed to load and a default configuration took
                // its place; the dialog reports the parse error from getErrorMessage.
                final MapConfig mc = MapConfig.getInstance();
                if (mc.isFixed()) {
                    // configuration error, default configuration is used
                    new AlertDialog.Builder(getActivity()).setMessage("Invalid map-config.xml, using default configuration of maps\n\n" + mc.getErrorMessage()).setPositiveButton(android.R.string.ok, null).show();
                }
                // Only a valid config fills the source and type lists and the overlay checkboxes;
                // otherwise both lists are disabled.
                if (mc.isValid()) {
                    ListPreference pref = (ListPreference) getPreferenceScreen().findPreference("pref_map_src");
                    pref.setEntries(mc.getMapSrcEntries());
                    pref.setEntryValues(mc.getMapSrcEntryValues());
                    // Returning true saves the new source before the page is rebuilt, so the type
                    // list and overlays match it when restartMe recreates the page.
                    pref.setOnPreferenceChangeListener((preference, newValue) -> {
                        // restart activity to show changes
                        restartMe(TAB_MAP);
                        return true;
                    });

                    ListPreference pref2 = (ListPreference) getPreferenceScreen().findPreference("pref_map_type");
                    Preference ps = getPreferenceScreen().findPreference("pref_map_get");
                    // Opens the vector-map help page in a browser, in Czech when lang is "cs" and
                    // in English otherwise.
                    ps.setOnPreferenceClickListener(preference -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        if ("cs".equalsIgnoreCase(lang)) {
                            browserIntent.setData(Uri.parse("http://docs.example/doku.php?id=user:vector_maps"));
                        } else {
                            browserIntent.setData(Uri.parse("http://docs.example/doku.php?id=en:user:vector_maps"));
                        }
                        startActivity(browserIntent);
                        return true;
                    });
                    pref2.setEntries(mc.getMapTypeEntries());
                    pref2.setEntryValues(mc.getMapTypeEntryValues());
                    // Checks overlay slots 0 to 4. Each slot that exists becomes a checkbox with
                    // the key "pref_map_ovr" plus the slot, added to the "map" category; slot 2,
                    // for example, gives pref_map_ovr2. These checkboxes are created anew each
                    // time the page is built.
                    for (int i = 0; i < 5; i++) {
                        if (mc.isMapOverlay(i)) {
                            CheckBoxPreference cb = new CheckBoxPreference(getActivity());
                            cb.setKey("pref_map_ovr" + i);
                            cb.setTitle(mc.getMapOverlayName(i));
                            cb.setChecked(mc.isMapOverlayChecked(i));
                            ((PreferenceCategory)getPreferenceScreen().findPreference("map")).addPreference(cb);
                        }
                    }
                    // The editor entry may be absent from the screen, so the listener is attached
                    // only when it is found.
                    Preference pref3 = getPreferenceScreen().findPreference("pref_map_cfg");
                    if (pref3 != null) {
                        pref3.setOnPreferenceClickListener(preference -> {
                            // save actual map source and type, editor can change them
                            saveMapSource = PreferenceHelper.getInstance().getMapSource();
                            saveMapType = PreferenceHelper.getInstance().getMapType();
                            startActivityForResult(new Intent(getActivity(), MapConfigEditor.class), DLG_MAP_CONFIG_EDITOR);
                            return true;
                        });
                    }
                } else {
                    ((ListPreference) getPreferenceScreen().findPreference("pref_map_src")).setEnabled(false);
                    ((ListPreference) getPreferenceScreen().findPreference("pref_map_type")).setEnabled(false);
                }
                break;
            case TAB_WPT:
                addPreferencesFromResource(R.xml.pref_wpt);
                break;
            case TAB_ALERT: // ALERTS
                addPreferencesFromResource(R.xml.pref_alert);
                EditTextDelPreference dist1 = (EditTextDelPreference) findPreference("pref_alert_dist1");
                dist1.setOnBindEditTextListener(
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
                EditTextDelPreference dist2 = (EditTextDelPreference) findPreference("pref_alert_dist2");
                dist2.setOnBindEditTextListener(
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
                break;
            case TAB_TRACK:
                addPreferencesFromResource(R.xml.pref_track);
                EditTextPreference splitDist = (EditTextPreference) findPreference("pref_split_dist");
                splitDist.setOnBindEditTextListener(
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
                break;
        }

        // Registered after the screen is built so later edits refresh summaries. onDestroyView
        // removes the registration.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        if (getPreferenceScreen() != null) {
            // Only top-level items are walked here; initSummary recurses into categories.
            for (int i=0; i<getPreferenceScreen().getPreferenceCount(); i++) {
                initSummary(getPreferenceScreen().getPreference(i));
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onDestroyView() {
        // a page the pager has dropped must not react to later changes
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    public void onResume() {
        super.onResume();

        // Writes the XML defaults for the general, map and alert sections into shared preferences.
        // With readAgain false, the framework does this only on its first run.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_gen, false);
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_map, false);
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_alert, false);

        // The file paths shown on the general page are reloaded from PreferenceHelper each time
        // the page resumes, because they can change outside this page.
        if (index == TAB_GEN){  // General
            FilePreference datafolder = (FilePreference) findPreference("datafolder");
            if (datafolder!=null){
                datafolder.setText(PreferenceHelper.getInstance().getDataFolder());
                FilePreference database = (FilePreference) findPreference("database");
                database.setText(PreferenceHelper.getInstance().getDatabase());
            }
            String dataFolder = PreferenceHelper.getInstance().getDataFolder();
            FilePreference database = (FilePreference) findPreference("database");
            if (database!=null){
                // Shows the database relative to the data folder. For example, folder "/x/gg" with
                // database "/x/gg/c.db" shows "c.db", while a database outside the folder keeps
                // its full path.
                database.setText(PreferenceHelper.getInstance().getDatabase().replace(dataFolder + "/", ""));
            }
        }
    }

    public void onPause(){
        super.onPause();
        // Writes the settings out through PreferenceHelper every time the page pauses.
        PreferenceHelper.getInstance().exportIni(true);
    }

    /**
     * Receives changes to any key in the default shared preferences, including keys that belong to
     * other pages. Side effects are applied first and the summary is refreshed last.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The permission request is only started; the rest of the method continues without waiting
        // for the answer.
        if (key.equals("datafolder")) {
            // request permission to external storage
            checkExtStoragePermission(getActivity());
        }

        if (key.equals("datafolder") || key.equals("database")) {
            // A new data location means other database tables and cached data, so the tables are
            // checked, a reload is flagged, and the current cache icon is reset.
            GgDbAdapter.getInstance().checkTables();
            GlobalDataManager.getInstance().setNeedReload(true);
            PreferenceHelper.getInstance().resetCurrentCacheIcon();
        }

        // A theme or locale change leaves the settings by navigating up to MainActivity. The early
        // return skips the summary update on the page being left; with no activity, processing
        // continues.
        if (key.equals("theme") || key.equals("locale_override")) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Intent upIntent = new Intent(activity, MainActivity.class);
                NavUtils.navigateUpTo(activity, upIntent);
                return;
            }
        }

        if (key.equals("nickname")) {
            // A new nickname clears the stored user id.
            PreferenceHelper.getInstance().setUserId("");
        }

        if (key.equals("extSearch")) {
            // The notice appears only when the search is turned on, only from the general page,
            // and only once, because the flag is cleared before the dialog is built.
            if (PreferenceHelper.getInstance().getExtSearch() && (index == TAB_GEN) && extSearchWarning) {
                extSearchWarning = false;
                // Any exception while creating the WebView or the dialog is ignored, so the
                // setting stays saved even when the notice cannot be shown.
                try {
                    WebView wv = new WebView(getActivity());
                    if ("cs".equalsIgnoreCase(lang) || "sk".equalsIgnoreCase(lang)) {
                        wv.loadUrl("file:///android_asset/ext_search-cs.html");
                    } else {
                        wv.loadUrl("file:///android_asset/ext_search.html");
                    }
                    new AlertDialog.Builder(getActivity()).setView(wv).setTitle(android.R.string.dialog_alert_title).setPositiveButton(android.R.string.ok, null).show();
                } catch (Exception ignored) {
                }
            }
        }
        // findPreference returns null for keys that belong to other pages; updatePrefSummary
        // ignores null.
        updatePrefSummary(findPreference(key));
    }

    /**
     * Recurses through categories so every leaf preference gets its summary. Groups that are not
     * categories are passed to updatePrefSummary as they are.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * The checks are separate ifs rather than else-ifs, so a preference that matches more than one
     * gets the summary from the last match. The sound check goes by key prefix, not by type.
     */
    private void updatePrefSummary(Preference p) {
        if (p == null) return;
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editPref = (EditTextPreference) p;
            // The split distance gets the unit set in PreferenceHelper: "5" becomes "5 km" when
            // units are "metric", and "5 mi" otherwise.
            if (p.getKey().equals("pref_split_dist")) {
                if (PreferenceHelper.getInstance().getUnits().equals("metric")) {
                    p.setSummary(editPref.getText() + " km");
                } else {
                    p.setSummary(editPref.getText() + " mi");
                }
            } else if (p.getKey().equals("pref_logs_friends")) {
                // An empty friends list shows the hint from pref_logs_friends_s instead of a blank
                // summary.
                if (editPref.getText().length() > 0) {
                    p.setSummary(editPref.getText());
                } else {
                    p.setSummary(getString(R.string.pref_logs_friends_s));
                }
            } else {
                p.setSummary(editPref.getText());
            }
        }
        if (p instanceof FilePreference) {
            FilePreference fp = (FilePreference) p;
            p.setSummary(fp.getText());
        }
        // The stored URI is read directly; an empty string means silent. When RingtoneManager
        // returns null for the URI, the summary shows "???".
        if (p.getKey().startsWith("pref_alert_sound")) {
            Uri uri = Uri.parse(p.getSharedPreferences().getString(p.getKey(), ""));
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
            p.setSummary(null != ringtone ? ringtone.getTitle(getActivity()) : "???");
        }
        if (p instanceof ColorPreference) {
            ColorPreference color = (ColorPreference) p;
            // The summary is a bar of block characters tinted with the stored colour, so the
            // colour itself is visible in the list.
            Spannable summary = new SpannableString("██████████████████");
            summary.setSpan(new ForegroundColorSpan(PreferenceHelper.getInstance().getColor(color.getKey())),0, summary.length(), 0);
            p.setSummary(summary);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final String key = preference.getKey();
        if (key.startsWith("pref_alert_sound")) {
            Uri alert = null;
            // An unset key defaults to the system notification sound. An empty stored value means
            // silent and is passed on as a null existing URI.
            String alertVal = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(key, "content://settings/system/notification_sound");
            if (TextUtils.isEmpty(alertVal)) {
                alert = null;
            } else {
                alert = Uri.parse(alertVal);
            }
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alert);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            // Only pref_alert_sound1 maps to DLG_ALERT1; every other sound key maps to DLG_ALERT2,
            // which writes pref_alert_sound2.
            if (key.equals("pref_alert_sound1")) {
                startActivityForResult(intent, DLG_ALERT1);
            } else {
                startActivityForResult(intent, DLG_ALERT2);
            }
            return true;
        } else {
            return super.onPreferenceTreeClick(preference);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editor result is handled whatever its resultCode is, so the page is rebuilt even
        // after a cancel.
        if (requestCode==DLG_MAP_CONFIG_EDITOR) {
            // restore map source and type
            PreferenceHelper.getInstance().setMapSource(saveMapSource);
            PreferenceHelper.getInstance().setMapType(saveMapType);
            // rebuild whole preferences, incl. map config
            MapConfig.deleteInstance();
            restartMe(TAB_MAP);
        } else if (requestCode==DLG_ALERT1 || requestCode==DLG_ALERT2) {
            // A cancelled picker leaves the stored sound unchanged.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // A null pick means "silent" and is stored as "", which onPreferenceTreeClick later
            // turns back into a null existing URI.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor prefs = sp.edit();

            if (requestCode==DLG_ALERT1) {
                prefs.putString("pref_alert_sound1", uri != null ? uri.toString() : "");
            } else {
                prefs.putString("pref_alert_sound2", uri != null ? uri.toString() : "");
            }
            // The synchronous commit triggers onSharedPreferenceChanged, which refreshes the
            // sound's summary with the new ringtone title.
            prefs.commit();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Records the tab to reopen, then searches the fragment manager for the PreferencesPagerHost.
     * If several match, the last one wins. Without a manager or a host, only the tab is recorded.
     */
    private void restartMe(int newTab) {
        GlobalDataManager.getInstance().setCurrentTab(GlobalDataManager.CURR_TAB_PREFS, newTab);
        PreferencesPagerHost prefShowActA = null;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof PreferencesPagerHost) {
                prefShowActA = (PreferencesPagerHost) fragment;
            }
        }
        if (prefShowActA != null) {
            prefShowActA.restartMe();
        }
    }

    /**
     * Adds or removes the data-folder picker in the "files" category at runtime, finding it by its
     * "datafolder" key when removing it.
     */
    private void showDataFolderPref(boolean show) {
        if (show) {
            FilePreference datafolder = new FilePreference(getActivity());
            datafolder.setKey("datafolder");
            datafolder.setTitle(R.string.pref_datafolder);
            datafolder.setFileMask("[dir]");
            // The picker's text comes from PreferenceHelper rather than from the stored
            // preference, and the summary is set here because initSummary may already have run.
            datafolder.setText(PreferenceHelper.getInstance().getDataFolder());
            datafolder.setSummary(datafolder.getText());
            ((PreferenceCategory) getPreferenceScreen().findPreference("files")).addPreference(datafolder);
        } else {
            Preference datafolder = getPreferenceScreen().findPreference("datafolder");
            if (datafolder != null) {
                ((PreferenceCategory) getPreferenceScreen().findPreference("files")).removePreference(datafolder);
            }
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Maps each custom preference type to its dialog, which gets the key, this fragment as
        // target, and a tag for the type. The instanceof chain stops at the first match, so a
        // subclass of an earlier type would get that earlier dialog.
        DialogFragment dialogFragment = null;
        if (preference instanceof EditTextDelPreference) {
            dialogFragment = EditTextDelPreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "EditTextDelPreference");
        } else if (preference instanceof ColorPreference) {
            dialogFragment = ColorPreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "ColorPreference");
        } else if (preference instanceof CoordPreference) {
            dialogFragment = CoordPreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "CoordPreference");
        } else if (preference instanceof TimePreference) {
            dialogFragment = TimePreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "TimePreference");
        } else if (preference instanceof DateTimePreference) {
            dialogFragment = DateTimePreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "DateTimePreference");
        } else if (preference instanceof FilePreference) {
            dialogFragment = FilePreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "FilePreference");
        } else if (preference instanceof GeocodingPreference) {
            dialogFragment = GeocodingPreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "GeocodingPreference");
        } else if (preference instanceof HelpResetPreference) {
            dialogFragment = HelpResetPreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "HelpResetPreference");
        } else if (preference instanceof QSClearPreference) {
            dialogFragment = QSClearPreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "QSClearPreference");
        } else if (preference instanceof TabOrderDialogPreference) {
            dialogFragment = TabOrderDialogPreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "TabOrderDialogPreference");
        } else {
            // Other preference types fall back to the standard androidx dialogs.
            super.onDisplayPreferenceDialog(preference);
        }
    }

}
