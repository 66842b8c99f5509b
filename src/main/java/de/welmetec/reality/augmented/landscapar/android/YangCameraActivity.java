package de.welmetec.reality.augmented.landscapar.android;

import de.welmetec.tub.androidbackend.camera.ARCameraView;

import yang.android.graphics.YangActivity;
import yang.android.graphics.YangTouchSurface;

/**
 * Adds only a protected camera-view field to YangActivity; defaultInit does nothing.
 */
public class YangCameraActivity extends YangActivity {

    //the view for the live camera view
    protected ARCameraView mCamView;

    /**
     * Default initialization; nothing to do here
     *
     * @see yang.android.graphics.YangActivity#defaultInit(YangTouchSurface)
     */
    @Override
    public void defaultInit(YangTouchSurface surface) {

    }

}
