/*
 * Holds the terrain, water and sky meshes together with shadow and lightmap helpers, and renders
 * them through a graphics translator. The setup order is init, then optionally
 * initEnvironmentMapping and initWater, then createLandscape, which sets up the helpers, the water
 * quads and the terrain transform. createTerrainMesh comes after that, since it uses the transform
 * and the terrain scale. refreshShadows renders terrain depth from the light and bakes a lightmap.
 * drawAll then renders the terrain into the environment map for water reflections and draws the
 * terrain and water with the real camera. Subclasses hook in through derivedInit, drawTerrain,
 * drawWeather and step.
 */
package de.welmetec.tub.landscapar.graphics.landscape;

import de.welmetec.tub.landscapar.graphics.landscape.programs.TerrainWaterProgram;

import yang.graphics.buffers.DrawBatch;
import yang.graphics.defaults.Default3DGraphics;
import yang.graphics.defaults.kernels.CosineKernel;
import yang.graphics.defaults.meshcreators.grids.TerrainCreator;
import yang.graphics.defaults.programs.helpers.PlanarLightmapHelper;
import yang.graphics.defaults.programs.helpers.ShadowHelper;
import yang.graphics.model.FloatColor;
import yang.graphics.programs.Basic3DProgram;
import yang.graphics.textures.TextureCoordinatesQuad;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.TextureRenderTarget;
import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.textures.enums.TextureWrap;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.translator.Texture;
import yang.graphics.translator.glconsts.GLMasks;
import yang.graphics.util.Camera3D;
import yang.math.objects.matrix.YangMatrix;

public class LandscapeViewer
{
	/**
	 * Passed to the lightmap helper's init in createLandscape.
	 */
	public static boolean STATIC_WORLD_SHADOWS = true;
	
	public static final float	PI							= 3.141592653589793f;
	public static final float	WATER_LEVEL					= +0.025f;
	public static final float	LANDSCAPE_HEIGHT_SCALE		= 1.1f;
	public static final float	INFINITE_SCALE				= 100.0f;
	
	public static final boolean	ALWAYS_DRAW_WATER			= false;
	
	protected static final int	BLACKTHRESHOLD				= 350;
	
	public static final boolean	DEBUG_LANDSCAPE				= false;
	
	public boolean				mCreateLightmap				= true;
	
	// Public
	public boolean				mHighQualityWater			= true;
	public GraphicsTranslator	mGraphics;
	public Default3DGraphics	mGraphics3D;
	
	public DrawBatch			mWaterBatch;
	public DrawBatch			mWaterBatchTop;
	public DrawBatch			mWaterBatchNorm;
	protected DrawBatch			mLandscapeBatchLowPoly;
	
	public YangMatrix			mWorldTransform;
	
	/**
	 * The light position is handed to the shadow helper in refreshShadows, with Y raised by
	 * mWorldShift.
	 */
	public float				mLightX, mLightY, mLightZ;
	public boolean				mInfiniteWater				= false;
	
	public boolean				mEnvironmentMapping			= false;
	public TextureRenderTarget	mEnvironmentMap;
	
	public Texture				mSkyTexture;
	public FloatColor			mSkyColor					= FloatColor.fromHex("6099d8");
	
	public float				mTerrainScaleX;
	public float				mTerrainScaleY;
	
	public Texture				mCoastTexture;
	
	/**
	 * refreshShadows resets this counter to 0, and drawAll regenerates the lightmap mipmaps when
	 * it reads 0 and when it reads 10.
	 */
	public int					mFrameCount					= 0;
	
	protected int				mPatchesX;
	protected int				mPatchesY;
	
	protected TerrainCreator	mTerrain;
	/**
	 * The height map is kept so that resume can rebuild the coast texture.
	 */
	private float[][]			mHeights;
	
	protected DrawBatch			mTerrainBatch;
	protected DrawBatch			mSkySphereBatch;
	
	/**
	 * This resolution is used by both the shadow helper and the lightmap helper.
	 */
	protected int				mResolutions				= 1024;
	
	public ShadowHelper			mShadowHelper				= new ShadowHelper();
	public PlanarLightmapHelper	mLightmapHelper				= new PlanarLightmapHelper();
	public Texture				mWaterLowQualityColorTex;
	
	public Texture				mWaterTexture;
	/**
	 * These single-colour textures are bound to texture unit 1 in place of the lightmap when no
	 * lightmap is available.
	 */
	private Texture				mGrayTexWater, mGrayTexTerrain;
	
