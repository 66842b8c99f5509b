/*
 * Adds a bobbing red balloon to the landscape scene. The constructor precomputes a radius profile,
 * landscapeCreated turns it into a pipe mesh batch, and drawGameObjects draws that batch with the
 * landscape shadow shader only once the batch exists and homography is active.
 */
package de.welmetec.tub.landscapar.control.states;

import de.welmetec.tub.landscapar.graphics.StandardTextures;
import de.welmetec.tub.landscapar.graphics.landscape.programs.LandscapeShadowProgram;

import yang.graphics.buffers.DrawBatch;
import yang.graphics.defaults.meshcreators.grids.GridPipeCreator;

/** State used to test landscape geometry */
public class DemoState extends LandscapeCreatorState{
	
	protected DrawBatch mSphereBatch = null;
	protected GridPipeCreator mPipeCreator;
	public float[][] mBalloonFunc;
	
	public DemoState(){
		mSimpleMode = true;
		
		mBalloonFunc = new float[1][32];
		// Profile of 32 radii: t = i/31 is remapped to x = 2t²-1 in [-1,1], and the radius is
		// sqrt(1-x²). For example, i=0 gives x=-1 and radius 0, while i=22 gives t≈0.71, x≈0.007
		// and radius≈1.
		for(int i=0; i<32; i++){
			float x = (float)i / 31;
			x = x*x*2-1;
			mBalloonFunc[0][i] = (float)Math.sqrt(1-x*x);
		}
	}
	
	@Override
	protected void landscapeCreated(){
		mPipeCreator = new GridPipeCreator(mGraphics3D);
		mPipeCreator.mSwapXY = true;
		mPipeCreator.beginBatch(16, 16, .75f, 1.9f, .75f);
		mPipeCreator.putPositions(mBalloonFunc, true);
		mPipeCreator.putGridColor(new float[]{1,0,0,1});
		mSphereBatch = mPipeCreator.finishBatch();
	}
	
	@Override
	protected void drawGameObjects(boolean shadow){
		// The batch stays null until landscapeCreated runs, so nothing is drawn before the
		// landscape exists.
		if(mSphereBatch == null) return;
		if(!mHomographyActive) return;
		LandscapeShadowProgram sp = StandardTextures.SHADOW_PROGRAM;
		mGraphics3D.setShaderProgram(sp);
		mGraphics.bindTexture(null);
		mLandscape.mShadowHelper.mMinLight = 0.4f;
		mLandscape.mShadowHelper.mAddLight = 0.2f;
		mLandscape.mShadowHelper.setShadowShaderProperties(sp);
		
		resetGlobalTransform();
		// The height oscillates between 0.2 and 1.4 (0.8 ± 0.6), at angular rate 1.5 per unit of
		// mStateTimer.
		mGraphics3D.mWorldTransform.translate(0, (float)Math.sin(mStateTimer*1.5)*0.6f+0.8f, 0);
		mGraphics3D.mWorldTransform.scale(.2f);
		mSphereBatch.draw();
		
	}
}
