/*
 * Splits a bitmap into numbered connected regions of bright pixels (positive labels) and dark
 * pixels (negative labels). The constructor may first obtain an inverse homography from the
 * tracker's target corners. It then builds a 16x16 threshold map by sampling a 20x20 luma window
 * around each cell centre, read through that warp when one exists, and reducing the window with
 * DetectThreshold. seqLabeling reads homoMatrix and thresholdmap, thresholds every destination
 * pixel against its cell, labels it from its visited neighbours and lets cleanUp resolve the
 * recorded equivalences in mResult. createLabelImage renders mResult, and generateWarpedImage
 * produces a grey image through the same pixel mapping.
 */
package de.welmetec.tub.landscapar.control.visionanalysis;

import android.graphics.Bitmap;

import de.welmetec.tub.abstractcamera.picture.RGBPicture;
import de.welmetec.tub.landscapar.control.HomographyCaller;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.EdgeMarcher;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveTracker;
import de.welmetec.tub.landscapar.model.Point;

import java.nio.ByteBuffer;

import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.translator.Texture;
import yang.graphics.util.TextureCreator;

/**
 * Class to split a grey scale bitmap into black and white areas and assign the
 * areas their own distinct numbers
 */
public class LabelizerRahul {

    /** Enables more detailed logging */
    private static boolean DEBUG = true;
    /** Collects sample points of the homography for debugging */
    public static boolean DEBUG_POINTS = false;
    
    /**
     * Read only by calcYScaling, where it forces the factor to be based on the maximal luma.
     */
    public static boolean RAHULSTHRESHOLD = false;
    
    /**
     * 0 = use fixed threshold
     * 
     * 1 = use adaptive threshold
     */
    public static int ADAPTION = 0;
    
    /**
     * factor for the adaption. When a pixel is labeled white the current intensity is multiplied with this factor
     */
    public static float ADAPTIONFACTOR = 0.85f;
    
    public static int RGBDIFFERENCE = 30;

    /** use homography warp on image */
    public static boolean USEHOMOGRAPHY = true;

    public static boolean SAVE_BITMAP = false;

    /**
     * brightness scaling method used by calcYScaling
     * 0 = sum of the RGB maxima
     * 3 = max RGB
     * 6 = maximal intensity
     */
    public static int METHOD = 0;
    
    public static float ANGLETHRESHOLD = 20.0f;

    /**
     * Next bright label; it starts at 1 because 0 marks the unwritten border of mResult.
     */
    private int mLabel = 1;

    /**
     * Next dark label, counting down from -1; its magnitude indexes mSameBlackLabels.
     */
    private int mBlackLabel = -1;

    public int thresred = 0;
    public int thresgreen = 0;
    public int thresblue = 0;

    private int mWidth;
    private int mHeight;
    /**
     * Warped sample points (px, -py), collected by seqLabeling on every 16th row and 32nd column
     * while the array has room; allocated only when DEBUG_POINTS is set and a homography is
     * attempted.
     */
    public Point[] mDebugPoints = null;
    /**
     * Number of filled entries in mDebugPoints, reset at the start of seqLabeling.
     */
    public int mPointCount = 0;

    /**
     * Pixel (x, y) is stored at [y + 1][x + 1]; row 0 and the first and last columns are never
     * written and stay 0, which counts as neither bright nor dark.
     */
    public int[][] mResult;
    /**
     * Equivalence table for bright labels, indexed by label; each new root points to itself.
     */
    public int[] mSameLabels;
    /**
     * Same for dark labels, indexed by the label's magnitude and holding negative labels.
     */
    private int[] mSameBlackLabels;
    /**
     * 25 colours passed with mResult to TextureCreator by createLabelImage.
     */
    private final FloatColor[] mPalette = { new FloatColor(0f, 0f, 0f),
            new FloatColor(0f, 0f, 0.3f), new FloatColor(0f, 0.3f, 0f),
            new FloatColor(0.3f, 0f, 0f), new FloatColor(0f, 0f, 0.4f),
            new FloatColor(0f, 0.4f, 0f), new FloatColor(0.4f, 0f, 0f),
            new FloatColor(0f, 0f, 0.5f), new FloatColor(0f, 0.5f, 0f),
            new FloatColor(0.5f, 0f, 0f), new FloatColor(0f, 0f, 0.6f),
            new FloatColor(0f, 0.6f, 0f), new FloatColor(0.6f, 0f, 0f),
            new FloatColor(0f, 0f, 0.7f), new FloatColor(0f, 0.7f, 0f),
            new FloatColor(0.7f, 0f, 0f), new FloatColor(0f, 0f, 0.8f),
            new FloatColor(0f, 0.8f, 0f), new FloatColor(0.8f, 0f, 0f),
            new FloatColor(0f, 0f, 0.9f), new FloatColor(0f, 0.9f, 0f),
            new FloatColor(0.9f, 0f, 0f), new FloatColor(0f, 0f, 1f),
            new FloatColor(0f, 1f, 0f), new FloatColor(1f, 0f, 0f), };

