/*
 * Shows one document-tree entry as a thumbnail or as a type icon. The constructor checks whether
 * the file exists, then PrepareIconAndCheckImageLoadable picks an icon by extension, draws it at
 * once and reports whether the entry is an image or media file worth a thumbnail. For those files,
 * a 50 ms delayed post on a main-looper Handler runs LoadImage. LoadImage first looks for a ready
 * thumbnail in a "thumbs" folder under the user folder named in AppShared, and otherwise asks
 * UriUtil to build one. SetImage redraws either the icon or the cached mBitmap, depending on
 * mUseIcon.
 */
package com.velleren.cameratrigger.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.R;
import com.velleren.cameratrigger.util2.UriUtil;

public class MyImageView3 extends ImageView {
	private Bitmap mBitmap;
	private String mFileName;
	private Uri mImageUri;
	private DocumentFile mFile;
	/**
	 * mIcon holds the drawable resource id chosen from the file's extension or type.
	 */
	private int mWidth, mHeight, mIcon;
	/**
	 * When true, SetImage decodes and draws the mIcon resource centered instead of showing
	 * mBitmap.
	 */
	private boolean mUseIcon = false;

	public MyImageView3(Context context) {
		super(context);
	}

	public MyImageView3(Context context, DocumentFile file, int width, int height) {
		super(context);
		mFile = file;
		// For a missing file, mImageUri and mFileName stay null and the view takes the icon path.
		if (mFile.exists()) {
			mImageUri = mFile.getUri();
			mFileName = mFile.getName();
			mUseIcon = false;
		}
		else {
			mUseIcon = true;
		}
		mWidth = width; mHeight = height;
		// The isInEditMode check keeps the layout editor away from storage, and deferred loading
		// starts only for files that exist.
		if (!getRootView().isInEditMode() && mFile.exists()) {  // Only if we are not in layout mode
			if (PrepareIconAndCheckImageLoadable()) {
				// Removing pending callbacks first leaves at most one queued load for this view,
				// and the delay lets the icon appear before the thumbnail work runs.
				LoadImageHandler.removeCallbacks(LoadImageRunnable);
				LoadImageHandler.postDelayed(LoadImageRunnable, 50);
			}
			else
				mUseIcon = true;
		}
		else {
			// Both edit mode and a missing file end here, showing the unknown-file icon centered.
			mUseIcon = true;
			mIcon = R.drawable.ic_menu_list_unknown;
			SetImage();
		}
	}


	public String getmFileName() {
		return mFileName;
	}

