/*
 * Builds, lays out and drives the on-screen side bars of the landscape creator: a left bar for
 * edit and view settings and a right bar for scanning, the menu and photo actions. init must run
 * first: it clamps the bar width, creates every panel and button, then calls arrange for geometry
 * and refresh for visibility. refresh reads the creator's flow state, the tracker's view mode and
 * the landscape scale to pick which panels and icons show, and onGUIAction calls it again after
 * changing that state. draw and handleEvent add a clickable link strip below three specific
 * message boxes.
 */
package de.welmetec.tub.landscapar.graphics.gui;

import de.welmetec.tub.landscapar.control.MainController;
import de.welmetec.tub.landscapar.control.states.LandscapeCreatorState;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveTracker;
import de.welmetec.tub.landscapar.graphics.StandardTextures;
import de.welmetec.tub.landscapar.graphics.landscape.ARLandscapeViewer;

import yang.events.eventtypes.YangEvent;
import yang.events.eventtypes.YangPointerEvent;
import yang.graphics.font.DrawableString;
import yang.graphics.font.StringProperties;
import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureCoordinateSet;
import yang.graphics.textures.TextureCoordinatesQuad;
import yang.graphics.util.ninepatch.NinePatchGrid;
import yang.graphics.util.ninepatch.NinePatchTexCoords;
import yang.util.StringsXML;
import yang.util.gui.components.GUIComponent;
import yang.util.gui.components.GUIContainer;
import yang.util.gui.components.defaultdrawers.GUICaptionDrawer;
import yang.util.gui.components.defaultdrawers.GUIIconDrawer;
import yang.util.gui.interfaces.GUIActionListener;

public class LandscapeGUI extends LandscapeBasicGUI implements GUIActionListener {
	
	/**
	 * Child of the edit settings panel holding the paper selection buttons stacked top to bottom,
	 * one more button than there are paper sizes.
	 */
	public GUIContainer mPaperSizePanelVertical;

	public LandscapePanel mCreatePanel;
	public LandscapePanel mPhotoActionPanel;
	public LandscapePanel mEditSettingsPanel;
	public LandscapePanel mViewSettingsPanel;
	
	public LandscapePanel mActionLeftPanel;
	
	
	public LandscapePanel mActionPanel;
	public LandscapePanel mPaperSizePanelHorizontal;
	
	

	public LandscapeButton mScanButton;
	public LandscapeButton mMenuButton;
	
	public LandscapeButton mPhotoButton;
	public LandscapeButton mSaveBitmapButton;
	public LandscapeButton mShareButton;
	public LandscapeButton mFacebookButton;
	
	public LandscapeButton mSwitchViewButton;
	public LandscapeButton mPaperSizeButton;
	public LandscapeButton mSettingButton;
	public LandscapeButton mSunButton;
	public LandscapeButton mLandscapeSizeButton;
	
	/**
	 * Sized PAPER_SIZES.length + 1 and given one shared activation group built from this array;
	 * index 0 starts active.
	 */
	public PaperSelectionButton[] mPaperSizeButtonsVertical;
	
	/**
	 * One plain button per paper size; onGUIAction maps a press on index i to setPaperSize(i) and
	 * closes the horizontal panel.
	 */
	public LandscapeButton[] mPaperSizeButtons;
	
	public LandscapeButton mExitButton;
	public LandscapeButton mBackViewButton;
	public LandscapeButton mBackActionButton;
	
	

	/**
	 * draw and handleEvent compare mBoxMessage with these by reference to decide which link strip
	 * belongs to the open message box.
	 */
	public DrawableString mAboutMessage;
	public DrawableString mCommunityMessage;
	public DrawableString mHelpMessage;
	public DrawableString mFacebookURL;
	public DrawableString mVideoTut;
	public DrawableString mSendMail;
	public DrawableString mSendPDFMessage;

	/**
	 * Half-extents, in GUI units, of the link strips around the origin; draw and handleEvent must
	 * use the same values so the hit area matches the drawn strip. With BTN_SHIFT of -0.18 the
	 * send and video strips span y from -0.30 to -0.06.
	 */
	protected final float FB_BTN_WIDTH = 0.66f;
	protected final float BTN_HEIGHT = 0.12f;
	protected final float SEND_BTN_WIDTH = 0.66f;
	protected final float YT_BTN_WIDTH = 0.66f;
	protected final float BTN_SHIFT = -0.18f;
	
