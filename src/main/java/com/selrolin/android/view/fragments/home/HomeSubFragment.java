package com.selrolin.android.view.fragments.home;

import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.view.fragments.HomeFragment;

/**
 * Common methods of the fragments shown on the home screen.
 */
public interface HomeSubFragment {

	/**
	 * Lets the fragment update its views from the booking request
	 * (which can be null).
	 * @param bookingRequest the booking request filled by the other fragments.
	 */
	public void onFragmentOpened(BookingRequest bookingRequest);

    /**
     * Handles a press on the validate action for this fragment.
     *
     * @return whether or not the click event has been handled
     */
    public boolean validatePressed(BookingRequest bookingRequest);

    public void setHomeObserver(HomeFragment.HomeObserver observer);

    public HomeFragment.HomeObserver getHomeObserver();
}
