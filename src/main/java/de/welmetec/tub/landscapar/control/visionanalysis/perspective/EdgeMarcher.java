package de.welmetec.tub.landscapar.control.visionanalysis.perspective;

import de.welmetec.tub.landscapar.control.Corner;
import de.welmetec.tub.landscapar.model.Point;

import java.util.ArrayList;
import java.util.List;

import yang.graphics.model.FloatColor;

/**
 * This class detects a rectangle in an image.
 * It is based on a pull back step and marches along the edge of the rectangle.
 */
public class EdgeMarcher extends PerspectiveFinder {

    /**
     * Median radius in texture coords.
     */
    public static final float MEDIANRADIUS = 0.02f;

    /**
     * Step size in texture coordinates.
     */
    public static final float STEPSIZE = 0.01f;

    /**
     * A given threshold that determines a corner as the lines have
     * "bent".
     */
    public static final float CORNER_ANGLE_THRESHOLD = 0.4f;

    /**
     * The accuracy determining number for the sampling of the line
     * alongside the edge.
     */
    public static final float ANGLE_STEP = 0.04f;

    /**
     * The distance of the sampling points on the edge. Regulates the
     * granularity of the edge behavior.
     */
    public static final float ANGLE_RADIUS = 0.035f;

    public static final float WHITE_RATIO = 0.2f;


    public boolean mDebug = false;

    /**
     * The corners of the rectangle found the latest processing.
     */
    public ArrayList<Corner> mCorners;

    /**
     * The lines found during the edge marching.
     */
    public StraightLine[] mStraightLines;

    /**
     * The first point of the march, kept outside the point pool.
     */
    private LineSamplePoint mFirstPoint;

    /**
     * Current position on the rectangle edge.
     */
    private float mPosX;
    private float mPosY;

    /**
     * Current view angle.
     */
    private float mAngle;

    /**
     * The line index currently active.
     */
    public int mCurLineIndex;

    /**
     * Number of "lines"/corners found.
     */
    public int mFoundLines;

    /**
     * A threshold to make sure a line is stable.
     */
    public int mLastFound;

    /**
     * Current pool position.
     */
    public int mLinePointPoolPos;

    /**
     * Used to debug how many points have been sampled.
     */
    public int mSampleCount;

    /**
     * A pool of line sample points.
     */
    public LineSamplePoint[] mLinePointPool;

    /**
     * A special mode which detects if no edge but an area
     * is hit.
     */
    private boolean mNoSampling = false;
    {
        // The instance initializer runs before the constructor body, which then fills the array.
        // 1024 slots exceed the 700 march steps, and the pool position resets every frame, so no
        // pooled point is reused within one frame.
        mLinePointPool = new LineSamplePoint[1024];
    }


    /**
     * Creates a new EdgeMarcher instance.
     */
    public EdgeMarcher() {
        super();

        mFirstPoint = new LineSamplePoint();

        // Slot 0 holds the approach run before the first corner. Slots 1 to 4 are the four sides.
        mStraightLines = new StraightLine[5];
        mCorners = new ArrayList<Corner>(4);

        for (int i = 0; i < mStraightLines.length; ++i) {
            mStraightLines[i] = new StraightLine();
        }
        // The same four Corner objects are reused every frame, and getCorners hands out this same
        // list.
        for (int i = 0; i < 4; ++i) {
            mCorners.add(new Corner());
        }
        for (int i = 0; i < mLinePointPool.length; ++i) {
            mLinePointPool[i] = new LineSamplePoint();
        }
    }


    /**
     * Creates a new EdgeMarcher instance.
     * @param ratio The image's ratio.
     */
    public EdgeMarcher(float ratio) {
        this();
        mRatio = ratio;
    }


