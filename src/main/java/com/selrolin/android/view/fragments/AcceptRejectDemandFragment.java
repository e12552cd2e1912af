/*
 * Shows the outcome of a booking request, accepted or rejected, with its date, time and address,
 * and lets the user leave towards the request list. The booking comes either from BookingManager's
 * stored result or, when opened from a push, from a BookingProgressOperation whose reply arrives
 * in handleRequestFinished; both paths end in fillUI. While resumed it is a back observer of the
 * host MainFragmentActivity. From the first view creation until onDestroy it listens for logout,
 * which makes the next onResume pop the stack to root. Instances must come from newInstance,
 * because onCreate reads the arguments bundle.
 */
package com.selrolin.android.view.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.BookingProgressOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserLoginObserver;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.User;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * Lint's default-locale warning is suppressed for the whole class; the date formatting below pins
 * Locale.FRANCE explicitly.
 */
@SuppressLint("DefaultLocale")
public class AcceptRejectDemandFragment extends TrackedFragment implements
		FragmentBackObserver, RequestObserver, UserLoginObserver {

	// region Constants

	private static final String BUNDLE_REQ_ACCEPTED = "requestAccepted";
	/**
	 * Keys of the arguments bundle; the one-argument newInstance leaves the push and id keys
	 * unset, so onCreate reads false and 0 for them.
	 */
	private static final String BUNDLE_FROM_PUSH = "fromPush";
	private static final String BUNDLE_AXYGEST_ID = "bookingAxygestId";
	/**
	 * Tag given to the booking request and compared in handleRequestFinished to recognise its
	 * reply.
	 */
	private static final int REQUEST_ID_BOOKING = 1;

	// endregion

	// region Attributes

	private View view;
	private boolean isRequestAccepted;
	private boolean isFromPush;
	private long bookingAxygestId;
	/**
	 * Set by onUserLoggedOut and checked in onResume, so a logout while this screen is in the back
	 * stack pops it when the user returns.
	 */
	private boolean isUserLoggedOut;

	// UI
	private TextView textViewAcceptRejectDemandFormTitle;
	private TextView textViewAcceptRejectDemandFormDescription;
	private TextView textViewAcceptRejectDemandFormStatus;
	private TextView textViewAcceptRejectDemandFormRecommendation;
	private TextView textViewAcceptRejectDemandFormStatus2;

	// Others
	private BookingResult bookingResult;

	// endregion

	// region Override Methods

	public AcceptRejectDemandFragment() {
		super();
		// Defaults only; onCreate overwrites the first three from the arguments.
		isRequestAccepted = true;
		isFromPush = true;
		bookingAxygestId = 0;
		isUserLoggedOut = false;
	}

	/**
	 * Removed here and added in onResume, so only the resumed instance receives Back.
	 */
	@Override
	public void onPause() {
		super.onPause();

		((MainFragmentActivity) this.getActivity()).removeBackObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		((MainFragmentActivity) this.getActivity()).addBackObserver(this);
		this.doTrack();
		
		// Either the recorded logout or a fresh check of the login state sends the host back to
		// its root.
		if(this.isUserLoggedOut || !UserManager.getInstance().isUserLoggedIn()) {
			((MainFragmentActivity) this.getActivity()).popToRoot();
		}
	}

	/**
	 * For example, newInstance(false) leaves isFromPush false and bookingAxygestId 0 after
	 * onCreate, so the screen shows BookingManager's stored result without a request.
	 */
	public static AcceptRejectDemandFragment newInstance(
			boolean requestAccepted) {

		AcceptRejectDemandFragment f = new AcceptRejectDemandFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean(BUNDLE_REQ_ACCEPTED, requestAccepted);
		f.setArguments(bundle);
		
		return f;
	}

	/**
	 * Used when the booking must be fetched by id; fromPush true makes onCreateView call
	 * getBookingDetails.
	 */
	public static AcceptRejectDemandFragment newInstance(
			boolean requestAccepted, boolean fromPush, long bookingAxygestId) {

		AcceptRejectDemandFragment f = new AcceptRejectDemandFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean(BUNDLE_REQ_ACCEPTED, requestAccepted);
		bundle.putBoolean(BUNDLE_FROM_PUSH, fromPush);
		bundle.putLong(BUNDLE_AXYGEST_ID, bookingAxygestId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null, which both factories ensure; absent keys read as false
		// and 0.
		isRequestAccepted = getArguments().getBoolean(BUNDLE_REQ_ACCEPTED);
		isFromPush = getArguments().getBoolean(BUNDLE_FROM_PUSH);
		bookingAxygestId = getArguments().getLong(BUNDLE_AXYGEST_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reuses the retained view after detaching it from a foreign parent; the login observer
		// and the booking request start only on the first inflation.
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(view);
			}
			return view;
		}

		// Registered once per instance and removed in onDestroy.
		UserManager.getInstance().addLoginObserver(this);

		view = LayoutInflater.from(getActivity()).inflate(R.layout.accepted_rejected_demand_fragment,
				container, false);

		textViewAcceptRejectDemandFormTitle = view
				.findViewById(R.id.textViewAcceptRejectDemandFormTitle);
		textViewAcceptRejectDemandFormDescription = view
				.findViewById(R.id.textViewAcceptRejectDemandFormDescription);
		textViewAcceptRejectDemandFormStatus = view
				.findViewById(R.id.textViewAcceptRejectDemandFormStatus);
		textViewAcceptRejectDemandFormRecommendation = view
				.findViewById(R.id.textViewAcceptRejectDemandFormRecommendation);
		textViewAcceptRejectDemandFormStatus2 = view
				.findViewById(R.id.textViewAcceptRejectDemandFormStatus2);

		// Outside push mode bookingResult may be null, and fillUI then sets only the texts that do
		// not depend on the booking.
		if(!isFromPush) {
			// Note: No need to post request to backoffice server
			bookingResult = BookingManager.getInstance().getBookingResult();
			fillUI();
		} else {
			getBookingDetails(bookingAxygestId);
		}

		handleButtonsEvents();
		applyFonts();

		return view;
	}

	// endregion
	
	// region Private Methods

	private void getBookingDetails(long bookingAxygestId) {
		 // The id is sent as its decimal string, e.g. 42 becomes "42"; the reply comes back
		 // through this fragment's RequestObserver methods tagged REQUEST_ID_BOOKING.
		 BookingProgressOperation bookingProgressOperation = new BookingProgressOperation(bookingAxygestId + "", REQUEST_ID_BOOKING, true, getActivity());
		 bookingProgressOperation.addRequestObserver(this);
	     bookingProgressOperation.execute();
	}
	
	private void handleButtonsEvents() {

		// Configures the host activity's bar: menu button on, messages and cancel off, and the
		// validate button labelled OK, leaving through goBack.
		final AcceptRejectDemandFragment that = this;

		((MainFragmentActivity) this.getActivity()).enableMenuButton(null);
		((MainFragmentActivity) this.getActivity()).disableMessagesButton();
		((MainFragmentActivity) this.getActivity()).disableCancelButton();
		((MainFragmentActivity) this.getActivity()).enableValidateButton(getString(R.string.ok),
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						goBack();
					}
				});

		// handle recommendation button
		textViewAcceptRejectDemandFormRecommendation
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The recommendation link acts only for accepted requests; for rejections
						// fillUI hides it.
						if (that.isRequestAccepted) {

							that.startActivity(new Intent(that.getActivity(),
									MainDemandesFragmentActivity.class));
							that.getActivity().overridePendingTransition(
									R.anim.push_left_in, R.anim.push_left_out);

							// The stack behind is popped to root 200 ms after the request list
							// activity starts, so this screen is gone when the user comes back to
							// this activity.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {

									((MainFragmentActivity) that.getActivity())
											.popToRoot();
								}

							}, 200);

						}

					}
				});
	}

	/**
	 * Sets texts from isRequestAccepted and bookingResult. str starts as a format string from
	 * resources and is formatted only when bookingResult exists; otherwise the description keeps
	 * its layout text.
	 */
	private void fillUI() {
		
		String str = "";
		
		if (this.isRequestAccepted) {

			textViewAcceptRejectDemandFormRecommendation
					.setTextSize(
							TypedValue.COMPLEX_UNIT_PX,
							getResources()
									.getDimension(
											R.dimen.accepted_rejected_demand_form_accepted_recommendation_text_size));
			textViewAcceptRejectDemandFormRecommendation
					.setText(R.string.accepted_rejected_demand_accepted_recommendation);
			str = getString(R.string.accepted_rejected_demand_fragment_accepted_description);

			if (bookingResult != null) {
				// The title format receives the booking id as a string, e.g. id 42 gives the
				// argument "42".
				textViewAcceptRejectDemandFormTitle.setText(String.format(
						getString(R.string.accepted_rejected_demand_accepted_title) ,bookingResult.getBookingAxygestId()+""));
			}

		} else {
			// show status
			textViewAcceptRejectDemandFormTitle
					.setText(R.string.accepted_rejected_demand_rejected_title);
			textViewAcceptRejectDemandFormStatus.setVisibility(View.VISIBLE);
			textViewAcceptRejectDemandFormStatus2.setVisibility(View.VISIBLE);
			// hide recommendation
			textViewAcceptRejectDemandFormRecommendation
					.setVisibility(View.GONE);
			// Booking Now ??
			if (bookingResult != null) {
				// An immediate booking uses a different description whose argument list differs;
				// see the format call below.
				if( bookingResult.isMaintenant() ) {
					str = getString(R.string.accepted_rejected_demand_fragment_rejected_now_description);
				} else {
					str = getString(R.string.accepted_rejected_demand_fragment_rejected_description);						
				}
			}
			textViewAcceptRejectDemandFormTitle
					.setText(getString(R.string.accepted_rejected_demand_rejected_title));
		}

		if (bookingResult != null) {

			String date = "", time = "";
			
			// Pixel size from the dimens resources, passed as the first format argument; the
			// formatted text then goes through Html.fromHtml.
			int size = (int) getResources()
					.getDimension(
							R.dimen.accepted_rejected_demand_form_description_text_size);

			// Full weekday name in French followed by two-digit day, two-digit month and
			// four-digit year, separated by dots.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd.MM.yyyy",
					Locale.FRANCE);

			if (bookingResult.getDate() != null) {
				date = sdf.format(bookingResult.getDate());
				final Calendar c = Calendar.getInstance();
				c.setTime(bookingResult.getDate());
				// Hour and minute are read through a Calendar in the default time zone; a null
				// date leaves both date and time empty.
				time = UserManager.getTimeFormatted(getString(R.string.hour), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			}
			
			String addr = "";

			String number = bookingResult.getNumber();

			// With number "12" the address starts with "12, "; without a number it starts at the
			// street type. The parts are joined by spaces as street type, street, zip code, city.
			addr = bookingResult.hasNumber() ? number + ", " : "";

			addr += bookingResult.getTypeStreetToScreen() + " "
					+ bookingResult.getStreet() + " "
					+ bookingResult.getZipCode() + " "
					+ bookingResult.getCity();
			
			// Accepted requests and scheduled rejections format with size, date, time and address;
			// a rejected immediate booking formats with size, the "now" label and address, so each
			// string resource must match its argument list.
			str = (isRequestAccepted || !bookingResult.isMaintenant()) ? String
					.format(str, size, date, time, addr) : String
					.format(str,
							size,
							getString(R.string.bookings_in_now), addr);

			textViewAcceptRejectDemandFormDescription.setText(Html.fromHtml(str));
		}
		
		 // Fonts are applied again after the texts change, which also covers the asynchronous path
		 // from handleRequestFinished.
		 applyFonts();
	}

	private void applyFonts() {

		UiEngine.applyCustomFont(textViewAcceptRejectDemandFormTitle,
				UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
		UiEngine.applyCustomFont(textViewAcceptRejectDemandFormDescription,
				UiEngine.Fonts.HELVETICANEUELTSTD_CN);
		UiEngine.applyCustomFont(textViewAcceptRejectDemandFormStatus,
				UiEngine.Fonts.HELVETICANEUELTSTD_CN);
		UiEngine.applyCustomFont(textViewAcceptRejectDemandFormRecommendation,
				UiEngine.Fonts.HELVETICANEUELTSTD_CN);
		UiEngine.applyCustomFont(textViewAcceptRejectDemandFormStatus,
				UiEngine.Fonts.HELVETICANEUELTSTD_CN);
		UiEngine.applyCustomFont(textViewAcceptRejectDemandFormStatus2,
				UiEngine.Fonts.HELVETICANEUELTSTD_CN);
	}

	/**
	 * Outside push mode it resets the home screen's pending booking request when HomeFragment
	 * exists, sets the home activity's back-to-root flag and opens the request list. In push mode
	 * the host finishes this fragment or its activity.
	 */
	private void goBack() {

		if(!isFromPush) {
			
			if (HomeFragment.homeFragment != null) {
				HomeFragment.homeFragment.resetBookingRequest();
			}
			
	        MainHomeFragmentActivity.isBackToRoot = true;
	        
				Intent intent = new Intent(getActivity(),
						MainDemandesFragmentActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				
		} else {
			((MainFragmentActivity) this.getActivity())
			.finishFragmentOrActivity(null);
		}

	}

	// endregion

	// region Implemented Interfaces Methods

	@Override
	public void onBack() {
		Logger.instance().v("Home Fragment-", "OnBack", false);

		goBack();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Pairs with addLoginObserver in the first onCreateView.
		UserManager.getInstance().removeLoginObserver(this);
	}

	@Override
	public void updateStatus(Integer requestId, String description) {
		Logger.instance().v("Booking-Req Status",
				requestId + " " + description, false);

	}

	@Override
	public void handleRequestFinished(Integer requestId, Throwable error,
			Object result) {
		Logger.instance().v("Booking-Req Finished",
				requestId + " " + error + result, false);

		// Errors are reported in this order: timeout, status -1 as a connection error, then any
		// server message. Other CTHttpErrors show nothing. Any other error takes the second
		// branch, where only a BookingResult result is displayed.
		if (REQUEST_ID_BOOKING == requestId) {
			if (error != null && error instanceof CTHttpError) {

				CTHttpError httpError = (CTHttpError) error;
				final int statusCode = httpError.getStatusCode();
				String errorMsg = httpError.getErrorMsg();

				if (RequestHandler.isRequestTimedOut(statusCode)) {
					ErrorDialog.showMessageDialog(
							getString(R.string.attention),
							getString(R.string.timeout), getActivity());
				} else if (statusCode == -1) {
					ErrorDialog.showMessageDialog(
							getString(R.string.attention),
							getString(R.string.conn_error), getActivity());
				} else if (!Utilities.isNullString(errorMsg)) {
					ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
				}

			} else {
				if (result != null && result instanceof BookingResult) {
					// The reply is stored before fillUI, so the title and description use it.
					this.bookingResult = (BookingResult) result;
					fillUI();
				}
			}
		}

	}

	@Override
	public void requestCanceled(Integer requestId, Throwable error) {
		Logger.instance().v("Booking-Request Canceled",
				requestId + " " + error, false);

	}

	@Override
	public void onUserLoggedIn(User user) {}

	@Override
	public void onUserLoggedOut() {
		// Only recorded here; the pop to root happens in the next onResume.
		this.isUserLoggedOut = true;
	}

	// endregion

}
