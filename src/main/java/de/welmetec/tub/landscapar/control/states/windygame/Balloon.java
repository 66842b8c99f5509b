/*
 * Moves a sphere under a constant force with damped velocity. Callers set the horizontal force
 * with setForce and then call step once per frame. Each step updates velocity, then position, then
 * scales the stored velocity by the friction factor.
 */
package de.welmetec.tub.landscapar.control.states.windygame;

public class Balloon{

    public float mMass;
    public float mPosX,mPosY,mPosZ;
    public float mVelX,mVelY,mVelZ,mFriction;
    private float mResultForceX,mResultForceY,mResultForceZ;
    public float mConstForceX,mConstForceY,mConstForceZ;
    public float mRadius;

    public Balloon(float x,float y, float z, float radius){
        mMass = 1.0f;
        mRadius = radius;
        mFriction = 0.94f;

        setPosition(x,y,z);

    }

    public void step(float timeStep){
        float fx,fy,fz;

        fx = mConstForceX;
        fy = mConstForceY;
        fz = mConstForceZ;

        mResultForceX = fx;
        mResultForceY = fy;
        mResultForceZ = fz;

        // Velocity is updated before position, so the move uses the new velocity. With force 1,
        // mass 1, timeStep 0.1 and zero velocity, the new velocity is 0.1 and the position moves
        // 0.01. The stored velocity becomes 0.094.
        float newVelX = mVelX + fx/mMass * timeStep;
        float newVelY = mVelY + fy/mMass * timeStep;
        float newVelZ = mVelZ + fz/mMass * timeStep;

        mPosX += newVelX * timeStep;
        mPosY += newVelY * timeStep;
        mPosZ += newVelZ * timeStep;

        // friction damps the velocity after each step
        mVelX = newVelX * mFriction;
        mVelY = newVelY * mFriction;
        mVelZ = newVelZ * mFriction;
    }

    public void setPosition(float x,float y,float z){
        mPosX = x;
        mPosY = y;
        mPosZ = z;
    }

    /**
     * Only X and Z are assigned. The vertical force keeps whatever mConstForceY last held, which
     * is zero unless set directly.
     */
    public void setForce(float x,float z){
        mConstForceX = x;
        mConstForceZ = z;
    }

}
