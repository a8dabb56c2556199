/*
 * Drives the file explorer through Robolectric as a user would. setUp builds a Trip folder under
 * the app's root holding two JPEGs, an empty video, a text file and a one-image subfolder, each
 * with its own modification time. Each test then opens the explorer, either through AppMain's
 * drawer or directly with request extras. Helpers read the RecyclerView's rows by their file-name
 * views, find Snackbar views by their text, and check chooser intents and thumbnail colours.
 * Thumbnails load on the main looper after a delay, so the openers let 100 ms of looper time pass
 * before any row is read.
 */
package com.velleren.cameratrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velleren.cameratrigger.classes.MyImageView2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file explorer (AppFileExplorer, AppMain drawer entry 16) on a folder tree: images, a video,
 * a text file and a subfolder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileExplorerTest {

	/**
	 * Spacing of the test files' modification times; the L keeps the sums with the
	 * epoch-millisecond base in long arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L;

	/**
	 * The folder the tests browse; the explorer fills thumbs, which the thumbnail tests count, and
	 * each opener replaces explorer.
	 */
	private File trip;
	private File thumbs;
	private AppFileExplorer explorer;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		AppShared.ShowAdView = true;
		AppShared.SelectedFilePath = "";
		// The sort mode is a private static that menu(R.id.action_sort) advances, so it is put
		// back to 0 by reflection; otherwise a test run after a sort would start in another order
		// than the name-ascending one the tests expect first.
		Field sort = AppFileExplorer.class.getDeclaredField("SortModeFiles");
		sort.setAccessible(true);
		sort.setInt(null, 0);

		// oldest to newest: 10.jpg, notes.txt, sub, clip.mp4, 2.jpg
		long t = 1714550400000L;
		trip = new File(AppShared.RootFolder, "Trip");
		File sub = new File(trip, "sub");
		sub.mkdirs();
		jpeg(new File(sub, "1.jpg"), Color.GREEN, t);
		jpeg(new File(trip, "10.jpg"), Color.GREEN, t + HOUR);
		write(new File(trip, "notes.txt"), "parked at gate 3", t + 2 * HOUR);
		// Set after 1.jpg is written into sub, because creating that file changes the folder's
		// time; this places sub at t+3h, between notes.txt and clip.mp4.
		sub.setLastModified(t + 3 * HOUR);
		// An empty file still counts as a video here: it gets a row and one of the three
		// thumbnails the tests expect.
		write(new File(trip, "clip.mp4"), "", t + 4 * HOUR);
		jpeg(new File(trip, "2.jpg"), Color.GREEN, t + 5 * HOUR);
		thumbs = new File(AppShared.RootFolder, AppShared.ThumbFolderName);
	}

	/**
	 * A 320x240 image of one colour; the time is set only after the stream closes, since writing
	 * would move it again.
	 */
	private static void jpeg(File file, int color, long time) throws Exception {
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		file.setLastModified(time);
	}

	/**
	 * An empty text gives a zero-byte file; as in jpeg, the time is set after closing.
	 */
	private static void write(File file, String text, long time) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		file.setLastModified(time);
	}

	// ---- the user's side

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the file explorer from AppMain's drawer (entry 16), as a user does. */
	private void openExplorer() {
		AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
		ListView drawer = main.findViewById(R.id.navigation_drawer_main);
		// Robolectric records the started activity instead of launching it, so the intent is
		// checked and the explorer is built from it by hand.
		drawer.performItemClick(drawer.getAdapter().getView(16, null, drawer), 16, drawer.getAdapter().getItemId(16));
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppFileExplorer.class.getName(), intent.getComponent().getClassName());
		explorer = Robolectric.buildActivity(AppFileExplorer.class, intent).setup().get();
		// the thumbnails load 50 ms after their rows are bound
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void openExplorerAt(File folder) {
		// The explorer opens in the folder this holds, which is why the tests below see Trip's
		// rows directly.
		AppShared.SelectedFilePath = folder.getPath();
		openExplorer();
	}

	/** Opens the file explorer on Trip as a caller that asks for a file of that kind. */
	private void openExplorerAsking(int kind) {
		// Opened without AppMain: the kind goes in REQUESTFILEPATH and the folder in STARTFOLDER.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppFileExplorer.class)
				.putExtra("REQUESTFILEPATH", kind).putExtra("STARTFOLDER", trip.getPath());
		explorer = Robolectric.buildActivity(AppFileExplorer.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Picks the file and checks that the explorer hands it back to its caller. */
	private void pickAndReturn(String name) {
		// A picked file must finish the explorer with RESULT_OK and leave its path in
		// AppShared.SelectedFilePath.
		click(row(name));
		assertTrue(explorer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		assertEquals(new File(trip, name).getPath(), AppShared.SelectedFilePath);
	}

	private RecyclerView list() {
		return explorer.findViewById(R.id.recyclerViewFileList);
	}

	/** The file rows from top to bottom (ad rows left out). */
	private List<View> rows() {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			// The RecyclerView binds only the rows on screen, so a missing holder is scrolled into
			// view and laid out by idling before looking again; rows with no file-name view are
			// dropped.
			RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(i);
			if (holder == null) {
				list().scrollToPosition(i);
				idle();
				holder = list().findViewHolderForAdapterPosition(i);
			}
			assertNotNull("no row " + i, holder);
			if (holder.itemView.findViewById(R.id.textViewFileName) != null) rows.add(holder.itemView);
		}
		return rows;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (View row : rows()) names.add(text(row, R.id.textViewFileName));
		return names;
	}

	private View row(String name) {
		for (View row : rows()) {
			if (text(row, R.id.textViewFileName).equals(name)) return row;
		}
		// A missing row fails the test with the name that was looked for.
		throw new AssertionError("no row " + name);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void click(View view) {
		// performClick returns true only when the view has a click listener, so clicking a view
		// that ignores clicks fails the test.
		assertTrue(view.performClick());
		idle();
	}

	private String folderShown() {
		return ((TextView) explorer.findViewById(R.id.textViewFolderName)).getText().toString();
	}

	private void menu(int id) {
		shadowOf(explorer).clickMenuItem(id);
		idle();
	}

	/** The view with that text in the Snackbar the window shows. */
	private View snackbar(String text) {
		View bar = find(explorer.getWindow().getDecorView(), Snackbar.SnackbarLayout.class);
		assertNotNull("no Snackbar", bar);
		View found = find(bar, text);
		assertNotNull("not in the Snackbar: " + text, found);
		return found;
	}

	private static View find(View view, Class<?> type) {
		// Depth-first, the first match wins; isShown also requires every ancestor to be visible,
		// so a hidden or dismissed Snackbar is not found.
		if (type.isInstance(view) && view.isShown()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The colour in the middle of the row's thumbnail. */
	private static int thumbnail(View row) {
		// The thumbnail is the first child of the row's image container, shown as a
		// BitmapDrawable; its centre pixel stands for its colour.
		MyImageView2 thumb = (MyImageView2) ((ViewGroup) row.findViewById(R.id.layoutImageContainer)).getChildAt(0);
		Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Equal colours but for JPEG's small errors. */
	private static void assertColor(int expected, int actual) {
		// Each channel may differ by less than 16, so green 0xff00ff00 read back as 0xff02fd01
		// passes, while red against green fails.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	private Intent chosen(String action) {
		// The explorer wraps its intent in a chooser; the real intent is taken from EXTRA_INTENT
		// and its action checked.
		Intent chooser = shadowOf(explorer).getNextStartedActivity();
		assertNotNull("nothing started", chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, intent.getAction());
		return intent;
	}

	private static void assertProvided(Uri uri, File file) {
		// The expected URI names the FileProvider authority and Trip directly under the root
		// folder, so only files in Trip can match.
		assertEquals("content://com.velleren.cameratrigger.FileProvider/external_files/"
				+ AppShared.RootFolderName + "/Trip/" + file.getName(), uri.toString());
	}

	private static String[] thumbFiles(File thumbs) {
		String[] names = thumbs.list();
		Arrays.sort(names);
		return names;
	}

	private static String thumbName(File file) {
		// A kept thumbnail is named by its image's absolute path, lower-cased with slashes turned
		// to underscores: /x/Trip/2.jpg becomes _x_trip_2.jpg.
		return file.getAbsolutePath().toLowerCase().replace('/', '_');
	}

	// ---- jobs

	@Test
	public void openAFolderAndGoBackUp() {
		openExplorer();
		assertEquals(AppShared.RootFolder, folderShown());
		assertTrue(names().contains("Trip"));

		click(row("Trip"));
		assertEquals(trip.getPath(), folderShown());
		// Folders come first, then names with numbers compared as numbers: 2.jpg before 10.jpg.
		assertEquals(Arrays.asList("sub", "2.jpg", "10.jpg", "clip.mp4", "notes.txt"), names());
		// For a folder the date column shows its contents: sub holds one image and no folders.
		assertEquals("0 folders, 1 files", text(row("sub"), R.id.textViewFileDate));
		// an image row shows its thumbnail
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertColor(Color.GREEN, thumbnail(row("2.jpg")));

		// The floating button goes up one folder, to Trip's parent.
		click(explorer.findViewById(R.id.fab));
		assertEquals(trip.getParent(), folderShown());
		assertTrue(names().contains("Trip"));
	}

	@Test
	public void openAFileInTheViewerChooser() {
		openExplorerAt(trip);

		click(row("2.jpg"));
		Intent view = chosen(Intent.ACTION_VIEW);
		assertProvided(view.getData(), new File(trip, "2.jpg"));
		assertEquals("image/jpeg", view.getType());
		// Without the read grant the receiving app could not open the content URI.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void shareAFile() {
		openExplorerAt(trip);

		click(row("notes.txt").findViewById(R.id.imageButtonFileShare));
		Intent send = chosen(Intent.ACTION_SEND);
		assertProvided(send.getParcelableExtra(Intent.EXTRA_STREAM), new File(trip, "notes.txt"));
		assertEquals("text/plain", send.getType());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void deleteAFileAndAFolderFromTheSnackbar() {
		openExplorerAt(trip);

		click(row("notes.txt").findViewById(R.id.imageButtonFileDelete));
		snackbar("Delete file (folder): notes.txt");
		// The Snackbar only asks; nothing is deleted until DELETE is pressed.
		assertTrue(new File(trip, "notes.txt").exists());
		click(snackbar("DELETE"));
		assertFalse(new File(trip, "notes.txt").exists());
		assertFalse(names().contains("notes.txt"));

		click(row("sub").findViewById(R.id.imageButtonFileDelete));
		snackbar("Delete file (folder): sub");
		click(snackbar("DELETE"));
		assertFalse(new File(trip, "sub").exists());
		assertEquals(Arrays.asList("2.jpg", "10.jpg", "clip.mp4"), names());
	}

	@Test
	public void sortShowsTheNextOrder() {
		openExplorerAt(trip);

		menu(R.id.action_sort);
		assertEquals(Arrays.asList("sub", "notes.txt", "clip.mp4", "10.jpg", "2.jpg"), names());
	}

	@Test
	public void aCallerGetsTheKindOfFileItAsksFor() {
		// 1: a video with its track
		openExplorerAsking(1);
		// Kind 1 lists only folders and the video, and picking it also gives the track path with
		// the .gps extension.
		assertEquals(Arrays.asList("sub", "clip.mp4"), names());
		pickAndReturn("clip.mp4");
		assertEquals(new File(trip, "clip.gps").getPath(), AppShared.SelectedGpsPath);

		// 2: an image
		openExplorerAsking(2);
		assertEquals(Arrays.asList("sub", "2.jpg", "10.jpg"), names());
		pickAndReturn("2.jpg");

		// any other: a file path, given for a video
		openExplorerAsking(0);
		pickAndReturn("clip.mp4");
	}

	@Test
	public void infoShowsThePath() {
		openExplorerAt(trip);

		menu(R.id.action_info);
		snackbar(trip.getPath());
	}

	@Test
	public void deleteThumbsEmptiesTheThumbsFolder() {
		openExplorerAt(trip);
		// Opening Trip made three thumbnails: 2.jpg, 10.jpg and clip.mp4; sub's 1.jpg is not
		// shown, so it gets none.
		assertEquals(3, thumbs.list().length);

		menu(R.id.action_delete_thumbs);
		assertEquals(0, thumbs.list().length);
	}

	// ---- the rules these rest on

	@Test
	public void ordersKeepFoldersFirstAndNumberedNamesInNumberOrder() {
		openExplorerAt(trip);
		List<List<String>> orders = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			orders.add(names());
			menu(R.id.action_sort);
		}

		// Five reads with a sort press after each: four orders, then the first again, so the cycle
		// has four steps. Oldest first runs 10.jpg (t+1h), notes.txt (t+2h), clip.mp4 (t+4h),
		// 2.jpg (t+5h), with sub still ahead.
		assertEquals(Arrays.asList(
				Arrays.asList("sub", "2.jpg", "10.jpg", "clip.mp4", "notes.txt"), // name ascending
				Arrays.asList("sub", "notes.txt", "clip.mp4", "10.jpg", "2.jpg"), // name descending
				Arrays.asList("sub", "10.jpg", "notes.txt", "clip.mp4", "2.jpg"), // oldest first
				Arrays.asList("sub", "2.jpg", "clip.mp4", "notes.txt", "10.jpg"), // newest first
				Arrays.asList("sub", "2.jpg", "10.jpg", "clip.mp4", "notes.txt")), orders);
	}

	@Test
	public void aFolderWithASubfolderIsNotDeletedNorAFileWithoutDelete() {
		// A folder inside sub makes it refused: a toast, and sub's image stays.
		new File(trip, "sub/deeper").mkdirs();
		openExplorerAt(trip);

		click(row("sub").findViewById(R.id.imageButtonFileDelete));
		assertEquals("Folder has sub folder (directory), please delete sub folder(s) and try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(trip, "sub/1.jpg").exists());

		// the Snackbar times out without DELETE
		click(row("notes.txt").findViewById(R.id.imageButtonFileDelete));
		// Five seconds of looper time let the Snackbar time out unanswered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(new File(trip, "notes.txt").exists());
		assertTrue(names().contains("notes.txt"));
	}

	@Test
	public void thumbnailsAreKeptInTheThumbsFolderAndUsedFromThere() throws Exception {
		openExplorerAt(trip);
		File image = new File(trip, "2.jpg");
		// the images and the video got one each, named by their path
		assertTrue(Arrays.asList(thumbFiles(thumbs)).contains(thumbName(image)));
		assertEquals(3, thumbFiles(thumbs).length);

		// a kept thumbnail is shown instead of the image
		jpeg(new File(thumbs, thumbName(image)), Color.RED, System.currentTimeMillis());
		explorer.finish();
		openExplorerAt(trip);
		assertColor(Color.RED, thumbnail(row("2.jpg")));

		// in the thumbs folder itself the images are their own thumbnails
		openExplorerAt(thumbs);
		// Browsing the thumbs folder adds no thumbnails, so the count stays three.
		assertEquals(3, thumbFiles(thumbs).length);
		// and none is copied to a lower-cased path
		assertFalse(new File(thumbs.getPath().toLowerCase()).exists());
	}
}
