package com.velleren.cameratrigger.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.velleren.cameratrigger.AppShared;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Thumbnail cache for the file lists. Thumbnails are JPEG files under RootFolder/thumbs, named
 * after the full path of their image, so "1.jpg" of two record folders get two thumbnails.
 */
public class Util {

    /**
     * Type of AppShared.BatteryStatus, which nothing fills; the status bar reads
     * Shared.gAppStatus.BatteryStatus instead.
     */
    public static class BatteryStatusData {
    }

    private static String GetThumbFolder() {
        return AppShared.RootFolder + AppShared.ThumbFolderName + "/";
    }

    /**
     * An image that already lies in the thumbs folder is its own thumbnail, so browsing that
     * folder makes no thumbnails of thumbnails.
     */
    public static String GetThumbPath(String imagePath) {
        String thumbFolder = GetThumbFolder();
        if (imagePath.toLowerCase().startsWith(thumbFolder.toLowerCase())) {
            return imagePath;
        }
        return thumbFolder + imagePath.replace('/', '_').replace('\\', '_');
    }

    public static boolean ThumbFileExists(String thumbPath) {
        File file = new File(thumbPath);
        return file.exists() && file.length() > 0;
    }

    /**
     * Decodes the image with the largest power-of-two sample size that keeps it at least
     * width x height, then crops and scales it to exactly that size. Null if it cannot be decoded.
     */
    public static Bitmap GetThumbnailSize(String imagePath, int width, int height) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            int sample = 1;
            while (options.outWidth / (sample * 2) >= Math.max(width, 1) && options.outHeight / (sample * 2) >= Math.max(height, 1)) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeFile(imagePath, options);
            if (decoded != null) {
                bitmap = ThumbnailUtils.extractThumbnail(decoded, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    public static boolean SaveThumbFile(Bitmap bitmap, String thumbPath, int quality) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            File file = new File(thumbPath);
            file.getParentFile().mkdirs();
            fos = new FileOutputStream(file);
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * The icon of an apk file that is not installed. Null if the package cannot be read.
     */
    public static Bitmap GetApkIcon(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
            if (info == null || info.applicationInfo == null) {
                return null;
            }
            ApplicationInfo appInfo = info.applicationInfo;
            // Without these the icon is looked up in an installed package of the same name.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            Drawable icon = appInfo.loadIcon(pm);

            int w = Math.max(1, icon.getIntrinsicWidth());
            int h = Math.max(1, icon.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, w, h);
            icon.draw(canvas);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
