/*
 * Shows one booking's details and lets the user cancel it or go back. The arguments give either a
 * serialized BookingResult, a local booking id looked up in BookingManager, or, from a push, only
 * the Axygest id. Push or home-menu entries reload the booking with BookingProgressOperation;
 * other entries fill the screen from the local result at once. fillUI hands the form part to the
 * embedded DemandFormFragment and fills the day, time, number and status labels here. The cancel
 * button opens a confirmation dialog that runs BookingDeleteOperation, and both operations report
 * back through handleRequestFinished, told apart by their request ids.
 */
package com.selrolin.android.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.BookingDeleteOperation;
import com.selrolin.android.controller.backend.BookingProgressOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;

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
 * Shows details about a demand
 */

public class DemandDetailsFragment extends TrackedFragment implements FragmentBackObserver, RequestObserver
{
	/**
	 * Argument keys. The serialized result uses the literal key "bookingResult", which is written
	 * and read directly in newInstance and onCreateView.
	 */
	private static final String BUNDLE_KEY_BOOKING_ID = "bookingKeyBundle";
	private static final String BUNDLE_KEY_FROM_PUSH = "fromPush";

	/**
	 * Both operations report to this same observer, so handleRequestFinished uses these ids to
	 * know which request ended.
	 */
	private static final int REQUEST_ID_BOOKING_DELETE = 1;
	private static final int REQUEST_ID_BOOKING = 2;

	/**
	 * Root view kept across onCreateView calls so the layout and the embedded form fragment are
	 * inflated only once.
	 */
	private View view;

	private TextView textViewYourDemandFormDay;
	private TextView textViewYourDemandFormTime;
	private TextView textViewYourDemandFormNumber;
	private TextView textViewYourDemandFormStatus;
	private DemandFormFragment fragmentYourDemandForm;
	private SimpleDateFormat dialogDateFormat;
	/**
	 * Stays null on the push path until the server load returns; the cancel dialog and the delete
	 * request read it, and the cancel button is only enabled when it is non-null.
	 */
	private BookingResult bookingResult;

	/**
	 * The push's id, or the local booking's Axygest id; getBookingDetails sends it when coming from
	 * a push or the home menu.
	 */
	long bookingAxygestId = 0l;
	boolean isFromPush = false;

