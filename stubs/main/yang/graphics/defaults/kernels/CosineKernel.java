// Stand-in for the yang engine (served by no registry): a cosine-shaped kernel.
package yang.graphics.defaults.kernels;

import yang.graphics.interfaces.KernelFunction;

public class CosineKernel extends KernelFunction {
	@Override
	protected float computeWeight(float distance) {
		return distance > 1 ? 0 : (float) (Math.cos(distance * Math.PI) + 1) / 2;
	}
}
