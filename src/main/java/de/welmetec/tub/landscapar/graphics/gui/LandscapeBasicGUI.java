/*
 * Draws the 2D GUI overlay and then, by priority, one centered message: a box message until the
 * next pointer up, otherwise a toast while its counter is above zero, otherwise the state info
 * line. The state info is cleared at the end of every draw, so callers must set it again each
 * frame. step counts the toast timer down. drawMessageBox records the size of the box it draws,
 * and handleEvent uses that size to open the help message when the state info box is tapped.
 * mMessageBoxNinePatch is not assigned here and must be set before anything is drawn.
 */
package de.welmetec.tub.landscapar.graphics.gui;

import de.welmetec.tub.landscapar.graphics.StandardTextures;

import yang.events.eventtypes.YangEvent;
import yang.events.eventtypes.YangPointerEvent;
import yang.graphics.defaults.Default2DGraphics;
import yang.graphics.font.DrawableString;
import yang.graphics.model.FloatColor;
import yang.graphics.util.ninepatch.NinePatchGrid;
import yang.graphics.util.ninepatch.NinePatchTexCoords;
import yang.util.gui.BasicGUI;
import yang.util.gui.GUICoordinatesMode;
import yang.util.gui.components.GUIComponent;
import yang.util.gui.components.defaultdrawers.GUINinePatchDrawer;

public class LandscapeBasicGUI extends BasicGUI {

    /**
     * Indices into mMessageColors used by showToast(String, int): 0 is white, 1 yellow, 2 red; any
     * other value throws ArrayIndexOutOfBoundsException.
     */
    public static final int TOAST_MESSAGE = 0;
    public static final int TOAST_WARNING = 1;
    public static final int TOAST_ERROR = 2;

    public static final FloatColor CL_YELLOW = new FloatColor(1f, 0.9f, 0.2f);
    public static final FloatColor CL_ERROR = new FloatColor(1f, 0.1f, 0.05f);

    public static FloatColor MAIN_COLOR = new FloatColor(0.5f, 0.68f, 1f);
    /**
     * Scale from layout units to texture coordinates, 256 / 1024 = 0.25.
     */
    public static float TEX_SCALE = 256f / 1024f;
    final private float BOX_BORDER = 0.05f;
    /**
     * Vertical center of the toast and state info boxes, used both for drawing and for the hit
     * test.
     */
    private static float MSG_POS = -0.52f;

    public DrawableString mBoxMessage;
    public DrawableString mToastMessage;
    public DrawableString mStateInfo;
    public NinePatchGrid mMessageBoxNinePatch;
    public DrawableString mStateInfoHelp;
    public float mToastCounter;
    /**
     * Size of the box most recently drawn by drawMessageBox, zero until the first such draw.
     */
    private float mMsgBoxWidth;
    private float mMsgBoxHeight;
    public FloatColor[] mMessageColors = new FloatColor[] {FloatColor.WHITE.clone(), new FloatColor(0.9f, 0.8f, 0.1f),
            new FloatColor(1.0f, 0.2f, 0.05f)};
    public FloatColor mStateInfoColor = new FloatColor();
    public FloatColor mToastColor = FloatColor.WHITE.clone();
    /**
     * Starts as the same object as the initial toast color; showToast swaps in a new reference, so
     * after the first toast the two no longer match.
     */
    public FloatColor mMessageBoxColor = mToastColor;
    /**
     * Toast lifetime, counted down by step in the same units as its dt.
     */
    public float mToastTime = 4.5f;

    public float mToastFontSize = 0.135f;
    public float mMessageBoxFontSize = 1.15f;
    public float mStateInfoFontSize = 0.18f;

    public LandscapeBasicGUI(Default2DGraphics gg) {
        super(gg, GUICoordinatesMode.SCREEN, true, 4);

        // Passes 0 and 1 take the GUI image and pass 2 the font texture, so loadTextures and
        // loadFont must already have run.
        super.setPassTexture(0, StandardTextures.GUI);
        super.setPassTexture(1, StandardTextures.GUI);
        super.setPassTexture(2, DrawableString.DEFAULT_PROPERTIES.mFont.mTexture);
    }

    /**
     * Builds a drawer from an image region scaled by TEX_SCALE: the normal state uses the top-left
     * half-width by half-height part, the pressed state is shifted right by half the width and the
     * disabled state down by half the height. For 0, 0, 1, 1 the normal coordinates span 0 to
     * 0.125, both offsets are 0.125, and the border is 48 × 0.25 / 1024 ≈ 0.0117.
     */
    protected static GUINinePatchDrawer createNinePatchDrawer(float x, float y, float w, float h) {
        GUINinePatchDrawer ninePatchDrawer = new GUINinePatchDrawer();
        NinePatchGrid ninePatch = new NinePatchGrid().setBorderSize(0.02f);

        NinePatchTexCoords texCoords = new NinePatchTexCoords();
        ninePatch.setTextureBorder(texCoords.init(x * TEX_SCALE, y * TEX_SCALE, (x + w * 0.5f)
                * TEX_SCALE, (y + h * 0.5f) * TEX_SCALE).setBorder(48f * TEX_SCALE / 1024f,
                48f * TEX_SCALE / 1024f));
        ninePatchDrawer.mDefaultColor.set(MAIN_COLOR);
        ninePatchDrawer.setNinePatch(ninePatch);
        ninePatchDrawer.setNinePatchPressed(ninePatch.cloneWithTextureOffset(w * 0.5f * TEX_SCALE, 0));
        ninePatchDrawer.setNinePatchDisabled(ninePatch.cloneWithTextureOffset(0, h * 0.5f * TEX_SCALE));

        return ninePatchDrawer;
    }

