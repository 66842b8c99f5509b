// Stand-in for the yang engine (served by no registry): the specular program with a lightmap at
// level 1 and an environment map at level 2.
package yang.graphics.defaults.programs;

import yang.graphics.programs.Basic3DProgram;

public class SpecularLightmapProgram extends Basic3DProgram {
}
