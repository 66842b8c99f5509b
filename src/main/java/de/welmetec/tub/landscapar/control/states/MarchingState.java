/*
 * Runs edge-based paper tracking on camera preview frames and draws its debug output.
 * initializationFinished creates the EdgeMarcher and PerspectiveTracker; preview updates call
 * evaluate on the marcher, onStep advances the tracker, derivedDraw overlays lines, sample points
 * and corners, and a touch restarts tracking at the touched point. The marcher object itself is
 * the lock shared by preview evaluation and debug drawing, so drawing never reads lines while
 * evaluate is changing them.
 */
package de.welmetec.tub.landscapar.control.states;

import de.welmetec.tub.abstractcamera.picture.AbstractPicture;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.EdgeMarcher;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveFinder;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveTracker;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.StraightLine;
import de.welmetec.tub.landscapar.graphics.StandardTextures;

import yang.events.eventtypes.YangPointerEvent;
import yang.graphics.model.FloatColor;

/** 
 * Camera state that evaluates the preview with an EdgeMarcher
 * and draws edge detection debug information
 */
public class MarchingState extends CameraState {
	/**
	 * One color per corner. Indexes above 3 must wrap, as drawEdgeDebug does with %4.
	 */
	public static final FloatColor COLORS[] = new FloatColor[]{
		FloatColor.RED, FloatColor.GREEN, FloatColor.BLUE, FloatColor.YELLOW};
	public static boolean DRAWALLPOINTS = true;
	
	/** Amount of visible perimeter */
	public float mPeriRatio = 0;
	public int mFrameCount = 0;
	
	/** Draw Debugging Information */
	protected boolean mDrawEdgeDebug = true;
	/** Do Calculation / Projection of corners at all */
	public boolean mHomographyActive = true;
	
	/** Edge Detector to use */
	protected EdgeMarcher mPerspectiveFinder;
	
	/** Transforms finder data into camera calculations */
	public PerspectiveTracker mTracker;
	
	public MarchingState(){
		
	}
	
	@Override
	protected void derivedCameraPreviewUpdate(final AbstractPicture picture){
		// Frames are skipped before initialization and while the tracker is in top view mode.
		if(mPerspectiveFinder == null) return;
		if(mTracker == null || mTracker.mTopViewMode) return;
		
		synchronized (mPerspectiveFinder) {
			mPerspectiveFinder.evaluate(picture, mTracker.mCurCenterX, mTracker.mCurCenterY);
		
			//Check Visible perimeter
			float peri = mTracker.mHomography.getPaperRatio()*2+2;
			mPeriRatio = mTracker.mPerspectiveFinder.mSamplePointCount * 0.035f / peri;
		}
	}
	
	@Override
	public void initializationFinished() {
		mPerspectiveFinder = new EdgeMarcher();
		mTracker = new PerspectiveTracker(mPerspectiveFinder, mGraphics3D, mStateSystem);
	}
	
	@Override
	public void surfaceSizeChanged(int width, int height) {
		//Since mRatioX is now available; now calculate with it
		mTracker.setRatio(mGraphics.mRatioX);
	}
	
	public PerspectiveFinder getPerspectiveFinder(){
		return mPerspectiveFinder;
	}
	
	protected void drawEdgeDebug(){
		/* 2D layer: Draw edge detection data */
		mGraphics.bindTexture(null);

		
		// draw found lines
		for(int il=1; il<=mPerspectiveFinder.mFoundLines; il++){
			mGraphics2D.setColor(COLORS[(il-1)%4]);
			
			StraightLine line = mPerspectiveFinder.mStraightLines[il];
			for(int ip=0; ip<line.mPointCount; ip++){
				float pSize = 0.02f;
				mGraphics2D.drawRectCentered(
						line.mSamplePoints[ip].mPosX, 
						line.mSamplePoints[ip].mPosY, 
						pSize);
			}
			mGraphics2D.drawLine(
					line.mLocX, 
					line.mLocY, 
					line.getEndX(), 
					line.getEndY(), 
					.012f
					);
		}

		// Indexes COLORS without wrapping, pairing its four colors with the smoothed corners in
		// order.
		for(int il=0; il<mTracker.mSmoothCorners.size(); il++){
			mGraphics2D.setColor(COLORS[il]);
			mGraphics2D.drawRectCentered(
					mTracker.mSmoothCorners.get(il).mPosX, 
					mTracker.mSmoothCorners.get(il).mPosY, 
					.04f);
		}
		
		
		
		if(!mPerspectiveFinder.mDroppedFrame){
			//draw own smooth position
			mGraphics.bindTexture(StandardTextures.CIRCLE);
			mGraphics2D.setColor(.2f, .2f, .2f);
			mGraphics2D.drawRectCentered(
					mTracker.mCurCenterX, 
					mTracker.mCurCenterY,
					.02f);
			mGraphics2D.setColor(1, 1, 1);
		}
		// draw own position
		mGraphics.bindTexture(StandardTextures.CIRCLE);
		mGraphics2D.setColor(.2f, .2f, .2f);
		mGraphics2D.drawRectCentered(
				mTracker.mCurCenterX, 
				mTracker.mCurCenterY,
				.02f);
	
		
	}

	@Override
	protected void onStep(float stepTime){
		super.onStep(stepTime);
		
		// Advances tracking once per logic step, independent of whether a preview frame arrived.
		mTracker.step();
	}
	
	@Override
	protected void derivedDraw(){
		// Counts drawn frames. The overlay waits until more than 10 have passed, then draws under
		// the marcher lock so a concurrent evaluate cannot change lines mid-draw.
		mFrameCount++;

		mGraphics2D.activate();
		mGraphics2D.setColorFactor(1, 1, 1);


		mGraphics2D.switchGameCoordinates(false);
			if(mHomographyActive && mFrameCount > 10){
				synchronized (mPerspectiveFinder) {
					//***EDGE MARCHING DRAW DEBUG***
					if(mDrawEdgeDebug){
						drawEdgeDebug();
					}
				
				}
			}
	}

	@Override
	public void pointerDown(float x, float y, YangPointerEvent event){
		mTracker.restart(x, y, true);
	}
	
}