	/**
	 * Number of equal rows the view settings bar is split into below its square top cell.
	 */
	private final float BUTTON_COUNT = 3.f;
	private final float PAPER_PANEL_WIDTH = 1.6f;
	/**
	 * The horizontal paper panel's width shared evenly per paper size; with four sizes each button
	 * would get 0.4.
	 */
	private final float PAPER_BUTTON_WIDTH = PAPER_PANEL_WIDTH / LandscapeCreatorState.PAPER_SIZES.length;
	

	

	
	/**
	 * Width of both side bars and also the height of the square top cell; init clamps it to at
	 * least MIN_BAR_WIDTH.
	 */
	public float mBarWidth;
	
	private ARLandscapeViewer mLandscape;
	private PerspectiveTracker mTracker;
	

	public MainController mMainController;
	private LandscapeCreatorState mCreatorState;

	public static final float MIN_BAR_WIDTH = 0.36f;
	public static final float TEX_H = 1.0f;
	public static final float TEX_W = 1.0f;
	
	/**
	 * Registers itself as the default action listener so component presses reach onGUIAction.
	 */
	public LandscapeGUI(MainController pMainController,
			LandscapeCreatorState pCreatorState) {
		
		super(pMainController.mGraphics2D);

		mMainController = pMainController;
		mCreatorState = pCreatorState;
		
		setDefaultActionListener(this);
	}
	
	
	/**
	 * Computes all geometry from mBarWidth and the GUI height. The setBounds calls here pass two
	 * corners, while setPosAndExtents passes a position and a size. Example: GUI height 2 and bar
	 * width 0.4 give h = 1.6 and rows of about 0.533, starting at 0.4, 0.933 and 1.467.
	 */
	public void arrange() {
		
		float w = mBarWidth;
		float h = getGUIHeight() - w;
		
		final float BTN_H = h / BUTTON_COUNT;
		
		
		// The three left panels share one rectangle; refresh shows each in a different flow state.
		mEditSettingsPanel.setPosAndExtents(0, 0, mBarWidth, getGUIHeight());
		mViewSettingsPanel.setBounds(mEditSettingsPanel);
		mActionLeftPanel.setBounds(mEditSettingsPanel);
		
		// The right panels sit flush with the right edge, at getGUIRight() minus the bar width.
		mCreatePanel.setPosAndExtents(getGUIRight() - mBarWidth, 0, mBarWidth, getGUIHeight());
		mPhotoActionPanel.setBounds(mCreatePanel);
		
		mActionPanel.setBounds(mCreatePanel);
		
		mSwitchViewButton.setPosAndExtents(0, w, mBarWidth, BTN_H);
		mSettingButton.setPosAndExtents(0, w + 1 * BTN_H, mBarWidth, BTN_H);
		mLandscapeSizeButton.setPosAndExtents(0, w + 1 * BTN_H, mBarWidth, BTN_H);
		
		// Exit and both back buttons fill the square top cell of height w above the three rows.
		mExitButton.setBounds(0, 0, mBarWidth, w);
		
		mBackViewButton.setBounds(0, 0, mBarWidth, w);
		mBackActionButton.setBounds(mBackViewButton);
		
		mSunButton.setPosAndExtents(0, w + 2 * BTN_H, mBarWidth, BTN_H);
		
		
		
		// Scan covers the top three quarters of the bar and Menu the remaining quarter.
		mScanButton.setBounds(0, 0, mBarWidth, 0.75f * getGUIHeight());
		mMenuButton.setBounds(0, 0.75f * getGUIHeight(), mBarWidth, getGUIHeight());
	
		
		mPhotoButton.setBounds(0, 0, mBarWidth, getGUIHeight());
		
		// The photo action bar is split into thirds: save, share, then the third slot.
		mSaveBitmapButton.setPosAndExtents(0, 0, mBarWidth, getGUIHeight() / 3.f);
		mShareButton.setPosAndExtents(0, getGUIHeight() / 3.f, mBarWidth, getGUIHeight() / 3.f);
		
		// placed far outside the visible area
		mFacebookButton.setPosAndExtents(-5000,
				getGUIHeight() * 2.f / 3.f, mBarWidth, getGUIHeight() / 3.f);
		
		
		// Fills the left bar from below the top cell down to the GUI bottom.
		mPaperSizePanelVertical.setBounds(0.f, w, mBarWidth, getGUIBottom());
		// init places these buttons before this method has sized the panel, so the spacing is
		// recomputed here from the panel's actual height.
		float buttonSpacing = mPaperSizePanelVertical.mHeight / (LandscapeCreatorState.PAPER_SIZES.length + 1);
		
		for (int i = 0; i < LandscapeCreatorState.PAPER_SIZES.length + 1; i++){
			mPaperSizeButtonsVertical[i].setBounds(0.f, buttonSpacing * i,
					mBarWidth, buttonSpacing * (i+1));
		}
		
		
		mPaperSizeButton.createCaption("Paper")
				.setPosAndExtents(0, h / 3.f, mBarWidth, h / 3.f);
		
		// The horizontal panel opens just right of the left bar, level with the paper button's
		// row.
		mPaperSizePanelHorizontal.setPosAndExtents(mBarWidth, h / 3.f,
				PAPER_PANEL_WIDTH, h / 3.f);
		
		
	}
	
