/*
 * Maps URIs to file system paths, copies a document to a plain file, and decodes an image scaled
 * to fit a box. Each method catches any exception, prints it and returns its default instead: a
 * null path, false, or a null bitmap. getPath picks one of three cases by scheme and authority.
 * getBitmapScaledFromUri opens the URI twice: first to read only the image size, then to decode
 * with the chosen sample size.
 */
package com.velleren.cameratrigger.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameratrigger.AppShared;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for files of the user folder, which are reached through document URIs.
 */
public class UriUtil {

    /**
     * The file system path of a file, document or media URI; null when it has none.
     * Example: the external storage document "primary:CameraTrigger/records/Rec-1/1.jpg" gives
     * "/sdcard/CameraTrigger/records/Rec-1/1.jpg".
     */
    public static String getPath(Context context, Uri uri) {
        String path = null;
        try {
            // A file URI already holds the path, so it is used as it is.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            } else if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // The limit of 2 keeps any later colon inside the relative part. For example,
                // "1234-ABCD:DCIM/a.jpg" gives volume "/storage/1234-ABCD" and path
                // "/storage/1234-ABCD/DCIM/a.jpg".
                String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
                String volume = "primary".equalsIgnoreCase(split[0])
                        ? Environment.getExternalStorageDirectory().toString() : "/storage/" + split[0];
                // An id without a colon gives a split of length 1, so the path is the volume
                // followed by "/".
                path = volume + "/" + (split.length > 1 ? split[1] : "");
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // Any other content URI asks its provider for the DATA column. A null cursor or an
                // empty cursor leaves the path null.
                Cursor cursor = context.getContentResolver().query(uri,
                        new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return path;
    }

    /**
     * Returns true only when the input stream has been read to its end. FileOutputStream replaces
     * any existing destination, and a failure part way can leave that file partly written.
     */
    public static boolean copyDocumentFileToFile(DocumentFile source, File destination) {
        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = AppShared.gContext.getContentResolver().openInputStream(source.getUri());
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int length;
            // The stream is copied in 8 KB chunks until read returns -1 at the end.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Decodes the image so that it fits in width x height, keeping its proportions. The decode is
     * sampled down by powers of two first, so a large photo is never loaded whole.
     */
    public static Bitmap getBitmapScaledFromUri(Uri uri, int width, int height) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decode fills only outWidth and outHeight and
            // returns no bitmap. It costs no pixel memory.
            options.inJustDecodeBounds = true;
            InputStream in = AppShared.gContext.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sample = 1;
            // The sample size doubles while the next halving would still cover the box. For a
            // 4000x3000 photo and an 800x600 box: 2 passes (2000, 1500), 4 passes (1000, 750), and
            // 8 fails at 500 < 800. The sample stays 4, so the decode is 1000x750.
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            // A new Options object is needed so that inJustDecodeBounds is false and this decode
            // returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = AppShared.gContext.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            // The smaller ratio keeps the proportions. For 1000x750 into 800x600 the scale is
            // min(0.8, 0.8) = 0.8, which gives 800x600. An image already inside the box has scale
            // >= 1 and is kept at its own size.
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            if (scale < 1) {
                // Math.max(1, ...) keeps a very thin image from rounding to a zero width or
                // height.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If decodeStream returns null, getWidth throws, the catch takes it, and the result stays
        // null.
        return bitmap;
    }
}
