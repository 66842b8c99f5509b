package de.welmetec.tub.landscapar.control.states;

import android.graphics.Bitmap;

import de.welmetec.tub.abstractcamera.AbstractCamera;
import de.welmetec.tub.abstractcamera.picture.AbstractPicture;
import de.welmetec.tub.landscapar.control.Corner;
import de.welmetec.tub.landscapar.control.HomographyCaller;
import de.welmetec.tub.landscapar.control.MainController;
import de.welmetec.tub.landscapar.control.visionanalysis.Labelizer;
import de.welmetec.tub.landscapar.control.visionanalysis.landscape.ExtendedTerrainScanner;
import de.welmetec.tub.landscapar.control.visionanalysis.landscape.TerrainScanner;
import de.welmetec.tub.landscapar.graphics.StandardTextures;
import de.welmetec.tub.landscapar.graphics.gui.LandscapeGUI;
import de.welmetec.tub.landscapar.graphics.landscape.ARLandscapeViewer;
import de.welmetec.tub.landscapar.graphics.landscape.LandscapeViewer;
import de.welmetec.tub.landscapar.model.Debug;
import de.welmetec.tub.landscapar.model.TerrainKernel;

import yang.events.eventtypes.YangEvent;
import yang.events.eventtypes.YangPointerEvent;
import yang.graphics.buffers.IndexedVertexBuffer;
import yang.graphics.defaults.kernels.CosineKernel;
import yang.graphics.font.DrawableString;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.translator.Texture;
import yang.graphics.util.Camera3D;
import yang.graphics.util.TextureCreator;
import yang.math.objects.matrix.YangMatrix;
import yang.model.DebugYang;

/**
 * The LandscapeCreatorState takes care of the whole landscape creation process, from finding the
 * paper marker through extracting its features up to drawing the landscape in AR.
 *
 * 1.) The tracker detects the marker in the camera preview. The detected points give a homography
 *     which describes where and how large the marker appears in the video feed.
 * 2.) When a scan is started, a picture is taken with the camera and processed by the Labelizer,
 *     which labels the colored areas of the picture.
 * 3.) The TerrainScanner evaluates the labels and creates and smooths the terrain heights, which
 *     are turned into a terrain mesh by the landscape viewer.
 * 4.) The landscape is raised and drawn on top of the marker.
 *
 * The current flow state can be set using the setFlowState method. Following flow states exist:
 *
 * 0 FINDING:  the marker is searched in the camera preview; the scan button is shown.
 * 1 SCANNING: a picture has been taken and is being labeled and scanned. When done, the
 *             state goes to 2.
 * 2 VIEWING:  the landscape is raised and drawn on top of the marker. Going back resets
 *             the state to 0.
 * 3 PHOTO:    photo mode; screenshots can be saved or shared. Going back returns to state 2.
 * 4 WAITING:  set after sharing a screenshot; the landscape is not drawn until the graphics
 *             are restarted, which returns to state 2.
 */
public class LandscapeCreatorState extends MarchingState {

	// --- FLOW STATE DEFINITION---

	public final static int STATE_FINDING = 0; // the state the app is in as long as it is trying find the AR paper/marker
	public final static int STATE_SCANNING = 1; // the state the app is in during which the landscape is scanned
	public final static int STATE_VIEWING = 2; // the state for getting the viewing controls
	public final static int STATE_PHOTO = 3; // the state for getting screenshot post processing controls
	public final static int STATE_WAITING = 4; // the state for waiting until screenshot is done

	// -- DEBUG FLAGS --

	public static boolean DRAW_GUI = true;
	public static final boolean DEBUG_LANDSCAPE = false;
	public static final boolean TREE_TERRAIN_SCANNER = true;

	public static final boolean TERRAIN_SPLATTING = true;
	public static boolean USE_LIGHTMAP = true;
	public static boolean	INITIAL_HOMOGRAPHY = true; // switch marker tracking on on camera start
	public static boolean 	DRAW_REPROJECTED_POINTS = false;

	// -- PAPER SIZE DEFINITIONS --

	public int mCurrentPaperSizeIndex;
	/**
	 * Indexed in parallel with PAPER_SIZE_STRINGS. setPaperSize accepts only 0 to 2.
	 */
	public final static float[] PAPER_SIZES = {HomographyCaller.DIN_A4_X, 1.294f, 1.00001f};
	public final static String[] PAPER_SIZE_STRINGS = {"DIN A", "Letter", "Square"};

	// -- CLASS MEMBERS --

    public ARLandscapeViewer mLandscape;
    public LandscapeGUI mGUI;

    protected Labelizer mLabelizer;

	protected YangMatrix mTransfMatrix;

	private float[][] heights;

	/**
	 * Cleared only after more than MIN_CORRECT_FRAMES good frames. The scan button needs it at 0.
	 */
	public int mDropFrameCount = 0; // how many frames in a row the corners have not been found

	// -- STATE STRINGS --

	private DrawableString mCornersOutOfRangeHelp;
	private DrawableString mCornersOutOfRangeString;
	private DrawableString mHoldStillString;
	private DrawableString mNoPaperFoundHelp;
	private DrawableString mNoPaperFoundString;
	private DrawableString mNoPaperFoundViewHelp;
	private DrawableString mNotEnoughMemString;
	private DrawableString mPleaseWaitString;
	private String mScanningFailedString;
	private DrawableString mScanningString;
	private DrawableString mTooFarHelp;
	private DrawableString mTooFarString;
	private DrawableString mTopScanHelp;
	private DrawableString mTopViewHelp;

	// -- THREAD CONTROL VARS --

	protected boolean mStartLabelizing = false;
    protected boolean mLabelizerFailed = false;
    protected boolean mFinishedTerrainScanner = false;
    protected boolean mTerrainRaised = false;

    public int mScreenshotType = 0;
    public boolean mTakeScreenshot = false;


	private long mPointerStartTime;


	// -- DRAW CALL VARS

	private boolean mCornersInScreen = true;
	protected boolean mDistanceOK = true;

	private boolean mRecreateMipMap = false;