	// for high quality:
	public Texture				mWaterNormTex;
	
	public Basic3DProgram		mWaterProgram;
	
	public int					mTerrainType				= 0;		// 0 - normal, 1 - ice, 2 - cel
																		
	/**
	 * A uniform scale applied to the world transform before the terrain and the water are drawn.
	 */
	public float				mLandscapeScale				= 1.0f;
	
	/**
	 * A value below 1 flattens the terrain in scaleTerrain and makes refreshShadows bake a plain
	 * gray lightmap.
	 */
	public float				mTerrainRaise				= 1.0f;
	/**
	 * A vertical offset applied to the world transform, to the light target and to the mirrored
	 * camera.
	 */
	public float				mWorldShift					= 1.0f;
	
	public Camera3D				mCamera;
	
	public boolean				mUseWater					= false;
	
	/**
	 * Built in createLandscape and applied to the terrain vertex positions in createTerrainMesh.
	 */
	protected YangMatrix		mTransfMatrix;
	protected YangMatrix		mWaterTransform;
	protected TextureCoordinatesQuad mWaterCoordinates;
	
	public LandscapeViewer()
	{
		setLight(1.0f, 1.0f, 1.0f);
	}
	
	public LandscapeViewer init(Default3DGraphics graphics, int resolution)
	{
		mGraphics3D = graphics;
		mGraphics = graphics.mTranslator;
		mResolutions = resolution;
		
		mTerrainBatch = null;
		mCamera = new Camera3D();
		
		mTerrain = new TerrainCreator(graphics);
		mWorldTransform = mGraphics.createTransformationMatrix();
		mWorldTransform.loadIdentity();
		
		// derivedInit runs after the graphics handles, the camera and the terrain creator exist,
		// so subclass setup can use them.
		derivedInit();
		
		mGrayTexWater = mGraphics.createSingleColorTexture(new FloatColor(0.965f));
		mGrayTexTerrain = mGraphics.createSingleColorTexture(new FloatColor(0.8f));
		
		return this;
	}
	
	public void initEnvironmentMapping(int scaleX, int scaleY)
	{
		mEnvironmentMapping = true;
		// scaleX and scaleY give the pixel size of the render target the terrain is reflected
		// into.
		mEnvironmentMap = mGraphics.createRenderTarget(scaleX, scaleY, new TextureProperties(TextureWrap.CLAMP, TextureFilter.LINEAR));
	}
	
	public void initWater(Texture waterNormal, Texture lowqualityWater, Basic3DProgram waterProgram)
	{
		// Water is only recorded and drawn once this flag is set.
		mUseWater = true;
		mWaterNormTex = waterNormal;
		mWaterProgram = waterProgram;
		mWaterLowQualityColorTex = lowqualityWater;
	}
	
	private void createCoastTexture(float[][] heightMap)
	{
		mCoastTexture = mTerrain.createCoastTexture(heightMap, 0.005f, new CosineKernel().init(6), new TextureProperties(TextureWrap.CLAMP, TextureFilter.LINEAR), 0.4f, 1.0f);
	}
	
	/**
	 * Returns at once when mCreateLightmap is false, leaving the existing lightmap in place.
	 */
	public void refreshShadows()
	{
		if(!mCreateLightmap)
			return;
		
		mGraphics.switchZBuffer(true);
		
		// Step 1: Prepare Matrices
		mShadowHelper.beginDepthRendering();
		// The light looks from its position, raised by mWorldShift, toward the point (0,
		// mWorldShift, 0).
		mShadowHelper.setLightSource(mLightX, mLightY + mWorldShift, mLightZ, 0.0f, mWorldShift, 0.0f, true);
		mGraphics3D.setOrthogonalProjection(0.0f, 12.0f, 2.0f);
		
		// Step 2: Render Depth
		if(mTerrainBatch != null)
		{
			mTerrainBatch.draw();
		}
		mGraphics.flush();
		
		// Step 3: Draw Shadows
		mShadowHelper.endDepthRendering();
		mShadowHelper.mMinLight = 0.6f;
		mShadowHelper.mAddLight = 0.2f;
		
		mLightmapHelper.beginRender();
		
		if(mTerrainRaise < 1.0f)
		{
			// When the terrain is flattened, the lightmap is cleared to a uniform 0.8 gray instead
			// of receiving baked terrain shadows.
			mGraphics.clear(0.8f, 0.8f, 0.8f);
		}
		else
		{
			if(mTerrainBatch != null)
				mTerrainBatch.draw();
			
			mShadowHelper.mMinLight = 0.7f;
			mShadowHelper.mAddLight = 0.52f;
			mShadowHelper.setShadowShaderProperties(mLightmapHelper.mLightmapCreatorProgram);
			
			if(mUseWater)
			{
				if(mWaterBatch != null)
					mWaterBatch.draw();
			}
		}
		
		mLightmapHelper.finishRender();
		
		// Resetting the counter makes drawAll regenerate mipmaps for the new lightmap on the next
		// frame and again ten frames later.
		mFrameCount = 0;
	}
	
