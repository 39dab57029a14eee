/*
 * Shows the app's settings screen from the preferences XML and keeps it in step with three stores:
 * units come from DataConverter, the severe filter from the "twcprefs" shared preferences, and the
 * header and pollen flags from TwcPrefs. Listeners enable the tone and vibrate options only while
 * their alert is on, switch the weather header at once, and open a web page or a bug-report email.
 * onPause writes every value back to its store, commits the editor and refreshes the widget
 * service, so apart from the header switch, changes are stored only when the screen is left.
 */
package com.weather.Weather.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.View.GAFilmPreference;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.DebugUtil;
import com.weather.Weather.util.TwcPrefs;
import com.weather.Weather.util.TwcPrefs.Keys;
import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.Weather.widgets.WeatherGadgetService;

public class SettingsActivity extends PreferenceActivity {
	ListPreference mUnits;
	ListPreference mSevere;
	RingtonePreference mSevereTone;
	CheckBoxPreference mSevereVibrate;
	CheckBoxPreference mPollenAlert;
	CheckBoxPreference mHeader;
	CheckBoxPreference mFactoids;
	RingtonePreference mPollenTone;
	CheckBoxPreference mPollenVibrate;
	SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the preferences list
		addPreferencesFromResource(R.xml.preferences);

		// Private store for the severe filter and a copy of the units; written back in
		// savePreferences.
		mPrefs = getSharedPreferences("twcprefs", Context.MODE_PRIVATE);

		// Look up the location widgets so we can customize them
		mUnits = (ListPreference) findPreference("settings_units");
		mSevere = (ListPreference) findPreference("settings_severe_filter");
		mHeader = (CheckBoxPreference) findPreference("settings_header");

		mSevereTone = (RingtonePreference) findPreference("settings_severe_tone");
		mSevereVibrate = (CheckBoxPreference) findPreference("settings_severe_vibrate");

		mPollenAlert = (CheckBoxPreference) findPreference("settings_pollen_alerts_filter");
		mPollenTone = (RingtonePreference) findPreference("settings_pollen_tone");
		mPollenVibrate = (CheckBoxPreference) findPreference("settings_pollen_vibrate");

		// Load initial values
		mUnits.setValue(DataConverter.getUnits());
		// The default "99" applies when nothing has been stored yet; the value "-1" turns the
		// severe tone and vibrate options off below.
		mSevere.setValue(mPrefs.getString("twcSevereFilter", "99"));
		mHeader.setChecked(TwcPrefs.get().getBoolean(Keys.HEADER, true));

		mPollenAlert.setChecked(TwcPrefs.get().getBoolean(Keys.POLLEN_NOTIFICATION, false));
		// Tone and vibrate follow the pollen checkbox, so they can be edited only while pollen
		// alerts are on.
		if (mPollenAlert.isChecked()) {
			mPollenTone.setEnabled(true);
			mPollenVibrate.setEnabled(true);
		} else {
			mPollenTone.setEnabled(false);
			mPollenVibrate.setEnabled(false);
		}

