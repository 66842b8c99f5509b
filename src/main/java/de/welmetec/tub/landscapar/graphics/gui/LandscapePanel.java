/*
 * A side-bar panel that draws through one nine-patch drawer shared by every instance, plus its own
 * caption drawer, with the middle pass left null.
 */
package de.welmetec.tub.landscapar.graphics.gui;

import yang.util.gui.components.defaultdrawers.GUICaptionDrawer;
import yang.util.gui.components.defaultdrawers.GUINinePatchDrawer;
import yang.util.gui.components.defaults.GUIColoredPanel;

public class LandscapePanel extends GUIColoredPanel {

	private static GUINinePatchDrawer ninePatchDrawer = LandscapeBasicGUI.createNinePatchDrawer(0.5f, 0.5f, 1.f, 1.f);
	
	public LandscapePanel(){
		
		super.setPasses(ninePatchDrawer,
				null,
				new GUICaptionDrawer());
		
	}
}
