// Stand-in for the yang engine (served by no registry): the GL renderer. The host calls its
// callbacks (here the device stand-in does); each frame steps the surface and draws it.
package yang.android.graphics;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import yang.graphics.defaults.DefaultSurface;
import yang.graphics.font.DrawableString;
import yang.graphics.translator.GraphicsTranslator;
import yang.util.StringsXML;

public class YangSceneRenderer implements GLSurfaceView.Renderer {
	/** Time units per frame: the splash logo's 3.2 units last 32 frames. */
	public static float FRAME_DELTA = 0.1f;

	public GraphicsTranslator mGraphicsTranslator;
	public DefaultSurface mSurface;
	private final Context mContext;
	private boolean mCreatedBefore;

	public YangSceneRenderer(Context context) {
		mContext = context;
		mGraphicsTranslator = new GraphicsTranslator(context.getAssets());
	}

	public void setSurface(DefaultSurface surface) {
		mSurface = surface;
		surface.setGraphics(mGraphicsTranslator, new StringsXML(mContext));
	}

	/** A second creation means the GL context was lost: the surface restarts its graphics. */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (mCreatedBefore)
			mSurface.restartGraphics();
		mCreatedBefore = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mGraphicsTranslator.setScreenSize(width, height);
		mSurface.surfaceSizeChanged(width, height);
	}

	/** Starts a new frame's list of drawn texts, steps, then draws. */
	@Override
	public void onDrawFrame(GL10 gl) {
		DrawableString.DRAWN_TEXTS.clear();
		mGraphicsTranslator.step(FRAME_DELTA);
		mSurface.step(FRAME_DELTA);
		mSurface.draw();
	}
}
