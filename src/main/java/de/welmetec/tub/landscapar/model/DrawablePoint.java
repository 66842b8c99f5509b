/*
 * A point that draws itself as a textured square. set fixes position, radius and color and resets
 * the texture to the circle texture. draw binds that texture, applies any color and draws the
 * square centered on the point.
 */
package de.welmetec.tub.landscapar.model;

import de.welmetec.tub.landscapar.graphics.Drawable;
import de.welmetec.tub.landscapar.graphics.StandardTextures;

import yang.graphics.defaults.DefaultSurface;
import yang.graphics.model.FloatColor;
import yang.graphics.translator.Texture;

/*
 * A drawable point, you can choose a radius and a color. The Circle texture is used as
 * Image.
 */

public class DrawablePoint extends Point implements Drawable {
	
	public Texture mTexture;
	public float mRadius;
	public FloatColor mColor;

	public DrawablePoint(float pX, float pY, float pRadius, FloatColor pColor) {
		super(pX, pY);
		set(pX, pY, pRadius, pColor);
	}
	
	public DrawablePoint(float pX, float pY) {
		// Uses a default radius of 0.02 and no color.
		this(pX,pY,0.02f,null);
	}
	
	public DrawablePoint() {
		this(0,0);
	}

	public DrawablePoint set(float pX, float pY, float pRadius, FloatColor pColor){
		super.set(pX, pY);
		mRadius = pRadius;
		mColor = pColor;
		mTexture = StandardTextures.CIRCLE;
		return this;
	}

	@Override
	public void draw(DefaultSurface surface) {
		surface.mGraphics.bindTexture(mTexture);
		// With a null color nothing is set, so the square takes whatever color the 2D graphics
		// currently hold.
		if (mColor != null){
			surface.mGraphics2D.setColor(mColor.getRed(), mColor.getGreen(), mColor.getBlue(), mColor.getAlpha());
		}
		surface.mGraphics2D.drawRectCentered(mPosX, mPosY, mRadius);
	}
	
}
