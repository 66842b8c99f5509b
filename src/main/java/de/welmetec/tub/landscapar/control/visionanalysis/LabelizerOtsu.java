/*
 * Labels the pixels of a camera bitmap as connected bright and dark regions, splitting them by an
 * Otsu threshold on a per-pixel intensity chosen by METHOD. The constructor builds the inverse
 * homography from the tracker when it can. It then samples the picture, rectified if possible,
 * into thresholdmap, one Otsu threshold per block. evaluate runs three steps in turn: seqLabeling
 * writes provisional positive (bright) and negative (dark) labels into mResult and records equal
 * labels in two tables; cleanUp resolves those tables and relabels mResult; generateWarpedImage
 * fills warpedImage with normalized luma.
 */
package de.welmetec.tub.landscapar.control.visionanalysis;

import android.graphics.Bitmap;
import android.os.Environment;

import de.welmetec.tub.abstractcamera.picture.RGBPicture;
import de.welmetec.tub.landscapar.control.HomographyCaller;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.EdgeMarcher;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveTracker;
import de.welmetec.tub.landscapar.model.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.translator.Texture;
import yang.graphics.util.TextureCreator;

/**
 *
 * not using kmeans, but a threshold evaluation of a map (intensity)
 * via Otsu algorithm
 *
 */


public class LabelizerOtsu {

	public static int ADAPTION = 0; // 0 uses only the Otsu threshold map, 1 additionally adapts the threshold to the last bright pixel

	/**
	 * Source of every pixel read, either in place or at the position given by the homography.
	 */
	private Bitmap bitmap;
	private PerspectiveTracker mTracker;
    public RGBPicture mHiResPicture;
    public HomographyCaller mInversedHomography;
    public EdgeMarcher mMarcher;
    public float mPaperCenterX;
    public float mPaperCenterY;
    /**
     * Size of the source bitmap; labels and warpedImage have the same size, so the homography
     * changes where pixels are read but not the output size.
     */
    private int mHeight;
    private int mWidth;
	public GraphicsTranslator mGraphics;
    /**
     * Horizontal ratio from the graphics translator; in the sampling code a world x in [-mRatio,
     * mRatio] spans the full bitmap width.
     */
    private float mRatio;
    /**
     * Equivalence table for bright labels, indexed by the label itself; each entry names the label
     * it merges into, and after cleanUp its final representative. Entry 0 stays 0, so unused slots
     * and border cells resolve to 0.
     */
    public int[] mSameLabels;
    /**
     * Equivalence table for dark labels, indexed by the magnitude of the negative label: label -4
     * lives at index 4 and holds a negative label.
     */
    private int[] mSameBlackLabels;
    /**
     * One extra row above and one extra column on each side, all 0, so neighbour reads in the
     * first row and both edge columns need no bounds checks; pixel (x, y) sits at [y + 1][x + 1].
     */
    public int[][] mResult;
    /**
     * Next unused bright label; it starts at 1 because 0 marks the border.
     */
    private int mLabel = 1;
    /**
     * Next unused dark label, counting down from -1.
     */
    private int mBlackLabel = -1;

    /**
     * Share of a bright pixel's intensity that becomes the threshold for the next pixel when
     * ADAPTION is 1; intensity 200 gives (int)(0.85 * 200) = 170.
     */
    public static float ADAPTIONFACTOR = 0.85f;
	public static float ANGLETHRESHOLD = 20; // pixels whose color angle to the grey axis is lower than this are treated as bright (METHOD 5)

	//global variables
	public static boolean SAVE_BITMAP = false;
	/**
	 * Largest difference allowed between any two colour channels for METHOD 4 to treat a pixel as
	 * grey.
	 */
	public static int RGBDIFFERENCE = 30;
	/**
	 * The constructor sizes the histogram from METHOD, so it must be set before a LabelizerOtsu is
	 * created.
	 */
	public static int METHOD = 6; //0 sum, 1 euclidean norm, 2 squared norm, 3 maximum, 4 euclidean norm with grey check, 5 color angle, 6 luma
	/**
	 * When true and a homography was found, each output pixel is read from the bitmap position the
	 * inverse homography gives; otherwise pixels are read in place.
	 */
	public static boolean USEHOMOGRAPHY = true;
    public float[][] warpedImage; //greyscale of the (rectified) picture
    public ByteBuffer colorResult;
    /**
     * Angle in degrees between the current colour and the grey axis, set per pixel only under
     * METHOD 5.
     */
    public float colorangle;
    private int adaptThres; //current active adaption threshold
	/**
	 * Label chosen from the neighbours of the current pixel; Integer.MIN_VALUE or MAX_VALUE means
	 * no neighbour of the same class has a label yet.
	 */
	private int lowest;
	private long walkertime;

	public int thresred = 0;
	public int thresgreen = 0;
	public int thresblue = 0;

	/* ================ DEBUG ================ */

	private static boolean DEBUG = true;
	public static boolean DEBUG_POINTS = false;

	/**
	 * World coordinates sampled for display when DEBUG_POINTS is set; the array is created only in
	 * the constructor's homography block.
	 */
	public Point[] mDebugPoints = null;
	public int mPointCount = 0;

