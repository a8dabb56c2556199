package com.velleren.cameratrigger;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

/**
 * Settings screen built by stacking several preference XML resources on one page. The camera lists
 * get their entries at runtime from the capabilities the helper reads.
 */
@SuppressWarnings("deprecation")    
public class AppSettings extends PreferenceActivity
{
	// ----------------------------------------------------------------------------------------------------
	// When true, only the single "SimplePreferences" screen is used.
	// ----------------------------------------------------------------------------------------------------
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	// ----------------------------------------------------------------------------------------------------
	// Method: onCreate()
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Loads the stored values into the AppShared fields first, because onPostCreate shows them
		// as summaries.
		UtilGeneralHelper.LoadPreferenceSetting(AppShared.gContext);
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: onPostCreate()
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// The preference XML has to be added before any findPreference below, which returns
		// nothing until the screen holds that key.
		setupSimplePreferencesScreen();

		// get supported camera parameters
		UtilGeneralHelper.GetCameraParameters(AppShared.gContext);

		// reset video size preference
		ListPreference listPreferenceVideoSize = (ListPreference)findPreference("pref_camera_videosize_key");
		// Entries and entry values are the same array, so the label shown is the stored string
		// itself. The summary set here replaces the one bound earlier against the XML entries.
		listPreferenceVideoSize.setEntries(AppShared.gVideoSizeValues);
		listPreferenceVideoSize.setEntryValues(AppShared.gVideoSizeValues);
		listPreferenceVideoSize.setSummary(AppShared.PrefVideoSize);

		// reset picture size preference
		ListPreference listPreferencePictureSize = (ListPreference)findPreference("pref_camera_picturesize_key");
		listPreferencePictureSize.setEntries(AppShared.gPhotoSizeValues);
		listPreferencePictureSize.setEntryValues(AppShared.gPhotoSizeValues);
		listPreferencePictureSize.setSummary(AppShared.PrefPictureSize);

		// reset preview size preference
		ListPreference listPreferencePreviewSize = (ListPreference)findPreference("pref_camera_previewsize_key");
		listPreferencePreviewSize.setEntries(AppShared.gPreviewSizeValues);
		listPreferencePreviewSize.setEntryValues(AppShared.gPreviewSizeValues);
		listPreferencePreviewSize.setSummary(AppShared.PrefPreviewSize);

		// reset focus mode preference
		ListPreference listPreferenceFocusMode = (ListPreference)findPreference("pref_camera_focusmode_key");
		listPreferenceFocusMode.setEntries(AppShared.gFocusModeValues);
		listPreferenceFocusMode.setEntryValues(AppShared.gFocusModeValues);
		// When the camera reports exactly one focus mode, that mode is forced and saved, so the
		// stored value always matches the only choice.
		if(AppShared.gFocusModes != null && AppShared.gFocusModes.size() == 1)
		{
			AppShared.PrefFocusMode = AppShared.gFocusModes.get(0);
			UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_camera_focusmode_key", AppShared.PrefFocusMode);
		}
		listPreferenceFocusMode.setSummary(AppShared.PrefFocusMode);

