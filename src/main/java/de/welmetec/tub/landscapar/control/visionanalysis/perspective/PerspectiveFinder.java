/*
 * Finds the corners of a bright region in a camera picture, starting from a given center, and
 * leaves the corner search itself to subclasses. evaluate stores the picture and center, sets the
 * median sampling radius, rewinds the debug pool, calls derivedEvaluate and then clears
 * mAwaitRefresh. PerspectiveTracker reads the result through getCorners. The sampling helpers use
 * mThresholdIntensity and mMedPixelRad, so those must be set first: defaultThreshold derives the
 * threshold from the brightest sample near the center, and checkWhite, trackDistance and getBar
 * walk step by step until the mean-white test fails.
 */
package de.welmetec.tub.landscapar.control.visionanalysis.perspective;

import android.util.Log;

import de.welmetec.tub.abstractcamera.picture.AbstractPicture;
import de.welmetec.tub.landscapar.control.Corner;
import de.welmetec.tub.landscapar.model.DrawablePoint;
import de.welmetec.tub.landscapar.model.Point;

import java.util.List;

import yang.graphics.model.FloatColor;
import yang.model.DebugYang;

public abstract class PerspectiveFinder {
    protected float mDebugPointRadius;
    protected FloatColor mDebugPointColor;
    protected float mCenterX;
    protected float mCenterY;
    /**
     * Filled with objects in the constructor so addDebugPoint reuses them instead of allocating;
     * mPointPoolPos is the next slot to overwrite.
     */
    public DrawablePoint[] mPointPool = new DrawablePoint[MAX_DEBUG_POINTS];
    public int mPointPoolPos = 0;
    public AbstractPicture mPicture;
    public int mMedPixelRad;
    public float mRatio;
    public boolean mDroppedFrame;
    public int mSamplePointCount = -1;
    public float mThresholdIntensity;
    /**
     * PerspectiveTracker.restart sets this to true and evaluate sets it back to false;
     * PerspectiveTracker.step returns at once while it is true.
     */
    public boolean mAwaitRefresh = false;
    private static final int MAX_DEBUG_POINTS = 1024;
    public final static float PI = 3.1415927f;
    public final static float THRESHOLD_FACTOR = 0.64f;
    private float mMedianRadius;
    public final static float DEFAULT_WHITE_RATIO = 0.4f;

    public PerspectiveFinder() {
        // Initialize the debug point pool for visualization.
        mDebugPointColor = FloatColor.GREEN;
        mDebugPointRadius = 0.02f;
        for (int i = 0; i < MAX_DEBUG_POINTS; i++) {
            mPointPool[i] = new DrawablePoint();
        }
    }

    public final void evaluate(AbstractPicture picture, float centerX, float centerY) {
        DebugYang.println("Persp eval", 5);
        mPicture = picture;
        mCenterX = centerX;
        mCenterY = centerY;
        // Must come after the picture is stored, because it reads mPicture.mWidth; with a width of
        // 640, 0.01 gives a 6-pixel radius.
        setMedianRadius(0.01f);
        mPointPoolPos = 0;
        derivedEvaluate();
        mAwaitRefresh = false;
    }

    public void clearDebugPoints() {
        mPointPoolPos = 0;

    }

    public DrawablePoint addDebugPoint(float x, float y, float radius, FloatColor color) {
        // When the pool fills up it wraps to slot 0, so after 1024 calls the oldest points are
        // overwritten and earlier returned objects change.
        DrawablePoint retP = mPointPool[mPointPoolPos++].set(x, y, radius, color);
        if (mPointPoolPos >= MAX_DEBUG_POINTS) {
            mPointPoolPos = 0;
        }
        return retP;
    }

    public DrawablePoint addDebugPoint(float x, float y) {
        return addDebugPoint(x, y, mDebugPointRadius, mDebugPointColor);
    }