    private int mFlowState = STATE_FINDING;

	public boolean mUpdateLightSource = false;

	// below stuff is for debugging purposes only

	// with this interface, labels or terrain scanner results can be shown
	public int mDrawTexture;
	Texture mHeightTexture = null;
	Texture mLabelTexture = null;
	Texture mThresMapTexture = null; // used by both image threshold and warped img
	Texture mScreenshotTexture = null;


	// -- EXTRACTION PROGRESS --

	private boolean mPictureProcessed = true;
    public boolean mSimpleMode = false;
    public boolean mWeatherSet = false;
	// indicates which extraction process is active:
	// 0 = labelizer, 1 = terrain height creation, 2 = smoothing, other values = none
    public int mProgressStep = -1;


	// -- HOME BUTTON STATE RESET --

	private boolean 	mResetState = false; // set when state is reset via going to state 0

	private int  		mFrameOKCount = 0; // how many frames in a row tracking state has been "perfect"

	// -- TRACKER --

	public float mStretch = 1f;

	private boolean mNoPointerUpEvent = false;

    // -- TERRAIN SETTINGS --

		private static int PATCHES_Y = 100;

        public static final int SMOOTHING = 3;

        /** Border passed to the terrain height creation */
        public static final int BORDER = 3;

        /**
         * The correct frames that must occur before the landscape editing may start.   */
        public static final int MIN_CORRECT_FRAMES = 6;

        /** Perimeter ratio the paper must exceed to keep the distance OK */
        public static final float MIN_PERI_RATIO1 = 1.07f;

        /** Perimeter ratio the paper must exceed for the distance to become OK again */
        public static final float MIN_PERI_RATIO2 = 1.1f;


    protected TerrainScanner mTerrainScanner = new ExtendedTerrainScanner();


    public LandscapeCreatorState() {

        super();
		mLandscape = new ARLandscapeViewer();

		mHomographyActive = INITIAL_HOMOGRAPHY;
		mDrawEdgeDebug = false;

	}


    @Override
    public void postInit() {
        super.postInit();

        // on SDK version 16, lightmapping is turned off unless ALWAYS_LIGHTMAPPING is set
        USE_LIGHTMAP = Debug.ALWAYS_LIGHTMAPPING || mStateSystem.mSystemCaller.getSDKVersion() != 16;
        mLandscape.mCreateLightmap = USE_LIGHTMAP;

    }

    public boolean isLandscapeCreated() {

		// True only for STATE_VIEWING and STATE_PHOTO.
		return mFlowState >= STATE_VIEWING && mFlowState != STATE_WAITING;
	}

    public int getFlowState() {
		return mFlowState;
	}

	public void setPaperSize(int paperSizeType) {
		float ratio = PAPER_SIZES[paperSizeType];
		mTracker.setPaperSize(ratio);

		mCurrentPaperSizeIndex = paperSizeType;

	}


    @Override
	public void surfaceSizeChanged(int width, int height) {


		super.surfaceSizeChanged(width, height);
		if (mGUI != null) 	{
			mGUI.refreshCoordinateSystem();
			mGUI.arrange();
		}

	}
	protected void setFlowState(int flowState) {
		mFlowState = flowState;
	}

    @Override
	public void initGraphics() {
		int textureSize;

		// -- LANDSCAPE INIT CALLS --
		p("Maximum memory is: " + Runtime.getRuntime().maxMemory() / 1024f / 1000f);
		// maxMemory is divided by 1024 and then 1000. A 24 MiB heap gives 24.576 and passes, while
		// 23 MiB gives 23.552 and fails. When it fails, onStep does nothing, derivedDraw shows
		// only the message, and any raw event exits the process.
		mNotEnoughMem =  Runtime.getRuntime().maxMemory() / 1024f / 1000f <= 24;


		// the texture size depends on the screen width
		textureSize = mGraphics.mScreenWidth <= 320 ? 256 : mGraphics.mScreenWidth <= 800 ? 512 : 1024;
		mLandscape.initDefaultCompletely(mGraphics3D, textureSize);
		// PATCHES_Y divides the labelizer width in onStep. The smaller value gives fewer patches on
		// small or low-memory devices.
		PATCHES_Y = (mStateSystem.mIsLowMemDevice || mGraphics.mScreenWidth <= 400) ? 64 : 100;



		// Letter is the size used at start.
		setPaperSize(1);

		// -- GUI INIT CALLS --

		mGUI = new LandscapeGUI(mStateSystem, this);
		mGUI.init(mStateSystem.mCamera.getBarWidth(), mStrings);


		mStretch = mStateSystem.mCamera.getStretch();
		mTracker.mStretch = mStretch;
		mTracker.mHomography.mStretch = mStretch;
		mTracker.mHomography.mRatioRelation = mStateSystem.mCamera.getRatioRelation();
		mTracker.mHomography.setRatio(mStateSystem.mCamera.getPreviewRatio());


		mGraphics3D.activate();

		mLandscape.createSkySphere(mTracker.mHomography.mWorldScale * 30 , StandardTextures.SKY);


		// --- STRING DEFINITIONS ----

        DrawableString.DEFAULT_HORIZONTAL_ANCHOR = 0.5f;
        DrawableString.DEFAULT_VERTICAL_ANCHOR = 0.5f;
        mCornersOutOfRangeString = mStrings.createDrawableString("corners_out_of_range");
        mNoPaperFoundString = mStrings.createDrawableString("no_paper_found");

		mScanningFailedString = mStrings.getRawString("scanning_failed");

        mPleaseWaitString = mStrings.createDrawableString("please_wait");
        mHoldStillString = mStrings.createDrawableString("hold_still");
        mScanningString  = mStrings.createDrawableString("scanning");

        mTooFarString = mStrings.createDrawableString("too_far");

        DrawableString.DEFAULT_SIZE = 0.125f;
        DrawableString.DEFAULT_LINE_WIDTH = 2.0f;
		mGUI.mAboutMessage = mStrings.createDrawableFormatString("about");
		mGUI.mAboutMessage.setConstant();

        mNotEnoughMemString = mStrings.createDrawableFormatString("not_enough_mem");
        mNotEnoughMemString.setConstant();
        DrawableString.DEFAULT_HORIZONTAL_ANCHOR = 0f;

		mGUI.mCommunityMessage = mStrings.createDrawableFormatString("community");
		mGUI.mCommunityMessage.setCentered().setSize(0.14f).setConstant();

		mGUI.mSendPDFMessage = mStrings.createDrawableFormatString("send_email");
		mGUI.mSendPDFMessage.setCentered().setSize(0.14f).setConstant();

		mGUI.mHelpMessage = mStrings.createDrawableFormatString("help");
		mGUI.mHelpMessage.setCentered().setSize(0.14f).setConstant();
        DrawableString.DEFAULT_LINE_WIDTH = 1.6f;

        mCornersOutOfRangeHelp = mStrings.createDrawableFormatString("corners_out_of_range_help");
        mCornersOutOfRangeHelp.setConstant();
        mNoPaperFoundHelp = mStrings.createDrawableFormatString("no_paper_help");
        mNoPaperFoundHelp.setConstant();
        mNoPaperFoundViewHelp = mStrings.createDrawableFormatString("no_paper_view_help");
        mNoPaperFoundViewHelp.setConstant();

        mTooFarHelp = mStrings.createDrawableFormatString("too_far_help");
        mTooFarHelp.setConstant();

        mTopViewHelp = mStrings.createDrawableFormatString("top_view_help");
        mTopViewHelp.setConstant();
        mTopScanHelp = mStrings.createDrawableFormatString("top_scan_help");
        mTopScanHelp.setConstant();

        // This leaves size 1 and unlimited line width for strings created later; the anchors stay
        // at 0 horizontal and 0.5 vertical.
        DrawableString.DEFAULT_SIZE = 1.0f;
        DrawableString.DEFAULT_LINE_WIDTH = Float.MAX_VALUE;


	}



