package com.selrolin.android.controller.managers;

import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.Specific;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the booking state of the app in memory: the draft request of the home screen, the booking
 * delays, the last booking sent, the user's bookings and the bookings deleted from the app.
 * The handle* methods are called by the operations on background threads, the getters on the UI
 * thread, so the state is guarded by this instance's lock.
 */
public class BookingManager {

	private static BookingManager _instance;

	/** Status of a booking deleted from the app (BookingResult.BookingStatus.SUPPRESSED). */
	private static final String STATUS_DELETED = "SU";
	/** Status codes, the same sets BookingResult.getBookingStatus() knows. */
	private static final List<String> PENDING_STATUSES = Arrays.asList("01", "X2");
	private static final List<String> ACCEPTED_STATUSES = Arrays.asList("02", "12", "11");
	private static final List<String> DONE_STATUSES = Arrays.asList("Z1", "Z2");
	/** "SU" (deleted from the app) counts as cancelled too. */
	private static final List<String> CANCELED_STATUSES = Arrays.asList("A2", "31", "81", "82", "83", "84", "85", "86", "87", "88", "89", STATUS_DELETED);

	private BookingRequest bookingRequest;
	private BookingResult bookingResult;
	private ArrayList<BookingResult> myBookingsList;
	/**
	 * Ids are only added here, never removed, so every later list load marks these bookings again.
	 */
	private final Set<Long> deletedAxygestIds = new HashSet<Long>();

	/** Minutes. */
	private int minDelay;
	/** In the unit of getMaxDelayTimeType(). */
	private int maxDelay;
	private boolean dateDelayRequested;

	public static synchronized BookingManager getInstance() {
		if (_instance == null) {
			_instance = new BookingManager();
		}
		return _instance;
	}

	private BookingManager() {
		bookingRequest = new BookingRequest();
	}

	/* *********************************************************************************************
		DRAFT BOOKING REQUEST
	********************************************************************************************* */

	/**
	 * The draft of the home screen; the same instance is returned until getNewBookingRequest().
	 */
	public synchronized BookingRequest getBookingRequest() {
		return bookingRequest;
	}

	/**
	 * Starts a new draft with the default payment at "now". The last booking result is kept.
	 */
	public synchronized BookingRequest getNewBookingRequest() {
		// The previous draft's specifics, chosen payment included, are dropped with it.
		bookingRequest = new BookingRequest();
		recalculateDefaultSpecificity();
		return bookingRequest;
	}

	/**
	 * Sets the default payment when none is chosen (registered card, then deferred, then cash),
	 * and replaces a chosen card or deferred payment that the user can't use at the request's
	 * date.
	 *
	 * @return true when the chosen payment was replaced because it can't be used at that date.
	 */
	public synchronized boolean recalculateDefaultSpecificity() {
		BookingRequest request = bookingRequest;
		Date date = request.getRequestDate();
		Specific payment = request.getPaymentSpecific();

		if (payment == null) {
			Specific defaultPayment = getDefaultPayment(date);
			if (defaultPayment != null) {
				// Works on a copy, so the request's own list, which may be fixed-size or shared,
				// is not changed in place.
				List<Specific> specifics = request.getRequestSpecifics() != null
						? new ArrayList<Specific>(request.getRequestSpecifics()) : new ArrayList<Specific>();
				specifics.add(defaultPayment);
				request.setRequestSpecifics(specifics);
			}
			// Adding a default when none was chosen is not a replacement, so this returns false.
			return false;
		}

		UserManager userManager = UserManager.getInstance();
		// The card check falls back to now when the date is null. The deferred check gets the date
		// as it is, null included.
		boolean unavailable = (payment.getId() == OptionsManager.AKOS_CB_SPE
				&& !userManager.canDoCBBookingAt(date != null ? date : new Date()))
				|| (payment.getId() == OptionsManager.DEFERRED_SPE
				&& !userManager.canDoDeferredBookingAt(date));
		if (!unavailable) {
			return false;
		}

		List<Specific> specifics = new ArrayList<Specific>();
		// Every "spe1" (payment) specific is dropped and null entries are kept, so after the add
		// below only one payment remains.
		for (Specific specific : request.getRequestSpecifics()) {
			if (specific == null || !"spe1".equals(specific.getCategoryKey())) {
				specifics.add(specific);
			}
		}
		// When there is neither a default nor a cash option, the request is left with no payment
		// at all.
		Specific defaultPayment = getDefaultPayment(date);
		if (defaultPayment != null) {
			specifics.add(defaultPayment);
		}
		request.setRequestSpecifics(specifics);
		return true;
	}

	private Specific getDefaultPayment(Date date) {
		OptionsManager optionsManager = OptionsManager.getInstance();
		Specific defaultPayment = optionsManager.getDefaultOptionForBookingAt(date);
		if (defaultPayment == null) {
			defaultPayment = optionsManager.getCashSpecific();
		}
		return defaultPayment;
	}

	/**
	 * Whether the user's restrictions (days, hours) allow the draft's date; null means now.
	 */
	public boolean hasValidDate() {
		return UserManager.getInstance().isBookingDateAllowed(getBookingRequest().getRequestDate());
	}

