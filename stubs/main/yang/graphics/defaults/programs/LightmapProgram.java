// Stand-in for the yang engine (served by no registry): the program with a lightmap at level 1.
package yang.graphics.defaults.programs;

import yang.graphics.programs.Basic3DProgram;

public class LightmapProgram extends Basic3DProgram {
}
