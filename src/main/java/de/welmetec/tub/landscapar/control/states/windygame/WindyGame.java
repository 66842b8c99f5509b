/*
 * Runs a balloon-blowing demo. Each step turns the microphone level into a forward push, rotates
 * it into world X and Z by the camera's look direction, and then applies it to every balloon and
 * steps them. Drawing places a sphere, scaled by the balloon radius, at each balloon's position
 * using the shadow shader. Balloons fill a fixed array from index 0, with mBalloonCount counting
 * the slots in use.
 */
package de.welmetec.tub.landscapar.control.states.windygame;

import de.welmetec.tub.landscapar.control.states.DemoState;
import de.welmetec.tub.landscapar.graphics.StandardTextures;
import de.welmetec.tub.landscapar.graphics.landscape.programs.LandscapeShadowProgram;

import yang.events.eventtypes.YangPointerEvent;
import yang.math.Geometry;

public class WindyGame extends DemoState{

    public static final float BALLOON_START_HEIGHT = 0.2f;
    public static final float BALLOON_DEFAULT_RADIUS = 0.13f;

    public Balloon[] mBalloons;
    public int mBalloonCount;

    public float mBlowingX;
    public float mBlowingZ;

    public WindyGame(){
        super();

        // Capacity is fixed at 16, and addBalloon writes past the array for the 17th balloon.
        mBalloons = new Balloon[16];
        mBalloonCount = 0;
        mBlowingX = 0;
        mBlowingZ = 0;

        addBalloon(new Balloon(0,BALLOON_START_HEIGHT,0,BALLOON_DEFAULT_RADIUS));

    }

    public void addBalloon(Balloon b){
        mBalloons[mBalloonCount++] = b;
    }

    public void drawGameObjects(boolean shadows) {

        // Nothing is drawn until a sphere batch exists and the homography is active.
        if (mSphereBatch != null && mHomographyActive) {

            for (int i = 0; i < mBalloonCount; i++) {
                Balloon b = mBalloons[i];

                mGraphics3D.setShaderProgram(StandardTextures.SHADOW_PROGRAM);
                mGraphics.bindTexture(null);
                mLandscape.mShadowHelper.mMinLight = 0.4f;
                mLandscape.mShadowHelper.mAddLight = 0.2f;
                mLandscape.mShadowHelper.setShadowShaderProperties(StandardTextures.SHADOW_PROGRAM);
                StandardTextures.SHADOW_PROGRAM.setBackLight(0.5f + 0.3f);

                LandscapeShadowProgram program = StandardTextures.SHADOW_PROGRAM;

                program.setCamera(mTracker.getCamera());

                resetGlobalTransform();
                mGraphics3D.mWorldTransform.translate(b.mPosX, b.mPosY, b.mPosZ);
                mGraphics3D.mWorldTransform.scale(b.mRadius);

                mSphereBatch.draw();
            }

        }
    }

    protected void onStep(float stepTime){
        super.onStep(stepTime);

        if (isLandscapeCreated()) {
            // A microphone level of 0.001 or less gives no push, and 0.01 gives 0.45.
            mBlowingZ = mStateSystem.mMicrophoneLevel * 50f - 0.05f;
        }

        // Clamps negative values to zero. Before the landscape exists, the previous value is kept.
        if(mBlowingZ <= 0){
            mBlowingZ = 0;
        }

        float forceX = 0;
        float forceZ = 0;

        if(mBlowingX != 0 || mBlowingZ != 0){

            float[] front = mTracker.getCamera().getLookDirectionSwallow();

            float len = (float)Geometry.getDistance(front);
            // Holds the reciprocal length, so that frontX and frontZ are scaled by the length of
            // front.
            len = 1/len;

            float frontX = front[0];
            float frontZ = front[2];

            frontX *= len;
            frontZ *= len;

            float blowFront = mBlowingZ;
            float blowSide = mBlowingX;

            // The forward push follows (frontX, frontZ) and the side push follows the
            // perpendicular (frontZ, -frontX). With front (0,0,1), blowFront 0.45 and no side
            // push, the force is (0, 0.45).
            float vX = frontX*blowFront + frontZ*blowSide;
            float vZ = frontZ*blowFront - frontX*blowSide;

            forceX = vX;
            forceZ = vZ;

        }

        // With no blowing the force is zero, so the balloons coast while friction decays their
        // velocity.
        for(int i=0;i<mBalloonCount;i++){
            Balloon b = mBalloons[i];
            b.setForce(forceX,forceZ);
            b.step(stepTime);
        }
    }

    public void pointerDown(float x, float y, YangPointerEvent e) {
        super.pointerDown(x, y, e);
    }

    @Override
    public void pointerUp(float x,float y, YangPointerEvent e){
        super.pointerUp(x, y, e);
    }
}
