/*
 * Robolectric tests of the menu and its message boxes. Each test starts the app on a paper photo
 * and clears the intents already recorded. It then opens entries by menu name or by tapping screen
 * points, and checks the intent each action starts and whether the box closes. The entries covered
 * are Help, Community, About, Example and Privacy policy.
 */
package de.welmetec.reality.augmented.landscapar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.welmetec.reality.augmented.landscapar.device.Device;
import de.welmetec.tub.landscapar.control.states.LandscapeCreatorState;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private Device mDevice;

	private Device started() throws Exception {
		mDevice = new Device(Photos.photo(0.3f, 4.5f, 0));
		mDevice.frames(40);
		// Each getNextStartedActivity call removes the oldest recorded intent and returns null
		// when none is left. Draining the queue here means later checks see only intents started
		// by the test.
		while (nextIntent() != null)
			continue;
		return mDevice;
	}

	private Intent nextIntent() {
		return shadowOf(mDevice.mActivity.getApplication()).getNextStartedActivity();
	}

	private LandscapeCreatorState state() {
		return (LandscapeCreatorState) mDevice.controller().mCurrentState;
	}

	@Test
	public void menuButtonOpensTheMenuAndTheHelpBoxLinksToTheVideoManual() throws Exception {
		// This tap position opens the options menu.
		started().tap(1.5f, -0.75f);
		assertTrue(mDevice.menuPanel().mOptionsMenuOpen);
		mDevice.menu("Help");
		assertTrue(mDevice.mTexts.contains(mDevice.mActivity.getString(R.string.help)));
		assertTrue(mDevice.mTexts.contains("Video manual"));
		// Tapping the link point starts a view intent and closes the box.
		mDevice.tap(0, -0.18f);
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=VIDEO_ID"), nextIntent().getData());
		assertNull(state().mGUI.mBoxMessage);
	}

	@Test
	public void communityBoxLinksToTheFacebookPageAndAboutCloses() throws Exception {
		started().menu("Community");
		assertTrue(mDevice.mTexts.contains("community.example/terrain"));
		// Tapping the centre of the Community box opens its link.
		mDevice.tap(0, 0);
		assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());
		// Tapping here closes the box without starting another intent.
		mDevice.tap(0.5f, 0.5f);
		assertNull(state().mGUI.mBoxMessage);
		assertNull(nextIntent());

		mDevice.menu("About");
		assertTrue(mDevice.mTexts.contains(mDevice.mActivity.getString(R.string.about)));
		// In the About box, the same point that opens a link in Help only closes the box.
		mDevice.tap(0, -0.18f);
		assertNull(state().mGUI.mBoxMessage);
		assertNull(nextIntent());
	}

	@Test
	public void exampleBoxSendsTheBundledPdfs() throws Exception {
		started();
		state().debugButtonPressed("Example");
		// One frame is run so the box text gets drawn.
		mDevice.frames(1);
		assertTrue(mDevice.mTexts.contains("Send example"));
		mDevice.tap(0, -0.18f);
		Intent chooser = nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send-multiple intent as its extra.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(mDevice.mActivity.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Exactly one non-empty PDF must be attached.
		assertEquals(1, files.size());
		File pdf = new File(files.get(0).getPath());
		assertEquals("example_sheet.pdf", pdf.getName());
		assertTrue(pdf.length() > 0);
	}

	@Test
	public void privacyPolicyOpensThePrivacyStatement() throws Exception {
		started().menu("Privacy policy");
		Intent view = nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https", view.getData().getScheme());
		// Opening the policy also closes the options menu.
		assertFalse(mDevice.menuPanel().mOptionsMenuOpen);
	}
}
