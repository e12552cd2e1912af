/*
 * Shows a read-only summary of a booking: departure, options, appointment, comment, destination,
 * driver, car, passenger and client reference. onCreateView inflates the layout once and caches
 * it, and bindVariables gathers the labels, values and dividers into arrays that
 * handleUiAppearance and applyFonts walk through, so those two methods need onCreateView to have
 * run first. setBookingInfo applies the stored appearance flag again, keeps the booking, and calls
 * one setter per section; most of them hide their container when the field has no value. Option
 * rows are inflated one per selected Specific into the options container.
 */
package com.selrolin.android.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.CardsManager;
import com.selrolin.android.controller.managers.OptionsManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Card;
import com.selrolin.android.model.Specific;
import com.selrolin.android.view.UiEngine;

import java.util.List;

import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * A fragment that contains the form with the summary of the demand.
 * It is used, among others, when viewing the details of a booking
 */
public class DemandFormFragment extends Fragment
{
	private TextView departureValue;
	private TextView appointmentValue;
	private TextView commentValue;
	private TextView whoValue;
	private TextView clientReferenceValue;
	private TextView driverValue;
	private TextView destinationValue;
	private TextView carValue;
	/**
	 * Views that handleUiAppearance recolours and applyFonts restyles; both walk these arrays, so
	 * they must be filled by bindVariables first.
	 */
	private TextView[] values;
	private TextView[] labels;

	/**
	 * Package-private so DemandFormNowFragment can assign the view it gets back from this class's
	 * onCreateView.
	 */
	View view;
	private ImageView[] dividers;
	/**
	 * The outer options section is made visible when a row is added; rows go into
	 * layoutSummaryOptionsContainer.
	 */
	LinearLayout layoutYourDemandSummaryOptionsContainer;
	LinearLayout layoutSummaryOptionsContainer;

	private View messageContainer;
	private View appointmentContainer;
	private View destinationContainer;
	private View driverContainer;
	private View carContainer;
	private View whoContainer;
	private View clientReferenceContainer;

	/**
	 * Defaults to true, so setBookingInfo applies the "your demand" look even if
	 * handleUiAppearance was never called.
	 */
	boolean isYourDemandFragment = true;
	/**
	 * 0 means no theme colour has been set yet; addOptionsRow only recolours a row when this is
	 * non-zero.
	 */
	int textColorTheme = 0;
	BookingResult bookingResult;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// Return stored view instance if we already inflated it
		if (view != null) {
			// A view can have only one parent, so the cached view is removed from a previous
			// parent before it is returned for the new container.
			ViewParent viewParent = view.getParent();
			if (viewParent != null && viewParent != container) {
				((ViewGroup) viewParent).removeView(view);
			}

			return view;
		}

		// Inflated without attaching, so the layout root is returned and the host adds it.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.demand_form, container, false);

		// Must come before applyFonts, which walks the arrays that bindVariables fills.
		bindVariables();
		applyFonts();

