/*
 * Runs the sign-up, SMS confirmation and sign-in operations in sequence against the local test
 * server, reading the SMS code the server recorded for the new user. The run helper hands back
 * either the operation's result or the CTHttpError it failed with, so results are cast or tested
 * with instanceof. A nanoTime-based e-mail keeps repeated runs from colliding with an existing
 * account.
 */
package com.selrolin.android.controller.backend;

import com.selrolin.android.TestServer;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.User;

import net.cysalix.android.common.controller.backend.CTHttpError;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selrolin.android.TestServer.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The operations reach the replacement server through the setting: sign up, SMS code, log in. */
@RunWith(RobolectricTestRunner.class)
public class ServerOperationsTest {

	@BeforeClass
	public static void startServer() {
		TestServer.get();
	}

	@Test
	public void signupConfirmAndLogin() {
		String email = "ops" + System.nanoTime() + "@example.com";
		// The sign-up result is the new user id, which keys the SMS code lookup.
		int userId = (Integer) run(new SignupOperation(true, false, "Anne", "Rochat", email, "791234567", "+41", 1, false, null));
		String code = TestServer.get().smsCode(userId);

		// The wrong code is 000000 unless that happens to be the real one, in which case it is
		// 111111.
		Object wrong = run(new SMSConfirmOperation(userId, "000000".equals(code) ? "111111" : "000000", "Secret12", 2, false, null));
		assertTrue(wrong instanceof CTHttpError);

		User confirmed = (User) run(new SMSConfirmOperation(userId, code, "Secret12", 2, false, null));
		assertEquals(email, confirmed.getEmail());
		// Logging out ends the session the confirmation opened, so the sign-in below is what logs
		// the user in again.
		UserManager.getInstance().logout();

		User user = (User) run(new SigninOperation(email, "Secret12", 3, false, null));
		assertEquals(email, user.getEmail());
		assertTrue(UserManager.getInstance().isUserLoggedIn());

		// A wrong password comes back as a 401 result, not as a thrown exception.
		Object refused = run(new SigninOperation(email, "Wrong123", 3, false, null));
		assertEquals(401, ((CTHttpError) refused).getStatusCode());
	}
}
