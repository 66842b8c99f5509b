package de.welmetec.tub.abstractcamera;

import android.graphics.Bitmap;

import de.welmetec.tub.landscapar.control.MainController;

import java.nio.ByteBuffer;

/**
 * The super method to access the one camera's {@link Bitmap} outside the {@link MainController MainController}<br><br>
 */
public abstract class AbstractCamera {
    /**
     * Every camera starts with the torch off; mTorchOn is initialised from this.
     */
    private static final boolean DEFAULT_TORCH_ON = false;

    /**
     * Flag to activate the automatic restart of the preview
     */
    public static boolean AUTO_RESTART_PREVIEW;

    public boolean mTorchOn = DEFAULT_TORCH_ON;//torch is per default off!

    /**
     * Starts false. No code in this class changes it.
     */
    public boolean mRunning = false;

    public Bitmap picture;

    /**
     * the parent controller for enabling bidirectional communication
     */
    protected MainController mMainController;

    /**
     * the corresponding camera-callback we forward the images to
     */
    public CameraCallback mCameraCallback;

    /**
     * mMainController stays null until this is called.
     */
    public void setMainController(final MainController controller) {
        this.mMainController = controller;
    }

    /**
     * Links to the other side of the camera's callback
     *
     * @param cameraCallback the corresponding callback implementation
     */
    public void setCameraCallback(final CameraCallback cameraCallback) {
        // Links both ways: the callback gets this camera through setCamera. A null callback throws
        // NullPointerException. A second call replaces the callback, but the old one still refers
        // to this camera.
        this.mCameraCallback = cameraCallback;
        this.mCameraCallback.setCamera(this);
    }

    /**
     * Saves the current preview to disk and returns the path to this file
     *
     * @param withCameraPicture		whether the camera's picture lies under the rendered image
     */
    public abstract String savePicture(final ByteBuffer buffer, final int width, final int height, boolean withCameraPicture);

    /**
     * Saves the current preview to disk
     *
     * @param withCameraPicture		whether the camera's picture lies under the rendered image
     * @param toFacebook 				whether to open the Facebook page instead of the share sheet
     */
    public abstract String sharePicture(ByteBuffer buffer, int width, int height, boolean withCameraPicture, boolean toFacebook);

    /**
     * Getter for the stretch factor of the camera image
     *
     * @return the stretch factor, 1 by default
     */
    public float getStretch() {
        // 1.0 means no stretch. Subclasses that stretch the image override this.
        return 1.0f;
    }

    /**
     * Starts the view
     */
    public abstract void start();

    /**
     * Stops the view
     */
    public abstract void stop();

    /**
     * Should be called at the beginning of every "tick" or "onDraw" method of the main game loop
     */
    public abstract void step(final float factor);

    public abstract void stopPreview();

    public abstract void restartPreview();

    /**
     * Should only become false when the camera has been halted or crashed
     *
     * @return if the camera is (still) ok
     */
    public abstract boolean isCameraOK();

    /**
     * Return the ratio relation
     */
    public abstract float getRatioRelation();

    /**
     * Retrieve the width of the corresponding  canvas's projection
     */
    public abstract float getBarWidth();

    /**
     * Turns the flash on or off
     */
    public abstract void toggleTorch();

    /**
     * Simple state-transition method
     */
    public abstract void takePicture(final boolean saveToGallery);

    /**
     * Tries to focus
     */
    public abstract void focus();

    /**
     * Getter for the current ratio behind the Preview
     *
     * @return the camera preview's ratio
     */
    public abstract float getPreviewRatio();

    /**
     * Flag to check if a new picture has arrived from the device's camera
     */
    public abstract boolean checkPreviewUpdate();

    public abstract void changeFocus();


}
