/*
 * Turns a camera bitmap into a labelled image of connected dark and bright regions, optionally
 * after undoing the perspective of a tracked sheet of paper. When a tracker is given, its corners
 * feed a HomographyCaller whose 3x3 matrix maps each output pixel from paper space back to a
 * picture pixel; otherwise pixels are sampled straight from the bitmap. Each sample becomes a
 * scalar intensity chosen by METHOD, a grid of local averages scaled by THRESHOLD decides per cell
 * what counts as dark, and one raster pass gives dark pixels negative labels and bright ones
 * positive labels, recording merges in two equivalence tables. evaluate runs these steps in the
 * order their shared fields require, either on a resampled warped image (VERSION 2) or at full
 * size with the threshold map built in the constructor (VERSION 1), and cleanUp then rewrites
 * mResult with each region's root label.
 */
package de.welmetec.tub.landscapar.control.visionanalysis;

import android.graphics.Bitmap;
import android.os.Environment;

import de.welmetec.tub.abstractcamera.picture.RGBPicture;
import de.welmetec.tub.landscapar.control.Corner;
import de.welmetec.tub.landscapar.control.HomographyCaller;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.EdgeMarcher;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveTracker;
import de.welmetec.tub.landscapar.model.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.translator.Texture;
import yang.graphics.util.TextureCreator;

/**
 * METHOD picks the per-pixel measure that thresholding compares: 0 sums R, G and B (0 to 765), 1
 * and 4 take the RGB vector length scaled to about 0 to 255, 2 the squared length, 3 the largest
 * channel, 5 the angle in degrees between the colour and the grey axis, and 6 the luma Y. Fields
 * such as currentPixel, intensity and blackTreshold are scratch values overwritten by several
 * steps, so calls on one instance must not overlap.
 */
public class LabelizerI {
	
	//Labelizer-method definitions
	public static int METHOD = 6;													//decides which method to use for image-binarisation
	public static int VERSION = 2;													//1: works on the full-size picture, 2: works on a warped image of resolx x resoly
	/**
	 * Gates logDebug output; in VERSION 1 the constructor also fills thresmaptex with raw,
	 * unnormalised map values when it is set.
	 */
	private static boolean DEBUG = true;											//logs some variables
	/**
	 * Becomes true only after a homography was read from the tracker's corners; every sampling
	 * loop tests it before applying the matrix and otherwise reads the bitmap directly.
	 */
	private boolean homographyOk = false;
	/**
	 * Allocated only for METHOD 4: the original ARGB value of each warped sample, needed by the
	 * colour test in labelize.
	 */
	private int[][] warpedColors;
	/**
	 * 3x3 matrix indexed [row][column]; null until a homography is found.
	 */
	private double[][] homoMatrix = null;

	//Image variables
	public RGBPicture mHiResPicture;
	private Bitmap bitmap;
	private int mHeight;
	private int mWidth;
	/**
	 * Label per pixel with a one-cell offset: pixel (row r, column c) lives at [r+1][c+1]. The
	 * labelling passes never write row 0 or the first and last columns, so neighbours outside the
	 * image read 0, which is neither a dark (negative) nor a bright (positive) label.
	 */
	public int[][] mResult; 
	/**
	 * Size of the warped image in VERSION 2; warpImage, generateThresMap and labelize all iterate
	 * over resolx by resoly.
	 */
	private int resolx;
	private int resoly;
	/**
	 * Per-method intensity of each warped sample, indexed [row][column]; written by warpImage and
	 * read by generateThresMap, labelize and generateWarpedImageTexture.
	 */
	public int[][] thresholdedImage;
	/**
	 * Normalised 0 to 1 values; generateWarpedImage fills it at full picture size,
	 * generateWarpedImageTexture at warped size, and whichever runs last replaces the array.
	 */
	public float[][] warpedImage;
	private int currentPixel;
	private int intensity;
	private int[] histogram;
	
	//Texture variables
	public GraphicsTranslator mGraphics;
	/**
	 * seqLabeling multiplies every pixel intensity by the same factor, so map and pixels stay on
	 * one scale.
	 */
	private int SPECIALFACTOR = 1;														//multiplier for the intensities when building the threshold map
	/**
	 * Fraction of the local mean a pixel must not exceed to count as dark; with 0.8 a cell
	 * averaging 200 gets threshold 160.
	 */
	private float THRESHOLD = 0.8f;
	/**
	 * Below 1 it is a fraction of the cell step; from 1 upwards it is the half side of the
	 * averaging window in warped pixels, so 10 averages a 20x20 square.
	 */
	private float THRESHOLDRADIUS = 10.0f;
	/**
	 * Colour angle in degrees for METHOD 5; labelize copies it from the stored intensity,
	 * seqLabeling computes it per pixel.
	 */
	public int colorangle;
	/**
	 * For METHOD 5, pixels whose colour lies within this many degrees of the grey axis are kept
	 * out of the dark class.
	 */
	public static float ANGLETHRESHOLD = 10.0f;
	/**
	 * For METHOD 4 a pixel counts as greyish when every pair of its channels differs by less than
	 * this; only greyish pixels brighter than the threshold fall into the bright class.
	 */
	public static int RGBDIFFERENCE = 30;
	public int thresred = 0;
	public int thresgreen = 0;
	public int thresblue = 0;
	
	//Homography variables
	// Variables involved in texture translation	
	private int pictureX, pictureY;
	/**
	 * Scratch results of warpImage's mapping: transformedX runs from -mRatio to mRatio across the
	 * picture width, transformedY from -1 to 1 down its rows, after dividing by transformedW.
	 */
	private float transformedX, transformedY;
	private float transformedW;
	
	/**
	 * Paper coordinates of the current output pixel, first spanning -1 to 1 and then scaled by the
	 * DIN_A4 constants of HomographyCaller.
	 */
	private float paperX, paperY;
	
	/**
	 * Float copy of homoMatrix made by calcHomography for warpImage; the constructor,
	 * generateWarpedImage and seqLabeling use local variables of the same names and leave these
	 * untouched.
	 */
	private float m00, m01, m02,
	   					  m10, m11, m12,
	   					  m20, m21, m22;

	/**
	 * Set by calcHomography: paperXFac = 2/(w-1) maps a column to -1..1 and xFac =
	 * 0.5*(w-1)/mRatio maps transformedX back to a column. For w = 1025, column 512 gives paperX
	 * 0, and transformedX 0 gives column 512.
	 */
	private float xFac, yFac, paperXFac, paperYFac;
	
	/**
	 * Supplies mTargetCorners and the initial paper centre; when null, the homography objects stay
	 * null and no warping happens.
	 */
	private PerspectiveTracker mTracker;
	public EdgeMarcher mMarcher;
	/**
	 * Null exactly when no tracker was given, which calcHomography and the VERSION 1 constructor
	 * use as their test.
	 */
	public HomographyCaller mInversedHomography;
	/**
	 * mRatioX of the graphics translator, the half span of transformedX across the picture width.
	 */
	private float mRatio;
	public ByteBuffer colorResult;
	/**
	 * Paper centre taken from the tracker at construction; the VERSION 1 constructor resets both
	 * to 0 when it uses the homography.
	 */
	public float mPaperCenterX;
	public float mPaperCenterY;
	
	//Thresholdmap variables
	public int blackTreshold;
	/**
	 * Row-major grid: cell (row, column) sits at row*THRESMAPPOINTS+column, and each entry is
	 * compared directly with pixel intensities of the same METHOD.
	 */
	private int thresholdmap[];
	/**
	 * labelize and seqLabeling turn a pixel position into a cell index with stepx and stepy, so
	 * the map, its steps and this count must come from the same build.
	 */
	private int THRESMAPPOINTS = 16;//resolution of the threshold map per axis
	/**
	 * [row][column] copy of the map for display, normalised to 0..1 by generateThresMapTexture.
	 */
	public float[][] thresmaptex;
	/**
	 * Cell size in pixels along each axis; kept as floats so that multiplying by a cell number
	 * does not accumulate rounding.
	 */
	float stepx;
	float stepy;
	/**
	 * Centre of the cell being averaged; with stepx 16, cell column 3 has startx = 8 + 48 = 56.
	 */
	int startx;
	int starty;
	
	//Labeling variables
	public int[] mSameLabels;
	/**
	 * Equivalence table for dark labels indexed by the negated label: entry k holds the dark label
	 * that -k was joined to, or -k itself while it is a root.
	 */
	private int[] mSameBlackLabels;
	/**
	 * Next bright label to hand out; starts at 1 so that 0 stays the "no label" value.
	 */
	private int mLabel = 1;
	/**
	 * Next dark label, counting down from -1.
	 */
	private int mBlackLabel = -1;
	/**
	 * Labels of the four neighbours already visited in raster order: [0] up-left, [1] up, [2]
	 * up-right, [3] left.
	 */
	int[] tempValues = new int[4];
	private int lowest;
	long getSetLabelTimeGlobal = 0L;
	
