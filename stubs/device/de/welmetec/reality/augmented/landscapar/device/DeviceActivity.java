// Stand-in for the device's options-menu panel (Robolectric shadow): opening the options menu is
// remembered, so the device can show the menu's items.
package de.welmetec.reality.augmented.landscapar.device;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {
	public boolean mOptionsMenuOpen;

	@Implementation
	protected void openOptionsMenu() {
		mOptionsMenuOpen = true;
	}
}