	public void createSkySphere(float scale, Texture skyTexture)
	{
		mGraphics3D.startBatchRecording(384);
		mGraphics3D.setDefaultProgram();
		mGraphics3D.drawSphere(8, 8, 0.0f, 0.0f, 0.0f, -scale, 2.0f, 3.0f);
		mSkySphereBatch = mGraphics3D.finishBatchRecording();
		// drawEnvironmentMap uses this texture as the water texture when environment mapping is
		// off.
		mSkyTexture = skyTexture;
	}
	
	public void createTerrainMesh(int patchesX, int patchesY, float[][] data, float[][] suppData)
	{
		// This must follow createLandscape, which sets the terrain scale and mTransfMatrix.
		mTerrain.beginBatch(patchesX, patchesY, mTerrainScaleX, mTerrainScaleY);
		mTerrain.putTerrainPositionRect(data, mTransfMatrix);
		mTerrain.putGridTextureNormalRect();
		mTerrain.putGridWhite();
		mHeights = data;
		
		// Without supplementary data, the grid is filled with zeros.
		if(suppData != null)
			mTerrain.putGridSuppData(suppData);
		else
			mTerrain.putGridSuppDataZero();
		
		mTerrainBatch = mGraphics3D.finishBatchRecording();
		
		createCoastTexture(data);
	}
	
	/**
	 * Returns null when initWater has not been called; otherwise it records a single quad, rotated
	 * by -90 degrees about X so that it lies flat like the terrain.
	 */
	public DrawBatch updateWater(boolean highDetail)
	{
		if(!mUseWater)
			return null;
		
		mGraphics3D.startBatchRecording(6);
		
		mWaterTransform = mGraphics.createTransformationMatrix();
		mWaterTransform.loadIdentity();
		mWaterTransform.rotateX(-PI / 2.0f);
		
		if(mHighQualityWater)
		{
			if(highDetail)
			{
				// High-quality detailed water doubles the quad size and widens the texture range
				// from 1 to 2 units, so the texture density matches the normal quad.
				mWaterCoordinates = new TextureCoordinatesQuad().init(-0.5f, -0.5f, 1.5f, 1.5f);
				mWaterTransform.scale(2.0f * mTerrainScaleX, 2.0f * mTerrainScaleY);
			}
			else
			{
				mWaterCoordinates = new TextureCoordinatesQuad().init(0.0f, 0.0f, 1.0f, 1.0f);
				mWaterTransform.scale(1.0f * mTerrainScaleX, 1.0f * mTerrainScaleY);
			}
		}
		else
		{
			if(highDetail)
			{
				// Texture coordinates grow with the quad size, so the 100-unit quad repeats the
				// texture 100 times, once per unit.
				mWaterCoordinates = new TextureCoordinatesQuad().init(0.0f, 0.0f, INFINITE_SCALE, INFINITE_SCALE);
			}
			else
			{
				mWaterCoordinates = new TextureCoordinatesQuad().init(0.0f, 0.0f, 3.0f, 3.0f);
			}
			
			if(highDetail)
				mWaterTransform.scale(INFINITE_SCALE, INFINITE_SCALE);
			else
				mWaterTransform.scale(1.05f * mTerrainScaleX, 1.05f * mTerrainScaleY);
		}
		
		mWaterTransform.translate(-0.5f, -0.5f, 0.0f);
		
		mGraphics3D.drawQuad(mWaterTransform, mWaterCoordinates);
		mGraphics3D.fillNormals(0);
		
		return mGraphics3D.finishBatchRecording();
	}
	
