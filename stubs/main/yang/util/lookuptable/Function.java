// Stand-in for the yang engine (served by no registry): a function of one value.
package yang.util.lookuptable;

public interface Function {
	float evaluate(float x);
}
