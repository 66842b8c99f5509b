// Stand-in for the yang engine (served by no registry): runs the current state. Each step drains
// the event queue through rawEvent and the handlers, then steps the state; draw draws it.
package yang.util.statesystem;

import yang.events.YangEventQueue;
import yang.events.listeners.YangEventListener;
import yang.graphics.defaults.DefaultSurface;
import yang.graphics.font.YangFont;
import yang.model.enums.UpdateMode;

public class YangProgramStateSystem extends DefaultSurface implements YangEventListener {
	public YangProgramState<?> mCurrentState;
	public int mWidth, mHeight;
	private final YangEventQueue mEventQueue = new YangEventQueue();

	public YangProgramStateSystem(boolean autoStart, boolean debug) {
	}

	public void setUpdateMode(UpdateMode mode) {
	}

	public YangEventQueue getEventQueue() {
		return mEventQueue;
	}

	public void initDebugOutput(YangFont font) {
	}

	/** The first time a state is set it gets its fields, then postInit, initGraphics and the surface size. */
	@SuppressWarnings("unchecked")
	public <ThisType extends YangProgramStateSystem> void setState(YangProgramState<ThisType> state) {
		if (mCurrentState != null && mCurrentState != state)
			mCurrentState.stop();
		mCurrentState = state;
		if (!state.mInitialized) {
			state.mInitialized = true;
			state.mStateSystem = (ThisType) this;
			state.mGraphics = mGraphics;
			state.mGraphics2D = mGraphics2D;
			state.mGraphics3D = mGraphics3D;
			state.mGFXLoader = mGFXLoader;
			state.mStrings = mStrings;
			state.postInit();
			state.initGraphics();
			state.surfaceSizeChanged(mWidth, mHeight);
		}
	}

	@Override
	public void surfaceSizeChanged(int width, int height) {
		mWidth = width;
		mHeight = height;
		if (mCurrentState != null)
			mCurrentState.surfaceSizeChanged(width, height);
	}

	@Override
	public void restartGraphics() {
		if (mCurrentState != null)
			mCurrentState.restartGraphics();
	}

	@Override
	public void step(float deltaTime) {
		mEventQueue.handleEvents(this);
		if (mCurrentState != null) {
			mCurrentState.mStateTimer += deltaTime;
			mCurrentState.step(deltaTime);
		}
	}

	@Override
	public void draw() {
		if (mCurrentState != null)
			mCurrentState.draw();
	}

	public void exit() {
	}
}