	/**
	 * Twenty-five colours looked up by label modulo the array length; in saveBitmap, border cells
	 * with label 0 get entry 0, black.
	 */
	private final FloatColor[] mPalette = {
			new FloatColor(0,0,0),
			new FloatColor(0,0,0.3f),
			new FloatColor(0,0.3f,0),
			new FloatColor(0.3f,0,0),
			new FloatColor(0,0,0.4f),
			new FloatColor(0,0.4f,0),
			new FloatColor(0.4f,0,0),
			new FloatColor(0,0,0.5f),
			new FloatColor(0,0.5f,0),
			new FloatColor(0.5f,0,0),
			new FloatColor(0,0,0.6f),
			new FloatColor(0,0.6f,0),
			new FloatColor(0.6f,0,0),
			new FloatColor(0,0,0.7f),
			new FloatColor(0,0.7f,0),
			new FloatColor(0.7f,0,0),
			new FloatColor(0,0,0.8f),
			new FloatColor(0,0.8f,0),
			new FloatColor(0.8f,0,0),
			new FloatColor(0,0,0.9f),
			new FloatColor(0,0.9f,0),
			new FloatColor(0.9f,0,0),
			new FloatColor(0,0,1),
			new FloatColor(0,1,0),
			new FloatColor(1,0,0),
	};

	/**
	 * array of:
	 *  upper left
	 *  upper mid
	 *  upper right
	 *  mid left
	 */
	int[] tempValues = new int[4];
	long getSetLabelTimeGlobal = 0;
	private long tempcounter = 0;
	/**
	 * Inverse homography as a 3x3 matrix; each sampling loop copies its nine entries into local
	 * floats.
	 */
	private double[][] homoMatrix = null;
	/**
	 * Set only when the edge marcher kept the frame and the homography was refreshed; every
	 * sampling loop falls back to reading pixels in place when it is false.
	 */
	private boolean homographyOk = false;




	// OTSU THRESHOLD MAP
	int startx;
	int starty;
	/**
	 * Intensity counts of the current block; its length is cardinality, so every intensity the
	 * active METHOD produces must fit below it.
	 */
	private int[] histogram;
	private int currentPixel;
	private int intensity; //intensity of the current pixel according to METHOD
	/**
	 * One Otsu threshold per block, row-major, with THRESMAPPOINTS blocks per side.
	 */
	private int[] thresholdmap;

	private int otsuthreshold; //last computed Otsu threshold
	/**
	 * Block width and height in pixels; pixel (x, y) belongs to block (int)(y / stepy) *
	 * THRESMAPPOINTS + (int)(x / stepx).
	 */
	float stepx;
	float stepy;
	private int SPECIALFACTOR=1;
	private float THRESHOLD = 0.6f;
	private int THRESHOLDRADIUS = 10;
	/**
	 * Blocks per side of the threshold map; with 1, the whole picture shares a single Otsu
	 * threshold.
	 */
	private int THRESMAPPOINTS = 1;
	/**
	 * When ADAPTION is 0, the threshold for the current pixel; when ADAPTION is 1, the index of
	 * the current block instead.
	 */
	public int blackTreshold;
	/**
	 * Number of histogram bins; 256 unless the constructor picks a wider range for METHOD.
	 */
	private int cardinality=256;
	/**
	 * Thresholds divided by 255 and laid out as [block row][block column]; filled only when DEBUG
	 * is set.
	 */
	public float[][] thresmaptex;

