/*
 * An icon button whose background pass is one nine-patch drawer shared by every instance, while
 * each button gets its own icon and caption drawers. The icon size is kept per button and applied
 * each time an icon is set.
 */
package de.welmetec.tub.landscapar.graphics.gui;

import yang.graphics.textures.TextureCoordinatesQuad;
import yang.util.gui.components.defaultbuttons.DefaultIconButton;
import yang.util.gui.components.defaultdrawers.GUICaptionDrawer;
import yang.util.gui.components.defaultdrawers.GUIIconDrawer;
import yang.util.gui.components.defaultdrawers.GUINinePatchDrawer;

public class LandscapeButton extends DefaultIconButton {

    /**
     * Static, so any change to this drawer affects every LandscapeButton; it covers the full 0, 0,
     * 1, 1 image region.
     */
    public static GUINinePatchDrawer ninePatchDrawer = LandscapeBasicGUI.createNinePatchDrawer(0.0f, 0.0f, 1.0f, 1.0f);
    private float mIconSize = 0.3f;

    public LandscapeButton() {
        super.setPasses(ninePatchDrawer, new GUIIconDrawer(), new GUICaptionDrawer());
        GUIIconDrawer iconDrawer = this.getPass(GUIIconDrawer.class);
        // Disabled icons are drawn white at half alpha.
        iconDrawer.mIconColorDisabled.set(1, 1, 1, 0.5f);
    }

    public void setIcon(TextureCoordinatesQuad icon) {
        super.getPass(GUIIconDrawer.class).setIcon(icon, mIconSize);
    }

    public void setIcon(TextureCoordinatesQuad icon, float size) {
        // The new size is kept and also applies to later calls of setIcon(icon).
        mIconSize = size;
        this.setIcon(icon);
    }

}
