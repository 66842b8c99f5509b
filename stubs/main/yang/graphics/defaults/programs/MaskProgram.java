// Stand-in for the yang engine (served by no registry): draws into the depth buffer only.
package yang.graphics.defaults.programs;

import yang.graphics.programs.Basic3DProgram;

public class MaskProgram extends Basic3DProgram {
	public void setZOffset(float offset) {
	}
}