	/**
	 * Creates a Labelizer.
	 * @param tracker tracker
	 * @param bm bitmap
	 * @param gr labelgraphics
	 * @param correspondenceOnly unused
	 */
	public LabelizerOtsu(final PerspectiveTracker tracker, final Bitmap bm, final GraphicsTranslator gr, final boolean correspondenceOnly) {

		this.bitmap = bm;
		this.mTracker = tracker;
		// The hi-res picture supplies the ratio that both the homography caller and the edge
		// marcher use.
		this.mHiResPicture = new RGBPicture(bm, true);

		// Without a tracker, no homography is built, the homography block below is skipped, and
		// all sampling reads pixels in place.
		if (tracker == null) {
			this.mInversedHomography = null;
			this.mMarcher = null;
		} else {
			this.mInversedHomography = new HomographyCaller(this.mHiResPicture.mRatio);
			this.mInversedHomography.mInversed = true;
			this.mInversedHomography.mWorldScale = 80f;
			this.mMarcher = new EdgeMarcher(this.mHiResPicture.mRatio);
			this.mPaperCenterX = tracker.mCurCenterX;
			this.mPaperCenterY = tracker.mCurCenterY;
		}

		this.mHeight = bm.getHeight();
		this.mWidth = bm.getWidth();

		this.mGraphics = gr;
		// mGraphics must not be null; its x ratio sets how world x coordinates map to bitmap
		// columns.
		this.mRatio = this.mGraphics.mRatioX;

		// Index 0 is kept at 0 so that cleanUp maps the border label 0 back to 0.
		this.mSameLabels = new int[(bm.getHeight() * bm.getWidth() / 2) + 1];
		this.mSameLabels[0] = 0;

		this.mSameBlackLabels = new int[(bm.getHeight() * bm.getWidth() / 2) + 1];
		this.mSameBlackLabels[0] = 0;

		thresholdmap= new int[THRESMAPPOINTS*THRESMAPPOINTS];
		this.mResult = new int[this.mHeight + 1][this.mWidth + 2];

		// histogram size depends on the intensity range of METHOD
		if(METHOD==0)cardinality=256*3;
		// Intensity ranges per method: the channel sum reaches 765; the scaled norm and the
		// maximum stay within 255; luma stays within 16..235; the squared norm reaches 3 * 255 *
		// 255 = 195075. METHOD 5 keeps the default 256.
		if(METHOD==1||METHOD==3||METHOD==4||METHOD==6)cardinality=256;
		if(METHOD==2)cardinality=256*256*3;

        // use core analysis homography
        // Without a homography the matrix stays zero; it is read only when homographyOk is set.
        this.homoMatrix = new double[3][3];
        this.homographyOk = false;
        if (USEHOMOGRAPHY && this.mInversedHomography != null) {

		if (DEBUG_POINTS)
            this.mDebugPoints = new Point[2048];

        //setting debug values of edgemarcher
        this.mMarcher.mDebug = true;

        this.mPaperCenterX = 0.0f;
        this.mPaperCenterY = 0.0f;

            // If the edge marcher dropped the frame, homographyOk stays false, and both the
            // threshold map and the labelling read the picture unwarped.
            if (!this.mMarcher.mDroppedFrame) {
                this.mInversedHomography.refreshHomography(this.mTracker.mTargetCorners);
                this.homoMatrix = this.mInversedHomography.mGeometry3D.getHomography();

                logDebug(this.mMarcher.getCorners());
                this.homographyOk = true;
            } else {
                logDebug("No homography found in hi res pic");
                this.homographyOk = false;
            }
		}

        int hiW = this.mWidth;
        int hiH = this.mHeight;


		float h00 = (float) this.homoMatrix[0][0],
				h01 = (float) this.homoMatrix[0][1],
				h02 = (float) this.homoMatrix[0][2],
		   	h10 = (float) this.homoMatrix[1][0],
				h11 = (float) this.homoMatrix[1][1],
				h12 = (float) this.homoMatrix[1][2],
		        h20 = (float) this.homoMatrix[2][0],
				h21 = (float) this.homoMatrix[2][1],
				h22 = (float) this.homoMatrix[2][2];

		// precalculated scaling factors
		float rW, rH, xS, yS, invDenom, tempW, tempZ, dX, dY, mX, mY;

		// rW and rH map an index 0..size-1 to -1..1; for width 640, column 0 gives -1 and column
		// 639 gives 1. xS and yS map back: xS = 639 / (2 * mRatio), so world x 0 lands on column
		// (int)319.5 = 319, and world y in [-1, 1] spans rows 0..H-1.
		rW = 1f / (float) (this.mWidth - 1) * 2;
		rH = 1f / (float) (this.mHeight - 1) * 2;
		xS = 1f / this.mRatio / 2 * (this.mWidth - 1);
		yS = (this.mHeight - 1) * 0.5f;


        //=============================================================   Thresholdmap devising:
        this.stepx =  (float) this.mWidth/THRESMAPPOINTS;
        this.stepy =  (float) this.mHeight/THRESMAPPOINTS;
        for(int i=0; i<this.thresholdmap.length;i++){
        	this.blackTreshold=0;
            // Each block is centred half a step from its start, and its scan runs half a step to
            // either side.
            this.startx =  (int) ((stepx/2)+(i%THRESMAPPOINTS)*stepx);
            this.starty =  (int) ((stepy/2)+(i/THRESMAPPOINTS)*stepy);
            this.histogram =new int[this.cardinality]; //fresh histogram for the values of this block

            // With width 641 and one block, stepx = 641.0, startx = 320 and x runs 0..639, which
            // is 640 samples.
            for(int y=starty-(int)stepy/2; y<starty+(int)stepy/2;y++ ){
                for(int x=startx-(int)stepx/2; x<startx+(int)stepx/2; x++ ){
                    // Coordinates outside the bitmap are clamped to its edge.
                    int sx=x>=0?x:0;
                    int sy=y>=0?y:0;
                    if (x>=this.mWidth) sx=this.mWidth-1;
                    if (y>=this.mHeight) sy=this.mHeight-1;

                    if (USEHOMOGRAPHY && this.homographyOk) {
                        // Output pixel to paper coordinates: x spans [-paperRatio, paperRatio],
                        // and y is flipped so the top row lands at +DIN_A4_Y.
                        mX = (sx * rW - 1) * this.mInversedHomography.getPaperRatio();
                        mY = ((this.mHeight - sy - 1) * rH - 1) * HomographyCaller.DIN_A4_Y;

                        // compute x and y in normalized world system
                        invDenom = 1 / (mX * h20 + mY * h21 + h22);
                        dX = (mX * h00 + mY * h01 + h02) * invDenom;
                        dY = (mX * h10 + mY * h11 + h12) * invDenom;

                        // World coordinates back to bitmap indices; positions outside the picture
                        // are clamped on the next two lines.
                        int smX = (int) ((this.mRatio + dX) * xS);
                        int smY = (int) ((1+dY) * yS);

                        tempW = Math.max(Math.min(smX, hiW - 1), 0); //Min just to make sure not to be out of range, no matter what
                        tempZ = Math.max(Math.min(smY, hiH - 1), 0);

                    	this.currentPixel=this.bitmap.getPixel((int)tempW, (int)tempZ);
                    }
                    else{
                    	this.currentPixel=bm.getPixel(sx, sy);
                    }

                    // intensity according to METHOD
					if (METHOD == 0) {
						this.intensity = ((this.currentPixel >> 16) & 0xFF) + ((this.currentPixel >> 8) & 0xFF) + (this.currentPixel & 0xFF);
					}
					if (METHOD == 1 || METHOD == 4) {
						// The norm is at most 255 * sqrt(3), about 441.7, so dividing by 442 keeps
						// the result in 0..254.
						this.intensity = (int) (255.0 * Math.sqrt(
								((this.currentPixel >> 16) & 0xFF) * ((this.currentPixel >> 16) & 0xFF)
										+ ((this.currentPixel >> 8) & 0xFF) * ((this.currentPixel >> 8) & 0xFF)
										+ (this.currentPixel & 0xFF) * (this.currentPixel & 0xFF)) / 442);
					}
					if (METHOD == 2) {
						this.intensity = ((this.currentPixel >> 16) & 0xFF) * ((this.currentPixel >> 16) & 0xFF)
								+ ((this.currentPixel >> 8) & 0xFF) * ((this.currentPixel >> 8) & 0xFF)
								+ (this.currentPixel & 0xFF) * (this.currentPixel & 0xFF);
					}
					if (METHOD == 3) {
						this.intensity = Math.max(Math.max((this.currentPixel >> 16) & 0xFF, (this.currentPixel >> 8) & 0xFF), (this.currentPixel) & 0xFF);
					}
					if (this.METHOD == 6) {
						// Integer RGB-to-luma formula: black gives (128 >> 8) + 16 = 16 and white
						// gives 235.
						this.intensity = ((((this.currentPixel >> 16) & 0xFF) * 66 + ((this.currentPixel >> 8) & 0xFF) * 129 + (this.currentPixel & 0xFF) * 25 + 128) >> 8) + 16;
					}


                    this.histogram[this.intensity]++;
                }
            }
			// Matches the number of samples taken, because each loop runs (int)step / 2 * 2 times.
			int pixels = ((int) stepy / 2 * 2) * ((int) stepx / 2 * 2);

	        // calculate the sum of intensity
			float sum = 0;

			// Total of intensity times count, used to get the foreground mean by subtraction.
			for (int t=0 ; t<cardinality ; t++)
				sum += this.histogram[t]*t;

			int weightBackground = 0;
			int weightForeground = 0;

			float sumBackground = 0;

			float varianceMax = 0;
			this.otsuthreshold = 0;

			float varianceBetween;

			// OTSU method
			for (int t=0 ; t<cardinality ; t++) {
				// BACKGROUND
				weightBackground += this.histogram[t];

				// Leading empty bins are skipped until some pixels fall into the background class.
				if (weightBackground == 0) continue;
				// FOREGROUND
				weightForeground = pixels - weightBackground;
				// Stop if total background weight is all pixels
				if (weightForeground == 0) break;

				sumBackground += t * this.histogram[t];

				float meanBackground = sumBackground / weightBackground;
				float meanForeground = (sum - sumBackground) / weightForeground;

				// Calculate Between Class Variance
				varianceBetween = (float)weightBackground * (float)weightForeground * (meanBackground - meanForeground) * (meanBackground - meanForeground);

				// Only a strictly greater variance moves the threshold, so on a plateau the lowest
				// t wins. With 50 samples at 20 and 50 at 200: at t = 20, wB = wF = 50, the means
				// are 20 and 200, and the variance is 50 * 50 * 180^2 = 81,000,000. t = 21..199
				// give the same value, and at t = 200 the foreground is empty, so the threshold
				// stays 20.
				if(varianceBetween>varianceMax) {
					varianceMax=varianceBetween;
					this.otsuthreshold=t;
				}
			}

            // When ADAPTION is 0, pixels of this block whose intensity is above this value are
            // labelled bright.
            this.thresholdmap[i] =  this.otsuthreshold; // assigning the blacktreshold for this block
        }

        logDebug("last blacktreshold is: "+this.otsuthreshold+" and the map is :"+ Arrays.toString(this.thresholdmap));
        logDebug("SpecialFactor and special Threshold itself are :: "+this.THRESHOLD+" || "+SPECIALFACTOR );
        //=============================================================   End OF Thresholdmap devising:

		if (DEBUG) {
			this.thresmaptex = new float[THRESMAPPOINTS][THRESMAPPOINTS];
			for (int i = 0; i < this.thresholdmap.length; i++)
				this.thresmaptex[i / THRESMAPPOINTS][i % THRESMAPPOINTS] = (float) this.thresholdmap[i] / 255.0f;
		}
	}

