/*
 * Turns the corners that a PerspectiveFinder detects in each frame into four stable, consistently
 * ordered corners and fits a homography camera to them. step runs once per frame. In top-view mode
 * it fixes the targets to a paper rectangle. Otherwise, while holding the finder's lock, it either
 * matches each detection to the nearest previous target, or, when tracking starts over, rotates
 * the detections so that the corner lying furthest along the last first-corner direction becomes
 * target 0. It then moves the smoothed corners toward the targets. adaptPaperCoordinates tunes
 * paper size and perspective K against the smoothed corners, and restart sets mAwaitRefresh so
 * step waits for the finder's next evaluate.
 */
package de.welmetec.tub.landscapar.control.visionanalysis.perspective;

import de.welmetec.tub.landscapar.control.Corner;
import de.welmetec.tub.landscapar.control.HomographyCaller;
import de.welmetec.tub.landscapar.control.MainController;

import java.util.List;
import java.util.Vector;

import yang.graphics.defaults.Default3DGraphics;
import yang.graphics.util.Camera3D;
import yang.math.Geometry;
import yang.model.DebugYang;

public class PerspectiveTracker {
    public float mStretch;
    public float mCurCenterX;
    public float mCurCenterY;
    public PerspectiveFinder mPerspectiveFinder;
    /**
     * Position in the finder's corner list that became target 0 in the last full remap.
     */
    public int mFirstCornerIndex;
    /**
     * Direction from the center to target 0, used to choose the first corner in a full remap;
     * (0.707, 0.707) is the default diagonal.
     */
    public float mLastFirstCornerDirX;
    public float mLastFirstCornerDirY;
    public int mFrameOKCount;
    private MainController mMainController;
    public Vector<Corner> mSmoothCorners;
    public Vector<Corner> mTargetCorners;
    public Vector<Corner> mLastValidCorners;
    public boolean mTracking;
    public int mDropFrameCount;
    public float[][] mReprojectedPoints;
    public float[][] mInterReprojectedPoints;
    public boolean mTopViewMode;
    public HomographyCaller mHomography;
    public boolean mSmoothing = true;
    public float mDelay = 0.5f;
    private boolean mUsedCorners[] = new boolean[4];
    public float mPaperAdaptStep;
    public boolean mSkipSmoothing = false;
    /**
     * Scales the trial paper-size step; halved whenever neither direction helps and reset to 1
     * when one does.
     */
    public float mShiftFactor = 1;
    public float mShiftKFactor = 1;
    public boolean mCornersInImage = false;
    public boolean mSmoothModeChange = false;

    public PerspectiveTracker(PerspectiveFinder perspectiveFinder, Default3DGraphics graphics, MainController controller) {
        mStretch = 1.0f;
        mFirstCornerIndex = 0;
        mLastFirstCornerDirX = 0.707f;
        mLastFirstCornerDirY = 0.707f;
        mFrameOKCount = 0;

        mPerspectiveFinder = perspectiveFinder;
        mMainController = controller;
        mTracking = false;

        mReprojectedPoints = new float[4][4];
        mInterReprojectedPoints = new float[4][4];

        // setSize(4) is needed so that set(i, …) below has four slots to fill.
        mSmoothCorners = new Vector<Corner>();
        mSmoothCorners.setSize(4);
        mTargetCorners = new Vector<Corner>();
        mTargetCorners.setSize(4);
        mLastValidCorners = new Vector<Corner>();
        mLastValidCorners.setSize(4);
        for (int i = 0; i < 4; i++) {
            mSmoothCorners.set(i, new Corner());
            mTargetCorners.set(i, new Corner());
            mLastValidCorners.set(i, new Corner());
        }

        mDropFrameCount = 0;
        mCurCenterX = 0;
        mCurCenterY = 0;

        mHomography = new HomographyCaller(graphics);
        mHomography.init();
        mTopViewMode = false;
    }