    @Override
    protected void derivedCameraPreviewUpdate(AbstractPicture pic) {
        DebugYang.println("Preview", 5);
        super.derivedCameraPreviewUpdate(pic);
    }

    @Override
	public boolean rawEvent(YangEvent event) {

        // With too little memory, any input ends the process.
        if (mNotEnoughMem) System.exit(0);

		if (mGUI != null) mGUI.handleEvent(event);

        return false;
	}


    @Override
    protected void onStep(float deltaTime) {

        if (mNotEnoughMem) 	return;

        super.onStep(deltaTime);

        // In top view the chosen paper size is applied again every step.
        if (mTracker.mTopViewMode) setPaperSize(mCurrentPaperSizeIndex);

        // check the distance to the paper via the perimeter ratio; once the distance is OK,
        // the lower threshold is used to keep it OK

        float minPeriRatio = mDistanceOK ? MIN_PERI_RATIO1 : MIN_PERI_RATIO2;

        // Hysteresis: once the distance is OK it stays OK while the ratio exceeds 1.07, but once
        // lost it needs more than 1.1 to come back. A ratio of 1.08 keeps an OK state but never
        // restores a lost one. The first MIN_CORRECT_FRAMES good frames, top view mode and a ratio
        // of 0 always count as OK.
        mDistanceOK = mFrameOKCount < MIN_CORRECT_FRAMES || mTracker.mTopViewMode ||
                mPeriRatio == 0 || (mPeriRatio > minPeriRatio);

        mCornersInScreen = mTracker.cornersInScreen();

        // allow the creation of a landscape only when corners are in screen, when distance OK, when zero drop counts, when logo done, when no extra info panel is active

        mGUI.mScanButton.mEnabled =     mCornersInScreen &&
                mDropFrameCount == 0 &&
                mStateSystem.mLogoCounter <= 0f
                && mDistanceOK && (mGUI.mBoxMessage == null);


        mGUI.step(deltaTime);


        if (mLandscape.mSnowWeather != null) {
            float[] sd = mTracker.getCamera().getLookDirectionSwallow();
            // The wind strength comes from the microphone level. A level of 0.01 gives 0.35.
            // Levels up to 0.00015625 give 0 after the clamp.
            float dd = (float)Math.sqrt(mStateSystem.mMicrophoneLevel) * 4f - 0.05f;
            if (dd < 0) dd = 0;
            mLandscape.mSnowWeather.mUseWind = true;
            mLandscape.mSnowWeather.mWindFriction = 0.9f;
            // Wind follows the x and z of the look direction, never y.
            mLandscape.mSnowWeather.setWind(sd[0] * dd, 0, sd[2] * dd);
        }
        mLandscape.step(deltaTime);


        // raise the terrain once the landscape has been created
        if (isLandscapeCreated()) {
            // Each step closes 10% of the remaining gap to 1. Starting from 0.01, it takes 38
            // steps to pass 0.98.
            mLandscape.mTerrainRaise += (1f - mLandscape.mTerrainRaise) * 0.1f;

            // The upper bound makes this fire only once: after snapping to exactly 1, the gap is 0
            // and the value stays at 1.
            if (mLandscape.mTerrainRaise > 0.98f && mLandscape.mTerrainRaise < 1f) {
                mTerrainRaised = true;
                mLandscape.mTerrainRaise = 1f;
                mTerrainCreatedTime = mStateTimer; // remember when the terrain finished raising
            }

        }

        if (mStartLabelizing) {
            // The raise is cleared so the new terrain grows from flat after scanning.
            mLandscape.mTerrainRaise = 0f;

            Thread t = new Thread() {
                public void run() {
                    Bitmap cameraCanvas = mStateSystem.mCamera.picture;

                    try {
                        // The width follows the paper ratio. A picture 960 high with ratio 1.294
                        // gives a width of 1242.
                        mLabelizer =	 new Labelizer(mTracker, cameraCanvas, mGraphics, Debug.DEBUG_MODE,
                                (int) (cameraCanvas.getHeight() * getPaperRatio()),
                                cameraCanvas.getHeight(),
                                1.6666666f);
                    }
                    catch (Exception e) {
                        p("ERROR: couldn't allocate enough memory for labelizer!! ");
                        e.printStackTrace();
                        mGUI.showToast(mScanningFailedString, LandscapeGUI.TOAST_ERROR);
                        resetState();

                        return;
                    }

                    // evaluate on the labels

                    mProgressStep = 0;
                    mLabelizerFailed = !mLabelizer.evaluate();

                    if (!mLabelizerFailed) {


                        mTerrainScanner.evaluate(mLabelizer);

                        System.gc();
                        // create the terrain heights from the scanned labels


                        mProgressStep = 1;
                        // Integer division. A labelizer width of 1242 gives 12 patches with
                        // PATCHES_Y 100, or 19 with 64. A width below PATCHES_Y gives 0.
                        int patchesX = mLabelizer.getWidth() / PATCHES_Y;

                        mTerrainScanner.createTerrainHeights(patchesX, BORDER, -0.025f);

                        mProgressStep = 2;
                        // smoothen the terrain to make the transitions between height values more organic


                        mTerrainScanner.smoothTerrain(new TerrainKernel(5.4f).init(5), new CosineKernel().init(3));

                        // The mesh is built in derivedDraw when it sees mFinishedTerrainScanner,
                        // not here.
                        mStartLabelizing = false;
                        mFinishedTerrainScanner = true;

                    }
                    else {
                        // After a failed evaluation, resetState clears mStartLabelizing and
                        // returns the flow to STATE_FINDING.
                        mGUI.showToast(mScanningFailedString, LandscapeGUI.TOAST_ERROR);
                        resetState();

                    }
                }
            };
            // run() is called directly, so the scan body executes on the current thread and onStep
            // does not return until labeling, scanning and smoothing are done. The flags it sets
            // are therefore seen by the next derivedDraw.
            t.run(); // not making an extra thread

        }

    }

