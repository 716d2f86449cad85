/*
 * Tests signing in through the service that Host runs. The first test uses a second XMPP
 * connection to put one contact on the account's oist roster list, then signs the app in. It waits
 * for an "oist contact added" broadcast that carries a contact, and reads the service's private
 * mXMPPModel by reflection to check that four feature flags are true. The second test signs in
 * with a wrong token. It checks that no connection comes up and that the service still holds the
 * same connection future, so no second login was started.
 */
package com.lordelio.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Looks the field up only on the object's own runtime class, so an inherited field throws
	 * NoSuchFieldException. A primitive field comes back boxed.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void loginSwitchesOnFeaturesAndFetchesOistRoster() throws Exception {
		String number = "+639171000005", token = Host.account(number);
		// the account's oist list holds one contact, put there from another device
		XMPPConnection other = Host.peer(number, token);
		IQ set = new IQ() {
			public String getChildElementXML() {
				return "<query xmlns='oist:iq:roster:2'><list name='oist'><item><first_name>Ann</first_name><numbers><number>09171000006</number></numbers></item></list></query>";
			}
		};
		set.setType(IQ.Type.SET);
		// The collector matches the reply by the IQ's packet id. It is created before the send so
		// that a fast reply is not missed.
		PacketCollector reply = other.createPacketCollector(new PacketIDFilter(set.getPacketID()));
		other.sendPacket(set);
		// nextResult returns null after five seconds without a reply, which fails the setup before
		// the app signs in.
		assertTrue(reply.nextResult(5000) != null);
		other.disconnect();

		// The peer has disconnected, so the app signs in with the same number and token on its
		// own.
		Host.start(number, token);
		assertTrue(Host.waitFor(Host::connected, 10000));
		assertTrue("oist roster fetched", Host.waitFor(() -> {
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				if (i.getAction().equals("oist contact added") && i.hasExtra("contact")) return true;
			return false;
		}, 5000));
		Object model = field(Host.service, "mXMPPModel");
		for (String flag : new String[] {"mIsMsgDeliveryReceiptsEnabled", "mIsBlockingSupported", "mIsCreditsSupported", "mIsCarbonsSupported"})
			assertTrue(flag, (Boolean) field(model, flag));
	}

	@Test
	public void wrongTokenFailsOnceWithoutLoop() throws Exception {
		String number = "+639171000007";
		Host.account(number);
		Host.start(number, "wrong");
		// The future is captured right after start, and assertSame below compares object identity:
		// any new login attempt in the next three seconds would replace it.
		Object first = field(Host.service, "mXMPPConnectionFuture");
		Host.waitFor(() -> false, 3000);
		assertFalse(Host.connected());
		assertSame("no second login", first, field(Host.service, "mXMPPConnectionFuture"));
	}
}