	public void createLandscape(float scaleX, float scaleY)
	{
		mTerrainScaleX = scaleX;
		mTerrainScaleY = scaleY;
		
		mShadowHelper.init(mGraphics3D, mResolutions);
		
		mLightmapHelper.init(mShadowHelper, mResolutions, mTerrainScaleX, mTerrainScaleY, STATIC_WORLD_SHADOWS);
		
		// Generate water - HQ
		mWaterBatchNorm = updateWater(false);
		// Both water variants are built up front, one at terrain size and one enlarged.
		mWaterBatchTop = updateWater(true);
		
		// First create and transform terrain
		mTransfMatrix = mGraphics.createTransformationMatrix();
		mTransfMatrix.loadIdentity();
		mTransfMatrix.translate(0, 0);
		mTransfMatrix.rotateX(-PI / 2.0f);
		// Terrain heights are stretched by 1.1 along local Z, which the -90 degree X rotation
		// turns toward the vertical.
		mTransfMatrix.scaleZ(LANDSCAPE_HEIGHT_SCALE);
	}
	
	/**
	 * The caller must already have set the shader program. The lightmap, or the gray fallback,
	 * always goes to texture unit 1.
	 */
	public void drawTerrain(boolean water, DrawBatch batch, boolean hasLightmap)
	{
		// Draw Terrain
		if(hasLightmap)
		{
			mGraphics.bindTexture(mLightmapHelper.mLightMap.mTargetTexture, 1);
		}
		else
		{
			mGraphics.bindTexture(mGrayTexTerrain, 1);
		}
		mGraphics3D.mCurrentProgram.setCamera(mCamera);
		
		mGraphics3D.setWhite();
		
		batch.draw();
	}
	
	/**
	 * For example, a mTerrainRaise of 0.5 shifts the terrain down by 0.5 × 0.16 = 0.08 and halves
	 * its height.
	 */
	protected void scaleTerrain()
	{
		// draw terrain (effect: no overscale)
		mGraphics3D.mWorldTransform.scale(mLandscapeScale);
		if(mTerrainRaise < 1.0f)
		{
			mGraphics3D.mWorldTransform.translate(0.0f, -(1.0f - mTerrainRaise) * 0.16f, 0.0f);
			mGraphics3D.mWorldTransform.scale(1.0f, mTerrainRaise, 1.0f);
		}
	}
	
	public void setCamera(Camera3D camera)
	{
		mCamera.set(camera);
	}
	
	public void setLight(float x, float y, float z)
	{
		mLightX = x;
		mLightY = y;
		mLightZ = z;
	}
	
	/**
	 * Rebuilds the world transform as a shift up by mWorldShift, multiplied on the left by
	 * mWorldTransform.
	 */
	protected void resetGlobalTransform(boolean waterRend)
	{
		mGraphics3D.setGlobalTransformEnabled(true);
		mGraphics3D.mWorldTransform.loadIdentity();
		mGraphics3D.mWorldTransform.translate(0.0f, mWorldShift, 0.0f);
		mGraphics3D.mWorldTransform.multiplyLeft(mWorldTransform);
	}
	
	/**
	 * When high-quality water and environment mapping are both on, renders the terrain into the
	 * environment map and uses that as the water texture; otherwise the sky texture is used.
	 */
	public void drawEnvironmentMap(boolean hasLightmap)
	{
		// Draw Environtment
		if(mHighQualityWater && mEnvironmentMapping)
		{
			resetGlobalTransform(true);
			
			mGraphics.setTextureRenderTarget(mEnvironmentMap);
			
			if(mTerrainType == 2)
			{
				// Cel terrain clears to a fixed blue instead of the sky colour.
				mGraphics.clear(0.1f, 0.1f, 0.9f, 1.0f, GLMasks.DEPTH_BUFFER_BIT);
			}
			else
			{
				mGraphics.clear(mSkyColor.mValues[0], mSkyColor.mValues[1], mSkyColor.mValues[2], GLMasks.DEPTH_BUFFER_BIT);
			}
			
			if(mTerrainBatch != null)
			{
				scaleTerrain();
				
				drawTerrain(true, mTerrainBatch, hasLightmap);
				
				resetGlobalTransform(true);
			}
			
			mGraphics.leaveTextureRenderTarget();
			mWaterTexture = mEnvironmentMap.mTargetTexture;
		}
		else
		{
			mWaterTexture = mSkyTexture;
		}
	}
	
