package de.welmetec.reality.augmented.landscapar.android;

import android.content.Context;
import android.graphics.PixelFormat;

import yang.android.graphics.YangTouchSurface;

/**
 * The touch surface of the activity. It lies over the camera view, so it is translucent where
 * nothing is drawn.
 */
public class YangCameraTouchSurface extends YangTouchSurface {

	public YangCameraTouchSurface(Context context) {
		super(context);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}
}
