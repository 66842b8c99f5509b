/*
 * Holds a bar's x extent, center y and two zero-filled sample arrays sized by the constructor's
 * count.
 */
package de.welmetec.tub.landscapar.model;

public class Bar {
	public float	mLeftX;
	public float	mRightX;
	public float	mCenterY;
	public float[]	mUppers;
	public float[]	mDowners;
	public int		mNoSamples;
	
	public Bar(int pNoSamples) {
		mNoSamples = pNoSamples;
		mUppers = new float[pNoSamples];
		mDowners = new float[pNoSamples];
	}
}
