// Stand-in for the yang engine (served by no registry): texture filtering modes.
package yang.graphics.textures.enums;

public enum TextureFilter {
	NEAREST, LINEAR, LINEAR_MIP_LINEAR
}