	/**
	 * Scans the whole bitmap for the largest luma and the largest red, green and blue values,
	 * adding each pixel's luma to histogram, which must already exist. Returns an integer scale by
	 * METHOD, truncated by integer division: a largest channel of 200 under METHOD 3 gives 255 /
	 * 200 = 1. A maximum of 0 under METHOD 0 or 3 throws ArithmeticException, and any other method
	 * returns 0.
	 */
	private int calcYScaling() {
		int maxred = 0, maxgreen = 0, maxblue = 0, maxhsp = 0, x, y;

		for (y = 0; y < this.mHeight; y++) {
			for (x = 0; x < this.mWidth; x++) {

				this.currentPixel = this.bitmap.getPixel(x, y);
				this.intensity = ((((this.currentPixel >> 16) & 0xFF) * 66 + ((this.currentPixel >> 8) & 0xFF) * 129 + (this.currentPixel & 0xFF) * 25 + 128) >> 8) + 16;

				if (this.intensity > maxhsp) maxhsp = this.intensity;
				if (maxred < ((this.currentPixel >> 16) & 0xFF)) maxred = ((this.currentPixel >> 16) & 0xFF);
				if (maxgreen < ((this.currentPixel >> 8) & 0xFF)) maxgreen = ((this.currentPixel >> 8) & 0xFF);
				if (maxblue < (this.currentPixel & 0xFF)) maxblue = (this.currentPixel & 0xFF);

				// Luma never exceeds 235, so this clamp only guards the histogram index.
				if (this.intensity > 255)
					this.intensity = 255; //clamp to the histogram range

				// increment histogram
				this.histogram[this.intensity]++;
			}
		}

		if (METHOD == 3)
			return 255 / Math.max(Math.max(maxred, maxgreen), maxblue);
		else if (METHOD == 0)
			return 765 / (maxred + maxgreen + maxblue);
		else if (METHOD == 6)
			return 255 / (maxhsp);
		return 0;
	}