	/**
	 * No fromPush flag is stored, so getBoolean later returns false and the id is looked up in
	 * BookingManager.
	 */
	public static DemandDetailsFragment newInstance(long bookingId)
	{
		DemandDetailsFragment fragment = new DemandDetailsFragment();

		Bundle bundle = new Bundle();
		bundle.putLong(BUNDLE_KEY_BOOKING_ID, bookingId);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * No id is stored; onCreateView takes bookingAxygestId from the result itself.
	 */
	public static DemandDetailsFragment newInstance(BookingResult bookingResult)
	{
		DemandDetailsFragment fragment = new DemandDetailsFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("bookingResult", bookingResult);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * With fromPush true, the id is used as the Axygest id and sent to the server unchanged, and
	 * no local lookup is done.
	 */
	public static DemandDetailsFragment newInstance(long bookingId, boolean fromPush)
	{
		DemandDetailsFragment fragment = new DemandDetailsFragment();

		Bundle bundle = new Bundle();
		bundle.putLong(BUNDLE_KEY_BOOKING_ID, bookingId);
		bundle.putBoolean(BUNDLE_KEY_FROM_PUSH, fromPush);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		doTrack();
		((MainFragmentActivity) getActivity()).addBackObserver(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		((MainFragmentActivity) getActivity()).removeBackObserver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// Return stored view instance if we already inflated it
		if (view != null) {
			// A view can have only one parent, so the cached view is detached from an old parent
			// before the new container attaches it.
			ViewParent viewParent = view.getParent();
			if (viewParent != null && viewParent != container) {
				((ViewGroup) viewParent).removeView(view);
			}

			return view;
		}

		//Define the format that gets used inside the delete booking dialog
		dialogDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

		view = LayoutInflater.from(getActivity()).inflate(R.layout.demand_details, container, false);

		// The form fragment only exists once demand_details has been inflated; it is switched to
		// the "your demand" look before any booking data is set.
		fragmentYourDemandForm = (DemandFormFragment) getFragmentManager().findFragmentById(R.id.fragmentYourDemandForm);
		fragmentYourDemandForm.handleUiAppearance(true);

		textViewYourDemandFormDay = view.findViewById(R.id.textViewYourDemandFormDay);
		textViewYourDemandFormTime = view.findViewById(R.id.textViewYourDemandFormTime);
		textViewYourDemandFormNumber = view.findViewById(R.id.textViewYourDemandFormNumber);
		textViewYourDemandFormStatus = view.findViewById(R.id.textViewYourDemandFormStatus);

		if (getArguments() != null)
		{
			// getBoolean gives false when the key is absent, so both non-push factories take the
			// else branch.
			isFromPush = getArguments().getBoolean(BUNDLE_KEY_FROM_PUSH);
			if (isFromPush)
			{
				bookingAxygestId = getArguments().getLong(BUNDLE_KEY_BOOKING_ID);
			}
			else
			{
				if (getArguments().getSerializable("bookingResult") != null)
				{
					bookingResult = (BookingResult) getArguments().getSerializable("bookingResult");
				}
				else
				{
					// The local lookup can return null; bookingAxygestId then stays 0 and fillUI
					// draws nothing.
					bookingResult = BookingManager.getInstance().getBookingResult(getArguments().getLong(BUNDLE_KEY_BOOKING_ID));
				}
				if (bookingResult != null)
				{
					bookingAxygestId = bookingResult.getBookingAxygestId();
				}
			}
		}

		// Must run after the arguments are read, since the cancel button depends on bookingResult;
		// on the server-load path it runs again once the booking is loaded.
		handleButtonsEvents();
		//Load the booking from the server when coming from a push or from the home menu, otherwise show the local one
		if ( (isFromPush) || MenuItemsEnum.MENU_ITEM_HOME == UserManager.getInstance().getCurrentMenuItemOpened() )
		{
			// The id is sent as a decimal string, so 1234 becomes "1234"; the screen is filled
			// when the response arrives.
			getBookingDetails(bookingAxygestId);
		}
		else
		{
			fillUI();
		}

		applyFonts();

		return view;
	}

	private void fillUI()
	{
		// On the push path before the load returns, bookingResult is null and the labels stay
		// empty.
		if (bookingResult != null)
		{
			fragmentYourDemandForm.setBookingInfo(bookingResult);

			Calendar calendarDate = Calendar.getInstance();
			if (bookingResult.getDate() != null)
			{
				calendarDate.setTime(bookingResult.getDate());
			}
			//fill demand info
			textViewYourDemandFormNumber.setText(getString(R.string.bookings_number) + " " + bookingResult.getBookingAxygestId());
			textViewYourDemandFormStatus.setText(bookingResult.getBookingStatus().toString());
			MainDemandesFragmentActivity.fillDatesLabel(textViewYourDemandFormDay, textViewYourDemandFormTime, bookingResult);
		}
	}

	/**
	 * Sets up the menu, cancel and back buttons; cancelling is only offered while the booking is still pending.
	 */
	private void handleButtonsEvents()
	{
		// This can run twice, once from onCreateView and again after a server load, and each run
		// sets every button again.
		final MainFragmentActivity mainFragmentActivity = ((MainFragmentActivity) getActivity());
		mainFragmentActivity.enableMenuButton(null);
		mainFragmentActivity.disableMessagesButton();

		// Cancel is offered only for a loaded booking that is not canceled, not done and has no
		// person on board.
		if (bookingResult == null || BookingManager.getInstance().isBookingCanceled(bookingResult.getStatus())
			|| BookingManager.getInstance().isBookingDone(bookingResult.getStatus())
			|| BookingResult.BookingStatus.PERSON_ON_BOARD.equals(bookingResult.getBookingStatus())) {
			((MainFragmentActivity) getActivity()).disableCancelButton();
		}
		else
		{
			mainFragmentActivity.enableCancelButton(v -> showDeleteConfirmationDialog(), getString(R.string.cancel));
		}

		//back button
		mainFragmentActivity.enableValidateButton(getString(R.string.back), v -> goBack());
	}

	private void goBack()
	{
		// From the home menu the pending booking request is reset and the whole stack is popped;
		// otherwise only this fragment or activity is finished.
		if (MenuItemsEnum.MENU_ITEM_HOME == UserManager.getInstance().getCurrentMenuItemOpened() )
		{
			//Reset the booking request on the home screen and pop to root
			if (HomeFragment.homeFragment != null)
			{
				HomeFragment.homeFragment.resetBookingRequest();
			}

			((MainFragmentActivity) getActivity()).popToRoot();
		}
		else
		{
			((MainFragmentActivity) getActivity()).finishFragmentOrActivity(getView());
		}
	}

	private void deleteBooking()
	{
		BookingDeleteOperation bookingDeleteOperation = new BookingDeleteOperation(bookingResult, REQUEST_ID_BOOKING_DELETE, true, getActivity());
		// The observer is added before execute so the finish callback reaches this fragment.
		bookingDeleteOperation.addRequestObserver(this);
		bookingDeleteOperation.execute();
	}

	private void getBookingDetails(long bookingAxygestId)
	{
		BookingProgressOperation bookingProgressOperation = new BookingProgressOperation(bookingAxygestId + "", REQUEST_ID_BOOKING, true, getActivity());
		bookingProgressOperation.addRequestObserver(this);
		bookingProgressOperation.execute();
	}

	/**
	 * This method shows a dialog requesting confirmation for the deletion of the booking.
	 */
	private void showDeleteConfirmationDialog()
	{
		//Set up date
		String dateString;
		// The cancel button is only enabled when bookingResult is non-null; a booking without a
		// date shows no date text.
		if (bookingResult.getDate() == null)
		{
			dateString = "";
		}
		else if (Utilities.isToday(bookingResult.getDate()))
		{
			// A date on the current day shows the today string; any other date is formatted as
			// dd/MM/yyyy in the default locale.
			dateString = getString(R.string.today);
		}
		else
		{
			dateString = dialogDateFormat.format(bookingResult.getDate());
		}

		// The format string takes the Axygest id first and the date text second.
		String msg = String.format(getString(R.string.bookings_cancel_msg), bookingResult.getBookingAxygestId(), dateString);
		ErrorDialog.showMessageDialog(
				getString(R.string.attention),
				msg,
				getString(R.string.no),
				getString(R.string.yes),
				null,
				view -> {
					// Only the yes button has a listener; no passes null.
					ErrorDialog.dismiss();
					deleteBooking(); // Send operation for booking deletion
				},
				getActivity());
	}

	private void applyFonts()
	{
		UiEngine.applyCustomFont(textViewYourDemandFormDay, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
		UiEngine.applyCustomFont(textViewYourDemandFormTime, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
		UiEngine.applyCustomFont(textViewYourDemandFormNumber, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
		UiEngine.applyCustomFont(textViewYourDemandFormStatus, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);

		TextView textViewTitle = view.findViewById(R.id.textViewYourDemandFormTitle);
		UiEngine.applyCustomFont(textViewTitle, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
	}

	@Override
	public void updateStatus(Integer requestId, String status)
	{
		Logger.instance().v("Demandes-Delete-Update Status", requestId + " " + status, false);
	}

	@Override
	public void handleRequestFinished(Integer requestId, Throwable error, Object result)
	{
		Logger.instance().v("Demandes-Delete-Request Finished", requestId + " " + error + result, false);
		// An error that is not a CTHttpError takes the else branch, where nothing happens unless a
		// result is present.
		if ((error != null) && (error instanceof CTHttpError))
		{
			CTHttpError ctHttpError = (CTHttpError) error;
			final int status = ctHttpError.getStatusCode();
			String errorMsg = ctHttpError.getErrorMsg();

			// If request was handled as failed because of a timeout, show it
			if (RequestHandler.isRequestTimedOut(status))
			{
				ErrorDialog.showMessageDialog(
						getString(R.string.attention), getString(R.string.timeout),
						getActivity()
				);
			}
			else if (status == -1)
			{
				ErrorDialog.showMessageDialog(
						getString(R.string.attention),
						getString(R.string.conn_error),
						getActivity()
				);
			}
			else if (!Utilities.isNullString(errorMsg)) {
				// Display the error message provided by the Operation
				ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
			}
		}
		else
		{
			if (REQUEST_ID_BOOKING_DELETE == requestId)
			{
				// A null result leaves the booking and the buttons unchanged.
				if (result != null)
				{
					//set booking state as deleted
					BookingManager.getInstance().setBookingAsDeleted(bookingResult);
					final String successMsg = String.format(getString(R.string.bookings_cancel_success_msg), bookingResult.getBookingAxygestId());

					((MainFragmentActivity) getActivity()).disableCancelButton();
					ErrorDialog.showMessageDialog(
                            null, successMsg,
                            getString(R.string.ok),
                            null,
                            view -> {
									ErrorDialog.dismiss();
									// Pressing OK closes the dialog and leaves the screen the same
									// way the back button does.
									goBack();
								},
                            null,
                            getActivity()
					);
				}
			}
			else if (REQUEST_ID_BOOKING == requestId)
			{
				// A detail load replaces bookingResult, and the cancel button state is recomputed.
				if (result != null && result instanceof BookingResult)
				{
					// fillUI runs first, then handleButtonsEvents works out the cancel button from
					// the freshly loaded status.
					bookingResult = (BookingResult) result;
					fillUI();
					handleButtonsEvents();
				}
			}
		}
	}

	@Override
	public void requestCanceled(Integer requestId, Throwable thrown)
	{
		Logger.instance().v("Demandes-Delete-Request Canceled", requestId + " " + thrown, false);
	}

	@Override
	public void onBack()
	{
		Logger.instance().v("Demandes List Fragment-", "OnBack", false);

		// Hardware back follows the same path as the on-screen back button.
		goBack();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		try
		{
			// The embedded form is removed through the activity's fragment manager when this view
			// is destroyed; any exception, such as a null activity, is printed and ignored.
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.remove(fragmentYourDemandForm);
			fragmentTransaction.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
