/*
 * Styles a landscape activation button so that when it is activated it shows a tinted background
 * texture sized from the button width and a fully opaque icon. When it is deactivated, the
 * background texture is removed and the icon fades to 0.65 alpha.
 */
package de.welmetec.tub.landscapar.graphics.gui;

import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureCoordinatesQuad;
import yang.util.gui.components.defaultdrawers.GUIIconDrawer;
import yang.util.gui.components.defaultdrawers.GUITextureDrawer;

public class PaperSelectionButton extends LandscapeActivateButton
{
	protected static TextureCoordinatesQuad BASE_TEX_COORDS = new TextureCoordinatesQuad().initBiased(5/8f, 5/8f, 6/8f, 6/8f, 0.000f, 0.005f);
	
	protected FloatColor ACTIVE_BASE_COLOR = new FloatColor(LandscapeGUI.MAIN_COLOR);
	
	public PaperSelectionButton()
	{
		mActiveColor.set(0.5f, 0.6f, 0.9f, 1.0f);
		mInactiveColor.set(0.3f, 0.33f, 0.4f, 0.8200f);
		ACTIVE_BASE_COLOR.add(0.021f, 0.021f, 0.012f, 0.0f);
	}
	
	@Override
	public void setActive(boolean active, boolean affectActivationGroup)
	{
		super.setActive(active, affectActivationGroup);
		GUIIconDrawer pass = super.getPass(GUIIconDrawer.class);
		// The first drawing pass is cast to a texture drawer, so the button's first pass must be
		// one.
		GUITextureDrawer base = (GUITextureDrawer)mPasses[0];
		
		if(active)
		{
			base.mWidth = mWidth;
			// The background is 1.3 times as tall as the button is wide; for example, a width of
			// 0.2 gives a height of 0.26.
			base.mHeight = mWidth * 1.3f;
			base.mColor = ACTIVE_BASE_COLOR;
			base.mTexCoords = BASE_TEX_COORDS;
			pass.mIconColor.set(1.0f);
		}
		else
		{
			base.mTexCoords = null;
			pass.mIconColor.set(1.0f, 1.0f, 1.0f, 0.65f);
		}
	}
}