	/**
	 * Icon cells of the GUI texture: every coordinate is a multiple of a quarter, so cells lie on
	 * a 4 by 4 grid. The initBiased variants pass an extra 0.005 in each direction.
	 */
	public static class Icons{
		public static final TextureCoordinatesQuad EXIT = new TextureCoordinatesQuad()
	    	.initBiased(1.f * 0.25f, 0.f * 0.25f, 2.f * 0.25f, 1.f * 0.25f, 1.f, 1.f,
	    			0.005f, 0.005f);
		
		public static final TextureCoordinatesQuad BACK = new TextureCoordinatesQuad()
    		.init(2.f * 0.25f, 0.f * 0.25f, 3.f * 0.25f, 1.f * 0.25f, 1.f, 1.f);
		
		public static final TextureCoordinatesQuad SUN = new TextureCoordinatesQuad()
			.initBiased(2.f * 0.25f, 1.f * 0.25f, 3.f * 0.25f, 2.f * 0.25f, 1.f, 1.f,
					0.005f, 0.005f);
		
		public static final TextureCoordinatesQuad SUMMER = new TextureCoordinatesQuad()
			.init(0.f * 0.25f, 1.f * 0.25f, 1.f * 0.25f, 2.f * 0.25f, 1.f, 1.f);
		
		public static final TextureCoordinatesQuad SCALE = new TextureCoordinatesQuad()
			.init(0.f * 0.25f, 1.f * 0.25f, 1.f * 0.25f, 2.f * 0.25f, 1.f, 1.f);
		
		public static final TextureCoordinatesQuad SHARE = new TextureCoordinatesQuad()
			.init(0.f * 0.25f, 2.f * 0.25f, 1.f * 0.25f, 3.f * 0.25f, 1.f, 1.f);
		
		public static final TextureCoordinatesQuad PHOTO = new TextureCoordinatesQuad()
			.init(1.f * 0.25f, 2.f * 0.25f, 2.5f * 0.25f, 3.f * 0.25f, 1.f, 1.f);
		
		public static final TextureCoordinatesQuad SAVE = new TextureCoordinatesQuad()
			.initBiased(3.f * 0.25f, 0.f * 0.25f, 4.f * 0.25f, 1.f * 0.25f, 1.f, 1.f,
					0.005f, 0.005f);
		
		public static final TextureCoordinatesQuad FACEBOOK = new TextureCoordinatesQuad()
			.init(1.f * 0.25f, 1.f * 0.25f, 2.f * 0.25f, 2.f * 0.25f, 1.f, 1.f);
		
		public static final TextureCoordinatesQuad TOP_VIEW = new TextureCoordinatesQuad()
			.init(3.f * 0.25f, 1.f * 0.25f, 4.f * 0.25f, 2.f * 0.25f, 1.f, 1.f);
		
		public static final TextureCoordinatesQuad PERSP_VIEW = new TextureCoordinatesQuad()
			.initBiased(3.f * 0.25f, 2.f * 0.25f, 4.f * 0.25f, 3.f * 0.25f, 1.f, 1.f,
					0.005f, 0.005f);
		
		/**
		 * Four consecutive quads generated starting at the bottom-left cell of the grid.
		 */
		public static final TextureCoordinatesQuad[] PAPER_SIZES = TextureCoordinateSet
			.createTexCoordSequence(
					0.f * 0.25f, 3.f * 0.25f, 1.f * 0.25f, 0.245f, 1.f, 1.f, 4);
		
	}
	
