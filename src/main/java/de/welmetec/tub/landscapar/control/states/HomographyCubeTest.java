/*
 * Draws on top of MarchingState's edge debug output. When the tracker reports a valid frame and a
 * refreshed camera pose, it renders a half-transparent cube at the origin and a smaller cube per
 * tracked paper corner, and prints the camera position and look-at point as text. It can also mark
 * where each corner projects on screen. Corner colors come from MarchingState.COLORS.
 */
package de.welmetec.tub.landscapar.control.states;

import de.welmetec.tub.landscapar.control.HomographyCaller;
import de.welmetec.tub.landscapar.graphics.StandardTextures;

/**
 * Simple demo for 3D Graphics system
 * Draws cubes at the tracked paper corners and the camera data
 * 
 */
public class HomographyCubeTest extends MarchingState {
	
	public boolean mDrawHomographyProjection = true;
	
	public HomographyCubeTest(){
	}

	@Override
	protected void initGraphics() {
		// The pose needs the camera parameters, which follow the preview ratio.
		mTracker.mHomography.setRatio(mCamera.getPreviewRatio());
	}
	
	@Override
	protected void derivedDraw(){
		super.derivedDraw();
		HomographyCaller homog = mTracker.mHomography;

		mGraphics3D.activate();
		mGraphics.switchZBuffer(true);
		mGraphics.switchCulling(true);
		
		if(mTracker.isFrameOK() && mTracker.refreshCamera()){

			/* 3D drawing */
			mGraphics.bindTexture(StandardTextures.CUBE);
			mGraphics3D.setWhite();
			mGraphics3D.setColor(1, 1, 1, .5f);
			mGraphics3D.drawCubeCentered(0, 1, 0, 1);
			
			// draw corner points
			int ic = 0;
			// COLORS holds four entries, so this loop needs at most four world points. A point's
			// second coordinate becomes negative Z in the 3D scene.
			for(double[] point : homog.mPointsWorld){
				mGraphics3D.setColor(COLORS[ic].getRed(), COLORS[ic].getGreen(), COLORS[ic].getBlue(), .5f);
				mGraphics3D.drawCubeCentered((float)point[0], 1.25f, (float)-point[1], .5f);
				ic++;
			}
			
			// Turning the depth test off lets the 2D text and markers overlay the 3D cubes.
			mGraphics.switchZBuffer(false);
			mGraphics2D.activate();
			mGraphics2D.drawStringLegacy(0, .8f, 0.1f, 0, 0, 0, "x="+(float)homog.mCamXYZ[0]+" " +
					"y="+(float)homog.mCamXYZ[1]+" " +
					"z="+(float)homog.mCamXYZ[2]);
			mGraphics2D.drawStringLegacy(0, .65f, 0.1f, 0, 0, 0, "lX="+(float)homog.mLookAt[0] +"; "+
					"lY="+(float)homog.mLookAt[1] +"; "+
					"lZ="+(float)homog.mLookAt[2]);
			
			if(mDrawHomographyProjection){
				double[][] projections = homog.getProjections();
				mGraphics.bindTexture(null);
				mGraphics2D.setWhite();
				for(int icorner=0; icorner<4; icorner++){
					mGraphics2D.setColor(COLORS[icorner]);
					// Pixel projections are divided by the resolution to get 0..1, then stretched
					// to -mRatioX..mRatioX. Y is negated because image rows grow downward. For
					// example, a corner at RES_X/2 lands at x=0, and one at row 0 lands at y=+1.
					float projX = (float)projections[icorner][0] / HomographyCaller.RES_X;
					projX = (projX-0.5f)*2f*mGraphics.mRatioX;
					float projY = (float)projections[icorner][1] / HomographyCaller.RES_Y;
					projY = -(projY-0.5f)*2f;
					mGraphics2D.drawRectCentered(projX, projY, 0.05f);
				}
			}
		}
	}
	
}
