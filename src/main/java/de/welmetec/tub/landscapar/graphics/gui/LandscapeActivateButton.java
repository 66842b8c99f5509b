/*
 * A button that shows an on or off state through its caption color and, when clicked, switches
 * itself on and switches off the other buttons in its activation group, like a radio button. The
 * group is an array that several buttons can share through setActivationGroup.
 */
package de.welmetec.tub.landscapar.graphics.gui;

import yang.graphics.model.FloatColor;
import yang.util.gui.GUIPointerEvent;
import yang.util.gui.components.defaultdrawers.GUICaptionDrawer;
import yang.util.gui.components.defaultdrawers.GUIIconDrawer;
import yang.util.gui.components.defaultdrawers.GUITextureDrawer;

public class LandscapeActivateButton extends LandscapeButton {

    public static FloatColor mActiveColor = new FloatColor(0.9f, 0.9f, 1.0f);
    public static FloatColor mInactiveColor = new FloatColor(0.05f, 0.05f, 0.1f);

    private boolean mActive = false;
    public LandscapeActivateButton[] mActivationGroup;

    /**
     * Replaces the inherited passes with these three, in this order; setActive depends on the
     * caption drawer being at index 2.
     */
    public LandscapeActivateButton() {
        super.setPasses(new GUITextureDrawer(), new GUIIconDrawer(), new GUICaptionDrawer());
    }

    public void setActive(boolean active, boolean affectActivationGroup) {
        // Only switching a button on clears the group, and the others are switched off with the
        // group flag false so they do not recurse; switching off leaves the rest unchanged.
        if (active && affectActivationGroup && mActivationGroup != null) {
            for (LandscapeActivateButton button : mActivationGroup) {
                if (button != this)
                    button.setActive(false, false);
            }
        }
        mActive = active;
        // the caption drawer is the third pass
        GUICaptionDrawer cd = (GUICaptionDrawer) mPasses[2];
        if (mActive) {
            cd.mFontColor = mActiveColor;
        } else {
            cd.mFontColor = mInactiveColor;
        }
    }

    public void setActive(boolean active) {
        this.setActive(active, true);
    }

    public void setActivationGroup(LandscapeActivateButton[] activationGroup) {
        mActivationGroup = activationGroup;
    }

    @Override
    public void guiClick(GUIPointerEvent evt) {
        super.guiClick(evt);
        setActive(true);
    }

}