    public RGBPicture mHiResPicture;
    public HomographyCaller mInversedHomography;
    public EdgeMarcher mMarcher;
    public float mPaperCenterX;
    public float mPaperCenterY;
  
    private int[] histogram;
    /**
     * Labels of the four already visited neighbours: up-left, up, up-right, left.
     */
    int tempValues[] = new int[4];
    private Bitmap bitmap;
    private PerspectiveTracker mTracker;
    /**
     * Label chosen for the current pixel from its neighbours.
     */
    private int lowest;
    /**
     * Running threshold in adaptive mode.
     */
    private int adaptThres;
    public GraphicsTranslator mGraphics;
    /**
     * The warp maps px in [-mRatio, mRatio] onto the bitmap width.
     */
    private float mRatio;
    public float colorangle;
    public ByteBuffer colorResult;
    /**
     * Row-major threshold grid, one gradient-weighted mean luma per cell.
     */
    private int[] thresholdmap;
    /**
     * Holds a threshold in fixed mode but the current cell index in adaptive mode; the constructor
     * leaves it at 0.
     */
    public int blackTreshold;
    //debug treshhold map
    public float thresmaptex[][];
    /**
     * Filled by generateWarpedImage with luma / 255, so values lie between about 0.063 and 0.922.
     */
    public float[][] warpedImage;
    
