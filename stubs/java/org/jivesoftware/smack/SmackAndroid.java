// Stands in for SmackAndroid of the Android fork of Smack 3 that the app was written for (not served).
// On the JVM (Robolectric) Smack 3.2.1 reads META-INF/smack-config.xml and META-INF/smack.providers
// from its jars by itself; init loads both before the first connection.
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.provider.ProviderManager;

public class SmackAndroid {
	private static SmackAndroid sInstance;

	private SmackAndroid() {
		SmackConfiguration.getVersion();
		ProviderManager.getInstance();
	}

	public static synchronized SmackAndroid init(Context ctx) {
		if (sInstance == null) sInstance = new SmackAndroid();
		return sInstance;
	}
}