	//Gradient based threshold detection variables
	private int d_size=20;
	/**
	 * Gradients of the last DetectThreshold call, one per inner pixel of the patch.
	 */
	private int [] igx;
	private int [] igy;
	/**
	 * Smoothing weights across each difference, giving a Sobel-like operator.
	 */
	private final int [] krnl= {1,2,1};
	/**
	 * Output position shared by both convolution methods; each resets it before filling its array.
	 */
	private int index=0;
	private int threshold;
	private double sumIwt;
	private double sumWt;
	private double wt;
	/**
	 * d_size by d_size patch of intensities, row-major; must be filled before DetectThreshold is
	 * called.
	 */
	private int [] d_image;
	private int [] convImgX;
	private int [] convImgY;
	/**
	 * Inner (d_size-2) squared pixels of the patch, written by ConvolveImageX so that entry i
	 * lines up with igx[i] and igy[i].
	 */
	private int [] d_finalImage;
	private int startIdx;
	/**
	 * Running threshold used only when ADAPTION is 1.
	 */
	private int adaptThres;
	/**
	 * When set, thresholds come from DetectThreshold instead of local averages, and the luma is
	 * computed as the intensity.
	 */
	public static boolean RAHULSTHRESHOLD = false;
	/**
	 * When set, evaluate writes the label image to a PNG after cleanUp.
	 */
	public static boolean SAVE_BITMAP = false;
	private float previewRatio;
	/**
	 * Must be true for any homography to be computed; when false all sampling reads the bitmap
	 * directly.
	 */
	public static boolean USEHOMOGRAPHY = true;
	public static float ADAPTIONFACTOR = 0.85f;								//Used in global image intensity adaption: the intensity of a bright pixel is multiplied with this factor to get the new threshold
	/**
	 * With 1, the threshold is reloaded from the map on entering a new cell and lowered to
	 * ADAPTIONFACTOR times the intensity after each bright pixel, so a pixel of 200 sets it to
	 * 170.
	 */
	public static int ADAPTION = 0;														//0: no adaption, 1: global adaption
	
	/**
	 * When set before the homography step, mDebugPoints is allocated with 2048 slots, and
	 * seqLabeling fills it with sampled picture positions.
	 */
	public static boolean DEBUG_POINTS;
	public Point [] mDebugPoints = null;
	public int mPointCount = 0;
	
	/**
	 * Uses the bitmap's own size as the warped image size, so VERSION 2 then samples at full
	 * resolution.
	 */
	public LabelizerI( PerspectiveTracker pTracker, Bitmap bitmap, GraphicsTranslator graphics, boolean blackpaper, float pPreviewRatio ) {
		this(pTracker, bitmap, graphics, blackpaper, bitmap.getWidth(), bitmap.getHeight(), pPreviewRatio );
	}