    long getSetLabelTimeGlobal=0;
    private long tempcounter=0;
    private long walkertime;
    private double[][] homoMatrix=null;
    /**
     * Set only when the edge marcher kept the frame; pixel lookups use the warp only when this and
     * USEHOMOGRAPHY are true.
     */
    private boolean homographyOk=false;
    private int SPECIALFACTOR = 1;
    private float THRESHOLD = 0.6f;
    /**
     * radius of the neighbourhood sampled around each point of the threshold map
     */
    private int THRESHOLDRADIUS = 10;
    /**
     * number of threshold map points per axis
     */
    private int THRESMAPPOINTS=16;
    /**
     * buffers for the gradient based threshold detection
    */
    private int d_size= 20;
    /**
     * Luma window of one threshold cell, d_size x d_size, row-major.
     */
    private int d_image[] = new int[d_size*d_size];
    /**
     * Inner (d_size-2)^2 pixels of d_image, copied by ConvolveImageX for the weighting in
     * DetectThreshold.
     */
    private int d_finalImage[] = new int[(d_size-2)*(d_size-2)];
    /**
     * Cell size of the threshold map in pixels, e.g. 40 for a 640-pixel-wide bitmap.
     */
    float stepx,stepy;
    /**
     * Centre of the threshold cell being sampled.
     */
    int startx,starty;
    /**
     * Scratch shared by every method; each pixel read overwrites them.
     */
    private int currentPixel,intensity;
    /**
     * 
     * @param tracker
     *            perspective tracker providing the target corners, may be null
     * @param img
     *            bitmap to labelize
     * @param gt
     *            graphics translator used for the label texture
     * @param useHomography
     *            not evaluated, USEHOMOGRAPHY is used instead
     */
    public LabelizerRahul(PerspectiveTracker tracker, Bitmap img, GraphicsTranslator gt, boolean useHomography) {
        bitmap = img;
        mTracker = tracker;
        // Its mRatio configures the homography helper and the edge marcher.
        mHiResPicture = new RGBPicture(img, true);
        // Without a tracker no warp is set up, so every lookup later reads the bitmap directly.
        if(tracker==null){
        	mInversedHomography=null;
        	mMarcher=null;
        }else{
        	mInversedHomography = new HomographyCaller(mHiResPicture.mRatio);
        	mInversedHomography.mInversed = true;
        	mInversedHomography.mWorldScale=80.0f;
        	mMarcher = new EdgeMarcher(mHiResPicture.mRatio);
        	mPaperCenterX=tracker.mCurCenterX;
        	mPaperCenterY=tracker.mCurCenterY;
        }
        mHeight = img.getHeight();
        mWidth = img.getWidth();

        mGraphics = gt;
        mRatio = gt.mRatioX;

        // Sized for labels up to width*height/2; entry 0 stays 0 so the border value maps to
        // itself in cleanUp.
        mSameLabels = new int[img.getHeight() * img.getWidth() / 2 + 1];
        mSameLabels[0] = 0;
        mSameBlackLabels = new int[img.getHeight()*img.getWidth()/2+1];
        mSameBlackLabels[0] = 0;

        thresholdmap = new int[THRESMAPPOINTS * THRESMAPPOINTS];
        
        // result label graph, shifted by one row and one column so the neighbour lookups stay in range
        mResult = new int[mHeight + 1][mWidth + 2];
        
        // Without a homography the matrix stays zero; it is read only when homographyOk is set.
        homoMatrix=new double[3][3];
        homographyOk=false;
        
        // get transformation matrix
        if(!USEHOMOGRAPHY || mInversedHomography == null){
        	
        }else{
            // The debug array is created before the dropped-frame check, so it can exist while the
            // warp stays off.
            if(DEBUG_POINTS){
            	mDebugPoints = new Point[2048];
            }
            mMarcher.mDebug = true;
        	// The paper centre is reset whenever a homography is attempted, found or not.
        	mPaperCenterX=0.0f;
        	mPaperCenterY=0.0f;
        	// Check if the picture had SOME kind of corners
        	if(!mMarcher.mDroppedFrame){    		
        		// The corners come from mTracker, which is non-null here because
        		// mInversedHomography was only built with a tracker.
        		mInversedHomography.refreshHomography(mTracker.mTargetCorners);
        		homoMatrix = mInversedHomography.mGeometry3D.getHomography();
        		logDebug(mMarcher.getCorners());
        		homographyOk = true;
        	}else{
        		logDebug("No homography found in hi res pic");
        		homographyOk = false;
        	}
        }
		
		// Matrix entries are flattened to floats for the per-pixel projective mapping.
		double[][] h = homoMatrix;
		float h0,h1,h2;
		h0= (float) h[0][0];
		h1= (float) h[0][1];
		h2= (float) h[0][2];
		float h3,h4,h5;
		h3= (float) h[1][0];
		h4= (float) h[1][1];
		h5= (float) h[1][2];
		float h6,h7,h8;
		h6= (float) h[2][0];
		h7= (float) h[2][1];
		h8= (float) h[2][2];
		
		// wi and he turn pixel indices into [-1, 1], hi scales px from [-mRatio, mRatio] to [0,
		// width-1], hu scales py from [-1, 1] to [0, height-1]; e.g. width 640 and px 0 give xi =
		// 319.5, truncated to 319.
		float hi = 1.0f / mRatio / 2.0f * (mWidth - 1);
		float wi = 1.0f / (mWidth - 1) * 2.0f;
		float he = 1.0f / (mHeight - 1) * 2.0f;
		float hu = 0.5f * (mHeight - 1);
		
		//preperations for the threshholdmap concerning changing light intensities:
		
		stepx = (float)mWidth/THRESMAPPOINTS;
		stepy = (float)mHeight/THRESMAPPOINTS;
		int offset = (int) THRESHOLDRADIUS;
		int mx,my;
		float a , b , c;
		int xi,yi;
		// The window is 2*THRESHOLDRADIUS = 20 wide, so d_image holds 400 values and d_finalImage
		// 324.
		d_size=2*THRESHOLDRADIUS;
		d_image = new int[d_size*d_size];
		d_finalImage = new int[(d_size-2)*(d_size-2)];
		
		// Cell i lies in column i % 16 and row i / 16, its centre half a step in from the cell's
		// corner.
		for(int i=0; i<this.thresholdmap.length; i++){
			blackTreshold=0;
			// find correct coordinates
			startx =   (int) (stepx/2 + (i%THRESMAPPOINTS) *stepx);
			starty =   (int) (stepy/2+(i/THRESMAPPOINTS) *stepy);
			// Write position in d_image.
			int ai=0;
		
			// j and u each cover centre - radius to centre + radius - 1, exactly d_size values, so
			// d_image fills row by row.
			for(int j=starty-offset; j<starty+offset;j= j + 1){
					
					for(int u = startx-offset;u<startx + offset; u = u + 1){
						mx=u;
						my=j;
						// Clamping makes windows of edge cells repeat border pixels instead of
						// reading outside the bitmap.
						if(mx<0)mx=0;
						if(my<0)my=0;
						if(mx>=mWidth)mx=mWidth-1;
						if(my>=mHeight)my=mHeight-1;
						// a and b are the normalised destination coordinates scaled to paper size
						// with y flipped, c is the projective divisor, and the mapped point is
						// shifted, scaled to pixel indices and clamped to the bitmap.
						if(USEHOMOGRAPHY && homographyOk){
							a= (mx*wi-1)*mInversedHomography.getPaperRatio();
							b= ((mHeight-my-1)*he-1)* HomographyCaller.DIN_A4_Y;
							c = 1.0f/(a*h6+b*h7+h8);
							xi=(int) (((a*h0+b*h1+h2)*c+mRatio)*hi);
							yi=(int) (((a*h3+b*h4+h5)*c+1)* hu);
							if(xi<0){xi=0;};
							if(xi>mWidth-1){xi = mWidth -1;};
							if(yi<0){yi=0;};
							if(yi>mHeight-1){yi = mHeight -1;};
							currentPixel = bitmap.getPixel(xi,yi);
						}else{
							currentPixel=bitmap.getPixel(mx, my);
						}
						//calculate lightintensity
			            intensity =  ( ( 66 * ((currentPixel>>16)&0xff) + 129 * ((currentPixel>>8)&0xff) + 25 * ((currentPixel)&0xff)+ 128 ) >> 8) + 16;
			            // Integer BT.601 luma lies in 16..235, so the mask leaves it unchanged.
			            d_image[ai] = intensity&(0xff);
			            ai++;
					}
			}
		// DetectThreshold reads the d_image just filled for this cell.
		this.thresholdmap[i]=DetectThreshold();
		}
		logDebug("the threshold map is: "+java.util.Arrays.toString(thresholdmap));
		logDebug("SpecialFactor and special Threshold itself are :: "+THRESHOLD+" || "+ SPECIALFACTOR);
		// Copied as [row][column] and scaled to 0..1.
		if(DEBUG){
			// display for debug only
			thresmaptex = new float[THRESMAPPOINTS][THRESMAPPOINTS];
			for(int j=0; j<thresholdmap.length; j++){
				thresmaptex[j/THRESMAPPOINTS][j%THRESMAPPOINTS] = (float) thresholdmap[j]/255;
			}
		}
    }

