/*
 * Shows the notification preferences from an XML resource, keeps their summaries in step with
 * their values through AppSettings, and appends a "Test" category of three clickable entries. A
 * click calls RunTest, which reloads the AppShared preference fields, runs the chosen email,
 * Dropbox or Drive send on a new thread, and posts a success or failure toast back on the UI
 * thread. The one shared mNotificationEvents listener only writes progress and results to the log.
 */
package com.velleren.cameratrigger;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

/**
 * Notification settings screen (email, Dropbox, Google Drive) with test sends at its end. A test
 * runs UtilNotification's isTest path off the main thread and shows the result in a toast.
 */
@SuppressWarnings("deprecation")
public class AppNotificationSettings extends PreferenceActivity
{
	// ----------------------------------------------------------------------------------------------------
	// Method: onCreate()
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fills the AppShared.Pref* fields through AppShared.gContext rather than this activity;
		// both read the app's default preferences.
		UtilGeneralHelper.LoadPreferenceSetting(AppShared.gContext);
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: onPostCreate()
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// add 'notification' preferences
		addPreferencesFromResource(R.xml.setting_pref_notification);

		// bind 'notification' preferences to set summaries to current values (not the password)
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_EMAIL_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_EMAIL_ADDRESS_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_RECIPIENTS_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_SMTP_HOST_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_SMTP_PORT_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_SMTP_SSL_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_ATTACH_IMAGE_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_INTERVAL_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_TIMELAPSE_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_DROPBOX_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_DRIVE_KEY));
		AppSettings.bindPreferenceSummaryToValue(findPreference(AppShared.PREF_NOTIFICATION_DRIVE_VIDEO_KEY));

		// add the test sends
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle("Test");
		// The category is attached to the screen before entries are added, so each entry added to
		// it gets the screen's preference manager.
		getPreferenceScreen().addPreference(category);
		AddTestPreference(category, "Send test email", TEST_EMAIL);
		AddTestPreference(category, "Test Dropbox upload", TEST_DROPBOX);
		AddTestPreference(category, "Test Google Drive upload", TEST_DRIVE);
	}

	/**
	 * Test codes carried from AddTestPreference through the click listener into RunTest's switch;
	 * each must be distinct.
	 */
	private static final int TEST_EMAIL = 1;
	private static final int TEST_DROPBOX = 2;
	private static final int TEST_DRIVE = 3;

	/**
	 * The entry has no key, so it stores no value; the final test code is captured by its click
	 * listener.
	 */
	private void AddTestPreference(PreferenceCategory category, String title, final int test)
	{
		Preference preference = new Preference(this);
		preference.setTitle(title);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				RunTest(test);
				// True marks the click as handled.
				return true;
			}
		});
		category.addPreference(preference);
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: RunTest()
	// Sends with the values just entered; mail and uploads block, so they run on their own thread.
	// ----------------------------------------------------------------------------------------------------
	private void RunTest(final int test)
	{
		// Done on the UI thread before the worker starts, so the worker sees the freshly reloaded
		// AppShared fields.
		UtilGeneralHelper.LoadPreferenceSetting(this);
		Toast.makeText(this, "Test started.", Toast.LENGTH_SHORT).show();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A code the switch does not know leaves name empty and result false, so the toast
				// reads " failed.".
				boolean result = false;
				String name = "";
				switch (test)
				{
				case TEST_EMAIL:
					name = "Test email";
					result = UtilNotification.SendNotificationEmail(mNotificationEvents, true);
					break;
				case TEST_DROPBOX:
					name = "Test Dropbox upload";
					// Passes null in place of the event listener that the email and Drive tests
					// pass.
					result = UtilNotification.UploadToDropbox(null, true);
					break;
				case TEST_DRIVE:
					name = "Test Google Drive upload";
					result = UtilNotification.UploadToDrive(mNotificationEvents, true, AppMain.googleClientDrive);
					break;
				}
				// For example, a successful email test gives "Test email succeeded.".
				final String msg = name + (result ? " succeeded." : " failed.");
				// The send ran on a worker thread, so the toast is posted back to the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The outer class name is needed because plain this here is the inner
						// Runnable.
						Toast.makeText(AppNotificationSettings.this, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	/**
	 * Shared by the email and Drive tests; it only logs and leaves the started and ended callbacks
	 * empty, so RunTest's toast is the only visible result.
	 */
	private UtilNotification.NotificationUploadEvents mNotificationEvents = new UtilNotification.NotificationUploadEvents()
	{
		@Override
		public void DataUploadProcessing(int percent)
		{
			Log.i("DBG", "Test upload percent: " + String.valueOf(percent));
		}

		@Override
		public void DataUploadResult(boolean isTest, boolean uploadSuccess)
		{
			Log.i("DBG", "Test upload result: " + String.valueOf(uploadSuccess));
		}

		@Override
		public void EmailSendResult(boolean isTest, boolean sendSuccess)
		{
			Log.i("DBG", "Test email send result: " + String.valueOf(sendSuccess));
		}

		@Override
		public void UploadDropboxStarted() {}

		@Override
		public void UploadDriveStarted() {}

		@Override
		public void Started() {}

		@Override
		public void EmailSendStarted() {}

		@Override
		public void Ended() {}
	};
}
