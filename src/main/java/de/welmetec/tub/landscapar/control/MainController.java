/*
 * Runs the program as a state system that owns the camera and the system caller, forwards events
 * and camera pictures to the current state, and starts or stops the camera as states change. draw
 * stages start-up over its first four frames: the splash logo, then the font and debug output,
 * then textures, and then start(). start enters mStartState only when the camera reports OK; until
 * then step just drains the event queue. After start-up, a countdown in mLogoCounter keeps the
 * logo on screen until it runs out or the user taps.
 */
package de.welmetec.tub.landscapar.control;

import de.welmetec.tub.abstractcamera.AbstractCamera;
import de.welmetec.tub.abstractcamera.picture.AbstractPicture;
import de.welmetec.tub.landscapar.control.states.CameraState;
import de.welmetec.tub.landscapar.graphics.StandardTextures;
import de.welmetec.tub.landscapar.graphics.gui.LandscapeBasicGUI;

import java.nio.ByteBuffer;

import yang.events.eventtypes.YangEvent;
import yang.events.eventtypes.YangPointerEvent;
import yang.graphics.font.DrawableString;
import yang.graphics.textures.TextureCoordinatesQuad;
import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.translator.Texture;
import yang.graphics.translator.glconsts.GLMasks;
import yang.model.enums.UpdateMode;
import yang.util.statesystem.YangProgramState;
import yang.util.statesystem.YangProgramStateSystem;

public class MainController extends YangProgramStateSystem {
	/**
	 * Only when true does drawBeta draw the yellow "Beta" label.
	 */
	public static boolean DRAW_BETA;

	public static final boolean AUTO_START = true;

	/**
	 * Set by start when the camera is not OK; while set, step only handles events and keyUp lets
	 * the back key exit.
	 */
	private boolean mNoStep;

	protected DrawableString mStartString;
	protected DrawableString mResumingString;
	protected DrawableString mNoCameraString;
	protected DrawableString mBetaString;
	public Texture mSplashLogo;

	public float mMicrophoneLevel = 0;
	public int mFrameCount = 0;

	public AbstractSystemCaller mSystemCaller;

	public AbstractCamera mCamera;
	public ProgramState mStartState;

	protected boolean mTapped = false;

	public float mLogoCounter = 0f;

	public float mTotalMemory;

	public boolean mIsLowMemDevice;

	public boolean mStarted = false;

	public MainController(AbstractCamera camera, AbstractSystemCaller systemCaller) {
		super(AUTO_START, true);
		mCamera = camera;
		mSystemCaller = systemCaller;
		camera.setMainController(this);
		super.setUpdateMode(UpdateMode.ASYNCHRONOUS);
		// Max heap in bytes divided by 1024 and then 1000, roughly megabytes; for example,
		// 67108864 bytes gives 65.536, which is not low-memory, because the threshold is below 30.
		mTotalMemory = Runtime.getRuntime().maxMemory() / 1024F / 1000;
		mIsLowMemDevice = mTotalMemory < 30;
		TextureCoordinatesQuad.BIASPIXELS = 0;
	}

	public void start() {
		mNoStep = !mCamera.isCameraOK();
		// Strings are handed over before the camera check, so the system caller has them even when
		// no state starts.
		mSystemCaller.mStrings = mStrings;
		if (mNoStep) {
			return;
		}

		// This calls super.setState directly, so it bypasses this class's override and its camera
		// start and stop handling.
		super.setState(mStartState);
		mStarted = true;
	}

	@Override
	public void step(float deltaTime) {
		// Before start, or without a camera, events are still consumed so pointerUp and keyUp keep
		// working, but no state is stepped.
		if (!mStarted || mNoStep) {
			getEventQueue().handleEvents(this);
			return;
		}
		if (mLogoCounter > 0) {
			// The counter can drop below zero; draw and the overlay only check for a value above
			// zero.
			mLogoCounter -= deltaTime;
		}
		mCamera.checkPreviewUpdate();
		super.step(deltaTime);
	}

	@Override
	public boolean rawEvent(YangEvent yangEvent) {
		// Every raw event goes to the current state if one exists; returning false leaves it
		// unconsumed.
		if (mCurrentState != null) {
			yangEvent.handle(mCurrentState);
		}
		return false;
	}

	@Override
	public <ThisType extends YangProgramStateSystem> void setState(YangProgramState<ThisType> state) {
		super.setState(state);
		// The base state change comes first; a CameraState starts the camera if it is not already
		// running, and any other state stops a running camera.
		if (state instanceof CameraState) {
			if (!mCamera.mRunning) {
				mCamera.start();
			}
		} else if (mCamera.mRunning) {
			mCamera.stop();
		}
	}