    /**
     * Returns an integer brightness factor from the maxima over the whole bitmap; any METHOD other
     * than 0, 3 or 6 returns 0 unless RAHULSTHRESHOLD is set.
     */
    private int calcYScaling(){
    	int maxR=0,maxG=0,maxB=0,maxI=0;
    	int scaleColor = 0;
    	         
    	for (int y = 0; y < mHeight; y++) {
    		for (int x = 0; x < mWidth; x++) {
    			currentPixel = bitmap.getPixel(x, y);

    			intensity =  ( ( 66 * ((currentPixel>>16)&0xff) + 129 * ((currentPixel>>8)&0xff) + 25 * ((currentPixel)&0xff)+ 128 ) >> 8) + 16;
        	
    		if(intensity>maxI )maxI=intensity;
			if(maxR<((currentPixel>>16)&0xff)) {
				maxR = (currentPixel>>16)&0xff;
			}
			if(maxB<((currentPixel)&0xff)) {
				maxB = (currentPixel)&0xff;
			}
			if(maxG<((currentPixel>>8)&0xff)) {
				maxG = (currentPixel>>8)&0xff;
			}
    		//limit intensity
    		if(intensity>255)intensity = 255;
            histogram[intensity] ++;
    	}
    	}

    	//choose between brightness methods
    	if(METHOD == 0){
    		// Integer division truncates, e.g. channel maxima 200, 180 and 150 give 765 / 530 = 1.
    		scaleColor = 765/(maxR+maxG+maxB);
    	}else if(METHOD == 3){ 
    		scaleColor = 255/Math.max(Math.max(maxR, maxG), maxB);
    	}
    	// or else the luminance case for scaling
    	if(RAHULSTHRESHOLD||METHOD==6){
    		scaleColor = 255/maxI;
    	}
		return scaleColor;
    }	

