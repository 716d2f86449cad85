/*
 * Checks where LauncherActivity sends the user. With no stored credentials, the next activity
 * started once the launcher finishes must be RegistrationActivity. With a number and token stored,
 * it must be MainActivity with two action-bar tabs. Each test calls Host.start before the launcher
 * is built, so the credentials are in place when it reads them.
 */
package com.lordelio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lordelio.android.activity.LauncherActivity;
import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void freshInstallShowsRegistration() throws Exception {
		Host.start(null, null);
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Host.next is read only after the launcher is finishing, so it sees the activity the
		// launcher chose. The wait's result is ignored, and the assertion below fails if nothing
		// was started.
		Host.waitFor(() -> launcher.isFinishing(), 5000);
		assertTrue(Host.next(RegistrationActivity.class) != null);
	}

	@Test
	public void storedCredentialsShowMain() throws Exception {
		Host.start("09171234567", "token");
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Host.waitFor(() -> launcher.isFinishing(), 5000);
		MainActivity main = Host.next(MainActivity.class);
		assertTrue(main.getSupportActionBar().getTabCount() == 2);
	}
}
