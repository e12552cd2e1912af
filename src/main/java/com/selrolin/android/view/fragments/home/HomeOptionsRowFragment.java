/*
 * Home-screen row that summarises the options chosen in the booking request. It shows the payment
 * label, a count of options, or nothing. Clicks go to the observer's options handler.
 */
package com.selrolin.android.view.fragments.home;

import com.selrolin.android.R;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.Specific;
import com.selrolin.android.view.fragments.HomeFragment;

public class HomeOptionsRowFragment extends HomeRowFragment
{

	@Override
	 void onRowClicked()
	{
		HomeFragment.HomeObserver homeObserver = getHomeObserver();
		if(homeObserver!=null)
		{
			homeObserver.onOptionsRowPressed();
		}		
	}

	@Override
	 String getDefaultTitle()
	{
		return getResources().getString(R.string.home_options_title);
	}

	@Override
	 String getDefaultDescription()
	{
		return getResources().getString(R.string.home_optional);
	}

    @Override
	String generateCurrentValue(BookingRequest bookingRequest)
	{
        // Null or empty specifics give an empty value, matching the empty default.
        if(bookingRequest.getRequestSpecifics()!=null
                && bookingRequest.getRequestSpecifics().size()!=0 )
        {
            Specific paymentSpecific = bookingRequest.getPaymentSpecific();
            // When exactly one specific exists and the request has a payment specific, that
            // payment label is shown instead of a count.
            if(bookingRequest.getRequestSpecifics().size()==1
                    && paymentSpecific != null)
            {
                return paymentSpecific.getLabel();
            }
            else
            {
                int size = 0;
                if(bookingRequest.getRequestSpecifics()!=null)
                {
                    // A comment stored among the options is not counted. For example, 3 specifics
                    // with a comment give "2" with the plural label, while a count of 0 or 1 uses
                    // the singular label.
                    size = bookingRequest.getRequestSpecifics().size()
                            - (bookingRequest.hasCommentInOptions()?1:0);
                }
                return size + " " + getString(size<=1?R.string.home_option:R.string.home_options);
            }
        }
        return "";
	}

    @Override
    String generateCurrentValue2(BookingRequest bookingRequest)
    {
        return null;
    }

    @Override
    String getDefaultCurrentValue()
    {
        return "";
    }
}
