/*
 * Image view that shows a file as an icon chosen by its extension or, for images, videos and APKs,
 * as a thumbnail loaded shortly after construction. The constructor lowercases the path and calls
 * PrepareIconAndCheckImageLoadable, which picks and shows an icon at once. If the type is loadable
 * and the caller did not ask for an icon, the constructor queues LoadImage on a Handler 50 ms
 * later. LoadImage reads a cached thumbnail from the path given by Util.GetThumbPath, or builds
 * one and saves it there. SetImage shows the icon at half scale or the loaded bitmap at full
 * scale.
 */
package com.velleren.cameratrigger.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.R;
import com.velleren.cameratrigger.util2.Util;

import java.io.File;

public class MyImageView2 extends ImageView {
    private File mFile;
    /**
     * Lowercased absolute path, set only when the file exists; every extension test compares it
     * against lowercase suffixes.
     */
    private String mImagePath;
    private int mWidth, mHeight;
    private boolean mUseIcon = false;
    /**
     * Drawable id; zero or less means the icon is picked from the file extension.
     */
    private int mIcon;
    /**
     * Last bitmap shown, either a decoded icon or a thumbnail.
     */
    private Bitmap mBitmap;

    //SET IMAGE DELAY
    public final Handler LoadImageHandler = new Handler();
    /**
     * Handler() binds to the looper of the thread that builds the view, so LoadImage runs on that
     * thread.
     */
    public final Runnable LoadImageRunnable =
            new Runnable()
            {
                public void run()
                {
                    LoadImage();
                }
            };

    //#region [ New ]

    public MyImageView2(Context context) {
        super(context);
    }

    public MyImageView2(Context context, File file,
                        boolean useIcon, int iconResourceId,
                        int width, int height) {
        super(context);

        mFile = file;
        if(mFile.exists()) {
            mImagePath = mFile.getAbsolutePath().toLowerCase();
        }
        mWidth = width;
        mHeight = height;

        mUseIcon = useIcon;
        mIcon = iconResourceId;

        // In the layout editor, or for a missing file, the view always shows the unknown icon at
        // half scale.
        if (getRootView().isInEditMode() || !mFile.exists()) {
            mUseIcon = true;
            mIcon = R.drawable.ic_menu_list_unknown;
            SetImage();
        } else {
            // PrepareIconAndCheckImageLoadable always runs, because it is the left operand, and
            // shows the icon at once. For example "Photo.JPG" becomes "photo.jpg", gets the
            // picture icon and returns true, so LoadImage runs 50 ms later. removeCallbacks keeps
            // a single load queued.
            if (PrepareIconAndCheckImageLoadable() && !mUseIcon) {
                LoadImageHandler.removeCallbacks(LoadImageRunnable);
                LoadImageHandler.postDelayed(LoadImageRunnable, 50);
            } else {
                // Types with no thumbnail, such as .pdf, keep the icon already shown.
                mUseIcon = true;
            }
        }
    }

    //#endregion

    //#region [ PrepareIconAndCheckImageLoadable ]

