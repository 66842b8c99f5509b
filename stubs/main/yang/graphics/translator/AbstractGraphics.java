// Stand-in for the yang engine (served by no registry): the size of the dynamic vertex buffer.
package yang.graphics.translator;

public class AbstractGraphics {
	public static int MAX_DYNAMIC_VERTICES = 20000;
}
