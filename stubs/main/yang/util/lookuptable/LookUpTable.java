// Stand-in for the yang engine (served by no registry): a function sampled from min to max.
package yang.util.lookuptable;

public class LookUpTable {
	/** mValues[i] = function(min + i * step), for i from 0 to (max - min) / step. */
	public float[] mValues;

	public LookUpTable(float min, float max, float step, Function function) {
		mValues = new float[(int) ((max - min) / step) + 1];
		for (int i = 0; i < mValues.length; i++)
			mValues[i] = function.evaluate(min + i * step);
	}
}
