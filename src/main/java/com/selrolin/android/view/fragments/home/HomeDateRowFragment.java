/*
 * Home-screen row for the booking date. It shows the default "now" value until a request date is
 * set. It then shows either the today label followed by the time, or the full day, month and time.
 * Clicks are forwarded to the home observer's date handler.
 */
package com.selrolin.android.view.fragments.home;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.selrolin.android.R;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.view.fragments.HomeFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.cysalix.android.common.helper.Utilities;

public class HomeDateRowFragment extends HomeRowFragment
{
    /**
     * Created in onCreate, so generateCurrentValue relies on the fragment having been created
     * before it is called.
     */
    SimpleDateFormat laterDateFormat;
    SimpleDateFormat laterTimeOnlyFormat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The pattern gives day, month, "à", then hours and minutes; for example 5 March at 14:30
        // becomes "05.03. à 14:30".
        laterDateFormat = new SimpleDateFormat("dd.MM. \u00e0 HH:mm");
        laterTimeOnlyFormat = new SimpleDateFormat("HH:mm");
    }

    @Override
	 void onRowClicked()
	{
		HomeFragment.HomeObserver homeObserver = getHomeObserver();
		if(homeObserver!=null)
		{
			homeObserver.onDateRowPressed();			
		}
	}

	@Override
	 String getDefaultTitle()
	{
		return getResources().getString(R.string.home_date);
	}

	@Override
	 String getDefaultDescription()
	{
		return getResources().getString(R.string.home_choose_date);
	}

	@Override
	 String getDefaultCurrentValue()
	{
        return getString(R.string.home_now);
	}

    @Override
    String generateCurrentValue(BookingRequest bookingRequest)
    {
        Date laterDate = bookingRequest.getRequestDate();

        // Without a request date the row falls back to its default value.
        if(laterDate==null)
        {
            return getDefaultCurrentValue();
        }
        else if(Utilities.isToday(laterDate))
        {
            return getString(R.string.home_today)+" "+ laterTimeOnlyFormat.format(laterDate);
        }
        else
        {
            return laterDateFormat.format(laterDate);
        }
    }

    @Override
    String generateCurrentValue2(BookingRequest bookingRequest)
    {
        // Returning null makes the base class hide the second value line.
        return null;
    }


}
