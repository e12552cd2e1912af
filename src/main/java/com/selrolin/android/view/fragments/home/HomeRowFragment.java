/*
 * Base for the numbered rows of the home screen. onCreateView inflates a shared row layout, fills
 * it with the subclass's default title, description and value, applies the stored number, and
 * wires the click handler. Callers then pass the current booking request to updateValues, which
 * asks the subclass for both values and sets the active or inactive look. The observer given
 * through setHomeObserver receives clicks through each subclass's onRowClicked. The click
 * timestamp is static, so its one-second guard spans every row instance.
 */
package com.selrolin.android.view.fragments.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.POI;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.fragments.HomeFragment;

import java.util.Calendar;

import net.cysalix.android.common.helper.Logger;

public abstract class HomeRowFragment extends Fragment
{
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView currentValueTextView;
    private TextView currentValueTextView2;
    private TextView numberTextView;
    private ImageView rightArrow;
    /**
     * Kept so that setNumber can be called before the view exists; onCreateView then applies the
     * stored value.
     */
    private String number;
    /**
     * May be null; each subclass checks it before forwarding a click.
     */
    private HomeFragment.HomeObserver homeObserver;
    private View homeRowView;
    View view;
    /**
     * Shared by all rows, so a click on one row also blocks clicks on any other row within the
     * next second. A value of 0 means no click has been accepted yet.
     */
    public static long lastValiderTimeInMillis = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = LayoutInflater.from(this.getActivity())
                .inflate(R.layout.home_row, container, false);

        numberTextView = view.findViewById(R.id.homeRowNumber);
        titleTextView = view.findViewById(R.id.homeRowTitle);
        descriptionTextView = view.findViewById(R.id.homeRowDescription);
        currentValueTextView = view.findViewById(R.id.homeRowRightText);
        currentValueTextView2 = view.findViewById(R.id.homeRowRightText2);
        rightArrow = view.findViewById(R.id.homeRowRightArrow);
        homeRowView = view.findViewById(R.id.homeRow);

        setTitle(getDefaultTitle());
        setDescription(getDefaultDescription());
        setCurrentValueTextView(getDefaultCurrentValue());
        setNumber(number);
        handleButtonsEvents();
        applyFonts();
        return view;
    }

    abstract String getDefaultTitle();

    abstract String getDefaultDescription();

    abstract String getDefaultCurrentValue();

    abstract String generateCurrentValue(BookingRequest bookingRequest);

    abstract String generateCurrentValue2(BookingRequest bookingRequest);

    abstract void onRowClicked();

    public void updateValues(BookingRequest bookingRequest)
    {
        // Returns early while the fragment is not added, so the views and resources used below are
        // not touched in that state.
        if (!isAdded())
            return;
        setCurrentValueTextView(generateCurrentValue(bookingRequest));
        setCurrentValueTextView2(generateCurrentValue2(bookingRequest));
        Address address = bookingRequest.getAddress();
        // The row is active when a pickup address exists and is either not a POI or the user is a
        // subscriber. For example, a POI pickup for a non-subscriber shows the row greyed.
        setActive(address != null && ((!(address instanceof POI)
                || UserManager.getInstance().isUserSubscriber())));
        applyFonts();
    }

    private void handleButtonsEvents()
    {
        // Ignore clicks that follow the previous one within a second
        final HomeRowFragment fragment = this;
        homeRowView.setOnClickListener(v ->
        {
            if (lastValiderTimeInMillis > 0) {
                Calendar cal = Calendar.getInstance();
                // Integer division truncates, so any gap under 1000 ms gives 0 and the click is
                // dropped. For example, a gap of 999 ms is ignored and one of 1000 ms is accepted.
                long secondsdiff = (cal.getTimeInMillis() - lastValiderTimeInMillis) / 1000;
                Logger.instance().v("Valider Diff Time", "Time Seconds: " + secondsdiff, false);
                if (secondsdiff < 1)
                    return;
            }
            // The time is recorded only for accepted clicks, so ignored taps do not push the
            // window further out.
            lastValiderTimeInMillis = Calendar.getInstance().getTimeInMillis();
            fragment.onRowClicked();
        });
    }

    private void applyFonts()
    {
        UiEngine.applyCustomFont(titleTextView, UiEngine.Fonts.HELVETICANEUELTPRO_TH_CN);

        UiEngine.applyCustomFont(descriptionTextView, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);

        UiEngine.applyCustomFont(currentValueTextView, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

        UiEngine.applyCustomFont(currentValueTextView2, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

    }

    public void setTitle(String title)
    {
        titleTextView.setText(title);
    }

    public void setDescription(String description)
    {
        descriptionTextView.setText(description);
    }

    public void setCurrentValueTextView(String currentValue)
    {
        currentValueTextView.setText(currentValue);
    }

    public void setCurrentValueTextView2(String currentValue)
    {
        // Null or empty text hides the second line with GONE, so it takes no space in the row.
        if (currentValue != null && !currentValue.isEmpty()) {
            currentValueTextView2.setText(currentValue);
            currentValueTextView2.setVisibility(View.VISIBLE);
        } else {
            currentValueTextView2.setText("");
            currentValueTextView2.setVisibility(View.GONE);
        }
    }

    public void setNumber(String numero)
    {
        this.number = numero;
        // Before onCreateView the text view is null. The value is still kept in the field and
        // shown once the view is built.
        if (numberTextView != null)
        {
            numberTextView.setText(number);
        }
    }

    public void setActive(boolean active)
    {
        if (active)
        {
            rightArrow.setImageResource(R.drawable.home_white_arrow);
            currentValueTextView.setTextColor(getResources().getColor(R.color.white));
            currentValueTextView2.setTextColor(getResources().getColor(R.color.white));
            // While the row is active and a second value is showing, the description is cleared;
            // the inactive branch restores the default description.
            if (currentValueTextView2.getText().length() > 0) {
                descriptionTextView.setText("");
            }
        }
        else
        {
            rightArrow.setImageResource(R.drawable.home_grey_arrow);
            currentValueTextView.setTextColor(getResources().getColor(R.color.home_inactive_gray));
            currentValueTextView2.setTextColor(getResources().getColor(R.color.home_inactive_gray));
            // Puts back a description that an earlier active state with a second value may have
            // cleared.
            setDescription(getDefaultDescription());
        }

    }

    public void setHomeObserver(HomeFragment.HomeObserver homeObserver)
    {
        this.homeObserver = homeObserver;
    }

    public HomeFragment.HomeObserver getHomeObserver()
    {
        return homeObserver;
    }
}