    /**
     * Scans a grid with a 0.01 step from -0.06 to about +0.06 around the center, keeps the highest
     * intensity inside the picture bounds and scales it by 0.64; a peak of 0.9 gives 0.576. If no
     * sample is in bounds, the threshold stays 0.
     */
    protected void defaultThreshold() {
        mThresholdIntensity = 0;
        float step = 0.01f;
        float limit = step * 6;
        for (float i = -limit; i < limit; i += step) {
            for (float j = -limit; j < limit; j += step) {
                float x = mCenterX + i;
                float y = mCenterY + j;
                if (x > -mPicture.mRatio && x < mPicture.mRatio && y > -1 && y < +1) {
                    float d = mPicture.getIntensityF(x, y);
                    if (d > mThresholdIntensity) {
                        mThresholdIntensity = d;
                    }
                }
            }
        }
        mThresholdIntensity *= THRESHOLD_FACTOR;
    }

    protected void setMedianRadius(float r) {
        mMedianRadius = r;
        mMedPixelRad = (int) (r * mPicture.mWidth);
        if (mMedPixelRad < 2) mMedPixelRad = 2;
    }

    protected boolean checkWhite(float x, float y, float whiteRatio) {
        return (mPicture.isMeanWhiteF(x, y, mMedPixelRad, mThresholdIntensity, whiteRatio));
    }

    /**
     * The step length is |v|, with a shortcut for axis-aligned vectors, and the result is that
     * length times the number of white samples passed; v=(0.01,0) with five white samples gives
     * 0.05. A non-white or out-of-range start returns 0.
     */
    public float trackDistance(float x, float y, float vx, float vy, float whiteRatio) {
        float stepSize = 0;
        boolean isMoreX = vy == 0;
        if (isMoreX) {
            stepSize = Math.abs(vx);
        } else {
            if (vx == 0) {
                stepSize = Math.abs(vy);
            } else {
                stepSize = (float) Math.sqrt(vx * vx + vy * vy);
            }
        }
        float distance = 0;
        // The x bound comes from mRatio, which PerspectiveTracker.setRatio sets, and not from
        // mPicture.mRatio.
        while ((x > -mRatio && x < mRatio && y > -1 && y < 1) && checkWhite(x, y, whiteRatio)) {
            x += vx;
            y += vy;
            distance += stepSize;
        }
        return distance;
    }

    public float trackDistance(float x, float y, float vx, float vy) {
        return trackDistance(x, y, vx, vy, DEFAULT_WHITE_RATIO);
    }

    /**
     * Moves y by sign*step until it leaves (-1, 1) or reaches a non-white sample at x. On a
     * non-white hit it returns the midpoint between the last position and the failing one.
     * Otherwise it returns the last position inside the range.
     */
    public float getBar(float x, float y, int sign, float step) {
        float lastY;
        while (true) {
            lastY = y;
            y += (sign * step);
            if (!(Math.abs(y) < 1)) {
                break;
            }
            if (!mPicture.isMeanWhiteF(x, y, mMedPixelRad, mThresholdIntensity, DEFAULT_WHITE_RATIO)) {
                addDebugPoint(x, lastY);
                return (y + lastY) * .5f;
            }
        }
        addDebugPoint(x, lastY);
        return lastY;
    }

    /**
     * Logs at error level under the tag "DEBUGAR".
     */
    protected void p(String msg) {
        Log.e("DEBUGAR", msg);
    }

    public float getDistance(Point s1, Point s2) {
        return (float) Math.sqrt((s1.mPosX - s2.mPosX) * (s1.mPosX - s2.mPosX) + (s1.mPosY - s2.mPosY) * (s1.mPosY - s2.mPosY));
    }

    /**
     * Called by evaluate once the picture, center and median radius are set and the debug pool is
     * rewound.
     */
    protected abstract void derivedEvaluate();

    /**
     * PerspectiveTracker needs at least four entries to treat a frame as OK, and in a full remap
     * it reads the entries in cyclic order.
     */
    public abstract List<Corner> getCorners();
}