		return view;
	}

	private void bindVariables()
	{
		departureValue = view.findViewById(R.id.textViewYourDemandSummaryFormDepartureValue);
		appointmentValue = view.findViewById(R.id.textViewYourDemandSummaryFormApptsValue);
		commentValue = view.findViewById(R.id.textViewYourDemandSummaryFormCommentsValue);
		whoValue = view.findViewById(R.id.whoValue);
		clientReferenceValue = view.findViewById(R.id.clientReferenceValue);
		driverValue = view.findViewById(R.id.driverValue);
		destinationValue = view.findViewById(R.id.destinationValue);
		carValue = view.findViewById(R.id.carValue);
		values = new TextView[]{ departureValue,
				appointmentValue,
				commentValue,
				whoValue,
				clientReferenceValue,
				driverValue,
				destinationValue };

		TextView textViewYourDemandSummaryFormDeparture = view.findViewById(R.id.textViewYourDemandSummaryFormDeparture);
		TextView textViewYourDemandSummaryFormOptions = view.findViewById(R.id.textViewYourDemandSummaryFormOptions);
		TextView textViewYourDemandSummaryFormAppts = view.findViewById(R.id.textViewYourDemandSummaryFormAppts);
		labels = new TextView[]{
				textViewYourDemandSummaryFormDeparture,
				textViewYourDemandSummaryFormOptions,
				textViewYourDemandSummaryFormAppts,
				(TextView) view.findViewById(R.id.textViewYourDemandSummaryFormComments),
				(TextView) view.findViewById(R.id.destinationLabel),
				(TextView) view.findViewById(R.id.whoLabel),
				(TextView) view.findViewById(R.id.clientLabel),
				(TextView) view.findViewById(R.id.driverLabel),
				textViewYourDemandSummaryFormDeparture,
				textViewYourDemandSummaryFormAppts,
				(TextView) view.findViewById(R.id.carLabel) };

		layoutYourDemandSummaryOptionsContainer = view.findViewById(R.id.layoutYourDemandSummaryOptionsContainer);
		layoutSummaryOptionsContainer = view.findViewById(R.id.layoutSummaryOptionsContainer);

		dividers = new ImageView[]{ (ImageView) view.findViewById(R.id.imageViewHorizontalLine1),
				(ImageView) view.findViewById(R.id.carDivider),
				(ImageView) view.findViewById(R.id.whoDivider),
				(ImageView) view.findViewById(R.id.clientReferenceDivider),
				(ImageView) view.findViewById(R.id.destinationDivider),
				(ImageView) view.findViewById(R.id.driverDivider),
				(ImageView) view.findViewById(R.id.imageViewHorizontalLineAppts),
				(ImageView) view.findViewById(R.id.imageViewHorizontalLine1),
				(ImageView) view.findViewById(R.id.optionsDivider),
				(ImageView) view.findViewById(R.id.commentsDivider)};

		messageContainer = view.findViewById(R.id.layoutCommentsDemandSummary);
		appointmentContainer = view.findViewById(R.id.rendezVous);
		destinationContainer = view.findViewById(R.id.destinationContainer);
		driverContainer = view.findViewById(R.id.driverContainer);
		carContainer = view.findViewById(R.id.carContainer);
		whoContainer = view.findViewById(R.id.whoContainer);
		clientReferenceContainer = view.findViewById(R.id.clientReferenceContainer);
	}

	/**
	 * This method sets some custom values depending on the fragment it is being used
	 * @param isYourDemandFragment if true, the "your demand" colors and dividers are applied to labels, values and dividers.
	 */
	public void handleUiAppearance(boolean isYourDemandFragment)
	{
		this.isYourDemandFragment = isYourDemandFragment;
		if(this.isYourDemandFragment)
		{
			// getResources needs the fragment to be attached; the colour is stored so option rows
			// added later use it too.
			textColorTheme = getResources().getColor(R.color.taxi_legal_reference_title);
			for (TextView textView : labels)
			{
				textView.setTextColor(textColorTheme);
			}

			for (TextView textView : values)
			{
				textView.setTextColor(textColorTheme);
			}

			for (ImageView imageView : dividers)
			{
				imageView.setBackgroundResource(R.drawable.your_demand_horizontal_line);
			}
		}
	}

	public void setBookingInfo(BookingResult bookingResult)
	{
		//Apply custom colors to the UI depending on the Fragment which uses this form
		handleUiAppearance(isYourDemandFragment);

		this.bookingResult = bookingResult;
		// A null booking keeps the text already shown, and fonts are still applied.
		if ( bookingResult != null )
		{
			//set Demand info
			setDeparture( bookingResult );
			setOptions( bookingResult );
			setMessage( bookingResult );
			setAppointment( bookingResult );
			setDestination( bookingResult );
			setDriver( bookingResult );
			setCar( bookingResult );
			setWho( bookingResult );
			setClientReference( bookingResult );
		}

		applyFonts();
	}

	private void setClientReference( BookingResult bookingResult )
	{
		// The container is hidden when Utilities.isNullString reports no dossier; the text is set
		// either way. The who, car, driver, destination and message setters use the same pattern.
		clientReferenceContainer.setVisibility( (Utilities.isNullString(bookingResult.getDossier())) ? View.GONE : View.VISIBLE );
		clientReferenceValue.setText(bookingResult.getDossier());
	}

	private void setWho( BookingResult bookingResult )
	{
		whoContainer.setVisibility( (Utilities.isNullString(bookingResult.getTransportedPersonName())) ? View.GONE : View.VISIBLE );
		whoValue.setText( bookingResult.getTransportedPersonName() );
	}

	private void setCar( BookingResult bookingResult )
	{
		carContainer.setVisibility( (Utilities.isNullString(bookingResult.getCarDescriptor())) ? View.GONE : View.VISIBLE );
		carValue.setText( bookingResult.getCarDescriptor() );
	}

	private void setDriver( BookingResult bookingResult )
	{
		driverContainer.setVisibility( (Utilities.isNullString(bookingResult.getDriverCode())) ? View.GONE : View.VISIBLE );
		driverValue.setText( bookingResult.getDriverCode() );
	}

	private void setDestination( BookingResult bookingResult )
	{
		destinationContainer.setVisibility( (Utilities.isNullString(bookingResult.getDestination())) ? View.GONE : View.VISIBLE );
		destinationValue.setText( bookingResult.getDestination() );
	}

	private void setOptions( BookingResult bookingResult )
	{
		// Old rows are cleared first so that repeated setBookingInfo calls do not pile up
		// duplicate options.
		layoutSummaryOptionsContainer.removeAllViews();
		List<Specific> selectedSpecifics = OptionsManager.getInstance().getSpecificsList( bookingResult.getSpecificIdsList() );
		if ( selectedSpecifics != null )
		{
			for (Specific specific : selectedSpecifics)
			{
				if ( specific != null )
				{
					// For option 94, show the label of the card used by the booking
					if ( specific.getId() == OptionsManager.AKOS_CB_ID )
					{
						Card card = CardsManager.getInstance().getCard( bookingResult.getCardNumber() );
						if ( card != null )
						{
							// Writes the card label onto the Specific returned by OptionsManager;
							// when no card matches, the option's own label is shown.
							specific.setLabel( card.getLabel() );
						}
					}
					addOptionsRow(specific.getLabel());
				}
			}
		}
	}

	private void setDeparture( BookingResult bookingResult )
	{
		String departureText = null;
		if ( !Utilities.isNullString(bookingResult.getPoiDesignation())  )
		{
			// With a POI designation D, zip code Z and city C, this reads "D - Z C".
			departureText = bookingResult.getPoiDesignation() + " - " + bookingResult.getZipCode() + " " + bookingResult.getCity();
		}
		else
		{
			String numberText = bookingResult.getNumber();
			// With number N, street type T, street S, zip Z and city C this gives "N, T S," then a
			// line break and "Z C"; without a number the "N, " prefix is left out.
			departureText = (bookingResult.hasNumber() ? numberText+", " : "") +
							bookingResult.getTypeStreetToScreen()+" "+
							bookingResult.getStreet()+"," + "\n" +
							bookingResult.getZipCode() +" "+
							bookingResult.getCity();
		}
		departureValue.setText(departureText);
	}

	private void setAppointment( BookingResult bookingResult )
	{
		// The section shows only when both the POI designation and the precision are present; the
		// text is set even when it is hidden.
		final boolean showBookingAppointment = (!Utilities.isNullString(bookingResult.getPoiDesignation()) && !Utilities.isNullString(bookingResult.getPrecision()));
		appointmentContainer.setVisibility( ( showBookingAppointment ) ? View.VISIBLE : View.GONE );
		// A subscriber with a booking that is not immediate sees a fixed appointment string
		// instead of the precision.
		if(UserManager.getInstance().isUserSubscriber() && !bookingResult.isMaintenant())
		{
			appointmentValue.setText(getString(R.string.appointment_subscriber_poi));
		}
		else
		{
			appointmentValue.setText( bookingResult.getPrecision() );
		}
	}

	private void setMessage( BookingResult bookingResult )
	{
		messageContainer.setVisibility( ( Utilities.isNullString(bookingResult.getUserMessage()) ) ? View.GONE : View.VISIBLE );
		commentValue.setText(bookingResult.getUserMessage());
	}

	public void addOptionsRow(String optionName)
	{
		Logger.instance().v( "Adding Option", optionName + " Color: " + textColorTheme + " isYourDemandFragment:" + isYourDemandFragment, false );
		layoutYourDemandSummaryOptionsContainer.setVisibility(View.VISIBLE);

		// Default summary
		View newOptionRowContainer = LayoutInflater.from(getActivity()).inflate(R.layout.summary_options_row, null);
		TextView textSummaryOptionsValues = newOptionRowContainer.findViewById(R.id.textViewSummaryOptionsValues);
		textSummaryOptionsValues.setText(optionName);

		if (textColorTheme != 0)
		{
			// Rows match the theme colour only after handleUiAppearance has set one.
			textSummaryOptionsValues.setTextColor(textColorTheme);
		}

		if(isYourDemandFragment)
		{
			textSummaryOptionsValues.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.your_demand_summary_options_left_img_white), null, null, null);
		}

		layoutSummaryOptionsContainer.addView(newOptionRowContainer);
		// Restyles only the label and value arrays, not the new row's text view.
		applyFonts();
	}

	private void applyFonts()
	{
		for (TextView textView : labels)
		{
			UiEngine.applyCustomFont(textView, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		}

		for (TextView textView : values)
		{
			UiEngine.applyCustomFont(textView, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		}
	}
}