    /**
     * Nearest filtering keeps neighbouring labels from blending; mResult holds only zeros until
     * seqLabeling has run.
     */
    public Texture createLabelImage() {
        return mGraphics.createTexture(TextureCreator.createTextureFromArray(
                mResult, mPalette, false),
                new TextureProperties(TextureFilter.NEAREST));
    }

    /**
     * our labeling algorithm with static thresholdmap
     */
    public void seqLabeling() {
        // One raster pass labels every destination pixel from its up-left, up, up-right and left
        // neighbours, recording equivalences for cleanUp.
        long starttime=System.currentTimeMillis();
        // Row buffer, filled only when the bitmap is read directly.
        int[] mScanRow = new int[mWidth];

        /**
         * Here we set up and pre transform all needed variables
         * we will need for calculating the color at the current pixel
         */
        double[][] h = homoMatrix;
		float h0,h1,h2;
		h0= (float) h[0][0];
		h1= (float) h[0][1];
		h2= (float) h[0][2];
		float h3,h4,h5;
		h3= (float) h[1][0];
		h4= (float) h[1][1];
		h5= (float) h[1][2];
		float h6,h7,h8;
		h6= (float) h[2][0];
		h7= (float) h[2][1];
		h8= (float) h[2][2];
		
        float hi = 1.0f / mRatio / 2.0f * (mWidth - 1);
        float hu = 0.5f * (mHeight - 1);
        float wi = 1.0f / (mWidth - 1) * 2.0f;
        float he = 1.0f / (mHeight - 1) * 2.0f;
        float b,a,c,px,py;
        int xi,yi;
        mPointCount=0;
        int rowDebug = -1;
		for (int y = 0; y < mHeight; y++) {
                rowDebug += 1;
                // Without a warp each row is fetched in bulk; the warped path reads single pixels.
                if(!(USEHOMOGRAPHY && homographyOk)){
                bitmap.getPixels(mScanRow, 0, mWidth, 0, y, mWidth, 1);
                }
                
                // Adaptive mode starts each row with the map value of that row's first cell.
                if(ADAPTION==1){
                	adaptThres = thresholdmap[(int)(y/stepy) *THRESMAPPOINTS];
                }
            for (int x = 0; x < mWidth; x++) {
            		// adaptThres is reset only when x enters another cell, so the running value
            		// carries along within a cell. Example: map value 100; a pixel of luma 200 is
            		// bright and sets adaptThres to 170, so a following pixel of 150 is dark.
            		if(ADAPTION==1){
            			// in adaptive mode blackTreshold holds the index of the current threshold map cell
            			if(blackTreshold != (int)(y/stepy) *THRESMAPPOINTS + (int) (x/stepx)){
                			blackTreshold = (int)(y/stepy) *THRESMAPPOINTS + (int) (x/stepx);
            				adaptThres = thresholdmap[blackTreshold];
            			}
            		}else{
                		// Cell lookup, e.g. with stepx 40 pixel x = 95 falls in column 2.
                		blackTreshold = thresholdmap[(int)(y/stepy) *THRESMAPPOINTS + (int) (x/stepx)];
                	}
                    if(!(USEHOMOGRAPHY && homographyOk)){
	                	currentPixel = mScanRow[x];
                    }else{
                		//get pixel through homography
	                    a= (x*wi-1)*mInversedHomography.getPaperRatio();
	            		b= ((mHeight-y-1)*he-1)* HomographyCaller.DIN_A4_Y;
	            		c = 1.0f/(a*h6+b*h7+h8);
	            		px = (a*h0+b*h1+h2)*c;
	            		py = (a*h3+b*h4+h5)*c;
	            		// Same mapping as in the constructor; px and py are kept apart for the
	            		// debug points.
	            		xi=(int) ((mRatio+px)*hi);
	            		yi=(int) ((py+1)* hu);
	            		if(xi<0){xi=0;};
	            		if(xi>mWidth-1){xi = mWidth -1;};
	            		if(yi<0){yi=0;};
	            		if(yi>mHeight-1){yi = mHeight -1;};
	                    currentPixel = bitmap.getPixel(xi,yi);
	                    if(DEBUG_POINTS&&(rowDebug%16==0)&&x%32==0&&mPointCount<mDebugPoints.length){
	                        mDebugPoints[mPointCount++] = new Point(px,-py);
	                    }
                    }
        		//calculate lightintensity
        		intensity =  ( ( 66 * ((currentPixel>>16)&0xff) + 129 * ((currentPixel>>8)&0xff) + 25 * ((currentPixel)&0xff)+ 128 ) >> 8) + 16;
                // Only luma strictly above the threshold is bright; equal luma counts as dark.
                if( ( (ADAPTION==0&&blackTreshold<(intensity))
                		|| (ADAPTION==1&&(adaptThres<intensity)))){
                	if(ADAPTION==1)adaptThres = (int)(ADAPTIONFACTOR * intensity);
                        //get labels of the already visited neighbours
                        tempValues[0] = mResult[y][x]; //upleft
                        tempValues[1] =  mResult[y][x + 1]; //up
                        tempValues[2] =  mResult[y][x + 2]; //upright
                        tempValues[3] = mResult[y + 1][x];//left
                        // lowest takes the first positive label among up-left, up and left, in
                        // that order; up-right replaces it only if smaller.
                        lowest = Integer.MAX_VALUE;
                        if(tempValues[0]>0){
                        	lowest = tempValues[0];
                        }
                        else if(tempValues[1]>0){
                        	lowest = tempValues[1];
                        }
                        else if(tempValues[3]>0){
                        	lowest = tempValues[3];
                        }
                        if(tempValues[2] > 0 && tempValues[2]<lowest){
                			lowest = tempValues[2];
                		}
                        if (lowest == Integer.MAX_VALUE) {//.........root
                            // No bright neighbour: a new root that points to itself, e.g. the
                            // first one gets label 1 and mSameLabels[1] = 1.
                            mResult[y + 1][x + 1] = mLabel;
                            mSameLabels[mLabel] = mLabel;
                            mLabel++;
                        } else {
                            // The pixel takes the current representative of lowest, and the root of
                            // each other neighbour is joined with the root of lowest, so the lower
                            // root wins every merge.
                            mResult[y + 1][x + 1] = mSameLabels[lowest];
                            for(int neighbour : tempValues){
                            	if(neighbour>0&&neighbour!=lowest){
                            		Labelizer.joinLabels(mSameLabels, mSameLabels[lowest], neighbour);
                            	}//end if tempvalue
                            }//end for tempvalues
                        }//end if else lowest
                    } else {
                    	// black labels are negative
	                        tempValues[0] = mResult[y][x]; //upleft
	                        tempValues[1] = mResult[y][x + 1]; //up
	                        tempValues[2] =  mResult[y][x + 2]; //upright
	                        tempValues[3] = mResult[y + 1][x];//left
	                        // Dark mirror: lowest takes the first negative label, and up-right
	                        // replaces it when greater, that is of smaller magnitude.
	                        lowest = Integer.MIN_VALUE;
	                        if(tempValues[0] < 0){
	                        	lowest = tempValues[0];
	                        }
	                        else if(tempValues[1] < 0){
	                        	lowest = tempValues[1];
	                        }
	                        else if(tempValues[3] < 0){
	                        	lowest = tempValues[3];
	                        }
	                        if(tempValues[2] <0 && tempValues[2]>lowest){
	                			lowest = tempValues[2];
	                		}
	                        if (lowest == Integer.MIN_VALUE) {//.........root
	                            // The first dark root gets -1, with mSameBlackLabels[1] = -1.
	                            mResult[y + 1][x + 1] = mBlackLabel;
	                            mSameBlackLabels[mBlackLabel*-1] = mBlackLabel;
	                            mBlackLabel--;
	                        } else {
	                            mResult[y + 1][x + 1] = mSameBlackLabels[lowest*-1];
	                            for(int neighbour : tempValues){
	                            	if(neighbour 	< 0&&neighbour!=lowest){
	                            		Labelizer.joinBlackLabels(mSameBlackLabels, mSameBlackLabels[lowest*-1], neighbour);
	                            	}//end if tempvalue
	                            }//end for tempvalues
	                        }//end if else lowest
                    }
            }
        }
        // resolve the recorded equivalences, so each region keeps one label
        cleanUp();
        // Elapsed time is logged only when DEBUG is set.
        logDebug("seqLabeling took "+ (System.currentTimeMillis()-starttime)+" ms");
    }