    private double mTerrainCreatedTime = 0d;

    public void setLightSource(float x, float y, float z) {
		mLandscape.setLight(x, y, z);
		mLandscape.refreshShadows();
	}

    public void startTerrainCreation(Labelizer labelizer) {

		// The flag set here makes the next onStep run the scan. The landscape is created 2 deep
		// and twice the paper ratio wide.
		mLandscape.setLight(1.5f, 1.5f, 0.7f);

		float ratio = mTracker.mHomography.getPaperRatio();

		mStartLabelizing = true;
		mLandscape.createLandscape(ratio * 2f, 2f);
    }
    protected void resetGlobalTransform() {
        mGraphics3D.setGlobalTransformEnabled(true);
        mGraphics3D.mWorldTransform.loadIdentity();
		mGraphics3D.mWorldTransform.translate(0, mLandscape.mWorldShift, 0);
    }

    protected void drawMaskArea() {


		IndexedVertexBuffer ivb = mGraphics3D.getCurrentVertexBuffer();
		ivb.beginQuad(false);

		double[][] corners = mTracker.mHomography.mPointsWorld;

        // Corners are put in the order 0, 1, 3, 2 at height 0, unlike the cyclic 0-1-2-3 walk used
        // for the outline. Keep this order for the quad.
        mGraphics3D.putPosition((float)corners[0][0] , 0f, (float)corners[0][1]);
		mGraphics3D.putPosition((float)corners[1][0] , 0f, (float)corners[1][1]);
		mGraphics3D.putPosition((float)corners[3][0] , 0f, (float)corners[3][1]);
		mGraphics3D.putPosition((float)corners[2][0] , 0f, (float)corners[2][1]);

        ivb.fillBuffers();

	}
    @Override
    protected void derivedDraw() {

        if (mNotEnoughMem) {
            mGraphics2D.activate();
            mGraphics2D.setColor(LandscapeGUI.CL_ERROR);
            mNotEnoughMemString.draw(0, 0, 1.4f);
            return;
        }

        final boolean landscapeCreated = isLandscapeCreated();

        final boolean drawProjectionMask;

        if (mStateSystem.mLogoCounter > 0f) {
            mGraphics2D.activate();
            mGUI.draw();

            return;
        }
        // regenerate the light mip maps on request
        if (mRecreateMipMap) mLandscape.createLightMipMaps();

        // The reset is done here rather than in resetState because it frees textures and touches
        // the GUI. resetState only raises the flag. Button 0 is the camera view, and paper size i
        // is button i + 1, matching selectPaperSize.
        if (mResetState) {
            mResetState = false;
            if (mLandscape != null) mLandscape.reset();

            if (!mTracker.mTopViewMode ) mGUI.mPaperSizeButtonsVertical[0].setActive(true);
            else {
                mGUI.mPaperSizeButtonsVertical[mCurrentPaperSizeIndex + 1].setActive(true);
                setPaperSize(mCurrentPaperSizeIndex);
            }
            mGUI.refresh();

            if (mLabelizer != null) mLabelizer.reset();
            if (mHeightTexture != null) mHeightTexture.free();
            if (mLabelTexture  != null) mLabelTexture.free();
        }

        if (mTracker.mTopViewMode)  mLandscape.mWaterBatch = mLandscape.mWaterBatchTop;
        else						mLandscape.mWaterBatch = mLandscape.mWaterBatchNorm;



        super.derivedDraw();

		mGraphics3D.activate();
		mGraphics3D.setColorFactor(1f);

		mGraphics.switchCulling(true);
		mGraphics.switchZBuffer(true);

		resetGlobalTransform();




		if (mStateSystem.mCamera.picture != null) {

            // a new picture has been taken, start the terrain creation from it
            if (!mPictureProcessed) {
                mPictureProcessed = true;
				startTerrainCreation(mLabelizer);
			}

		}


		// The mesh is built here on the draw path. landscapeCreated() is called before the flow
		// state changes. The raise starts at 0.01 so onStep's raising takes over.
		if (mFinishedTerrainScanner) {
			mTerrainScanner.createTerrainBlendWeights(TERRAIN_SPLATTING);
			mLandscape.createTerrainMesh(mTerrainScanner.mTerrainWidth, mTerrainScanner.mTerrainHeight, mTerrainScanner.mTerrainHeights, mTerrainScanner.mTerrainBlendWeights);
			landscapeCreated();

			setFlowState(STATE_VIEWING);
			mLandscape.mTerrainRaise = 0.01f;
			mFinishedTerrainScanner = false;

		}




		// This runs once after each raise, from the snap in onStep.
		if (mTerrainRaised) {

			// after each raising, refresh because something might have
			// changed in the GUI view (e.g. button removed)

			mLandscape.refreshShadows();
			mTerrainRaised = false;

            mGUI.refresh();

		if(!AbstractCamera.AUTO_RESTART_PREVIEW) mCamera.restartPreview();
		}

		if (mUpdateLightSource) {
			Camera3D cam = mTracker.getCamera();
			// The light is placed at the camera eye, with its height scaled by 0.54.
			setLightSource( cam.mEyeX, cam.mEyeY * 0.54f, cam.mEyeZ);
			mUpdateLightSource = false;
		}

		mGraphics3D.setGlobalTransformEnabled(true);


		// -- NOW DRAW THE MARKER STATE ITEMS --

		boolean framesOk = mHomographyActive && mTracker.isFrameOK();
		// check if frames are okay and allow perimeter adapting
		{

			if (framesOk) {


				if (!mTracker.mTopViewMode) {
					// Adaptation runs only while fewer than 100460 good frames have been counted.
					// Its second argument turns true after 30 good frames. A result above 0.6
					// discards the frame, and above 0.8 also restarts the tracker.
					float min = framesOk && mFrameOKCount < 100460 ? mTracker.adaptPaperCoordinates(mLandscape.mWorldShift, mFrameOKCount > 30)  : 0;

					if (min > 0.6f) {
						mFrameOKCount = 0;
						framesOk = false;
						if (min > 0.8f) mTracker.restart(0, 0, true);
					}
				}
				mFrameOKCount++;
			}

		}
		// reset the frame count if the frame is bad

		if (!framesOk) {
			// This also undoes the increment above when adaptation rejected the frame. That
			// increment takes the count from 0 to 1 even though framesOk was just set false.
			mFrameOKCount = 0;
		}

		// The mask shows only before a landscape exists, after more than MIN_CORRECT_FRAMES good
		// frames, and while no box other than the top-scan help is open.
		drawProjectionMask = !landscapeCreated && mFrameOKCount > MIN_CORRECT_FRAMES && (mGUI.mBoxMessage == null || mGUI.mBoxMessage == mTopScanHelp);

		if (framesOk) {

			// Dropped frames are cleared only after a run of good frames. Each bad frame adds one
			// below, and more than 60 shows the no-paper message.
			if (mFrameOKCount > MIN_CORRECT_FRAMES) mDropFrameCount = 0;

			// while scanning, the landscape is clipped according to the extraction progress
			float clipPlaneRight = 1f;

			if (!landscapeCreated && mLabelizer != null) {

				// Step values 0, 1 and 2 are set in that order by the scan in onStep. Any other
				// value, including the -1 set by resetState, gives 0, which skips drawing below.
				switch (mProgressStep) {
					case 0:	clipPlaneRight = mLabelizer.getProgress() * 0.8f; break;	// Labelizer 0% ... 80%
					case 1: clipPlaneRight = 0.82f; break; // terrain heights 82%
					case 2: clipPlaneRight = 0.92f; break; // Smoothing 92%
					default: clipPlaneRight = 0f; break;
				}
			}

            mLandscape.mWorldTransform.loadIdentity();

            if (clipPlaneRight < 1f) {
                // This shifts and squeezes the landscape in x so it is revealed from the left as
                // progress grows. The translate is applied before the scale. With progress 0.5 and
                // paper ratio 1.294, the shift is -0.647 and the x scale is 0.5.
                float camShiftX =  -(1f - clipPlaneRight) * getPaperRatio();
                mLandscape.mWorldTransform.translate(camShiftX, 0);
                mLandscape.mWorldTransform.scale(clipPlaneRight, 1f);
            }

			mTracker.refreshCamera();
			mLandscape.setCamera(mTracker.getCamera());



			// Nothing is drawn while waiting or at zero progress.
			if (clipPlaneRight > 0 && mFlowState != STATE_WAITING) {

                    // The lightmap is used only once the terrain is fully raised and at least 0.1
                    // timer units have passed since the raise finished in onStep.
                    mLandscape.drawAll(mLandscape.mTerrainRaise >= 1f && mStateTimer - mTerrainCreatedTime >= 0.1f && USE_LIGHTMAP);

			}
			// draw the mask around the paper area

            if (drawProjectionMask) {
                resetGlobalTransform();
                mGraphics.switchZBuffer(true);
                mGraphics.switchCulling(false);
                mGraphics.bindTexture(null);

                mGraphics3D.setShaderProgram(StandardTextures.MASK_PROGRAM);
                mGraphics3D.setWhite();
                StandardTextures.MASK_PROGRAM.setZOffset(-1.5f);
				mGraphics3D.setColorFactor(0, 0, 0, 0);
				drawMaskArea();
				mGraphics3D.setColorFactor(0.2f, 0.2f, 0.26f, 0.8f);
                StandardTextures.MASK_PROGRAM.setZOffset(0.0f);
                mGraphics3D.setOrthogonalProjection( -1f, 1.1f);
                mGraphics.switchCulling(false);
                mGraphics3D.setCameraLookAt( 0, 0, 1f, 0, 0, 0);
                mGraphics3D.drawRect(mGraphics2D.getScreenLeft() * 5f, mGraphics2D.getScreenBottom() * 5f, mGraphics2D.getScreenRight() * 5f, mGraphics2D.getScreenTop() * 5f);
            }

            // draw the objects only if the landscape is fully raised
            if (mLandscape.mTerrainRaise >= 1f) {
                drawGameObjects(false);
            }



			resetGlobalTransform();
            if (mWeatherSet) {
                // Toggling adds 128 particles while there are fewer than 256, and otherwise clears
                // them. Starting from 0, two presses reach 256 and the third clears.
                if (mLandscape.mSnowWeather.getParticleCount() < 256) {
                    mLandscape.mSnowWeather.createRandomParticles(128);
                } else {
                    mLandscape.mSnowWeather.clear();
                }
                mWeatherSet = false;
            }

			mLandscape.drawWeather();


		}

		else {
			mDropFrameCount++;
		}

		// -- ALWAYS DRAW THE INTERACTIVE GUI --

		mGraphics2D.activate();

		// set coordinates to top left
		mGraphics2D.switchGameCoordinates(false);

        mGraphics2D.setColorFactor(1);
		mGraphics2D.setDefaultProgram();
		mGraphics.bindTexture(null);


		if (!mDrawEdgeDebug && drawProjectionMask) {
			// draw edges, draw corners:
			if (mCornersInScreen && mDistanceOK)	mGraphics2D.setColor(0.4f, 0.4f, 0.6f);
			else 								mGraphics2D.setColor(0.6f, 0.4f, 0.4f);

			// (i + 1) % 4 closes the outline. The x coordinates are scaled by mStretch as
			// elsewhere.
			for (int i = 0; i < 4; i++) {
				Corner c1 = mTracker.mSmoothCorners.get(i);
				Corner c2 = mTracker.mSmoothCorners.get((i + 1) % 4);
				mGraphics2D.drawLine(c1.mPosX * mStretch, c1.mPosY, c2.mPosX * mStretch, c2.mPosY, 0.03f);
			}

			mGraphics.bindTexture(StandardTextures.CIRCLE);


			for (int i = 0; i < 4; i++) {

				mGraphics2D.drawRectCentered(mTracker.mSmoothCorners.get(i).mPosX * mStretch, mTracker.mSmoothCorners.get(i).mPosY, 0.03f);
			}
		}


		// -- DRAW LABELIZER DEBUG POINTS ---

		if (mLabelizer != null) {
            if (mLabelizer.mDebugPoints != null) {
                mGraphics2D.setColor(1f, 0.5f, 0);
                for (int i = 0; i < mLabelizer.mPointCount; i++) {
                    mGraphics2D.drawRectCentered(mLabelizer.mDebugPoints[i].mPosX, mLabelizer.mDebugPoints[i].mPosY, 0.03f);
                }
            }
        }

		mGraphics2D.setColor(1f, 1f, 1f);

		// -- DEBUG DRAWS --

		if (mDrawTexture > 0) {
			if (mStateSystem.mCamera.picture != null && mDrawTexture == 1) {

				if (mLabelTexture == null && mLabelizer != null) mLabelTexture = mLabelizer.createLabelImage();


				mGraphics.bindTexture(mLabelTexture);
			}

			switch (mDrawTexture) {

				case 1: break;
				// The first frame creates the texture and binds nothing, so it shows from the next
				// frame on.
				case 2: if (mHeightTexture == null) {
					mHeightTexture = mTerrainScanner.createHeightTexture(mGraphics);
					mGraphics.bindTexture(null);
				} else mGraphics.bindTexture(mHeightTexture); break;
				case 3: mGraphics.bindTexture(mLandscape.mShadowHelper.getDepthMap()); break;
				case 4: mGraphics.bindTexture(mLandscape.mLightmapHelper.mLightMap.mTargetTexture);
					break;
				case 5: mGraphics.bindTexture(mLandscape.mCoastTexture); break;
				case 6: if (mThresMapTexture == null) {
					mThresMapTexture = mGraphics.createTexture(TextureCreator.createGrayScaleTexture(mLabelizer.thresholdMap), new TextureProperties(TextureFilter.NEAREST));
					mGraphics.bindTexture(null);
				} else mGraphics.bindTexture(mThresMapTexture); break;
				case 7: if (mThresMapTexture == null) {
					mThresMapTexture = mGraphics.createTexture(TextureCreator.createGrayScaleTexture(mLabelizer.warpedImage), new TextureProperties(TextureFilter.NEAREST));
					mGraphics.bindTexture(null);
				} else mGraphics.bindTexture(mThresMapTexture); break;

			}



			mGraphics2D.drawRectCentered(0, 0, 1.5f);
		}

		if (DRAW_REPROJECTED_POINTS && mHomographyActive  && !mTracker.mTopViewMode) {
			mGraphics2D.setColor(1f);
			mGraphics.bindTexture(null);
			int index = 0;
			for (float[] point : mTracker.mReprojectedPoints) {

				mGraphics2D.setColor(COLORS[index++]);
				mGraphics2D.drawRectCentered(point[0],point[1], 0.1f);
			}
		}

        // -- SCREENSHOT PREPROCESSING --

        if (mScreenshotType > 0 && mTakeScreenshot) {

			boolean landscapeView = !mTracker.mTopViewMode;

            // reset state variables regardless of what was pressed
            if (mLabelizer != null) mLabelizer.reset();
            mLabelizer = null;

            if (mScreenshotType == 1) {
                String fileName = mStateSystem.saveCurrent(mGraphics.makeScreenshot(), landscapeView);

                if (fileName.startsWith("error")) {
                    mGUI.showToast( mStrings.getRawString("error_saving"), LandscapeGUI.TOAST_ERROR);
                } else {
                    mGUI.showToast( mStrings.getRawString("stored_in") + " \"LandscapAR\" directory", LandscapeGUI.TOAST_MESSAGE);
                }

            }
            if (mScreenshotType == 2) {
                if (mStateSystem.shareCurrent(mGraphics.makeScreenshot(), landscapeView, false).startsWith("error")) mGUI.showToast( mStrings.getRawString("error_sharing"), LandscapeGUI.TOAST_ERROR);
            }
            if (mScreenshotType == 3) {
                if (mStateSystem.shareCurrent(mGraphics.makeScreenshot(), landscapeView, true).startsWith("error")) mGUI.showToast( mStrings.getRawString("error_sharing"), LandscapeGUI.TOAST_ERROR);
            }

            // Sharing (types 2 and 3) parks the flow in STATE_WAITING until restartGraphics.
            // Saving steps back from STATE_PHOTO to STATE_VIEWING.
            if (mScreenshotType > 1) mFlowState = STATE_WAITING;
            else decreaseFlowState(); // saving goes back to the previous flow state

            mScreenshotType = 0;

            mGUI.refresh();

        }

        // -- DRAW MAIN STATE STRINGS, IF ANY EXIST --

		if (mScreenshotType > 0) {

            mGUI.mStateInfoColor.set(1, 1, 1, 1);
            mGUI.showStateInfo(mPleaseWaitString);

            mTakeScreenshot = true;

		}  else if (mFlowState == STATE_SCANNING) {
            mGUI.mStateInfoColor.set(1, 1, 1, 1);
			// "Hold still" stays until the labelizer reports progress.
			if (mLabelizer == null || mLabelizer.getProgress() <= 0.0f) {
				mGUI.showStateInfo(mHoldStillString);
			} else {
				mGUI.showStateInfo(mScanningString);
			}
		}

		else {

            float pulsationProgress = (float)Math.abs(Math.sin(mGraphics.mTimer * 5));
            // The alpha pulses between 0.6 and 1.
            mGUI.mStateInfoColor.set(0.9f, 0.8f, 0.1f, 1 - 0.4f * pulsationProgress);

			if (mDropFrameCount > 60)
				mGUI.showStateInfo(mNoPaperFoundString, mFlowState > STATE_SCANNING ? mNoPaperFoundViewHelp : mNoPaperFoundHelp);
			else if (mDropFrameCount == 0 && !mCornersInScreen && !landscapeCreated) {
				mGUI.showStateInfo(mCornersOutOfRangeString, mCornersOutOfRangeHelp);
			}

			else if (mFlowState == STATE_FINDING && !mDistanceOK) {
				mGUI.showStateInfo(mTooFarString, mTooFarHelp);
			}
		}

		// -- DRAW THE RAW ON SCREEN GUI --

		if (DRAW_GUI) mGUI.draw();

		mGraphics2D.switchGameCoordinates(true);
	}