    public void setRatio(float ratio) {
        mPerspectiveFinder.mRatio = ratio;
    }

    public boolean isFrameOK() {
        // A frame counts as OK only once a picture has been evaluated, at least four corners were
        // found and tracking is active.
        return ((mPerspectiveFinder.mPicture != null) && (mPerspectiveFinder.getCorners().size() >= 4) && (mTracking));
    }

    public void setSmoothCornersInstant() {
        mSmoothCorners.get(0).set(mTargetCorners.get(0));
        mSmoothCorners.get(1).set(mTargetCorners.get(1));
        mSmoothCorners.get(2).set(mTargetCorners.get(2));
        mSmoothCorners.get(3).set(mTargetCorners.get(3));
    }

    public void step() {
        if (DebugYang.DEBUG_LEVEL > 4) {
            DebugYang.println("Smooth corners: " + mSmoothCorners, 5);
            DebugYang.println("Target corners: " + mTargetCorners, 5);
            DebugYang.println("Dropped frames: " + mDropFrameCount);
            DebugYang.println("Await refresh: " + mPerspectiveFinder.mAwaitRefresh);
        }

        boolean firstCornersDefined = true;
        boolean fullRemap = false;
        boolean droppedFrame = false;

        // The targets are 82% of the paper's half extents, ordered (+x,+y), (-x,+y), (-x,-y),
        // (+x,-y), and the center is 0.
        if (mTopViewMode) {
            fullRemap = false;
            mCurCenterX = 0;
            mCurCenterY = 0;
            mTargetCorners.get(0).set(mHomography.getPaperRatio() * 0.82f, HomographyCaller.DIN_A4_Y * 0.82f);
            mTargetCorners.get(1).set(-mHomography.getPaperRatio() * 0.82f, HomographyCaller.DIN_A4_Y * 0.82f);
            mTargetCorners.get(2).set(-mHomography.getPaperRatio() * 0.82f, -HomographyCaller.DIN_A4_Y * 0.82f);
            mTargetCorners.get(3).set(mHomography.getPaperRatio() * 0.82f, -HomographyCaller.DIN_A4_Y * 0.82f);

            // During a smooth mode change, the smoothing loop below slides the corners to these
            // targets instead of jumping.
            if (!mSmoothModeChange) {
                setSmoothCornersInstant();
            }
        } else {
            // restart locks the same finder object, so a restart cannot interleave with this
            // corner update.
            synchronized (mPerspectiveFinder) {
                // Until evaluate clears the flag after a restart, the whole step is skipped,
                // smoothing included.
                if (mPerspectiveFinder.mAwaitRefresh) {
                    return;
                }

                // Switching to restart mode?
                if ((!mPerspectiveFinder.mDroppedFrame) && (!mTracking)) {
                    fullRemap = true;
                }

                droppedFrame = mPerspectiveFinder.mDroppedFrame;
                firstCornersDefined = !droppedFrame;

                if (firstCornersDefined) {
                    mTracking = true;
                    if (!fullRemap) {
                        // Map corners based on proximity.
                        for (int i = 0; i < 4; i++) {
                            mUsedCorners[i] = false;
                        }
                        int j = 0;
                        // Each detection overwrites the nearest target closer than 0.5. If one has
                        // no target in range, the frame counts as dropped and the loop stops, but
                        // targets already matched keep their new values.
                        for (Corner resultCorner : mPerspectiveFinder.getCorners()) {
                            Corner winner = null;
                            float score = 0.5f;
                            for (Corner srcCorner : mTargetCorners) {
                                float dis = srcCorner.getDistance(resultCorner);
                                if (dis < score) {
                                    score = dis;
                                    winner = srcCorner;
                                }
                            }
                            if (winner != null) {
                                winner.mPosX = resultCorner.mPosX;
                                winner.mPosY = resultCorner.mPosY;
                                mUsedCorners[j++] = true;
                            } else {
                                firstCornersDefined = false;
                                break;
                            }

                        }
                    } else {
                        // Full Remap based on point of MaxCos.
                        float maxCos = -1000;
                        // Chooses the detected corner whose offset from the current center has the
                        // largest dot product with mLastFirstCornerDir. This is a projection, not a
                        // normalized cosine, so a farther corner can win. Corners exactly at the
                        // center are skipped.
                        int maxCosi = 0;
                        int k = 0;
                        // k counts skipped corners too, so maxCosi stays a valid index into
                        // getCorners.
                        for (Corner resultCorner : mPerspectiveFinder.getCorners()) {
                            if (Geometry.getDistance(resultCorner.mPosX - mCurCenterX, resultCorner.mPosY - mCurCenterY) == 0) {
                                k++;
                                continue;
                            }
                            float curcos = (resultCorner.mPosX - mCurCenterX) * mLastFirstCornerDirX + (resultCorner.mPosY - mCurCenterY) * mLastFirstCornerDirY;
                            if (curcos > maxCos) {
                                maxCos = curcos;
                                maxCosi = k;
                            }
                            k++;
                        }

                        mFirstCornerIndex = maxCosi;
                        // Rotates the detections cyclically, so with maxCosi 2 the targets become
                        // detections 2, 3, 0, 1.
                        for (int i = 0; i < 4; i++) {
                            Corner resultCorner = mPerspectiveFinder.getCorners().get((i + maxCosi) % 4);
                            mTargetCorners.get(i).mPosX = resultCorner.mPosX;
                            mTargetCorners.get(i).mPosY = resultCorner.mPosY;
                        }
                    }
                }
                if (!firstCornersDefined) {
                    mFrameOKCount = 0;
                    mDropFrameCount++;
                } else {
                    mDropFrameCount = 0;
                    mFrameOKCount++;
                    // After more than 15 good frames in a row, the direction is taken from target
                    // 0 relative to the previous frame's center, because the center is updated
                    // only at the end of step, and is normalised to unit length.
                    if (mFrameOKCount > 15) {
                        Corner first = mTargetCorners.get(0);
                        mLastFirstCornerDirX = (first.mPosX - mCurCenterX);
                        mLastFirstCornerDirY = (first.mPosY - mCurCenterY);
                        DebugYang.println(mLastFirstCornerDirX + " ------ " + mLastFirstCornerDirY, 5);
                        float dst = (float) Math.sqrt(mLastFirstCornerDirX * mLastFirstCornerDirX + mLastFirstCornerDirY * mLastFirstCornerDirY);
                        mLastFirstCornerDirX /= dst;
                        mLastFirstCornerDirY /= dst;
                    }
                }

                // Start all over?
                if (mDropFrameCount > 2) {
                    restart(0, 0, false);
                }
                // restart does not reset the drop count, so after more than 300 drops in a row the
                // first-corner direction returns to the default diagonal.
                if (mDropFrameCount > 300) {
                    mLastFirstCornerDirX = 0.707f;
                    mLastFirstCornerDirY = 0.707f;
                }
            }
        }

        // Smooth
        int i = 0;
        // Exponential smoothing. With mDelay 0.5, a smooth x of 0.2 and a target of 0.6 give 0.4.
        // A full remap snaps the corners instead, and so does a skip request, for all four corners.
        for (Corner srcCorner : mTargetCorners) {
            Corner smCorner = mSmoothCorners.get(i);
            if ((mSmoothing) && (!fullRemap) && (!mSkipSmoothing)) {

                smCorner.mPosX += ((srcCorner.mPosX - smCorner.mPosX) * mDelay);
                smCorner.mPosY += ((srcCorner.mPosY - smCorner.mPosY) * mDelay);

            } else {
                smCorner.mPosX = srcCorner.mPosX;
                smCorner.mPosY = srcCorner.mPosY;
            }
            i++;
        }
        // A skip request lasts for one step only; setPaperSize sets it.
        mSkipSmoothing = false;
        // The center is the mean of the four targets, e.g. corners at (±0.5, ±0.4) give (0, 0).
        if (firstCornersDefined) {
            float centX = 0;
            float centY = 0;
            for (Corner corner : mTargetCorners) {
                centX += corner.mPosX;
                centY += corner.mPosY;
            }
            mCurCenterX = centX / mTargetCorners.size();
            mCurCenterY = centY / mTargetCorners.size();
            mTracking = true;
        }

    }

