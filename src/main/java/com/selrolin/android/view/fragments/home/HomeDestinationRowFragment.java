/*
 * Home-screen row for the destination. When a destination exists, it shows the destination's own
 * label if that label is non-null and non-empty, otherwise the label meant for the location
 * screen. With no destination it shows the current-location text. Clicks go to the observer's
 * destination handler.
 */
package com.selrolin.android.view.fragments.home;

import com.selrolin.android.R;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.view.fragments.HomeFragment;

public class HomeDestinationRowFragment extends HomeRowFragment
{

	@Override
	 void onRowClicked()
	{		
		HomeFragment.HomeObserver homeObserver = getHomeObserver();
		if(homeObserver!=null)
		{
			homeObserver.onDestinationRowPressed();			
		}
	}

    @Override
    String getDefaultTitle()
    {
        return getResources().getString(R.string.home_destination);
    }

    @Override
    String getDefaultDescription()
    {
        return getResources().getString(R.string.home_choose_destination);
    }

    @Override
    String getDefaultCurrentValue()
    {
        return getResources().getString(R.string.home_current_loc);
    }

    @Override
	String generateCurrentValue(BookingRequest bookingRequest)
	{		
        // A label that is null or empty falls through to getLabelForLocationScreen, so an unnamed
        // destination still shows text.
        if (bookingRequest.getAddressDestination() != null)
        {
            if (bookingRequest.getAddressDestination().getAddressLabel() != null
                    && !bookingRequest.getAddressDestination().getAddressLabel().isEmpty())
            {
                return bookingRequest.getAddressDestination().getAddressLabel();
            } else
            {
                return bookingRequest.getAddressDestination().getLabelForLocationScreen();
            }
        } else
        {
            return getDefaultCurrentValue();
        }
	}

    @Override
    String generateCurrentValue2(BookingRequest bookingRequest)
    {
        // Returning null keeps the second value line hidden.
        return null;
    }
}