	/**
	 * @param pActualTracker tracker delivering the paper corners, may be null
	 * @param bitmap picture to labelize
	 * @param graphics translator providing the screen ratio and textures
	 * @param blackpaper unused
	 * @param aTextureWidth width of the warped image
	 * @param aTextureHeight height of the warped image
	 * @param pPreviewRatio ratio of the camera preview
	 */
	public LabelizerI(PerspectiveTracker pActualTracker, Bitmap bitmap, GraphicsTranslator graphics, boolean blackpaper, int aTextureWidth, int aTextureHeight, float pPreviewRatio) {
		// Sizes the label tables and mResult for the bitmap, creates the homography objects only
		// when a tracker is given, and in VERSION 1 also computes the homography and threshold map
		// here; evaluate's VERSION 1 branch relies on that and does not recompute them.
		previewRatio = pPreviewRatio;
		logDebug("previewRatio is: "+pPreviewRatio);
		this.bitmap = bitmap;
		mTracker = pActualTracker;
		// The picture's mRatio is handed to HomographyCaller and EdgeMarcher.
		mHiResPicture = new RGBPicture( bitmap, true ); 		
		// Initialize hi res 3D geometry
		if( mTracker == null ) {
			mInversedHomography = null;
			mMarcher = null;			
		} else {
			mInversedHomography = new HomographyCaller(mHiResPicture.mRatio);
			mInversedHomography.mInversed = true;
			mInversedHomography.mWorldScale = 80.0f;
			
			mMarcher = new EdgeMarcher( mHiResPicture.mRatio );
			mPaperCenterX = mTracker.mCurCenterX;
			mPaperCenterY = mTracker.mCurCenterY;
		}
		
		mHeight = bitmap.getHeight();
		mWidth = bitmap.getWidth();
		mGraphics = graphics;
		mRatio = mGraphics.mRatioX;
		
		this.resolx = aTextureWidth;
		this.resoly = aTextureHeight;
		// Index 0 of both tables stays 0, so cells of mResult that were never labelled map back to
		// 0 in cleanUp.
		mSameLabels = new int[(bitmap.getHeight()*bitmap.getWidth())/2+1];
		mSameLabels[0] = 0;
		mSameBlackLabels  = new int[(bitmap.getHeight()*bitmap.getWidth())/2+1];
		mSameBlackLabels[0] = 0;
		thresholdmap = new int[THRESMAPPOINTS*THRESMAPPOINTS];
		mResult = new int[mHeight+1][mWidth+2];
		
		//Version 1 builds the threshold map directly on the full-size picture
		if( VERSION == 1 ) {
			homoMatrix = null;
			homographyOk = false;
			// Same homography step as calcHomography, but the matrix is copied into locals below
			// rather than into the m fields.
			if( USEHOMOGRAPHY && mInversedHomography != null ) {
				if( DEBUG_POINTS )
					mDebugPoints = new Point[ 512 * 4 ];
				mMarcher.mDebug = true;
				mPaperCenterX = 0;
				mPaperCenterY = 0;				
				if( !mMarcher.mDroppedFrame ) {
					Vector<Corner> corners = mTracker.mTargetCorners;
					for( Corner c: corners ) {
						// Rescales each corner's Y by picture aspect over preview ratio before the
						// homography is fitted, changing the tracker's own Corner objects in
						// place. For a 1280x960 picture and previewRatio 1.333 the factor is
						// 1.333/1.333 = 1.
						c.mPosY *= (float) ( (float)mWidth / (float)mHeight  ) / previewRatio;
					}
					mInversedHomography.refreshHomography( corners );
					homoMatrix = mInversedHomography.mGeometry3D.getHomography();
					logDebug( mMarcher.getCorners() );
					
					homographyOk = true;					
				} else {
					logDebug( "No homography found in hi res pic" );
					homographyOk = false;
				}
			}
			
			// These locals shadow the m fields, which this path leaves unchanged.
			float m00 = 0, m01 = 0, m02 = 0,
			   					  m10 = 0, m11 = 0, m12 = 0,
			   					  m20 = 0, m21 = 0, m22 = 0;
			
			if( homographyOk ) {
				m00 = (float)homoMatrix[0][0];
				m01 = (float)homoMatrix[0][1];
				m02 = (float)homoMatrix[0][2];
			   					    		
				m10 = (float)homoMatrix[1][0];
				m11 = (float)homoMatrix[1][1];
				m12 = (float)homoMatrix[1][2];
			   		
				m20 = (float)homoMatrix[2][0];
				m21 = (float)homoMatrix[2][1];
				m22 = (float)homoMatrix[2][2];
			}
			
			float drawableAreaWidth = 1.0f / ((float)mRatio);
			float drawableAreaHeight = 1.0f;
			
			// Maps transformedX from -mRatio..mRatio onto columns 0..w-1, and transformedY from
			// -1..1 onto rows 0..h-1.
			float xFac = (0.5f*drawableAreaWidth*(mWidth-1));
			float yFac = (0.5f*drawableAreaHeight*( mHeight - 1 ));
			
			float paperXFac = (1/(float)( mWidth - 1 ) ) * 2; // Multiply by two for a span from -1 to 1
			float paperYFac = (1/(float)( mHeight - 1 ) ) * 2; // ^
			
			// With a 1280 wide picture and 16 cells each cell is 80 pixels wide.
			stepx =  (float) mWidth /(float) THRESMAPPOINTS;  //stepx and stepy have to be floats or else the rounding errors would summarize
			stepy = (float) mHeight / (float)THRESMAPPOINTS;
			for(int i=0; i< thresholdmap.length; i++) {
				blackTreshold = 0;
				// Cell i has column i % THRESMAPPOINTS and row i / THRESMAPPOINTS; with stepx 80,
				// cell 17 is centred at x = 40 + 80 = 120.
				startx = (int)(stepx/2+(i%THRESMAPPOINTS)*stepx);
				starty = (int)(stepy/2+(i/THRESMAPPOINTS)*stepy);
				// The window reaches half a step to each side, covering the whole cell; positions
				// outside the picture are clamped to the edge.
				for(int x = starty-((int)stepy/2); x < starty+((int)stepy/2); x++) {
					for(int j = startx-((int)stepx/2); j < startx+((int)stepx/2); j++) {
						int posx = j, posy = x;
						if(posx < 0)
							posx = 0;
						if(posy < 0)
							posy = 0;
						if(posx >= mWidth)
							posx = mWidth - 1;
						if(posy >= mHeight)
							posy = mHeight - 1;
						
						//If the image is to be warped first, check the reverse transformation for the image-pixels we use to calculate blacktreshold
						if( USEHOMOGRAPHY && homographyOk ) {
							// Row 0 maps to paperY +1 and the last row to -1, so paper space has Y
							// pointing up while picture rows run down.
							float paperX = (posx*paperXFac) - 1f;
							float paperY = ((mHeight-(posy)-1)*paperYFac) - 1f;
							// scale to paper size
							paperX *= HomographyCaller.DIN_A4_X;
							paperY *= HomographyCaller.DIN_A4_Y;						
							float transformedW = 1/(paperX*m20 + paperY*m21 + m22);
							
							float transformedX = (paperX*m00 + paperY*m01 + m02) * transformedW;
							float transformedY = (paperX*m10 + paperY*m11 + m12) * transformedW;
							
							// transformedX -mRatio gives column 0 and +mRatio gives w-1;
							// transformedY -1 gives row 0.
							posx = (int)((transformedX+mRatio)*xFac);
							posy = (int)((transformedY+1)*yFac);
							
							//Clamp to the picture
							if(posx < 0) posx = 0; if(posx > mWidth-1) posx=mWidth-1;
							if(posy < 0) posy = 0; if(posy > mHeight-1) posy=mHeight-1;
							currentPixel = bitmap.getPixel(posx, posy);
						} else {
							//If we don't need homography, just take the color of the picture
							currentPixel = bitmap.getPixel(posx, posy);
						}
						//Add this pixel's intensity
						if(METHOD == 0) {
							blackTreshold += ((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff) + (currentPixel & 0xff);
						}
						if(METHOD == 1 || METHOD == 2 || METHOD == 4) {
							blackTreshold += Math.sqrt(((currentPixel >> 16) & 0xff)*((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff)*((currentPixel >> 8) & 0xff) + (currentPixel & 0xff)*(currentPixel & 0xff));
						}
						if(METHOD == 3) {
							blackTreshold += Math.max(Math.max((currentPixel >> 16) & 0xff, (currentPixel >> 8) & 0xff), (currentPixel & 0xff));
						}
						if(METHOD == 6) {
							// Luma uses integer weights 66, 129 and 25 with rounding, then adds
							// 16: black gives 16 and white 235.
							blackTreshold += ((((currentPixel >> 16)&0xff)*66 + ((currentPixel >> 8)&0xff)*129 + ((currentPixel & 0xff)*25 + 128) >> 8) + 16);  
						}
					}		
				}
				if(METHOD == 1 || METHOD == 4) {
					// The summed magnitudes are scaled by 255/442, where 442 is about 255 times
					// the square root of 3, the length of white.
					blackTreshold = (int) (blackTreshold*255/(float)442);
				}
				blackTreshold *= SPECIALFACTOR;																				
				// Applies only when the map is a single cell; then the fraction grows with
				// SPECIALFACTOR, for example 0.6 at factor 1 and 0.85 at factor 8 or more.
				if(THRESMAPPOINTS == 1) {
					if(SPECIALFACTOR < 2)
						THRESHOLD = 0.6f;
					if(SPECIALFACTOR >= 2)
						THRESHOLD = 0.65f;
					if(SPECIALFACTOR >= 4)
						THRESHOLD = 0.7f;
					if(SPECIALFACTOR >= 6) {
						THRESHOLD = 0.8f;
					}
					if(SPECIALFACTOR >= 8)
						THRESHOLD = 0.85f;
				}
				// Turns the cell sum into a mean times THRESHOLD; an 80x60 cell averaging 200
				// gives 200*4800*0.8/4800 = 160.
				blackTreshold = (int)(blackTreshold*THRESHOLD / (1*stepy*stepx));										
				if(METHOD == 2) {
					// METHOD 2 compares squared lengths, so the threshold is squared to match.
					blackTreshold = blackTreshold*blackTreshold;
				}
				thresholdmap[i] = blackTreshold;
			}
			logDebug("our blacktreshold is: " + blackTreshold + " and the map is :"+thresholdmap.toString());
			logDebug("SpecialFactor and special Threshold itself are :: " + THRESHOLD + " || " + SPECIALFACTOR);
			if(DEBUG) {
				thresmaptex = new float[THRESMAPPOINTS][THRESMAPPOINTS];
				for(int i = 0; i < thresholdmap.length; i++) {
					thresmaptex[i/THRESMAPPOINTS][i%THRESMAPPOINTS] = thresholdmap[i];
				}
			}
			// Initiating variables for adaptive thresholding
			if(RAHULSTHRESHOLD) {
				// Takes a 20x20 patch around the picture centre and replaces blackTreshold with
				// its gradient-weighted threshold; seqLabeling then uses this one value everywhere
				// because it skips the map lookup. getPixel is not clamped here, so the bitmap
				// must be at least d_size pixels each way.
				int c,d;
				int centreX, centreY;
				centreX = mWidth/2;
				centreY = mHeight/2;
				d_image= new int [d_size*d_size];
				d_finalImage=new int [(d_size-2)*(d_size-2)];
				int index=0;
				for(int i=0;i<d_size;i++)
				{
					for(int j=0;j<d_size;j++)
					{
						c = (centreX - d_size/2) + j;
						d = (centreY - d_size/2) + i;
						currentPixel = bitmap.getPixel(c, d);
						intensity = (((((currentPixel >> 16)&0xff)*66 + ((currentPixel >> 8)&0xff)*129 + ((currentPixel & 0xff)*25 + 128) >> 8) + 16));
						d_image[index] = intensity & 0xff;
						index++;
					}
				}
				blackTreshold = DetectThreshold();
				logDebug("miras blacktreshold is: " + blackTreshold);
			}
		}
	}
	
	/**
	 * In VERSION 2 each step needs the previous one: calcHomography sets homographyOk and the
	 * matrix for warpImage, warpImage fills thresholdedImage, generateThresMap sets the map and
	 * steps that labelize reads, and labelize fills mResult and the tables.
	 */
	public void evaluate() {
		long time1,time2,time4,time5,time6,time7;        //Version 2 running time measurements
		if(VERSION == 2) {				
			time1 = System.currentTimeMillis();
			calcHomography();
			time2 = System.currentTimeMillis()-time1;
			logDebug("Homography :: " + (time2) + " ms");
			
			time1 = System.currentTimeMillis();
			warpImage();
			time2 = System.currentTimeMillis()-time1;
			logDebug("warp Image :: " + (time2) + " ms");
			
			time4 = System.currentTimeMillis();
			generateThresMap();
			time2 = System.currentTimeMillis()-time4;
			logDebug("ThresholdMap :: " + (time2) + " ms");
			
			time5 = System.currentTimeMillis();
			labelize();
			time2 = System.currentTimeMillis()-time5;
			logDebug("labeling :: " + (time2) + " ms");
							
			time6 = System.currentTimeMillis();
			generateThresMapTexture();			
			time2 = System.currentTimeMillis()-time6;
			logDebug("generating ThresMapTexture :: " + (time2) + " ms");
			
			time7 = System.currentTimeMillis();
			generateWarpedImage();
			time2 = System.currentTimeMillis()-time7;
			logDebug("generating WarpedImageTexture :: " + (time2) + " ms");				
			
		}
		// VERSION 1 uses the homography and threshold map already made by the constructor.
		if(VERSION == 1) {
			seqLabeling();
			generateWarpedImage();
		}
		// Runs after either version so mResult holds root labels before it is saved or turned into
		// a texture.
		cleanUp();
		if(SAVE_BITMAP)
			saveBitmap();
	}
	/**
	 * Gives fresh tables and mResult and restarts numbering at 1 and -1; cleanUp leaves the tables
	 * flattened, so this is needed before labelling another picture.
	 */
	public void initialize() {
		mSameLabels = new int[(mHeight*mWidth)/2+1];
		mSameLabels[0] = 0;
		mSameBlackLabels  = new int[(mHeight*mWidth)/2+1];
		mSameBlackLabels[0] = 0;
		mResult = new int[mHeight+1][mWidth+2];
		mLabel = 1;
		mBlackLabel = -1;
		logDebug("Labelizer initialization ran");
	}
	
	//calculates the homography-matrix used for the warping
	public void calcHomography() {
		// Reads the tracker's corners into a homography when enabled and a tracker exists, then
		// copies the matrix into the m fields and sets the scaling factors warpImage uses.
		homoMatrix = null;
		homographyOk = false;
		logDebug("pic ratio"+ ((float)mHeight/(float)mWidth) );
		if( USEHOMOGRAPHY ) {
			if( mInversedHomography != null ) {
				if( DEBUG_POINTS )
					mDebugPoints = new Point[ 512 * 4 ];
				mMarcher.mDebug = true;
				// When the marcher reports a dropped frame, homographyOk stays false and the warp
				// falls back to direct sampling.
				if( !mMarcher.mDroppedFrame ) {
					Vector<Corner> corners = mTracker.mTargetCorners;
					for( Corner c: corners ) {
						c.mPosY *= (float) ( (float)mWidth / (float)mHeight  ) / previewRatio;
					}
					mInversedHomography.refreshHomography( corners );
					homoMatrix = mInversedHomography.mGeometry3D.getHomography();
					logDebug( mMarcher.getCorners() );
					
					homographyOk = true;					
				} else {
					logDebug( "No homography found in hi res pic" );
					homographyOk = false;
				}
			}
			// If no homography was found, the m fields keep earlier values, which warpImage
			// ignores because it checks homographyOk.
			if( homographyOk ) {
				m00 = (float)homoMatrix[0][0];
				m01 = (float)homoMatrix[0][1];
				m02 = (float)homoMatrix[0][2];
			   					    		
				m10 = (float)homoMatrix[1][0];
				m11 = (float)homoMatrix[1][1];
				m12 = (float)homoMatrix[1][2];
			   		
				m20 = (float)homoMatrix[2][0];
				m21 = (float)homoMatrix[2][1];
				m22 = (float)homoMatrix[2][2];
			}
			
			// The picture spans 1/mRatio in transformed X units on either side, so xFac covers
			// -mRatio..mRatio across w-1 columns.
			float paperWidth = 1.0f / mRatio;
			
			xFac = (0.5f*paperWidth*(mWidth-1));
			yFac = (0.5f*( mHeight - 1 ));
			
			paperXFac = (1/(float)( mWidth - 1 ) ) * 2; // Multiply by two for a span from -1 to 1
			paperYFac = (1/(float)( mHeight - 1 ) ) * 2; // ^			
		}
	}
	
	//actual warping of the pixels of the given picture of landscape
	public void warpImage() {
		// Nearest-neighbour resampling: output pixel (i, j) takes bitmap position (j*w/resolx,
		// i*h/resoly), pushed through the homography when one exists. With w 1024 and resolx 256,
		// column j samples x = 4j.
		float resolfactory = (float) mHeight / resoly;
		float resolfactorx = (float) mWidth / resolx;
		logDebug("resolfactory :: "+resolfactory+" resolfactorx :: "+resolfactorx);
		// Fresh arrays each call, so earlier results are not reused.
		thresholdedImage = new int[resoly][resolx];
		if(METHOD == 4)
			warpedColors = new int[resoly][resolx];
		
		int pixels[] = new int[mWidth];
		
		for(int i = 0; i < resoly; i++){
			int mappedY = (int) (i * resolfactory);
			
			if(!homographyOk) {
				// Without homography a whole source row is fetched once per output row instead of
				// one getPixel per sample.
				bitmap.getPixels(pixels, 0, mWidth, 0, mappedY, mWidth, 1);
			}
			
			for(int j = 0; j < resolx; j++){
				
				int mappedX = (int) (j * resolfactorx);				
				
				if(!homographyOk) {
					currentPixel = pixels[mappedX];
				} else {
					// The sampled bitmap position is treated as a paper coordinate, so the whole
					// picture area is read as paper and mapped back into the picture.
					paperX = (mappedX*paperXFac) - 1f;
					paperY = ((mHeight-(mappedY)-1)*paperYFac) - 1f;
					// scale to paper size
					paperX *= HomographyCaller.DIN_A4_X;
					paperY *= HomographyCaller.DIN_A4_Y;						
					transformedW = 1/(paperX*m20 + paperY*m21 + m22);
					
					transformedX = (paperX*m00 + paperY*m01 + m02) * transformedW;
					transformedY = (paperX*m10 + paperY*m11 + m12) * transformedW;
					
					// Clamping below makes positions outside the picture repeat the nearest edge
					// pixel.
					pictureX = (int)((transformedX+mRatio)*xFac);
					pictureY = (int)((transformedY+1)*yFac);
					
					//Clamp to the picture
					if(pictureX < 0) pictureX = 0; if(pictureX > mWidth-1) pictureX=mWidth-1;
					if(pictureY < 0) pictureY = 0; if(pictureY > mHeight-1) pictureY=mHeight-1;
					currentPixel = bitmap.getPixel(pictureX, pictureY);
				} 
				
				if(METHOD == 0) {
					intensity = ((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff) + (currentPixel & 0xff);  
					thresholdedImage[i][j] = intensity;						
				}
				if(METHOD == 4)
					warpedColors[i][j] = currentPixel;
				if(METHOD == 1 || METHOD == 4) {
					intensity = (int) (Math.sqrt(((currentPixel >> 16) & 0xff)*((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff)*((currentPixel >> 8) & 0xff) + (currentPixel & 0xff)*(currentPixel & 0xff))*255/(float)442);
					thresholdedImage[i][j] = intensity;
				}
				if(METHOD == 2) {
					intensity = ((currentPixel >> 16) & 0xff)*((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff)*((currentPixel >> 8) & 0xff) + (currentPixel & 0xff)*(currentPixel & 0xff);						
					thresholdedImage[i][j] = intensity;
				}	
				if(METHOD == 3) {
					intensity = Math.max(Math.max((currentPixel >> 16) & 0xff, (currentPixel >> 8) & 0xff), (currentPixel & 0xff));			
					thresholdedImage[i][j] = intensity;
				}
				if(METHOD == 5) {
					// cos of the angle to grey is (R+G+B)*255 over the colour's length times
					// 441.7. Pure red gives about 0.577, so 54 degrees; grey gives about 0. For
					// black both parts are 0, the result is NaN and the int cast turns it into 0.
					double d = 255*((currentPixel >> 16) & 0xff) + 255*((currentPixel >> 8) & 0xff) + 255*((currentPixel & 0xff));
					double n = 441.7f*Math.sqrt(((currentPixel >> 16) & 0xff)*((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff)*((currentPixel >> 8) & 0xff) + (currentPixel & 0xff)*(currentPixel & 0xff));
					d /= n;
					intensity = (int) (180*Math.acos(d) / Math.PI);
					thresholdedImage[i][j] = intensity;
				}
				// RAHULSTHRESHOLD forces luma here whatever METHOD is set.
				if((METHOD == 6) || RAHULSTHRESHOLD) {                                     //Y component of YUV
					intensity = ((((currentPixel >> 16)&0xff)*66 + ((currentPixel >> 8)&0xff)*129 + ((currentPixel & 0xff)*25 + 128) >> 8) + 16);
					thresholdedImage[i][j] = intensity;
				}
					
			}
		}
	}
	
	//Generates the ThresholdMap for adaptive thresholding
	public void generateThresMap() {
		// Builds THRESMAPPOINTS squared thresholds from thresholdedImage, either as THRESHOLD
		// times the mean of a window around each cell centre or, with RAHULSTHRESHOLD, from
		// DetectThreshold on a d_size patch.
		thresholdmap = new int[THRESMAPPOINTS*THRESMAPPOINTS];
		stepx =  (float) resolx / (float) THRESMAPPOINTS;  //stepx and stepy have to be floats or else the rounding errors would summarize
		stepy = (float) resoly / (float) THRESMAPPOINTS;
		int xmin, ymin;
		// A radius of 0.5 with stepx 16 gives a window reaching 8 pixels each side.
		if(THRESHOLDRADIUS < 1) { 
			xmin = (int)(THRESHOLDRADIUS*stepx);
			ymin = (int)(THRESHOLDRADIUS*stepy);
		}
		else {
			xmin = (int) THRESHOLDRADIUS;
			ymin = (int) THRESHOLDRADIUS;
		}
		for(int w = 0; w < thresholdmap.length; w++) {
			blackTreshold = 0;
			startx = (int)(stepx/2+(w%THRESMAPPOINTS)*stepx);
			starty = (int)(stepy/2+(w/THRESMAPPOINTS)*stepy);
			// The patch is clamped into the warped image, so cells at the border repeat edge rows
			// and columns.
			if(RAHULSTHRESHOLD) {
				int a,b,index;
				index = 0;
				
				d_image= new int [d_size*d_size];
				d_finalImage=new int [(d_size-2)*(d_size-2)];
				for(int i=0;i<d_size;i++)
				{
					for(int j=0;j<d_size;j++)
					{
						a = Math.min(Math.max(starty - d_size/2 + i, 0), resoly - 1);
						b = Math.min(Math.max(startx - d_size/2 + j, 0), resolx - 1);
						d_image[index] = thresholdedImage[a][b] & 0xff;
						index++;
						
					}
				}
				blackTreshold = DetectThreshold();
			} else {
				// average over the area of radius xmin/ymin around the map point
				for(int i = starty-ymin; i < starty+ymin; i++) {
					for(int j = startx-xmin; j < startx+xmin; j++) {
						
						int posx = j, posy = i;
						if(posx < 0)
							posx = 0;
						if(posy < 0)
							posy = 0;
						if(posx >= resolx)
							posx = resolx - 1;
						if(posy >= resoly)
							posy = resoly - 1;				
						
						if(METHOD == 0) {
							blackTreshold += thresholdedImage[posy][posx];
						}
						if(METHOD == 1 || METHOD == 4) {
							blackTreshold += thresholdedImage[posy][posx];
						}
						if(METHOD == 2) {
							blackTreshold += (int) Math.sqrt(thresholdedImage[posy][posx]);
						}
						if(METHOD == 3) {
							blackTreshold += thresholdedImage[posy][posx];
						}
						if(METHOD == 6) {
							blackTreshold += thresholdedImage[posy][posx];
						}			
					}		
				}
				// The window is 2*xmin by 2*ymin, so the divisor is its area; clamped positions
				// count once per visit. With radius 10 and every sample 200, 200*400*0.8/400 =
				// 160.
				blackTreshold = (int)(blackTreshold*THRESHOLD / (4*xmin*ymin));

				if(METHOD == 2)
					blackTreshold = blackTreshold*blackTreshold;
			}
			thresholdmap[w] = blackTreshold;
		}
	}

	//Labelize the warped image
	public void labelize() {
		// Raster-scans the warped image once: each pixel is classed dark or bright against its
		// cell's threshold, then takes the root label of a same-class neighbour or a new one, and
		// joins any other same-class neighbour labels in the tables.
		int cell = Integer.MIN_VALUE;
		for(int zeile = 0; zeile < resoly; zeile++) {
			for(int spalte = 0; spalte < resolx; spalte++) {
				//Only look up the threshold map again when the pixel enters a new cell of the map
				if(cell != THRESMAPPOINTS*(int)(zeile/stepy) + (int)(spalte/stepx)) {
					cell = THRESMAPPOINTS*(int)(zeile/stepy) + (int)(spalte/stepx);
					if(ADAPTION == 1) {
						// With ADAPTION 1 the cell index itself is kept in blackTreshold to detect
						// cell changes, and the map value goes to adaptThres.
						blackTreshold = THRESMAPPOINTS*(int)(zeile/stepy) + (int)(spalte/stepx);
						adaptThres = thresholdmap[blackTreshold];
					}
					else {
						blackTreshold = thresholdmap[THRESMAPPOINTS*(int)(zeile/stepy) + (int)(spalte/stepx)];
					}
				}
				intensity = thresholdedImage[zeile][spalte];				
				if(METHOD == 4)
					currentPixel = warpedColors[zeile][spalte];
				if(METHOD == 5)
					colorangle = intensity;
				// With ADAPTION 0 and METHOD 6 this reduces to blackTreshold >= intensity. For
				// METHOD 4 the intensity tests are dropped and only greyish pixels brighter than
				// the threshold are excluded, so a bright but coloured pixel such as (200, 80, 80)
				// is still dark.
				if((ADAPTION != 0 || METHOD == 4 || blackTreshold >= intensity)
						&& (ADAPTION != 1 || METHOD == 4 || adaptThres >= intensity)
						&& !(METHOD == 4
							&& Math.abs(((currentPixel >> 16) & 0xff) - ((currentPixel >> 8) & 0xff)) < RGBDIFFERENCE
							&& Math.abs(((currentPixel >> 16) & 0xff) - (currentPixel & 0xff)) < RGBDIFFERENCE
							&& Math.abs(((currentPixel >> 8) & 0xff) - (currentPixel & 0xff)) < RGBDIFFERENCE
							&& blackTreshold < intensity)
						&& !(METHOD == 4 && ADAPTION == 1
							&& Math.abs(((currentPixel >> 16) & 0xff) - ((currentPixel >> 8) & 0xff)) < RGBDIFFERENCE
							&& Math.abs(((currentPixel >> 16) & 0xff) - (currentPixel & 0xff)) < RGBDIFFERENCE
							&& Math.abs(((currentPixel >> 8) & 0xff) - (currentPixel & 0xff)) < RGBDIFFERENCE
							&& adaptThres < intensity)
						&& !(METHOD == 5 && Math.abs(colorangle) < ANGLETHRESHOLD)) {  
					//intensity meets the black area criteria
					int[] tempValues = this.tempValues;
					// Reading up-left, up, up-right and left covers every 8-connected neighbour
					// already visited.
					int[] lt1 = mResult[zeile+1-1];
					int[] lt = mResult[zeile+1];
					tempValues[0] = lt1[spalte+1-1];
					tempValues[1] = lt1[spalte+1];
					tempValues[2] = lt1[spalte+1+1];
					tempValues[3] = lt [spalte+1-1];
					
					// Takes the first dark neighbour among up-left, up and left, then prefers
					// up-right if it is nearer zero; with no dark neighbour lowest stays
					// MIN_VALUE.
					lowest = Integer.MIN_VALUE;
					if(tempValues[0] < 0) { 
						lowest = tempValues[0];  //First check: pixel with index 0 in tempValues
					}
					else if(tempValues[1] < 0) {  //..then take the one with index 1
						lowest = tempValues[1];
					}
					else if(tempValues[3] < 0) {  //...then index 3
						lowest = tempValues[3];
					} 
					if(tempValues[2] < 0 && tempValues[2] > lowest) {    //then, if this one is closer to zero, take this and the loop will clean it up
						lowest = tempValues[2];
					}
						
					// The first dark pixel gets -1 and stores -1 at table index 1; the next new
					// region gets -2.
					if(lowest == Integer.MIN_VALUE){
						lt[spalte+1] = mBlackLabel;         //set appropriate label-number
						mSameBlackLabels[-1*mBlackLabel] = mBlackLabel;
						mBlackLabel--;
						
					} else {			
						// The pixel takes the current table entry of the chosen neighbour, not the
						// neighbour's label itself.
						lt[spalte+1] = mSameBlackLabels[-1*lowest];
						
						for(int i = 0; i < tempValues.length; i++) {
							if(tempValues[i] < 0 && tempValues[i] != lowest) {    //neighbour labels are merged into the label of lowest
								// The roots of both are joined, the one nearer zero staying root,
								// so every entry keeps pointing at itself or at a label nearer
								// zero; cleanUp depends on that.
								Labelizer.joinBlackLabels(mSameBlackLabels, mSameBlackLabels[-1*lowest], tempValues[i]);
							}
						}
					}
				} 
				else {
					// A bright pixel lowers the running threshold to ADAPTIONFACTOR times its own
					// intensity for the pixels that follow.
					if(ADAPTION == 1)
						adaptThres = (int)(ADAPTIONFACTOR*intensity);
				
					int[] tempValues = this.tempValues;
					int[] lt1 = mResult[zeile+1-1];
					int[] lt = mResult[zeile+1];
					tempValues[0] = lt1[spalte+1-1];
					tempValues[1] = lt1[spalte+1];
					tempValues[2] = lt1[spalte+1+1];
					tempValues[3] = lt [spalte+1-1];
					
					// Bright pixels mirror the dark case with positive labels, preferring the
					// smallest neighbour label.
					lowest = Integer.MAX_VALUE;
					if(tempValues[0] > 0) {
						lowest = tempValues[0];
					} else if(tempValues[1] > 0) {               //As the first pixels can't be allocated with a label, we have to check if any of these cells has already a label
						lowest = tempValues[1];
					} else if(tempValues[3] > 0) {
						lowest = tempValues[3];
					} 
					if(tempValues[2] > 0 && tempValues[2] < lowest) {
						lowest = tempValues[2];
					}
					
					// The first bright pixel gets 1 and stores 1 at index 1; a bright pixel whose
					// up and left neighbours hold 3 and 2 takes the entry of 3, since up-left, up
					// and left are checked in that order, and 2 is joined to it.
					if(lowest == Integer.MAX_VALUE) {
						lt[spalte+1] = mLabel;         //set appropriate label-number
						mSameLabels[mLabel] = mLabel;
						mLabel++;
					} else {			
						lt[spalte+1] = mSameLabels[lowest];
						
						for(int i = 0; i < tempValues.length; i++) {
							if(tempValues[i] > 0 && tempValues[i] != lowest) {    //neighbour labels are merged into the label of lowest
								// The roots of both are joined; entries only ever point to smaller
								// labels, the order cleanUp depends on.
								Labelizer.joinLabels(mSameLabels, mSameLabels[lowest], tempValues[i]);
							}
						}
					}
				}
			}
		}
	}
	
	/* Detects the threshold as the mean intensity of the inner pixels,
	 * weighted by the squared gradient magnitude of the convolved image
	 */
	public int DetectThreshold(){
		// Returns the mean of the patch's inner pixels weighted by squared gradient magnitude, so
		// pixels on edges dominate. A vertical step from 50 to 150 weights both sides of the edge
		// equally and gives 100. A flat patch has all weights 0, the division yields NaN and the
		// int cast returns 0. ConvolveImageX must run before the loop because it fills
		// d_finalImage.
		threshold = 0;
		igx= ConvolveImageX(krnl);
		igy= ConvolveImageY(krnl);
		sumIwt=0.0;
		sumWt=0.0;
		
		for(int i=0;i<igx.length;i++)
		{
			int x= igx[i];
			int y= igy[i];
			wt=x*x+y*y;
			sumWt +=wt;
			sumIwt +=wt*d_finalImage[i];
		}
		threshold= (int)(sumIwt/sumWt);
		return threshold;
	}	
	
	/* Gradient between the row above and the row below; also fills d_finalImage with the inner pixels
	 */
	private int[] ConvolveImageX(int[] kernel)
	{
		// For each inner pixel, subtracts the 1-2-1 weighted row below from the row above, and
		// copies the pixel itself into d_finalImage at the same index.
		convImgX = new int[(d_size-2)*(d_size-2)];
		index=0;
		for(int i=1;i<d_size-1;i++)
		{
			for(int j=1;j<d_size-1;j++)
			{
				startIdx=(i-1)*d_size+(j-1);
				convImgX[index] =( d_image[startIdx]*kernel[0]+d_image[startIdx+1]*kernel[1]+d_image[startIdx+2]*kernel[2]);
				startIdx=(i+1)*d_size+(j-1);
				convImgX[index]= convImgX[index]-(d_image[startIdx]*kernel[0]+d_image[startIdx+1]*kernel[1]+d_image[startIdx+2]*kernel[2]);
				d_finalImage[index] =  d_image[i*d_size+j];
				index++;
			}
		}
		return convImgX;
	}
	
	/* Gradient between the right and the left column
	 */
	private int[] ConvolveImageY(int[] kernel)
	{
		// For each inner pixel, subtracts the 1-2-1 weighted column to the left from the column to
		// the right; the new array starts at 0, so the first subtraction gives the negative left
		// sum.
		convImgY= new int[(d_size-2)*(d_size-2)];
		index=0;
		for(int i=1;i<d_size-1;i++)
		{
			for(int j=1;j<d_size-1;j++)
			{
				startIdx=(i-1)*d_size+(j-1);
				convImgY[index] =convImgY[index]- (d_image[startIdx]*kernel[0]+d_image[startIdx+d_size]*kernel[1]+d_image[startIdx+2*d_size]*kernel[2]);
				startIdx=(i-1)*d_size+(j+1);
				convImgY[index] =convImgY[index]+ (d_image[startIdx]*kernel[0]+d_image[startIdx+d_size]*kernel[1]+d_image[startIdx+2*d_size]*kernel[2]);
				index++;
			}
		}
		return convImgY;
	}
	
	//Generates a texture version of the ThresholdMap with values from 0 to 1
	public void generateThresMapTexture() {
		// Divides by each METHOD's maximum: 765 for sums, 255 for 0..255 measures, 442 after the
		// square root for METHOD 2, and 180 for angles.
		thresmaptex = new float[THRESMAPPOINTS][THRESMAPPOINTS];
		for(int i = 0; i < thresholdmap.length; i++) {
			if(METHOD == 0)
				thresmaptex[i/THRESMAPPOINTS][i%THRESMAPPOINTS] = (thresholdmap[i]/765f);   /* Thresholdmap is just one-dimensional*/
			if(METHOD == 1 || METHOD == 3 || METHOD == 4 || METHOD == 6 || RAHULSTHRESHOLD)
				thresmaptex[i/THRESMAPPOINTS][i%THRESMAPPOINTS] = (thresholdmap[i]/255f);
			if(METHOD == 2)
				thresmaptex[i/THRESMAPPOINTS][i%THRESMAPPOINTS] = (float)(Math.sqrt(thresholdmap[i])/442.0);
			if(METHOD == 5)
				thresmaptex[i/THRESMAPPOINTS][i%THRESMAPPOINTS] = thresholdmap[i]/180f;
		}
	}
	/**
	 * Normalises thresholdedImage with the same divisors as generateThresMapTexture, at warped
	 * size.
	 */
	public void generateWarpedImageTexture() {
		warpedImage = new float[resoly][resolx];
		for(int i = 0; i < resoly; i++) {
			for(int j = 0; j < resolx; j++) {
				if(METHOD == 0) {
					warpedImage[i][j] = (thresholdedImage[i][j])/765f;
				}
				if(METHOD == 1 || METHOD == 3 || METHOD == 4 || METHOD == 6 || RAHULSTHRESHOLD) {
					warpedImage[i][j] = (thresholdedImage[i][j])/255f;
				}
				if(METHOD == 2)
					warpedImage[i][j] = (float)(Math.sqrt(thresholdedImage[i][j])/442.0);
				if(METHOD == 5)
				warpedImage[i][j] = (thresholdedImage[i][j])/180f; 
			}
		}
	}
	/**
	 * Fills warpedImage at full picture size with luma from 0 to 1, mapped through the homography
	 * when one is found.
	 */
	public void generateWarpedImage() {
		warpedImage = new float[mHeight][mWidth];
		
		float m00 = 0, m01 = 0, m02 = 0,
		   					  m10 = 0, m11 = 0, m12 = 0,
		   					  m20 = 0, m21 = 0, m22 = 0;
		
		if( homographyOk ) {
			m00 = (float)homoMatrix[0][0];
			m01 = (float)homoMatrix[0][1];
			m02 = (float)homoMatrix[0][2];
		   					    		
			m10 = (float)homoMatrix[1][0];
			m11 = (float)homoMatrix[1][1];
			m12 = (float)homoMatrix[1][2];
		   		
			m20 = (float)homoMatrix[2][0];
			m21 = (float)homoMatrix[2][1];
			m22 = (float)homoMatrix[2][2];
		}
		
		float drawableAreaWidth = 1.0f / ((float)mRatio);
		float drawableAreaHeight = 1.0f;
		
		float xFac = (0.5f*drawableAreaWidth*(mWidth-1));
		float yFac = (0.5f*drawableAreaHeight*( mHeight - 1 ));
		
		float paperXFac = (1/(float)( mWidth - 1 ) ) * 2; // Multiply by two for a span from -1 to 1
		float paperYFac = (1/(float)( mHeight - 1 ) ) * 2; // ^
		int pixels[] = new int[mWidth];
		
		for(int i = 0; i < mHeight; i++){
			
			// Only use Homography if it is enabled and found
			if(!USEHOMOGRAPHY || !homographyOk) {
				bitmap.getPixels(pixels, 0, mWidth, 0, i, mWidth, 1);
			}
			
			for(int j = 0; j < mWidth; j++){	
				// Map from paper space to picture space if homography is used
				if( USEHOMOGRAPHY && homographyOk ) {
					float paperX = (j*paperXFac) - 1f;
					float paperY = ((mHeight-(i)-1)*paperYFac) - 1f;
					// scale to paper size
					paperX *= HomographyCaller.DIN_A4_X;
					paperY *= HomographyCaller.DIN_A4_Y;						
					float transformedW = 1/(paperX*m20 + paperY*m21 + m22);
					
					float transformedX = (paperX*m00 + paperY*m01 + m02) * transformedW;
					float transformedY = (paperX*m10 + paperY*m11 + m12) * transformedW;
					
					int pictureX = (int)((transformedX+mRatio)*xFac);
					int pictureY = (int)((transformedY+1)*yFac);
					
					//Clamp to the picture
					if(pictureX < 0) pictureX = 0; if(pictureX > mWidth-1) pictureX=mWidth-1;
					if(pictureY < 0) pictureY = 0; if(pictureY > mHeight-1) pictureY=mHeight-1;
					currentPixel = bitmap.getPixel(pictureX, pictureY);
				} else {
					currentPixel = pixels[j];
				}								
				// White gives 235/255, about 0.92, so the result never reaches 1.
				intensity = ((((currentPixel >> 16)&0xff)*66 + ((currentPixel >> 8)&0xff)*129 + ((currentPixel & 0xff)*25 + 128) >> 8) + 16);
				warpedImage[i][j] = (intensity)/255f; 
			}
		}
	}
	
	
	/**
	 * Scans every pixel for the largest luma and the largest value of each channel and returns the
	 * integer factor that would bring the brightest value to 255.
	 */
	private int calcYScaling() {
		//First Step: find out brightest piece in the image
		int result = 0;
		
		int rValue = 0, gValue = 0, bValue = 0;
		int interimIntensity = 0;
		
		for(int i = 0; i < mHeight; i++) {
			for(int j = 0; j < mWidth; j++) {
				currentPixel = bitmap.getPixel(j, i);
				intensity = ((((currentPixel >> 16)&0xff)*66 + ((currentPixel >> 8)&0xff)*129 + ((currentPixel & 0xff)*25 + 128) >> 8) + 16);				
				
				if(interimIntensity < intensity) {
					interimIntensity = intensity;
				}
				if(rValue < ((currentPixel >> 16) & 0xff)) {
					rValue = ((currentPixel >> 16) & 0xff);
				}
				if(gValue < ((currentPixel >> 8) & 0xff)) {
					gValue = ((currentPixel >> 8) & 0xff);
				}
				if(bValue < (currentPixel & 0xff)) {
					bValue = (currentPixel & 0xff);
				}		
				if(intensity > 255)
					intensity = 255;
				histogram[intensity]++;
			}
		}
		
		// Integer division: a maximum of 600 gives 765/600 = 1, a maximum of 200 under METHOD 6
		// gives 255/200 = 1, and only maxima at or below half the range give 2 or more.
		if(METHOD == 0) {
			result = 765/(rValue+gValue+bValue);
		}
		if(METHOD == 3) {
			result = 255/Math.max(Math.max(rValue, gValue), bValue);
		}
		if(RAHULSTHRESHOLD || METHOD == 6) {
			result = 255/interimIntensity;
		}
		return result;
	}
	
	// For debugging purposes
	public void saveBitmap() {
			// Writes one opaque RGBA pixel per mResult cell, coloured from mPalette, into a bitmap
			// of mResult's width and height, and saves it as a PNG in external storage; an
			// IOException is printed, not thrown.
			ByteBuffer b = ByteBuffer.allocateDirect( mResult.length * mResult[0].length * 4 );
			b.rewind();
			
			for( int x = 0; x < mResult.length; x++ ) {
				for( int y = 0; y < mResult[0].length; y++ ) {
					if( mResult[x][y] < 0 ) {
						// Dark labels are shifted by mLabel before the modulo so they take
						// different colours from small bright labels; bright label 30 uses colour
						// 30 % 25 = 5, written as bytes 0, 102, 0, 255.
						b.put( new byte[] { (byte) (    (int) (  mPalette [ ( (mResult[x][y] * -1) + mLabel ) % mPalette.length ].getRed() * 255f) ),
												(byte) ( (int) (  mPalette [ ( (mResult[x][y] * -1) + mLabel ) % mPalette.length ].getGreen() * 255f) ),
												(byte) ( (int) (  mPalette [ ( (mResult[x][y] * -1) + mLabel ) % mPalette.length ].getBlue() * 255f) ), (byte) (-1)} );
					} else {
						b.put( new byte[] { (byte) (    (int) (  mPalette [ ( mResult[x][y] ) % mPalette.length ].getRed() * 255f) ),
												(byte) ( (int) (  mPalette [ ( mResult[x][y] ) % mPalette.length ].getGreen() * 255f) ),
												(byte) ( (int) (  mPalette [ ( mResult[x][y] ) % mPalette.length ].getBlue() * 255f) ), (byte) (-1)} );					
					}
				}
			}
			b.rewind();
					
			// ARGB_8888 has 4 bytes per pixel, matching the buffer size of rows times columns
			// times 4.
			Bitmap bt = Bitmap.createBitmap( mResult[0].length, mResult.length, Bitmap.Config.ARGB_8888 ); 
			
			bt.copyPixelsFromBuffer(b);
	
	     ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	     bt.compress(Bitmap.CompressFormat.PNG, 90, bytes);
	     // A timestamp in the name gives each saved picture its own file.
	     File f = new File(Environment.getExternalStorageDirectory() + "/ARLandscape - Labelizer" + System.currentTimeMillis() + ".png");
	     try 
	     		{
	    	  	 f.createNewFile();
	    		 try (FileOutputStream fo = new FileOutputStream(f)) {
	    			 fo.write(bytes.toByteArray());
	    		 }
	    		 logDebug("pic saved to: " + f.getPath());
	    		} 
	     catch (IOException e) 
	    		{
	    			e.printStackTrace();
	    		}
	}
	
	/**
	 * 25 colours; label 0 (unlabelled) maps to black and the others cycle through shades of blue,
	 * green and red.
	 */
	private final FloatColor[] mPalette = new FloatColor[] {
			new FloatColor( 0.0f, 0.0f, 0.0f ),  //0
			new FloatColor( 0.0f, 0.0f, 0.3f ),
			new FloatColor( 0.0f, 0.3f, 0.0f ),  //2
			new FloatColor( 0.3f, 0.0f, 0.0f ),
			new FloatColor( 0.0f, 0.0f, 0.4f ),
			new FloatColor( 0.0f, 0.4f, 0.0f ),
			new FloatColor( 0.4f, 0.0f, 0.0f ),
			new FloatColor( 0.0f, 0.0f, 0.5f ),
			new FloatColor( 0.0f, 0.5f, 0.0f ),
			new FloatColor( 0.5f, 0.0f, 0.0f ),
			new FloatColor( 0.0f, 0.0f, 0.6f ),							
			new FloatColor( 0.0f, 0.6f, 0.0f ),
			new FloatColor( 0.6f, 0.0f, 0.0f ),
			new FloatColor( 0.0f, 0.0f, 0.7f ),
			new FloatColor( 0.0f, 0.7f, 0.0f ),
			new FloatColor( 0.7f, 0.0f, 0.0f ),							
			new FloatColor( 0.0f, 0.0f, 0.8f ),
			new FloatColor( 0.0f, 0.8f, 0.0f ),
			new FloatColor( 0.8f, 0.0f, 0.0f ),
			new FloatColor( 0.0f, 0.0f, 0.9f ),
			new FloatColor( 0.0f, 0.9f, 0.0f ),
			new FloatColor( 0.9f, 0.0f, 0.0f ),		
			new FloatColor( 0.0f, 0.0f, 1.0f ),
			new FloatColor( 0.0f, 1.0f, 0.0f ),
			new FloatColor( 1.0f, 0.0f, 0.0f ),
	};

	/**
	 * Nearest filtering keeps label colours from blending across region borders.
	 */
	public Texture createLabelImage() {
			return mGraphics.createTexture( TextureCreator.createTextureFromArray( mResult, mPalette, false ), new TextureProperties( TextureFilter.NEAREST ) );
	}

	/**
	 * VERSION 1 in one pass at full size: maps each pixel through the constructor's homography,
	 * computes its intensity, looks up the cell threshold and labels it as labelize does.
	 */
	public void seqLabeling() {
		long startTime = System.currentTimeMillis();
		int posx,posy;
		float m00 = 0, m01 = 0, m02 = 0,
		   					  m10 = 0, m11 = 0, m12 = 0,
		   					  m20 = 0, m21 = 0, m22 = 0;
		int pixels[] = new int[mWidth];
		
		if( homographyOk ) {
			m00 = (float)homoMatrix[0][0];
			m01 = (float)homoMatrix[0][1];
			m02 = (float)homoMatrix[0][2];
		   					    		
			m10 = (float)homoMatrix[1][0];
			m11 = (float)homoMatrix[1][1];
			m12 = (float)homoMatrix[1][2];
		   		
			m20 = (float)homoMatrix[2][0];
			m21 = (float)homoMatrix[2][1];
			m22 = (float)homoMatrix[2][2];
		}
		
		float drawableAreaWidth =   1.0f / ((float)mRatio);
		float drawableAreaHeight = 1.0f;
		
		float xFac = (0.5f*drawableAreaWidth*(mWidth-1));
		float yFac = (0.5f*drawableAreaHeight*( mHeight - 1 ));
		
		float paperXFac = (1/(float)( mWidth - 1 ) ) * 2; // Multiply by two for a span from -1 to 1
		float paperYFac = (1/(float)( mHeight - 1 ) ) * 2; // ^
		
		// Counts rows so that debug points are taken only on every 16th row.
		int updateCounter = -1;
		
		mPointCount = 0;
		

		for(int i = 0; i < mHeight; i++){
			updateCounter++;
			//Only use Homography if it is enabled and found
			if( !USEHOMOGRAPHY || !homographyOk ) {
				bitmap.getPixels(pixels, 0, mWidth, 0, i, mWidth, 1);
			}
			
			// With ADAPTION 1 the running threshold is set to blackTreshold's current value at the
			// start of each row.
			if(ADAPTION == 1)
				adaptThres = blackTreshold;
			
			int pointCounter = 0;
			for(int j = 0; j < mWidth; j++){			
				// With RAHULSTHRESHOLD the map lookup is skipped and blackTreshold keeps the
				// single constructor value.
				if( !RAHULSTHRESHOLD) {
					if(ADAPTION == 1) {
						int deliYK = (int)(i/stepy);
						int deliXK = (int)(j/stepx);
						if(blackTreshold != THRESMAPPOINTS*deliYK + deliXK) {  //only look up the map again when the pixel enters a new cell of the map
							blackTreshold = THRESMAPPOINTS*deliYK + deliXK;
							adaptThres = thresholdmap[blackTreshold]; 
						}
					} else {
						blackTreshold = thresholdmap[(THRESMAPPOINTS*(int)(i/stepy))+(int)(j/stepx)];
					}
				}
							
				// Map from paper space to picture space if homography is used
				if( USEHOMOGRAPHY && homographyOk ) {
					float paperX = (j*paperXFac) - 1f;
					float paperY = ((mHeight-(i)-1)*paperYFac) - 1f;
					// scale to paper size
					paperX *= HomographyCaller.DIN_A4_X;
					paperY *= HomographyCaller.DIN_A4_Y;						
					float transformedW = 1/(paperX*m20 + paperY*m21 + m22);
					
					float transformedX = (paperX*m00 + paperY*m01 + m02) * transformedW;
					float transformedY = (paperX*m10 + paperY*m11 + m12) * transformedW;
					
					posx = (int)((transformedX+mRatio)*xFac);
					posy = (int)((transformedY+1)*yFac);
					
					//Clamp to the picture
					if(posx < 0) posx = 0; 
					if(posx > mWidth-1) posx=mWidth-1;
					if(posy < 0) posy = 0; 
					if(posy > mHeight-1) posy=mHeight-1;
					currentPixel = bitmap.getPixel(posx, posy);
					// Every 32nd mapped pixel on each 16th row is stored with Y negated, until the
					// 2048 slots are full.
					if( DEBUG_POINTS && updateCounter % 16 == 0 && pointCounter % 32 == 0 ) {
						if( mPointCount < mDebugPoints.length ) {
							mDebugPoints[ mPointCount++ ] = new Point(transformedX, -transformedY);
						}
					}
					pointCounter++;
				} else {
					currentPixel = pixels[j];
				}
				
				// Calculate intensity
				if(METHOD == 0) {
					intensity = ((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff) + (currentPixel & 0xff);  
				}
				if(METHOD == 1 || METHOD == 4) {
					intensity = (int) (Math.sqrt(((currentPixel >> 16) & 0xff)*((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff)*((currentPixel >> 8) & 0xff) + (currentPixel & 0xff)*(currentPixel & 0xff))*255/(float)442);
				}
				if(METHOD == 2) {
					intensity = ((currentPixel >> 16) & 0xff)*((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff)*((currentPixel >> 8) & 0xff) + (currentPixel & 0xff)*(currentPixel & 0xff);
					
				}	
				if(METHOD == 3) {
					intensity = Math.max(Math.max((currentPixel >> 16) & 0xff, (currentPixel >> 8) & 0xff), (currentPixel & 0xff));			
					
				}
				// Calculate color angle to the gray axis
				if(METHOD == 5) {
					double d = 255*((currentPixel >> 16) & 0xff) + 255*((currentPixel >> 8) & 0xff) + 255*((currentPixel & 0xff));
					double n = 441.7f*Math.sqrt(((currentPixel >> 16) & 0xff)*((currentPixel >> 16) & 0xff) + ((currentPixel >> 8) & 0xff)*((currentPixel >> 8) & 0xff) + (currentPixel & 0xff)*(currentPixel & 0xff));
					d /= n;
					colorangle = (int) (180*Math.acos(d) / Math.PI);
				}
				if( RAHULSTHRESHOLD || METHOD == 6 ) {                                     //Y component of YUV
					intensity = ((((currentPixel >> 16)&0xff)*66 + ((currentPixel >> 8)&0xff)*129 + ((currentPixel & 0xff)*25 + 128) >> 8) + 16);
				}
				// Scales the pixel to match the map, which the constructor multiplied by the same
				// factor.
				if(!RAHULSTHRESHOLD) {
					intensity *= SPECIALFACTOR;
				}
				// Label
				if((ADAPTION != 0 || METHOD == 4 || blackTreshold >= intensity)
						&& (ADAPTION != 1 || METHOD == 4 || adaptThres >= intensity)
						&& !(METHOD == 4
							&& Math.abs(((currentPixel >> 16) & 0xff) - ((currentPixel >> 8) & 0xff)) < RGBDIFFERENCE
							&& Math.abs(((currentPixel >> 16) & 0xff) - (currentPixel & 0xff)) < RGBDIFFERENCE
							&& Math.abs(((currentPixel >> 8) & 0xff) - (currentPixel & 0xff)) < RGBDIFFERENCE
							&& blackTreshold < intensity)
						&& !(METHOD == 4 && ADAPTION == 1
							&& Math.abs(((currentPixel >> 16) & 0xff) - ((currentPixel >> 8) & 0xff)) < 30
							&& Math.abs(((currentPixel >> 16) & 0xff) - (currentPixel & 0xff)) < 30
							&& Math.abs(((currentPixel >> 8) & 0xff) - (currentPixel & 0xff)) < 30
							&& adaptThres < intensity)
						&& !(METHOD == 5 && colorangle < ANGLETHRESHOLD)) {  
					//intensity meets the black area criteria
					int[] tempValues = this.tempValues;
					int[] lt1 = mResult[i+1-1];
					int[] lt = mResult[i+1];
					tempValues[0] = lt1[j+1-1];
					tempValues[1] = lt1[j+1];
					tempValues[2] = lt1[j+1+1];
					tempValues[3] = lt [j+1-1];
					
					//Find lowest valid label for a off-pixel to take over
					lowest = Integer.MIN_VALUE;
					if(tempValues[0] < 0) { 
						lowest = tempValues[0];  //First check: pixel with index 0 in tempValues
					}
					else if(tempValues[1] < 0) {  //..then take the one with index 1
						lowest = tempValues[1];
					}
					else if(tempValues[3] < 0) {  //...then index 3
						lowest = tempValues[3];
					} 
					if(tempValues[2] < 0 && tempValues[2] > lowest) {    //then, if this one is closer to zero, take this and the loop will clean it up
						lowest = tempValues[2];
					}
					
					// Same labelling as labelize, indexing mResult by full-size row i and column
					// j.
					if(lowest == Integer.MIN_VALUE) {
						lt[j+1] = mBlackLabel;         //set appropriate label-number
						mSameBlackLabels[-1*mBlackLabel] = mBlackLabel;
						mBlackLabel--;
					} else {			
						lt[j+1] = mSameBlackLabels[-1*lowest];
						
						// Joins the roots, the one nearer zero staying root, keeping the order cleanUp
						// depends on.
						for(int k = 0; k < tempValues.length; k++) {
							if(tempValues[k] < 0 && tempValues[k] != lowest) {    //neighbour labels are merged into the label of lowest
								Labelizer.joinBlackLabels(mSameBlackLabels, mSameBlackLabels[-1*lowest], tempValues[k]);
							}
						}
					}				
				} else {    
					if(ADAPTION == 1)
						adaptThres = (int)(ADAPTIONFACTOR*intensity);
					int[] tempValues = this.tempValues;
					int[] lt1 = mResult[i+1-1];
					int[] lt = mResult[i+1];
					tempValues[0] = lt1[j+1-1];
					tempValues[1] = lt1[j+1];
					tempValues[2] = lt1[j+1+1];
					tempValues[3] = lt [j+1-1];
					
					//Find lowest valid label for an on-pixel to take over
					lowest = Integer.MAX_VALUE;
					if(tempValues[0] > 0) {
						lowest = tempValues[0];
					} else if(tempValues[1] > 0) {               //As the first pixels can't be allocated with a label, we have to check if any of these cells has already a label
						lowest = tempValues[1];
					} else if(tempValues[3] > 0) {
						lowest = tempValues[3];
					} 
					if(tempValues[2] > 0 && tempValues[2] < lowest) {    //and if there's another usable pixel with a lower label, take this one, the loop will clean it up
						lowest = tempValues[2];
					}
					
					if(lowest == Integer.MAX_VALUE) {
						lt[j+1] = mLabel;         //set appropriate label-number
						mSameLabels[mLabel] = mLabel;
						mLabel++;
						
					} else {			
						lt[j+1] = mSameLabels[lowest];
						
						// Joins the roots, the smaller staying root, keeping the order cleanUp
						// depends on.
						for(int k = 0; k < tempValues.length; k++) {
							if(tempValues[k] > 0 && tempValues[k] != lowest) {    //neighbour labels are merged into the label of lowest
								Labelizer.joinLabels(mSameLabels, mSameLabels[lowest], tempValues[k]);
							}
						}
					}
				}
			}
		}
		logDebug("seqLabeling took " + ( System.currentTimeMillis() - startTime ) + " ms" );
	}
	
	/**
	 * Only prints when DEBUG is set, and to standard error.
	 */
	private void logDebug( Object message ) {
		if( DEBUG )
			System.err.println(message.toString());
	}
	
	/**
	 * One pass flattens each table because every entry points to itself or to a label nearer zero,
	 * which is already resolved when reached: the chain 3 to 2 to 1 stored as [0, 1, 1, 2] becomes
	 * [0, 1, 1, 1]. Every cell of mResult is then replaced by its root.
	 */
	private void cleanUp() {
		for(int i = 0; i < mSameLabels.length; i++) {
			mSameLabels[i] = mSameLabels[mSameLabels[i]];
		}
		for(int i = 0; i < mSameBlackLabels.length; i++) {
			// The negated entry is the index of the entry it points to, so -2 reads slot 2.
			mSameBlackLabels[i] = mSameBlackLabels[-1*mSameBlackLabels[i]];
		}
		
		// Cells with 0 fall into the dark branch and read slot 0, which stays 0.
		for(int i = 0; i < mResult.length; i++) {
			for(int k = 0; k< mResult[i].length; k++) {
				if(mResult[i][k] > 0)
					mResult[i][k] = mSameLabels[mResult[i][k]];
				else {
					mResult[i][k] = mSameBlackLabels[-1*mResult[i][k]];
				}
			}
		}
	}
	

	
	/**
	 * Same flattening as cleanUp, without rewriting mResult.
	 */
	private void cleanLabels() {
		for(int i = 0; i < mSameLabels.length; i++) {
			mSameLabels[i] = mSameLabels[mSameLabels[i]];
		}		
		for(int i = 0; i < mSameBlackLabels.length; i++) {
			mSameBlackLabels[i] = mSameBlackLabels[-1*mSameBlackLabels[i]];
		}
	}


}
