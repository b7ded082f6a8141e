package com.renravel.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.renravel.sdk.core.MbLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading, rotating and shrinking.
 */
public class ImageUtils {
    private static final Class<?> clazz = ImageUtils.class;

    /**
     * Longest side, in pixels, that decreaseBitmapSize leaves.
     */
    public static final int MAX_SIDE = 1024;

    /**
     * A short description for logs, e.g. "Bitmap{width=640, height=480, bytes=1228800}"; "null"
     * for a null bitmap.
     */
    public static String toString(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        return "Bitmap{width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight() + ", bytes=" + bitmap.getByteCount() + "}";
    }

    /**
     * Decodes the image at the uri and turns it upright by its EXIF orientation. Returns null when
     * the uri cannot be read.
     */
    public static Bitmap loadProperlyOrientedBitmap(Context context, Uri uri) {
        MbLog.i(clazz, "loadProperlyOrientedBitmap", "start. uri: " + uri);
        Bitmap result = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            InputStream imageStream = contentResolver.openInputStream(uri);
            result = BitmapFactory.decodeStream(imageStream);
            imageStream.close();

            InputStream exifStream = contentResolver.openInputStream(uri);
            ExifInterface exif = new ExifInterface(exifStream);
            exifStream.close();
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
            if (result != null) {
                result = rotateBitmap(result, degrees);
            }
        } catch (IOException e) {
            MbLog.e(clazz, "loadProperlyOrientedBitmap", "Failed to load uri: " + uri, e);
        }
        MbLog.i(clazz, "loadProperlyOrientedBitmap", "end. result: " + toString(result));
        return result;
    }

    /**
     * Rotates clockwise by the given degrees. 0 returns the same bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales down so the longest side is at most MAX_SIDE, keeping the aspect ratio. A bitmap that
     * is small enough is returned as is.
     */
    public static Bitmap decreaseBitmapSize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxSide = Math.max(width, height);
        if (maxSide <= MAX_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_SIDE / maxSide;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * A copy at half the width and half the height.
     */
    public static Bitmap decreaseBitmapSizeBy2(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
    }
}