    /**
     * msg must be non-null, since toString is called on it.
     */
    private void logDebug(Object msg){
    	if(DEBUG)
    		System.err.println(msg.toString());
    }
    
    /**
     * removes the same labels
     */
    private void cleanUp() {
        // Each entry takes the value of the entry it points to; the pass runs upward, so an entry
        // pointing to a lower index reads a value already updated in this pass.
        for (int y = 0; y < mSameLabels.length; y++)
            mSameLabels[y] = mSameLabels[mSameLabels[y]];
        // Entries hold negative labels and are negated to index; entry 0 and unused entries are 0
        // and map to 0.
        for (int y = 0; y < mSameBlackLabels.length; y++)
            mSameBlackLabels[y] = mSameBlackLabels[mSameBlackLabels[y]*-1];

        // Every cell is rewritten, border included: positive labels via mSameLabels, zero and
        // negative via mSameBlackLabels, where 0 stays 0.
        for (int y = 0; y < mResult.length; y++) {
            for (int x = 0; x < mResult[y].length; x++) {
                if (mResult[y][x] > 0)
                    mResult[y][x] = mSameLabels[mResult[y][x]];
                else
                    mResult[y][x] = mSameBlackLabels[mResult[y][x]*-1];
            }
        }
    }

    /**
     * removes the same labels
     */
    private void cleanLabels() {
        // Same table resolution as the start of cleanUp, leaving mResult untouched.
        for (int y = 0; y < mSameLabels.length; y++)
            mSameLabels[y] = mSameLabels[mSameLabels[y]];
        for (int y = 0; y < mSameBlackLabels.length; y++)
            mSameBlackLabels[y] = mSameBlackLabels[mSameBlackLabels[y]*-1];
    }
    