	/**
	 * Must run before arrange, refresh or onGUIAction, since it creates the components and caches
	 * the landscape and tracker they use. A width below the minimum is raised to it: 0.2 becomes
	 * 0.36.
	 */
	public void init(float pBarWidth, StringsXML pStrings){
		
		mBarWidth = pBarWidth < MIN_BAR_WIDTH ? MIN_BAR_WIDTH : pBarWidth;
		
		// A static default, so the change reaches beyond this GUI.
		DrawableString.DEFAULT_HORIZONTAL_ANCHOR = .5f;
		
		
		// Cached from the creator state; refresh and onGUIAction read and change them directly.
		mLandscape = mCreatorState.mLandscape	;
		mTracker = mCreatorState.mTracker;
		

		
		mFacebookURL = new DrawableString("community.example/terrain").setCentered();
		mSendMail = pStrings.createDrawableString("send_button").setCentered()
				.setSize(1.2f).setConstant();
		mVideoTut = pStrings.createDrawableString("video_tut_caption").setCentered()
				.setSize(1.2f).setConstant();
		
		// Border of the message box, taken from one region of the GUI texture.
		mMessageBoxNinePatch = new NinePatchGrid();
		mMessageBoxNinePatch.setBorderSize(1.f / 128.f);
		mMessageBoxNinePatch.setTextureBorder(
				new NinePatchTexCoords().init(5.f/8.f, 4.f/8.f, 6.f/8.f, 5.f/8.f)
				.setBorder(3.5f/512.f, 3.5f/512.f)
				)
				.setBorderSize(1.2f * 0.01f);
		
		mEditSettingsPanel = addComponent(LandscapePanel.class);
		mCreatePanel = addComponent(LandscapePanel.class);
		mPhotoActionPanel = addComponent(LandscapePanel.class);
		
		mActionLeftPanel = addComponent(LandscapePanel.class);
		
		mActionPanel = addComponent(LandscapePanel.class);
		mPaperSizePanelHorizontal = addComponent(LandscapePanel.class);
		// Added to the edit settings panel, so it shows and hides together with that panel.
		mPaperSizePanelVertical = mEditSettingsPanel.addComponent(GUIContainer.class);
		
		mPaperSizePanelHorizontal.mVisible = false;
		
		mExitButton = mEditSettingsPanel.addComponent(LandscapeButton.class);
		mExitButton.setIcon(Icons.EXIT);
	
		mPaperSizeButton = mEditSettingsPanel.addComponent(LandscapeButton.class);
		
		mPaperSizeButtons = new LandscapeButton[LandscapeCreatorState.PAPER_SIZES.length];
		for (int i = 0; i < mPaperSizeButtons.length; i++){
			mPaperSizeButtons[i] = new LandscapeButton();
		}
		
		mPaperSizeButtonsVertical = new PaperSelectionButton[LandscapeCreatorState.PAPER_SIZES.length + 1];
		// Uses the container's height before arrange has set it; arrange repositions these buttons
		// afterwards.
		float buttonSpacing = mPaperSizePanelVertical.mHeight / (LandscapeCreatorState.PAPER_SIZES.length + 1);
		
		StringProperties captionProperties = DrawableString.DEFAULT_PROPERTIES.clone();
		captionProperties.mAdditionalSpacing = 4.5f / 256.f;
		
		// Each caption comes from the string key "paper" plus the index: "paper0", "paper1" and so
		// on.
		for (int i = 0; i < LandscapeCreatorState.PAPER_SIZES.length + 1; i++){
			
			mPaperSizeButtonsVertical[i] = mPaperSizePanelVertical.addComponent(PaperSelectionButton.class);
			mPaperSizeButtonsVertical[i].setBounds(0.f, buttonSpacing * i,
					mBarWidth, buttonSpacing * (i+1));
			
			mPaperSizeButtonsVertical[i].setCaption(
					mCreatorState.mStrings.createDrawableString("paper" + i)
					.setProperties(captionProperties)
					.setCentered().setConstant()
					);
			mPaperSizeButtonsVertical[i].setIcon(Icons.PAPER_SIZES[i], 0.35f);
			
			mPaperSizeButtonsVertical[i].setActivationGroup(mPaperSizeButtonsVertical);
		}
		
		mPaperSizeButtonsVertical[0].setActive(true, true);
		

		// The view settings panel holds back, sun, settings, size and switch-view buttons; arrange
		// gives settings and size the same row.
		mViewSettingsPanel = addComponent(LandscapePanel.class);
		
		mBackViewButton = mViewSettingsPanel.addComponent(LandscapeButton.class);
		mBackViewButton.setIcon(Icons.BACK);
		
		mSunButton = mViewSettingsPanel.addComponent(LandscapeButton.class);
		mSunButton.setIcon(Icons.SUN);
		
		mSettingButton = mViewSettingsPanel.addComponent(LandscapeButton.class);
		
		mLandscapeSizeButton = mViewSettingsPanel.addComponent(LandscapeButton.class);
		mLandscapeSizeButton.setIcon(Icons.SCALE);
		
		mSwitchViewButton = mViewSettingsPanel.addComponent(LandscapeButton.class);
		mSwitchViewButton.setIcon(Icons.PERSP_VIEW);
		
		
		
		// Scan and Menu use white captions, greyed and half transparent when disabled.
		mScanButton = mCreatePanel.addComponent(LandscapeButton.class);
		mScanButton.createCaption("Scan");
		mScanButton.getPass(GUICaptionDrawer.class).mFontColor = FloatColor.WHITE;
		mScanButton.getPass(GUICaptionDrawer.class).mDisabledFontColor =
				new FloatColor(0.8f, 0.8f, 0.8f, 0.5f);
		mScanButton.getPass(GUICaptionDrawer.class).mFontSize = 0.19f;
		
		mMenuButton = mCreatePanel.addComponent(LandscapeButton.class);
		mMenuButton.createCaption("Menu");
		mMenuButton.getPass(GUICaptionDrawer.class).mFontColor = FloatColor.WHITE;
		mMenuButton.getPass(GUICaptionDrawer.class).mDisabledFontColor =
				new FloatColor(0.8f, 0.8f, 0.8f, 0.5f);
		mMenuButton.getPass(GUICaptionDrawer.class).mFontSize = 0.19f;
		
		mPhotoButton = mActionPanel.addComponent(LandscapeButton.class);
		mPhotoButton.setIcon(Icons.PHOTO, 0.25f);
		
		mSaveBitmapButton = mPhotoActionPanel.addComponent(LandscapeButton.class);
		mSaveBitmapButton.setIcon(Icons.SAVE);
		mShareButton = mPhotoActionPanel.addComponent(LandscapeButton.class);
		mShareButton.setIcon(Icons.SHARE);
		mFacebookButton = mPhotoActionPanel.addComponent(LandscapeButton.class);
		mFacebookButton.setIcon(Icons.FACEBOOK);
		
		
		// A copy of the view back button placed in the left photo panel; onGUIAction handles both
		// back buttons the same way.
		mBackActionButton = mActionLeftPanel.addComponent(
				(LandscapeButton)mBackViewButton.cloneSwallow(false));
		
		// Geometry is set first, then refresh decides visibility from the current flow state.
		arrange();
		
		refresh();
	}
	
