/*
 * Loads the server's options, then reads the option list once logged out and once as a subscriber
 * with deferred payment, comparing the ids of every list's drop-down values. As the subscriber,
 * one extra value appears in the first list and one in the second. The other lists are the same in
 * both cases, and the last one stays empty.
 */
package com.selrolin.android.controller.managers;

import com.selrolin.android.TestServer;
import com.selrolin.android.controller.backend.CommonParser;
import com.selrolin.android.controller.backend.OptionsOperation;
import com.selrolin.android.model.Option;
import com.selrolin.android.model.Specific;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.selrolin.android.TestServer.run;
import static org.junit.Assert.assertEquals;

/** The options offered depend on the account: deferred invoicing and the high-end vehicle are kept for those who may use them. */
@RunWith(RobolectricTestRunner.class)
public class OptionsManagerTest {

	@BeforeClass
	public static void startServer() {
		TestServer.get();
	}

	@Test
	public void theOptionsAreFilteredForTheAccount() throws Exception {
		run(new OptionsOperation(1, false, null));
		UserManager.getInstance().logout();
		// Logging out first removes any user from earlier tests, whose profile would change the
		// filtering.
		assertEquals("[[1, 2], [20, 21, 22], [30, 31], [40, 41], [50, 51], []]", ids(OptionsManager.getInstance().getOptionList(new Date(), true)));

		// A profile holding only deferredPayment is enough to bring in the extra values.
		UserManager.getInstance().setUser(CommonParser.getSubscriberParsedUser(new JSONObject(
				"{subscriber: {usr_id: 7, service_code: 'S7', stats: {}, profile: {deferredPayment: 1}}}")));
		assertEquals("[[1, 2, 91], [20, 21, 22, 85], [30, 31], [40, 41], [50, 51], []]", ids(OptionsManager.getInstance().getOptionList(new Date(), true)));
		// Logs out again so the subscriber is not seen by later tests.
		UserManager.getInstance().logout();
	}

	/**
	 * Turns each option into the list of its values' ids and prints the nested list, e.g. [[1, 2],
	 * [20, 21, 22]]. One string comparison then checks both order and contents.
	 */
	private static String ids(List<Option> options) {
		List<List<Long>> ids = new ArrayList<>();
		for (Option option : options) {
			List<Long> values = new ArrayList<>();
			for (Specific specific : option.getDropDownValues()) {
				values.add(specific.getId());
			}
			ids.add(values);
		}
		return ids.toString();
	}
}