	/**
	 * Returns true only for .jpg, .png, .gif and .dng images and for .mp4, .mp3, .mov and .avi
	 * media. Folders and all other files return false after their icon is shown. The extension
	 * checks are case-sensitive, so "IMG.JPG" falls through to the unknown icon. An exception is
	 * printed, and the method then returns the value the flag held at that point.
	 */
	public boolean PrepareIconAndCheckImageLoadable() {
		boolean LoadImage = false;
		try {
			if (mUseIcon || mFile.exists()) {
				if (mFile.isDirectory()) {
					mIcon = R.drawable.ic_folder_white_24dp;
					mUseIcon = true;
				}
				else {
					if (mFileName.endsWith(".jpg") || mFileName.endsWith(".png") || mFileName.endsWith(".gif") || mFileName.endsWith(".dng")) {
						LoadImage = true;
						mIcon = R.drawable.ic_action_picture;
					}
					else if (mFileName.endsWith(".mp4") || mFileName.endsWith(".mp3") || mFileName.endsWith(".mov") || mFileName.endsWith(".avi")) {
						LoadImage = true;
						mIcon = R.drawable.ic_action_video;
					}
					else if (mFileName.endsWith(".apk")) {
						mIcon = R.drawable.sym_def_app_icon;
					}
					else if (mFileName.endsWith(".gps") || mFileName.endsWith(".gpx")) {
						mIcon = R.drawable.ic_action_place;
					}
					else if (mFileName.endsWith(".pdf")) {
						mIcon = R.drawable.ic_menu_list_pdf;
					}
					else if (mFileName.endsWith(".zip") || mFileName.endsWith(".gz") || mFileName.endsWith(".7z") || mFileName.endsWith(".rz") || mFileName.endsWith(".rar") || mFileName.endsWith(".tar")) {
						mIcon = R.drawable.ic_menu_list_zip;
					}
					else if (mFileName.endsWith(".xlsx") || mFileName.endsWith(".xls")) {
						mIcon = R.drawable.ic_menu_list_xls;
					}
					else if (mFileName.endsWith(".gpx") || mFileName.endsWith(".gpx")) {
						mIcon = R.drawable.ic_action_place;
					}
					else if (mFileName.endsWith(".txt") || mFileName.endsWith(".htm") || mFileName.endsWith(".html") || mFileName.endsWith(".doc") || mFileName.endsWith(".xml") || mFileName.endsWith(".csv") || mFileName.endsWith(".docx") || mFileName.endsWith(".rtf")) {
						mIcon = R.drawable.ic_menu_list_txt;
					}
					else {
						mIcon = R.drawable.ic_menu_list_unknown;
					}
				}

				// Folders use CENTER at half scale so the folder glyph is not stretched. Files are
				// stretched to the view bounds with FIT_XY.
				if (mFile.isDirectory()) {
					if (this.getScaleType() != ScaleType.CENTER) {
						this.setScaleType(ScaleType.CENTER);
						this.setScaleX((float) 0.5);
						this.setScaleY((float) 0.5);
					}
				}
				else {
					if (this.getScaleType() != ScaleType.FIT_XY)
						this.setScaleType(ScaleType.FIT_XY);
				}
				mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
				this.setImageBitmap(mBitmap);
			}
			else {
				mIcon = R.drawable.ic_menu_list_unknown;
				mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
				this.setImageBitmap(mBitmap);
				if (this.getScaleType() != ScaleType.FIT_CENTER)
					this.setScaleType(ScaleType.FIT_CENTER);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return LoadImage;
	}

	/**
	 * In icon mode the resource is decoded again and overwrites mBitmap. Otherwise the last loaded
	 * bitmap is redrawn with FIT_CENTER.
	 */
	public void SetImage() {
		try {
			if (mUseIcon) {
				this.setImageBitmap(mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon));
				if (this.getScaleType() != ScaleType.CENTER)
					this.setScaleType(ScaleType.CENTER);
			}
			else {
				this.setImageBitmap(mBitmap);
				if (this.getScaleType() != ScaleType.FIT_CENTER)
					this.setScaleType(ScaleType.FIT_CENTER);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bound to the main looper, so LoadImage and its storage reads run on the UI thread.
	 */
	public final Handler LoadImageHandler = new Handler(Looper.getMainLooper());
	public final Runnable LoadImageRunnable = new Runnable() {
		@Override
		public void run() {
			LoadImage();
		}
	};

	// Load thumb first, if not found, then load small resized bitmap
	public void LoadImage() {
		// findFile returns null when no "thumbs" child exists, which throws on the next line and
		// is printed, leaving the icon in place.
		try {
			Uri tempUri = Uri.parse(AppShared.PrefUserFolder);
			DocumentFile thumbFolder = DocumentFile.fromTreeUri(AppShared.gContext, tempUri).findFile("thumbs");
			DocumentFile thumbFile;

			// A file whose parent folder has the same name as the thumbs folder, ignoring case, is
			// already a thumbnail and is read directly.
			if (mFile.getParentFile().getName().equalsIgnoreCase(thumbFolder.getName())) {  // files inside thumb folder use themselves as Uri
				mBitmap = UriUtil.getThumbnailFromDocumentUri(mFile.getUri());
			}
			else {
				// Builds the child URI by appending an encoded slash and the file name with .dng
				// and .mp4 replaced by .jpg. For example, IMG_7.dng maps to %2FIMG_7.jpg after the
				// thumbs folder URI. replace acts on every occurrence in the name, not only the
				// suffix.
				tempUri = Uri.parse(thumbFolder.getUri().toString() + Uri.encode("/") + mFile.getName().replace(".dng", ".jpg").replace(".mp4", ".jpg"));
				thumbFile = DocumentFile.fromSingleUri(AppShared.gContext, tempUri);
				if (thumbFile == null) {  // fall back to a tree document
					thumbFile = DocumentFile.fromTreeUri(AppShared.gContext, tempUri);
				}
				// If the thumbnail file does not exist, mBitmap is cleared so one is made below.
				if (thumbFile.exists())  // create Image from given Uri
					mBitmap = UriUtil.getThumbnailFromDocumentUri(tempUri);
				else
					mBitmap = null;
				// This covers both a missing thumbnail and one that UriUtil returned as null, so a
				// fresh thumbnail is generated from the source file.
				if (mBitmap == null) {
					mBitmap = UriUtil.GetThumbBitmapFromDocumentUri(thumbFolder, mFile);
				}
			}

			this.setImageBitmap(mBitmap);
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}
	}
}
