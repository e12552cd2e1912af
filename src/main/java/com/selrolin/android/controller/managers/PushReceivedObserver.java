/*
 * Push status callbacks; each returns whether it handled the event, which NotificationManager
 * passes back to its caller.
 */
package com.selrolin.android.controller.managers;

public interface PushReceivedObserver {

	public boolean onBookingAccepted(long bookingId);
	public boolean onBookingRejected(long bookingId);
	public boolean onBookingTaxiArrived(long bookingId);
	public boolean onBookingTaxiLate(long bookingId);
	
}
