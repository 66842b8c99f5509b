// Stand-in for the yang engine (served by no registry): GL buffer bits.
package yang.graphics.translator.glconsts;

public class GLMasks {
	public static final int DEPTH_BUFFER_BIT = 0x100;
}
