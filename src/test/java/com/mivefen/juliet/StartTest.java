/*
 * Checks the first launch: the stub backend starts, the application object must be
 * CoupleApplication, and the onboarding activity is built through its whole lifecycle. Its screen
 * text is printed and must include the first welcome title.
 */
package com.mivefen.juliet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mivefen.juliet.activity.OnboardingActivity;

/** The start: CoupleApplication and the launcher activity; prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheWelcomeScreen() throws Exception {
		// Starts the stub server on the juliet.server port unless an earlier test in this JVM
		// already did.
		TestServer.url();
		assertTrue(RuntimeEnvironment.getApplication() instanceof CoupleApplication);
		OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		String screen = Screen.text(activity);
		System.out.println("== The screen shows:\n" + screen);
		assertTrue(screen, screen.contains(activity.getString(R.string.welcome_title1)));
	}
}