	/**
	 * returns the threshold value of the current sample area as the mean
	 * intensity weighted by the squared gradient magnitude
	 */
	public int DetectThreshold()
	{
		int kernel[] = {1,2,1};

		// ConvolveImageX also copies the centre pixels into d_finalImage, so it has to run before
		// the weighting loop.
		int gradX[] = ConvolveImageX(kernel);
		int gradY[] = ConvolveImageY(kernel);

		double numerator = 0;
		double denominator = 0;

		for (int i = 0; i < gradX.length; i++)
		{
			// Example: if only two inner pixels have nonzero gradients of equal size, with luma 50
			// and 150, the result is 100.
			double sqr = (gradX[i]*gradX[i] + gradY[i]*gradY[i]);
			denominator += (sqr);
			numerator += (sqr * d_finalImage[i]);
		}
		// A flat window has no gradient, so 0/0 yields NaN, which the int cast turns into 0; in
		// fixed mode every pixel of that cell is then bright, since luma is at least 16.
		return (int) (numerator / denominator);
	}

	/**
	 * Vertical difference: the 1-2-1 weighted row above minus the weighted row below, for each
	 * inner pixel, in row-major order.
	 */
	private int[] ConvolveImageX(int[] kernel) {
		int result[] = new int[(d_size-2)*(d_size-2)];
		int ii=0;
		for (int y = 1; y < d_size - 1; y++)
		{
			for (int x = 1; x < d_size - 1; x++)
			{
				result[ii] = d_image[(x-1) + (y-1)* (d_size)] * kernel[0] +
				             d_image[(x  ) + (y-1)* (d_size)] * kernel[1] +
				             d_image[(x+1) + (y-1)* (d_size)] * kernel[2];
				result[ii] -= d_image[(x-1) + (y+1)* (d_size)] * kernel[0] +
				             d_image[(x  ) + (y+1)* (d_size)] * kernel[1] +
				             d_image[(x+1) + (y+1)* (d_size)] * kernel[2];
				d_finalImage[ii] = d_image[ x + y* (d_size)];
				ii++;
			}
		}
		
		return result;
	}

