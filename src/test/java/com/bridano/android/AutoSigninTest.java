package com.bridano.android;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: saved credentials with auto sign-in reach the main screen by themselves. */
@RunWith(RobolectricTestRunner.class)
public class AutoSigninTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void savedCredentialsSignInByThemselves() throws Exception {
		host.signedIn("bob@localhost", "jabber");
		assertEquals(3, Global.connectionState);
	}
}
