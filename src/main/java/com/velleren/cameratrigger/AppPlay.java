/*
 * Lists the subfolders of the app's "records" folder as cards and lets the user open, delete,
 * page, sort and restyle them, with a navigation drawer and ads around the list. Static fields
 * hold what listener callbacks, background tasks and runnables all read: the sorted folder array,
 * the FolderData list being shown, the paging counters and the thumbnail, crop and sort toggles.
 * onCreate wires the header buttons and the drawer, prepareFolderList sets up the RecyclerView,
 * and onStart loads ads and then calls loadFolderList, which shows every folder without paging.
 * The header buttons call ListFolders instead, which shows one page of five, updates the paging
 * header and posts the FolderImages load. Each card binding starts an AsyncTask for its thumbnail,
 * and the ImageView tag lets a recycled card reject results meant for an earlier folder.
 */
package com.velleren.cameratrigger;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velleren.cameratrigger.classes.MyListAdapters;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AppPlay extends AppCompatActivity {
	/**
	 * Set to this activity in onCreate; the thumbnail tasks read resources through mActivity, so
	 * the statics are only valid once onCreate has run.
	 */
	public static Activity mActivity = null;
	public static Context mContext = null;
	private Resources mRes;
	/**
	 * Shown by ListFolders and DeleteAllRecordFolder, and dismissed in their finally blocks or
	 * runnables.
	 */
	private ProgressDialog mProgress;

	private LinearLayoutManager layoutManagerFolderInfoList = null;
	/**
	 * Replaced by a new adapter on every listing rather than updated in place.
	 */
	private MyFolderListAdapter myFolderListAdapter = null;

	/**
	 * A one-column grid, so the cards stack as a single vertical list.
	 */
	private GridLayoutManager layoutManagerGrid = null;

	private AdService.BannerFragment adFragment;
	/**
	 * Stays null until the delayed runnable in loadAd runs while online, which is why each drawer
	 * action checks both null and isLoaded before calling show.
	 */
	private InterstitialAd fullscreenAd;

	// Header buttons
	private static RelativeLayout contentHeader;// Here goes the paging buttons
												// and navigation button
	private static int headerHeight;
	/**
	 * Set in onCreate from GetDisplayPixel(mContext, 56); imagePaddingSmall uses 24.
	 * FolderListAdapter uses both to inset icon rows.
	 */
	private static int imagePadding;// Image padding in pixels
	private static int imagePaddingSmall;// Image padding in pixels
	private static TextView txtPaging;// Paging info 1 of 5
	private static ImageButton btnPrevious;// Previous page
	private static ImageButton btnNext;// Next page
	private static ImageButton btnToggleThumb;// Toggle to show thumbnail
												// instead of default icon
	private static ImageButton btnImageCrop;// Toggle image cropping to show
											// image fully or horizontal full
											// image
	private static ImageButton btnFileSort;// Toggle file sort order

	private static int fullscreenAdViewed = 0;
	/**
	 * Read by onBindViewHolder and SetFolderImage at binding or loading time, so flipping it only
	 * shows up after the list is rebuilt.
	 */
	private static boolean showThumb = true;// Initial value and current value
											// is kept here to toggle the ui
	private static boolean imageCrop = true;// Initial value and current value is
											// kept here to toggle the ui

	private static final int Sort_DZA = 0;
	private static final int Sort_DAZ = 1;
	private static final int Sort_AZ = 2;
	private static final int Sort_ZA = 3;

	/**
	 * The sort button only alternates between Sort_DZA and Sort_DAZ. The comparators put the
	 * newest first for Sort_DZA and the oldest first for Sort_DAZ, with ties broken by name. Any
	 * other value, Sort_AZ and Sort_ZA included, makes every pair compare equal, so the order
	 * listFiles returned is kept.
	 */
	private static int mSort = Sort_DZA;

	/**
	 * ListFolders sets this to true on entry; onCreate and ListFolderRun set it back to false.
	 */
	private static boolean folderListedAlready = false;

	/**
	 * Built as AppShared.RootFolder plus "records"; loadFolderList rebuilds it from the same root
	 * each time.
	 */
	private static String mRecordFolder;
	/**
	 * Every direct subdirectory of the records folder, in mSort order. ListFolders pages through
	 * this array by index.
	 */
	private static File[] mRecordFolders;
	/**
	 * Holds either every folder (after loadFolderList) or only the current page (after
	 * ListFolders). Index i lines up with FolderImages index i only after ListFolders.
	 */
	private static ArrayList<FolderData> mFolderDataList;
	private static File[] mCurrentFolderFiles;

	/**
	 * With 5 folders per page, 12 folders give 3 pages, and page 3 holds folders 10 and 11.
	 */
	private static int mFolderCountPerPage = 5;
	private static int mTotalFolderCount = 0;
	private static int mTotalPages = 0;
	/**
	 * One-based. ListFolders does not clamp it against a page count that has shrunk since the last
	 * listing.
	 */
	private static int mCurrentPageNumber = 1;

	private static ListView mListView;

	/**
	 * Only directories pass, so loose files in the records folder are never listed as folders.
	 */
	private static FileFilter directoryFilter = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};
	/**
	 * Only regular files pass, so a nested folder is not counted in a folder's Files array.
	 */
	private static FileFilter fileFilter = new FileFilter() {
		public boolean accept(File file) {
			return file.isFile();
		}
	};

	private static ActionBar mActionBar;
	private static Toolbar mToolbar;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	private float mActionBarHeight;
	private MyDrawerAdapter myDrawerAdapter;
	private ArrayList<MyDrawerItem> myDrawerItems;

	/**
	 * Assigned in prepareFolderList; loadFolderList and ListFolders both swap its adapter.
	 */
	private static RecyclerView recyclerViewFolderList;

	/**
	 * Fills the AppShared globals (activity, context, resources, display) and loads preferences
	 * before any listing, because the static tasks and helpers read AppShared.gContext and
	 * AppShared.RootFolder later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_play);

		// Reads the theme's actionBarSize in pixels; recycle hands the TypedArray back once the
		// value is copied.
		TypedArray styledAttibutes = getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
		mActionBarHeight = styledAttibutes.getDimension(0, 0);
		styledAttibutes.recycle();
		mContext = this;
		mActivity = this;
		AppShared.gActivity = this;
		AppShared.gContext = this;
		AppShared.gResources = getResources();
		mRes = getResources();
		AppShared.gDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		AppShared.display = AppShared.gDisplay;
		UtilGeneralHelper.LoadPreferenceSetting(mContext);
		UtilGeneralHelper.CheckAndCreateAppFolders();

		UtilGeneralHelper.LoadDisplayWidthHeight(this);
		AppShared.gRootFolder = AppShared.RootFolder;
		mRecordFolder = AppShared.RootFolder + "records";

		imagePadding = UtilGeneralHelper.GetDisplayPixel(mContext, 56);
		imagePaddingSmall = UtilGeneralHelper.GetDisplayPixel(mContext, 24);

		contentHeader = (RelativeLayout) findViewById(R.id.content_header);
		// Before the first layout pass getHeight returns 0, so onWindowFocusChanged reads it again
		// once the window has focus.
		headerHeight = contentHeader.getHeight();

		txtPaging = (TextView) findViewById(R.id.textViewPaging);
		btnPrevious = (ImageButton) findViewById(R.id.imageButtonPrevious);
		// Moves back one page. On page 1 the decrement gives 0, which is reset to 1 with no
		// reload.
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentPageNumber = mCurrentPageNumber - 1;
				if (mCurrentPageNumber < 1) {
					mCurrentPageNumber = 1;
				} else {
					ListFolders(mRecordFolder);
				}
			}
		});
		btnNext = (ImageButton) findViewById(R.id.imageButtonNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page number is clamped at mTotalPages (1 before any page is listed), and the
				// last page is not reloaded.
				mCurrentPageNumber = mCurrentPageNumber + 1;
				if (mCurrentPageNumber > mTotalPages) {
					mCurrentPageNumber = Math.max(1, mTotalPages);
				} else {
					ListFolders(mRecordFolder);
				}
			}
		});
		btnToggleThumb = (ImageButton) findViewById(R.id.imageButtonToggleThumb);
		btnToggleThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flag and relists the current page, so each card's image is rebound
				// under the new setting.
				showThumb = !showThumb;

				// Now list folder again to toggle between folder default icon
				// and thumb
				ListFolders(mRecordFolder);
			}
		});
		btnImageCrop = (ImageButton) findViewById(R.id.imageButtonCrop);
		btnImageCrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between FIT_XY (true) and CENTER_CROP (false) for the card images, then
				// relists the page.
				imageCrop = !imageCrop;

				// Now list folder again to toggle between crop or no crop
				ListFolders(mRecordFolder);
			}
		});
		btnFileSort = (ImageButton) findViewById(R.id.imageButtonSort);
		btnFileSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between newest-first and oldest-first. The page number is kept, so the
				// same page number now shows other folders.
				if (mSort == Sort_DZA) {
					mSort = Sort_DAZ;
				} else {
					mSort = Sort_DZA;
				}

				// Now list folder again with appropriate sorting
				ListFolders(mRecordFolder);
			}
		});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_play);
		mToolbar = (Toolbar) findViewById(R.id.toolbar_play);
		mToolbar.setTitle("");
		setSupportActionBar(mToolbar);
		mActionBar = getSupportActionBar();
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		PrepareDrawerToggle();

		mDrawerList = (ListView) findViewById(R.id.navigation_drawer_play);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		// The order of these items fixes the positions that selectItem switches on (0 to 6);
		// inserting or reordering items shifts those cases.
		myDrawerItems = new ArrayList<MyDrawerItem>();
		myDrawerItems.add(new MyDrawerItem(R.drawable.btn_square_w1s_up_nb,
				getString(R.string.app_name_uc)));
		myDrawerItems.add(new MyDrawerItem(
				getString(R.string.title_drawer_header_my_records)));
		myDrawerItems.add(new MyDrawerItem(
				getString(R.string.title_drawer_play_delete_all),
				R.drawable.img_delete));
		myDrawerItems.add(new MyDrawerItem(
				getString(R.string.title_drawer_play_img_2_video),
				R.drawable.img_img2video));
		myDrawerItems.add(new MyDrawerItem(
				getString(R.string.title_drawer_header_app_options)));
		myDrawerItems.add(new MyDrawerItem(
				getString(R.string.title_drawer_play_file_explorer),
				R.drawable.img_file_explorer));
		myDrawerItems.add(new MyDrawerItem(
				getString(R.string.title_drawer_play_upgrade_app),
				R.drawable.img_upgrade_app));
		myDrawerAdapter = new MyDrawerAdapter(AppShared.gContext,
				R.layout.layout_drawer_app_play_list_item2, myDrawerItems);
		mDrawerList.setAdapter(myDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// The flag is static and can outlive an earlier instance of this activity, so each new
		// instance starts with it cleared.
		folderListedAlready = false;

		// Must run before onStart, because loadFolderList sets the adapter on the RecyclerView
		// configured here.
		prepareFolderList();
	}// onCreate

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Done in onPostCreate so the toggle's indicator matches the drawer's state after any
		// restore has been applied.
		mDrawerToggle.syncState();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (contentHeader != null) {
				// Keeps the static header height current once the header has a real size.
				if (contentHeader.getHeight() != headerHeight) {
					headerHeight = contentHeader.getHeight();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();// Always call the superclass method first

		// Runs each time the activity becomes visible, so the list is read from disk again.
		// loadFolderList shows every folder and leaves the paging counters and header text as they
		// were.
		loadAd();

		loadFolderList();
	}

	/** Handles a click on a drawer item */
	private void selectItem(int position) {
		if (mDrawerList != null) {
		}
		// The drawer closes before the selected action starts, so whatever opens next is not
		// covered by it.
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}

		// Positions 0, 1 and 4 are header rows and do nothing; the other cases match the items
		// added in onCreate.
		switch (position) {
		case 0:// app header

			break;
		case 1:// My records

			break;
		case 2:// Delete all

			HandleActionDeleteAll();

			break;
		case 3:// Create image to video

			// If the image-to-video app is installed it is launched; otherwise the
			// AppHelpImgToVideo screen opens with CLEAR_TOP|SINGLE_TOP, so an existing instance of
			// it is reused.
			boolean appExists = UtilGeneralHelper.IsAppInstalled(
					mContext,
					this.getString(R.string.str_images_to_video_package_name));
			if (appExists) {

				UtilGeneralHelper
						.LaunchApp(
								mContext,
								this.getString(R.string.str_images_to_video_package_name));

			} else {

				Intent _intent = new Intent(getApplicationContext(), AppHelpImgToVideo.class);
				_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(_intent);

			}

			break;
		case 4:// app options

			break;
		case 5:// File Explorer

			// The pending action is stored in AppShared.AdAction first. If an interstitial is
			// ready it is shown and its onAdClosed runs the action; otherwise the action runs at
			// once.
			AppShared.AdAction = AppShared.AdActionFileExplorer;
			if (fullscreenAd != null && fullscreenAd.isLoaded()) {
				fullscreenAd.show();
			} else {
				UtilGeneralHelper.ProcessUserAction(mActivity, mContext,
						AppShared.AdAction);
			}

			break;
		case 6:// upgrade app

			// Same deferral pattern as the file explorer case, with action code 10.
			AppShared.AdAction = 10;
			if (fullscreenAd != null && fullscreenAd.isLoaded()) {
				fullscreenAd.show();
			} else {
				UtilGeneralHelper.ProcessUserAction(mActivity, mContext,
						AppShared.AdAction);
			}

			break;
		}
	}

	/**
	 * When AppShared.ShowAdView is set, creates a banner fragment and an interstitial and passes
	 * both to UtilGeneralHelper.LoadAd for the layoutAdPlay container.
	 */
	private void loadAd_old() {
		if (AppShared.ShowAdView) {
			adFragment = AdService.BannerFragment.newInstance();
			fullscreenAd = new InterstitialAd(this);

			UtilGeneralHelper.LoadAd(adFragment, getSupportFragmentManager(),
					R.id.layoutAdPlay, fullscreenAd);

		}
	}

	/**
	 * With ads on, sets up the container, then waits 50 ms on a main-thread Handler. After that,
	 * and only if the device is online, it puts a new banner fragment into layoutAdPlay and builds
	 * the interstitial. With ads off it hides the container. Any exception is swallowed, so a
	 * failed ad setup leaves the screen usable.
	 */
	private void loadAd() {
		try {

			RelativeLayout layoutContainer = (RelativeLayout) findViewById(R.id.layoutAdContainer);

			if (AppShared.ShowAdView) {

				UtilGeneralHelper.InitMyAdView(mContext, layoutContainer);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (UtilNetwork.IsOnline(mContext)) {
							adFragment = AdService.BannerFragment.newInstance();
							FragmentTransaction ft = getSupportFragmentManager()
									.beginTransaction();
							ft.replace(R.id.layoutAdPlay, adFragment);
							ft.setTransition(FragmentTransaction.TRANSIT_NONE);
							ft.commit();

							// A new interstitial replaces any earlier one each time this runs
							// (from onStart and from onRestart), along with its listener.
							fullscreenAd = new InterstitialAd(mContext);
							fullscreenAd
									.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
							fullscreenAd.setAdListener(new AdListener() {
								@Override
								public void onAdClosed() {
									super.onAdClosed();

									UtilGeneralHelper.ProcessUserAction(
											mActivity, mContext,
											AppShared.AdAction);
									requestFullscreenAd();
								}

								@Override
								public void onAdLoaded() {
									super.onAdLoaded();
								}
							});

							requestFullscreenAd();
						}

					}
				}, 50L);
			} else {
				layoutContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Loads an ad with the emulator marked as a test device. It needs fullscreenAd to be non-null;
	 * otherwise the call throws and the catch prints the trace.
	 */
	private void requestFullscreenAd() {
		try {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			fullscreenAd.loadAd(adRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();// call the super class onRestart first

		try {
			// Reloads ads when the activity comes back from being stopped.
			loadAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated here; returning true still lets the options menu be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item goes to the shared global handler first, and the superclass then sees it too.
		UtilGeneralHelper.GlobalMenuItemClickListener(this, this, item);

		return super.onOptionsItemSelected(item);
	}

	/**
	 * setHasFixedSize tells the RecyclerView that adapter changes do not resize it, so it skips
	 * relayout of itself on item changes.
	 */
	private void prepareFolderList() {
		try {
			recyclerViewFolderList = (RecyclerView) findViewById(R.id.recyclerViewFolderList);
			recyclerViewFolderList.setHasFixedSize(true);

			layoutManagerGrid = new GridLayoutManager(mContext, 1);
			layoutManagerGrid.setSmoothScrollbarEnabled(true);
			recyclerViewFolderList.setLayoutManager(layoutManagerGrid);
			recyclerViewFolderList.setItemAnimator(new DefaultItemAnimator());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lists and sorts every subfolder, wraps each one with its files in a FolderData and installs
	 * a new adapter, with no paging and no FolderImages work. If the records folder does not
	 * exist, listFiles returns null, Arrays.sort throws, and the catch leaves the previous adapter
	 * in place.
	 */
	private void loadFolderList() {
		try {
			mRecordFolder = AppShared.RootFolder + "records";

			File file = new File(mRecordFolder);
			mRecordFolders = file.listFiles(directoryFilter);
			// Sort_DAZ compares lastModified ascending and breaks ties by name; Sort_DZA compares
			// descending with no tie-break, so equal times keep their relative order.
			Arrays.sort(mRecordFolders, new Comparator<File>() {
				public int compare(final File f1, final File f2) {
					int result;
					if (mSort == Sort_DAZ) {
						Long l1 = Long.valueOf(f1.lastModified());
						Long l2 = Long.valueOf(f2.lastModified());
						result = l1.compareTo(l2);
						if (result == 0) {
							result = f1.getName().compareTo(f2.getName());
						}
					} else if (mSort == Sort_DZA) {
						Long l1 = Long.valueOf(f1.lastModified());
						Long l2 = Long.valueOf(f2.lastModified());
						result = l2.compareTo(l1);
					} else {
						result = 0;
					}
					return result;
				}
			});

			mFolderDataList = new ArrayList<FolderData>();
			FolderData d;
			for (File f : mRecordFolders) {
				// listFiles returns null when the folder cannot be read, so Files can be null; the
				// card binding checks for that before taking the first file.
				d = new FolderData(f, f.listFiles(fileFilter));
				mFolderDataList.add(d);
			}

			myFolderListAdapter = new MyFolderListAdapter(mContext,
					mFolderDataList);
			recyclerViewFolderList.setAdapter(myFolderListAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the calling thread from start to end: it shows the progress dialog, lists and sorts
	 * the folders, slices out the current page, updates the header, prepares FolderImages, posts
	 * the image load and installs a new adapter. The finally block dismisses the dialog even if a
	 * step throws.
	 */
	private void ListFolders(String folderPath) {
		try {
			// Whether to continue executing this function depending upon this
			// boolean value
			if (folderListedAlready) {
				// Folder already listed, show again and just clear old data
				folderListedAlready = false;
			}
			// If we come here then execute the function so update this boolean
			// value first to avoid rentry and multiple same locks!
			folderListedAlready = true;

			mProgress = ProgressDialog.show(this, mRes.getString(R.string.str_loading),
					mRes.getString(R.string.str_please_wait), true);

			File file = new File(folderPath);
			mRecordFolders = file.listFiles(directoryFilter);
			Arrays.sort(mRecordFolders, new Comparator<File>() {
				public int compare(final File f1, final File f2) {
					int result;
					if (mSort == Sort_DAZ) {
						Long l1 = Long.valueOf(f1.lastModified());
						Long l2 = Long.valueOf(f2.lastModified());
						result = l1.compareTo(l2);
						if (result == 0) {
							result = f1.getName().compareTo(f2.getName());
						}
					} else if (mSort == Sort_DZA) {
						Long l1 = Long.valueOf(f1.lastModified());
						Long l2 = Long.valueOf(f2.lastModified());
						result = l2.compareTo(l1);
					} else {
						result = 0;
					}
					return result;
				}
			});

			// A missing records folder makes mRecordFolders null, so this line throws and the
			// catch skips the rest of the listing.
			mTotalFolderCount = mRecordFolders.length;
			mFolderDataList = new ArrayList<FolderData>();

			// An empty records folder shows as page 1 of 1 with no cards.
			if (mTotalFolderCount < 1) {
				mTotalFolderCount = 0;
				mCurrentPageNumber = 1;
				mTotalPages = 1;
			} else {
				// Ceiling division: 12 folders give 12/5 = 2 plus 1 for the remainder of 2, so 3
				// pages; 10 folders give 2 + 0 = 2 pages.
				mTotalPages = (mTotalFolderCount / mFolderCountPerPage)
						+ (mTotalFolderCount % mFolderCountPerPage > 0 ? 1 : 0);

				// Page 3 of 12 folders gives start 10 and end 14, and the clamp below lowers end
				// to 11. If folders were deleted so that only 6 remain while the page is still 3,
				// start 10 is past end 5 and the page is empty.
				int startFolder = ((mCurrentPageNumber - 1) * mFolderCountPerPage);
				int endFolder = startFolder + mFolderCountPerPage - 1;

				if (endFolder + 1 >= mTotalFolderCount) {
					endFolder = mTotalFolderCount - 1;
				}

				FolderData d;
				for (int folderIndex = startFolder; folderIndex <= endFolder; folderIndex++) {
					d = new FolderData(mRecordFolders[folderIndex],
							mRecordFolders[folderIndex].listFiles(fileFilter));
					mFolderDataList.add(d);
				}
			}

			// Set the whole paging thing
			SetPaging();

			// One blank FolderImage per folder on the page, so LoadFolderImagesRunnable can index
			// FolderImages by the same position as mFolderDataList. This must come before
			// RunFolderImagesLoad.
			FolderImages = new ArrayList<FolderImage>(mFolderDataList.size());
			for (int imageIndex = 0; imageIndex < mFolderDataList.size(); imageIndex++) {
				FolderImage folderImage = new FolderImage();

				FolderImages.add(imageIndex, folderImage);
			}

			// Only posts the work; SetFolderImage runs for each folder after this method has
			// returned.
			RunFolderImagesLoad();

			// A fresh adapter over the new page list, so the RecyclerView rebinds every card and
			// starts new thumbnail tasks.
			myFolderListAdapter = new MyFolderListAdapter(mContext, mFolderDataList);
			recyclerViewFolderList.setAdapter(myFolderListAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}
	}

	/**
	 * Writes text such as "2 of 3". Previous is shown only when the page is above 1 and not past
	 * the last page. Next is shown only when the page is below the total, so page 1 of 1 hides
	 * both buttons.
	 */
	private void SetPaging() {
		try {

			txtPaging.setText(String.valueOf(mCurrentPageNumber) + " of "
					+ String.valueOf(mTotalPages));

			// Both buttons start disabled, and only the branches below enable one again.
			btnPrevious.setEnabled(false);
			btnNext.setEnabled(false);

			if (mCurrentPageNumber <= mTotalPages) {
				if (mCurrentPageNumber > 1) {
					btnPrevious.setVisibility(View.VISIBLE);
					btnPrevious.setEnabled(true);
				} else {
					btnPrevious.setVisibility(View.INVISIBLE);
					btnPrevious.setEnabled(false);
				}
			} else {
				btnPrevious.setVisibility(View.INVISIBLE);
				btnPrevious.setEnabled(false);
			}

			if (mCurrentPageNumber >= mTotalPages) {
				btnNext.setVisibility(View.INVISIBLE);
				btnNext.setEnabled(false);
			} else if (mTotalPages <= 1) {
				btnNext.setVisibility(View.INVISIBLE);
				btnNext.setEnabled(false);
			} else {
				btnNext.setVisibility(View.VISIBLE);
				btnNext.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pairs a folder with its direct files; Files may be null when the folder could not be listed.
	 */
	private class FolderData {
		public File Folder;
		public File[] Files;

		public FolderData(File folder, File[] files) {
			Folder = folder;
			Files = files;
		}
	}

	public class MyFolderListAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private Context mContext;
		private ArrayList<FolderData> mList = null;
		private AdapterItemEvents mItemEvents;

		public void SetItemEvents(AdapterItemEvents itemEvents) {
			mItemEvents = itemEvents;
		}

		/**
		 * Keeps a reference to the caller's list, not a copy, so changes made to that list later
		 * show up on the next bind.
		 */
		public MyFolderListAdapter(Context context, ArrayList folderList) {
			mList = folderList;
			mContext = context;
		}

		/**
		 * Inflates one card per holder. If inflation throws, the method returns a null holder.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
				int viewType) {

			RecyclerView.ViewHolder viewHolder = null;

			try {
				View itemView = LayoutInflater.from(mContext).inflate(
						R.layout.cardview_folder_list_item, viewGroup, false);

				viewHolder = new ViewHolderItem(itemView);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return (viewHolder);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder _viewHolder,
				int position) {

			try {
				ViewHolderItem viewHolder = (ViewHolderItem) _viewHolder;

				// The folder's first file stands for the folder; it is null for an empty or
				// unreadable folder.
				final FolderData folderData = mList.get(position);
				File f = null;
				if (folderData.Files != null)
					if (folderData.Files.length > 0)
						f = folderData.Files[0];

				if (viewHolder.folder != null)
					viewHolder.folder.setText(folderData.Folder.getName());

				if (viewHolder.time != null) {
					Date dt = new Date(folderData.Folder.lastModified());
					viewHolder.time
							.setText("Time: " + AppShared.formatDate.format(dt));
				}

				// When Files is null, reading its length throws here, and the outer catch skips
				// the rest of this card's binding.
				if (viewHolder.fileCount != null)
					viewHolder.fileCount.setText("File count: "
							+ String.valueOf(folderData.Files.length));

				if (viewHolder.image != null) {
					// imageCrop true selects FIT_XY, which stretches the whole image into the
					// view; false selects CENTER_CROP, which fills the view and trims the
					// overflow.
					viewHolder.image.setScaleType(imageCrop ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
					// scaleType fit_xy, low image quality

					// A recycled card drops what an earlier folder's thumbnail task left on it.
					viewHolder.image.setTag(f);
					// A recycled card may have been left with the spinner showing by a task whose
					// result was rejected, so the default state is restored before any new task
					// starts.
					viewHolder.image.setVisibility(View.VISIBLE);
					viewHolder.loadingPanel.setVisibility(View.GONE);
					if (f != null) {
						// The type is judged only by the path ending, ignoring case. Any file that
						// is not jpg, png or gif goes to the video task, which falls back to the
						// movie icon when it cannot take a frame.
						if (f.getAbsolutePath().toLowerCase().endsWith("jpg")
								|| f.getAbsolutePath().toLowerCase()
										.endsWith("png")
								|| f.getAbsolutePath().toLowerCase()
										.endsWith("gif")) {
							// A new task starts on every bind, and earlier tasks for this view are
							// not cancelled; their results are dropped by the tag check in
							// onPostExecute.
							if (showThumb) new ShowImageThumbTask(f, viewHolder.image,
									viewHolder.loadingPanel).execute();
							else viewHolder.image.setImageResource(R.drawable.img_photo_black);
						} else {
							if (showThumb) new ShowVideoThumbTask(f, viewHolder.image,
									viewHolder.loadingPanel).execute();
							else viewHolder.image.setImageResource(R.drawable.img_video_black);
						}
					} else {
						viewHolder.image.setImageResource(R.drawable.ic_action_folder_image_light);
					}
				}

				// The delete button only opens the confirmation dialog for the folder; nothing is
				// removed until OK is pressed there.
				if (viewHolder.delete != null)
					viewHolder.delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							String folder = folderData.Folder.getAbsolutePath();

							File file = new File(folder);

							ActionDeleteFile(file);
						}
					});

				// An empty or unreadable folder, or one whose first file is an image, opens
				// AppPlayer2 with the folder path. Any other first file opens a chooser that views
				// it with its MIME type.
				if (viewHolder.toPlay != null)
					viewHolder.toPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (folderData.Files == null
									|| folderData.Files.length < 1) {

								Bundle bundle = new Bundle();
								bundle.putString("folder",
										folderData.Folder.getAbsolutePath());

								Intent intent = new Intent(
										getApplicationContext(),
										AppPlayer2.class);
								intent.setFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtras(bundle);

								startActivity(intent);
								
								return;
							}

							File f = null;
							if (folderData.Files != null)
								if (folderData.Files.length > 0)
									f = folderData.Files[0];

							if (f != null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									Uri uri = FileProvider.getUriForFile(
											mContext,
											"com.velleren.cameratrigger.FileProvider",
											f);

									// The extension decides the route: jpg, png or gif go to the
									// in-app player, and anything else goes to an external viewer.
									String extension = MimeTypeMap
											.getFileExtensionFromUrl(f
													.getAbsolutePath());

									if (!extension.toLowerCase().endsWith(
											"jpg")
											&& !extension.toLowerCase()
													.endsWith("png")
											&& !extension.toLowerCase().endsWith(
													"gif")) {

										String mime = UtilGeneralHelper
												.GetFileMimeType2(uri.toString());

										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setDataAndType(uri, mime);
										intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

										mContext.startActivity(Intent
												.createChooser(intent,
														"Select Viewer"));

									} else {

										Bundle bundle = new Bundle();
										bundle.putString("folder",
												folderData.Folder
														.getAbsolutePath());

										Intent intent = new Intent(
												getApplicationContext(),
												AppPlayer2.class);
										intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										intent.setFlags(
												Intent.FLAG_ACTIVITY_CLEAR_TOP
														| Intent.FLAG_ACTIVITY_SINGLE_TOP);
										intent.putExtras(bundle);

										startActivity(intent);

									}

								} else {

									Uri uri = Uri.fromFile(f);

									String extension = MimeTypeMap
											.getFileExtensionFromUrl(f
													.getAbsolutePath());

									if (!extension.toLowerCase().endsWith(
											"jpg")
											&& !extension.toLowerCase()
													.endsWith("png")
											&& !extension.toLowerCase().endsWith(
													"gif")) {

										String mime = UtilGeneralHelper
												.GetFileMimeType2(uri.toString());

										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setDataAndType(uri, mime);

										mContext.startActivity(Intent
												.createChooser(intent,
														"Select Viewer"));

									} else {

										Bundle bundle = new Bundle();
										bundle.putString("folder",
												folderData.Folder
														.getAbsolutePath());

										Intent intent = new Intent(
												getApplicationContext(),
												AppPlayer2.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP);
										intent.putExtras(bundle);

										startActivity(intent);

									}

								}

							}

						}
					});

				// The movie icon looks enabled only when the first file is jpg, png or gif; the
				// click listener is attached either way.
				if (viewHolder.toVideo != null) {

					if (f == null
							|| (!f.getAbsolutePath().toLowerCase().endsWith("jpg")
							&& !f.getAbsolutePath().toLowerCase().endsWith("png")
							&& !f.getAbsolutePath().toLowerCase().endsWith("gif"))) {
						viewHolder.toVideo
								.setImageResource(R.drawable.ic_action_movie_make_na);
					} else {
						viewHolder.toVideo
								.setImageResource(R.drawable.ic_action_movie_make);
					}

					viewHolder.toVideo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// The click acts only when the folder holds at least two files; with 0
							// or 1 file it does nothing.
							if (folderData.Files.length > 1) {

								boolean appExists = UtilGeneralHelper
										.IsAppInstalled(
												mContext,
												AppPlay.this
														.getString(R.string.str_images_to_video_package_name));
								if (appExists) {

									UtilGeneralHelper
											.LaunchApp(
													mContext,
													AppPlay.this
															.getString(R.string.str_images_to_video_package_name));
								} else {

									Intent _intent = new Intent(
											getApplicationContext(),
											AppHelpImgToVideo.class);
									_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(_intent);
								}

							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public int getItemCount() {
			return mList.size();
		}

	};

	/**
	 * Looks up each card view once per holder. An id the layout lacks leaves its field null, and
	 * the binding checks each field for null before using it.
	 */
	public class ViewHolderItem extends RecyclerView.ViewHolder {
		public RelativeLayout layoutContainer;
		public TextView folder;
		public TextView time;
		public TextView fileCount;
		public ImageView image;
		public ImageView delete;
		public ImageView toVideo;
		public ImageView toPlay;
		public RelativeLayout loadingPanel;

		public ViewHolderItem(View itemView) {
			super(itemView);

			layoutContainer = (RelativeLayout) itemView
					.findViewById(R.id.card_view_container);
			folder = (TextView) itemView.findViewById(R.id.textViewFolder);
			time = (TextView) itemView.findViewById(R.id.textViewTime);
			fileCount = (TextView) itemView.findViewById(R.id.textViewFileCount);
			image = (ImageView) itemView.findViewById(R.id.imageViewFile);
			delete = (ImageView) itemView.findViewById(R.id.imageViewDelete);
			toVideo = (ImageView) itemView.findViewById(R.id.imageViewImagesToVideo);
			toPlay = (ImageView) itemView.findViewById(R.id.imageViewPlay);
			loadingPanel = (RelativeLayout) itemView
					.findViewById(R.id.loadingPanel);
		}
	}

	public interface AdapterItemEvents {
		public void ItemViewClicked(MyListAdapters.FileInfo de);

		public void ItemDeleteClicked(MyListAdapters.FileInfo de);

		public void ItemShareClicked(MyListAdapters.FileInfo de);
	}

	/** ------------------ Folder list ------------------- */
	public class ShowImageThumbTask extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * These fields tie the task to one card: the spinner and ImageView it toggles and the File
		 * it loads. onPreExecute shows the spinner, doInBackground decodes off the UI thread, and
		 * onPostExecute applies the bitmap only while the card still shows this file.
		 */
		private RelativeLayout mLoadingPanel;
		private ImageView mImageView;;
		private File mFile;

		public ShowImageThumbTask(File file, ImageView imageView,
				RelativeLayout loadingPanel) {
			mFile = file;
			mImageView = imageView;
			mLoadingPanel = loadingPanel;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			Bitmap bitmap;
			try {
				String filePath = mFile.getAbsolutePath();

				Bitmap bitmap2 = null;

				String fileName = mFile.getName().toLowerCase();

				// A .gps file gives no bitmap and so the folder icon. Images are decoded at 180
				// dp, and video and mp3 files go through createVideoThumbnail.
				if (mFile.isFile() && fileName.endsWith(".gps")) {
				} else if (mFile.isFile()
						&& (fileName.endsWith(".jpg")
								|| fileName.endsWith(".png") || fileName
								.endsWith(".gif"))) {
					bitmap2 = UtilGeneralHelper.GetImageForFolderList(
							mFile.getPath(), UtilGeneralHelper.GetDisplayPixel(
									AppShared.gContext, 180));
				} else if (mFile.isFile()
						&& (fileName.endsWith(".mp4")
								|| fileName.endsWith(".mp3")
								|| fileName.endsWith(".mov")
								|| fileName.endsWith(".avi") || fileName
								.endsWith(".wmv"))) {
					bitmap2 = ThumbnailUtils.createVideoThumbnail(
							mFile.getAbsolutePath(),
							MediaStore.Images.Thumbnails.MINI_KIND);
				}

				// No bitmap from any branch, including a type that matched none of them, means the
				// folder icon; an exception gives the same icon.
				if (bitmap2 == null) {
					bitmap = BitmapFactory.decodeResource(
							mActivity.getResources(),
							R.drawable.ic_action_folder_image_light);
				} else {
					bitmap = bitmap2;
				}

			} catch (Exception e) {
				bitmap = BitmapFactory.decodeResource(
						mActivity.getResources(),
						R.drawable.ic_action_folder_image_light);
			}

			return bitmap;
		}

		@Override
		protected void onPreExecute() {
			mLoadingPanel.setVisibility(View.VISIBLE);
			mImageView.setVisibility(View.GONE);
		}

		// When all async task done
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Compares by object identity with the tag set in onBindViewHolder. After a relist,
			// even the same folder's file is a new File object, so an old result is dropped and
			// the newer task fills the card.
			if (mImageView.getTag() != mFile) return; // the card shows another folder now
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageBitmap(result);
			mLoadingPanel.setVisibility(View.GONE);

		}// onPostExecute
	}

	// Use AsyncTask if you need to perform background tasks, but also need
	// to change components on the GUI. Put the background operations in
	// doInBackground. Put the GUI manipulation code inside onPostExecute,
	// which takes the result returned from doInBackground as a parameter.
	public class ShowVideoThumbTask extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * Same card fields as ShowImageThumbTask. Here every file goes straight to
		 * createVideoThumbnail, and the movie icon is used when no frame is returned.
		 */
		private RelativeLayout mLoadingPanel;
		private ImageView mImageView;;
		private File mFile;

		public ShowVideoThumbTask(File file, ImageView imageView,
				RelativeLayout loadingPanel) {
			mFile = file;
			mImageView = imageView;
			mLoadingPanel = loadingPanel;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			Bitmap bitmap;
			try {

				// MINI_KIND asks for the larger of the two video thumbnail sizes; a file that is
				// not a video gives null and falls to the icon below.
				bitmap = ThumbnailUtils.createVideoThumbnail(
						mFile.getAbsolutePath(),
						MediaStore.Images.Thumbnails.MINI_KIND);
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(
							mActivity.getResources(), R.drawable.ic_action_movie);
				}

			} catch (Exception e) {
				bitmap = BitmapFactory.decodeResource(
						mActivity.getResources(), R.drawable.ic_action_movie);
			}

			return bitmap;
		}

		@Override
		protected void onPreExecute() {
			mLoadingPanel.setVisibility(View.VISIBLE);
			mImageView.setVisibility(View.GONE);
		}

		// When all async task done
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (mImageView.getTag() != mFile) return; // the card shows another folder now
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageBitmap(result);
			mLoadingPanel.setVisibility(View.GONE);

		}// onPostExecute
	}

	/*** ------------------ old code used in the list ---------------------- */

	// Rendering
	public static Handler LoadFolderImagesHandler = new Handler();
	/**
	 * Parallel to mFolderDataList by index. ListFolders sizes it, SetFolderImage fills its
	 * entries, and FolderListAdapter reads them by row position.
	 */
	public static ArrayList<FolderImage> FolderImages;

	/**
	 * Binds mListView to a FolderListAdapter over the current mFolderDataList with no-op click,
	 * long-click and scroll handlers. Its finally block dismisses any progress dialog and clears
	 * folderListedAlready. It needs mListView to be set before it runs.
	 */
	private Runnable ListFolderRun = new Runnable() {
		@Override
		public void run() {

			try {

				mListView.setItemsCanFocus(false);
				mListView.setAdapter(new FolderListAdapter(getApplicationContext(),
						R.layout.layout_app_play_list_item,
						R.id.txtFileFolderName,
						mFolderDataList));
				mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapter,
							View view, int position, long id) {

						// Returning false leaves the long press unconsumed, so it falls through to
						// the normal click.
						return false;

					}// OnItemLongClickListener
				});

				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
					}// onItemClick
				});
				mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

					}// onScroll
				});

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mProgress != null) {
					try {
						mProgress.dismiss();
						mProgress = null;
					} catch (Exception e) {
					}
				}

				folderListedAlready = false;
			}

		}// Folder Run
	};

	/**
	 * A row shows the FolderIcon resource when UseIcon is true and the FolderImage bitmap
	 * otherwise. ImageRecords marks a folder of images and turns on its img2Video button.
	 */
	public class FolderImage {
		public Bitmap FolderImage;
		public int Position;
		public boolean ImageRecords = false;
		public boolean UseIcon;
		public int FolderIcon;
	}

	/**
	 * Row adapter for mListView that draws each folder from its FolderImages entry at the same
	 * position.
	 */
	private class FolderListAdapter extends ArrayAdapter<FolderData> {
		private ArrayList<FolderData> mData;

		public FolderListAdapter(Context context, int itemLayoutId,
				int textViewResourceId, List<FolderData> object) {
			super(context, itemLayoutId, textViewResourceId, object);
			mData = (ArrayList<FolderData>) object;// Reference the same data
													// which the list population
													// is referencing
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			try {
				ViewHolder holder;
				// A new row is inflated only when there is no view to reuse, and its holder is
				// stored as the view's tag so later calls skip the findViewById lookups.
				if (v == null) {

					LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = mInflater.inflate(
							R.layout.layout_app_play_list_item, parent, false);

					holder = new ViewHolder();
					holder.mPosition = position;

					// Populate the data which does not need to defined or
					// re-allocate within getview
					holder.folder = (TextView) v.findViewById(R.id.textViewFolder);
					holder.time = (TextView) v.findViewById(R.id.textViewTime);
					holder.filecount = (TextView) v
							.findViewById(R.id.textViewDetails);
					holder.image = (ImageView) v.findViewById(R.id.imageViewItem);
					holder.delete = (ImageView) v
							.findViewById(R.id.imageViewDelete);
					holder.fullscreen = (ImageView) v
							.findViewById(R.id.imageViewFullscreen);
					holder.img2Video = (ImageView) v
							.findViewById(R.id.imageViewImg2Video);

					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}

				FolderData data = mData.get(position);

				// Each button carries the row's FolderData as its tag, so the shared listeners
				// read the row from the clicked view instead of a captured position.
				holder.delete.setTag(data);
				holder.fullscreen.setTag(data);
				holder.img2Video.setTag(data);

				// Populate data which need to be render or do not change and
				// need to declare and re-allocate in get-view
				holder.folder.setText(data.Folder.getName());
				holder.time
						.setText(AppShared.formatDate.format(new Date(
								data.Folder.lastModified())));
				// Shows "0" for an empty folder.
				if (data.Files.length > 0) {
					holder.filecount.setText(String
							.valueOf(data.Files.length));
				} else {
					holder.filecount.setText("0");
				}

				FolderImage folderImage = null;
				// A row past the end of FolderImages keeps whatever image its recycled view had;
				// for example, position 5 with 5 entries skips this block.
				if (position <= FolderImages.size() - 1) {
					folderImage = FolderImages.get(position);

					if (folderImage != null) {
						// Padding is cleared first because a recycled row may still carry the icon
						// padding set below.
						holder.image.setPadding(0, 0, 0, 0);

						// Crop or no crop
						if (imageCrop) {
							if (holder.image.getScaleType() != ImageView.ScaleType.FIT_XY)
								holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
						} else {
							if (holder.image.getScaleType() != ImageView.ScaleType.CENTER_CROP)
								holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}

						// Icons get 24 dp of padding on the left and 56 dp on the other sides, and
						// FIT_START, which overrides the crop setting chosen above.
						if (folderImage.UseIcon) {
							holder.image
									.setPadding(imagePaddingSmall,
											imagePadding, imagePadding,
											imagePadding);

							if (holder.image.getScaleType() != ImageView.ScaleType.FIT_START)
								holder.image.setScaleType(ImageView.ScaleType.FIT_START);

							holder.image
									.setImageResource(folderImage.FolderIcon);
						} else {
							holder.image.setImageBitmap(folderImage.FolderImage);
						}

					}

				}

				// Affect, change view, visibilty
				boolean isImageRecords = folderImage == null ? false
						: folderImage.ImageRecords;
				// isImageRecords comes from SetFolderImage; a row with no FolderImage entry counts
				// as false and is disabled.
				holder.img2Video.setEnabled(isImageRecords);
				if (isImageRecords) {
					holder.img2Video.setBackgroundDrawable(AppShared.gResources
							.getDrawable(R.drawable.btn_circle_down));
				} else {
					holder.img2Video.setBackgroundDrawable(AppShared.gResources
							.getDrawable(R.drawable.btn_circle_disabled));
				}

				// Click event
				holder.img2Video.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FolderData tag = (FolderData) v.getTag();

						// Same launch-or-help flow as the drawer's image-to-video item.
						boolean appExists = UtilGeneralHelper
								.IsAppInstalled(
										mContext,
										AppPlay.this
												.getString(R.string.str_images_to_video_package_name));
						if (appExists) {

							UtilGeneralHelper
									.LaunchApp(
											mContext,
											AppPlay.this
													.getString(R.string.str_images_to_video_package_name));
						} else {

							Intent _intent = new Intent(
									getApplicationContext(),
									AppHelpImgToVideo.class);
							_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(_intent);
						}
					}
				});

				// Click event
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						FolderData data = (FolderData) v.getTag();

						final String folder = data.Folder.getAbsolutePath();
						final File file = new File(folder);
						ActionDeleteFile(file);
					}
				});

				// Click event
				holder.fullscreen.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						FolderData data = (FolderData) v.getTag();

						// Same routing as the card's play button: empty folders and image folders
						// open AppPlayer2, and other files open in an external viewer.
						if (data.Files == null || data.Files.length < 1) {

							Bundle bundle = new Bundle();
							bundle.putString("folder", data.Folder
									.getAbsolutePath());

							Intent intent = new Intent(
									getApplicationContext(), AppPlayer2.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtras(bundle);

							startActivity(intent);

						} else {

							File f = data.Files[0];

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								Uri uri = FileProvider.getUriForFile(mContext,
										"com.velleren.cameratrigger.FileProvider", f);

								String extension = MimeTypeMap
										.getFileExtensionFromUrl(f
												.getAbsolutePath());

								if (!extension.toLowerCase().endsWith("jpg")
										&& !extension.toLowerCase().endsWith(
												"png")
										&& !extension.toLowerCase().endsWith(
												"gif")) {

									String mime = UtilGeneralHelper
											.GetFileMimeType2(uri.toString());

									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.setDataAndType(uri, mime);

									mContext.startActivity(Intent
											.createChooser(intent,
													"Select Viewer"));

								} else {

									Bundle bundle = new Bundle();
									bundle.putString("folder",
											data.Folder.getAbsolutePath());

									Intent intent = new Intent(
											getApplicationContext(),
											AppPlayer2.class);
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
									intent.putExtras(bundle);

									startActivity(intent);

								}

							} else {

								Uri uri = Uri.fromFile(f);

								String extension = MimeTypeMap
										.getFileExtensionFromUrl(f
												.getAbsolutePath());

								if (!extension.toLowerCase().endsWith("jpg")
										&& !extension.toLowerCase().endsWith(
												"png")
										&& !extension.toLowerCase().endsWith(
												"gif")) {

									String mime = UtilGeneralHelper
											.GetFileMimeType2(uri.toString());

									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setDataAndType(uri, mime);

									mContext.startActivity(Intent
											.createChooser(intent,
													"Select Viewer"));

								} else {

									Bundle bundle = new Bundle();
									bundle.putString("folder",
											data.Folder.getAbsolutePath());

									Intent intent = new Intent(
											getApplicationContext(),
											AppPlayer2.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
									intent.putExtras(bundle);

									startActivity(intent);

								}

							}

						}

					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}// get-view
	}

	// View holder instance to hold values for each list view row

	public class ViewHolder {
		public TextView folder;
		public TextView time;
		public TextView avgSpeed;
		public TextView totalDistance;
		public TextView filecount;
		public TextView totalTime;

		public ImageView image;
		public ImageView delete;
		public ImageView fullscreen;
		public ImageView img2Video;

		public int mPosition;
	}

	/**
	 * Removing the pending runnable before posting means repeated relists in quick succession
	 * leave only one image load queued.
	 */
	public static void RunFolderImagesLoad() {
		// Remove old
		LoadFolderImagesHandler
				.removeCallbacks(LoadFolderImagesRunnable);
		// Load the folder images and update the ui
		LoadFolderImagesHandler.post(LoadFolderImagesRunnable);
	}

	/**
	 * Requires FolderImages to hold at least as many entries as mFolderDataList, which ListFolders
	 * ensures just before it posts this runnable.
	 */
	public static Runnable LoadFolderImagesRunnable = new Runnable() {
		@Override
		public void run() {
			// Populate
			if (mFolderDataList != null) {
				for (int i = 0; i < mFolderDataList.size(); i++) {

					// Folder image for each listed folder, index should exists
					SetFolderImage(mFolderDataList.get(i),
							FolderImages.get(i), i);

				}
			}
		}
	};

	/**
	 * Picks the folder's first file that is not a .gps or .gpx track, then sets an icon or a
	 * bitmap by its type. For [a.gps, b.jpg] it uses b.jpg. For [a.gps, b.gpx] it keeps a.gps and
	 * shows the photo icon. A lone .gpx matches no branch and leaves the defaults. A null Files
	 * array throws on its length and is caught.
	 */
	public static void SetFolderImage(FolderData data, FolderImage folderImage, int index) {
		try {

			folderImage.Position = index;

			File f = null;
			if (data.Files.length > 0) {

				if (data.Files.length == 1) {
					f = data.Files[0];
				} else {
					f = data.Files[0]; // kept when every file is a track
					for (File file : data.Files) {
						// This match is case-sensitive, while the type checks below lowercase the
						// name first.
						if (file.getName().endsWith(".gps")
								|| file.getName().endsWith(".gpx")) {
							continue;
						}
						f = file;
						break;
					}
				}

				String fileName = f.getName().toLowerCase();

				// A folder holding only .gps files is shown with the photo icon.
				if (f.isFile()
						&& fileName.endsWith(".gps")) {
					folderImage.UseIcon = true;
					folderImage.FolderIcon = R.drawable.img_photo_black;
				} else if (f.isFile()
						&& (fileName.endsWith(".jpg")
								|| fileName.endsWith(".png") || fileName
								.endsWith(".gif"))) {
					folderImage.ImageRecords = true;

					// Image folders are decoded at 114 dp when thumbnails are on, and use the
					// photo icon when they are off.
					if (showThumb) {
						folderImage.UseIcon = false;
						folderImage.FolderImage = UtilGeneralHelper
								.GetImageForFolderList(f.getPath(),
										UtilGeneralHelper.GetDisplayPixel(
												AppShared.gContext, 114));
					} else {
						folderImage.UseIcon = true;
						folderImage.FolderIcon = R.drawable.img_photo_black;
					}
				} else if (f.isFile()
						&& (fileName.endsWith(".mp4")
								|| fileName.endsWith(".mp3")
								|| fileName.endsWith(".mov")
								|| fileName.endsWith(".avi") || fileName
								.endsWith(".wmv"))) {

					if (showThumb) {

						// ThumbnailUtils exists only from API 8 (FROYO), so older devices get no
						// frame and fall to the icon below.
						if (Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
							folderImage.UseIcon = false;
							folderImage.FolderImage = ThumbnailUtils
									.createVideoThumbnail(f.getAbsolutePath(),
											MediaStore.Images.Thumbnails.MICRO_KIND);
						}

						// A video that yields no frame, or a device below FROYO, gets the video
						// icon.
						if (folderImage.FolderImage == null) {
							folderImage.UseIcon = true;
							folderImage.FolderIcon = R.drawable.img_video_black;
						}
					} else {
						folderImage.UseIcon = true;
						folderImage.FolderIcon = R.drawable.img_video_black;
					}

				}
			} else {
				// An empty folder gets neither an icon nor a bitmap, so FolderListAdapter sets a
				// null bitmap on that row.
				folderImage.UseIcon = false;
				folderImage.FolderImage = null;
				folderImage.ImageRecords = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** ---------------- delete file option ------------------- */
	private static Dialog dialogFileDelete = null;

	/**
	 * Shares one static dialog with the delete-all dialog. If that dialog is showing, this call
	 * only dismisses it. Otherwise it opens a full-screen confirmation, and OK deletes the
	 * folder's direct entries and then the folder, then calls loadFolderList.
	 */
	public void ActionDeleteFile(final File file) {
		try {

			if (dialogFileDelete != null && dialogFileDelete.isShowing()) {
				dialogFileDelete.dismiss();
				dialogFileDelete = null;
			} else {

				dialogFileDelete = new Dialog(mContext,
						android.R.style.Theme_Translucent_NoTitleBar);
				Window mWindow = dialogFileDelete.getWindow();
				mWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT);
				mWindow.setGravity(Gravity.CENTER);
				// An empty BitmapDrawable as the window background leaves the translucent theme's
				// area clear around the dialog layout.
				mWindow.setBackgroundDrawable(new BitmapDrawable());
				dialogFileDelete.setCancelable(true);
				dialogFileDelete.setCanceledOnTouchOutside(true);
				dialogFileDelete
						.setContentView(R.layout.layout_dialog_file_delete);

				String fname = file.getName();
				String fpath = file.getAbsolutePath();

				TextView fileName = (TextView) dialogFileDelete
						.findViewById(R.id.textViewTitle);
				fileName.setText(fname);

				Button btnCancel = (Button) dialogFileDelete
						.findViewById(R.id.buttonCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogFileDelete.cancel();
						dialogFileDelete.dismiss();
						dialogFileDelete = null;
					}
				});

				Button btnOk = (Button) dialogFileDelete.findViewById(R.id.buttonOk);
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// File.delete removes only empty directories, so the direct children are
						// deleted first. OK is disabled below whenever a child is a directory, so
						// only files remain at this point.
						if (file.isDirectory()) {
							// Delete files first
							File[] children = file.listFiles();
							for (File f : children) {
								f.delete();
							}
						}

						file.delete();

						// Reloads through loadFolderList, so after a delete the list shows every
						// folder, not the page that was open.
						loadFolderList();

						if (dialogFileDelete != null) {
							dialogFileDelete.cancel();
							dialogFileDelete.dismiss();
							dialogFileDelete = null;
						}
					}
				});

				// A folder with a subfolder gets a message and a disabled OK button, because
				// deleting only its files would leave the folder in place.
				if (file.isDirectory()) {

					boolean hasSubFolder = false;

					File[] children = file.listFiles();
					for (File f : children) {
						if (f.isDirectory()) {
							hasSubFolder = true;
							break;
						}
					}

					if (hasSubFolder) {
						TextView lbl = (TextView) dialogFileDelete
								.findViewById(R.id.layoutCameraSetting);
						lbl.setText("Folder has sub folder (directory), please delete sub folder(s) and try again.");

						btnOk.setEnabled(false);
					}

				}

				if (!dialogFileDelete.isShowing()) {
					dialogFileDelete.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (dialogFileDelete != null) {
				dialogFileDelete.dismiss();
				dialogFileDelete = null;
			}
		}

	}

	/** ---------------- delete all option ------------------- */
	private void HandleActionRecords() {
		// Starts again from page 1 before listing, so a count that has shrunk cannot leave the
		// view on an empty page.
		try {
			mCurrentPageNumber = 1;
			ListFolders(mRecordFolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same toggling dialog as ActionDeleteFile. OK closes it first and then starts the
	 * deletion.
	 */
	private void HandleActionDeleteAll() {
		try {

			if (dialogFileDelete != null && dialogFileDelete.isShowing()) {
				dialogFileDelete.dismiss();
				dialogFileDelete = null;
			} else {

				dialogFileDelete = new Dialog(mContext,
						android.R.style.Theme_Translucent_NoTitleBar);
				Window mWindow = dialogFileDelete.getWindow();
				mWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT);
				mWindow.setGravity(Gravity.CENTER);
				mWindow.setBackgroundDrawable(new BitmapDrawable());
				dialogFileDelete.setCancelable(true);
				dialogFileDelete.setCanceledOnTouchOutside(true);
				dialogFileDelete
						.setContentView(R.layout.layout_dialog_file_delete_all);

				Button btnCancel = (Button) dialogFileDelete
						.findViewById(R.id.buttonCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogFileDelete.cancel();
						dialogFileDelete.dismiss();
						dialogFileDelete = null;
					}
				});

				Button btnOk = (Button) dialogFileDelete.findViewById(R.id.buttonOk);
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (dialogFileDelete != null) {
							dialogFileDelete.cancel();
							dialogFileDelete.dismiss();
							dialogFileDelete = null;
						}

						DeleteAllRecordFolder();

					}
				});

				if (!dialogFileDelete.isShowing()) {
					dialogFileDelete.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (dialogFileDelete != null) {
				dialogFileDelete.dismiss();
				dialogFileDelete = null;
			}
		}

	}

	/**
	 * The progress dialog is shown now, and the deletion runs in a later message on this thread's
	 * looper, not inside this call.
	 */
	private void DeleteAllRecordFolder() {
		mProgress = ProgressDialog.show(this, mRes.getString(R.string.str_processing),
				mRes.getString(R.string.str_please_wait), true);
		Handler h = new Handler();
		h.post(deleteAllFolderRun);
	}

	/**
	 * For each readable subfolder it deletes the readable files and then the folder, and it
	 * deletes loose files as well. A subfolder that still holds a nested folder keeps it, so that
	 * folder's delete returns false and it stays. The finally block dismisses the dialog and
	 * reloads the list.
	 */
	private Runnable deleteAllFolderRun = new Runnable() {
		@Override
		public void run() {
			try {
				File file = new File(mRecordFolder);
				File[] files = file.listFiles();
				for (File f : files) {
					// Delete folder
					if (f.canRead() && f.isDirectory()) {

						// Delete files
						try {
							File[] files2 = f.listFiles();
							for (File f2 : files2) {
								if (f2.canRead() && f2.isFile()) {
									f2.delete();
								}
							}
							f.delete();
						} catch (Exception e) {
						}
					}

					// Delete loose files
					if (f.canRead() && f.isFile()) {
						try {
							f.delete();
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				loadFolderList();
			}
		}
	};

	/*
	 * Drawer toggle
	 */

	private void PrepareDrawerToggle() {
		try {
			// Copied into a final local so the anonymous toggle subclass can read the SDK level.
			final int sdk = android.os.Build.VERSION.SDK_INT;
			// ActionBarDrawerToggle ties together the the proper interactions
			// between the sliding drawer and the action bar app icon
			mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
			mDrawerLayout, /* DrawerLayout object */
			mToolbar, /* nav drawer image to replace 'Up' caret */
			R.string.navigation_drawer_open, /*
											 * "open drawer" description for
											 * accessibility
											 */
			R.string.navigation_drawer_close /*
											 * "close drawer" description for
											 * accessibility
											 */
			) {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
				public void onDrawerClosed(View view) {
					// Below HONEYCOMB_MR1 the toolbar is only shown; from that level on it fades
					// back in and slides to its normal place.
					if (sdk < Build.VERSION_CODES.HONEYCOMB_MR1) {
						mToolbar.setVisibility(View.VISIBLE);
					} else {
						mToolbar.setVisibility(View.VISIBLE);
						// Alpha starts at 0 because opening the drawer leaves the toolbar GONE
						// after a fade to 0, so making it visible at full opacity would pop it in
						// before the animation.
						mToolbar.setAlpha(0);
						mToolbar.animate().translationY(0).alpha(1)
								.setListener(new Animator.AnimatorListener() {

									@Override
									public void onAnimationStart(Animator animation) {
									}

									@Override
									public void onAnimationRepeat(Animator animation) {
									}

									@Override
									public void onAnimationEnd(Animator animation) {
										mToolbar.setVisibility(View.VISIBLE);

									}

									@Override
									public void onAnimationCancel(Animator animation) {
									}

								});
					}

				}

				@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
				public void onDrawerOpened(View drawerView) {
					if (sdk < Build.VERSION_CODES.HONEYCOMB_MR1) {
						mToolbar.setVisibility(View.INVISIBLE);
					} else {

						float height = mToolbar.getHeight();

						// Slides the toolbar up by its own height while it fades out, and sets it
						// GONE when the animation ends so it no longer takes up layout space.
						mToolbar.animate().translationY(-height).alpha(0)
								.setListener(new Animator.AnimatorListener() {

									@Override
									public void onAnimationStart(Animator animation) {
									}

									@Override
									public void onAnimationRepeat(Animator animation) {
									}

									@Override
									public void onAnimationEnd(Animator animation) {
										mToolbar.setVisibility(View.GONE);

									}

									@Override
									public void onAnimationCancel(Animator animation) {
									}

								});

					}

				}
			};

			// Shows the drawer icon in the toolbar instead of the Up caret.
			mDrawerToggle.setDrawerIndicatorEnabled(true);

			// Set the drawer toggle as the DrawerListener
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