    public List<Corner> getCorners() {
        return mSmoothCorners;
    }

    /**
     * Sums the Euclidean distance from each reprojected point, taken from columns 0 and 1 of its
     * row, to the corner of the same index, with corner x scaled by mStretch; four corners each
     * 0.01 off give 0.04.
     */
    public float calcError(float[][] perspLine, List<Corner> corners) {
        float retD = 0;
        int counter = 0;
        for (Corner corner : corners) {
            retD += Geometry.getDistance(perspLine[counter][0] - corner.mPosX * mStretch, perspLine[counter][1] - corner.mPosY);
            counter++;
        }
        return retD;
    }

    /**
     * Returns 0 in top view, Float.MAX_VALUE if the camera cannot be refreshed, and otherwise the
     * error measured before this call adjusts anything.
     */
    public float adaptPaperCoordinates(float lookAt, boolean accurate) {
        if (mTopViewMode) {
            return 0;
        }

        if (!refreshCamera()) {
            return Float.MAX_VALUE;
        }
        mHomography.getCameraDistance();

        mHomography.reproject(mReprojectedPoints, lookAt);

        float curError = calcError(mReprojectedPoints, mSmoothCorners);

        if (curError <= 0.03f) {
            return curError;
        }
        // The step grows with the squared error; an error of 0.1 with mShiftFactor 1 gives a paper
        // step of 0.3.
        float squaredError = curError * curError;
        float paperAdaptStep = 30 * squaredError * mShiftFactor;
        // Tries the paper size one step up and one step down, and keeps a change only if exactly
        // one of them lowers the error; otherwise it restores the size and halves the next step.
        if (!accurate) {
            float origPaperSize = mHomography.getPaperRatio();
            mHomography.setPaperSize(origPaperSize + paperAdaptStep);
            // The camera is refreshed after each trial size, so that reproject uses the changed
            // paper size.
            refreshCamera();
            mHomography.reproject(mInterReprojectedPoints, lookAt);
            float newError = calcError(mInterReprojectedPoints, mSmoothCorners);

            mHomography.setPaperSize(origPaperSize - paperAdaptStep);
            refreshCamera();
            mHomography.reproject(mInterReprojectedPoints, lookAt);
            float newError2 = calcError(mInterReprojectedPoints, mSmoothCorners);

            if ((newError < curError) && (newError2 >= curError)) {
                mHomography.setPaperSize(origPaperSize + paperAdaptStep);
                mShiftFactor = 1f;
            } else if ((newError2 < curError) && (newError >= curError)) {
                mHomography.setPaperSize(origPaperSize - paperAdaptStep);
                mShiftFactor = 1f;
            } else {
                mHomography.setPaperSize(origPaperSize);
                mShiftFactor *= 0.5f;
            }
        }
        //adapt k
        if (accurate || paperAdaptStep < 0.000035f) {
            float kAdaptStep = squaredError * 6 * mShiftKFactor;
            float origKPersp = mHomography.mKPersp;
            mHomography.setK(origKPersp + kAdaptStep);
            refreshCamera();
            mHomography.reproject(mInterReprojectedPoints, lookAt);
            float newError = calcError(mInterReprojectedPoints, mSmoothCorners);
            mHomography.setK(origKPersp - kAdaptStep);
            refreshCamera();
            mHomography.reproject(mInterReprojectedPoints, lookAt);
            float newError2 = calcError(mInterReprojectedPoints, mSmoothCorners);
            if ((newError < curError) && (newError2 >= curError)) {
                mHomography.setK(origKPersp + kAdaptStep);
                mShiftKFactor = 1;
            } else if ((newError2 < curError) && (newError >= curError)) {
                mHomography.setK(origKPersp - kAdaptStep);
                mShiftKFactor = 1;
            } else {
                mHomography.setK(origKPersp);
                mShiftKFactor *= 0.5f;
            }
            if (mHomography.mKPersp > 4) {
                mHomography.mKPersp = 4;
            }
            if (mHomography.mKPersp < 1.8f) {
                mHomography.mKPersp = 1.8f;
            }
        }


        return curError;
    }