	/**
	 * The steps must run in this order: provisional labels, then resolution of equal labels; the
	 * greyscale image reads no labels. Counters and mResult are not reset, so a second call
	 * carries on from the current labels.
	 */
	public void evaluate() {
		seqLabeling();
		cleanUp();
		generateWarpedImage();

		if (SAVE_BITMAP) {
		    saveBitmap();
		}
	}

	/**
	 * First pass of a two-pass connected-component labelling with 8-connectivity. Each pixel is
	 * sampled, given an intensity by METHOD and classified bright or dark against its block
	 * threshold. It then takes a label from its four already-visited neighbours or gets a new one,
	 * and differing neighbour labels of the same sign are recorded as equal. Bright and dark
	 * regions use separate signs and tables, so they never merge.
	 */
	public void seqLabeling() {
		long time = System.currentTimeMillis();

		// Row buffer, used only when pixels are read in place.
		int[] mPicturePixels = new int[this.mWidth];
        int hiW = this.mWidth;
        int hiH = this.mHeight;

        float h00 = (float) this.homoMatrix[0][0],
				h01 = (float) this.homoMatrix[0][1],
				h02 = (float) this.homoMatrix[0][2],
        		h10 = (float) this.homoMatrix[1][0],
				h11 = (float) this.homoMatrix[1][1],
				h12 = (float) this.homoMatrix[1][2],
				h20 = (float) this.homoMatrix[2][0],
				h21 = (float) this.homoMatrix[2][1],
				h22 = (float) this.homoMatrix[2][2];

        // precalculated scaling factors
        float rW, rH, xS, yS;

        rW = 1f / (float) (this.mWidth - 1) * 2;
        rH = 1f / (float) (this.mHeight - 1) * 2;
        xS = 1f / this.mRatio / 2 * (this.mWidth - 1);
        yS = (this.mHeight - 1) * 0.5f;

        this.mPointCount = 0;
        // iter counts rows and alliteration counts homography samples within a row, so debug
        // points come from every 16th row and every 32nd sample.
        int iter = -1; // to decide whether a gridpoint will be drawn or not
        for (int y = 0; y < this.mHeight; y++) {
	        iter++;
            float mX, mY, invDenom, dX, dY, tempW, tempZ;

            // pick whole line in picture
            if (! USEHOMOGRAPHY || ! this.homographyOk) {
            	// One getPixels call per row instead of one read per pixel.
            	this.bitmap.getPixels(mPicturePixels, 0, this.mWidth, 0, y, this.mWidth, 1);
            }

            // At the start of each row, the adaptive threshold is reset to the Otsu value of the
            // row's first block, so adaption from the previous row does not carry over.
            if(ADAPTION==1) this.adaptThres=this.thresholdmap[(int) (y / stepy) * THRESMAPPOINTS];

            int alliteration=0;
            for (int x = 0; x < this.mWidth; x++) {

                //--------------static section---------[labelscheme does not change]
				// check whether there is a new value to evaluate from otsu blackTreshold map

		        if (ADAPTION == 1) {
					// adaptThres is reset to a block's Otsu value only when the pixel enters a new
					// block; inside a block it keeps following the last bright pixel.
					if (this.blackTreshold != (int) (y / stepy) * THRESMAPPOINTS + (int) (x / stepx)) {
						this.blackTreshold = (int) (y / stepy) * THRESMAPPOINTS + (int) (x / stepx);
						this.adaptThres = this.thresholdmap[this.blackTreshold];
					}
		        }
		        else {
				// blackTreshold first takes the block index and is then overwritten with that
				// block's threshold.
				this.blackTreshold=  (int)(y/stepy)*THRESMAPPOINTS+(int)(x/stepx);
					this.blackTreshold = this.thresholdmap[this.blackTreshold];
		        }


                //--------------------------------------Measuring AND THRESHOLDING

                // map the pixel through the homography
                if (USEHOMOGRAPHY && this.homographyOk) {
                    // Same inverse mapping as in the constructor, so the labels line up with the
                    // rectified picture the thresholds came from.
                    mX = (x * rW - 1) * this.mInversedHomography.getPaperRatio();
                    mY = ((this.mHeight - y - 1) * rH - 1) * HomographyCaller.DIN_A4_Y;

                    // compute x and y in normalized world system
                    invDenom = 1 / (mX * h20 + mY * h21 + h22);
                    dX = (mX * h00 + mY * h01 + h02) * invDenom;
                    dY = (mX * h10 + mY * h11 + h12) * invDenom;

                    int smX = (int) ((this.mRatio + dX) * xS);
                    int smY = (int) ((1+dY) * yS);

	                tempW = Math.max(Math.min(smX, hiW - 1), 0); //Min just to make sure not to be out of range, no matter what
		            tempZ = Math.max(Math.min(smY, hiH - 1), 0); //Min just to make sure not to be out of range, no matter what

		            this.currentPixel = this.bitmap.getPixel((int)tempW, (int)tempZ);

					// The count is capped at the array length, and y is stored negated.
					if (DEBUG_POINTS && (iter % 16 == 0) && (alliteration % 32 == 0) && (this.mPointCount < this.mDebugPoints.length)) {
						this.mDebugPoints[this.mPointCount++] = new Point(dX, -dY);
					}
					alliteration++;
                }
                else {
                	this.currentPixel = mPicturePixels[x];
                }



              //--------------------------------------Measuring AND THRESHOLDING
				if (METHOD == 0) {
					// calculating luminance (greyscale) but using 1norm!
					this.intensity = ((this.currentPixel >> 16) & 0xFF) + ((this.currentPixel >> 8) & 0xFF) + (this.currentPixel & 0xFF);
				}
				if (METHOD == 1 || METHOD == 4) {
					this.intensity = (int) (255.0 * Math.sqrt(
							((this.currentPixel >> 16) & 0xFF) * ((this.currentPixel >> 16) & 0xFF)
									+ ((this.currentPixel >> 8) & 0xFF) * ((this.currentPixel >> 8) & 0xFF)
									+ (this.currentPixel & 0xFF) * (this.currentPixel & 0xFF)) / 442);
				}
				if (METHOD == 2) {
					this.intensity = ((this.currentPixel >> 16) & 0xFF) * ((this.currentPixel >> 16) & 0xFF)
							+ ((this.currentPixel >> 8) & 0xFF) * ((this.currentPixel >> 8) & 0xFF)
							+ (this.currentPixel & 0xFF) * (this.currentPixel & 0xFF);
				}
				if (METHOD == 3) {
					this.intensity = Math.max(Math.max((this.currentPixel >> 16) & 0xFF, (this.currentPixel >> 8) & 0xFF), (this.currentPixel) & 0xFF);
				}

				// Angle between the colour and (255, 255, 255): the dot product over the product
				// of the norms, where 441.7 is about 255 * sqrt(3), converted to degrees. Pure
				// grey gives 0. Black divides by zero and gives NaN, which fails the angle test
				// and so counts as dark.
				if (METHOD == 5) {
					// compute angle between the color and the grey axis
					this.colorangle = (float) (Math.acos((255 * ((this.currentPixel >> 16) & 0xFF) + 255 * ((this.currentPixel >> 8) & 0xFF) + 255.0f * (this.currentPixel & 0xFF))
							/
							(Math.sqrt(
									((this.currentPixel >> 16) & 0xFF) * ((this.currentPixel >> 16) & 0xFF)
											+ ((this.currentPixel >> 8) & 0xFF) * ((this.currentPixel >> 8) & 0xFF)
											+ (this.currentPixel & 0xFF) * (this.currentPixel & 0xFF)) * 441.7f)) * 180 / Math.PI);

				}
				if (this.METHOD == 6) {
					this.intensity = ((((this.currentPixel >> 16) & 0xFF) * 66 + ((this.currentPixel >> 8) & 0xFF) * 129 + (this.currentPixel & 0xFF) * 25 + 128) >> 8) + 16;
				}

				//++++++++++++++++++++++++++++++++++++++++++++++++++++++ LABELIZATION
				// mResult has a border, so pixel (x, y) is stored at [y + 1][x + 1]

				// bright pixels get positive labels, dark pixels negative labels
				boolean bright;
				// ADAPTION 0: bright when above the block's Otsu threshold. ADAPTION 1: bright
				// only when above the adapted threshold and also above blackTreshold, which holds
				// the block index in that mode.
				if (ADAPTION == 0 && METHOD != 4 && this.blackTreshold < this.intensity) { //brighter than the Otsu threshold
					bright = true;
				} else if (ADAPTION == 1 && METHOD != 4 && this.adaptThres < this.intensity && this.blackTreshold < this.intensity) { //brighter than the adapted threshold
					bright = true;
				} else if (METHOD == 4 && (Math.abs(((this.currentPixel >> 16) & 0xFF) - ((this.currentPixel >> 8) & 0xFF)) < RGBDIFFERENCE) &&
						(Math.abs(((this.currentPixel >> 16) & 0xFF) - ((this.currentPixel) & 0xFF)) < RGBDIFFERENCE) &&
						(Math.abs(((this.currentPixel >> 8) & 0xFF) - ((this.currentPixel) & 0xFF)) < RGBDIFFERENCE) && (this.blackTreshold < this.intensity)) {
					bright = true;
				} else if (METHOD == 4 && ADAPTION == 1 && (Math.abs(((this.currentPixel >> 16) & 0xFF) - ((this.currentPixel >> 8) & 0xFF)) < 30) &&
						(Math.abs(((this.currentPixel >> 16) & 0xFF) - ((this.currentPixel) & 0xFF)) < 30) &&
						(Math.abs(((this.currentPixel >> 8) & 0xFF) - ((this.currentPixel) & 0xFF)) < 30) && (this.adaptThres < this.intensity)) {
					bright = true;
				} else {
					// Every other case is dark, except under METHOD 5, where only the colour angle
					// decides. The METHOD 4 branches also need all three channel differences below
					// their limit.
					bright = METHOD == 5 && this.colorangle < ANGLETHRESHOLD;
				}

				if (!bright) {

					// already visited neighbours: upper left, upper mid, upper right, mid left
					this.tempValues[0] = this.mResult[y + 1 - 1][x + 1 - 1]; //UPPER LEFT
					this.tempValues[1] = this.mResult[y + 1 - 1][x + 1]; //UPPER MID
					this.tempValues[2] = this.mResult[y + 1 - 1][x + 1 + 1]; //UPPER RIGHT
					this.tempValues[3] = this.mResult[y + 1][x + 1 - 1]; //MID left

					// The neighbour chosen is the first negative label among upper left, upper mid
					// and left; upper right replaces it when it is closer to zero. With upper left
					// -5 and upper right -3, lowest becomes -3.
					this.lowest = Integer.MIN_VALUE;

					if (this.tempValues[0] < 0)
						this.lowest = this.tempValues[0];

					else if (this.tempValues[1] < 0)
						this.lowest = this.tempValues[1];

					else if (this.tempValues[3] < 0)
						this.lowest = this.tempValues[3];

					if(this.tempValues[2] < 0 &&  this.tempValues[2]> this.lowest)
						this.lowest = this.tempValues[2];


					if (this.lowest == Integer.MIN_VALUE) { //no neighbour has a dark label
						// new label pointing to itself
						this.mResult[y + 1][x + 1] = this.mBlackLabel; //create new label
						// A new dark label is entered as its own root.
						this.mSameBlackLabels[this.mBlackLabel * -1] = this.mBlackLabel;
						this.mBlackLabel--;
					} else {
						// The pixel takes the current table entry of lowest rather than lowest
						// itself, so it may already point closer to the root.
						this.mResult[y + 1][x + 1] = this.mSameBlackLabels[this.lowest * -1];

						// merge the neighbouring dark labels into one
						for (int num : this.tempValues) {
							if (num < 0) {
								if (num != this.lowest) {
									// The roots of both are joined toward the label closer to zero,
									// that is, the older one. cleanUp relies on this to resolve
									// them in one pass.
									Labelizer.joinBlackLabels(this.mSameBlackLabels, this.mSameBlackLabels[this.lowest * -1], num);
								}
							}

						}

					}
				}
				else {

					// The threshold is updated before the neighbours are read, but it only affects
					// the classification of the next pixel.
					if (ADAPTION == 1)
						this.adaptThres = (int) (ADAPTIONFACTOR * this.intensity);

                	// already visited neighbours: upper left, upper mid, upper right, mid left
                    this.tempValues[0]=this.mResult[y+1-1][x+1-1]; //UPPER LEFT
                    this.tempValues[1]=this.mResult[y+1-1][x+1]; //UPPER MID
                    this.tempValues[2]=this.mResult[y+1-1][x+1+1]; //UPPER RIGHT
					this.tempValues[3]=this.mResult[y+1][x+1-1]; //MID left

                    // Mirror of the dark case: the first positive label among upper left, upper
                    // mid and left, replaced by upper right when smaller; upper mid 7 and upper
                    // right 4 give 4. Border cells are 0 and never count.
                    this.lowest=Integer.MAX_VALUE;

                     if(this.tempValues[0]>0)
                        this.lowest= this.tempValues[0];

                      else if(this.tempValues[1]>0)
                        this.lowest= this.tempValues[1];

                     else if(this.tempValues[3]>0)
                        this.lowest= this.tempValues[3];

                     if(this.tempValues[2]>0 &&  this.tempValues[2]<this.lowest)
                        this.lowest= this.tempValues[2];


                     // No bright neighbour: a new label is created and entered as its own root.
                     if(this.lowest==Integer.MAX_VALUE) {
                        this.mResult[y+1][x+1]=this.mLabel; //create new label
                        this.mSameLabels[this.mLabel]=this.mLabel;
                        this.mLabel++;
                     }
                    else {
						// As in the dark case, the current table entry of lowest is stored, not
						// lowest itself.
						this.mResult[y + 1][x + 1] = this.mSameLabels[this.lowest];

                        // merge the neighbouring bright labels into one
                        for(int num : this.tempValues){
                            if(num>0){
                                if(num!=this.lowest){
                                     // The roots are joined; bright equivalences only ever point to a smaller label.
                                     Labelizer.joinLabels(this.mSameLabels, this.mSameLabels[this.lowest], num);
                                }
                            }
                        }
                    }
				}
			}
		}

    if (DEBUG)
            logDebug("seqLabeling took " + (System.currentTimeMillis() - time) + " ms");
	}


