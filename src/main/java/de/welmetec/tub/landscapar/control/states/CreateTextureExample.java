/*
 * Builds a small texture from a grid of palette indices once initialization has finished, then
 * fills a unit rectangle with it in 2D every frame. Stepping does nothing.
 */
package de.welmetec.tub.landscapar.control.states;

import de.welmetec.tub.landscapar.control.ProgramState;

import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.translator.Texture;
import yang.graphics.util.TextureCreator;

/**
 * Example state to demonstrate usage of TextureCreator class
 * @see yang.graphics.util.TextureCreator
 */
public class CreateTextureExample extends ProgramState {
	private Texture mPaletteTex;
	
	/**
	 * Grid of palette indices, handed to TextureCreator together with palette to produce the
	 * texture's colors.
	 */
	private final int[][] map = { { 0, 0, 1, 2 }, { 1, 2, 3, 0 }, { 2, 0, 2, 1 }, {2,0,0,1} };
	private final FloatColor[] palette = { new FloatColor(0, 0, 0),
			                               new FloatColor(1, 1, 1),
			                               new FloatColor(.5f, .5f, .5f),
			                              };
	
	/**
	 * Runs after the graphics objects exist, which createTexture needs. NEAREST filtering keeps
	 * each grid cell a hard-edged block when the tiny texture is stretched.
	 */
	@Override
	protected void initializationFinished() {
		
		//CREATE TEXTURE
		mPaletteTex = mGraphics.createTexture(
									TextureCreator.createTextureFromArray(
											map, palette, false),
									new TextureProperties(TextureFilter.NEAREST)
				);
		
	}

	@Override
	protected void derivedDraw() {
		mGraphics2D.activate();
		// Binding first makes the rectangle drawn at 0,0 with size 1,1 sample mPaletteTex.
		mGraphics.bindTexture(mPaletteTex);
		mGraphics2D.drawRect(0, 0, 1, 1);
		
	}

	@Override
	protected void onStep(float stepSize) {
	}

}
