// Stand-in for the yang engine (served by no registry): how effect particles are spawned.
package yang.graphics.particles;

public class EffectParticleProperties {
	public float mMinSize, mMaxSize, mMinSpeed, mMaxSpeed, mMinLifeTime, mMaxLifeTime;
	public float[] mVelocityDirection = { 0, -1, 0 };
	public boolean mRandomDirection;

	public EffectParticleProperties(float minSize, float maxSize, float minSpeed, float maxSpeed, float minLifeTime, float maxLifeTime) {
		mMinSize = minSize;
		mMaxSize = maxSize;
		mMinSpeed = minSpeed;
		mMaxSpeed = maxSpeed;
		mMinLifeTime = minLifeTime;
		mMaxLifeTime = maxLifeTime;
	}

	public void setVelocityDirection(float x, float y, float z, boolean random) {
		mVelocityDirection = new float[] { x, y, z };
		mRandomDirection = random;
	}
}
