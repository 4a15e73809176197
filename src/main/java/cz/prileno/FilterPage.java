/*
 * Shows one tab of cache filter settings, picked by the "section_number" argument, by loading that
 * tab's preference XML once the view exists. The location tab fills a waypoint list and lets a
 * geocoding result or a chosen waypoint write the manual latitude and longitude. The tags tab
 * loads tag categories and values from the database in a background task. The fragment listens for
 * shared-preference changes from onViewCreated until onDestroy; each change refreshes summaries
 * and flags the current cache with setLite(true). setSummaryAll also decides enabling: while a GC
 * code filter is set, only "flt_code" stays enabled.
 */
package cz.prileno;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import cz.prileno.data.GeoCache;
import cz.prileno.data.Waypoint;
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
import cz.prileno.utils.CacheFilter;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;

import java.util.List;

/**
 * This fragment shows multiple filter preference options.
 *
 */
public class FilterPage extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Section numbers of the two tabs that need extra wiring beyond loading their XML.
	 */
	private static final int TAB_LOC = 4;
	private static final int TAB_TAGS = 5;

	/**
	 * Stays -1 until onViewCreated reads the section number.
	 */
	private int index = -1;
	private ListPreference prefUseTag;
	private ListPreference prefCategory;
	private ListPreference prefValue;
	private CoordPreference prefLat;
	private CoordPreference prefLon;
	private ListPreference prefAdHocWpt;
	private GeocodingPreference prefGeocoding;
	/**
	 * True only when the ad hoc waypoint list was filled; enableCoordinates uses it so that list
	 * is enabled only when it has entries.
	 */
	private boolean isAdHocWpt = false;
	private GeoCache adHocWpts;

	/**
	 * Left empty because preferences are added in onViewCreated, where the tab index is known.
	 */
	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
	}

	@Override
	public void onViewCreated( View view, Bundle  savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// which one of fragment is this instance
		Bundle args = getArguments();
		// The fragment must be created with arguments; a Bundle without "section_number" gives 0,
		// the properties tab.
		index = args.getInt("section_number");
		switch (index) {
			case 0:
				addPreferencesFromResource(R.xml.pref_filter_prop);
				((EditTextDelPreference) findPreference("flt_max_rows")).setOnBindEditTextListener(
						editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
				break;
			case 1:
				addPreferencesFromResource(R.xml.pref_filter_stars);
				break;
			case 2:
				addPreferencesFromResource(R.xml.pref_filter_ctyp);
				break;
			case 3:
				addPreferencesFromResource(R.xml.pref_filter_wtyp);
				break;
			case TAB_LOC:
				addPreferencesFromResource(R.xml.pref_filter_loc);
				prefLat = (CoordPreference) getPreferenceScreen().findPreference("flt_man_lat");
				prefLon = (CoordPreference) getPreferenceScreen().findPreference("flt_man_lon");
				((EditTextDelPreference) findPreference("flt_distance")).setOnBindEditTextListener(
						editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
				// Takes the waypoints from GlobalDataManager, else reads cache "GC0" from the
				// database and makes it the current cache; a null result leaves the waypoint list
				// unfilled.
				GeoCache adHocWpts = GlobalDataManager.getInstance().getAdHocWpts();
				if (adHocWpts == null) {
					GgDbAdapter dbHlpr = GgDbAdapter.getInstance(true);
					dbHlpr.open();
					adHocWpts = dbHlpr.readCache("GC0", false);
					dbHlpr.close();
					if (adHocWpts != null) {
						GlobalDataManager.getInstance().setCurrentCache(adHocWpts);
					}
				}
				this.adHocWpts = adHocWpts;

				if (adHocWpts != null) {
					if (adHocWpts.wpts != null && adHocWpts.wpts.size() > 0) {
						// Entries show waypoint names and values are positions, so three waypoints
						// give values "0", "1", "2", which index straight back into wpts.
						String[] entries = new String[adHocWpts.wpts.size()];
						String[] entryValues = new String[adHocWpts.wpts.size()];
						int i = 0;
						for (Waypoint wpt : adHocWpts.wpts) {
							entries[i] = wpt.name;
							entryValues[i] = Integer.toString(i);
							i++;
						}
						prefAdHocWpt = (ListPreference) getPreferenceScreen().findPreference("flt_ad_hoc_wpt");
						prefAdHocWpt.setEntries(entries);
						prefAdHocWpt.setEntryValues(entryValues);
						prefAdHocWpt.setOnPreferenceChangeListener((preference, newValue) -> {
							ListPreference listPreference = (ListPreference) preference;
							String entry = (String) newValue;
							// An unknown value gives -1 and leaves the coordinates unchanged, but
							// returning true still stores the choice.
							int wptIdx = listPreference.findIndexOfValue(entry);
							if (wptIdx >= 0) {
								Waypoint wpt = this.adHocWpts.wpts.get(wptIdx);
								// Copies the waypoint's formatted coordinates into the manual
								// fields, then refreshes summaries so the new text shows.
								prefLat.setText(FormatUtils.formatLatH(wpt.getLat()));
								prefLon.setText(FormatUtils.formatLonH(wpt.getLon()));
								setSummaryAll(getPreferenceScreen());
							}
							return true;
						});
						isAdHocWpt = true;
					}
				}

				prefGeocoding = (GeocodingPreference) getPreferenceScreen().findPreference("flt_geocoding");
				prefGeocoding.setOnPreferenceChangeListener((preference, newValue) -> {
					String entry = (String) newValue;
					// Only a value of exactly four space-separated tokens is used: "A B C D" sets
					// latitude "A B" and longitude "C D"; any other count is stored without
					// touching the coordinates.
					String[] coords = entry.split(" ");
					if (coords.length == 4) {
						prefLat.setText(coords[0] + " " + coords[1]);
						prefLon.setText(coords[2] + " " + coords[3]);
						setSummaryAll(getPreferenceScreen());
					}
					return true;
				});
				break;
			case TAB_TAGS:
				addPreferencesFromResource(R.xml.pref_filter_tags);
				prefUseTag = (ListPreference) getPreferenceScreen().findPreference("flt_use_tag");
				prefUseTag.setOnPreferenceChangeListener((preference, newValue) -> {
					enableTags(newValue.toString());
					return true;
				});
				prefCategory = (ListPreference) getPreferenceScreen().findPreference("flt_tag_category");
				// Clears the tag value, then removes and re-adds its preference. The category is
				// set here explicitly because the listener runs before the new value is saved, and
				// the task reads prefCategory.getValue().
				prefCategory.setOnPreferenceChangeListener((preference, newValue) -> {
					prefValue.setValue("");
					getPreferenceScreen().removePreference(prefValue);
					getPreferenceScreen().addPreference(prefValue);
					((ListPreference) preference).setValue(newValue.toString());
					new ReadTagValuesTask().execute();
					return true;
				});
				prefValue = (ListPreference) getPreferenceScreen().findPreference("flt_tag_value");
				// Loads categories and values once when the tab opens.
				new ReadTagValuesTask().execute();
				break;
		}

		// listen to changes
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Runs before enableCoordinates, so the coordinate-specific enabling overrides the blanket
		// enabling done here.
		setSummaryAll(getPreferenceScreen());
		if (index == TAB_LOC) {
			enableCoordinates();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// set the default values
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_prop, false);
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_ctyp, false);
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_wtyp, false);
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_loc, false);
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_filter_tags, false);
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onViewCreated so a destroyed fragment gets no more
		// callbacks.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// enable/disable all filters
		if (key.equals("flt_code")) {
			setSummaryAll(getPreferenceScreen());
		}
		if (key.equals("flt_refPoint")) {
			enableCoordinates();
		}
		// The key may belong to another tab and give null; updatePrefSummary then does nothing,
		// since every instanceof test fails on null.
		Preference pref = findPreference(key);
		updatePrefSummary(pref);
		// Any filter change, from any tab, flags the current cache when one exists.
		if (GlobalDataManager.getInstance().getCurrentCache() != null) {
			GlobalDataManager.getInstance().getCurrentCache().setLite(true);
		}
	}

	// enable manual fields
	private void enableCoordinates() {
		ListPreference prefRefPoint = (ListPreference) findPreference("flt_refPoint");
		if (prefRefPoint != null) {
			String refPoint = prefRefPoint.getValue();
			if (refPoint != null && refPoint.equals("manual")) {
				EditTextPreference prefLat = (EditTextPreference) findPreference("flt_man_lat");
				prefLat.setEnabled(true);
				EditTextPreference prefLon = (EditTextPreference) findPreference("flt_man_lon");
				prefLon.setEnabled(true);
				ListPreference prefAdHoc = (ListPreference) findPreference("flt_ad_hoc_wpt");
				prefAdHoc.setEnabled(isAdHocWpt);
				GeocodingPreference prefGeocoding = (GeocodingPreference) findPreference("flt_geocoding");
				prefGeocoding.setEnabled(true);
			} else {
				EditTextPreference prefLat = (EditTextPreference) findPreference("flt_man_lat");
				prefLat.setEnabled(false);
				EditTextPreference prefLon = (EditTextPreference) findPreference("flt_man_lon");
				prefLon.setEnabled(false);
				ListPreference prefAdHoc = (ListPreference) findPreference("flt_ad_hoc_wpt");
				prefAdHoc.setEnabled(false);
				GeocodingPreference prefGeocoding = (GeocodingPreference) findPreference("flt_geocoding");
				prefGeocoding.setEnabled(false);
			}
		}
	}

	// enable tag category and value fields
	private void enableTags(String useTag) {
		// Only the first entry of the tag mode list disables category and value; a value not in
		// the list gives -1 and enables both.
		if (prefUseTag.findIndexOfValue(useTag) == 0) {
			prefCategory.setEnabled(false);
			prefValue.setEnabled(false);
		} else {
			prefCategory.setEnabled(true);
			prefValue.setEnabled(true);
		}
	}

	// set the summary of preferences
	private void setSummaryAll(PreferenceGroup preferenceGroup) {
		// init summary
		for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
			Preference preference = preferenceGroup.getPreference(i);
			// set summary
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				preference.setSummary(listPreference.getEntry());
			} else if (preference instanceof CoordPreference) {
				CoordPreference editTextPref = (CoordPreference) preference;
				preference.setSummary(editTextPref.getText());
			} else if (preference instanceof EditTextDelPreference) {
				EditTextDelPreference editTextPref = (EditTextDelPreference) preference;
				preference.setSummary(editTextPref.getText());
			} else if (preference instanceof EditTextPreference) {
				((EditTextPreference)preference).setOnBindEditTextListener(
						editText -> {
							if (editText.getInputType() == 129) {
								EditTextPreference edit = (EditTextPreference) preference;
								StringBuilder text = new StringBuilder();
								if (edit.getText() != null) {
									for (int i1 = 0; i1 < edit.getText().length(); i1++) {
										text.append("*");
									}
									preference.setSummary(text.toString());
								}
							} else {
								EditTextPreference edit = (EditTextPreference) preference;
								preference.setSummary(edit.getText());
							}
				});
			} else if (preference instanceof PreferenceScreen || preference instanceof PreferenceCategory) {
				setSummaryAll((PreferenceGroup) preference);
			}
			// set disabled
			String key = preference.getKey();
			// Each preference, groups included, is enabled when the GC code filter is empty;
			// otherwise only "flt_code" stays enabled.
			preference.setEnabled(CacheFilter.isGcCodeEmpty(getActivity()) || (key != null && key.equals("flt_code")));
		}
	}

	// set the summary of the preference
	private void updatePrefSummary(Preference pref) {
		// The branches are not exclusive, so a preference matching several types has its summary
		// set by each; unlike setSummaryAll, EditTextPreference text is shown unmasked here.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
		if (pref instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref;
			pref.setSummary(editTextPref.getText());
		}
		if (pref instanceof FilePreference) {
			FilePreference editTextPref = (FilePreference) pref;
			pref.setSummary(editTextPref.getText());
		}
	}

	/**
	 * on display preference dialog
	 *
	 * @param preference preference
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {

		// Each custom preference type opens its own dialog fragment, targeted at this fragment so
		// the dialog can reach the preference by key; other types fall back to the default dialog.
		final String extra = "Preference";
		// starts correct dialog for correct preference
		if (preference instanceof EditTextDelPreference) {
			DialogFragment dialogFragment = EditTextDelPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "EditTextDelPreference");
		} else if (preference instanceof ColorPreference) {
			DialogFragment dialogFragment = ColorPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "Color"+extra);
		} else if (preference instanceof CoordPreference) {
			DialogFragment dialogFragment = CoordPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "Coord"+extra);
		} else if (preference instanceof TimePreference) {
			DialogFragment dialogFragment = TimePreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "Time"+extra);
		} else if (preference instanceof DateTimePreference) {
			DialogFragment dialogFragment = DateTimePreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "DateTime"+extra);
		} else if (preference instanceof FilePreference) {
			DialogFragment dialogFragment = FilePreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "File"+extra);
		} else if (preference instanceof GeocodingPreference) {
			DialogFragment dialogFragment = GeocodingPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "Geocoding"+extra);
		} else if (preference instanceof HelpResetPreference) {
			DialogFragment dialogFragment = HelpResetPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "HelpReset"+extra);
		} else if (preference instanceof QSClearPreference) {
			DialogFragment dialogFragment = QSClearPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "QSClear"+extra);
		} else if (preference instanceof TabOrderDialogPreference) {
			DialogFragment dialogFragment = TabOrderDialogPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "TabOrderDialog"+extra);
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	// reads the tag categories and values from database
	private class ReadTagValuesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The lists are filled in doInBackground and read in onPostExecute.
		 */
		private ProgressDialog progressDialog = null;
		private List<String> categories = null;
		private List<String> values = null;

		/**
		 * on before background
		 */
		@Override
		protected void onPreExecute() {
			// start progress dialog with localized string
			progressDialog = ProgressDialog.show(FilterPage.this.getActivity(), "", FilterPage.this.getString(R.string.dlg_loading), true);
		}

		/**
		 * on background process
		 *
		 * @param params parameters
		 * @return a null
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// The database is read off the main thread, using the category stored when the task
			// runs.
			GgDbAdapter dbHlpr = GgDbAdapter.getInstance(true);
			dbHlpr.open();
			categories = dbHlpr.getTagCategories();
			values = dbHlpr.getTagValues(prefCategory.getValue());
			dbHlpr.close();
			return null;
		}

		/**
		 * on after background
		 *
		 * @param result result of background processing
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// dialog may already be detached
			}

			// Categories serve as both labels and stored values.
			String[] sea = categories.toArray(new String[]{});
			prefCategory.setEntries(sea);
			prefCategory.setEntryValues(sea);
			// Only when a tag mode other than the first is chosen: the "any" label is prepended
			// for display, and its stored value is then replaced by "". So values [a, b] give
			// entries [any, a, b] and entry values ["", a, b].
			if (prefUseTag.findIndexOfValue(prefUseTag.getValue()) > 0) {
				values.add(0, getResources().getString(R.string.flt_tag_any));
				sea = values.toArray(new String[]{});
				prefValue.setEntries(sea);
				values.set(0, "");
				sea = values.toArray(new String[]{});
				prefValue.setEntryValues(sea);
			}
			// Summaries first, then enableTags, so the tag-mode enabling overrides the blanket
			// enabling in setSummaryAll.
			setSummaryAll(getPreferenceScreen());
			enableTags(prefUseTag.getValue());
		}
	}

}
