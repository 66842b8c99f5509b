/*
 * Mutable 2D position with a chainable setter, a copying setter and Euclidean distance.
 */
package de.welmetec.tub.landscapar.model;

/*
 * A 2D point.
 */
public class Point {
	public float mPosX;
	public float mPosY;
	
	public Point() {
		set(0,0);
	}
	
	public Point(float pX, float pY) {
		set(pX,pY);
	}

	public Point set(float pX, float pY) {
		mPosX = pX;
		mPosY = pY;
		return this;
	}

	public void set(Point pPoint) {
		mPosX = pPoint.mPosX;
		mPosY = pPoint.mPosY;
	}
	
	@Override
	public String toString() {
		return "x=" + mPosX + ", y=" + mPosY;
	}

	/**
	 * Straight-line distance between the two points, so (0,0) to (3,4) gives 5.
	 */
	public float getDistance(Point pPoint) {
		return (float)Math.sqrt((pPoint.mPosX - mPosX) * (pPoint.mPosX - mPosX) + (pPoint.mPosY - mPosY)
				* (pPoint.mPosY - mPosY));
	}
}
