/*
 * Checks, under Robolectric, which JSON statusCode values BaseOperation.ensureRequestSucceeded
 * accepts and how the others surface, as a CTHttpError or as a NumberFormatException.
 */
package net.cysalix.android.common.controller.backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** ensureRequestSucceeded: how a JSON body's statusCode becomes an error the screens read. */
@RunWith(RobolectricTestRunner.class)
public class BaseOperationTest {

	@Test
	public void jsonStatusCodes() throws Exception {
		// A missing code, an empty string, and 2xx codes given as an int, a numeric string or a
		// double all pass without throwing.
		for (String ok : new String[] { "{}", "{\"statusCode\":\"\"}", "{\"statusCode\":200}", "{\"statusCode\":\"201\"}", "{\"statusCode\":202.0}" }) {
			BaseOperation.ensureRequestSucceeded(new JSONObject(ok));
		}

		CTHttpError refused = assertThrows(CTHttpError.class, () -> BaseOperation.ensureRequestSucceeded(
				new JSONObject("{\"statusCode\":400.1,\"statusMessage\":\"Un compte existe déjà\"}")));
		// A fractional code keeps its full value in getStatusCodeDouble, while getStatusCode still
		// gives 400.
		assertEquals(400.1, refused.getStatusCodeDouble(), 0);
		assertEquals(400, refused.getStatusCode());
		// Here the server's statusMessage is passed through unchanged.
		assertEquals("Un compte existe déjà", refused.getErrorMsg());

		CTHttpError credentials = assertThrows(CTHttpError.class, () -> BaseOperation.ensureRequestSucceeded(
				new JSONObject("{\"statusCode\":\"401\",\"statusMessage\":\"Bad Username or Password\"}")));
		assertEquals(401, credentials.getStatusCode());
		// For 401 the server's English message is replaced by a fixed French text.
		assertEquals("Identifiant ou mot de passe incorrect", credentials.getErrorMsg());

		// A non-numeric statusCode does not become a CTHttpError: the parse failure itself
		// propagates.
		assertThrows(NumberFormatException.class, () -> BaseOperation.ensureRequestSucceeded(new JSONObject("{\"statusCode\":\"OK\"}")));
	}
}
