// Stand-in for the yang engine (served by no registry): an RGBA color.
package yang.graphics.model;

/**
 * Keeps the four RGBA channels in one float array; every constructor ends in set, copies and
 * clones get their own array, and toARGB packs alpha first.
 */
public class FloatColor {
	public static final FloatColor WHITE = new FloatColor(1, 1, 1);
	public static final FloatColor RED = new FloatColor(1, 0, 0);
	public static final FloatColor GREEN = new FloatColor(0, 1, 0);
	public static final FloatColor BLUE = new FloatColor(0, 0, 1);
	public static final FloatColor YELLOW = new FloatColor(1, 1, 0);

	public float[] mValues = { 1, 1, 1, 1 };

	public FloatColor() {
	}

	public FloatColor(float brightness) {
		this(brightness, brightness, brightness);
	}

	public FloatColor(float r, float g, float b) {
		this(r, g, b, 1);
	}

	public FloatColor(float r, float g, float b, float a) {
		set(r, g, b, a);
	}

	public FloatColor(FloatColor color) {
		set(color);
	}

	/** RRGGBB without '#'. */
	public static FloatColor fromHex(String hex) {
		int v = Integer.parseInt(hex, 16);
		return new FloatColor((v >> 16 & 255) / 255f, (v >> 8 & 255) / 255f, (v & 255) / 255f);
	}

	public void set(float r, float g, float b, float a) {
		mValues[0] = r;
		mValues[1] = g;
		mValues[2] = b;
		mValues[3] = a;
	}

	public void set(float brightness) {
		set(brightness, brightness, brightness, 1);
	}

	public void set(FloatColor color) {
		mValues = color.mValues.clone();
	}

	public void add(float r, float g, float b, float a) {
		set(mValues[0] + r, mValues[1] + g, mValues[2] + b, mValues[3] + a);
	}

	@Override
	public FloatColor clone() {
		return new FloatColor(this);
	}

	public float getRed() {
		return mValues[0];
	}

	public float getGreen() {
		return mValues[1];
	}

	public float getBlue() {
		return mValues[2];
	}

	public float getAlpha() {
		return mValues[3];
	}

	/** ARGB as an int, each channel clamped to 0..255. */
	public int toARGB() {
		int c = 0;
		for (int i : new int[] { 3, 0, 1, 2 })
			c = c << 8 | Math.max(0, Math.min(255, Math.round(mValues[i] * 255)));
		return c;
	}
}