	/**
	 * A scheduled booking must still be at least the minimum delay from now, less a tolerance of
	 * Consts.BOOKING_NOT_STRICTLY_MINUTES. A booking for now is always allowed.
	 */
	public boolean isMinMinutesAllowed(BookingRequest booking) {
		if (booking == null || booking.getRequestDate() == null) {
			return true;
		}
		Calendar earliest = Calendar.getInstance();
		// For example, a minimum delay of 30 and a tolerance of 5 give now + 25 minutes. A date
		// exactly at that time is allowed.
		earliest.add(Calendar.MINUTE, getMinDelay() - Consts.BOOKING_NOT_STRICTLY_MINUTES);
		return !booking.getRequestDate().before(earliest.getTime());
	}

	/* *********************************************************************************************
		BOOKING DELAYS
	********************************************************************************************* */

	public synchronized void handleSuccessfulDateDelay(int minDelay, int maxDelay) {
		this.minDelay = minDelay;
		this.maxDelay = maxDelay;
		// Only a success sets this, so a failed request is retried.
		this.dateDelayRequested = true;
	}

	/**
	 * True once the delays have been received; a failed request leaves it false so it is retried.
	 */
	public synchronized boolean isDateDelayRequested() {
		return dateDelayRequested;
	}

	/**
	 * Minutes between now and the earliest pickup; 0 until the delays are received.
	 */
	public synchronized int getMinDelay() {
		return minDelay;
	}

	/**
	 * Latest pickup from now, in the unit of getMaxDelayTimeType().
	 */
	public synchronized int getMaxDelay() {
		return maxDelay;
	}

	/**
	 * The server's maxDelay is a number of days.
	 */
	public int getMaxDelayTimeType() {
		// A Calendar field meant for Calendar.add(), not a value.
		return Calendar.DAY_OF_MONTH;
	}

	/* *********************************************************************************************
		BOOKINGS
	********************************************************************************************* */

	public synchronized void handleSuccessfulBooking(BookingResult result) {
		this.bookingResult = result;
	}

	/**
	 * The last booking sent, or null.
	 */
	public synchronized BookingResult getBookingResult() {
		return bookingResult;
	}

	/**
	 * The booking of my bookings list with this local id, or null.
	 */
	public synchronized BookingResult getBookingResult(long id) {
		if (myBookingsList != null) {
			for (BookingResult booking : myBookingsList) {
				// Compares the local id, not the Axygest id.
				if (booking != null && booking.getId() == id) {
					return booking;
				}
			}
		}
		return null;
	}

	/**
	 * Bookings deleted from the app keep showing as deleted while the back office catches up.
	 */
	public synchronized void handleSuccessfulBookingsList(ArrayList<BookingResult> results) {
		if (results != null) {
			for (BookingResult booking : results) {
				// Deleted ids are applied before the list is stored, so a reader never sees a
				// deleted booking with its server status.
				if (booking != null && deletedAxygestIds.contains(booking.getBookingAxygestId())) {
					booking.setStatus(STATUS_DELETED);
				}
			}
		}
		this.myBookingsList = results;
	}

	/**
	 * The internal list (callers sort it in place); null before the first load and after logout.
	 */
	public synchronized ArrayList<BookingResult> getMyBookingsList() {
		return myBookingsList;
	}

	public synchronized void setMyBookingsList(ArrayList<BookingResult> list) {
		this.myBookingsList = list;
	}

	/**
	 * Marks the cached booking with this local id as deleted.
	 */
	public synchronized void handleSuccessfulDeleteBooking(long id) {
		if (myBookingsList != null) {
			for (BookingResult booking : myBookingsList) {
				if (booking != null && booking.getId() == id) {
					booking.setStatus(STATUS_DELETED);
				}
			}
		}
		// The last booking sent may be a different instance from the one in the list, so it is
		// marked as well.
		if (bookingResult != null && bookingResult.getId() == id) {
			bookingResult.setStatus(STATUS_DELETED);
		}
	}

	/**
	 * Remembers a booking deleted on the server, by its Axygest id.
	 */
	public synchronized void addDeletedItem(long bookingAxygestId) {
		// The id is kept even when no list is loaded, so the next loaded list marks it.
		deletedAxygestIds.add(bookingAxygestId);
		if (myBookingsList != null) {
			for (BookingResult booking : myBookingsList) {
				if (booking != null && booking.getBookingAxygestId() == bookingAxygestId) {
					booking.setStatus(STATUS_DELETED);
				}
			}
		}
	}

	/**
	 * Marks this booking as deleted, and the cached booking with the same id or Axygest id.
	 */
	public synchronized void setBookingAsDeleted(BookingResult booking) {
		if (booking == null) {
			return;
		}
		booking.setStatus(STATUS_DELETED);
		if (myBookingsList != null) {
			for (BookingResult cached : myBookingsList) {
				if (cached != null && (cached.getId() == booking.getId()
						|| cached.getBookingAxygestId() == booking.getBookingAxygestId())) {
					cached.setStatus(STATUS_DELETED);
				}
			}
		}
	}

	/* *********************************************************************************************
		STATUS CODES (false for null)
	********************************************************************************************* */

	public boolean isBookingPending(String status) {
		return status != null && PENDING_STATUSES.contains(status);
	}

	public boolean isBookingAccepted(String status) {
		return status != null && ACCEPTED_STATUSES.contains(status);
	}

	public boolean isBookingCanceled(String status) {
		return status != null && CANCELED_STATUSES.contains(status);
	}

	public boolean isBookingDone(String status) {
		return status != null && DONE_STATUSES.contains(status);
	}
}
