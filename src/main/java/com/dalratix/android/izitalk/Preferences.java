/*
 * Settings screen backed by the MyPrefsFile preferences: the two list preferences are turned into
 * booleans by their change listeners, stored by savePrefs and written back into the lists by
 * loadPrefs. Summaries show the stored caller ID, activation code and app version, and About and
 * Terms open dialogs. versionName is static and set in onCreate before the EULA dialog formats it.
 */
package com.dalratix.android.izitalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Preferences extends PreferenceFragment
{
	/**
	 * Same file name Notification reads, so both share the same keys.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	SharedPreferences mSharedPreferences;
	/**
	 * Stays null if the package lookup fails; the EULA text then shows "null" and the version
	 * summary is empty.
	 */
	public static String versionName = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// on preference change menu
		findPreference("modes").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Value "0" stores false and anything else stores true, under "allowDataConnection".
				// Returning false stops the ListPreference from saving the raw string;
				// savePrefs then redraws.
				savePrefs("allowDataConnection", !newValue.toString().equals("0"));
				return false;
			}
		});

		// on preference change menu
		findPreference("splashScreen").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Stores true under the preference's own key only when the chosen value is "1";
				// returning false leaves the list to loadPrefs.
				savePrefs(preference.getKey(), newValue.toString().equals("1"));
				return false;
			}
		});

		// About screen
		findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// build the dialog
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				mBuilder.setView(inflater.inflate(R.layout.dialog_about, null));
		        mBuilder.show();
				// Returning false lets the default click handling run as well.
				return false;
			}
		});

		// EULA
		try
		{
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {e.printStackTrace();}
		findPreference("terms").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The device's current year goes into the EULA text along with versionName.
				SimpleDateFormat date = new SimpleDateFormat("yyyy", Locale.getDefault());
				// build the dialog
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_eula, null);
				((TextView) layout.findViewById(R.id.eulaText)).setText(String.format(getString(R.string.eulaText), versionName, date.format(new Date())));
				
				mBuilder.setView(layout);
				final AlertDialog mAlertDialog = mBuilder.create();
				
				// The layout's own OK button is the only way to close the dialog, since it is not
				// cancelable and has no builder buttons.
				layout.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mAlertDialog.dismiss();
					}
				});
				
				mAlertDialog.setCancelable(false);
		        mAlertDialog.show();
				return false;
			}
		});
		
		// Runs after the listeners are attached; setValueIndex does not call the change listeners,
		// so loading cannot trigger a save.
		loadPrefs();
	}
	
	private void loadPrefs()
	{
		((ListPreference) findPreference("modes")).setValueIndex((mSharedPreferences.getBoolean("allowDataConnection", false)) ? 1 : 0 );
		((ListPreference) findPreference("splashScreen")).setValueIndex((!mSharedPreferences.getBoolean("splashScreen", true)) ? 1 : 0 );
		findPreference("number").setSummary(mSharedPreferences.getString("caller_id_number", null));
		findPreference("activationCode").setSummary(mSharedPreferences.getString("activationCode", null));
		findPreference("version").setSummary(versionName);
	}

	private void savePrefs(String key, boolean value)
	{
		 SharedPreferences.Editor edit = mSharedPreferences.edit();
		 edit.putBoolean(key, value);
		 // apply updates the in-memory values at once and writes to disk later, so the loadPrefs
		 // that follows already sees the new value.
		 edit.apply();
		 loadPrefs();
	}
}