	@Override
	public void draw(){
		
		// The base drawing comes first, so the link strip and its caption are drawn on top of it.
		super.draw();
		
		// Draws a nine-patch strip from (-0.66, -0.12) to (0.66, 0.12) in the main color, then the
		// link text in yellow at the centre.
		if (mBoxMessage == mCommunityMessage){
			mGraphics.bindTexture(StandardTextures.GUI);
			mGraphics2D.setColor(LandscapeBasicGUI.MAIN_COLOR);
			LandscapeButton.ninePatchDrawer.mNinePatch.draw(
					mGraphics2D, - FB_BTN_WIDTH, - BTN_HEIGHT, FB_BTN_WIDTH, BTN_HEIGHT);
			mGraphics2D.setColor(CL_YELLOW);
			mFacebookURL.draw(0, 0, 0.145f);
		}
		
		// The send and video strips use the shifted band, so they sit lower than the community
		// strip.
		if (mBoxMessage == mSendPDFMessage){
			mGraphics.bindTexture(StandardTextures.GUI);
			mGraphics2D.setColor(LandscapeBasicGUI.MAIN_COLOR);
			LandscapeButton.ninePatchDrawer.mNinePatch.draw(
					mGraphics2D, - SEND_BTN_WIDTH, BTN_SHIFT - BTN_HEIGHT, SEND_BTN_WIDTH, BTN_SHIFT + BTN_HEIGHT);
			mGraphics2D.setColor(CL_YELLOW);
			mSendMail.draw(0, BTN_SHIFT, 0.145f);
		}
		
		
		if (mBoxMessage == mHelpMessage){
			mGraphics.bindTexture(StandardTextures.GUI);
			mGraphics2D.setColor(LandscapeBasicGUI.MAIN_COLOR);
			LandscapeButton.ninePatchDrawer.mNinePatch.draw(
					mGraphics2D, - YT_BTN_WIDTH, BTN_SHIFT - BTN_HEIGHT, YT_BTN_WIDTH, BTN_SHIFT + BTN_HEIGHT);
			mGraphics2D.setColor(CL_YELLOW);
			mVideoTut.draw(0, BTN_SHIFT, 0.145f);
		}
		
	}
	
