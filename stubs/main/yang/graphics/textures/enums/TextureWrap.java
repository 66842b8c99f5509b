// Stand-in for the yang engine (served by no registry): texture wrap modes.
package yang.graphics.textures.enums;

public enum TextureWrap {
	REPEAT, CLAMP
}
