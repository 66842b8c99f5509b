// Stand-in for the yang engine (served by no registry): a particle system; particles are
// positions and velocities, nothing is drawn.
package yang.graphics.defaults.particles;

import java.util.ArrayList;
import java.util.List;

import yang.graphics.defaults.Default3DGraphics;

public class DefaultParticles3D {
	public int mMaxParticles;
	/** x, y, z, vx, vy, vz each. */
	public List<float[]> mParticles = new ArrayList<float[]>();

	public void init(Default3DGraphics graphics, int maxParticles) {
		mMaxParticles = maxParticles;
	}
}