	@Override
	public GUIComponent handleEvent(YangEvent pEvent) {
		// On pointer release, tests the same rectangles that draw uses. A hit returns null without
		// calling the base handler. The community link leaves the box open, while the send and
		// video links clear mBoxMessage. Every other event goes to the base handler.
		if(pEvent instanceof YangPointerEvent) {
			YangPointerEvent evt = (YangPointerEvent) pEvent;
			// pointer released
			if(evt.mAction == 3) {
				if(mBoxMessage == mCommunityMessage) {
					// Upper and lower y bounds are exclusive; the left x bound is inclusive and
					// the right exclusive.
					if(evt.mY > - BTN_HEIGHT && evt.mY < BTN_HEIGHT && evt.mX >= - FB_BTN_WIDTH && evt.mX < FB_BTN_WIDTH) {
						mMainController.mSystemCaller.gotoFacebook();
						return null;
					}
				}
				// The shared band of the send and video strips, y between -0.30 and -0.06.
				if (evt.mY > BTN_SHIFT - BTN_HEIGHT && evt.mY < BTN_SHIFT + BTN_HEIGHT){
					if(mBoxMessage == mSendPDFMessage) {
						if(evt.mX >= -SEND_BTN_WIDTH && evt.mX < SEND_BTN_WIDTH) {
							mMainController.mSystemCaller.sendPdf();
							mBoxMessage = null;
							return null;
						}
					}

					if(mBoxMessage == mHelpMessage) {
						if(evt.mX >= -YT_BTN_WIDTH && evt.mX < YT_BTN_WIDTH) {
							mMainController.mSystemCaller.openVideoManual();
							mBoxMessage = null;
							return null;
						}
					}
				}
			}
		}
		return super.handleEvent(pEvent);
	}
	
	public void refresh(){
		
		// Finding shows the create and edit bars, viewing the view settings and action bars, and
		// photo the photo actions with the left back button. Any other value hides all of these
		// panels.
		int screenState = mCreatorState.getFlowState();
		
		// All flags start false, so any state not matched below hides these panels.
		boolean editSettingsPanelVisible = false;
		boolean viewSettingsPanelVisible = false;
		boolean createPanelVisible = false;
		boolean actionPanelVisible = false;
		boolean actionLeftPanelVisible = false;
		
		if (screenState == LandscapeCreatorState.STATE_FINDING){ //create
			createPanelVisible = true;
			editSettingsPanelVisible = true;
		}
		if (screenState == LandscapeCreatorState.STATE_VIEWING){
			viewSettingsPanelVisible = true;
			actionPanelVisible = true;
		}
		
		if (screenState == LandscapeCreatorState.STATE_PHOTO){
			actionLeftPanelVisible = true;
			mPhotoActionPanel.mVisible = true;
		}else{
			mPhotoActionPanel.mVisible = false;
		}
		
		
		// The settings and paper buttons stay hidden in every flow state.
		mSettingButton.mVisible = false;
		mPaperSizeButton.mVisible = false;
		

		mCreatePanel.mVisible = createPanelVisible;
		mViewSettingsPanel.mVisible = viewSettingsPanelVisible;
		mEditSettingsPanel.mVisible = editSettingsPanelVisible;
		
		// The switch-view icon shows the tracker's current mode.
		if (mTracker.mTopViewMode){
			mSwitchViewButton.setIcon(Icons.TOP_VIEW);
		}else{
			mSwitchViewButton.setIcon(Icons.PERSP_VIEW);
		}
		
		// A larger icon marks the enlarged landscape, which onGUIAction sets to scale 2.
		if (mLandscape.mLandscapeScale > 1.f){
			mLandscapeSizeButton.getPass(GUIIconDrawer.class).mIconSize = 0.35f;
		}else{
			mLandscapeSizeButton.getPass(GUIIconDrawer.class).mIconSize = 0.2f;
		}
		
		mActionPanel.mVisible = actionPanelVisible;
		mActionLeftPanel.mVisible = actionLeftPanelVisible;
		
		// The size button is offered only in perspective view.
		mLandscapeSizeButton.mVisible = !mTracker.mTopViewMode;
		
	}