    /**
     * Prints to standard error only while DEBUG is set; o must not be null, because toString is
     * called on it.
     */
    private void logDebug(final Object o) {
        if (DEBUG)
            System.err.println(o.toString());
    }


    /**
     * Second pass: flattens both equivalence tables in one ascending sweep, then replaces every
     * cell of mResult, border included, by its representative.
     */
    private void cleanUp() {
	// resolve the label equivalences
	for (int i = 0; i < this.mSameLabels.length; i++) {
		// Ascending order lets a single lookup reach the root when entries point to smaller
		// indices. With table[2] = 1 and table[3] = 2, i = 2 stores 1, and i = 3 then reads
		// table[2], which is already 1. Unused entries hold 0 and resolve to table[0] = 0.
		this.mSameLabels[i] = this.mSameLabels[this.mSameLabels[i]];
	}
	for (int i = 0; i < this.mSameBlackLabels.length; i++) {
		// Entries are negative labels, so their magnitude is the index; unused entries hold 0 and
		// resolve through index 0 to 0.
		this.mSameBlackLabels[i] = this.mSameBlackLabels[-1 * this.mSameBlackLabels[i]];
	}

	// now assign these unique labels to all pixels
	for (int y = 0; y < this.mResult.length; y++) {
		for (int x = 0; x < this.mResult[y].length; x++) {
		    // Border cells hold 0 and take the else branch, where mSameBlackLabels[0] keeps them
		    // at 0.
		    if (this.mResult[y][x] > 0) {
		        this.mResult[y][x] = this.mSameLabels[this.mResult[y][x]];
                } else {
					this.mResult[y][x] = this.mSameBlackLabels[-1 * this.mResult[y][x]];
		    }
		}
	}
    }

