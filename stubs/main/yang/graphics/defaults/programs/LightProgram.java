// Stand-in for the yang engine (served by no registry): the lit program.
package yang.graphics.defaults.programs;

import yang.graphics.programs.Basic3DProgram;

public class LightProgram extends Basic3DProgram {
}