	/**
	 * Every check runs in turn with no early return. The last check closes the horizontal paper
	 * panel on any press except the paper button.
	 */
	@Override
	public void onGUIAction(GUIComponent pSource) {
		
		if (pSource == mSwitchViewButton){
			// The scale is reset to 1 on each view switch. When leaving top view, the tracker is
			// also restarted. refresh then updates the icons.
			mLandscape.mLandscapeScale = 1.f;
			mTracker.mSmoothModeChange = true;
			mTracker.setTopViewMode(!mTracker.mTopViewMode);
			if (!mTracker.mTopViewMode){
				mTracker.restart(0.f, 0.f, false);
			}
			mCreatorState.mHomographyActive = true;
			refresh();
		}
		
		if (pSource == mPaperSizeButtonsVertical[0]){
			mCreatorState.selectPaperSize(0); 
		}
		// Index 0 is checked separately above; each index i selects paper size i.
		for (int i = 1; i < mPaperSizeButtonsVertical.length; i++){ // 0 is own function
			if (pSource == mPaperSizeButtonsVertical[i]){
				mCreatorState.selectPaperSize(i); 
			}
		}
		
		
		if (pSource == mExitButton){
			System.exit(0);
		}
		
		// Takes effect only while mDropFrameCount is zero.
		if (pSource == mSunButton && mCreatorState.mDropFrameCount == 0){
			mCreatorState.mUpdateLightSource = true;
		}
		
		if (pSource == mSettingButton){
			// Toggles the terrain type between 0 and 1; any other value becomes 0.
			if (mLandscape.mTerrainType == 0){
				mLandscape.mTerrainType = 1;
			}else{
				mLandscape.mTerrainType = 0;
			}
			refresh();
		}
		
		if (pSource == mLandscapeSizeButton){
			// Toggles the scale between 1 and 2; any value up to 1 becomes 2, and any value above
			// 1 becomes 1.
			mLandscape.mLandscapeScale = mLandscape.mLandscapeScale > 1.f ? 1.f : 2.f;
			refresh();
		}
		
		if (pSource == mFacebookButton){
			// Screenshot types: 1 for save, 2 for share, 3 for this button; 0 means none is
			// pending.
			mCreatorState.mScreenshotType = 3;
		}
		
		if (pSource == mScanButton){
			mCreatorState.createLandscape();
		}
		
		if (pSource == mMenuButton){
			System.out.print("CALL OPEN");
			mMainController.mSystemCaller.openMenu();
		}
		
		if (pSource == mSaveBitmapButton){
			mCreatorState.mTakeScreenshot = false;
			mCreatorState.mScreenshotType = 1;
		}
		if (pSource == mShareButton){
			mCreatorState.mTakeScreenshot = false;
			mCreatorState.mScreenshotType = 2;
		}
	
		// Steps the flow state back only while no screenshot type is pending.
		if (pSource == mBackViewButton || pSource == mBackActionButton){
			if (mCreatorState.mScreenshotType == 0){
				mCreatorState.decreaseFlowState();
			}
		}
		
		if (pSource == mPhotoButton){
			mCreatorState.toPhotoMode();
		}
		
		// The paper button toggles the horizontal panel; any other source closes it.
		if (pSource == mPaperSizeButton){
			mPaperSizePanelHorizontal.mVisible = !mPaperSizePanelHorizontal.mVisible;
		}else{
			mPaperSizePanelHorizontal.mVisible = false;
		}
		
		for (int i = 0; i < mPaperSizeButtons.length; i++){
			if (pSource == mPaperSizeButtons[i]){
				mCreatorState.setPaperSize(i);
				mPaperSizePanelHorizontal.mVisible = false;
				// Stops at the first matching button, since a source can match only one.
				break;
			}
		}
	}
}
