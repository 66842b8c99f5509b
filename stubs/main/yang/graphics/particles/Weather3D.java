// Stand-in for the yang engine (served by no registry): weather particles in a box, moved by
// their velocity and the wind. Nothing is drawn.
package yang.graphics.particles;

import java.util.Random;

import yang.graphics.defaults.particles.DefaultParticles3D;

public class Weather3D<P extends DefaultParticles3D> {
	public P mParticles;
	public EffectParticleProperties mProperties;
	public Boundaries3D mBoundaries = new Boundaries3D();
	public boolean mUseWind;
	public float mWindFriction = 1;
	public float[] mWind = new float[3];
	private final Random mRandom = new Random();

	public Weather3D<P> init(P particles, EffectParticleProperties properties) {
		mParticles = particles;
		mProperties = properties;
		return this;
	}

	public void setWind(float x, float y, float z) {
		mWind = new float[] { x, y, z };
	}

	/** Adds count particles at random places in the box, no more than the system holds. */
	public void createRandomParticles(int count) {
		Boundaries3D b = mBoundaries;
		float[] d = mProperties.mVelocityDirection;
		for (int i = 0; i < count && mParticles.mParticles.size() < mParticles.mMaxParticles; i++) {
			float speed = mProperties.mMinSpeed + mRandom.nextFloat() * (mProperties.mMaxSpeed - mProperties.mMinSpeed);
			mParticles.mParticles.add(new float[] { random(b.mMinX, b.mMaxX), random(b.mMinY, b.mMaxY), random(b.mMinZ, b.mMaxZ),
					d[0] * speed, d[1] * speed, d[2] * speed });
		}
	}

	private float random(float min, float max) {
		return min + mRandom.nextFloat() * (max - min);
	}

	public int getParticleCount() {
		return mParticles.mParticles.size();
	}

	public void clear() {
		mParticles.mParticles.clear();
	}

	/** Moves every particle one step; one leaving the box at the bottom comes back at the top. */
	public void draw() {
		Boundaries3D b = mBoundaries;
		for (float[] p : mParticles.mParticles) {
			for (int i = 0; i < 3; i++) {
				if (mUseWind)
					p[3 + i] = p[3 + i] * mWindFriction + mWind[i] * (1 - mWindFriction);
				p[i] += p[3 + i] * 0.01f;
			}
			if (p[1] < b.mMinY)
				p[1] = b.mMaxY;
		}
	}
}
