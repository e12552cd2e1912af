/*
 * Shows the user's bookings as a list and sends a tapped booking to a details screen. Each
 * onResume registers the fragment as back observer, starts a BookingsListOperation with itself as
 * request observer, and sets up the host activity's shared buttons. When that request reports a
 * non-null result, fillUI reads the list from BookingManager, sorts it and binds the adapter. The
 * view is inflated once and cached, so later onCreateView calls reuse it. A CTHttpError from the
 * request becomes a dialog or a logout.
 */
package com.selrolin.android.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.BookingsListOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.view.MainCurrentBookingDetailsFragmentActivity;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.components.BookingLoadingBar;
import com.selrolin.android.view.components.BookingProgress;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class DemandesListFragment extends Fragment implements FragmentBackObserver, RequestObserver {
	/**
	 * Matches callbacks in handleRequestFinished to the bookings-list request; a callback with any
	 * other id is only logged.
	 */
	private int REQUEST_ID_BOOKINGS_LIST = 1;
	
	View view; 
	ArrayList<BookingResult> myBookingsResult;
	TextView textViewDemandesEmpty; 
	ListView listViewDemandes; 
	 
	boolean isViewInitialized = false; 
	SimpleDateFormat dateFormat;
	SimpleDateFormat dateFormatImmediate;

	/**
	 * Maps a booking id to its BookingProgress, so a recycled row showing the same booking gets
	 * the same progress object back. It is created in fillUI just before the adapter is set, so
	 * getView never sees it null.
	 */
	Map<Long, BookingProgress> progressMap;
	
	@Override
	public void onResume() { 
		super.onResume(); 
		((MainFragmentActivity) getActivity()).addBackObserver(this);
		// The list is refreshed on every resume, but asynchronously: the UI is rebuilt only when
		// handleRequestFinished receives the result.
		getBookingsList(); 
		handleButtonsEvents(); 
		isViewInitialized = true;  
	}

	@Override
	public void onPause() {
		super.onPause(); 
		((MainFragmentActivity) getActivity()).removeBackObserver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On later calls the cached view is returned after it is detached from any other parent,
		// since a view can have only one parent. The date formats and the bookings snapshot are
		// then not rebuilt.
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent != null && parent != container) {
				((ViewGroup)parent).removeView(view);
			}
			return view;
		} 
		
		dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.FRANCE);
		dateFormatImmediate = new SimpleDateFormat("dd.MM.yyyy", Locale.FRANCE); 
		
		view = LayoutInflater.from(getActivity()).inflate(R.layout.demandes_list, container, false); 
		textViewDemandesEmpty = view.findViewById(R.id.textViewDemandesEmpty); 
		listViewDemandes = view.findViewById(R.id.listViewDemandes);
		listViewDemandes.setDivider(null); 
		
		TextView textViewFormTitle = view.findViewById(R.id.textViewYourDemandFormTitle);
		UiEngine.applyCustomFont(textViewFormTitle, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont(textViewDemandesEmpty, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		
		// Takes the list the manager already holds; fillUI reads it again after each successful
		// request.
		myBookingsResult = BookingManager.getInstance().getMyBookingsList();  
		
		return view;
	}
	
	/**
	 * Public refresh: pops the host activity back to its root fragment first, then issues a new
	 * list request whose result triggers fillUI.
	 */
	public void updateBookingsList() {
		((MainFragmentActivity) getActivity()).popToRoot();
		getBookingsList();
	}
	
	private void getBookingsList() { 
		BookingsListOperation operation = new BookingsListOperation(REQUEST_ID_BOOKINGS_LIST, true, getActivity());
		// The observer is registered before execute so it is in place when the operation reports
		// back.
		operation.addRequestObserver(this); 
		operation.execute(); 
	} 
	
	/**
	 * Sets the host activity's shared buttons for this screen: messages and cancel are disabled,
	 * and validate is relabelled back and calls goBack. It runs on each resume because other
	 * fragments, such as EstimationWaitingFragment, reconfigure the same buttons.
	 */
	private void handleButtonsEvents() {
		MainFragmentActivity activity = (MainFragmentActivity) getActivity(); 
		activity.enableMenuButton(null); 
		activity.disableMessagesButton(); 
		activity.disableCancelButton();  
		activity.enableValidateButton(getString(R.string.back), new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				goBack(); 
			}
		});
	}
	
	/**
	 * A null or empty list shows the empty-state text and hides the ListView instead.
	 */
	public void fillUI() { 
		myBookingsResult = BookingManager.getInstance().getMyBookingsList();  
		if (myBookingsResult != null && myBookingsResult.size() > 0) {
			textViewDemandesEmpty.setVisibility(View.GONE);
			listViewDemandes.setVisibility(View.VISIBLE); 

			// Sorts in place on the list the manager returned, so the manager's own copy is
			// reordered too. Newest first; bookings without a date come last.
			Collections.sort(myBookingsResult, Comparator.comparing(BookingResult::getDate, Comparator.nullsLast(Comparator.reverseOrder())));
			
			// A new map on each fill drops the progress objects from the previous load, so pending
			// rows start again from progress 0.
			progressMap = new HashMap<>();
			
			// Setting the adapter again makes the ListView query getCount and getView against the
			// freshly sorted list.
			listViewDemandes.setAdapter(adapter);  
			listViewDemandes.setOnItemClickListener((parent, view, position, id) -> {
                // The position indexes myBookingsResult directly, because the adapter draws rows
                // from the same list in the same order.
                final BookingResult booking = myBookingsResult.get(position);

                // Finished, unconfirmed, later or unknown bookings open DemandDetailsFragment in
                // this activity by id. CONFIRMED_NOW and ARRIVED start
                // MainCurrentBookingDetailsFragmentActivity with the whole BookingResult under
                // "booking_result". A status not listed here matches no case, so the tap does
                // nothing.
                switch (booking.getBookingStatus()) {
                    case CANCELED:
                    case RIDE_ENDED:
                    case PERSON_ON_BOARD:
                    case CONFIRMED_LATER:
                    case UNKNOWN:
						case UNCONFIRMED:
                        ((MainFragmentActivity) getActivity()).launchNewFragment(DemandDetailsFragment.newInstance(booking.getId()), false);
                        break;
                    case CONFIRMED_NOW:
                    case ARRIVED:
                        Intent bookingCurrentFragmentIntent = new Intent(getActivity(), MainCurrentBookingDetailsFragmentActivity.class);
                        bookingCurrentFragmentIntent.putExtra("booking_result",
                                booking);
                        startActivity(bookingCurrentFragmentIntent);

                        break;
                }
            });
		} else {
			textViewDemandesEmpty.setVisibility(View.VISIBLE);
			listViewDemandes.setVisibility(View.GONE); 
		}
	}

    /**
     * Draws rows straight from myBookingsResult. getItem returns null and getItemId returns 0, so
     * callers must index the list themselves, as the click listener does.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BookingResult bookingResult = myBookingsResult.get(position);

            // Row views are recycled, so every view below is set on each call, including the
            // separator and progress visibility, or a row would keep state from a previous
            // booking.
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.demandes_list_row, null);

            TextView txtViewDay = convertView.findViewById(R.id.textViewYourDemandFormDay);
            TextView txtViewTime = convertView.findViewById(R.id.textViewYourDemandFormTime);
            TextView txtViewNumber = convertView.findViewById(R.id.textViewYourDemandFormNumber);
            TextView txtViewStatus = convertView.findViewById(R.id.textViewYourDemandFormStatus);
            TextView txtViewComment = convertView.findViewById(R.id.textViewYourDemandFormComment);
            ImageView imageViewSeparator = convertView.findViewById(R.id.imageViewDemandSeparator);
            final BookingLoadingBar progress = convertView.findViewById(R.id.progressBookingLoadingBar);

            UiEngine.applyCustomFont(txtViewDay, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
            UiEngine.applyCustomFont(txtViewTime, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
            UiEngine.applyCustomFont(txtViewNumber, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
            UiEngine.applyCustomFont(txtViewStatus, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);

            // The progress bar replaces the separator only when isMaintenant is true and the
            // manager reports the status as pending.
            if (bookingResult.isMaintenant() && BookingManager.getInstance().isBookingPending(bookingResult.getStatus())) {
                imageViewSeparator.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // Reusing the cached BookingProgress keeps a row's progress when it scrolls away
                // and back. Otherwise a new one starting at 0 is created and stored under the
                // booking id.
                if (progressMap.containsKey(bookingResult.getId())) {
                    progress.setBookingProgress(progressMap.get(bookingResult.getId()), DemandesListFragment.this);
                } else {
					BookingProgress bookingProgress = new BookingProgress(bookingResult, 0, null);
                    progress.setBookingProgress(bookingProgress, DemandesListFragment.this);
					progressMap.put(bookingResult.getId(), bookingProgress);
                }

            } else {
                imageViewSeparator.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }


            if (bookingResult.getDate() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(bookingResult.getDate());
            }
            txtViewNumber.setText(getString(R.string.bookings_number) + " " + bookingResult.getBookingAxygestId());
            txtViewStatus.setText(bookingResult.getBookingStatus().toString());
            // The day and time labels are filled by the static helper on
            // MainDemandesFragmentActivity.
            MainDemandesFragmentActivity.fillDatesLabel(txtViewDay, txtViewTime, bookingResult);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // Returns 0 while no list has been loaded, so the ListView can be drawn before any
            // data arrives.
            return myBookingsResult != null ? myBookingsResult.size() : 0;
        }
    };
 
	@Override
	public void updateStatus(Integer reqId, String status) { 
		Logger.instance().v("Demandes-Update Status", reqId + " " + status, false); 
	}
	
	/**
	 * A CTHttpError goes to the error handler, and a non-null result refreshes the UI. Any other
	 * exception, or a null result without an error, is only logged.
	 */
	@Override
	public void handleRequestFinished(Integer reqId, Throwable exception,
			Object results) { 
		Logger.instance().v("Demandes-Request Finished", reqId + " " + exception + results, false); 
		if(REQUEST_ID_BOOKINGS_LIST == reqId.intValue()) { 
			if(exception != null && (exception instanceof CTHttpError)) {
				handleGetBookingListError((CTHttpError) exception);
				return;
			} else if (results != null) {
				fillUI();
				return;
			}  
		}
	}
	
	/**
	 * Cases are tried in order: a timeout per RequestHandler, then -1 as a connection error, then
	 * 401, which logs out and shows login. Anything else shows the server message only if it is
	 * non-empty. For example, a 401 carrying a message shows no dialog, only the logout.
	 */
	private void handleGetBookingListError(CTHttpError error) {
		int errorCode = error.getStatusCode(); 
		String errorMsg = error.getErrorMsg(); 
		
		if(RequestHandler.isRequestTimedOut(errorCode)) { 
			ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity()); 
		} else if(errorCode == -1) { 
			ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity()); 
		} else if(errorCode == 401) {
			UserManager.getInstance().logoutAndShowLogin((MainFragmentActivity) getActivity());
		} else { 
			if(!Utilities.isNullString(errorMsg)) {
				ErrorDialog.showMessageDialog(null, errorMsg, getActivity()); 
			}
		} 
	}

	@Override
	public void requestCanceled(Integer reqId, Throwable cause) { 
		Logger.instance().v("Demandes-Request Canceled", reqId + " " + cause, false); 
	}
	
	@Override
	public void onBack() {
		Logger.instance().v("Demandes List Fragment-", "OnBack", false); 
		goBack(); 
	} 
	
	/**
	 * Pops to home rather than one step back, so both the back key and the relabelled validate
	 * button leave this screen for home.
	 */
	private void goBack() {
		((MainFragmentActivity) getActivity()).popToHome(getActivity());
	} 
}
