/*
 * Shows the style settings of a mapsforge render theme menu that the starting intent passes as a
 * serializable extra. The activity hosts one StyleFragment, which builds its screen in code: a
 * list of the visible style layers stored under the menu id, then one checkbox per overlay of the
 * selected style. While the fragment is resumed, it listens to the shared preferences and rebuilds
 * the whole screen when the style key changes, because each style has its own overlays.
 */
package cz.prileno.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

import cz.prileno.R;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.utils.ThemeSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Style settings of the mapsforge render theme ("renderthememenu"): the style (a base layer) under
 * the menu id, and its overlays on or off under their ids, in the default preferences, where the
 * maps read them (getCategories of GcDetMapNew and GcDetMap).
 */
public class MfSettingsAppCompactActivity extends AppCompatActivity {
	public static final String RENDERTHEME_MENU = "renderthememenu";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceHelper.getInstance().setContext(getApplicationContext());
		ThemeSelector.selectTheme(this);
		super.onCreate(savedInstanceState);
		setTitle(R.string.scr_mf_title);
		// On recreation the restored fragment is kept instead of being replaced by a new one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new StyleFragment())
					.commit();
		}
	}

	public static class StyleFragment extends PreferenceFragmentCompat
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		private XmlRenderThemeStyleMenu menu;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Without the extra, menu stays null and buildMenu leaves the screen empty.
			menu = (XmlRenderThemeStyleMenu) requireActivity().getIntent().getSerializableExtra(RENDERTHEME_MENU);
			setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
			buildMenu();
		}

		/**
		 * The style list, and the overlays of the style chosen.
		 */
		private void buildMenu() {
			PreferenceScreen screen = getPreferenceScreen();
			// Clearing first lets a rebuild after a style change replace the old overlay
			// checkboxes instead of adding to them.
			screen.removeAll();
			if (menu == null)
				return;
			Context context = requireContext();
			String language = Locale.getDefault().getLanguage();

			List<CharSequence> entries = new ArrayList<>();
			List<CharSequence> values = new ArrayList<>();
			for (XmlRenderThemeStyleLayer layer : menu.getLayers().values()) {
				// Hidden layers are not offered as styles, though getLayer below can still find
				// them.
				if (layer.isVisible()) {
					entries.add(layer.getTitle(language));
					values.add(layer.getId());
				}
			}
			ListPreference style = new ListPreference(context);
			style.setKey(menu.getId());
			style.setTitle(R.string.scr_mf_style);
			style.setDialogTitle(R.string.scr_mf_style);
			style.setEntries(entries.toArray(new CharSequence[0]));
			style.setEntryValues(values.toArray(new CharSequence[0]));
			style.setDefaultValue(menu.getDefaultValue());
			style.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			screen.addPreference(style);

			// Falls back to the menu default, as the list does, so the overlays shown match the
			// effective style even before anything is stored.
			String selection = getPreferenceManager().getSharedPreferences().getString(menu.getId(), menu.getDefaultValue());
			XmlRenderThemeStyleLayer baseLayer = menu.getLayer(selection);
			// A stored id that the menu lacks leaves only the style list on the screen.
			if (baseLayer == null)
				return;
			for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
				CheckBoxPreference checkBox = new CheckBoxPreference(context);
				checkBox.setKey(overlay.getId());
				checkBox.setTitle(overlay.getTitle(language));
				checkBox.setDefaultValue(overlay.isEnabled());
				screen.addPreference(checkBox);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Registered only between onResume and onPause, so changes made while paused trigger
			// no rebuild.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// another style has other overlays
			if (menu != null && menu.getId().equals(key))
				buildMenu();
		}
	}
}
