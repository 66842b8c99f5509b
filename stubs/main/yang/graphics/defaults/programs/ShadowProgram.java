// Stand-in for the yang engine (served by no registry): the program that uses a depth map.
package yang.graphics.defaults.programs;

import yang.graphics.programs.Basic3DProgram;

public class ShadowProgram extends Basic3DProgram {
}