		if (mSevere.getValue().equals("-1")) {
			mSevereTone.setEnabled(false);
			mSevereVibrate.setEnabled(false);
		} else {
			mSevereTone.setEnabled(true);
			mSevereVibrate.setEnabled(true);
		}
		// Returning true accepts the change; newValue is the chosen entry value, so choosing "-1"
		// disables tone and vibrate as the list updates.
		mSevere.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().equals("-1")) {
					mSevereTone.setEnabled(false);
					mSevereVibrate.setEnabled(false);
				} else {
					mSevereTone.setEnabled(true);
					mSevereVibrate.setEnabled(true);
				}
				return true;
			}
		});

		mPollenAlert.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The click listener runs after the checkbox has toggled, so isChecked gives the
				// new state.
				boolean checked = ((CheckBoxPreference) preference).isChecked();
				mPollenTone.setEnabled(checked);
				mPollenVibrate.setEnabled(checked);
				return true;
			}
		});

		mHeader.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Applies the header setting immediately; the stored flag is written only in
				// savePreferences.
				WeatherHeaderManager.setTurnedOn(((CheckBoxPreference) preference).isChecked());
				return true;
			}
		});

		// Set up the GA film link
		final GAFilmPreference gaFilm = (GAFilmPreference) findPreference("ga_film");
		// Opens the page in whatever app handles ACTION_VIEW for a web Uri.
		gaFilm.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.georgia.org/Pages/default.aspx"));
				startActivity(browserIntent);
				return true;
			}
		});

		PackageManager pm = getPackageManager();
		PackageInfo pi;
		String pkgVersion = null;
		try {
			pi = pm.getPackageInfo("com.weather.Weather", 0);
			Preference versionPref = findPreference("version_number");
			final String buildType = getString(R.string.build_type);
			final String buildVersion = getString(R.string.build_version);
			// The summary reads <versionName> (<build_version> <build_type>); if the package
			// lookup fails, the summary keeps its XML text and the email subject gets an empty
			// version.
			pkgVersion = pi.versionName + " (" + buildVersion + ' ' + buildType + ')';
			versionPref.setSummary(getString(R.string.settings_version_summary) + pkgVersion);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		final String versionName = (pkgVersion != null) ? pkgVersion : "";
		final PreferenceScreen bugPreference = (PreferenceScreen) findPreference("bug_report");
		bugPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				try {
					// Any failure while building or launching the email, such as no app for
					// ACTION_SEND, shows a toast instead of leaving the screen.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					String[] to = { getResources().getString(R.string.settings_bugreport_email) };
					emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							getResources().getString(R.string.settings_bugreport_subject) + versionName);
					// The body template receives the device model, the OS release and the contents
					// of the error file, in that order.
					emailIntent.putExtra(
							Intent.EXTRA_TEXT,
							String.format(
									getResources().getString(R.string.settings_bugreport_body),
									Build.MODEL, Build.VERSION.RELEASE,
									DebugUtil.getTextErrorFileContents()));
					startActivity(emailIntent);
				} catch (Exception e) {
					Toast.makeText(SettingsActivity.this,
							getResources().getString(R.string.toast_unable_to_launch_email), Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
	}

	// Save when the screen is paused
	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the stores current whenever the screen leaves the
		// foreground, including when it finishes.
		savePreferences();
	}

	private void savePreferences() {
		Editor ed = mPrefs.edit();
		// Set all the editable values
		DataConverter.setUnits(mUnits.getValue());
		ed.putString("twcUnits", mUnits.getValue());
		ed.putString("twcSevereFilter", mSevere.getValue());
		TwcPrefs.get().putBoolean(Keys.HEADER, mHeader.isChecked());

		TwcPrefs.get().putBoolean(Keys.POLLEN_NOTIFICATION, mPollenAlert.isChecked());
		// Ringtone choices are read from the default shared preferences, where the XML-defined
		// preferences persist, and copied into TwcPrefs.
		TwcPrefs.get().putString(Keys.POLLEN_TONE, PreferenceManager.getDefaultSharedPreferences(this).getString("settings_pollen_tone", ""));
		TwcPrefs.get().putString(Keys.SEVERE_TONE, PreferenceManager.getDefaultSharedPreferences(this).getString("settings_severe_tone", ""));
		TwcPrefs.get().putBoolean(Keys.POLLEN_VIBRATE, mPollenVibrate.isChecked());
		TwcPrefs.get().putBoolean(Keys.SEVERE_VIBRATE, mSevereVibrate.isChecked());
		// commit writes only the twcprefs edits; the TwcPrefs values are stored through that
		// class.
		ed.commit();
		// The layout id is passed as the result code for the calling activity.
		setResult(R.layout.rightnow);

		// Refresh the widget with the new settings
		WeatherGadgetService.refresh(this);
	}
}
