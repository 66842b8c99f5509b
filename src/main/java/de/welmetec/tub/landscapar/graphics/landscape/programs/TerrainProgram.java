/*
 * Terrain shader on the lightmap program that samples three layer textures and receives the camera
 * eye position. initHandles must run first, since it fills the three sampler handles and the eye
 * position handle. activate then points each sampler at its static texture level, and setCamera
 * uploads the eye position only once its handle is set.
 */
package de.welmetec.tub.landscapar.graphics.landscape.programs;

import yang.graphics.defaults.programs.LightmapProgram;
import yang.graphics.translator.AbstractGFXLoader;
import yang.graphics.util.Camera3D;

/**
 * Shader for the terrain. It blends ground, high and top texture layers using the blend weights
 * passed as supplementary vertex data.
 */
public class TerrainProgram extends LightmapProgram{
	
	public int fsGroundTexSamplerHandle;
	/**
	 * Static and not final, so a change here applies to every instance at its next activate.
	 */
	public static int GROUND_TEXTURE_LEVEL=2;
	public int fsHighTexSamplerHandle;
	public static int HIGH_TEXTURE_LEVEL=3;
	/**
	 * Has no initializer, so it holds 0 unless something assigns it.
	 */
	public static int MIDDLE_TEXTURE_LEVEL;
	public int fsTopTexSamplerHandle;
	public static int TOP_TEXTURE_LEVEL=4;
	
	/**
	 * Starts at -1 so setCamera skips the upload until initHandles has stored a location.
	 */
	public int mEyePositionHandle=-1;
	
	@Override
	public void initHandles() {
		super.initHandles();
		fsGroundTexSamplerHandle =mProgram.getUniformLocation("groundLayerSampler");
		fsHighTexSamplerHandle = mProgram.getUniformLocation("highLayerSampler");
		fsTopTexSamplerHandle=mProgram.getUniformLocation("topLayerSampler");
		
		mEyePositionHandle=mProgram.getUniformLocation("eyePosition");
	}
	
	@Override
	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("terrain_vertex");
	}
	
	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("terrain_fragment");
	}
	
	@Override
	public void activate() {
		super.activate();
		mProgram.setUniformInt(fsGroundTexSamplerHandle, GROUND_TEXTURE_LEVEL );
		mProgram.setUniformInt(fsHighTexSamplerHandle, HIGH_TEXTURE_LEVEL );
		mProgram.setUniformInt(fsTopTexSamplerHandle, TOP_TEXTURE_LEVEL );
	}
	
	@Override
	public void setCamera(Camera3D camera) {
		// send eye position to shader
		if (mEyePositionHandle>=0){
			// The eye position is sent with its fourth component set to 0.
			mProgram.setUniform4f(mEyePositionHandle, camera.mEyeX, camera.mEyeY, camera.mEyeZ, 0);
		}
	}
	
	
	@Override
	public String getSuppDataIdentifier() {
		// Names the supplementary per-vertex attribute that carries the layer blend weights to the
		// shader.
		return "vBlendWeights";
	}

}
