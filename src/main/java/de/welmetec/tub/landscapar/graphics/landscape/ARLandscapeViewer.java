/*
 * Extends the landscape viewer with falling snow and with a choice among three terrain shaders,
 * selected by mTerrainType. The snow system is built in derivedInit, which the base init calls.
 * Its bounding box is set in createLandscape from the terrain scale, so init must run before
 * createLandscape. drawTerrain takes one of two routes: the ice route binds its own textures and
 * draws the batch itself, while the cel or normal route selects a program and four textures and
 * then hands the lightmap binding and drawing to the base class.
 */
package de.welmetec.tub.landscapar.graphics.landscape;

import de.welmetec.tub.landscapar.graphics.StandardTextures;
import de.welmetec.tub.landscapar.graphics.landscape.programs.TerrainIceProgram;
import de.welmetec.tub.landscapar.graphics.landscape.programs.TerrainProgram;
import de.welmetec.tub.landscapar.graphics.landscape.programs.WeatherProgram;

import yang.graphics.buffers.DrawBatch;
import yang.graphics.defaults.Default3DGraphics;
import yang.graphics.defaults.particles.DefaultParticles3D;
import yang.graphics.particles.EffectParticleProperties;
import yang.graphics.particles.Weather3D;

public class ARLandscapeViewer extends LandscapeViewer
{
	public Weather3D<DefaultParticles3D> mSnowWeather;
	
	@Override
	public void derivedInit()
	{
		EffectParticleProperties props = new EffectParticleProperties(0.01f, 0.02f, 0.014f, 0.017f, 0.01f, 0.015f);
		// Snow particles move straight down the negative Y axis.
		props.setVelocityDirection(0.0f, -1.0f, 0.0f, true);
		
		DefaultParticles3D particleSystem = new DefaultParticles3D();
		// The snow system holds up to 512 particles.
		particleSystem.init(mGraphics3D, 512);
		mSnowWeather = new Weather3D<>().init(particleSystem, props);
	}
	
	@Override
	public void createLandscape(float scaleX, float scaleY)
	{
		super.createLandscape(scaleX, scaleY);
		
		// The snow box spans plus and minus the terrain scale on X and Z and runs from -0.2 to 1.5
		// in height; for example, a scale of 2 gives X from -2 to 2.
		mSnowWeather.mBoundaries.set(-1.0f * mTerrainScaleX, 1.0f * mTerrainScaleX, -0.2f, 1.5f, -1.0f * mTerrainScaleY, 1.0f * mTerrainScaleY);
	}
	
	@Override
	public void drawTerrain(boolean water, DrawBatch batch, boolean lightmap)
	{
		if(mTerrainType == 1)
		{
			drawTerrainIce(water, batch);
			// Returning here skips the base drawTerrain, because the ice route binds the lightmap
			// itself.
			return;
		}
		
		TerrainProgram program;
		
		if(mTerrainType == 2)
		{
			program = StandardTextures.TERRAIN_CEL_PROGRAM;
		}
		else
		{
			program = StandardTextures.TERRAIN_PROGRAM;
		}
		
		mGraphics3D.setShaderProgram(program);
		
		mGraphics.bindTexture(StandardTextures.GRASS, TerrainProgram.COLOR_TEXTURE_LEVEL);
		mGraphics.bindTexture(StandardTextures.SAND, TerrainProgram.GROUND_TEXTURE_LEVEL);
		mGraphics.bindTexture(StandardTextures.ROCK, TerrainProgram.HIGH_TEXTURE_LEVEL);
		mGraphics.bindTexture(StandardTextures.PEAK, TerrainProgram.TOP_TEXTURE_LEVEL);
		
		super.drawTerrain(water, batch, lightmap);
	}
	
	public void drawTerrainIce(boolean water, DrawBatch batch)
	{
		if(mTerrainBatch != null)
		{
			TerrainIceProgram program = StandardTextures.TERRAIN_ICE_PROGRAM;
			
			mGraphics3D.setShaderProgram(program);
			mShadowHelper.setLightShaderProperties(program);
			program.setCamera(mCamera);
			// The water flag is true when drawing into the environment map, where the back light
			// is switched off.
			if(water)
			{
				program.setBackLight(0.0f);
			}
			else
			{
				program.setBackLight(0.8f);
			}
			mGraphics.bindTexture(mLightmapHelper.mLightMap.mTargetTexture, 1);
			mGraphics.bindTexture(StandardTextures.SKY, TerrainIceProgram.ENVIRONMENT_TEXTURE_LEVEL);
			mGraphics.bindTexture(StandardTextures.ICE, TerrainIceProgram.COLOR_TEXTURE_LEVEL);
			
			mGraphics3D.setWhite();
			batch.draw();
		}
	}
	
	@Override
	public void drawWeather()
	{
		// Drawing is skipped until derivedInit has created the snow system.
		if(mSnowWeather == null)
			return;
		
		WeatherProgram program = StandardTextures.WEATHER_PROGRAM;
		mGraphics3D.setShaderProgram(program);
		
		mSnowWeather.draw();
	}
	
	public void initDefaultCompletely(Default3DGraphics graphics, int resolution)
	{
		// The order matters: init sets up the graphics handles that initEnvironmentMapping needs
		// to create its render target.
		init(graphics, resolution);
		initEnvironmentMapping(resolution, resolution);
		initWater(StandardTextures.WATER_NORMAL, StandardTextures.WATER, StandardTextures.WATER_PROGRAM);
	}
}
