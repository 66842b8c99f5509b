// Stand-in for the yang engine (served by no registry): the activity that shows a GL surface; the
// back key reaches the surface's events as key 313.
package yang.android.graphics;

import android.app.Activity;
import android.view.KeyEvent;

import yang.events.eventtypes.YangKeyEvent;

public class YangActivity extends Activity {
	public YangTouchSurface mGLView;

	/** Default initialization of the surface. */
	public void defaultInit(YangTouchSurface surface) {
		mGLView = surface;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK || mGLView == null)
			return super.onKeyDown(keyCode, event);
		mGLView.putEvent(new YangKeyEvent(true, YangKeyEvent.KEY_BACK));
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK || mGLView == null)
			return super.onKeyUp(keyCode, event);
		mGLView.putEvent(new YangKeyEvent(false, YangKeyEvent.KEY_BACK));
		return true;
	}
}