    public boolean PrepareIconAndCheckImageLoadable() {
        boolean retval = false;
        try {
            if (mUseIcon || mFile.exists()) {
                // Only here can the result become true, so a caller that passes a positive icon id
                // gets false, and the constructor switches to icon-only display.
                if (mIcon <= 0) {
                    if (mFile.isDirectory()) {
                        mIcon = R.drawable.ic_folder_white_24dp;
                    } else if (mImagePath.endsWith(".jpg")
                            || mImagePath.endsWith(".png")
                            || mImagePath.endsWith(".gif")
                            || mImagePath.endsWith(".dng")) {
                        // For .dng, LoadImage matches no branch and shows the icon bitmap again.
                        retval = true;
                        mIcon = R.drawable.ic_action_picture;
                    } else if (mImagePath.endsWith(".mp4")
                            || mImagePath.endsWith(".mp3")
                            || mImagePath.endsWith(".mov")
                            || mImagePath.endsWith(".avi")) {
                        retval = true;
                        mIcon = R.drawable.ic_action_video;
                    } else if (mImagePath.endsWith(".apk")) {
                        retval = true;
                        mIcon = R.drawable.ic_adb_white_24dp;
                    } else if (mImagePath.endsWith(".gps") || mImagePath.endsWith(".gpx")) {
                        mIcon = R.drawable.ic_action_place;
                    } else if (mImagePath.endsWith(".pdf")) {
                        mIcon = R.drawable.ic_menu_list_pdf;
                    } else if (mImagePath.endsWith(".zip")
                            || mImagePath.endsWith(".gz")
                            || mImagePath.endsWith(".7z")
                            || mImagePath.endsWith(".rz")
                            || mImagePath.endsWith(".rar")
                            || mImagePath.endsWith(".tar")) {
                        mIcon = R.drawable.ic_menu_list_zip;
                    } else if (mImagePath.endsWith(".xlsx") || mImagePath.endsWith(".xls")) {
                        mIcon = R.drawable.ic_menu_list_xls;
                    } else if (mImagePath.endsWith(".gpx") || mImagePath.endsWith(".gpx")) {
                        mIcon = R.drawable.ic_action_place;
                    } else if (mImagePath.endsWith(".txt")
                            || mImagePath.endsWith(".htm")
                            || mImagePath.endsWith(".html")
                            || mImagePath.endsWith(".doc")
                            || mImagePath.endsWith(".xml")
                            || mImagePath.endsWith(".csv")
                            || mImagePath.endsWith(".docx")
                            || mImagePath.endsWith(".rtf")) {
                        mIcon = R.drawable.ic_menu_list_txt;
                    } else {
                        mIcon = R.drawable.ic_menu_list_unknown;
                    }
                }

                if (mFile.isDirectory()) {
                    if (getScaleType() != ScaleType.FIT_CENTER) {
                        setScaleType(ScaleType.FIT_CENTER);
                    }
                } else {
                    if (getScaleType() != ScaleType.FIT_CENTER) {
                        setScaleType(ScaleType.FIT_CENTER);
                    }
                }

                // The icon is shown immediately, so the view has a picture during the 50 ms before
                // LoadImage.
                mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
                setImageBitmap(mBitmap);
            } else {
                // Neither icon-only display was requested nor the file exists.
                mIcon = R.drawable.ic_menu_list_unknown;
                mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
                setImageBitmap(mBitmap);
                if (getScaleType() != ScaleType.FIT_CENTER) {
                    setScaleType(ScaleType.FIT_CENTER);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return retval;
    }

    //#endregion

    //#region [ SetImage ]

    public void SetImage() {
        try {
            // In icon mode the icon is decoded again from mIcon and drawn at half size inside the
            // view.
            if (mUseIcon) {
                mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
                setImageBitmap(mBitmap);
                if (getScaleType() != ScaleType.FIT_CENTER) {
                    setScaleType(ScaleType.FIT_CENTER);
                }
                setScaleX(0.5f);
                setScaleY(0.5f);
            } else {
                setImageBitmap(mBitmap);
                if (getScaleType() != ScaleType.FIT_CENTER) {
                    setScaleType(ScaleType.FIT_CENTER);
                }
                setScaleX(1.0f);
                setScaleY(1.0f);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    //#endregion

    //#region [ LoadImage ]

    public void LoadImage() {
        try {
            if ((mImagePath.toLowerCase().endsWith(".jpg")
                    || mImagePath.toLowerCase().endsWith(".png")
                    || mImagePath.toLowerCase().endsWith(".gif"))) {

                // Util.GetThumbPath gives the cached thumbnail location; thumbnails are kept as
                // separate files, so later views skip decoding the full image.
                String FullFileToCheck = Util.GetThumbPath(mImagePath);
                // In the thumbs folder the image is its own thumbnail, found by its own path.
                if (FullFileToCheck.equals(mImagePath)) FullFileToCheck = mFile.getAbsolutePath();
                if (Util.ThumbFileExists(FullFileToCheck)) {
                    mBitmap = BitmapFactory.decodeFile(FullFileToCheck);
                } else {
                    // A new thumbnail is built at the view's width and height, then written to the
                    // cache path for later loads.
                    mBitmap = Util.GetThumbnailSize(mFile.getAbsolutePath(), mWidth, mHeight);
                    Util.SaveThumbFile(mBitmap, FullFileToCheck, 75);
                }
            } else if ((mImagePath.toLowerCase().endsWith(".mp4")
                    || mImagePath.toLowerCase().endsWith(".mp3")
                    || mImagePath.toLowerCase().endsWith(".mov")
                    || mImagePath.endsWith(".avi"))) {

                String FullFileToCheck = Util.GetThumbPath(mImagePath);
                if (FullFileToCheck.equals(mImagePath)) FullFileToCheck = mFile.getAbsolutePath();
                if (Util.ThumbFileExists(FullFileToCheck)) {
                    mBitmap = BitmapFactory.decodeFile(FullFileToCheck);
                } else {
                    // Below Froyo (API 8), no video thumbnail is built or cached; the video icon
                    // is shown instead.
                    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        options.inDither = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inTempStorage = new byte[32 * 1024];
                        mBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_video);
                    } else {
                        // Video File
                        mBitmap = ThumbnailUtils.createVideoThumbnail(mFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                        // createVideoThumbnail returns null when no frame can be decoded; the
                        // video icon is then used and saved to the cache path, so later loads read
                        // that icon as the thumbnail.
                        if (mBitmap == null) {
                            mBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_video);
                        }
                        if (mBitmap != null) {
                            Util.SaveThumbFile(mBitmap, FullFileToCheck, 75);
                        }
                    }
                }
            } else if (mImagePath.toLowerCase().endsWith(".apk")) {
                // App File
                mBitmap = Util.GetApkIcon(AppShared.gContext, mFile.getPath());
                // APK icons are not cached; they are extracted again on every load, with the
                // generic icon as fallback.
                if (mBitmap == null) {
                    mBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_adb_white_24dp);
                }
            }
            // For extensions that match no branch, mBitmap still holds the icon from
            // PrepareIconAndCheckImageLoadable, so that icon is shown again.
            setImageBitmap(mBitmap);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    //#endregion
}