    /**
     * Tries to retrieve the next point on the edge.
     */
    private Point getNextPoint(float angleStep) {
        // Sweeps from -pi/10 up to pi relative to heading mAngle, sampling at radius ANGLE_RADIUS.
        // After a dark sample, two bright samples in a row are needed. found starts at 2, so a
        // bright first sample is accepted at once. Returns null at the image corner, when no
        // sample passes, or after a fifth corner.
        final float maxScanRadius = ANGLE_RADIUS;
        float angle = -3.1415927f / 10;
        boolean firstStep = true;

        int found = 2;

        while (angle < 3.1415927f ) {

            float scanPointX = mPosX + ((float) Math.cos(angle + mAngle) * maxScanRadius);
            float scanPointY = mPosY + ((float) Math.sin(angle + mAngle) * maxScanRadius);
            boolean startedWithNoEdge;

            // Positions are tested against plus or minus mPicture.mRatio horizontally and plus or
            // minus 1 vertically. Samples within 2% of an edge count as dark.
            if (Math.abs(scanPointX) >= mPicture.mRatio * 0.98f ||
                    Math.abs(scanPointY) >= 0.98f) {
                if (Math.abs(scanPointX) >= mPicture.mRatio * 0.999f &&
                        Math.abs(scanPointY) >= 0.999f) {
                    // hit the very corner of the image
                    return null;

                } else {
                    found = 0;
                    // startedWithNoEdge is true only when the sweep's first sample switches border
                    // mode on or off, and it then counts as a corner cue.
                    if (firstStep) {
                        startedWithNoEdge = !mNoSampling;
                        mNoSampling = true;
                    } else {
                        startedWithNoEdge = false;
                    }
                }
            } else {


                if (mPicture.getIntensityF(scanPointX, scanPointY) > mThresholdIntensity) {
                    ++found;
                } else {
                    found = 0;
                }

                if (firstStep) {
                    startedWithNoEdge = mNoSampling;
                    mNoSampling = false;
                } else {
                    startedWithNoEdge = false;
                }
            }

            ++mSampleCount;
            if (found >= 2) {
                mPosX = mPosX + ((float) Math.cos(mAngle + angle  - angleStep*2) * maxScanRadius);
                mPosY = mPosY + ((float) Math.sin(mAngle + angle - angleStep*2) * maxScanRadius);


                // found an edge again...
                // check if we have to change the corner
                if ((angle > CORNER_ANGLE_THRESHOLD || startedWithNoEdge) && mLastFound > 1) {
                    // end with the current line and start the next one
                    mStraightLines[mCurLineIndex].removeLast();
                    // Reached on a turn above CORNER_ANGLE_THRESHOLD (0.4 rad) or a border-mode
                    // switch, but only once the current line has more than one stable step.
                    ++mCurLineIndex;

                    // found the new corners already?
                    ++mFoundLines;
                    // Returning here means index 5 never indexes mStraightLines. It also ends the
                    // march, and this is the only way a frame gets accepted.
                    if (mCurLineIndex > 4) {
                        // ah, no, can't be...
                        return null;
                    }

                    mLastFound = 0;
                } else if (!mNoSampling) {
                    // Only grows outside border mode, so border samples never make a line stable.
                    ++mLastFound;
                }
                // The heading turns by the accepted sweep angle, so the next sweep follows the
                // edge direction.
                mAngle += angle;

                // remember pos
                mPosX = scanPointX;
                mPosY = scanPointY;

                // now get a point to add
                LineSamplePoint curPoint = (LineSamplePoint) mLinePointPool[mLinePointPoolPos++]
                        .set(mPosX, mPosY);
                // Wraps to the start. Across frames, pooled points are overwritten through set.
                if (mLinePointPoolPos >= mLinePointPool.length)
                    mLinePointPoolPos = 0;

                // (re)add the point if not in NO_SAMPLING mode
                if (mLastFound >= 0 && !mNoSampling) {
                    addDebugPoint(scanPointX, scanPointY);

                    // add it to the current line
                    mStraightLines[mCurLineIndex].addPoint(curPoint);

                }
                return curPoint;
            }

            angle += angleStep;
            firstStep = false;
        }

        return null;
    }

    /**
     * Derived evaluation function.
     */
    @Override
    protected void derivedEvaluate() {

        // reset pool position
        mLinePointPoolPos = 0;
        mCurLineIndex = 0;
        for (int i = 0; i < mStraightLines.length; ++i) {
            mStraightLines[i].clear();
        }
        // Starts at -1 so the corner that ends the approach run is not counted.
        mFoundLines = -1;
        mLastFound = 0;
        mSampleCount = 0;

        mDebugPointColor = FloatColor.RED;
        mDebugPointRadius = .03f;
        clearDebugPoints();
        defaultThreshold();

        mPosX = mCenterX;
        mPosY = mCenterY;
        mAngle = 0;

        float medianRadius = 0.01f;
        setMedianRadius(medianRadius);

        /* implements a "pull back" approach to get closer to the object
         * at the center of the screen */
        float shortestRadius = trackDistance(mPosX, mPosY, medianRadius, mAngle, 0.2f);

        if (mDebug) {
            System.out.println(shortestRadius);
        }

        // Moves along +x toward the edge. For example, shortestRadius 0.3 with medianRadius 0.01
        // moves by 0.285.
        mPosX += shortestRadius - 0.5f * medianRadius - medianRadius;
        addDebugPoint(mPosX, mPosY);

        // mFirstPoint lives outside the pool, so wrapping never overwrites it.
        mFirstPoint.set(mPosX, mPosY);

        // add the line
        mStraightLines[0].addPoint(mFirstPoint);

        addDebugPoint(mPosX, mPosY);

        // restore the median radius
        medianRadius = 0.01f;
        setMedianRadius(medianRadius);

        final int maxSampleSteps = 700;
        // enters the marching along the edges based on the point determined by the tracking part
        // calculates all the lines
        // start marching
        int steps = 0;
        while (steps < maxSampleSteps) {
            if ( getNextPoint( ANGLE_STEP ) != null ) {
                ++steps;
            } else {
                // failed to retrieve a point, stop
                break;
            }
        }
        mSamplePointCount = steps;

        // is this a good* frame?
        // * doesn't mean it's a good frame in general,
        // * but it's just good enough for us, it seems...
        mDroppedFrame = mCurLineIndex != 5 || steps <= 16;

        // compute the line functions
        for (int i = 1; i <= 4; ++i) {
            // Lines are computed even for frames already dropped.
            mStraightLines[i].computeLine();
        }

        // A frame counts only if the march reached index 5 and took more than 16 steps.
        if (!mDroppedFrame) {

            // obtain the corners
            for (int i = 1; i <= 4; ++i) {
                float cutFactor;
                // compute corner i.
                cutFactor = mStraightLines[i].getCutFactor(mStraightLines[(i % 4) + 1]);
                // Corner i is where side i cuts the next side, with side 4 wrapping to side 1.
                // Float.MAX_VALUE drops the frame. Corners written before that point keep their
                // new values, and the rest keep the previous frame's values.
                if (cutFactor == Float.MAX_VALUE) {
                    mDroppedFrame = true;
                    return;
                } else {
                    //put them into the corner list
                    mCorners.get(i - 1)
                            .set(mStraightLines[i].getEndX(cutFactor),
                                 mStraightLines[i].getEndY(cutFactor));
                }
            }
        }
    }


    /**
     * Return the corners found in the last frame.
     * @return The list of corners.
     */
    @Override
    public List<Corner> getCorners() {
        return mCorners;
    }

}
