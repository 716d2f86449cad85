/*
 * Starts Host either signed in for the number in the user system property or with no stored
 * credentials, then launches LauncherActivity under Robolectric. It follows up to five screens in
 * turn, printing each activity's visible texts. After each screen it asks the application shadow
 * for the next started intent and builds that activity from the class named in the intent's
 * component. The walk ends when no activity was started.
 */
package com.lordelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordelio.android.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in its host from LauncherActivity against the stand-in server and prints what each screen
 * shows (`mvn test -Dtest=HostRun`, optionally with -Duser=NUMBER to start signed in to a new account for that
 * number on the stand-in that it starts).
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

	@Test
	public void run() throws Exception {
		if (System.getProperty("user") != null) Host.login(System.getProperty("user"));
		else Host.start(null, null);
		Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		for (int n = 0; n < 5 && screen != null; n++) {
			// The condition never holds, so this is a fixed two-second pause before the screen's
			// views are read.
			Host.waitFor(() -> false, 2000);
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView(), "  ");
			// getNextStartedActivity also removes the intent from the shadow's queue, so each
			// started activity is followed only once.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) break;
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	/**
	 * Walks the view tree depth first and skips any view that is not VISIBLE, together with its
	 * whole subtree. A TextView prints its text, or its hint in brackets when the text is empty,
	 * and prints nothing when both are empty. The indent never grows, so nested views print flat.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence text = t.length() > 0 ? t.getText() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
			if (text.length() > 0) System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
		}
	}
}
