// Stand-in for the yang engine (served by no registry): a square filter kernel.
package yang.graphics.interfaces;

public abstract class KernelFunction {
	public int mRadius;
	/** mWeights[dy + mRadius][dx + mRadius], summing to 1. */
	public float[][] mWeights;

	/** Fills the weights from computeWeight over the distance from the centre divided by the radius. */
	public KernelFunction init(int radius) {
		mRadius = radius;
		int size = 2 * radius + 1;
		mWeights = new float[size][size];
		float sum = 0;
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				float d = radius == 0 ? 0 : (float) Math.sqrt((x - radius) * (x - radius) + (y - radius) * (y - radius)) / radius;
				sum += mWeights[y][x] = computeWeight(d);
			}
		for (float[] row : mWeights)
			for (int x = 0; x < size; x++)
				row[x] /= sum;
		return this;
	}

	/** The weight at a normalised distance; 1 is the radius. */
	protected abstract float computeWeight(float distance);
}