	public void cameraUpdate(AbstractPicture cameraPicture) {
		// Pictures reach only a CameraState; in any other state they are dropped.
		if (mCurrentState instanceof CameraState) {
			((CameraState) mCurrentState).cameraPreviewUpdate(cameraPicture);
		}
	}

	public boolean isStarted() {
		return mStarted;
	}

	protected void drawBeta() {
		if (!DRAW_BETA) {
			return;
		}
		if (mBetaString == null) {
			mBetaString = new DrawableString("Beta");
			mBetaString.setAnchors(0.5f, 0.5f);
		}
		mGraphics2D.setColor(1, 0.85f, 0.1f);
		mBetaString.draw(0, -0.2f, 0.25f);
	}

	protected void drawLogo() {
		mGraphics.bindTexture(mSplashLogo);
		mGraphics2D.setWhite();
		mGraphics2D.drawRectCentered(0, 0.55f, 1.4f, 0.4f);
	}

	protected void drawResume() {
	}

	protected void drawSplash() {
		mGraphics2D.activate();
		mGraphics.clear(0, 0, 0, 0, GLMasks.DEPTH_BUFFER_BIT);
		mGraphics.bindTexture(null);
		mGraphics2D.setColor(0, 0, 0.1f);
		drawLogo();
	}

	@Override
	public void draw() {
		// Each start-up stage runs on its own frame and draws the splash, so loading is spread
		// over frames 0 to 3.
		if (mFrameCount == 0) {
			mSplashLogo = mGFXLoader.getImage("logo", TextureFilter.LINEAR);
			drawSplash();
			mFrameCount++;
		} else if (mFrameCount == 1) {
			StandardTextures.loadFont(mGraphics2D);
			initDebugOutput(DrawableString.DEFAULT_PROPERTIES.mFont);
			drawSplash();
			drawBeta();
			mFrameCount++;
		} else if (mFrameCount == 2) {
			StandardTextures.loadTextures(mGraphics2D);
			drawSplash();
			drawBeta();
			mFrameCount++;
		} else if (mFrameCount == 3) {
			// start runs only after the font and textures are loaded; the logo lingers for 3.2
			// units of step's deltaTime unless a tap has already come.
			start();
			mFrameCount++;
			if (!mTapped) {
				mLogoCounter = 3.2f;
			}
			drawSplash();
			drawBeta();
		} else if (!mCamera.isCameraOK()) {
			mGraphics.clear(0, 0, 0.1f);
			if (mNoCameraString == null) {
				// The message is built once, on first need, from the string table.
				mNoCameraString = mStrings.createDrawableFormatString("no_camera");
				mNoCameraString.setCentered();
			}
			mGraphics2D.setColor(LandscapeBasicGUI.CL_ERROR);
			mNoCameraString.draw(0, 0, 0.2f);
		} else {
			mGraphics.clear(0, 0, 0f, 0f, GLMasks.DEPTH_BUFFER_BIT);
			mCamera.step(0);
			super.draw();
			// The logo overlay is suppressed while the current state reports too little memory;
			// the cast assumes the current state is a ProgramState.
			if (mLogoCounter > 0)
				if (mCurrentState == null || !((ProgramState) mCurrentState).mNotEnoughMem) {
					drawLogo();
					drawBeta();
				}
		}
	}

	public String shareCurrent(ByteBuffer currentPicture, boolean withCameraPicture, boolean toFacebook) {
		return mCamera.sharePicture(currentPicture, mGraphics.mScreenWidth, mGraphics.mScreenHeight, withCameraPicture, toFacebook);
	}

	public String saveCurrent(ByteBuffer currentPicture, boolean withCameraPicture) {
		return mCamera.savePicture(currentPicture, mGraphics.mScreenWidth, mGraphics.mScreenHeight, withCameraPicture);
	}

	@Override
	public void exit() {
		System.exit(0);
	}

	@Override
	public void pointerUp(float x, float y, YangPointerEvent event) {
		if (!mTapped) {
			mTapped = true;
			// Only the first tap counts, and it ends the logo countdown at once.
			mLogoCounter = 0.000f;
		}
	}

	@Override
	public void keyUp(int keyCode) {
		// Key 313 exits only during start-up frames or without a camera; otherwise keys are left
		// to the states.
		if (mFrameCount <= 3 || mNoStep) {
			// back key
			if (keyCode == 313) {
				System.exit(0);
			}
		}
	}

	public void sendExamplePdf() {
		mSystemCaller.sendPdf();
	}
}