    /**
     * Writes mResult, border included, as a PNG to external storage, colouring each label from
     * mPalette. The file name carries the current time in milliseconds, so successive saves get
     * distinct names. An IOException is printed, not passed on.
     */
    public void saveBitmap() {
		// Four bytes per cell: red, green, blue, then opaque alpha.
		ByteBuffer pixels = ByteBuffer.allocateDirect(4 * this.mResult.length * this.mResult[0].length);
	
		pixels.rewind();
	
		for (int y = 0; y < this.mResult.length; y++) {
			for (int x = 0; x < this.mResult[0].length; x++) {
				// Dark labels are shifted by mLabel before the palette lookup, so dark -3 and
				// bright 3 get different colours; with mLabel = 10, label -3 uses entry 13 % 25 =
				// 13.
				if (this.mResult[y][x] < 0) {
	                pixels.put(new byte[] {
	                		(byte)(255.0f * this.mPalette[(-1 * this.mResult[y][x] + this.mLabel) % this.mPalette.length].getRed()),
	                		(byte)(255.0f * this.mPalette[(-1 * this.mResult[y][x] + this.mLabel) % this.mPalette.length].getGreen()),
	                		(byte)(255.0f * this.mPalette[(-1 * this.mResult[y][x] + this.mLabel) % this.mPalette.length].getBlue()),
	                		(byte)255 });
				} else {
	                pixels.put(new byte[] {
	                		(byte)(255.0f * this.mPalette[this.mResult[y][x] % this.mPalette.length].getRed()),
	                		(byte)(255.0f * this.mPalette[this.mResult[y][x] % this.mPalette.length].getGreen()),
	                		(byte)(255.0f * this.mPalette[this.mResult[y][x] % this.mPalette.length].getBlue()),
	                		(byte)255 });
				}
			}
		}
	
		// Rewind so that copyPixelsFromBuffer starts reading at the first byte.
		pixels.rewind();
	
		Bitmap savingBitmap =
			Bitmap.createBitmap(this.mResult[0].length, this.mResult.length, Bitmap.Config.ARGB_8888);
		savingBitmap.copyPixelsFromBuffer(pixels);
	
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		File picFile;
		FileOutputStream fileStream;
		// PNG is lossless, so the quality argument does not change the output.
		savingBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);

