// Stand-in for the CraftAR SDK's camera (com.craftar.CraftARCamera); the SDK is not served and a camera is a device.
// Its picture is a blank frame of the chosen picture size, or the image file named by system property
// craftar.cameraImage.
package com.craftar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CraftARCamera {
    private final List<Camera.Size> supportedPictureSizes = Arrays.asList(size(1600, 1200), size(1280, 720), size(640, 480));
    private Camera.Size pictureSize = supportedPictureSizes.get(0);
    private CraftARActivity activity;

    void startCapture(CraftARActivity activity) {
        this.activity = activity;
        restartCapture();
    }

    public List<Camera.Size> getSupportedPictureSizes() {
        return supportedPictureSizes;
    }

    public void setPictureSize(Camera.Size size) {
        pictureSize = size;
    }

    public void restartCapture() {
        activity.onPreviewStarted(pictureSize.width, pictureSize.height);
    }

    // decodeStream, not decodeFile: on Java 17 Robolectric's decodeFile needs java.io opened to it.
    Bitmap takePicture() {
        String imagePath = System.getProperty("craftar.cameraImage");
        if (imagePath != null) {
            try (FileInputStream in = new FileInputStream(imagePath)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
        return Bitmap.createBitmap(pictureSize.width, pictureSize.height, Bitmap.Config.ARGB_8888);
    }

    // Camera.Size is an inner class of Camera; no Camera is open here, so it is built without one.
    private static Camera.Size size(int width, int height) {
        try {
            return Camera.Size.class.getConstructor(Camera.class, int.class, int.class).newInstance(null, width, height);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
