/*
 * Models a line through the first and last of the collected sample points, stored in a fixed array
 * of 1024. computeLine sets the location to the first point and the direction to the last point
 * minus the first, so getEndX() and getEndY() return the last point. getCutFactor intersects this
 * line with another one.
 */
package de.welmetec.tub.landscapar.control.visionanalysis.perspective;

public class StraightLine {
    public float mDirX;
    public float mDirY;
    public float mLocX;
    public float mLocY;

    public LineSamplePoint[] mSamplePoints = new LineSamplePoint[1024];
    public int mPointCount = 0;

    public void addPoint(LineSamplePoint lsp) {
        mSamplePoints[mPointCount++] = lsp;
    }

    public void clear() {
        mPointCount = 0;
    }

    public void computeLine() {
        // With no points, the previous line is kept.
        if (mPointCount > 0) {
            mLocX = mSamplePoints[0].mPosX;
            mLocY = mSamplePoints[0].mPosY;
            mDirX = mSamplePoints[mPointCount - 1].mPosX - mLocX;
            mDirY = mSamplePoints[mPointCount - 1].mPosY - mLocY;
        }
    }


    public float getEndX(float length) {
        return mLocX + (length * mDirX);
    }

    public float getEndX() {
        return getEndX(1.0f);
    }

    public float getEndY(float length) {
        return mLocY + (length * mDirY);
    }

    public float getEndY() {
        return getEndY(1.0f);
    }

    public void removeLast() {
        if (mPointCount > 0) {
            mPointCount--;
        }
    }

    /**
     * Returns t such that loc + t·dir lies on the source line, or Float.MAX_VALUE for parallel
     * lines. For example, this line at (0,0) with direction (1,0) and a source at (0.5,-1) with
     * direction (0,2) give t = 0.5, the point (0.5, 0).
     */
    public float getCutFactor(StraightLine source) {
        float ox = source.mLocX;
        float mx = mLocX;
        float oy = source.mLocY;
        float my = mLocY;
        float memx = mDirX;
        float memy = mDirY;
        float dx = mDirX - (source.mDirX * (mDirY / source.mDirY));
        if (dx == 0) {
            return Float.MAX_VALUE;
        }
        float endX = source.getEndX();
        float endY = source.getEndY();

        dx = (endY - oy) * (mx + memx - mx) - (endX - ox) * (my + memy - my);

        if (dx == 0) {
            return Float.MAX_VALUE;
        }
        return ((endX - ox) * (my - oy) - (endY - oy) * (mx - ox)) / dx;
    }
}
