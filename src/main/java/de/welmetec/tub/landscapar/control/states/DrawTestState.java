/*
 * Test scene that clears to dark blue each frame, then draws a textured heightfield grid and a
 * spinning textured cube with z-buffering. Both are placed through one reused transformation
 * matrix. Heights are computed once in the constructor. Textures, the projection and the matrix
 * come from initializationFinished, which must run before derivedDraw because transfMatrix is null
 * until then.
 */
package de.welmetec.tub.landscapar.control.states;

import de.welmetec.tub.landscapar.control.ProgramState;

import yang.graphics.defaults.programs.LightProgram;
import yang.graphics.translator.Texture;
import yang.math.objects.matrix.YangMatrix;

/** Demo program for drawing with new mGraphics */
public class DrawTestState extends ProgramState {
	
	private LightProgram lightProgram = new LightProgram();
	
	private Texture cube;
	private Texture grass;
	
	
	public float time;
	
	private static int PATCHES_X = 16;
	private static int PATCHES_Y = 20;
	
	private float[][] heights = new float[PATCHES_Y][PATCHES_X];
	
	private YangMatrix transfMatrix;

	private static float PI = 3.1415927f;
	
	public DrawTestState() {
		super();
		
		// Rows run over PATCHES_Y (20) and columns over PATCHES_X (16), but both frequencies
		// divide by PATCHES_X. For example, i=4 and k=0 give sin(1.5)·cos(0) ≈ 0.997.
		for (int i = 0; i < PATCHES_Y; i++) {
			for (int k = 0; k < PATCHES_X; k++) {
				heights[i][k] = (float) (Math.sin(i*6f/PATCHES_X)*Math.cos(k*8f/PATCHES_X));
			}
		}
	}

	@Override
	public void derivedDraw() {
		int drawPass = 0;

		// Time advances by a fixed 0.01 per drawn frame, so animation speed follows the frame
		// rate.
		time += .01f;
		
		mGraphics2D.activate();
		
		
		mGraphics.bindTexture(null);
		mGraphics.clear(0, 0, 0.25f);
		
		mGraphics3D.activate();
		
		mGraphics.switchZBuffer(true);
		mGraphics.switchCulling(false);
		mGraphics.bindTexture(null);
		mGraphics3D.setOrthogonalProjection(-1, 100);
		// Multiplying by zero gives cos 0 = 1 and sin 0 = 0, fixing the camera at (1, 0.5, 0)
		// looking at the origin.
		float tx = (float) Math.cos(time*0);
		float ty = (float) Math.sin(time*0);
		mGraphics3D.setCameraLookAt(tx*1, 0.5f, ty*1,  0, 0, 0);
		
		mGraphics.bindTexture(grass);
		
		// The matrix is reloaded for each object. The terrain turns with time around Y, is tipped
		// a quarter turn around X, and has its heights scaled to a quarter along Z.
		transfMatrix.loadIdentity();
		transfMatrix.rotateY(time);
		transfMatrix.rotateX(PI/2);
		transfMatrix.scaleZ(0.25f);
		
		mTerrain.begin(PATCHES_X, PATCHES_Y, 3, 4, 1.0f);
		mTerrain.putGridWhite();
		mTerrain.putGridTextureCoordinates(0.5f);
		mTerrain.putTerrainPositionRect(heights, transfMatrix);
		mGraphics3D.fillNormals(drawPass);
		mGraphics3D.fillBuffers();
		
		// The cube reuses the same matrix. After spinning around Y and shifting off-center, it
		// tumbles at 1.6 and 2 times the base rate and is shrunk to 0.2.
		mGraphics.bindTexture(cube);
		transfMatrix.loadIdentity();
		transfMatrix.rotateY(time);
		transfMatrix.translate(0.1f, 0.2f, -0.5f);
		transfMatrix.rotateX(time*1.6f);
		transfMatrix.rotateY(time*2);
		transfMatrix.scale(0.2f);
		mGraphics3D.drawCubeCentered(transfMatrix);
		
		mGraphics3D.fillNormals(drawPass);
		mGraphics3D.flush();
	}

	@Override
	public void initializationFinished() {
		grass = mGFXLoader.getImage("grass");
		cube = mGFXLoader.getImage("cube");
				
		mGraphics3D.setOrthogonalProjection(-1, 10);
		
		transfMatrix = mGraphics.createTransformationMatrix();
		lightProgram.init(mGraphics);
	}

}