	// --------  INPUT HANDLERS -------------




    @Override
	public void pointerDown(float x, float y, YangPointerEvent pointer) {

		if (mGUI != null && mFlowState != STATE_PHOTO) {
			mPointerStartTime = System.currentTimeMillis();
			mNoPointerUpEvent = mGUI.mBoxMessage != null;

		}
	}
    @Override
	public void pointerUp(float x, float y, YangPointerEvent pointer) {

		// if there is a GUI and not in photo mode, check if there is button interaction
		if (mGUI != null && mFlowState != STATE_PHOTO) {

			if (mFlowState == STATE_SCANNING) 	 return;
			// A press made while a message box was open does not act on release.
			if (mNoPointerUpEvent) return;


			long timePressed = System.currentTimeMillis() - mPointerStartTime;


			// Only taps between the two side bars restart tracking or show help.
			if (x > mGraphics2D.getScreenLeft() + mGUI.mBarWidth && x < mGraphics2D.getScreenRight() - mGUI.mBarWidth)  {
				if (!mTracker.mTopViewMode)  {
					// The tracker restarts at the tap only when no picture is waiting to be
					// processed.
					if (mPictureProcessed) {
						setPaperSize(mCurrentPaperSizeIndex); // reset the "user" picked size
						mTracker.restart(x, y, true);
					}
				} else {
					if (mFlowState <= STATE_VIEWING)
						if (mFlowState == STATE_FINDING) 	mGUI.showMessageBox(mTopScanHelp);
						else 								mGUI.showMessageBox(mTopViewHelp);
				}
				mHomographyActive = true;

			}

		}

	}