		// reset flash mode preference
		ListPreference listPreferenceFlashMode = (ListPreference)findPreference("pref_camera_flashmode_key");
		// With no flash-mode list the stored value becomes an empty string and the list is
		// disabled, so nothing can be chosen.
		if(AppShared.gFlashModes == null)
		{
			AppShared.PrefFlashMode = "";
			UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_camera_flashmode_key", AppShared.PrefFlashMode);
			listPreferenceFlashMode.setEnabled(false);
		}
		else
		{
			listPreferenceFlashMode.setEntries(AppShared.gFlashModeValues);
			listPreferenceFlashMode.setEntryValues(AppShared.gFlashModeValues);
			listPreferenceFlashMode.setSummary(AppShared.PrefFlashMode);
			listPreferenceFlashMode.setEnabled(true);
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: setupSimplePreferencesScreen()
	// ----------------------------------------------------------------------------------------------------
	private void setupSimplePreferencesScreen()
	{
		// Adds no preferences when not in simple mode. Because ALWAYS_SIMPLE_PREFS is true, this
		// return is never taken.
		if(!isSimplePreferences(this))
		{
			return;
		}

		// add 'trigger' preferences
		addPreferencesFromResource(R.xml.setting_pref_trigger);

		// bind 'trigger' preferences to set summaries to current values
		bindPreferenceSummaryToValue(findPreference("pref_trigger_mode_key"));
		bindPreferenceSummaryToValue(findPreference("pref_trigger_output_key"));
		bindPreferenceSummaryToValue(findPreference("pref_trigger_selftimer_key"));
		bindPreferenceSummaryToValue(findPreference("pref_trigger_sensitivity_key"));

		// add 'picture' preferences
		addPreferencesFromResource(R.xml.setting_pref_picture);

		// bind 'picture' preferences to set summaries to current values
		bindPreferenceSummaryToValue(findPreference("pref_camera_picturesize_key"));
		bindPreferenceSummaryToValue(findPreference("pref_camera_previewsize_key"));
		bindPreferenceSummaryToValue(findPreference("pref_camera_jpegquality_key"));

		// add 'video' preferences
		addPreferencesFromResource(R.xml.setting_pref_video);

		// bind 'video' preferences to set summaries to current values
		bindPreferenceSummaryToValue(findPreference("pref_camera_videosize_key"));
		bindPreferenceSummaryToValue(findPreference("pref_camera_videoduration_key"));

		// add 'focus' preferences
		addPreferencesFromResource(R.xml.setting_pref_focus);

		// bind 'focus' preferences to set summaries to current values
		bindPreferenceSummaryToValue(findPreference("pref_camera_focusmode_key"));

		// add 'flash' preferences
		addPreferencesFromResource(R.xml.setting_pref_flash);

		// bind 'flash' preferences to set summaries to current values
		bindPreferenceSummaryToValue(findPreference("pref_camera_flashmode_key"));

		// add 'timelapse' preferences
		addPreferencesFromResource(R.xml.setting_pref_timelapse);
		
		// bind 'timelapse' preferences to set summaries to current values
		bindPreferenceSummaryToValue(findPreference("pref_trigger_timelapse_interval_key"));

		// add 'sound' preferences
		addPreferencesFromResource(R.xml.setting_pref_soundplay);

		// bind 'sound' preferences to set summaries to current values
		bindPreferenceSummaryToValue(findPreference("pref_record_sound_play_key"));
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: onIsMultiPane()
	// ----------------------------------------------------------------------------------------------------
	@Override
	public boolean onIsMultiPane()
	{
		// Multi-pane needs an xlarge screen and non-simple mode. With ALWAYS_SIMPLE_PREFS true,
		// this always returns false.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: isXLargeTablet()
	// ----------------------------------------------------------------------------------------------------
	private static boolean isXLargeTablet(Context context)
	{
		// Masks the size bits of screenLayout; the >= comparison also accepts any size value above
		// XLARGE.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: isSimplePreferences()
	// ----------------------------------------------------------------------------------------------------
	private static boolean isSimplePreferences(Context context)
	{
		// The constant short-circuits this to true; the SDK and screen checks only matter if it is
		// changed.
		return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
	}

	// ----------------------------------------------------------------------------------------------------
	// A preference value change listener that updates the preference's summary
	// to reflect its new value.
	// ----------------------------------------------------------------------------------------------------
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
		// ----------------------------------------------------------------------------------------------------
		// Method: onPreferenceChange()
		// ----------------------------------------------------------------------------------------------------
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			// Values come from getString with a "" default or from getBoolean, so from
			// bindPreferenceSummaryToValue this is never null.
			String stringValue = value.toString();

			if(preference instanceof ListPreference)
			{
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				// A value not in the entries gives index -1 and clears the summary, for example a
				// stored "" while the entries still come from the XML.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			}
			else if(preference instanceof RingtonePreference)
			{
				// Ringtone preferences are left unchanged.
			}
			else if(preference instanceof CheckBoxPreference)
			{
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
				// Checkboxes get their checked state here instead of a summary. Only "true", in
				// any case, parses as checked; any other string gives false.
				checkBoxPreference.setChecked(Boolean.parseBoolean(value.toString()));
			}
			else
			{
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the preference store the new value.
			return true;
		}

	};

	// ----------------------------------------------------------------------------------------------------
	// Method: bindPreferenceSummaryToValue()
	//
	// Binds a preference's summary to its value. More specifically, when the
	// preference's value is changed, its summary (line of text below the
	// preference title) is updated to reflect the value. The summary is also
	// immediately updated upon calling this method. The exact display format is
	// dependent on the type of preference.
	// ----------------------------------------------------------------------------------------------------
	static void bindPreferenceSummaryToValue(Preference preference)
	{
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's current value.
		if(preference instanceof CheckBoxPreference)
		{
			// Checkbox values are stored as booleans, and reading one with getString throws
			// ClassCastException, hence this branch with default false.
			sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));
		}
		else
		{
			// A key that was never stored reads as "".
			sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
		}
	}

}
