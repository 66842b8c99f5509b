// Stand-in for the yang engine (served by no registry): the GL surface. It holds the renderer and
// turns touches into pointer events in screen coordinates.
package yang.android.graphics;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

import yang.events.eventtypes.YangEvent;
import yang.events.eventtypes.YangPointerEvent;
import yang.graphics.defaults.DefaultSurface;
import yang.util.statesystem.YangProgramStateSystem;

public class YangTouchSurface extends SurfaceView {
	public YangSceneRenderer mSceneRenderer;

	public YangTouchSurface(Context context) {
		super(context);
		mSceneRenderer = new YangSceneRenderer(context);
		setFocusableInTouchMode(true);
	}

	public void setSurface(DefaultSurface surface) {
		mSceneRenderer.setSurface(surface);
	}

	public void putEvent(YangEvent event) {
		if (mSceneRenderer.mSurface instanceof YangProgramStateSystem)
			((YangProgramStateSystem) mSceneRenderer.mSurface).getEventQueue().putEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			action = YangPointerEvent.ACTION_POINTERDOWN;
			break;
		case MotionEvent.ACTION_MOVE:
			action = YangPointerEvent.ACTION_POINTERDRAG;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			action = YangPointerEvent.ACTION_POINTERUP;
			break;
		default:
			return true;
		}
		float ratio = (float) getWidth() / getHeight();
		putEvent(new YangPointerEvent(action, (event.getX() / getWidth() * 2 - 1) * ratio, 1 - event.getY() / getHeight() * 2));
		return true;
	}
}
