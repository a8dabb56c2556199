package com.velleren.cameratrigger;

import static com.velleren.cameratrigger.SettingsTest.back;
import static com.velleren.cameratrigger.SettingsTest.click;
import static com.velleren.cameratrigger.SettingsTest.launch;
import static com.velleren.cameratrigger.SettingsTest.open;
import static com.velleren.cameratrigger.SettingsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.widget.ListView;

import com.dropbox.client2.DropboxAPI;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Notifications on a trigger (e-mail, Dropbox, Google Drive) as a user sets them up: turned on in the
 * notification settings, logged in from AppMain's drawer, sent when a trigger saves a frame or when a
 * test is asked for. A GreenMail server on this machine takes the mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationTest {

	private static final String SENDER = "camera@example.com";
	private static final String PASSWORD = "secret";
	private static final String RECIPIENTS = "one@example.com,two@example.com";
	private static final byte GREY = 100;
	private static final byte BRIGHT = (byte) 235;

	private Application app;
	private SharedPreferences prefs;
	private GreenMail mailServer;
	private int mailPort;
	private File dropbox;
	private ActivityController<AppMain> main;
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		SettingsTest.phone();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// the user has placed the detection area once (AppMain reads it back when it returns from a screen)
		prefs.edit().putString(AppShared.PREF_DETECTION_AREA_KEY, "120,157,200,313").commit();
		try (ServerSocket socket = new ServerSocket(0)) {
			mailPort = socket.getLocalPort();
		}
		mailServer = new GreenMail(new ServerSetup(mailPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mailServer.start();
		mailServer.setUser(SENDER, SENDER, PASSWORD);
		dropbox = Files.createTempDirectory("dropbox").toFile();
		System.setProperty("dropbox.stub.root", dropbox.getPath());
		// what an earlier test in this JVM left behind
		AppMain.googleClientDrive = null;
		AppMain.mSession = null;
		AppShared.DropboxApi = null;
		AppShared.UploadTodayFolderOk = false;
		AppShared.GoogleDriveLoggedIn = false;
		AppShared.AppFolderExists = false;
		AppShared.AppFolderId = null;
		UtilNotification.LastSendTime = 0;
		UtilNotification.NextSendTime = 0;
		// its folders were set when the class was first loaded, on an earlier test's storage
		UtilNotification.FolderForImageToSend = AppShared.RootFolder + "temp/";
	}

	@After
	public void tearDown() {
		mailServer.stop();
		System.clearProperty("dropbox.stub.root");
	}

	// ---------------------------------------------------------------------------------------------
	// the jobs
	// ---------------------------------------------------------------------------------------------

	@Test
	public void aTriggerMailsItsFrameToEveryRecipient() throws Exception {
		main = launch();
		ActivityController<AppNotificationSettings> screen = open(main, 7, AppNotificationSettings.class);
		PreferenceActivity settings = screen.get();
		typeMailSettings(settings, RECIPIENTS);
		back(main, screen);

		trigger();
		waitFor(() -> mailServer.getReceivedMessages().length == 2 && !AppShared.gDataProcessing);

		// one copy for each recipient
		MimeMessage mail = mailServer.getReceivedMessages()[0];
		assertEquals("Camera Trigger Notification Email", mail.getSubject());
		assertEquals(SENDER, ((InternetAddress) mail.getFrom()[0]).getAddress());
		assertArrayEquals(new String[] {"one@example.com", "two@example.com"}, addresses(mail.getAllRecipients()));
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		assertTrue(parts.getBodyPart(0).getContent().toString().startsWith("Camera Trigger New Notification Email."));
		// the frame that triggered, attached as a JPEG
		assertTrue(parts.getBodyPart(1).getFileName().endsWith(".jpg"));
		assertBright(decode(parts.getBodyPart(1).getInputStream()));
	}

	@Test
	public void aTriggerUploadsToTheDayFolderOfDropboxOnceLoggedInFromTheDrawer() throws Exception {
		main = launch();
		ActivityController<AppNotificationSettings> screen = open(main, 7, AppNotificationSettings.class);
		click(screen.get(), AppShared.PREF_NOTIFICATION_DROPBOX_KEY);
		back(main, screen);

		drawer(13);
		// back from Dropbox's sign-in
		main.pause().resume();
		assertEquals("Dropbox logged in", drawerLabel(13));

		trigger();
		// the save thread schedules the upload on the main looper, 500 ms on
		waitFor(() -> !AppShared.gDataProcessing);
		File day = new File(dropbox, today());
		waitFor(() -> images(day).length == 1, 600);
		assertBright(BitmapFactory.decodeFile(images(day)[0].getPath()));

		// the entry logs out again
		drawer(13);
		assertEquals("Dropbox login", drawerLabel(13));
		assertFalse(AppMain.IsDropboxLoggedIn());
	}

	@Test
	public void aTriggerUploadsToTheDriveAppFolderOnceLoggedInFromTheDrawer() throws Exception {
		main = launch();
		ActivityController<AppNotificationSettings> screen = open(main, 7, AppNotificationSettings.class);
		click(screen.get(), AppShared.PREF_NOTIFICATION_DRIVE_KEY);
		back(main, screen);
		settle();

		// turning Drive on signs in and makes the app folder
		assertEquals("Drive logged in", drawerLabel(11));
		File folder = new File(app.getFilesDir(), "drive/CameraTrigger");
		assertTrue(folder.isDirectory());

		trigger();
		waitFor(() -> images(folder).length == 1 && !AppShared.gDataProcessing);
		assertBright(BitmapFactory.decodeFile(images(folder)[0].getPath()));

		// the entry logs out, and the drawer still says so when opened again
		drawer(11);
		assertFalse(AppMain.IsPlayServiceLoggedIn());
		DrawerLayout layout = main.get().findViewById(R.id.drawer_layout);
		layout.closeDrawer(GravityCompat.START, false);
		layout.openDrawer(GravityCompat.START, false);
		settle();
		assertEquals("Drive login", drawerLabel(11));
		// and in again
		drawer(11);
		assertTrue(AppMain.IsPlayServiceLoggedIn());
		assertEquals("Drive logged in", drawerLabel(11));
	}

	@Test
	public void theTestSendsOfTheNotificationSettingsReachEachChannel() throws Exception {
		main = launch();
		ActivityController<AppNotificationSettings> screen = open(main, 7, AppNotificationSettings.class);
		PreferenceActivity settings = screen.get();
		typeMailSettings(settings, "one@example.com");
		click(settings, AppShared.PREF_NOTIFICATION_DROPBOX_KEY);
		click(settings, AppShared.PREF_NOTIFICATION_DRIVE_KEY);
		back(main, screen);
		drawer(13);
		main.pause().resume();
		settle();

		screen = open(main, 7, AppNotificationSettings.class);
		settings = screen.get();
		clickTitled(settings, "Send test email");
		waitFor(() -> "Test email succeeded.".equals(ShadowToast.getTextOfLatestToast()));
		MimeMessage mail = mailServer.getReceivedMessages()[0];
		// the test picture: the app's icon on a 160x120 image
		Bitmap picture = decode(((MimeMultipart) mail.getContent()).getBodyPart(1).getInputStream());
		assertEquals(160, picture.getWidth());

		clickTitled(settings, "Test Dropbox upload");
		waitFor(() -> "Test Dropbox upload succeeded.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, images(new File(dropbox, today())).length);

		clickTitled(settings, "Test Google Drive upload");
		waitFor(() -> "Test Google Drive upload succeeded.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, images(new File(app.getFilesDir(), "drive/CameraTrigger")).length);
	}

	// ---------------------------------------------------------------------------------------------
	// the rules
	// ---------------------------------------------------------------------------------------------

	@Test
	public void aSessionMailsOncePerIntervalAndANewSessionMailsAgain() throws Exception {
		mailSettings(RECIPIENTS);
		prefs.edit().putString(AppShared.PREF_NOTIFICATION_INTERVAL_KEY, "60")
				.putString(AppShared.PREF_TIME_LAPSE_INTERVAL_KEY, "1").commit();
		main = launch();
		feed(GREY);

		main.get().findViewById(R.id.imageButtonTimelapse).performClick();
		// each save ends on the main looper, which schedules the next frame from then
		waitFor(() -> frames() == 1 && mailServer.getReceivedMessages().length == 2 && !AppShared.gDataProcessing);
		SettingsTest.idle(1000);
		waitFor(() -> frames() == 2 && !AppShared.gDataProcessing);
		SettingsTest.idle(1000);
		waitFor(() -> frames() == 3 && !AppShared.gDataProcessing);
		settle();
		// within the minute, the later frames send nothing
		assertEquals(2, mailServer.getReceivedMessages().length);

		drawer(5);
		main.get().findViewById(R.id.imageButtonTimelapse).performClick();
		waitFor(() -> mailServer.getReceivedMessages().length == 4 && !AppShared.gDataProcessing);
	}

	@Test
	public void theTestMailIsRefusedUntilItsSettingsAreComplete() throws Exception {
		mailSettings("one@example.com, two@example.com");
		UtilGeneralHelper.LoadPreferenceSetting(app);
		AppShared.PrefNotifyEmail = false;
		assertFalse(UtilNotification.SendNotificationEmail(events, true));
		AppShared.PrefNotifyEmail = true;
		AppShared.PrefEmailAddress = "a@b.cd";
		assertFalse(UtilNotification.SendNotificationEmail(events, true));
		AppShared.PrefEmailAddress = SENDER;
		AppShared.PrefPassword = "";
		assertFalse(UtilNotification.SendNotificationEmail(events, true));
		// the server refuses a wrong password
		AppShared.PrefPassword = "wrong";
		assertFalse(UtilNotification.SendNotificationEmail(events, true));
		assertEquals(0, mailServer.getReceivedMessages().length);
		assertEquals(Arrays.asList("mail false", "mail false", "mail false", "mail false"), results);

		// recipients may be written with spaces after the commas
		AppShared.PrefPassword = PASSWORD;
		assertTrue(UtilNotification.SendNotificationEmail(events, true));
		assertEquals(2, mailServer.getReceivedMessages().length);
		assertArrayEquals(new String[] {"one@example.com", "two@example.com"},
				addresses(mailServer.getReceivedMessages()[0].getAllRecipients()));
		assertEquals("mail true", results.get(4));
	}

	@Test
	public void dropboxUploadsGoToTheDayFolderFoundOrMadeElseToTheRoot() throws Exception {
		AppShared.gResources = app.getResources();
		UtilGeneralHelper.CheckAndCreateAppFolders();
		AppShared.DropboxApi = new DropboxAPI<>(UtilGeneralHelper.BuildDropboxSession(app));
		File day = new File(dropbox, today());

		// made
		assertTrue(UtilNotification.UploadToDropbox(null, true));
		assertEquals(1, images(day).length);
		// found, with what it held
		deleteAll(dropbox);
		day.mkdirs();
		new FileOutputStream(new File(day, "earlier.txt")).close();
		AppShared.UploadTodayFolderOk = false;
		assertTrue(UtilNotification.UploadToDropbox(null, true));
		assertEquals(1, images(day).length);
		assertTrue(new File(day, "earlier.txt").exists());
		// a file of that name: the upload goes to the root
		deleteAll(dropbox);
		new FileOutputStream(day).close();
		AppShared.UploadTodayFolderOk = false;
		assertTrue(UtilNotification.UploadToDropbox(null, true));
		assertEquals(1, images(dropbox).length);

		// a failed upload starts the send schedule afresh
		UtilNotification.NextSendTime = 1;
		UtilNotification.LastSendTime = 1;
		UtilNotification.NewTriggerEvent = true;
		AppShared.UploadTodayFolderOk = true;
		assertFalse(UtilNotification.UploadToDropbox(null, true));
		assertEquals(0, UtilNotification.NextSendTime);
		assertEquals(0, UtilNotification.LastSendTime);
		assertFalse(UtilNotification.NewTriggerEvent);
	}

	@Test
	public void driveUploadsGoToTheAppFolderItHasElseToTheRootAndVideosOnlyWhenAsked() throws Exception {
		File root = new File(app.getFilesDir(), "drive");
		File folder = new File(root, "CameraTrigger");
		folder.mkdirs();
		new FileOutputStream(new File(folder, "earlier.jpg")).close();
		prefs.edit().putBoolean(AppShared.PREF_NOTIFICATION_DRIVE_KEY, true).commit();
		main = launch();
		settle();

		// the folder it had is found
		assertTrue(AppShared.AppFolderExists);
		assertTrue(UtilNotification.UploadToDrive(events, true, AppMain.googleClientDrive));
		assertEquals(2, images(folder).length);
		// with no app folder known, into the root
		AppShared.AppFolderExists = false;
		assertTrue(UtilNotification.UploadToDrive(events, true, AppMain.googleClientDrive));
		assertEquals(1, images(root).length);

		// a video goes up only with its own option on
		AppShared.AppFolderExists = true;
		File video = new File(AppShared.RootFolder, "clip.mp4");
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		assertTrue(UtilNotification.UploadToDriveVideo(events, false, video, AppMain.googleClientDrive));
		assertFalse(new File(folder, "clip.mp4").exists());
		AppShared.PrefNotifyDriveVideo = true;
		assertTrue(UtilNotification.UploadToDriveVideo(events, false, video, AppMain.googleClientDrive));
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
	}

	// ---------------------------------------------------------------------------------------------
	// the device and the user
	// ---------------------------------------------------------------------------------------------

	private final UtilNotification.NotificationUploadEvents events = new UtilNotification.NotificationUploadEvents() {
		@Override
		public void DataUploadProcessing(int percent) {
		}

		@Override
		public void DataUploadResult(boolean isTest, boolean uploadSuccess) {
			results.add("upload " + uploadSuccess);
		}

		@Override
		public void EmailSendResult(boolean isTest, boolean sendSuccess) {
			results.add("mail " + sendSuccess);
		}

		@Override
		public void UploadDropboxStarted() {
		}

		@Override
		public void UploadDriveStarted() {
		}

		@Override
		public void Started() {
		}

		@Override
		public void EmailSendStarted() {
		}

		@Override
		public void Ended() {
		}
	};

	/** E-mail turned on and set up in the notification settings, as the user types it, attaching the image. */
	private void typeMailSettings(PreferenceActivity settings, String recipients) {
		click(settings, AppShared.PREF_NOTIFICATION_EMAIL_KEY);
		type(settings, AppShared.PREF_NOTIFICATION_EMAIL_ADDRESS_KEY, SENDER);
		type(settings, AppShared.PREF_NOTIFICATION_PASSWORD_KEY, PASSWORD);
		type(settings, AppShared.PREF_NOTIFICATION_RECIPIENTS_KEY, recipients);
		type(settings, AppShared.PREF_NOTIFICATION_SMTP_HOST_KEY, "127.0.0.1");
		type(settings, AppShared.PREF_NOTIFICATION_SMTP_PORT_KEY, String.valueOf(mailPort));
		click(settings, AppShared.PREF_NOTIFICATION_SMTP_SSL_KEY);
		click(settings, AppShared.PREF_NOTIFICATION_ATTACH_IMAGE_KEY);
	}

	/** E-mail on trigger, to the server on this machine, as stored by the notification settings. */
	private void mailSettings(String recipients) {
		prefs.edit().putBoolean(AppShared.PREF_NOTIFICATION_EMAIL_KEY, true)
				.putString(AppShared.PREF_NOTIFICATION_EMAIL_ADDRESS_KEY, SENDER)
				.putString(AppShared.PREF_NOTIFICATION_PASSWORD_KEY, PASSWORD)
				.putString(AppShared.PREF_NOTIFICATION_RECIPIENTS_KEY, recipients)
				.putString(AppShared.PREF_NOTIFICATION_SMTP_HOST_KEY, "127.0.0.1")
				.putString(AppShared.PREF_NOTIFICATION_SMTP_PORT_KEY, String.valueOf(mailPort))
				.putBoolean(AppShared.PREF_NOTIFICATION_SMTP_SSL_KEY, false).commit();
	}

	/** Single trigger from AppMain: the camera sees a grey scene, then a bright one. */
	private void trigger() {
		feed(GREY);
		main.get().findViewById(R.id.imageButtonSingle).performClick();
		settle();
		assertEquals(1000, AppShared.ProcessingStatus);
		feed(GREY);
		feed(BRIGHT);
	}

	/** The camera delivers a frame of one brightness, and the app works through it. */
	private static void feed(byte luma) {
		int size = AppShared.gPreviewWidth * AppShared.gPreviewHeight;
		byte[] nv21 = new byte[size * 3 / 2];
		Arrays.fill(nv21, 0, size, luma);
		Arrays.fill(nv21, size, nv21.length, (byte) 128);
		shadowOf(Preview.mCamera).invokePreviewCallback(nv21);
		settle();
	}

	private void drawer(int position) {
		ListView list = main.get().findViewById(R.id.navigation_drawer_main);
		list.performItemClick(null, position, position);
		settle();
	}

	private String drawerLabel(int position) {
		ListView list = main.get().findViewById(R.id.navigation_drawer_main);
		return ((MyDrawerItem) list.getAdapter().getItem(position)).getItemName();
	}

	private static void clickTitled(PreferenceActivity activity, String title) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Runs the main looper and the preview image thread until the frame pipeline is through. */
	private static void settle() {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (AppMain.PreviewImageHandler != null) shadowOf(AppMain.PreviewImageHandler.getLooper()).idle();
		}
	}

	/** Save threads, mail and uploads work on their own: poll for at most 10 s. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(done, 0);
	}

	/** As waitFor, letting the main looper's clock move on by millis first. */
	private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			SettingsTest.idle(i == 0 ? millis : 0);
			settle();
		}
	}

	private static String today() {
		return DateFormat.format("yyyy-MM-dd", new Date()).toString();
	}

	/** The JPEG files in a folder. */
	private static File[] images(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
		return files == null ? new File[0] : files;
	}

	/** The frames the running session saved. */
	private static int frames() {
		return images(new File(AppShared.RootFolder, "records/" + AppShared.CurrentBurstFolder)).length;
	}

	private static Bitmap decode(InputStream in) {
		return BitmapFactory.decodeStream(in);
	}

	/** The bright scene, at the preview's size. */
	private static void assertBright(Bitmap image) {
		assertEquals(AppShared.gPreviewWidth, image.getWidth());
		assertTrue(centre(image) > 200);
	}

	/** The blue of the centre pixel. */
	private static int centre(Bitmap image) {
		return image.getPixel(image.getWidth() / 2, image.getHeight() / 2) & 0xff;
	}

	private static String[] addresses(Address[] addresses) {
		String[] result = new String[addresses.length];
		for (int i = 0; i < result.length; i++) result[i] = ((InternetAddress) addresses[i]).getAddress();
		return result;
	}

	private static void deleteAll(File folder) {
		File[] files = folder.listFiles();
		if (files == null) return;
		for (File f : files) {
			deleteAll(f);
			f.delete();
		}
	}
}
