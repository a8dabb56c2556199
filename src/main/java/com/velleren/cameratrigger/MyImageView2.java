/*
 * Image view for one file that shows a type icon at once and, for picture, video, audio and APK
 * files, tries to swap in a real thumbnail shortly after. The constructor picks the icon through
 * PrepareIconAndCheckImageLoadable. It then either stops at the icon or posts LoadImage on a
 * Handler 50 ms later, so the thumbnail is built after construction returns. Missing files, and
 * the layout editor, get the unknown-file icon through SetImage. mBitmap always holds the bitmap
 * most recently prepared for display.
 */
package com.velleren.cameratrigger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;

public class MyImageView2 extends ImageView {

    private File mFile;
    private String mImagePath;
    private Bitmap mBitmap;
    private int mIcon;
    private boolean mUseIcon = false;
    private int mWidth;
    private int mHeight;
    
    public MyImageView2(Context context) {
		super(context);
	}
	
	/**
	 * An icon above zero is kept as chosen; zero or less lets the extension decide. mImagePath is
	 * lowercased so the extension tests ignore case, and it stays null for a missing file.
	 */
	public MyImageView2(Context context, File file, boolean useIcon, int icon, int width, int height) {
		super(context);

		mFile = file;
		if (mFile.exists()) {
			mImagePath = mFile.getAbsolutePath().toLowerCase();
		}
		mWidth = width;
		mHeight = height;
		mUseIcon = useIcon;
		mIcon = icon;
		// Field initializers run right after super(), so LoadImageHandler already exists by the
		// time this posts to it.
		if (!getRootView().isInEditMode() && file.exists()) {
			boolean IsImage = PrepareIconAndCheckImageLoadable();
			
			if (!IsImage || mUseIcon) {
				mUseIcon = true;
			} else {
				// Removing first keeps at most one pending load for this view.
				LoadImageHandler.removeCallbacks(LoadImageRunnable);
				LoadImageHandler.postDelayed(LoadImageRunnable, 50);
			}
		} else {
			mUseIcon = true;
			mIcon = R.drawable.ic_menu_list_unknown;
			SetImage();
		}
	}

    /**
     * Sets the placeholder icon and scale type. It returns true only when mIcon was zero or less
     * and the extension is one that LoadImage can thumbnail: .jpg, .png, .gif, .mp4, .mp3, .mov,
     * .avi or .apk. A caller-chosen icon, or a directory, always gives false.
     */
    public boolean PrepareIconAndCheckImageLoadable() {
		boolean IsImage = false;
	
        try {
	        if (!mUseIcon && !mFile.exists()) {
	        	mIcon = R.drawable.ic_menu_list_unknown;
	        	mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
	    		setImageBitmap(mBitmap);
	    		if (getScaleType() != ScaleType.CENTER) {
	    			setScaleType(ScaleType.CENTER);
	    		}
	        } else {
				if (mIcon <= 0) {
					if (mFile.isDirectory()) {
						mIcon = R.drawable.ic_action_collection;
					} else if (mImagePath.endsWith(".jpg") || mImagePath.endsWith(".png") || mImagePath.endsWith(".gif")) {
						IsImage = true;
						mIcon = R.drawable.ic_action_picture;
					} else if (mImagePath.endsWith(".mp4") || mImagePath.endsWith(".mp3") || 
							   mImagePath.endsWith(".mov") || mImagePath.endsWith(".avi")) {
						IsImage = true;
						mIcon = R.drawable.ic_action_video;
					} else if (mImagePath.endsWith(".apk")) {
						IsImage = true;
						mIcon = R.drawable.sym_def_app_icon;
					} else if (mImagePath.endsWith(".gps") || mImagePath.endsWith(".gpx")) {
						mIcon = R.drawable.ic_action_place;
					} else if (mImagePath.endsWith(".pdf")) {
						mIcon = R.drawable.ic_menu_list_pdf;
					} else if (mImagePath.endsWith(".zip") || mImagePath.endsWith(".gz") || mImagePath.endsWith(".7z") || 
						   	   mImagePath.endsWith(".rz") || mImagePath.endsWith(".rar") || mImagePath.endsWith(".tar")) {
						mIcon = R.drawable.ic_menu_list_zip;
					} else if (mImagePath.endsWith(".xlsx") || mImagePath.endsWith(".xls")) {
						mIcon = R.drawable.ic_menu_list_xls;
					} else if (mImagePath.endsWith(".gpx") || mImagePath.endsWith(".gpx")) {
						mIcon = R.drawable.ic_action_place;
					} else if (mImagePath.endsWith(".txt") || mImagePath.endsWith(".htm") || mImagePath.endsWith(".html") || 
							   mImagePath.endsWith(".doc") || mImagePath.endsWith(".xml") || mImagePath.endsWith(".csv") || 
							   mImagePath.endsWith(".docx") || mImagePath.endsWith(".rtf")) {
						mIcon = R.drawable.ic_menu_list_txt;
					} else {
						mIcon = R.drawable.ic_menu_list_unknown;
					}
				}
				
				// Folders show the icon at its own size; other files scale it to fit the view.
				if (mFile.isDirectory()) {
		    		if (getScaleType() != ScaleType.CENTER) {
		    			setScaleType(ScaleType.CENTER);
		    		}
				} else {
		    		if (getScaleType() != ScaleType.FIT_CENTER) {
		    			setScaleType(ScaleType.FIT_CENTER);
		    		}
				}
				mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
	    		setImageBitmap(mBitmap);
	        }
		} catch (Exception ex) {
    		ex.printStackTrace();
    	}
 
		return IsImage;
	}