	/**
	 * Draws the terrain first and then the water, resetting the transform in between so that the
	 * terrain's height scaling does not carry over.
	 */
	public void drawLandscape(boolean hasLightmap)
	{
		if(mTerrainBatch != null)
		{
			// draw terrain (effect: no overscale)
			scaleTerrain();
			drawTerrain(false, mTerrainBatch, hasLightmap);
			resetGlobalTransform(true);
		}
		
		if(mWaterBatch != null && mUseWater)
		{
			if(mHighQualityWater)
			{
				mGraphics3D.setShaderProgram(mWaterProgram);
				mWaterProgram.setTime(mGraphics.mShaderTimer * 0.05f);
				// High-quality water reads the environment map, so initEnvironmentMapping must
				// have run.
				mGraphics.bindTexture(mEnvironmentMap.mTargetTexture, TerrainWaterProgram.COLOR_TEXTURE_LEVEL);
				
				if(hasLightmap)
				{
					mGraphics.bindTexture(mLightmapHelper.mLightMap.mTargetTexture, 1);
				}
				else
				{
					mGraphics.bindTexture(mGrayTexWater, 1);
				}
				mGraphics.bindTexture(mWaterNormTex, TerrainWaterProgram.NORMAL_TEXTURE_LEVEL);
				if(mCoastTexture != null)
				{
					mGraphics.bindTexture(mCoastTexture, TerrainWaterProgram.HEIGHT_TEXTURE_LEVEL);
				}
				else
				{
					// Without a coast texture, black is bound in its place.
					mGraphics.bindTexture(mGraphics.mBlackTexture, TerrainWaterProgram.HEIGHT_TEXTURE_LEVEL);
				}
			}
			else
			{
				// draw water (low quality)
				
				mGraphics3D.setDefaultProgram();
				mGraphics.bindTexture(mWaterLowQualityColorTex);
			}
			
			mGraphics3D.mWorldTransform.scale(mLandscapeScale);
			
			if(mWaterBatch != null)
				mWaterBatch.draw();
			
			mGraphics3D.setColorFactor(1.0f);
		}
	}
	
	public void drawAll(boolean hasLightmap)
	{
		if(mFrameCount == 0)
			mLightmapHelper.generateMipMaps();
		if(mFrameCount == 10)
			mLightmapHelper.generateMipMaps();
		mFrameCount++;
		
		// The camera is mirrored in height about y = mWorldShift for the reflection pass; for
		// example, with a shift of 1, an eye height of 3 becomes -3 + 2 = -1.
		mGraphics3D.setCameraLookAt(mCamera.mEyeX, -mCamera.mEyeY + mWorldShift * 2.0f, mCamera.mEyeZ,
		                            mCamera.mLookAtX, -mCamera.mLookAtY + mWorldShift * 2.0f, mCamera.mLookAtZ,
		                            -mCamera.mUpX, mCamera.mUpY, -mCamera.mUpZ);
		
		if(mWaterBatch != null && mUseWater)
		{
			// The environment map is only rendered when there is water to reflect it.
			drawEnvironmentMap(hasLightmap);
		}
		
		// The real camera is restored before the visible landscape is drawn.
		mGraphics3D.setCamera(mCamera);
		drawLandscape(hasLightmap);
	}
	
	public void reset()
	{
		// After a reset nothing is drawn until a new terrain mesh is created.
		mTerrainBatch = null;
		
		if(mCoastTexture != null)
		{
			mCoastTexture.free();
		}
		mCoastTexture = null;
	}
	
	/**
	 * Marks the old gray textures as freed and recreates them. If a terrain exists, it also
	 * re-bakes the shadows and rebuilds the coast texture from the stored heights.
	 */
	public void resume()
	{
		mGrayTexWater.mFreed = true;
		mGrayTexTerrain.mFreed = true;
		mGrayTexWater = mGraphics.createSingleColorTexture(new FloatColor(0.965f));
		mGrayTexTerrain = mGraphics.createSingleColorTexture(new FloatColor(0.8f));
		
		if(mTerrainBatch != null)
		{
			mGraphics3D.activate();
			refreshShadows();
			mCoastTexture.mFreed = true;
			createCoastTexture(mHeights);
		}
	}

	public void createLightMipMaps()
	{
		mLightmapHelper.generateMipMaps();
	}
	
	public void step(float seconds) {}
	
	public void drawWeather() {}
	
	protected void derivedInit() {}
}
