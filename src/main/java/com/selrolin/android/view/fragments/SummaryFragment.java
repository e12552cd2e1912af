/*
 * Shows a booking before it is sent: departure address, date and time, chosen options, an
 * appointment note for POI departures, a comment and an optional destination. The user can go back
 * to change it or validate it. onCreateView inflates and caches the view once, binds the widgets
 * and fixes a validation window (minTime to maxTime) from the BookingManager delays. onResume
 * fills the screen again and reinstalls the toolbar buttons on every resume. Validating checks the
 * booking's server date against that window, unless isMaintenant() is true, and then swaps this
 * fragment for a ConfirmationFragment; otherwise it shows an error dialog. validerPrice asks the
 * booking client for a price estimate and writes the fixed price or price range into the estimate
 * text view.
 */
package com.selrolin.android.view.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.EstimatePrice;
import com.selrolin.android.model.EstimatePriceResponse;
import com.selrolin.android.model.POI;
import com.selrolin.android.model.Specific;
import com.selrolin.android.retrofit.AkosbookingClient;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Booking summary shown before confirmation. The booking comes from newInstance; a fragment
 * recreated by the system takes the booking manager's request, as both callers pass it.
 */
public class SummaryFragment extends TrackedFragment implements FragmentBackObserver {
	private TextView destinationTextView;
	TextView textViewSummaryDepartureValue;
	TextView textViewSummaryDateValue;
	TextView textViewSummaryCommentValue;
	LinearLayout layoutSummaryOptionsContainer;
	TextView textViewSummaryDateAppt;
	TextView textViewEstimatePrice;
	private View destinationSeparator;
	private View destinationLayout;
	/**
	 * fillUI checks this for null; onResume and the validate listener read it without a check, so
	 * it must be set by the time the fragment resumes.
	 */
	BookingRequest booking = null;
	View view;
	Date date;
	SimpleDateFormat dateFormatDay;
	SimpleDateFormat dateFormat;
	/**
	 * Set only when the view is first inflated, so the validation window stays tied to that moment
	 * even if the screen is left open or shown again later.
	 */
	Calendar minTime;
	Calendar maxTime;
	LinearLayout linearLayoutBottomSheet;
	ScrollView scrollView;
	RelativeLayout relativeLayoutLoadingPanel;
	ProgressDialog progressPrice;

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).addBackObserver(this);
		// Tracking, filling and button setup run on every resume, not only on the first inflation.
		doTrack();
		// Filling again here means the screen shows the booking object as it is now, not as it was
		// when the view was inflated.
		fillUI();
		handleButtonsEvents();

		if (booking.getAddress() != null){
			booking.getAddressDestination();
		}

		// The layout may lack a bottom sheet. When there is one, a peek height of 0 collapses it
		// to nothing, and the scroll view's bottom padding is cleared so its content reaches the
		// bottom edge.
		if (linearLayoutBottomSheet!=null) {
			BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(linearLayoutBottomSheet);

			bottomSheetBehavior.setPeekHeight(0);
			scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(),
					scrollView.getPaddingRight(), 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((MainFragmentActivity) getActivity()).removeBackObserver(this);
	}

	/**
	 * Static, so every instance shares it. When true, this fragment's exit animation is swapped
	 * for no_change. Each first inflation resets it to false.
	 */
	public static boolean isDisableExitAnimation = false;

	public static SummaryFragment newInstance(BookingRequest booking) {
		SummaryFragment fragment = new SummaryFragment();

		fragment.booking = booking;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (booking == null)
			booking = BookingManager.getInstance().getBookingRequest();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reuse path: the cached view is detached from a different parent and returned without
		// rebinding; onResume refreshes its content.
		if (view != null) {

			ViewParent parent = view.getParent();

			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(view);
			}

			return view;

		} else {

			// EEEE gives the full weekday name in French, upper-cased later in fillUI; dd.MM.yyyy
			// gives day, month and year separated by dots.
			dateFormatDay = new SimpleDateFormat("EEEE", Locale.FRANCE);
			dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.FRANCE);
			minTime = Calendar.getInstance();
			// The window opens five minutes before the minimum delay. For example, a minimum delay
			// of 30 puts minTime 25 minutes after now.
			minTime.add(Calendar.MINUTE, BookingManager.getInstance().getMinDelay() -5) ;

			maxTime = Calendar.getInstance();

			// getMaxDelayTimeType() is used as a Calendar field, so the extra 5 is in that same
			// unit. For example, DAY_OF_MONTH with a maximum of 30 puts maxTime 35 days ahead.
			maxTime.add(BookingManager.getInstance().getMaxDelayTimeType(),BookingManager.getInstance().getMaxDelay() + 5 );

			isDisableExitAnimation = false;
			view = LayoutInflater.from(getActivity()).inflate(R.layout.summary_booking, container, false);
			textViewSummaryDepartureValue = view.findViewById(R.id.textViewSummaryDepartureValue);
			textViewSummaryDateValue = view.findViewById(R.id.textViewSummaryDateValue);
			textViewSummaryDateAppt = view.findViewById(R.id.textViewSummaryDateAppt);
			textViewSummaryCommentValue = view.findViewById(R.id.textViewSummaryCommentValue);
			textViewEstimatePrice = view.findViewById(R.id.text_view_estimate_price);
			layoutSummaryOptionsContainer = view.findViewById(R.id.layoutSummaryOptionsContainer);
			destinationTextView = view.findViewById(R.id.destinationTextView);
			destinationSeparator = view.findViewById(R.id.destinationSeperator);
			destinationLayout = view.findViewById(R.id.destinationLayout);
			linearLayoutBottomSheet = view.findViewById(R.id.linear_layout_bottom_sheet);
			scrollView = view.findViewById(R.id.summary_fragment_scrollview);
			relativeLayoutLoadingPanel = view.findViewById(R.id.loadingPanel);
			fillUI();

			applyFonts();

			return view;
		}
	}

	private void handleButtonsEvents() {
		MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) getActivity();

		mainFragmentActivity.enableMenuButton(null);

		mainFragmentActivity.disableMessagesButton();

		// The cancel button is labelled with the modify string and goes back to the previous
		// screen.
		mainFragmentActivity.enableCancelButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		}, getString(R.string.modify));

		mainFragmentActivity.enableValidateButton(getString(R.string.validate),
				new OnClickListener() {

					@Override
					public void onClick(View v) {


						Date date = booking.getRequestDateToServer();

						Logger.instance().v("onClick()", booking.getRequestDateToServer() +" "+minTime.getTime() +" "+ maxTime.getTime()+" "+date.after(minTime.getTime())+" "+date.before(maxTime.getTime()), false);

						// Immediate bookings skip the check. Otherwise BookingManager must allow
						// the booking and the date must fall strictly between minTime and maxTime.
						// With minTime 25 minutes ahead, a request 20 minutes ahead fails and
						// shows the exceeded-time message.
						if(booking.isMaintenant() || (BookingManager.getInstance().isMinMinutesAllowed(booking)
								&& date.after(minTime.getTime()) && date.before(maxTime.getTime()))) {

							((MainFragmentActivity) getActivity()).removeFragment(SummaryFragment.this);
							((MainFragmentActivity) getActivity()).launchNewFragment(
									ConfirmationFragment.newInstance(booking), false);
						} else {
							ErrorDialog.showMessageDialog(null, getString(R.string.your_demand_time_exceeded), getActivity());
						}
					}
				});

	}

	private void fillUI() {

		// Without a booking or departure address, every field keeps its earlier content; only
		// applyFonts runs.
		if (booking != null && booking.getAddress() != null) {

			Address address = booking.getAddress();

			textViewSummaryDepartureValue.setText(address
					.getAddressForSummaryScreen());


			// The hour and minute come from the server date, while the choice of label below
			// depends on whether getRequestDate() is null.
			Date requestDate = booking.getRequestDateToServer();
			Calendar calRequestDate = Calendar.getInstance();

			calRequestDate.setTime(requestDate);
			int hour = calRequestDate.get(Calendar.HOUR_OF_DAY);
			int minutes = calRequestDate.get(Calendar.MINUTE);

			String dateTime;

			// A null request date shows the today-soon text. Otherwise the label is built as the
			// upper-cased weekday, the date, the date_to string and the hour and minute formatted
			// by UserManager.
			if (booking.getRequestDate() == null) {
				dateTime = getString(R.string.today_soon);
			} else {

				dateTime = dateFormatDay.format(requestDate)
						.toUpperCase(Locale.getDefault())
						+ " "
						+ dateFormat.format(requestDate)
						+ " "
						+ getString(R.string.date_to)
						+ " "
						+ UserManager.getTimeFormatted(getString(R.string.hour)
						.toUpperCase(Locale.getDefault()), hour, minutes);
			}

			textViewSummaryDateValue.setText(dateTime);

			// Cleared first because fillUI runs on inflation and on each resume; otherwise option
			// rows would pile up.
			layoutSummaryOptionsContainer.removeAllViews();
			List<Specific> requestSpecifics = booking.getRequestSpecifics();
			if (requestSpecifics != null) {

				for (Specific specific : requestSpecifics) {
					// A row is added only for a specific whose typed value counts as empty for
					// Utilities.isNullString; specifics holding typed text are left out of this
					// list.
					if (specific != null && Utilities.isNullString(specific.getEditTextValue())) {
						String option = specific.getSpecificLabelDisplayed();
						addOptionsRow(option);
					}
				}
			}

			// The appointment row is shown only for a POI departure, and only when the user is a
			// subscriber booking for a set date or the POI has a non-empty precision. If both
			// hold, the subscriber text wins.
			if (address instanceof POI
					&& ((UserManager.getInstance().isUserSubscriber() && booking
					.getRequestDate() != null) || !Utilities
					.isNullString(((POI) address).getPrecision()))) {

				view.findViewById(R.id.layoutSummaryApt).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.imageViewSepSummaryAppt)
						.setVisibility(View.VISIBLE);
				if (UserManager.getInstance().isUserSubscriber()
						&& booking.getRequestDate() != null) {
					textViewSummaryDateAppt
							.setText(getString(R.string.appointment_subscriber_poi));
				} else {
					textViewSummaryDateAppt.setText(((POI) address)
							.getPrecision());
				}

			} else {
				view.findViewById(R.id.layoutSummaryApt).setVisibility(
						View.GONE);
				view.findViewById(R.id.imageViewSepSummaryAppt).setVisibility(
						View.GONE);
			}

			String comment = booking.getCommentFromOptions();

			// The comment row and its separator are shown only for a non-empty comment.
			if (!Utilities.isNullString(comment)) {
				view.findViewById(R.id.layoutSummaryComment).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.imageViewSepSummaryComment)
						.setVisibility(View.VISIBLE);
				textViewSummaryCommentValue.setText(comment);
			} else {
				view.findViewById(R.id.layoutSummaryComment).setVisibility(
						View.GONE);
				view.findViewById(R.id.imageViewSepSummaryComment)
						.setVisibility(View.GONE);
			}

			if (booking.getAddressDestination()== null) {
				destinationLayout.setVisibility(View.GONE);
				destinationSeparator.setVisibility(View.GONE);
			}else {
				destinationLayout.setVisibility(View.VISIBLE);
				destinationSeparator.setVisibility(View.VISIBLE);
				// Uses the destination's address label when it is non-null and non-empty, and
				// falls back to its location-screen label otherwise.
				destinationTextView.setText(booking.getAddressDestination().getAddressLabel()!=null&&!booking.getAddressDestination().getAddressLabel().isEmpty()
					?booking.getAddressDestination().getAddressLabel()
					:booking.getAddressDestination().getLabelForLocationScreen());
			}
		}

		applyFonts();
	}

	public void addOptionsRow(String option) {
		// With a null parent, the layout_* attributes on the row's root are dropped, so the row
		// takes the container's default layout params.
		View rowView = LayoutInflater.from(getActivity()).inflate(
				R.layout.summary_options_row, null);

		TextView textViewOption = rowView
				.findViewById(R.id.textViewSummaryOptionsValues);
		textViewOption.setText(option);

		layoutSummaryOptionsContainer.addView(rowView);

	}

	private void goBack() {

		((MainFragmentActivity) getActivity())
				.finishFragmentOrActivity(getView());
	}

	/**
	 * Looks up several widget fields again by the ids used in onCreateView, so they refer to the
	 * same views, and sets each label and value's typeface. The options container is passed as a
	 * whole.
	 */
	private void applyFonts() {
		TextView textViewSummaryTitle = view
				.findViewById(R.id.textViewSummaryTitle);
		UiEngine.applyCustomFont(textViewSummaryTitle,
				UiEngine.Fonts.HELVETICANEUELTPRO_TH_CN);

		TextView textViewSummarySubTitle = view
				.findViewById(R.id.textViewSummarySubTitle);
		UiEngine.applyCustomFont(textViewSummarySubTitle,
				UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);

		TextView textViewSummaryDeparture = view
				.findViewById(R.id.textViewSummaryDeparture);
		UiEngine.applyCustomFont(textViewSummaryDeparture,
				UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

		TextView textViewSummaryDate = view
				.findViewById(R.id.textViewSummaryDate);
		UiEngine.applyCustomFont(textViewSummaryDate,
				UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

		TextView textViewSummaryOptions = view
				.findViewById(R.id.textViewSummaryOptions);
		UiEngine.applyCustomFont(textViewSummaryOptions,
				UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

		TextView textViewSummaryAppt = view
				.findViewById(R.id.textViewSummaryAppt);
		UiEngine.applyCustomFont(textViewSummaryAppt,
				UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

		TextView textViewSummaryComment = view
				.findViewById(R.id.textViewSummaryComment);
		UiEngine.applyCustomFont(textViewSummaryComment,
				UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

		TextView destinationLabel = view
				.findViewById(R.id.destinationLabel);
		UiEngine.applyCustomFont(destinationLabel,
				UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

		textViewSummaryDepartureValue = view
				.findViewById(R.id.textViewSummaryDepartureValue);
		UiEngine.applyCustomFont(textViewSummaryDepartureValue,
				UiEngine.Fonts.HELVETICANEUELTPRO_CN);

		textViewSummaryDateValue = view
				.findViewById(R.id.textViewSummaryDateValue);
		UiEngine.applyCustomFont(textViewSummaryDateValue,
				UiEngine.Fonts.HELVETICANEUELTPRO_CN);

		textViewSummaryDateAppt = view
				.findViewById(R.id.textViewSummaryDateAppt);
		UiEngine.applyCustomFont(textViewSummaryDateAppt,
				UiEngine.Fonts.HELVETICANEUELTPRO_CN);

		layoutSummaryOptionsContainer = view
				.findViewById(R.id.layoutSummaryOptionsContainer);
		UiEngine.applyCustomFont(layoutSummaryOptionsContainer,
				UiEngine.Fonts.HELVETICANEUELTPRO_CN);

		textViewSummaryCommentValue = view
				.findViewById(R.id.textViewSummaryCommentValue);
		UiEngine.applyCustomFont(textViewSummaryCommentValue,
				UiEngine.Fonts.HELVETICANEUELTPRO_CN);

		destinationTextView = view
				.findViewById(R.id.destinationTextView);
		UiEngine.applyCustomFont(destinationTextView,
				UiEngine.Fonts.HELVETICANEUELTPRO_CN);

	}

	@Override
	public void onBack() {
		Logger.instance().v("Home Fragment-", "OnBack", false);
		goBack();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

		// Only exits are affected; enter animations always use the default.
		if (isDisableExitAnimation && !enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.no_change);
		}


		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	private void validerPrice() {
			// Needs a destination address: the origin and destination coordinates are read without
			// null checks.
			Date date_cours =booking.isMaintenant()?new Date():booking.getRequestDate();

			Locale locale = Locale.FRANCE;
			// Sends local time with milliseconds and no zone offset, in the form year-month-day,
			// T, then hours:minutes:seconds.millis.
			SimpleDateFormat dateFormat_dhor =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",locale);
			String selecteddatecours = dateFormat_dhor.format(date_cours);

			// The ride type is sent as "1" for immediate and "2" for scheduled.
			String typecourse = booking.isMaintenant()?"1":"2";

			double origineLatitude = booking.getAddress().getLatitude();
			double origineLongitude = booking.getAddress().getLongitude();
			LatLng origine = new LatLng(origineLatitude,origineLongitude);
			double destinationLatitude = booking.getAddressDestination().getLatitude();
			double destinationLongitude = booking.getAddressDestination().getLongitude();
			LatLng destination = new LatLng(destinationLatitude,destinationLongitude);
		EstimatePrice estimatePrice =  new EstimatePrice(selecteddatecours,typecourse,origine,destination);
		// enqueue runs the call in the background; Retrofit on Android returns the callback on the
		// main thread, so the views can be updated directly.
		AkosbookingClient.getInstance(getContext()).calcPrice(estimatePrice).enqueue(new Callback<EstimatePriceResponse>() {
			@Override
			public void onResponse(Call<EstimatePriceResponse> call, Response<EstimatePriceResponse> response) {
				try{
					// A failed or empty response changes nothing, and the loading panel stays
					// visible.
					if (response.isSuccessful() && response.body() !=null){
						StringBuilder textPrice;
                        if (relativeLayoutLoadingPanel!=null){
                            relativeLayoutLoadingPanel.setVisibility(View.GONE);
                        }
						// A Forfait status is a fixed price: the total is shown on its own, and
						// the method returns before any range is built.
						if (response.body().status.equals("Forfait")) {
							textPrice =  new StringBuilder("<b>Prix de la course : </b>");
							// Rounded to the nearest euro. For example, 23.80 shows as 24.
							textPrice.append(Math.round(response.body().prixTotal.doubleValue()) );
							textPrice.append("€");
							textViewEstimatePrice.setText(Html.fromHtml(textPrice.toString()));

							return;
						}
					// When the server gives a range, both ends are rounded. For example, 18.4 and
					// 26.6 show as 18€ - 27€.
					if (response.body().lowPriceRange != null && response.body().highPriceRange != null) {
						textPrice = new StringBuilder("<b>Estimation prix de la course : </b>");
						textPrice.append(Math.round(response.body().lowPriceRange.doubleValue()));
						textPrice.append("€ - ");
						textPrice.append(Math.round(response.body().highPriceRange.doubleValue()));
						textPrice.append("€");
					} else {
						// No price range: show total price +/- 10%
						textPrice = new StringBuilder("<b>Estimation prix de la course : </b>");
						// For example, a total of 23.80 gives 21.42 and 26.18, shown as 21€ - 26€.
						textPrice.append(Math.round(response.body().prixTotal.doubleValue() * 0.9));
						textPrice.append("€ - ");
						textPrice.append(Math.round(response.body().prixTotal.doubleValue() * 1.1));
						textPrice.append("€");
						// BigDecimal.equals also compares scale, so only a zero with scale 0 adds
						// the red warning line; 0.00 does not.
						if (response.body().montantApproche.equals(new BigDecimal(0))) {
							textPrice.append("<br/><span style='color: #FF0000'>Attention montant sans approche</span>");
						}
					}
						// Both range cases reach here; the fixed-price case has already returned.
						textViewEstimatePrice.setText(Html.fromHtml(textPrice.toString()));

					}

				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Call<EstimatePriceResponse> call, Throwable throwable) {

			}
		});

	}


}
