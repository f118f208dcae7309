/*
 * Shows the settings screen from an XML resource and wires each entry to its behaviour. List
 * entries show their chosen value in the summary, favorites can be backed up to and restored from
 * a file, and the aircraft speed gets a readable summary. Some switches are disabled when the
 * device lacks the matching hardware or when the theme switch is on. The theme state at start is
 * compared on back to report whether it changed, and destroying the screen reloads the app helper.
 */
package org.syrivan.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;
import org.syrivan.dialogs.DatabaseLoader;
import org.syrivan.tools.AppSettings;
import org.jraf.android.backport.switchwidget.SwitchPreference;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {

    private static final String TAG = "Preferences";

    /**
     * Theme switch value read after the preferences load; onBackPressed compares the switch
     * against it.
     */
    private boolean themeAtStart;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the window is built with it.
		if (AppSettings.isThemeEnabled(this)) {
			setTheme(R.style.AppTheme_Light);
		}
		super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

		themeAtStart = AppSettings.isThemeEnabled(this);

		// Each call sets the summary to the label plus the current entry and keeps it updated on
		// change.
		bindListPreference("preferences_notam_source",	    R.string.prefs_notam_summary);
        bindListPreference("preferences_notam_language",	R.string.prefs_language_summary);
        bindListPreference("preferences_distance",		    R.string.prefs_distance_summary);
        bindListPreference("preferences_speed",		        R.string.prefs_speed_summary);
        bindListPreference("preferences_altitude",          R.string.prefs_altitude_summary);
        bindListPreference("preferences_latlng",            R.string.prefs_latlng_summary);
        bindListPreference("preferences_pressure",          R.string.prefs_pressure_summary);
        bindListPreference("preferences_temperature",       R.string.prefs_temperature_summary);
		bindListPreference("preferences_visibility",        R.string.prefs_visibility_summary);

		// save-favorites
		try {
			// Each feature is wired in its own try, so one failure is logged without stopping the
			// rest of the setup.
			Preference favorites = findPreference("preferences_save_favorites");
			if (favorites != null) {
				favorites.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if (AviationTools.getInstance(Preferences.this).getDatabase().saveFavoritesToFile()) {
							Toast.makeText(getApplicationContext(), "Backup favorites : OK !", Toast.LENGTH_SHORT).show();
							// A successful backup produces the file, so restore, which is disabled
							// below when no file exists, is enabled at once.
							Preference restore = findPreference("preferences_restore_favorites");
							if (restore != null) {
								restore.setEnabled(true);
							}
						}
						else {
							Toast.makeText(getApplicationContext(), "Backup favorites : Error !", Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});
			}
		}
		catch(Exception e) {
			Log.e(TAG, "onCreate() / saveFavorites", e);
		}

		// restore-favorites
		try {
			Preference restore = findPreference("preferences_restore_favorites");
			if (restore != null) {
				// Restore stays disabled until a backup file exists.
				if (!AviationTools.getInstance(this).getFavoriteFile().exists()) {
					restore.setEnabled(false);
				}
				restore.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if (AviationTools.getInstance(Preferences.this).getDatabase().loadFavoritesFromFile()) {
							Toast.makeText(getApplicationContext(), "Restore favorites : OK !", Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(getApplicationContext(), "Restore favorites : Error !", Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});
			}
		}
		catch(Exception e) {
			Log.e(TAG, "onCreate() / restoreFavorites", e);
		}

        // googlePlus
        try {
            Preference googlePlus = findPreference("preferences_google_plus");
            if (googlePlus != null) {
                googlePlus.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("https://profile.example/u/0/000000000000000000000/posts"));
                        Preferences.this.startActivity(intent);
                        // Returning false leaves the click to the preference's default handling
                        // after the view intent is started.
                        return false;
                    }
                });
            }
        }
        catch(Exception e) {
            Log.e(TAG, "onCreate() / googlePlus", e);
        }

		// donate
		try {
			Preference donate = findPreference("preferences_donate");
			if (donate != null) {
				AviationTools.getInstance(this);
				if (AviationTools.isDebugBuild()) {
					donate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.syrivan.aviatool.donate"));
							Preferences.this.startActivity(intent);
							return false;
						}
					});
				} else {
					PreferenceCategory category = (PreferenceCategory) findPreference("preferences_category_debug");
					if (category != null) {
						category.removePreference(donate);
					}
				}
			}
		}
		catch(Exception e) {
			Log.e(TAG, "onCreate() / donate", e);
		}

		// aircraftSpeed
		try {
			EditTextPreference aircraftSpeed = (EditTextPreference) findPreference("preferences_aircraft_speed");
			if (aircraftSpeed != null) {
				// The summary is set from the stored speed at start and again on every change;
				// returning true accepts the new value.
				this.updateSpeedSummary(aircraftSpeed, AviationTools.getInstance(this).getAppHelper().getAircraftSpeed());
				aircraftSpeed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Preferences.this.updateSpeedSummary(preference, newValue);
						return true;
					}
				});
			}
		}
		catch(Exception e) {
			Log.e(TAG, "onCreate() / PREF_AIRCRAFT_SPEED", e);
		}

		// GSM / GPS
		if (!AviationTools.getInstance(this).hasGps()) {
			SwitchPreference prefLocationGps = (SwitchPreference) findPreference("preferences_position_gps");
			if (prefLocationGps != null) {
				prefLocationGps.setEnabled(false);
			}
		}

		if (!AviationTools.getInstance(this).hasNetwork()) {
			SwitchPreference prefLocationGsm = (SwitchPreference) findPreference("preferences_position_gsm");
			if (prefLocationGsm != null) {
				prefLocationGsm.setEnabled(false);
			}
		}

		final SwitchPreference prefTheme = (SwitchPreference) findPreference("preferences_theme");
		if (prefTheme != null) {
			// Background is available only while the theme switch is off; turning the theme on
			// also unchecks background through setBackgroundEnabled.
			this.setBackgroundEnabled(!prefTheme.isChecked());
			prefTheme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Preferences.this.setBackgroundEnabled(!((Boolean) newValue));
					return true;
				}
			});
		}

		Preference prefReset = findPreference("preferences_reset");
		prefReset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				DatabaseLoader.openDatabaseActivity(Preferences.this);
				return false;
			}
		});
	}

	/**
	 * Any value that is null or not a whole number counts as 0, which is shown as disabled; for
	 * example "120" gives "<label> : 120 kt" and "abc" gives the disabled text.
	 */
	protected void updateSpeedSummary(final Preference speedPreference, Object newValue) {
		int speed = 0;
		if (newValue != null) {
			try { // assert is numeric
				speed = Integer.parseInt(newValue.toString());
			}
			catch(Exception e) {
				Log.e(TAG, "setAircraftSpeedSummary()", e);
			}
		}
        setSpeedSummary(speedPreference, speed);
	}

	protected void setSpeedSummary(Preference speedPreference, int speed) {
		String summary = getString(R.string.prefs_aircraft_speed_summary) + " : ";
		summary += (speed > 0) ? speed + " kt" : getString(R.string.disabled);

		// The remarks also appear when the summary is first set in onCreate, so a stored speed of
		// 45 shows the slow message each time the screen opens, while 0 shows neither.
		if (speed > 500) {
			Toast.makeText(this, "Wow, you're aircraft is very fast ! ;-)", Toast.LENGTH_SHORT).show();
		}
		else if (speed > 0 && speed <= 60) {
			Toast.makeText(this, "Wow, you're aircraft is very slow ! ;-)", Toast.LENGTH_SHORT).show();
		}

		speedPreference.setSummary(summary);
	}

	/**
	 * Returns the list preference, or null when the key is absent from the XML, in which case
	 * nothing is bound.
	 */
	public ListPreference bindListPreference(final String prefName, final int prefInfo) {
		ListPreference listPreference = (ListPreference) findPreference(prefName);

		if (listPreference != null) {
			this.updateListSummary(listPreference, prefInfo, listPreference.getValue());
			listPreference
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
														  Object newValue) {
							Preferences.this.updateListSummary((ListPreference) preference, prefInfo,
									(String) newValue);
							return true;
						}
					});
		}

		return listPreference;
	}

	@SuppressWarnings("deprecation")
	public void updateListSummary(ListPreference listPreference, int prefInfo,
								  String value) {
		if (listPreference != null && value != null) {
			int index = listPreference.findIndexOfValue(value);
			if (index >= 0) {
				CharSequence[] listEntries = listPreference.getEntries();
				if (index < listEntries.length) {
					String summary = getString(prefInfo) + " : " + listEntries[index].toString();
					listPreference.setSummary(summary);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Calls reload on the app helper each time the screen is destroyed, after any changes made
		// here.
		AviationTools.getInstance(this).getAppHelper().reload();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		SwitchPreference prefTheme = (SwitchPreference) findPreference("preferences_theme");
		// The result code is OK either way; the extra is true only when the theme switch differs
		// from its state at start, so the result tells whether the theme changed on this screen.
		if (prefTheme.isChecked() != themeAtStart) {
			setResultWithIntent(RESULT_OK, new Intent().putExtra("preferences_theme", true));
		} else {
			setResultWithIntent(RESULT_OK, new Intent().putExtra("preferences_theme", false));
		}
		super.onBackPressed();
	}

	private void setResultWithIntent(int resultCode, Intent data) {
		// When this activity is embedded in a parent, the parent gets the result as well as this
		// activity.
		if (getParent() != null) {
			getParent().setResult(resultCode, data);
		}
		setResult(resultCode, data);
	}

	/**
	 * Disabling also unchecks the switch, so a background setting cannot stay on while it is
	 * greyed out.
	 */
	public void setBackgroundEnabled(boolean isEnabled) {
		SwitchPreference prefBackground = (SwitchPreference) findPreference("preferences_background");
		if (prefBackground != null) {
			prefBackground.setEnabled(isEnabled);
			if (!isEnabled) {
				prefBackground.setChecked(false);
			}
		}
	}
}
