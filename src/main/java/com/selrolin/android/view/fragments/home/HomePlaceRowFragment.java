/*
 * Home-screen row for the departure place. Its default description also mentions the destination
 * when the destination setting is ENABLED or REQUIRED. The main value shows the pickup address and
 * the second value shows the destination, so this one row can display both. Clicks go to the
 * observer's depart handler.
 */
package com.selrolin.android.view.fragments.home;

import com.selrolin.android.R;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.DestinationRequired;
import com.selrolin.android.view.fragments.HomeFragment;

public class HomePlaceRowFragment extends HomeRowFragment
{

	@Override
	 void onRowClicked()
	{
		HomeFragment.HomeObserver homeObserver = getHomeObserver();
		if(homeObserver!=null)
		{
			homeObserver.onDepartRowPressed();			
		}		
	}

	@Override
	 String getDefaultTitle()
	{
		return getResources().getString(R.string.home_start);
	}

	@Override
	 String getDefaultDescription()
	{
		if(Consts.DESTINATION==DestinationRequired.ENABLED||Consts.DESTINATION==DestinationRequired.REQUIRED)
			return getString(R.string.home_choose_loc_and_destination);
		else
			return getResources().getString(R.string.home_choose_loc);
	}

    @Override
    String getDefaultCurrentValue()
    {
        return getResources().getString(R.string.home_current_loc);
    }

    @Override
	String generateCurrentValue(BookingRequest bookingRequest)
	{
		Address address = bookingRequest.getAddress();
		// An address counts as chosen when its id is not -1 or it is a Google address; otherwise
		// the current-location text is shown.
		if(address!=null
				&&(address.getAddressId() != -1 || address.isGoogleAddress()))
		{
			return address.getLabelForHomeScreen();
		}
		else
		{
			return getDefaultCurrentValue();
		}		
	}

    @Override
    String generateCurrentValue2(BookingRequest bookingRequest)
    {
        Address address = bookingRequest.getAddressDestination();
        // Only an empty label hides the second line by returning null; a null label still leads to
        // the home-screen label.
        if(address!=null
                && !"".equals(address.getAddressLabel()))
        {
            return address.getLabelForHomeScreen();
        }
        else
        {
            return null;
        }
    }
}