    @Override
	public void debugButtonPressed(String key) {

		try {

            if (mGUI == null) return;


            // Keys match by prefix, so menu labels such as "Mip maps", "Lightmap on/off", "Debug
            // SySo" and "Privacy policy" reach these branches. Every branch is tested, and
            // exceptions are printed and swallowed.
            if (key.startsWith("Privacy")) {
                getMainController().mSystemCaller.openPrivacyStatement();
            }

			if (key.startsWith("Help")) {
				mGUI.showMessageBox(mGUI.mHelpMessage);
			}

			if (key.startsWith("About")) {
				mGUI.showMessageBox(mGUI.mAboutMessage);
			}


			if (key.startsWith("Community")) {
				mGUI.showMessageBox(mGUI.mCommunityMessage);
			}


			if (key.startsWith("Example")) {
				mGUI.showMessageBox(mGUI.mSendPDFMessage);
			}

			if (key.startsWith("Corners")) {
				mDrawEdgeDebug = !mDrawEdgeDebug;
			}



			if (key.startsWith("Water")) {
				mLandscape.mUseWater = !mLandscape.mUseWater;
			}

			if (key.startsWith("SendPDF")) {
                mStateSystem.sendExamplePdf();
			}

			if (key.startsWith("Focus")) {
				mStateSystem.mCamera.changeFocus();
			}
			if (key.startsWith("SetSun")) {
                mUpdateLightSource = true;
			}

			if (key.startsWith("Labels")) {
				if (mDrawTexture == 1) 	mDrawTexture = 0;
				else 					mDrawTexture = 1;
			}
			if (key.startsWith("Lightmap")) {
				USE_LIGHTMAP = !USE_LIGHTMAP;
			}

			if (key.startsWith("Mip")) {
                mRecreateMipMap = true;
			}
            if (key.startsWith("Weather")) {
                mWeatherSet = true;
            }

			if (key.startsWith("Heights")) {
				if (mDrawTexture == 2) 	mDrawTexture = 0;
				else 					mDrawTexture = 2;
			}

			if (key.startsWith("Depth")) {
				if (mDrawTexture == 3) 	mDrawTexture = 0;
				else 					mDrawTexture = 3;
			}

			if (key.startsWith("Lighttexture")) {
				if (mDrawTexture == 4) 	mDrawTexture = 0;
				else 					mDrawTexture = 4;
			}

			if (key.startsWith("ThresMap")) {
				if (mDrawTexture == 6) 	mDrawTexture = 0;
				else 					mDrawTexture = 6;
			}

			if (key.startsWith("WarpedImg")) {
				if (mDrawTexture == 7) 	mDrawTexture = 0;
				else 					mDrawTexture = 7;
			}

			if (key.startsWith("Reprojected")) {
				DRAW_REPROJECTED_POINTS = !DRAW_REPROJECTED_POINTS;
			}

			if (key.startsWith("Coast")) {
				if (mDrawTexture == 5) 	mDrawTexture = 0;
				else 					mDrawTexture = 5;
			}

			if (key.startsWith("Save labels")) {
				mLabelizer.saveBitmap();
			}

			if (key.startsWith("Environment")) {
				mLandscape.mEnvironmentMapping = !mLandscape.mEnvironmentMapping ;
			}

			if (key.startsWith("Torchmode")) {
                mStateSystem.mCamera.toggleTorch();
			}


			if (key.startsWith("Setting")) {
				mLandscape.mTerrainType++;
				if (mLandscape.mTerrainType > 2) mLandscape.mTerrainType = 0;
			}

			if (key.startsWith("Reset")) {
				resetState();
			}
			if (key.startsWith("Paper")) {
                mStateSystem.mCamera.changeFocus();
			}

			if (key.startsWith("Debug")) {
				DebugYang.DEBUG_LEVEL = 10;
			}
			if (key.startsWith("No shadow mip maps")) {
				LandscapeViewer.STATIC_WORLD_SHADOWS = false;
			}



		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
	public String[] getDebugButtonKeys() {
		if (Debug.DEBUG_MODE) return new String[]{"Mip maps", "Lightmap on/off", "Water on/off", "Depth", "Lighttexture", "Coast", "WarpedImg", "Labels",
                "ThresMap",
                "Heights", "No shadow mip maps", "Save labels", "Weather", "Corners", "Reprojected points", "Debug SySo", "Help", "About", "Community", "Example" };
		else return new String[] {"Help", "About", "Community", "Example", "Privacy policy"};
	}

	public void decreaseFlowState() {

        // From STATE_VIEWING this resets to finding, and from STATE_PHOTO it returns to viewing.
        // In any other state, including finding, scanning and waiting, it exits the process.
        if (mFlowState == STATE_VIEWING)    resetState();
        else if (mFlowState == STATE_PHOTO) {
            setFlowState(STATE_VIEWING);
            mCamera.restartPreview();
            mGUI.refresh();
		}
        else System.exit(0);
	}

    public void resetState() {
        // GPU resources are not freed here. mResetState hands that work to the next derivedDraw.
        mFlowState = STATE_FINDING;
        mPictureProcessed = true;
        mHomographyActive = INITIAL_HOMOGRAPHY;
        mStateSystem.mCamera.picture = null;
        mStartLabelizing = false;
        mFinishedTerrainScanner = false;

        mResetState = true;


        mProgressStep = -1;
        mLandscape.mTerrainRaise = 0.0f;

        // The batch is picked again every frame from Norm or Top in derivedDraw, so after this it
        // stays null until those are rebuilt.
        mLandscape.mWaterBatch = null;
        mLandscape.mWaterBatchNorm = null;
        mLandscape.mWaterBatchTop = null;
        System.gc();
    }

    public void toPhotoMode() {
        mFlowState = STATE_PHOTO;
        // The preview is stopped only above SDK version 10.
        if (mSystemCaller.getSDKVersion() > 10) mCamera.stopPreview();
        mGUI.refresh();

    }

    @Override
	public void keyUp(int key) {


		// Back closes an open message box first. It steps the flow back only when no screenshot is
		// pending.
		if(key == 313) 	{ // back key
			try {

				if (mGUI != null && mGUI.mBoxMessage != null) {
                    // The lock is taken on the box object being cleared, not on the GUI.
                    synchronized(mGUI.mBoxMessage){
                        mGUI.mBoxMessage = null;
                    }
				}

				else if (mScreenshotType == 0) decreaseFlowState();
			} catch (Exception e) {e.printStackTrace();	}
		}

	}

    public void selectPaperSize(int buttonIndex) {

        // index 0 is the camera view, the other indices are paper sizes

        if (buttonIndex == 0) {

            mTracker.setTopViewMode(false);
            mHomographyActive = true; // back from the overlay, enable tracking again
        }
        else {

            mTracker.setTopViewMode(true);
            // Mode changes are smoothed only when a landscape already exists.
            mTracker.mSmoothModeChange = isLandscapeCreated();

            // Button 0 is the camera view, so paper size indices are shifted by one.
            setPaperSize(buttonIndex - 1);
        }
        mGUI.refresh();
	}


    public MainController getMainController() {
        return mStateSystem;
    }

    /**
     * Empty hook, called once the terrain is fully raised.
     */
    protected void drawGameObjects(boolean modelMode) {

    }

    /**
     * Empty hook, called after the mesh is built and before the flow moves to viewing.
     */
    protected void landscapeCreated() {

    }


    public float getPaperRatio() {
        return mTracker.mHomography.getPaperRatio();
    }

    @Override
    public void restartGraphics() {
        mLandscape.resume();



        // Waiting ends here. Any later state, that is photo, is stepped back to viewing, which
        // also restarts the preview.
        if (mFlowState == STATE_WAITING) mFlowState = STATE_VIEWING;

        if (mFlowState > STATE_VIEWING)  {
            decreaseFlowState();
        }

        mGUI.refresh();
    }

    /**
     * A new scan starts only from STATE_FINDING. The previous bitmap is recycled before a new
     * picture is taken. Clearing mPictureProcessed lets derivedDraw start creation once the
     * picture arrives.
     */
    public void createLandscape() {
     if (mFlowState == STATE_FINDING) {


            setFlowState(STATE_SCANNING);
            mHeightTexture = null;
            mLabelTexture = null;

            // recycle any existing bitmap
          if (mStateSystem.mCamera.picture != null) mStateSystem.mCamera.picture.recycle();
            mStateSystem.mCamera.picture = null;

            System.gc();
            mStateSystem.mCamera.takePicture(true);
            mPictureProcessed = false;
            mGUI.refresh();

        }

	}


}