	/**
	 * In icon mode, decodes mIcon and centres it unscaled; otherwise shows the current mBitmap
	 * again, scaled to fit.
	 */
	public void SetImage() {
		try {
			if (mUseIcon) {
				mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
				this.setImageBitmap(mBitmap);
				if (this.getScaleType() != ScaleType.CENTER) {
					this.setScaleType(ScaleType.CENTER);
				}
			} else {
				this.setImageBitmap(mBitmap);
				if (this.getScaleType() != ScaleType.FIT_CENTER) {
					this.setScaleType(ScaleType.FIT_CENTER);
				}
			}
		} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}

	/**
	 * new Handler() binds to the Looper of the constructing thread, so these views must be built
	 * on a thread that has one, normally the UI thread.
	 */
	public final Handler LoadImageHandler = new Handler();
	public final Runnable LoadImageRunnable = new Runnable() {
		@Override
		public void run() {
			LoadImage();
		}
	};
	
	/**
	 * Runs from LoadImageRunnable. Pictures use a cached thumbnail file when one exists; otherwise
	 * a thumbnail is built at mWidth x mHeight and saved to thumbPath, so the next load reads the
	 * cache. Other types keep the placeholder bitmap, which is simply set again at the end.
	 */
	public void LoadImage() {
		try {
			if (mImagePath.toLowerCase().endsWith(".jpg") || mImagePath.toLowerCase().endsWith(".png") || mImagePath.toLowerCase().endsWith(".gif")) {
				String thumbPath = UtilGeneralHelper.GetThumbPath(mImagePath);
				if (UtilGeneralHelper.ThumbFileExists(thumbPath)) {
					mBitmap = BitmapFactory.decodeFile(thumbPath);
				} else {
					mBitmap = UtilGeneralHelper.GetThumbnailSize(mFile.getAbsolutePath(), mWidth, mHeight);
					UtilGeneralHelper.SaveThumbFile(mBitmap, thumbPath, 75);
				}
			} else if (mImagePath.toLowerCase().endsWith(".mp4") || mImagePath.toLowerCase().endsWith(".mp3") || mImagePath.toLowerCase().endsWith(".mov") || mImagePath.endsWith(".avi")) {
				int scale = 1;
				// Build.VERSION.SDK is a string, hence the parse. createVideoThumbnail may return
				// null for a file it cannot read, and that case falls back to the video icon.
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
					mBitmap = ThumbnailUtils.createVideoThumbnail(mFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
					if (mBitmap == null) {
						mBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_video);
					}
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = scale;
					options.inDither = false;
					options.inPurgeable = true;
					options.inInputShareable = true;
					options.inTempStorage = new byte[32 * 1024];
					mBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_video);
				}
			} else if (mImagePath.toLowerCase().endsWith(".apk")) {
				mBitmap = UtilGeneralHelper.GetApkIcon(AppShared.gContext, mFile.getPath());
				if (mBitmap == null) {
					mBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.sym_def_app_icon);
				}
			}
			
	    	setImageBitmap(mBitmap);
		} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
}
