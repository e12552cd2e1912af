/*
 * Shows a sentence describing the state of a current booking and passes the same booking to an
 * embedded demand-form fragment. A booking can be given through newInstance; it is drawn once the
 * view exists. While the fragment is resumed, it listens for broadcasts from
 * BookingDetailLooperService and also pulls that service's latest result. Both paths go through
 * onBookingDetailsUpdated and then fillUI. The receiver is registered in onResume and removed in
 * onPause, so those two calls stay paired. The inflated view is cached and reused across
 * onCreateView calls.
 */
package com.selrolin.android.view.fragments.currentBookingDetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selrolin.android.BookingDetailLooperService;
import com.selrolin.android.R;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.view.fragments.DemandFormFragment;
import com.selrolin.android.view.fragments.TrackedFragment;

/**
 * Fragment containing information about what is happening with the demand (taxi at x minutes, etc).
 */
public class CurrentBookingDetailsTextFragment extends TrackedFragment
{
	/**
	 * Found in onCreateView. fillUI writes the HTML-formatted status sentence into it, so fillUI
	 * depends on the view having been inflated first.
	 */
	private TextView                       textViewYourDemandFormComment;
	/**
	 * Found through the fragment manager rather than inside the inflated view. fillUI hands it the
	 * full booking on every update.
	 */
	private DemandFormFragment       fragmentYourDemandForm;
	private static final String  BUNDLE_KEY_BOOKING_ID = "bookingKeyBundle";

    /**
     * The latest booking shown. newInstance sets it, and each non-null update replaces it, so a
     * rebuilt view redraws the most recent state.
     */
    private BookingResult bookingResult;

    /**
     * Kept after the first inflation so that later onCreateView calls return the same view instead
     * of inflating a new one.
     */
    private View view;
    
    /**
     * Broadcast extras carry either an "error" string with a float "errorCode", or a serializable
     * "BookingDetails". When an error string is present it takes priority and the booking extra is
     * not read.
     */
    BroadcastReceiver responseReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			Bundle bundle = intent.getExtras();
			if (bundle.getString("error") != null)
			{
				onError(bundle.getFloat("errorCode"), bundle.getString("error"));
			} 
			else
			{
				BookingResult bookingDetails = (BookingResult)bundle.getSerializable("BookingDetails");
				onBookingDetailsUpdated(bookingDetails);
			} 
		}
	};
	
	/**
	 * Return an instance of this fragment for the given booking.
	 * @param bookingResult the booking to display
	 * @return the new fragment
	 */
	public static CurrentBookingDetailsTextFragment newInstance(BookingResult bookingResult)
	{
		CurrentBookingDetailsTextFragment fragment = new CurrentBookingDetailsTextFragment();

		// The booking is stored only in the instance field and not in the arguments bundle, so it
		// is not part of what the arguments carry.
		fragment.bookingResult = bookingResult;

		Bundle arguments = new Bundle();
		arguments.putLong(BUNDLE_KEY_BOOKING_ID, 0x10100D0);
		fragment.setArguments(arguments);
		return fragment;
	}

    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter(BookingDetailLooperService.INTENT_FILTER);

        // The receiver is registered as not exported, so broadcasts from other apps are not
        // delivered to it.
        ContextCompat.registerReceiver(this.getActivity(), this.responseReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Catches up on a result produced while the fragment was paused, since broadcasts sent
        // then were not received. A null service or a null result leaves the screen as it was.
        if (BookingDetailLooperService.service != null && BookingDetailLooperService.service.getCurrentResult() != null)
        {
            onBookingDetailsUpdated(BookingDetailLooperService.service.getCurrentResult());
        }
    }

    @Override
	public void onPause()
	{
        // Unregistering here mirrors the registration in onResume; without it the receiver would
        // stay registered with the activity after the pause.
        this.getActivity().unregisterReceiver(this.responseReceiver);
		super.onPause();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // A cached view is detached from a different former parent before it is returned, because
        // a view can have only one parent and the new container must be able to add it.
        if (view != null)
        {
            ViewParent parent = view.getParent();
            if (parent != null && parent != container)
            {
                ((ViewGroup) parent).removeView(view);
            }
            return view;
        }
        this.view = LayoutInflater.from(getActivity()).inflate(R.layout.demand_details_now_confirmed, container, false);
        textViewYourDemandFormComment = view.findViewById(R.id.textViewYourDemandFormComment);
        fragmentYourDemandForm = (DemandFormFragment) getFragmentManager().findFragmentById(R.id.fragmentYourDemandForm);

        if (bookingResult != null)
        {
            fillUI(bookingResult);
        }
		return view;
	}

    /////////////////////////////////////////////////////////////////////////
    /// UI
    /////////////////////////////////////////////////////////////////////////

    /**
     * Updates the UI with the received Demand details.
     */
    private void fillUI(BookingResult result)
    {
        // Builds the address as "number, type street zip city", adding the number and comma only
        // when hasNumber() is true. For example, number 12, type "Av", street "Main", zip 1000 and
        // city "Town" give "12, Av Main 1000 Town".
        String comment = null;
        String number = result.getNumber();
        String address = "";
        if (result.hasNumber())
        {
            address += number + ", ";
        }
        address += result.getTypeStreetToScreen();
        address += " ";
        address += result.getStreet();
        address += " ";
        address += result.getZipCode();
        address += " ";
        address += result.getCity();

        //Comment
        String waitingMinutes = result.getWaitingTimeInMinutes() + "";
        // Cases are checked in order. ARRIVED wins whatever the waiting time. Otherwise a positive
        // wait shows the minutes, so 7 puts "7" in the text. A wait of zero or less that is
        // determined shows the few-moments text, and what remains uses the undetermined text. Each
        // format gets the dimension as an int before the address.
        if (BookingResult.BookingStatus.ARRIVED.equals(result.getBookingStatus()))
        {
            comment = String.format(getString(R.string.demand_now_desc_arrived),
                    (int) getResources().getDimension(R.dimen.your_demand_form_day_text_size), address);
        }
        else if (result.getWaitingTimeInMinutes() > 0)
        {
            comment = String.format(getString(R.string.demand_now_desc),
                    (int) getResources().getDimension(R.dimen.your_demand_form_day_text_size), address, waitingMinutes);
        }
        else if (result.getWaitingTimeInMinutes() <= 0
                && !result.isWaitingTimeUndetermined())
        {
            comment = String.format(getString(R.string.demand_now_few_moments),
                    (int) getResources().getDimension(R.dimen.your_demand_form_day_text_size), address);
        }
        else
        {
            comment = String.format(getString(R.string.demand_now_desc_undetermined),
                    (int) getResources().getDimension(R.dimen.your_demand_form_day_text_size), address);
        } 

        // The formatted text is interpreted as HTML, so the string resources can carry markup.
        this.textViewYourDemandFormComment.setText(Html.fromHtml(comment));
        fragmentYourDemandForm.setBookingInfo(result);
    }

	/**
	 * Updates the UI with the Demand's details, either when the service broadcasts
	 * new details or when the fragment is resumed.
	 * @param bookingDetails the demand that should be used to update the UI; ignored if null.
	 */
	private void onBookingDetailsUpdated(BookingResult bookingDetails)
	{
        // Null updates are ignored, leaving the last booking on screen.
        if (bookingDetails != null)
        {
            this.bookingResult = bookingDetails;
            fillUI(bookingDetails);
        }
	}

	/**
	 * Called when the service reports an error; currently does nothing.
	 * @param errorCode the code related to the current error.
	 * @param error the string describing the error.
	 */
	private void onError(float errorCode, String error)
	{

	}
}
