/*
 * Base for the program's states run by MainController. postInit copies the surface, camera and
 * system caller from the state system, calls the initializationFinished hook, then creates the
 * terrain grid. Subclasses supply derivedDraw and may override onStep. draw wraps derivedDraw and
 * marks the state as drawn, while step advances a looping graphics timer before calling onStep.
 * Input handlers do nothing by default, except that key 313 exits the program.
 */
package de.welmetec.tub.landscapar.control;

import de.welmetec.tub.abstractcamera.AbstractCamera;
import de.welmetec.tub.landscapar.graphics.Drawable;

import java.util.LinkedList;

import yang.events.eventtypes.YangEvent;
import yang.events.eventtypes.YangPointerEvent;
import yang.graphics.defaults.DefaultSurface;
import yang.graphics.defaults.meshcreators.grids.TerrainCreator;
import yang.model.DebugYang;
import yang.util.statesystem.YangProgramState;

/** The abstract superclass for all states of the program, run by the {@link MainController}. */
public abstract class ProgramState extends YangProgramState<MainController> {

	public static final float PI = 3.1415927f;

	/** The camera object. */
	public AbstractCamera mCamera;

	/** The creator for the grid for drawing the landscape. Created in postInit method. */
	protected TerrainCreator mTerrain;

	public AbstractSystemCaller mSystemCaller;

	public DefaultSurface mSurface;
	
	protected float mGraphicsTimer;

	protected boolean mDrawn = true;

	protected boolean mFirstFrame = true;

	public boolean mNotEnoughMem = false;

	public void p(String line) {
		DebugYang.println(line);
	}

	@Override
	public final void draw() {
		derivedDraw();
		mDrawn = true;
	}

	@Override
	public void step(float deltaTime) {
		// The timer grows by a tenth of deltaTime and wraps to zero once past 96; for example,
		// steps of 0.016 add 0.0016 each, so it wraps after about 960 units of deltaTime.
		mGraphicsTimer += deltaTime * 0.100f;
		if (mGraphicsTimer > 2 * 48) {
			mGraphicsTimer = 0;
		}
		onStep(deltaTime);
	}

	@Override
	public void postInit() {
		mSurface = mStateSystem;
		mCamera = mStateSystem.mCamera;
		mSystemCaller = mStateSystem.mSystemCaller;
		// The hook runs before mTerrain is created, so overrides of initializationFinished cannot
		// use mTerrain.
		initializationFinished();
		mTerrain = new TerrainCreator(mGraphics3D);
	}

	/** Method for overwriting, called on every step. */
	protected void onStep(float deltaTime) {
		// empty;
	}

	@Override
	protected void initGraphics() {
		// empty;
	}

	protected void initializationFinished() {
		// empty;
	}

	/** Derived draw method for overwriting. */
	protected abstract void derivedDraw();

	@Override
	public boolean rawEvent(YangEvent event) {
		return false;
	}

	@Override
	public void pointerDown(float x, float y, YangPointerEvent event) {
		// empty;
	}

	@Override
	public void pointerMoved(float x, float y, YangPointerEvent event) {
		// empty;
	}

	@Override
	public void pointerDragged(float x, float y, YangPointerEvent event) {
		// empty;
	}

	@Override
	public void pointerUp(float x, float y, YangPointerEvent event) {
		// empty;
	}

	@Override
	public void keyDown(int keyCode) {
		// empty;
	}

	@Override
	public void keyUp(int keyCode) {
		// back key
		if (keyCode == 313) {
			// On MainController this ends the process through System.exit(0).
			mStateSystem.exit();
		}
	}

	@Override
	public void zoom(float dZoom) {
		// empty;
	}

	@Override
	public void stop() {
		// empty;
	}

	public void debugButtonPressed(String id) {
		// empty;
	}

	public String[] getDebugButtonKeys() {
		return new String[] {};
	}

	public void drawElements(LinkedList<? extends Drawable> list) {
		for (Drawable drawable : list) {
			drawable.draw(mSurface);
		}
	}

	/**
	 * Only the first length entries are drawn, and each of them must be non-null; a length larger
	 * than the array throws.
	 */
	public <DrawType extends Drawable> void drawElements(DrawType[] elements, int length) {
		for (int ii = 0; ii < length; ii++) {
			elements[ii].draw(mSurface);
		}
	}

}
