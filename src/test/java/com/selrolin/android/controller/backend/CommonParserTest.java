/*
 * Feeds hand-written JSON to the parsing methods of a bookings-list operation and a
 * points-of-interest operation, then checks the objects they return. Every booking comes from one
 * format template, so each case changes only the status, date, id and specifics it cares about.
 * The single-quoted JSON is accepted by org.json's lenient reader. Each parse builds a fresh
 * operation with the same constructor arguments and calls only its parsing method.
 */
package com.selrolin.android.controller.backend;

import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.POI;

import net.cysalix.android.common.controller.backend.CTHttpError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The server's lists as the operations read them: bookings with CommonParser, points of interest. */
@RunWith(RobolectricTestRunner.class)
public class CommonParserTest {

	/**
	 * The four %s fill status, bookingDatetime, bookingAxygestId and specificIds in that order.
	 * bookingAxygestId is left unquoted so the caller can pass either a bare number or a nested
	 * object.
	 */
	private static final String BOOKING = "{'userId':7,'number':'9','status':'%s','callDatetime':'2024-05-01 14:03:00',"
			+ "'bookingDatetime':'%s','bookingAxygestId':%s,'specificIds':'%s'}";

	@Test
	public void bookingsList() throws Exception {
		// The bookings arrive as an object keyed by arbitrary names, and the assertions index them
		// as x first, then y. The second id is wrapped as {'k':'1002'} and still reads as 1002.
		List<BookingResult> list = parse("{'bookings':{'x':" + booking("01", "", "1001", "1, 20") + ",'y':"
				+ booking("01", "2024-05-02 08:30:00", "{'k':'1002'}", "") + "}}");
		assertEquals(2, list.size());
		assertEquals(1001, list.get(0).getBookingAxygestId());
		// The text '1, 20' is split on the comma and trimmed into the Long list [1, 20]. The
		// second booking's empty text gives null, not an empty list.
		assertEquals(Arrays.asList(1L, 20L), list.get(0).getSpecificIdsList());
		assertEquals(BookingResult.BookingStatus.UNCONFIRMED, list.get(0).getBookingStatus());
		assertEquals(1002, list.get(1).getBookingAxygestId());
		assertNull(list.get(1).getSpecificIdsList());
		assertEquals("11", list.get(1).getStatus()); // a pending booking for later counts as confirmed
		assertEquals(BookingResult.BookingStatus.CONFIRMED_LATER, list.get(1).getBookingStatus());

		assertTrue(parse("{'bookings':[" + booking("01", "", "1", "") + "]}").isEmpty()); // an array is not read
		// A body without a bookings key gives an empty list rather than an error.
		assertTrue(parse("{}").isEmpty());
	}

	@Test
	public void errors() throws Exception {
		try {
			// A body carrying statusCode is thrown as a CTHttpError with that code, even without
			// any bookings.
			parse("{'statusCode':401,'statusMessage':'Unauthorized'}");
			fail();
		} catch (CTHttpError e) {
			assertEquals(401, e.getStatusCode());
		}
		try {
			// A booking date in day/month/year form does not fit the yyyy-MM-dd HH:mm:ss form of
			// the other dates. The whole parse fails with ParseException instead of skipping that
			// booking.
			parse("{'bookings':{'x':" + booking("01", "02/05/2024", "1", "") + "}}");
			fail();
		} catch (ParseException expected) {
		}
	}

	@Test
	public void pointsOfInterestWithOrWithoutAStreetNumber() throws Exception {
		// The first point has no streetNumber, and the second has no category or city; both still
		// parse.
		List<POI> pois = new POIsOperation(1, false, null).getParsedPOIs(new JSONObject("{'pois':["
				+ "{'id':3,'category':'Gare','label':'Gare CFF','city':'Lausanne','street':'Place de la Gare','zipcode':1003},"
				+ "{'id':4,'label':'Mus\u00e9e','streetNumber':12,'street':'Rue du Lac','zipcode':1005}]}"));
		assertEquals(2, pois.size());
		// A missing streetNumber reads as an empty string, and the number 12 comes back as the
		// text "12".
		assertEquals("", pois.get(0).getNumber());
		assertEquals("12", pois.get(1).getNumber());
	}

	private static String booking(String status, String date, String axygestId, String specifics) {
		return String.format(BOOKING, status, date, axygestId, specifics);
	}

	private static List<BookingResult> parse(String json) throws Exception {
		return new BookingsListOperation(1, false, null).getBookingResults(new JSONObject(json));
	}
}
