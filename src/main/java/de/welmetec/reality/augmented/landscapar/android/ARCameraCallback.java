package de.welmetec.reality.augmented.landscapar.android;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.Toast;

import de.welmetec.tub.abstractcamera.AbstractCamera;
import de.welmetec.tub.abstractcamera.CameraCallback;
import de.welmetec.tub.abstractcamera.picture.AbstractPicture;
import de.welmetec.tub.androidbackend.camera.ARCameraView;
import de.welmetec.tub.androidbackend.camera.AndroidCamera;
import de.welmetec.tub.landscapar.control.MainController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Android-based implementation of the {@link CameraCallback CameraCallback}<br><br>
 *
 */
public class ARCameraCallback extends CameraCallback {

    /**
     * When true, pictureTaken also writes each JPEG into LandscapAR/LandscapAR-debug on external
     * storage before restoring the focus mode.
     */
    public boolean DEBUG_SAVE_PHOTO = false;
    //the corresponding ARCameraView
    public ARCameraView mCamView;
    public AndroidCamera mAndroidCamera;
    public MainController mMainController;
    public Context mContext;

    /**
     * Creates this class has a Context and its own actual MainController-object<br>
     * width this information we can set the Camera-parameters and show toasts
     *
     * @param context       the android activity which contains the camera view
     * @param mainController the application's controller to fill with input
     */
    public ARCameraCallback(final Context context, final MainController mainController) {
        this.mContext = context;
        this.mMainController = mainController;
    }

    /*
     * (non-Javadoc)
     * @see de.welmetec.tub.abstractcamera.CameraCallback#setCamera(de.welmetec.tub.abstractcamera.AbstractCamera)
     */
    @Override
    public void setCamera(final AbstractCamera camera) {
        // super runs first so CameraCallback.mCamera is set as well. The cast needs an
        // AndroidCamera; any other camera throws ClassCastException.
        super.setCamera(camera);
        this.mAndroidCamera = (AndroidCamera) camera;
        this.mCamView = this.mAndroidCamera.mCamView;
    }

    /*
     * (non-Javadoc)
     * @see de.welmetec.tub.abstractcamera.CameraCallback#pictureTaken(byte[])
     */
    @Override
    public void pictureTaken(final byte[] imageData) {
        // Needs setCamera to have run first, or mCamView is null. The preview is stopped before
        // anything else, even when saving later fails.
        this.mCamView.stopPreview();
        //if DEBUG is set to true, the photo is written to the external storage
        if (DEBUG_SAVE_PHOTO) {
            final File file = new File(Environment.getExternalStorageDirectory() + "/LandscapAR/LandscapAR-debug/");
            boolean canContinue = false;
            if (!file.exists()) {
                if (file.mkdirs()) {
                    canContinue = true;
                }
            } else {
                canContinue = true;
            }
            // If the folder neither exists nor can be created, the method returns here and the
            // focus mode below stays unchanged.
            if (!canContinue) {
                return;
            }
            // The millisecond timestamp keeps successive debug photos from overwriting each other.
            final File photoFile = new File(file.getAbsolutePath() + "/LandscapAR - Debug - Photo " + System.currentTimeMillis() + ".jpg");
            try {
                photoFile.createNewFile();
                try (final FileOutputStream fos = new FileOutputStream(photoFile)) {
                    fos.write(imageData);
                }
            } catch (final IOException e) {
                e.printStackTrace();
                showToast("Couldn't write to filesystem");
                // A failed write also skips the focus restore below.
                return;
            }
        }//end if(DEBUG_SAVE_PHOTO)
        final Camera.Parameters parameters = this.mCamView.mCamera.getParameters();
        //resume auto-focus
        if ((parameters.getSupportedFocusModes() != null)) {
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                this.mCamView.mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Simple utility method to inline print a Toast!
     *
     * @param message the toast-text
     */
    private void showToast(final String message) {
        // Toast.makeText needs a thread with a Looper, normally the UI thread.
        Toast.makeText(this.mContext, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void previewFrame(final AbstractPicture picture) {
        // Every preview frame goes to the controller unchanged.
        this.mMainController.cameraUpdate(picture);
    }
}