    @Override
    public GUIComponent handleEvent(YangEvent evt) {
        if (evt instanceof YangPointerEvent) {
            YangPointerEvent pce = (YangPointerEvent) evt;
            // Closing the box does not consume the event, so the same pointer up still reaches
            // super.handleEvent below.
            if (mBoxMessage != null) {
                // any pointer up (action 3) will end the box message
                if (pce.mAction == 3) {
                    // Locks the same object draw locks, so a box that is being drawn finishes
                    // before the field is cleared.
                    synchronized (mBoxMessage) {
                        mBoxMessage = null;
                    }
                }
            } else if (mStateInfoHelp != null && pce.mAction == 3) {
                // Hit test against a box centered at x 0 and MSG_POS, using the size from the last
                // drawMessageBox; a hit shows the help and consumes the event by returning null.
                if (pce.mX >= -mMsgBoxWidth * 0.5f && pce.mX < mMsgBoxWidth * 0.5f) {
                    if (pce.mY > MSG_POS - mMsgBoxHeight * 0.5f && pce.mY < MSG_POS + mMsgBoxHeight * 0.5f) {
                        showMessageBox(mStateInfoHelp);
                        return null;
                    }
                }
            }
        }

        return super.handleEvent(evt);
    }

    @Override
    public void draw() {
        super.draw();

        // Local copy so the lock object cannot become null between the check and the synchronized
        // block; the field is checked again inside the lock.
        DrawableString boxMessage = mBoxMessage;
        if (boxMessage != null) {
            synchronized (boxMessage) {
                if (mBoxMessage != null) {
                    mGraphics2D.setColor(0.75f, 0.75f, 1.0f);
                    mGraphics.bindTexture(StandardTextures.GUI);
                    // Box size is string size × mMessageBoxFontSize × the string's own size + 0.1;
                    // a width of 2 at size 1 gives 2 × 1.15 + 0.1 = 2.4.
                    mMessageBoxNinePatch.drawCentered(mGraphics2D, 0, 0, mBoxMessage.mRecentStringWidth
                            * mMessageBoxFontSize * mBoxMessage.mSize + 0.1f, mBoxMessage.mRecentStringHeight
                            * mMessageBoxFontSize * mBoxMessage.mSize + 0.1f);

                    mGraphics2D.setColor(mMessageBoxColor);

                    float xpos = 0;
                    // With horizontal anchor 0 the text would start at xpos, so it is moved left
                    // by half its scaled width to sit centered.
                    if (mBoxMessage.mHorizontalAnchor == 0) {
                        xpos = -mBoxMessage.mRecentStringWidth * 0.5f * mMessageBoxFontSize * mBoxMessage.mSize;
                    }

                    mBoxMessage.draw(xpos, 0, mMessageBoxFontSize);
                }
            }
        } else if (mToastCounter > 0) {
            drawMessageBox(mToastMessage, mToastColor, 0, MSG_POS, mToastFontSize);
        } else if (mStateInfo != null) {
            drawMessageBox(mStateInfo, mStateInfoColor, 0, MSG_POS, mStateInfoFontSize);
        }

        // The check runs before mStateInfo is cleared, so the help message stays for handleEvent
        // only as long as showStateInfo is called on every frame.
        if (mStateInfo == null) {
            mStateInfoHelp = null;
        }
        mStateInfo = null;
    }

    @Override
    public void step(float dt) {
        // The counter may end slightly below zero; draw treats any value at or below zero as
        // expired.
        if (mToastCounter > 0)
            mToastCounter -= dt;
        super.step(dt);
    }

    public void showMessageBox(DrawableString message) {
        mBoxMessage = message;
    }

    public void showToast(String txt, FloatColor color) {
        mToastColor = color;
        // A new toast replaces the current one and restarts the full timer.
        mToastCounter = mToastTime;
        mToastMessage = new DrawableString(txt).setAnchors(0.5f, 0.5f);
    }

    public void showToast(String txt, int type) {
        this.showToast(txt, mMessageColors[type]);
    }

    public void showToast(String txt) {
        this.showToast(txt, mMessageColors[TOAST_MESSAGE]);
    }

    public void drawMessageBox(DrawableString str, FloatColor color, float x, float y, float fontSize) {
        mGraphics2D.setColor(0.75f, 0.75f, 1.0f);
        mGraphics.bindTexture(StandardTextures.GUI);

        // Adds a 0.1 margin and shrinks the height by 0.74; a width of 3 at font size 0.18 gives
        // 0.64, and a height of 1 gives 0.2332.
        mMsgBoxWidth = str.mRecentStringWidth * fontSize + 0.1f;
        mMsgBoxHeight = str.mRecentStringHeight * fontSize * 0.74f + 0.1f;

        mMessageBoxNinePatch.drawCentered(mGraphics2D, x, y, mMsgBoxWidth, mMsgBoxHeight);
        mGraphics2D.setColor(color);

        str.draw(x, y, fontSize);
    }

    /**
     * Lasts for a single draw only, so it must be called each frame before draw.
     */
    public void showStateInfo(DrawableString info, DrawableString helpMessage) {
        mStateInfo = info;
        mStateInfoHelp = helpMessage;
    }

    /**
     * Shows the state info without a help message.
     * 
     * @param info
     */
    public void showStateInfo(DrawableString info) {
        this.showStateInfo(info, null);
    }

}
