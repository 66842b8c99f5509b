/*
 * Runs the Android camera preview on a surface: it opens the back camera, picks picture and
 * preview sizes, and passes each preview frame to a CameraCallback. Surface creation and resume go
 * through restartAll. restartAll reads the screen size with the long side as width, then calls
 * openCamera, initCameraParams and startPreview in that order: initCameraParams needs mCamera, and
 * startPreview queues the mPreviewBuffer that initCameraParams allocates. onPreviewFrame hands
 * each frame to the callback and then gives a buffer back to the camera. getCurrentPreviewBitmap
 * converts the frame held in mPreview to ARGB, setting pausedPreview so incoming frames are
 * skipped meanwhile.
 */
package de.welmetec.tub.androidbackend.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import de.welmetec.tub.abstractcamera.CameraCallback;
import de.welmetec.tub.abstractcamera.Dimensions;
import de.welmetec.tub.abstractcamera.picture.YUVPicture;
import de.welmetec.tub.landscapar.control.MainController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.List;

import yang.model.DebugYang;

/** A basic Camera preview class */
public class ARCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    
    private boolean previewRunning = false;
    public Camera mCamera;

    public YUVPicture mPreview;
    /**
     * Buffer handed to the camera through addCallbackBuffer, sized width*height*bitsPerPixel/8; it
     * is allocated only while null, so later restarts reuse the first size.
     */
    public byte[] mPreviewBuffer;
    /**
     * Second buffer, allocated and queued only when USE_PREVIEW_DOUBLEBUFFER is set.
     */
    public byte[] mPreviewBackbuffer;
    private int mPreviewWidth;
    private int mPreviewHeight;
    
    private CameraCallback mCameraCallback;
    
    private boolean mInitialized = false;

    /**
     * Layout width computed on the first resize; later resizes reuse it instead of recomputing.
     */
    private int mAlreadySetWidth = 0;
    private int mAlreadySetHeight = 0;
    
    public float mBarWidth = 0;

    /**
     * Set false when no camera exists or opening fails; pause releases the camera only while this
     * is true.
     */
    public boolean mCameraOK = true;

	public Context mContext;

	public LinkedList<Dimensions> mAvailablePreviewResolutions;

	public LinkedList<Dimensions> mAvailablePhotoResolutions;

	/**
	 * Value of FOCUS_MODE_CONTINUOUS_VIDEO read by reflection, or null when that field cannot be
	 * read.
	 */
	private String continuous;

	/**
	 * ImageFormat.YV12 read by reflection, or NOT_DEFINED when the field is missing.
	 */
	private Integer yv12Format;

	public float mCameraRatio;

	/**
	 * Always the longer display side, with mScreenHeight the shorter, as set in restartAll.
	 */
	public int mScreenWidth;

	public int mScreenHeight;

	public static boolean SIMULATE_CAMERA_FAIL = false;

	public static boolean PREVIEW_PHOTO_RATIO_CONSISTENCY = true;

	private MainController mMainController;

	boolean alreadyInitializedCamera = false;

	public float mRatioRelation;

	public static boolean USE_PREVIEW_DOUBLEBUFFER = false;

	/**
	 * While true, onPreviewFrame returns at once so the bitmap conversion reads a frame that is
	 * not being handed on.
	 */
	public boolean pausedPreview = false;

	/**
	 * Time of the last frame callback or preview start, updated even for frames skipped while
	 * paused.
	 */
	public long mLastPrevUpdate = 0;

	private boolean mPreviewAlreadyInitialized;

	private static final Integer NOT_DEFINED = -100;

	private static final String NO_CONTINUOUS = "-1";   
    
    public ARCameraView(MainController mainController, Context ctx) {
        super(ctx);
        
        mMainController = mainController;
        
        mContext = ctx;
        
        
        // Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed.
        SurfaceHolder holder = this.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);
		
		try{
			
			Field field = Camera.Parameters.class.getDeclaredField("FOCUS_MODE_CONTINUOUS_VIDEO");
			continuous = (String) field.get(null);
			DebugYang.println("continuous is: " + continuous);
			
		} catch (Exception e){
			DebugYang.printerr("NO continuous video");
		}
		
		try{
			Field field = ImageFormat.class.getDeclaredField("YV12");
			// The field is static, so the object passed to getInt is ignored.
			yv12Format = field.getInt(Integer.class);
		} catch (Exception e){
			yv12Format = NOT_DEFINED;
		}
     
        
       
    }
    
    public void setCameraCallback (CameraCallback cb){
    	mCameraCallback = cb;
    }
    
    
    /**
     * Configures the camera for preview no larger than w by h, the landscape screen size. It
     * returns without effect if the holder or camera is missing or the parameters cannot be read.
     */
    private void initCameraParams (int w, int h, boolean resizeView){
    	if (getHolder() == null){
    		DebugYang.printerr("Error: Holder was null, returning! ");
    		return;
    	}
    	if (mCamera == null){
    		DebugYang.printerr("ERROR: mCamera was null while trying to initialize cam");
    		return;
    	}
    	
    	Camera.Parameters cameraparams = null;
    	try{ cameraparams = mCamera.getParameters(); } catch (Exception e){ DebugYang.printerr("ERROR: got no cam parameters"); return; } 
    			
    	
    	cameraparams.setJpegQuality(100);

		// The getSupported* lists may be null, so each is checked before contains.
		if (cameraparams.getSupportedFlashModes() != null)
			if (cameraparams.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF))
				cameraparams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

		if (cameraparams.getSupportedWhiteBalance() != null)
			if (cameraparams.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO))
				cameraparams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

		// NV21 is preferred and YV12 is the fallback; if neither is listed, the camera's default
		// format is kept.
		if (cameraparams.getSupportedPreviewFormats() != null)
			if (cameraparams.getSupportedPreviewFormats().contains(ImageFormat.NV21))
				cameraparams.setPreviewFormat(ImageFormat.NV21);
			else if (cameraparams.getSupportedPreviewFormats().contains(ImageFormat.YV12))
				cameraparams.setPreviewFormat(ImageFormat.YV12);
		
		
		if (continuous != null)
			if (!continuous.equals(NO_CONTINUOUS))
				if (cameraparams.getSupportedFocusModes()!= null)
					if (cameraparams.getSupportedFocusModes().contains(continuous))
						cameraparams.setFocusMode(continuous);
		
		// Sets the same mode again through the constant directly; an exception, such as one from a
		// null focus-mode list, is only printed.
		try{
			if (cameraparams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
					cameraparams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		int targetPhotoWidth;
		int targetPhotoHeight;
		if (mMainController.mIsLowMemDevice){
			targetPhotoWidth = 1200;
			targetPhotoHeight  = 800;
		} else {
			targetPhotoWidth = 3100;
			targetPhotoHeight  = 2100;
			
		}
		
		
		int maxWidth = Integer.MIN_VALUE;
		int maxHeight = Integer.MIN_VALUE;
		float photoRatio = 0;
			
		// When off, photoRatio stays 0, so the preview loop favours the smallest width/height ratio.
		if (PREVIEW_PHOTO_RATIO_CONSISTENCY){
		
			// A size is taken only if neither side shrinks against the current best and both stay
			// within the target. E.g. with a 3100x2100 target and sizes 640x480, 1280x960,
			// 3264x2448 in that order, 1280x960 wins, giving photoRatio 1.333. The outcome depends
			// on list order.
			for (Camera.Size pictureSize_: cameraparams.getSupportedPictureSizes()){
				DebugYang.println("Supported PictureSize: " + pictureSize_.height + "::"+ pictureSize_.width + "::"+ (((float)pictureSize_.width)/(float)pictureSize_.height));
								
				if (maxHeight <= pictureSize_.height &&  pictureSize_.height <= targetPhotoHeight){
					if (maxWidth <= pictureSize_.width &&  pictureSize_.width <= targetPhotoWidth){
						maxHeight = pictureSize_.height;
						maxWidth = pictureSize_.width;
					}
				}
			}
			photoRatio = (float)maxWidth/maxHeight;
			
			cameraparams.setPictureSize(maxWidth, maxHeight);
			
		} else {
		
			maxWidth = Integer.MIN_VALUE;
			maxHeight =  Integer.MIN_VALUE;
			
		}
		
		mPreviewWidth = Integer.MIN_VALUE;
		mPreviewHeight = Integer.MIN_VALUE;
		
		float bestRatioDiff = Float.MAX_VALUE;
		
		// Example with photoRatio 1.333 on a 1920x1080 screen: 1280x720 (diff 0.444) loses to
		// 1440x1080 (diff 0); a later 640x480 ties on diff but is smaller, so 1440x1080 stays.
		for (Camera.Size previewSize_: cameraparams.getSupportedPreviewSizes()){
			// Only sizes that fit into the screen resolution, closest to the photo ratio
			
				if (previewSize_.width <= w &&  previewSize_.height <= h){
					
						if (Math.abs(photoRatio - ((float)previewSize_.width/previewSize_.height)) <= bestRatioDiff){
							
							// A closer ratio always wins; among equal ratios the larger size does.
									if (Math.abs(photoRatio - ((float)previewSize_.width/previewSize_.height)) < bestRatioDiff
											|| (previewSize_.width >= mPreviewWidth &&  previewSize_.height >= mPreviewHeight)){
										 bestRatioDiff = Math.abs(photoRatio - ((float)previewSize_.width/previewSize_.height));
										 mPreviewHeight = previewSize_.height;
										 mPreviewWidth = previewSize_.width;
											
									}
							
						}
				}
				
				
		}
		
		
		
		cameraparams.setPreviewSize(mPreviewWidth, mPreviewHeight);
		
		DebugYang.println("selected preview size: "+ mPreviewWidth + "::"+ mPreviewHeight + "::"+ (((float)mPreviewWidth)/mPreviewHeight));
		DebugYang.println("selected picture size: "+ maxWidth + "::"+ maxHeight + "::"+ (((float)maxWidth)/maxHeight));
		
		
		// Preview aspect ratio, e.g. 1440/1080 = 1.333.
		mCameraRatio = (float)mPreviewWidth / mPreviewHeight;
		
		
    	mPreview = new YUVPicture(mPreviewWidth,mPreviewHeight);
		cameraparams.setPreviewSize(mPreviewWidth, mPreviewHeight);
		
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
        	DebugYang.printerr("Exception while setting preview display to holder: " + e.toString());
        }
		mCamera.setPreviewCallbackWithBuffer(this);
    	
	    // NV21 uses 12 bits per pixel, so 1280x720 gives 11059200 bits, i.e. 1382400 bytes after
	    // the division by 8.
	    int dataBufferSize=(mPreviewWidth*mPreviewHeight*
	    		ImageFormat.getBitsPerPixel(cameraparams.getPreviewFormat()));
	    
	    if (mPreviewBuffer == null){
	    	mPreviewBuffer=new byte[dataBufferSize/8];
	    	if (USE_PREVIEW_DOUBLEBUFFER)
	    		mPreviewBackbuffer=new byte[dataBufferSize/8];
	    }
		
	    // Parameters are applied only after every field has been chosen, in one call.
	    mCamera.setParameters(cameraparams);

		// Narrows the view so the preview keeps its own aspect ratio. With w=1920, h=1080 and a
		// 1.333 camera ratio: width = 1920*1.333/1.778 = 1440, mBarWidth = (480/1920)*1.778 =
		// 0.444, mRatioRelation = 0.75.
		if (resizeView){
			// scale the view width to the camera aspect ratio:
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();

			float camAspectRatio = (float) mPreviewWidth
					/ (float) mPreviewHeight;
			float screenAspectRatio = (float) mScreenWidth
					/ (float) mScreenHeight;

			layoutParams.width = (int) (w * camAspectRatio / screenAspectRatio);
			layoutParams.gravity = Gravity.CENTER;
			if (mAlreadySetWidth > 0)
				layoutParams.width = mAlreadySetWidth;
			else {
				mAlreadySetWidth = layoutParams.width;
				mBarWidth = ((float) w - layoutParams.width) / (float) w
						* screenAspectRatio;
				mRatioRelation = camAspectRatio / screenAspectRatio;
			}
			mAlreadySetHeight = h;
			this.setLayoutParams(layoutParams); 
		}
    	
    }
    
    /**
     * Full restart; permitLayoutResize decides whether initCameraParams may change the view's
     * layout width.
     */
    public void restartAll(boolean permitLayoutResize){
    	
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
		int displayHeight = metrics.heightPixels;
    	
		// Swaps portrait metrics so the width always holds the long side.
		if (displayWidth < displayHeight){
		    mScreenWidth = displayHeight;
		    mScreenHeight = displayWidth;
		} else {
		    mScreenWidth = displayWidth;
		    mScreenHeight = displayHeight;

		}
		
		// Failures are only logged; startPreview then does nothing if mCamera is still null.
		try{
			openCamera();
			initCameraParams(mScreenWidth, mScreenHeight, permitLayoutResize);	
		} catch (Exception e){
			DebugYang.printerr("couldn't open camera | turn flashmode on: " + e.toString());
		}
		previewRunning = false;
		startPreview();
    
		
        // Lets resume work; before the first restart, resume is a no-op.
        mInitialized  = true;
        
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where to draw.

        DebugYang.println("SURFACE CREATED IN CAMERAVIEW");
        
		restartAll(true);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	
    	// Portrait sizes are ignored; landscape changes are only logged.
    	if (w < h)
    	{
    		return;
    	}
    	
    	DebugYang.println("SURFACE CHANGED IN CAMERAVIEW");
    	
    }

    
    
    /**
     * Clearing and then setting the callback again replaces any previous buffer callback before
     * mPreviewBuffer is queued. Only one buffer is queued here; the back buffer is first queued in
     * onPreviewFrame.
     */
    private void startPreview(){
    	
    	if (mCamera != null){
    	    mCamera.setPreviewCallbackWithBuffer(null);
    	    mCamera.setPreviewCallbackWithBuffer(this);
    	    mCamera.addCallbackBuffer(mPreviewBuffer);
            mCamera.startPreview();
            previewRunning = true;
            
            DebugYang.println("mCamera = " + mCamera);
            
    	}
    	
    			    
    	mLastPrevUpdate = System.currentTimeMillis();
    }
    
    
    
    
    /**
     * pause releases the camera, and restartAll(false) reopens it without changing the layout.
     */
    public void restartPreview (){
    	
    	pause();
    	
    	restartAll(false);
    }

    
    /**
     * After release, mCamera is null, so any later frame callback does nothing. When mCameraOK is
     * false, nothing is stopped or released.
     */
    public void pause(){
    	if (mCamera != null)
    		{
    			if (mCameraOK){
    	        mCamera.setPreviewCallback(null);
    	        mCamera.stopPreview();
    	        mCamera.release();
    	        mCamera = null;
    			}
    		}

    }
    
    public void resume(){
    	
    	if (! mInitialized)
    		return;
    	
    	restartAll(true);

    }
    
    

    /**
     * Returns the supported preview size with the largest area; on a tie, the earlier entry is
     * kept. An empty list throws in get(0).
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters){
        Camera.Size result=null;
        
        List<Camera.Size> supportedPreviewSize = parameters.getSupportedPreviewSizes(); 

        result = supportedPreviewSize.get(0);
        
        for(int i=1; i<supportedPreviewSize.size(); i++){
                if((supportedPreviewSize.get(i).width*supportedPreviewSize.get(i).height)>(result.width*result.height))
                {
                	result=supportedPreviewSize.get(i);
                }
        }
        return result;
    }

    
	/**
	 * Each frame arrives in the buffer the camera was given, and that buffer must be queued again
	 * or no further frames come.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		mLastPrevUpdate = System.currentTimeMillis();
		if (pausedPreview)
			return;
		if (mCamera != null){
				
		        //Create a callbackbuffer for the camera:
		    	if (USE_PREVIEW_DOUBLEBUFFER)
		    		mCamera.addCallbackBuffer(mPreviewBackbuffer);
		    	
		    	
		        //Handling the frame with present buffer content
		        mPreview.mImage=data;
		        mCameraCallback.previewFrame(mPreview);
		
		        //Do the Buffering
		        
		        if (USE_PREVIEW_DOUBLEBUFFER){
		        	byte[] swap = mPreviewBackbuffer;
		        	mPreviewBackbuffer = mPreviewBuffer;
		        	mPreviewBuffer = swap;
		        }
		        //now, same, as in the beginning
		        mPreview.mImage=mPreviewBuffer;
		        
		        // With a single buffer, it is returned only after the callback, so the camera
		        // never writes into it while it is being read.
		        if (! USE_PREVIEW_DOUBLEBUFFER)
		        	mCamera.addCallbackBuffer(mPreviewBuffer);
		}

	}

	/**
	 * Uses reflection to find the camera count; if getNumberOfCameras cannot be called, it falls
	 * back to Camera.open() and only then fills the two resolution lists.
	 */
	private void openCamera(){
		
		int numOfCameras = 0;
		try {
			Method getNumberOfCameras = Class.forName("android.hardware.Camera").getMethod("getNumberOfCameras");
			numOfCameras = (Integer) getNumberOfCameras.invoke(null);
		} catch (Throwable e) {
			
			// get preferred preview and photo resolutions!
			
			try {
				mCamera = Camera.open();
				
				mAvailablePreviewResolutions = new LinkedList<Dimensions>();
				mAvailablePhotoResolutions = new LinkedList<Dimensions>();
				
				Camera.Parameters params = mCamera.getParameters();
				
				for (Camera.Size s: params.getSupportedPictureSizes()){
					
					Dimensions dims = new Dimensions (s.width, s.height);
					mAvailablePhotoResolutions.add(dims);
					
				}
				
				for (Camera.Size s: params.getSupportedPreviewSizes()){
					
					Dimensions dims = new Dimensions (s.width, s.height);
					mAvailablePreviewResolutions.add(dims);
										
				}
			
			} catch (Exception e2){
				mCameraOK = false;
			}
			
			
			
			return;
		}
		
		// No camera at all marks the camera unusable and leaves mCamera unchanged.
		if (numOfCameras == 0){
			mCameraOK = false;
			return;
		}
		
		try{
			
			// Forces the failure path for testing.
			if (SIMULATE_CAMERA_FAIL){
				throw new RuntimeException();
			}
			
		    Camera.CameraInfo info = new Camera.CameraInfo();
		    // Takes the first back-facing camera, or the only camera when just one exists. If that
		    // open fails, it returns without changing mCameraOK.
		    for (int i = 0; i < numOfCameras; i++) {
		        Camera.getCameraInfo(i, info);
		        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK || numOfCameras == 1){
		        	try{
		        		mCamera = Camera.open(i);
		        		break;
		        	} catch (Exception e) {
		        		Log.e("ARL", "Camera failed to open: " + e.getLocalizedMessage());
		        		e.printStackTrace();
		        		return;
		        	}
		        }
		      }
		    
		    mCameraOK = true;
		} catch (RuntimeException ex){
		      mCameraOK = false;
		      Log.e("Camera", "Back Facing Camera failed to open :: " + ex.getLocalizedMessage());
		      ex.printStackTrace();
		}
	}
    
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return
        DebugYang.println("CAMERA SURFACE DESTROYED, STOPPED PREVIEW, RELEASED CAMERA");
    }
    


	/**
	 * The bitmap is created before the null check, so a missing preview yields a blank bitmap of
	 * the current preview size.
	 */
	public Bitmap getCurrentPreviewBitmap() {

		Bitmap bm = Bitmap.createBitmap(mPreviewWidth, mPreviewHeight,
				Bitmap.Config.ARGB_8888);

		if (mPreview == null)
			return bm;
		
		int frameSize = mPreviewWidth * mPreviewHeight;

		IntBuffer buf = IntBuffer.allocate(mPreviewWidth * mPreviewHeight);

		buf.position(0);

		pausedPreview = true;

		for (int j = 0; j < mPreviewHeight; j++) {
			for (int i = 0; i < mPreviewWidth; i++) {

				int y1 = (mPreview.mImage[j * mPreviewWidth + i]);
				int r, g, b, u, v;

				// YUV to RGB conversion; the chroma plane follows the luma plane
				// with interleaved byte pairs shared by 2x2 pixels
				v = (mPreview.mImage[frameSize + (j / 2) * mPreviewWidth + 2 * (i / 2)] & 0xff) - 128;
				u = (mPreview.mImage[frameSize + (j / 2) * mPreviewWidth + 2 * (i / 2) + 1] & 0xff) - 128;
					
				// The coefficients map limited-range luma, which starts at 16, and chroma centred
				// on 128 to RGB; results are clamped to 0..255 below.
				float y = ((y1 & 0xff) - 16) * 1.164f;

				r = (int) (y + 1.596f * v);
				g = (int) (y - (0.813f * v) - (0.391f * u));
				b = (int) (y + 2.018f * u);

				if (r < 0)
					r = 0;
				else if (r > 255)
					r = 255;
				
				if (g < 0)
					g = 0;
				else if (g > 255)
					g = 255;
				
				if (b < 0)
					b = 0;
				else if (b > 255)
					b = 255;
				
				// Packs an opaque ARGB int: subtracting 16777216 sets alpha to 0xFF, so black
				// (0,0,0) becomes -16777216, i.e. 0xFF000000.
				buf.put( (r*65536) +  ( (g*256)  + b )   -16777216 );

			}
		}

		pausedPreview = false;

		// flip sets the limit to the pixels written and rewinds to 0, so copyPixelsFromBuffer
		// reads from the start.
		buf.flip();

		bm.copyPixelsFromBuffer(buf);

		return bm;

	}
    	
	/**
	 * Passing null to setPreviewCallbackWithBuffer drops the buffers queued so far; mCamera must
	 * be non-null.
	 */
	public void clearPreviewBufferQueue(){
		//Empty the queue
    	mCamera.setPreviewCallbackWithBuffer(null);
    	mCamera.setOneShotPreviewCallback(null);

	}


	/**
	 * Needs a non-null mCamera and does not update previewRunning.
	 */
	public void stopPreview() {
	mCamera.stopPreview();		
	}
}
