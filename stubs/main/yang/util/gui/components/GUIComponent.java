// Stand-in for the yang engine (served by no registry): a GUI component with bounds relative to
// its parent, drawing passes and a caption. A click tells the GUI's action listener.
package yang.util.gui.components;

import yang.graphics.font.DrawableString;
import yang.util.gui.BasicGUI;
import yang.util.gui.GUIPointerEvent;

public class GUIComponent {
	public BasicGUI mGUI;
	public GUIContainer mParent;
	public float mLeft, mTop, mWidth, mHeight;
	public boolean mVisible = true;
	public boolean mEnabled = true;
	public boolean mPressed;
	public GUIPass[] mPasses = new GUIPass[0];
	public DrawableString mCaption;

	public void setPasses(GUIPass... passes) {
		mPasses = passes;
	}

	/** The first pass of that class. */
	public <T> T getPass(Class<T> passClass) {
		for (GUIPass pass : mPasses)
			if (passClass.isInstance(pass))
				return passClass.cast(pass);
		return null;
	}

	/** Opposite corners. */
	public void setBounds(float x1, float y1, float x2, float y2) {
		setPosAndExtents(x1, y1, x2 - x1, y2 - y1);
	}

	public void setBounds(GUIComponent other) {
		setPosAndExtents(other.mLeft, other.mTop, other.mWidth, other.mHeight);
	}

	public GUIComponent setPosAndExtents(float x, float y, float width, float height) {
		mLeft = x;
		mTop = y;
		mWidth = width;
		mHeight = height;
		return this;
	}

	public void setCaption(DrawableString caption) {
		mCaption = caption;
	}

	public GUIComponent createCaption(String text) {
		setCaption(new DrawableString(text).setCentered());
		return this;
	}

	public float getAbsoluteLeft() {
		return mParent == null ? mLeft : mParent.getAbsoluteLeft() + mLeft;
	}

	public float getAbsoluteTop() {
		return mParent == null ? mTop : mParent.getAbsoluteTop() + mTop;
	}

	public boolean isShown() {
		return mVisible && (mParent == null || mParent.isShown());
	}

	/** The component under the GUI point, or null. */
	public GUIComponent getComponentAt(float x, float y) {
		float left = getAbsoluteLeft(), top = getAbsoluteTop();
		return mVisible && x >= left && x < left + mWidth && y >= top && y < top + mHeight ? this : null;
	}

	public void draw() {
		if (!mVisible)
			return;
		float left = mGUI.toScreenX(getAbsoluteLeft()), top = mGUI.toScreenY(getAbsoluteTop());
		for (int i = 0; i < mPasses.length; i++)
			if (mPasses[i] != null) {
				mGUI.mGraphics.bindTexture(mGUI.mPassTextures[i]);
				mPasses[i].draw(mGUI, this, left, top, left + mWidth, top - mHeight);
			}
	}

	public void guiClick(GUIPointerEvent event) {
		if (mGUI.mActionListener != null)
			mGUI.mActionListener.onGUIAction(this);
	}

	/** A copy of the same class with the same passes, caption and bounds. */
	public GUIComponent cloneSwallow(boolean withParent) {
		try {
			GUIComponent clone = getClass().getDeclaredConstructor().newInstance();
			clone.setBounds(this);
			clone.mPasses = mPasses.clone();
			clone.mCaption = mCaption;
			clone.mGUI = mGUI;
			clone.mParent = withParent ? mParent : null;
			return clone;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