		picFile = new File(Environment.getExternalStorageDirectory()
				           + "/ARLandscape - Labelizer"
				           + System.currentTimeMillis() + ".png");
		try {
			picFile.createNewFile();

			fileStream = new FileOutputStream(picFile);
			try {
				fileStream.write(stream.toByteArray());
			} finally {
				// The stream is closed even when the write fails.
				fileStream.close();
			}
			logDebug("pic saved to: " + picFile.getPath());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a texture from the label array and the palette; nearest filtering keeps label colours
	 * from being interpolated between neighbouring cells.
	 */
	public Texture createLabelImage() {
		return this.mGraphics.createTexture(TextureCreator.createTextureFromArray(this.mResult, this.mPalette, false),  new TextureProperties(TextureFilter.NEAREST));
	}

    /**
     * Fills warpedImage with each output pixel's luma divided by 255, so values run from 16/255 to
     * 235/255. Sampling uses the same inverse homography as the labelling, so both images line up.
     * Nothing here reads labels.
     */
    public void generateWarpedImage() {

        int hiH = this.mHeight;
        int hiW = this.mWidth;

        int[] mPicturePixels = new int[this.mWidth];

        this.warpedImage = new float[hiH][hiW];
        float h00 = (float) this.homoMatrix[0][0],
				h01 = (float) this.homoMatrix[0][1],
				h02 = (float) this.homoMatrix[0][2],
        		h10 = (float) this.homoMatrix[1][0],
				h11 = (float) this.homoMatrix[1][1],
				h12 = (float) this.homoMatrix[1][2],
				h20 = (float) this.homoMatrix[2][0],
				h21 = (float) this.homoMatrix[2][1],
				h22 = (float) this.homoMatrix[2][2];

		// precalculated scaling factors
		float rW, rH, xS, yS, invDenom, tempW, tempZ, dX, dY, mX, mY;

		rW = 1f / (float) (this.mWidth - 1) * 2;
		rH = 1f / (float) (this.mHeight - 1) * 2;
		// mRatio is a float, so 1 / mRatio is float division and xS equals the value used in the
		// other loops.
		xS = 1 / this.mRatio / 2 * (this.mWidth - 1);
		yS = 0.5f * (this.mHeight - 1);


		for (int y = 0; y < this.mHeight; y++) {

            // pick whole line in picture
            if (! USEHOMOGRAPHY || ! this.homographyOk) {
            	this.bitmap.getPixels(mPicturePixels, 0, this.mWidth, 0, y, this.mWidth, 1);
            }

			for (int x = 0; x < this.mWidth; x++) {
				// map the pixel through the homography
				if (USEHOMOGRAPHY && this.homographyOk) {
                    mX = (x * rW - 1) * this.mInversedHomography.getPaperRatio();
                    mY = ((this.mHeight - y - 1) * rH - 1) * HomographyCaller.DIN_A4_Y;

					// compute x and y in normalized world system
					invDenom = 1 / (mX * h20 + mY * h21 + h22);
					dX = (mX * h00 + mY * h01 + h02) * invDenom;
					dY = (mX * h10 + mY * h11 + h12) * invDenom;

					int smX = (int) ((this.mRatio + dX) * xS);
					int smY = (int) ((1+dY) * yS);

					tempW = Math.max(Math.min(smX, hiW - 1), 0); //Min just to make sure not to be out of range, no matter what
					tempZ = Math.max(Math.min(smY, hiH - 1), 0); //Min just to make sure not to be out of range, no matter what

					this.currentPixel = this.bitmap.getPixel((int)tempW, (int)tempZ);
                }
                else {
                	this.currentPixel = mPicturePixels[x];
                }

				// grey scale
				this.intensity = ((((this.currentPixel >> 16) & 0xFF) * 66 + ((this.currentPixel >> 8) & 0xFF) * 129 + (this.currentPixel & 0xFF) * 25 + 128) >> 8) + 16;
				// Row-major [y][x], in the same layout as the labels without their border.
				this.warpedImage[y][x] = this.intensity / 255f;
			}
		}
	}

}