    /**
     * Fails if refreshCameraView rejects the smoothed corners. On success it applies the
     * perspective, places the camera from the corners, updates the view transform and records the
     * current targets as the last valid corners.
     */
    public boolean refreshCamera() {
        if (!mHomography.refreshCameraView(mSmoothCorners)) {
            return false;
        }
        mHomography.setPerspective();
        mHomography.setCameraByCorners(false, 0);
        mHomography.mGraphics3D.refreshViewTransform();
        for (int i = 0; i < 4; i++) {
            mLastValidCorners.get(i).set(mTargetCorners.get(i));
        }
        return true;
    }

    public Camera3D getCamera() {
        return mHomography.mCamera;
    }

    /**
     * Switching mode wipes paper size, K and first-corner direction through restart; setting the
     * current mode again does nothing.
     */
    public void setTopViewMode(boolean topViewMode) {
        if (topViewMode == mTopViewMode) {
            return;
        }
        mTopViewMode = topViewMode;
        restart(0, 0, true);
    }

    /**
     * Resets the adaptation step and asks the next step to snap the corners instead of smoothing
     * them.
     */
    public void setPaperSize(float ratio) {
        mShiftFactor = 1;
        mPaperAdaptStep = 0;
        mHomography.setPaperSize(ratio);
        mSkipSmoothing = true;
    }

