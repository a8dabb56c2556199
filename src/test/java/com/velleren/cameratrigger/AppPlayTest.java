/*
 * Robolectric tests of the records screen, reached as a user does through AppMain's drawer. setUp
 * resets AppPlay's static list state by reflection. It then makes three record folders under
 * RootFolder/records: one with three JPEG frames, one with a video whose frames are registered
 * with ShadowMediaMetadataRetriever, and one empty. Each folder's modified time is parsed from its
 * name. Tests click cards, header buttons, dialogs and drawer entries, then check the listed
 * names, started intents and shown pixels. Thumbnails come from background tasks, so waitFor polls
 * the main looper until they appear. NATIVE graphics mode gives bitmaps real pixels, so colours
 * can be compared.
 */
package com.velleren.cameratrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * My records (AppPlay, AppMain drawer entry 15) on record folders as a detection run leaves them:
 * "Rec-" and the time, N.jpg frames or one Rec-*.mp4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppPlayTest {

	/**
	 * The three times rise in the order IMAGES, VIDEO, EMPTY, so newest first lists EMPTY, VIDEO,
	 * IMAGES.
	 */
	private static final String IMAGES = "Rec-2024-05-01-09-15-00-AM";
	private static final String VIDEO = "Rec-2024-05-01-10-20-00-AM";
	private static final String EMPTY = "Rec-2024-05-01-11-30-00-AM";

	private File records;
	private AppPlay play;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// The upgrade test expects ads still shown after an unpaid purchase, so they start on.
		AppShared.ShowAdView = true;
		// AppPlay keeps its list state in statics: start as a fresh process does
		setStatic("mSort", 0);
		setStatic("mCurrentPageNumber", 1);
		setStatic("mTotalPages", 0);
		setStatic("dialogFileDelete", null);
		setStatic("showThumb", true);
		setStatic("imageCrop", true);

		records = new File(AppShared.RootFolder, "records");
		record(IMAGES, "1.jpg", "2.jpg", "10.jpg");
		record(VIDEO, VIDEO + ".mp4");
		record(EMPTY);
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field f = AppPlay.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	// ---- the record folders a detection run leaves

	/**
	 * A record folder named by its time and last changed then, holding the given files: each
	 * N.jpg a green 320x240 frame, a .mp4 a video whose middle frame is blue.
	 */
	private void record(String name, String... files) throws Exception {
		File folder = new File(records, name);
		folder.mkdirs();
		for (String f : files) {
			File file = new File(folder, f);
			try (FileOutputStream out = new FileOutputStream(file)) {
				// Only .jpg files get content. A .mp4 stays an empty file, and what the app reads
				// from it comes from the shadow metadata set below, keyed by path.
				if (f.endsWith(".jpg")) solid(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			if (f.endsWith(".mp4")) {
				String path = file.getAbsolutePath();
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
				// The frame time is in microseconds: 1,000,000 is 1 s, the middle of the 2000 ms
				// duration.
				ShadowMediaMetadataRetriever.addFrame(path, 1000000L, solid(Color.BLUE));
			}
		}
		// The modified time is set last, because writing files into the folder would change it.
		folder.setLastModified(time(name));
	}

	private static Bitmap solid(int color) {
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static long time(String recordName) throws Exception {
		// substring(4) drops "Rec-". hh with aa reads a 12-hour clock and its AM/PM marker, and
		// Locale.US makes "AM" and "PM" parse in any default locale.
		return new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss-aa", Locale.US).parse(recordName.substring(4)).getTime();
	}

	// ---- the user's side

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background tasks post their results). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms sleep and an idle, about five seconds, let background results
		// post to the main thread before the check fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Clicks a drawer entry of the activity's drawer list. */
	private static void drawer(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// performItemClick needs a row view, so the adapter builds one for that position. The idle
		// after it runs what the click posted.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Opens My records from AppMain's drawer (entry 15), as a user does. */
	private void openRecords() {
		AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
		drawer(main, R.id.navigation_drawer_main, 15);
		// The intent AppMain started is checked and then used to build AppPlay, so AppPlay gets
		// the same extras a real launch gives.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppPlay.class.getName(), intent.getComponent().getClassName());
		play = Robolectric.buildActivity(AppPlay.class, intent).setup().get();
		idle();
	}

	private RecyclerView list() {
		return play.findViewById(R.id.recyclerViewFolderList);
	}

	private View card(int position) {
		// RecyclerView has holders only for laid-out positions, so a missing card is scrolled into
		// view first.
		RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
		if (holder == null) {
			list().scrollToPosition(position);
			idle();
			holder = list().findViewHolderForAdapterPosition(position);
		}
		assertNotNull("no card " + position, holder);
		return holder.itemView;
	}

	private View card(String folder) {
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			// Looks up cards by the folder text, not by position, so the asserts hold in any sort
			// order.
			if (text(card(i), R.id.textViewFolder).equals(folder)) return card(i);
		}
		throw new AssertionError("no card " + folder);
	}

	private List<String> cards() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			names.add(text(card(i), R.id.textViewFolder));
		}
		return names;
	}

	private ImageView image(String folder) {
		return card(folder).findViewById(R.id.imageViewFile);
	}

	/** Waits until the image and the video card show what their background thumbnail tasks made. */
	private void waitForThumbnails() throws InterruptedException {
		// A visible image view stands for a finished thumbnail task.
		waitFor(() -> image(IMAGES).getVisibility() == View.VISIBLE && image(VIDEO).getVisibility() == View.VISIBLE);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void click(View parent, int id) {
		assertTrue(parent.findViewById(id).performClick());
		idle();
	}

	/** The colour in the middle of what the image view shows. */
	private static int shownColor(ImageView view) {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Equal colours but for JPEG's small errors. */
	private static void assertColor(int expected, int actual) {
		// Each channel may differ by under 16, which absorbs JPEG rounding of a solid colour.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	private static ViewPager pager(Activity player) {
		// The player's ViewPager is the first child of its content view.
		return (ViewPager) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The view of the player's page at that position. */
	private static View page(ViewPager pager, int position) {
		// instantiateItem returns the fragment the adapter holds for that position, so its view
		// can be read without swiping.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	private Intent started() {
		Intent intent = shadowOf(play).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	// ---- jobs

	@Test
	public void recordsShowAsCardsNewestFirstWithThumbTimeAndCount() throws Exception {
		openRecords();

		// The empty record counts and is listed like the others.
		assertEquals(Arrays.asList(EMPTY, VIDEO, IMAGES), cards());
		View images = card(IMAGES);
		assertEquals("Time: 2024-05-01 09:15:00", text(images, R.id.textViewTime));
		assertEquals("File count: 3", text(images, R.id.textViewFileCount));
		assertEquals("File count: 1", text(card(VIDEO), R.id.textViewFileCount));
		assertEquals("File count: 0", text(card(EMPTY), R.id.textViewFileCount));

		// the thumbnails are made in the background: a frame of the images, the video's middle frame
		waitForThumbnails();
		assertColor(Color.GREEN, shownColor(image(IMAGES)));
		assertColor(Color.BLUE, shownColor(image(VIDEO)));
	}

	@Test
	public void deleteOnACardAsksThenDeletesTheFolder() {
		openRecords();

		// Delete only asks. The folder must still exist until Ok.
		click(card(VIDEO), R.id.imageViewDelete);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(VIDEO, ((TextView) ask.findViewById(R.id.textViewTitle)).getText().toString());
		assertTrue(new File(records, VIDEO).exists());

		// After Ok the list is built again without the deleted folder.
		click(ask.getWindow().getDecorView(), R.id.buttonOk);
		assertFalse(ask.isShowing());
		assertFalse(new File(records, VIDEO).exists());
		assertEquals(Arrays.asList(EMPTY, IMAGES), cards());
	}

	@Test
	public void deleteAllFromTheDrawerAsksThenDeletesEveryRecord() {
		openRecords();

		// Entry 2 of AppPlay's drawer deletes all records, and it also asks first.
		drawer(play, R.id.navigation_drawer_play, 2);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(3, records.list().length);

		click(ask.getWindow().getDecorView(), R.id.buttonOk);
		assertEquals(0, records.list().length);
		assertTrue(cards().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void playOnImagesPagesThroughThemInThePlayer() {
		openRecords();

		click(card(IMAGES), R.id.imageViewPlay);
		Intent intent = started();
		assertEquals(AppPlayer2.class.getName(), intent.getComponent().getClassName());
		// The player gets the record folder as an absolute path in the "folder" extra.
		assertEquals(new File(records, IMAGES).getAbsolutePath(), intent.getStringExtra("folder"));

		AppPlayer2 player = Robolectric.buildActivity(AppPlayer2.class, intent).setup().get();
		idle();
		ViewPager pager = pager(player);
		assertEquals(3, pager.getAdapter().getCount());
		View page = page(pager, 0);
		assertEquals("1.jpg", text(page, R.id.textViewFileName));
		assertEquals("320 x 240", text(page, R.id.textViewImageSize));
		assertColor(Color.GREEN, shownColor((ImageView) page.findViewById(R.id.imageViewImage)));

		// the frames come in their number order
		pager.setCurrentItem(2);
		idle();
		assertEquals("10.jpg", text(page(pager, 2), R.id.textViewFileName));
	}

	@Test
	public void playOnAVideoOpensTheViewerChooser() {
		openRecords();

		click(card(VIDEO), R.id.imageViewPlay);
		Intent chooser = started();
		// A video plays through a chooser. The wrapped VIEW intent carries a FileProvider content
		// URI and read permission, so another app can open the file.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = view.getData();
		assertEquals("content", uri.getScheme());
		assertEquals("com.velleren.cameratrigger.FileProvider", uri.getAuthority());
		assertTrue(uri.getPath(), uri.getPath().endsWith("/records/" + VIDEO + "/" + VIDEO + ".mp4"));
	}

	@Test
	public void imagesToVideoOpensItsHelpOrTheInstalledApp() {
		openRecords();

		// not installed: the help screen, whose button opens the app's store page
		click(card(IMAGES), R.id.imageViewImagesToVideo);
		Intent help = started();
		assertEquals(AppHelpImgToVideo.class.getName(), help.getComponent().getClassName());
		AppHelpImgToVideo helpScreen = Robolectric.buildActivity(AppHelpImgToVideo.class, help).setup().get();
		ViewGroup content = (ViewGroup) ((ViewGroup) helpScreen.findViewById(android.R.id.content)).getChildAt(0);
		// Child 1 of the help content is the button that opens the store page.
		assertTrue(content.getChildAt(1).performClick());
		assertEquals(Uri.parse("market://details?id=com.velleren.imagestovideo"),
				shadowOf(helpScreen).getNextStartedActivity().getData());

		// installed: the drawer entry launches it
		String pkg = play.getString(R.string.str_images_to_video_package_name);
		ComponentName app = new ComponentName(pkg, pkg + ".Main");
		// The fake package needs a launcher intent filter as well as the activity, so the package
		// manager can resolve its launch intent.
		shadowOf(play.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(play.getPackageManager()).addIntentFilterForActivity(app, launcher);
		drawer(play, R.id.navigation_drawer_play, 3);
		assertEquals(app, started().getComponent());
	}

	@Test
	public void headerButtonsListAPageInTheChosenOrder() throws Exception {
		// Four more records, all newer, make seven, which is two pages of five.
		for (int i = 1; i <= 4; i++) record("Rec-2024-05-02-0" + i + "-00-00-PM");
		openRecords();
		assertEquals(7, cards().size());
		View header = play.findViewById(R.id.content_header);

		// sort: oldest first, 5 a page
		click(header, R.id.imageButtonSort);
		// The first sort click turns the order to oldest first and lists page 1 again.
		assertEquals(Arrays.asList(IMAGES, VIDEO, EMPTY, "Rec-2024-05-02-01-00-00-PM", "Rec-2024-05-02-02-00-00-PM"), cards());
		assertEquals("1 of 2", text(header, R.id.textViewPaging));
		// No dialog may stay open after relisting.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(header, R.id.imageButtonNext);
		assertEquals(Arrays.asList("Rec-2024-05-02-03-00-00-PM", "Rec-2024-05-02-04-00-00-PM"), cards());
		assertEquals("2 of 2", text(header, R.id.textViewPaging));

		// the thumbnail and crop buttons list the same page again
		click(header, R.id.imageButtonToggleThumb);
		click(header, R.id.imageButtonCrop);
		assertEquals(Arrays.asList("Rec-2024-05-02-03-00-00-PM", "Rec-2024-05-02-04-00-00-PM"), cards());

		click(header, R.id.imageButtonPrevious);
		assertEquals(5, cards().size());
		assertEquals(IMAGES, cards().get(0));
		// sort again: newest first
		click(header, R.id.imageButtonSort);
		assertEquals("Rec-2024-05-02-04-00-00-PM", cards().get(0));
	}

	@Test
	public void thumbShowsTheRecordIconsInsteadOfThumbnailsAndCropChangesTheirScale() throws Exception {
		openRecords();
		View header = play.findViewById(R.id.content_header);
		// Drawables are compared by constant state, because each getDrawable call returns a new
		// object for the same resource.
		Object photo = play.getResources().getDrawable(R.drawable.img_photo_black, null).getConstantState();
		Object video = play.getResources().getDrawable(R.drawable.img_video_black, null).getConstantState();
		waitForThumbnails();

		click(header, R.id.imageButtonToggleThumb);
		assertEquals(photo, image(IMAGES).getDrawable().getConstantState());
		assertEquals(video, image(VIDEO).getDrawable().getConstantState());
		// Without crop the icon is stretched with FIT_XY. Crop switches both cards to CENTER_CROP.
		assertEquals(ImageView.ScaleType.FIT_XY, image(IMAGES).getScaleType());

		click(header, R.id.imageButtonCrop);
		assertEquals(ImageView.ScaleType.CENTER_CROP, image(IMAGES).getScaleType());
		assertEquals(ImageView.ScaleType.CENTER_CROP, image(VIDEO).getScaleType());

		click(header, R.id.imageButtonToggleThumb);
		waitForThumbnails();
		// Toggling back makes thumbnails again, so the background tasks are awaited once more.
		assertColor(Color.GREEN, shownColor(image(IMAGES)));
		assertColor(Color.BLUE, shownColor(image(VIDEO)));
	}

	@Test
	public void drawerOpensFileExplorerAndUpgradeStaysUnpaid() {
		openRecords();

		// Entry 5 opens the file explorer. Entry 6 starts the purchase, which starts no activity
		// and only logs that it was not completed.
		drawer(play, R.id.navigation_drawer_play, 5);
		assertEquals(AppFileExplorer.class.getName(), started().getComponent().getClassName());

		// the purchase is asked for and answered unpaid: the ads stay
		drawer(play, R.id.navigation_drawer_play, 6);
		assertNull(shadowOf(play).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag("DBG").stream().anyMatch(l -> l.msg.equals("Premium purchase not completed.")));
		assertTrue(AppShared.ShowAdView);
		assertEquals(View.VISIBLE, play.findViewById(R.id.layoutAdContainer).getVisibility());
	}

	@Test
	public void aScrolledCardShowsItsOwnFolderAndNotALateThumbnail() throws Exception {
		// Twelve older, empty records make the list long enough to scroll, so the IMAGES card gets
		// recycled.
		for (int i = 10; i <= 21; i++) record("Rec-2024-04-30-" + i + "-00-00-PM");
		// the thumbnail tasks end only after the list has been scrolled
		PausedExecutorService tasks = new PausedExecutorService();
		// PausedExecutorService holds every AsyncTask until runAll, so the thumbnail results
		// arrive after the card shows another folder.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		openRecords();
		View card = card(IMAGES);
		// Scrolls 100 px at a time, at most 50 times, until the held card shows another folder.
		for (int i = 0; i < 50 && text(card, R.id.textViewFolder).equals(IMAGES); i++) {
			list().scrollBy(0, 100);
			idle();
		}
		tasks.runAll();
		idle();

		// the images' card now shows an empty record, with the folder icon
		assertTrue(text(card, R.id.textViewFolder).startsWith("Rec-2024-04-30"));
		ImageView image = card.findViewById(R.id.imageViewFile);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(play.getResources().getDrawable(R.drawable.ic_action_folder_image_light, null).getConstantState(),
				image.getDrawable().getConstantState());
	}

	// ---- the rules these rest on

	@Test
	public void pagingShowsFiveAPageAndOnlyTheButtonsThatLeadSomewhere() throws Exception {
		for (int i = 1; i <= 4; i++) record("Rec-2024-05-02-0" + i + "-00-00-PM");
		openRecords();
		View header = play.findViewById(R.id.content_header);

		// next before any page was listed leads nowhere, and the header goes on working
		click(header, R.id.imageButtonNext);
		click(header, R.id.imageButtonSort);
		assertEquals("1 of 2", text(header, R.id.textViewPaging));
		assertEquals(5, cards().size());
		// Previous is hidden on the first page and Next is hidden on the last. They are INVISIBLE,
		// not GONE.
		assertEquals(View.INVISIBLE, header.findViewById(R.id.imageButtonPrevious).getVisibility());
		assertEquals(View.VISIBLE, header.findViewById(R.id.imageButtonNext).getVisibility());

		click(header, R.id.imageButtonNext);
		assertEquals(2, cards().size());
		assertEquals(View.VISIBLE, header.findViewById(R.id.imageButtonPrevious).getVisibility());
		assertEquals(View.INVISIBLE, header.findViewById(R.id.imageButtonNext).getVisibility());

		// no records left: one empty page
		for (File f : records.listFiles()) {
			for (File g : f.listFiles()) g.delete();
			f.delete();
		}
		// Crop lists the page again. With no records there is one empty page, and both arrows are
		// hidden.
		click(header, R.id.imageButtonCrop);
		assertEquals("1 of 1", text(header, R.id.textViewPaging));
		assertTrue(cards().isEmpty());
		assertEquals(View.INVISIBLE, header.findViewById(R.id.imageButtonPrevious).getVisibility());
		assertEquals(View.INVISIBLE, header.findViewById(R.id.imageButtonNext).getVisibility());
	}

	@Test
	public void aRecordWithASubfolderIsNotDeleted() {
		// A subfolder makes the delete dialog show a message and disable Ok. Cancel closes it, and
		// the frames stay.
		new File(records, IMAGES + "/more").mkdirs();
		openRecords();

		click(card(IMAGES), R.id.imageViewDelete);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Folder has sub folder (directory), please delete sub folder(s) and try again.",
				((TextView) ask.findViewById(R.id.layoutCameraSetting)).getText().toString());
		assertFalse(ask.findViewById(R.id.buttonOk).isEnabled());

		click(ask.getWindow().getDecorView(), R.id.buttonCancel);
		assertFalse(ask.isShowing());
		assertTrue(new File(records, IMAGES + "/1.jpg").exists());
	}

	@Test
	public void imagesToVideoIsOnlyForImageRecords() {
		openRecords();
		Object on = play.getResources().getDrawable(R.drawable.ic_action_movie_make, null).getConstantState();
		Object off = play.getResources().getDrawable(R.drawable.ic_action_movie_make_na, null).getConstantState();

		assertEquals(on, ((ImageView) card(IMAGES).findViewById(R.id.imageViewImagesToVideo)).getDrawable().getConstantState());
		// Video and empty records show the unavailable icon, and clicking it starts nothing.
		for (String name : Arrays.asList(VIDEO, EMPTY)) {
			ImageView toVideo = card(name).findViewById(R.id.imageViewImagesToVideo);
			assertEquals(name, off, toVideo.getDrawable().getConstantState());
			click(card(name), R.id.imageViewImagesToVideo);
			assertNull(name, shadowOf(play).getNextStartedActivity());
		}
	}

	@Test
	public void playOnAnEmptyRecordShowsOnePlaceholderPage() {
		openRecords();

		click(card(EMPTY), R.id.imageViewPlay);
		Intent intent = started();
		assertEquals(new File(records, EMPTY).getAbsolutePath(), intent.getStringExtra("folder"));
		AppPlayer2 player = Robolectric.buildActivity(AppPlayer2.class, intent).setup().get();
		idle();
		ViewPager pager = pager(player);
		assertEquals(1, pager.getAdapter().getCount());
		// An empty record still gives the player one page, and that page shows an image.
		assertNotNull(((ImageView) page(pager, 0).findViewById(R.id.imageViewImage)).getDrawable());
	}
}