	/**
	 * Horizontal difference: the right column minus the left column, each weighted 1-2-1; e.g. a
	 * left column of 50 and right of 150 give 400.
	 */
	private int[] ConvolveImageY(int[] kernel) {
		int result[] = new int[(d_size-2)*(d_size-2)];
		int ii=0;
		for (int y = 1; y < d_size - 1; y++)
		{
			for (int x = 1; x < d_size - 1; x++)
			{
				// The new array starts at 0, so subtracting here equals assigning the negated sum.
				result[ii] -= d_image[(x-1) + (y-1)*(d_size)] * kernel[0] +
				               d_image[(x-1) + (y  )*(d_size)] * kernel[1] +
				               d_image[(x-1) + (y+1)*(d_size)] * kernel[2];
				result[ii] += d_image[(x+1) + (y-1)*(d_size)]* kernel[0] +
				               d_image[(x+1) + (y  )*(d_size)]* kernel[1] +
				               d_image[(x+1) + (y+1)*(d_size)]* kernel[2];
				ii++;
			}
		}
		return result;
	}


    /**
     * Generates a warped hires image as greyscale image
     */
	public void generateWarpedImage(){
		// homoMatrix and homographyOk come from the constructor; without the warp each row is read
		// in bulk.
		warpedImage = new float[mHeight][mWidth];
		double[][] h = homoMatrix;
		float h0,h1,h2;
		h0= (float) h[0][0];
		h1= (float) h[0][1];
		h2= (float) h[0][2];
		float h3,h4,h5;
		h3= (float) h[1][0];
		h4= (float) h[1][1];
		h5= (float) h[1][2];
		float h6,h7,h8;
		h6= (float) h[2][0];
		h7= (float) h[2][1];
		h8= (float) h[2][2];
        float hi = 1.0f / mRatio / 2.0f * (mWidth - 1);
        float hu = 0.5f * (mHeight - 1);
        float wi = 1.0f / (mWidth - 1) * 2.0f;
        float he = 1.0f / (mHeight - 1) * 2.0f;
        float b,a,c;
        int xi,yi;
        int mScanRow[] = new int[mWidth];
        for (int y = 0; y < mHeight; y++) {
                if(!(USEHOMOGRAPHY && homographyOk)){
                bitmap.getPixels(mScanRow, 0, mWidth, 0, y, mWidth, 1);
                }
                
            for (int x = 0; x < mWidth; x++) {
                    if((USEHOMOGRAPHY && homographyOk)){
                		//get pixel through homography
	                    a= (x*wi-1)*mInversedHomography.getPaperRatio();
	            		b= ((mHeight-y-1)*he-1)* HomographyCaller.DIN_A4_Y;
	            		c = 1.0f/(a*h6+b*h7+h8);
	            		// Same mapping and clamping as seqLabeling.
	            		xi=(int) (((a*h0+b*h1+h2)*c+mRatio)*hi);
	            		yi=(int) (((a*h3+b*h4+h5)*c+1)* hu);
	            		if(xi<0){xi=0;};
	            		if(xi>mWidth-1){xi = mWidth -1;};
	            		if(yi<0){yi=0;};
	            		if(yi>mHeight-1){yi = mHeight -1;};
	                    currentPixel = bitmap.getPixel(xi,yi);
                    }else{
                    	currentPixel = mScanRow[x];
                    }

        			intensity =  ( ( 66 * ((currentPixel>>16)&0xff) + 129 * ((currentPixel>>8)&0xff) + 25 * ((currentPixel)&0xff)+ 128 ) >> 8) + 16;
                	// Stores luma / 255, the same luma that seqLabeling thresholds.
                	warpedImage[y][x] = (float) intensity/255;
                	
            }
        }
	}
}
