/*
 * Builds bookings directly with the model's constructor and checks two derived values: the status
 * enum chosen from a status code, and the waiting time in minutes. For code 11, the booking date
 * and the on-site and on-board times decide the state. The booking helper varies only the status,
 * booking date, driver wait and confirmation time; all other arguments are fixed. The enum's
 * string forms are checked as the labels the screens show.
 */
package com.selrolin.android.model;

import com.selrolin.android.controller.backend.CommonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.selrolin.android.model.BookingResult.BookingStatus.ARRIVED;
import static com.selrolin.android.model.BookingResult.BookingStatus.CANCELED;
import static com.selrolin.android.model.BookingResult.BookingStatus.CONFIRMED_LATER;
import static com.selrolin.android.model.BookingResult.BookingStatus.CONFIRMED_NOW;
import static com.selrolin.android.model.BookingResult.BookingStatus.PERSON_ON_BOARD;
import static com.selrolin.android.model.BookingResult.BookingStatus.RIDE_ENDED;
import static com.selrolin.android.model.BookingResult.BookingStatus.SUPPRESSED;
import static com.selrolin.android.model.BookingResult.BookingStatus.UNCONFIRMED;
import static com.selrolin.android.model.BookingResult.BookingStatus.UNKNOWN;
import static org.junit.Assert.assertEquals;

/** The server's status codes as the list, details and tracking screens read them. */
@RunWith(RobolectricTestRunner.class)
public class BookingResultTest {

	/**
	 * One day ahead, far enough to count as a later booking.
	 */
	private static final Date LATER = new Date(System.currentTimeMillis() + 86_400_000L);

	@Test
	public void statusCodes() {
		// Codes and expected states pair by index. Codes the mapping does not know, the empty one
		// included, fall to UNKNOWN.
		String[] codes = {"01", "X2", "02", "12", "Z1", "Z2", "A2", "31", "81", "89", "80", "90", "SU", ""};
		BookingResult.BookingStatus[] states = {UNCONFIRMED, UNCONFIRMED, CONFIRMED_LATER, CONFIRMED_LATER, RIDE_ENDED, RIDE_ENDED,
				CANCELED, CANCELED, CANCELED, CANCELED, UNKNOWN, UNKNOWN, SUPPRESSED, UNKNOWN};
		for (int i = 0; i < codes.length; i++) {
			// The code is the failure message, naming the entry that does not match.
			assertEquals(codes[i], states[i], booking(codes[i], null, -1, null).getBookingStatus());
		}

		// "11": the booking's date and the taxi's on-site and on-board times tell the states apart
		assertEquals(CONFIRMED_LATER, booking("11", LATER, -1, null).getBookingStatus());
		// Without a booking date, an 11 booking is immediate, and setting each timestamp moves it
		// one state on.
		BookingResult now = booking("11", null, -1, null);
		assertEquals(CONFIRMED_NOW, now.getBookingStatus());
		now.setOnSiteTime(new Date());
		assertEquals(ARRIVED, now.getBookingStatus());
		now.setOnBoardTime(new Date());
		assertEquals(PERSON_ON_BOARD, now.getBookingStatus());

		// UNCONFIRMED prints as an empty string, which is why the expected text ends in a space
		// with nothing after it.
		assertEquals("Confirmée Arrivée Client à bord Terminée Annulée Supprimée ", CONFIRMED_NOW + " " + ARRIVED + " "
				+ PERSON_ON_BOARD + " " + RIDE_ENDED + " " + CANCELED + " " + SUPPRESSED + " " + UNCONFIRMED);
	}

	@Test
	public void waitingTime() {
		// The wait is the driver's 12 minutes counted from the confirmation: confirmed 5 minutes
		// ago leaves 12 − 5 = 7.
		assertEquals(7, booking("11", null, 12, minutesFromNow(-5)).getWaitingTimeInMinutes());
		// Confirmed 15 minutes ago gives 12 − 15 = −3, and the negative value is returned as is.
		assertEquals(-3, booking("11", null, 12, minutesFromNow(-15)).getWaitingTimeInMinutes()); // late: "in a few moments"
		// The driver's arrival time is passed as text in the parser's booking date format, 9
		// minutes from now.
		BookingResult announced = new BookingResult(1, new Date(), null, minutesFromNow(-5), 1, 1, "9", 12, "PL", "DE LA GARE", "LAUSANNE", 1003,
				"11", "", "", "", "", "", null, CommonParser.BOOKING_SDF.format(minutesFromNow(9)), "", "", null, "", "", "", "", null);
		assertEquals(9, announced.getWaitingTimeInMinutes()); // the driver's arrival time comes first
		// Without a confirmation time there is nothing to count from, and −1 comes back.
		assertEquals(-1, booking("11", null, 12, null).getWaitingTimeInMinutes());
	}

	private static Date minutesFromNow(int minutes) {
		// The long factor keeps the millisecond product out of int overflow.
		return new Date(System.currentTimeMillis() + minutes * 60_000L);
	}

	private static BookingResult booking(String status, Date bookingDate, int waitingForDriver, Date confirmed) {
		return new BookingResult(1, new Date(), bookingDate, confirmed, 1, 1, "9", waitingForDriver, "PL", "DE LA GARE", "LAUSANNE", 1003,
				status, "", "", "", "", "", null, "", "", "", null, "", "", "", "", null);
	}
}
