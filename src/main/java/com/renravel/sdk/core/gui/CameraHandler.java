/*
 * Captures a photo through the system camera app into a temp file and later decodes it into a
 * Bitmap. takeAPhoto must run first: it creates the file, stores its path and starts the capture
 * for a result. The caller's result handling then calls handleTakenPhotoIntent, which reads the
 * EXIF orientation and image bounds, decodes with power-of-two sampling, and shrinks and rotates
 * the bitmap through ImageUtils.
 */
package com.renravel.sdk.core.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.renravel.sdk.core.MbException;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.utils.ImageUtils;
import com.renravel.sdk.utils.SharedPrefsUtils;

import java.io.File;
import java.io.IOException;

/**
 * Static state holds one pending photo, and its path is kept in the shared preferences so it
 * survives the app process being killed while the camera app is in front. A second takeAPhoto
 * before the result is handled replaces outputFileName.
 */
public final class CameraHandler {
    private static final Class<?> clazz = CameraHandler.class;

    private static final String IMAGE_FILE_NAME_EXT = ".bmp";
    private static final String IMAGE_FILE_NAME = "renravel_last_camera_snap";
    private static final String OUTPUT_FILE_KEY = "CAMERA_OUTPUT_FILE_KEY";
    private static File outputFileName;

    public static void takeAPhoto(Activity activity, int takePhotoRequestCode) {
        // If the file cannot be created, a toast is shown and no camera intent is started.
        try {
            outputFileName = createImageFile();
            SharedPrefsUtils.put(OUTPUT_FILE_KEY, outputFileName.getAbsolutePath());
        } catch (IOException ex) {
            MbLog.e(clazz, "takeAPhoto", "Error creating a file", ex);
            Toast.makeText(activity, "Cannot take a photo due to storage issues.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full-size image into this file instead of
        // returning a thumbnail in the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFileName));
        activity.startActivityForResult(takePictureIntent, takePhotoRequestCode);
    }


    public static Bitmap handleTakenPhotoIntent() {
        MbLog.i(clazz, "handleTakenPhotoIntent", "start");

        // Null here means the process was recreated while the camera was open, so the path is
        // rebuilt from preferences.
        if (outputFileName == null) {
            outputFileName = new File(SharedPrefsUtils.getString(OUTPUT_FILE_KEY));
        }
        String imageFileAbsolutePath = outputFileName.getAbsolutePath();
        MbLog.i(clazz, "handleTakenPhotoIntent", "imageFileAbsolutePath: " + imageFileAbsolutePath);

        // Stays 0 when EXIF cannot be read, which leads to a rotation of 0.
        int imageExifOrientation  = 0;
        try {
            ExifInterface mExif = new ExifInterface(imageFileAbsolutePath);
            imageExifOrientation = mExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e1) {
            MbLog.e(clazz, "handleTakenPhotoIntent", "e1: ", e1);
        }

        // Map the EXIF orientation to a rotation in degrees
        int rotationAmount = 0;
        // Mirrored orientations get no rotation.
        if (imageExifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotationAmount = 270;
        }
        if (imageExifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotationAmount = 90;
        }
        if (imageExifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotationAmount = 180;
        }

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(imageFileAbsolutePath, bmOptions);

        // Decode at the largest power-of-2 reduction that still leaves the longest side at least
        // 1024, the size decreaseBitmapSize shrinks to.
        int maxSide = Math.max(bmOptions.outWidth, bmOptions.outHeight);
        // Example with MAX_SIDE at 1024 and a 4000x3000 photo: 4000/2=2000 passes the check, so
        // the sample size becomes 2; 4000/4=1000 fails, so the decode is 2000x1500.
        bmOptions.inSampleSize = 1;
        while (maxSide / (bmOptions.inSampleSize * 2) >= ImageUtils.MAX_SIDE) {
            bmOptions.inSampleSize *= 2;
        }

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        // Decode the image file into a Bitmap
        Bitmap result = BitmapFactory.decodeFile(imageFileAbsolutePath, bmOptions);
        // A file that cannot be decoded, such as an empty or missing one, raises MbException
        // instead of returning null.
        if (result==null) {
            throw new MbException("IMAGE IS NULL");
        }
        // The size is reduced before rotating, so the rotation works on the smaller bitmap.
        result = ImageUtils.rotateBitmap(ImageUtils.decreaseBitmapSize(result), rotationAmount);
        MbLog.i(clazz, "handleTakenPhotoIntent", "end. result size: " + ImageUtils.toString(result));
        return result;
    }

    /**
     * createTempFile adds a unique part between the prefix and the ".bmp" suffix, so each call
     * makes a new file. A failed mkdirs is only logged; the later createTempFile then throws
     * IOException, which takeAPhoto handles.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        String filePath = Environment.getExternalStorageDirectory() + "/Android/data/com.renravel.renravel/cache/";
        File outputDir =  new File(filePath);
        boolean directoryExists = outputDir.exists();
        if (!directoryExists) {
            MbLog.i(clazz, "createImageFile", "Creating directory: " + filePath);
            boolean mkdirResult = outputDir.mkdirs();
            if (!mkdirResult) {
                MbLog.e(clazz, "createImageFile", "filaed to create directory: " + filePath);
            }
        }
        String imageFilename = IMAGE_FILE_NAME;
        File outputFile = File.createTempFile(imageFilename, IMAGE_FILE_NAME_EXT, outputDir);
        MbLog.i(clazz, "createImageFile", "outputDir: " + outputDir +"  ,  imageFilename: " + imageFilename);
        return outputFile;
    }
}
