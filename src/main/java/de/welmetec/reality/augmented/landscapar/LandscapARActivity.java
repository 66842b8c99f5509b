/*
 * Sets up the augmented-reality screen. onCreate replaces the lightmap fragment shader, makes the
 * window full screen and keeps the screen on, and builds the main controller around an Android
 * camera. It then stacks a camera view over a GL touch surface, and both share one camera
 * callback. onPause and onResume pause and resume the camera view, and onResume also puts the GL
 * surface in front as a media overlay. Options-menu titles go to the controller's start state, and
 * a warning dialog appears once per activity instance.
 */
package de.welmetec.reality.augmented.landscapar;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.welmetec.reality.augmented.landscapar.android.ARCameraCallback;
import de.welmetec.reality.augmented.landscapar.android.SystemCallerReceiver;
import de.welmetec.reality.augmented.landscapar.android.YangCameraTouchSurface;
import de.welmetec.tub.androidbackend.camera.ARCameraView;
import de.welmetec.tub.androidbackend.camera.AndroidCamera;
import de.welmetec.tub.landscapar.control.MainController;

import yang.android.graphics.YangActivity;
import yang.graphics.defaults.programs.LightmapCreatorProgram;
import yang.graphics.translator.AbstractGraphics;
import yang.model.DebugYang;

public class LandscapARActivity extends YangActivity {

	/**
	 * Points at the newest created instance, since each onCreate overwrites it.
	 */
	public static LandscapARActivity INSTANCE;
	/**
	 * Request code that onRequestPermissionsResult matches on.
	 */
	private static final int PERMISSIONS = 1;
	private MainController mMainController;
	public static boolean SHOW_AD = true;
	ARCameraView mCamView;

	/**
	 * Each entry becomes a menu item, and its title is the string later passed to
	 * debugButtonPressed.
	 */
	String[] debugKeys = { "Help", "About", "Community", "Privacy policy" };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set first in onCreate, so the superclass setup below already sees this source. The
		// shader tests 17 shadow-map samples: the centre at weight 1, then four axis and four
		// diagonal samples at weight 0.5, then the same eight at twice the distance at weight
		// 0.25. Each passing sample adds dot(normal, lightDir) times that weight times 1/7, and
		// the weights sum to 1 + 4 + 2 = 7. A fully passing fragment therefore gets exactly
		// dot(normal, lightDir). Diagonal offsets use 0.707 times the shift, so they sit about as
		// far out as the axis ones.
		LightmapCreatorProgram.FRAGMENT_SHADER =
				"#ANDROID "
				+"precision mediump float;\n"
				+"uniform sampler2D texSampler;\n"
				+"uniform sampler2D depthSampler;\n"
				+"uniform vec4 lightDir;\n"
				+"const float sampleFac = 1.0/7.0;\n"
				+"const float sampleShift = 0.0015;\n"
				+"float sampleShiftMid = sampleShift*0.707;\n"
				+"\n"
				+"uniform vec4 lightProperties;\n"
				+"varying vec4 normal;\n"
				+"varying vec2 texCoord;\n"
				+"varying vec4 color;\n"
				+"varying vec2 screenPos;\n"
				+"varying vec4 depthMapPosition;\n"
				+"varying vec4 worldPosition;\n"
				+"\n"
				+"void main()\n"
				+"{\n"
				+"\tvec4 texValue = texture2D(texSampler, vec2(texCoord.x,texCoord.y));\n"
				+"\t/*vec4 texValue = texture2D(depthSampler, vec2(depthMapPosition.x,depthMapPosition.y));*/\n"
				+"\t\n"
				+"\tfloat lgt = 0.0;\n"
				+"\t\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x,depthMapPosition.y)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac;\n"
				+"\t\t\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x+sampleShift,depthMapPosition.y)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.5;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x,depthMapPosition.y+sampleShift)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.5;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x-sampleShift,depthMapPosition.y)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.5;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x,depthMapPosition.y-sampleShift)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.5;\n"
				+"\t\t\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x+sampleShiftMid,depthMapPosition.y+sampleShiftMid)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.5;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x-sampleShiftMid,depthMapPosition.y+sampleShiftMid)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.5;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x+sampleShiftMid,depthMapPosition.y-sampleShiftMid)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.5;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x-sampleShiftMid,depthMapPosition.y-sampleShiftMid)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.5;\n"
				+"\t\t\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x+sampleShift*2.0,depthMapPosition.y)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.25;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x,depthMapPosition.y+sampleShift*2.0)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.25;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x-sampleShift*2.0,depthMapPosition.y)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.25;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x,depthMapPosition.y-sampleShift*2.0)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.25;\n"
				+"\t\t\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x+sampleShiftMid*2.0,depthMapPosition.y+sampleShiftMid*2.0)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.25;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x-sampleShiftMid*2.0,depthMapPosition.y+sampleShiftMid*2.0)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.25;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x+sampleShiftMid*2.0,depthMapPosition.y-sampleShiftMid*2.0)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.25;\n"
				+"\tif(depthMapPosition.z > texture2D(depthSampler, vec2(depthMapPosition.x-sampleShiftMid*2.0,depthMapPosition.y-sampleShiftMid*2.0)).r)\n"
				+"\t\tlgt += dot(normalize(normal),lightDir)*sampleFac*0.25;\n"
				+"\t\t\n"
				+"\tlgt = clamp((lgt+lightProperties[2])*lightProperties[3],lightProperties[0],lightProperties[1]);\n"
				+"\n"
				+"\tgl_FragColor = vec4(lgt,lgt,lgt,1.0);\n"
				+"}\n";
		
