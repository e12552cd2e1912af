package com.selrolin.android.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The passengers option is left out of a later booking (BookingRequest.setPickedDate). */
@RunWith(RobolectricTestRunner.class)
public class BookingRequestTest {

	private final Specific cash = new Specific(1, "Espèces", "spe1");
	private final Specific passengers = new Specific(30, "1 à 4", "spe3");

	@Test
	public void passengersAreLeftOutOfALaterBookingAndComeBackOnceForNow() {
		BookingRequest request = new BookingRequest();
		request.addSpecific(cash);
		request.addSpecific(passengers);
		// A picked date drops the passengers option (30) and keeps cash.
		request.setPickedDate(new Date()); // DateFragment: a later date
		assertEquals(Arrays.asList(cash), request.getRequestSpecifics());
		// A null date brings the passengers back only once; a second call adds no duplicate.
		request.setPickedDate(null); // "Commander", pressed twice after coming back from the summary
		request.setPickedDate(null);
		assertEquals(Arrays.asList(cash, passengers), request.getRequestSpecifics());
	}
}