    /**
     * With wipe, paper size, K and direction return to defaults. Without it, paper size moves 80%
     * of the way toward DIN_A4_X, clamped between 1 and DEFAULT_PAPER_RATIO, and K moves 80% of
     * the way toward DEFAULT_K. Setting mAwaitRefresh makes step wait for the finder's next
     * evaluate.
     */
    public void restart(float centerX, float centerY, boolean wipe) {
        synchronized (mPerspectiveFinder) {
            // Initialize with worst case assumption.
            mCurCenterX = centerX;
            mCurCenterY = centerY;
            mTracking = false;
            mShiftFactor = 1;

            mPaperAdaptStep = 0;
            if (wipe) {
                mHomography.setPaperSize(HomographyCaller.DEFAULT_PAPER_RATIO);
                mHomography.setK(HomographyCaller.DEFAULT_K);
                mLastFirstCornerDirX = 0.707f;
                mLastFirstCornerDirY = 0.707f;
            } else {
                mHomography.setPaperSize(Math.min(HomographyCaller.DEFAULT_PAPER_RATIO, Math.max(1, mHomography.getPaperRatio() * 0.2f + HomographyCaller.DIN_A4_X * 0.8f)));
                mHomography.setK(mHomography.mKPersp * 0.2f + HomographyCaller.DEFAULT_K * 0.8f);
            }
            mPerspectiveFinder.mAwaitRefresh = true;
        }
    }

    public void reset(boolean resetHomography) {
        restart(0, 0, resetHomography);
    }

    /**
     * Checks the target corners: x must lie strictly inside ±mCameraRatio, while y may lie on the
     * ±1 bounds.
     */
    public boolean cornersInScreen() {
        // Corners on Screen?
        for (Corner corner : mTargetCorners) {
            if (corner.mPosX > -mHomography.mCameraRatio && corner.mPosX < mHomography.mCameraRatio && corner.mPosY >= -1 && corner.mPosY <= 1) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

}