		super.onCreate(savedInstanceState);

		INSTANCE = this;

		AbstractGraphics.MAX_DYNAMIC_VERTICES = 10000;

		DebugYang.AUTO_RECORD_MACRO = false;

		// Android requires window features to be requested before any content view is set, which
		// happens further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Context context = getApplicationContext();

		AndroidCamera camera = new AndroidCamera(this);
		// The start state must be assigned before the surface receives the controller, and before
		// menu selections read mStartState.
		mMainController = new MainController(camera, new SystemCallerReceiver(this));
		mMainController.mStartState = Config.init(mMainController);

		mGLView = new YangCameraTouchSurface(context);

		// The camera and its view are linked both ways and share one callback instance, so preview
		// events from either reach the same controller.
		mCamView = new ARCameraView(mMainController,this);
		camera.setCamView(mCamView);
		ARCameraCallback camCalls = new ARCameraCallback(getApplicationContext(), mMainController);

		camera.setCameraCallback(camCalls);
		mCamView.setCameraCallback(camCalls);




		// Reads the loader through the GL view's renderer, so it can only run after mGLView is
		// created.
		mMainController.mGFXLoader = mGLView.mSceneRenderer.mGraphicsTranslator.mGFXLoader;

		mGLView.setSurface(mMainController);

		setContentView(mGLView);
		// The camera view is added on top of the GL content; onResume later raises the GL surface
		// above it.
		addContentView(mCamView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// If either permission is missing, both are requested together.
		if (        ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS
            );

            // PERMISSIONS is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Any other request code falls through and is ignored.
		switch (requestCode) {
			case PERMISSIONS: {
				// The result is not evaluated here.
				return;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the camera view so it stops while the activity is in the background; onResume
		// resumes it.
		mCamView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on every resume so the GL surface keeps drawing above the camera preview.
		mGLView.setZOrderMediaOverlay(true);
		mGLView.bringToFront();
		mCamView.resume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// A failure while adding items is printed, and the menu is still reported as ready.
			for (int i = 0; i < debugKeys.length; i++)
				menu.add(debugKeys[i]);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The selected item's title is forwarded as the key, so renaming a debugKeys entry changes
		// what the start state receives.
		mMainController.mStartState.debugButtonPressed(item.getTitle().toString());

		return true;

	}

	/**
	 * Per-instance flag, so a recreated activity shows the warning again.
	 */
	boolean shown = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		if (!shown) {
			shown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.warning_message)
					.setTitle(R.string.warning);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
