// Stand-in for the yang engine (served by no registry): how effect particles are spawned.
package yang.graphics.particles;

public class EffectParticleProperties {
	public float mMinSpeed, mMaxSpeed;
	public float[] mVelocityDirection = { 0, -1, 0 };

	public EffectParticleProperties(float minSize, float maxSize, float minSpeed, float maxSpeed, float minLifeTime, float maxLifeTime) {
		mMinSpeed = minSpeed;
		mMaxSpeed = maxSpeed;
	}

	public void setVelocityDirection(float x, float y, float z, boolean random) {
		mVelocityDirection = new float[] { x, y, z };
	}
}
