/*
 * Decodes image files at a power-of-two sample size chosen from a target size: the screen's longer
 * side for JPEG upload bytes, or 200 and 480 px for thumbnails. Also writes bitmaps to a folder.
 */
package com.ralnevio.lucky.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.ralnevio.lucky.Lucky;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    private static final int THUMBNAIL_SIZE = 200;
    private static final int THUMBNAIL_SIZE2 = 480;

    /**
     * The picture scaled down to the screen's size and compressed as JPEG, or null when it can't be
     * decoded.
     */
    public static byte[] compressImage2Screen(String path) {
        DisplayMetrics dm = Lucky.S_CTX.getResources().getDisplayMetrics();
        // The longer screen side is used whatever the orientation.
        Bitmap bitmap = decodeBitmap(path, Math.max(dm.widthPixels, dm.heightPixels));
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    public static Bitmap decodeThumbnailBitmap(String path) {
        return decodeBitmap(path, THUMBNAIL_SIZE);
    }

    public static Bitmap decodeThumbnailBitmap2(String path) {
        return decodeBitmap(path, THUMBNAIL_SIZE2);
    }

    private static Bitmap decodeBitmap(String path, int maxSize) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the size; for an undecodable file it is not positive.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while the halved side is still at least maxSize: a 4000 px side with
        // maxSize 480 passes at 2000, 1000 and 500, so the sample is 8 and the decode is 500 px.
        // Images already smaller keep sample 1.
        while (Math.max(opt.outWidth, opt.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opt);
    }

    /**
     * Returns the saved file, or null when it could not be written.
     */
    public static File saveBitmap2Sdcard(Bitmap bitmap, String dir, String name) {
        File folder = new File(dir);
        // An existing folder is used; otherwise it and its parents are created, and null comes
        // back on failure.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // A .png name, in any case, writes PNG; any other name writes JPEG, both at quality
            // 100.
            bitmap.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return file;
        } catch (IOException e) {
            RLog.e("save bitmap error", e);
            return null;
        }
    }
}
