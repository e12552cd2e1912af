/*
 * Shows the details of one current booking as a two-page pager (map, then text) and keeps
 * BookingDetailLooperService running for that booking's id while the fragment exists. It is built
 * either from a full BookingResult or from a bare id; in the id case a loading dialog stays up
 * until the service's first broadcast without a status code. Between onResume and onPause it
 * handles back presses and the service's broadcasts: error codes become dialogs, and received
 * details replace bookingResult and may switch to another fragment or activity by status. The
 * host's cancel button opens a confirmation dialog, then a BookingDeleteOperation whose outcome
 * returns through handleRequestFinished. The host must be a MainFragmentActivity, since every hook
 * goes through getActivityCasted.
 */
package com.selrolin.android.view.fragments.currentBookingDetails;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrolin.android.BookingDetailLooperService;
import com.selrolin.android.R;
import com.selrolin.android.controller.backend.BookingDeleteOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.view.AlphaTaxiLoadingDialog;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.fragments.AcceptRejectDemandFragment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class CurrentBookingDetailsFragment extends Fragment implements RequestObserver, FragmentBackObserver {
    /**
     * Argument keys read by onCreate; the saved-state key "bookingResult" is a separate literal
     * shared by onSaveInstanceState and onCreate.
     */
    private static final String BOOKING_RESULT = "booking_result";
    private static final String BOOKING_ID = "booking_id";
    /**
     * Formats the booking date for the cancel confirmation as two-digit day and month and a
     * four-digit year, using the default locale.
     */
    private final SimpleDateFormat dialogDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Passed to BookingDeleteOperation and compared in handleRequestFinished, so only the delete
     * result triggers the success flow.
     */
    private static final int REQUEST_ID_BOOKING_DELETE = 1;
    /**
     * Cached across onCreateView calls so the pager, adapter and arrow listeners are built only
     * once per fragment instance.
     */
    private View view;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ImageView rightArrow;
    private ImageView leftArrow;

    /**
     * Latest known details, from saved state, arguments or a broadcast; stays null in the by-id
     * path until the service delivers details, while deleteBooking and the confirmation dialog
     * dereference it.
     */
    private BookingResult bookingResult;
    private long bookingId;
    /**
     * Set only in the by-id path; hidden by the first broadcast without a status code and
     * dismissed in onDestroy.
     */
    private Dialog dialog;
    private final String SERVICENAME = "com.selrolin.android.BookingDetailLooperService";


    /**
     * Throws ClassCastException if the host is not a MainFragmentActivity; the button,
     * back-observer and navigation calls all rely on this cast.
     */
    public MainFragmentActivity getActivityCasted() {
        return (MainFragmentActivity) getActivity();
    }

    /**
     * Use when the details are already known; onCreate reads the id from them and shows no loading
     * dialog.
     */
    public static CurrentBookingDetailsFragment newInstance(BookingResult bookingResult) {
        CurrentBookingDetailsFragment fragment = new CurrentBookingDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BOOKING_RESULT, bookingResult);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Use when only the id is known; onCreate shows a loading dialog until the service broadcasts
     * a result.
     */
    public static CurrentBookingDetailsFragment newInstance(long bookingId) {
        CurrentBookingDetailsFragment fragment = new CurrentBookingDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(BOOKING_ID, bookingId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments; a state saved before any details arrived falls back to
        // the arguments.
        if (savedInstanceState != null && savedInstanceState.getSerializable("bookingResult") != null) {
            bookingResult = (BookingResult) savedInstanceState.getSerializable("bookingResult");
            bookingId = bookingResult.getBookingAxygestId();
        } else if (bookingResult == null && getArguments().getSerializable(BOOKING_RESULT) != null) {
            bookingResult = (BookingResult) getArguments().getSerializable(BOOKING_RESULT);
            bookingId = bookingResult.getBookingAxygestId();
        } else {
            bookingId = getArguments().getLong(BOOKING_ID);
            dialog = AlphaTaxiLoadingDialog.showDialog(getContext());
        }
        // The service gets the id as a long extra BOOKING_ID_KEY; it is 0 if neither argument key was
        // set.
        Intent intent = new Intent(getContext(), BookingDetailLooperService.class);
        intent.putExtra(BookingDetailLooperService.BOOKING_ID_KEY, bookingId);
        // Started on every onCreate, including after recreation, and stopped only in onDestroy, so
        // polling spans the fragment's whole life rather than its visible time.
        getActivity().startService(intent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A view that still has a parent cannot be added to another container, so the cached view
        // is detached from its old parent before being returned again.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent != container) ((ViewGroup) parent).removeView(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_pending_booking_details, container, false);
            // Set up the ViewPager with the sections adapter.
            mViewPager = view.findViewById(R.id.container);

            // Uses the fragment's own manager rather than the child manager, so the two pages are
            // hosted alongside this fragment.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
            mViewPager.setAdapter(mSectionsPagerAdapter);
            rightArrow = view.findViewById(R.id.right_nav);
            leftArrow = view.findViewById(R.id.left_nav);
            // Arrows move one page; ViewPager clamps the index, so pressing past either end stays
            // on the current page.
            rightArrow.setOnClickListener(viewClick -> mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1));
            leftArrow.setOnClickListener(viewClick -> mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1));
            // Hidden up front because the pager starts on page 0 and onPageSelected does not fire
            // for that initial page.
            leftArrow.setVisibility(View.GONE);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // With two pages, position 1 hides the right arrow and shows the left;
                    // position 0 does the reverse.
                    rightArrow.setVisibility(position == mSectionsPagerAdapter.getCount() - 1 ? View.GONE : View.VISIBLE);
                    leftArrow.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            mViewPager.setCurrentItem(0);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // May store null in the by-id path before any broadcast arrives, which makes onCreate fall
        // back to the arguments on recreation.
        outState.putSerializable("bookingResult", bookingResult);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        getActivityCasted().stopService(new Intent(getActivity(), BookingDetailLooperService.class));
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivityCasted().addBackObserver(this);
        IntentFilter filter = new IntentFilter(BookingDetailLooperService.INTENT_FILTER);
        // Registered only while resumed and not exported, so only in-app broadcasts reach this
        // fragment; onPause unregisters it.
        ContextCompat.registerReceiver(getActivity(), responseReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Paired with stopListeningForNotifications in onPause, so notification listening follows
        // visibility while the service itself follows the fragment's life.
        BookingDetailLooperService.startListeningForNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivityCasted().removeBackObserver(this);
        getActivity().unregisterReceiver(responseReceiver);
        BookingDetailLooperService.stopListeningForNotifications();
    }

    private void deleteBooking() {
        // Deletes using the current bookingResult, with this fragment as observer of the outcome.
        BookingDeleteOperation bookingDeleteOperation = new BookingDeleteOperation(bookingResult, REQUEST_ID_BOOKING_DELETE, true, getActivity());
        bookingDeleteOperation.addRequestObserver(this);
        bookingDeleteOperation.execute();
    }

    @Override
    public void updateStatus(Integer requestID, String statusText) {
        Logger.instance().v("Booking-Details Status", requestID + " " + statusText, false);
    }

    @Override
    public void handleRequestFinished(Integer requestID, Throwable error, Object result) {
        Logger.instance().v("Booking-Details Finished", requestID + " " + error + result, false);
        // HTTP errors: a timeout code shows the timeout text, -1 a connection error, otherwise the
        // server message if it is not empty; errors of other types fall to the else branch, which
        // acts only on a non-null result.
        if (error != null && error instanceof CTHttpError) {
            int errorCode;
            String errorMessage;
            CTHttpError httpError = (CTHttpError) error;
            errorCode = httpError.getStatusCode();
            errorMessage = httpError.getErrorMsg();
            if (RequestHandler.isRequestTimedOut(errorCode))
                ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
            else if (errorCode == -1)
                ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
            else if (!Utilities.isNullString(errorMessage))
                ErrorDialog.showMessageDialog(null, errorMessage, getActivity());
        } else {
            // Delete success marks the booking deleted in BookingManager, shows the message with
            // its id, disables the cancel button so the delete cannot be sent again, and the OK
            // button leaves via goBack.
            if (REQUEST_ID_BOOKING_DELETE == requestID && result != null) {
                BookingManager.getInstance().setBookingAsDeleted(bookingResult);
                String message = String.format(getString(R.string.bookings_cancel_success_msg), bookingResult.getBookingAxygestId());
                getActivityCasted().disableCancelButton();
                ErrorDialog.showMessageDialog(null, message, getString(R.string.ok), null,
                        v -> {
                            ErrorDialog.dismiss();
                            goBack();
                        }, null, getActivity());
            }
        }
    }

    private void showDeleteConfirmationDialog() {
        // Uses the localized today text for today's bookings, otherwise the formatted date; the
        // message is filled with the booking id and that date.
        String dateStr = Utilities.isToday(bookingResult.getDate()) ? getString(R.string.today) : dialogDateFormat.format(bookingResult.getDate());
        String message = String.format(getString(R.string.bookings_cancel_msg), bookingResult.getBookingAxygestId(), dateStr);
        // The no button has a null listener; only yes dismisses the dialog and starts the delete.
        ErrorDialog.showMessageDialog(getString(R.string.attention), message, getString(R.string.no), getString(R.string.yes),
                null, v -> {
                    ErrorDialog.dismiss();
                    deleteBooking();
                }, getActivity());
    }

    @Override
    public void requestCanceled(Integer requestID, Throwable error) {
        Logger.instance().v("Booking-Details Canceled", requestID + " " + error, false);
    }


    /**
     * Reacts to service broadcasts: a "statusCode" extra means a failed poll and is shown as an
     * error, its absence hides the loading dialog; separately, any "BookingDetails" extra replaces
     * bookingResult and may change screens.
     */
    BroadcastReceiver responseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String statusCodeText = bundle.getString("statusCode");
            if (statusCodeText != null) {
                // The code arrives as text and is parsed, so "-1" takes the connection-error
                // branch.
                int errorCode = Integer.parseInt(statusCodeText);
                if (RequestHandler.isRequestTimedOut(errorCode))
                    ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
                else if (errorCode == -1)
                    ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
                else {
                    String errorMessage = bundle.getString("errorMessage");
                    if (!Utilities.isNullString(errorMessage))
                        ErrorDialog.showMessageDialog(null, errorMessage, getActivity());
                }
            } else {
                if (dialog != null) {
                    // Hidden here, not dismissed; dismissal happens in onDestroy.
                    dialog.hide();
                }
            }
            BookingResult receivedBookingResult = (BookingResult) bundle.getSerializable("BookingDetails");
            if (receivedBookingResult != null) {
                bookingResult = receivedBookingResult;
                // CANCELED swaps this fragment for an AcceptRejectDemandFragment on the same id;
                // PERSON_ON_BOARD and RIDE_ENDED open MainDemandesFragmentActivity carrying the
                // details; any other status only updates the stored result.
                switch (receivedBookingResult.getBookingStatus()) {
                    case CANCELED: {
                        getActivityCasted().removeFragment(CurrentBookingDetailsFragment.this);
                        AcceptRejectDemandFragment fragment = AcceptRejectDemandFragment.newInstance(false, false, receivedBookingResult.getBookingAxygestId());
                        getActivityCasted().launchNewFragment(fragment, false);
                        break;
                    }
                    case PERSON_ON_BOARD:
                    case RIDE_ENDED: {
                        Intent i = new Intent(getActivity(), MainDemandesFragmentActivity.class);
                        i.putExtra("bookingResult", receivedBookingResult);
                        startActivity(i);
                        break;
                    }
                }
            }
        }
    };

    private void handleButtonsEvents() {

        // Configures the host's bottom buttons: no menu action, cancel opens the confirmation,
        // validate is relabelled back and leaves, messages disabled.
        getActivityCasted().enableMenuButton(null);
        getActivityCasted().enableCancelButton(
                v -> showDeleteConfirmationDialog(), getString(R.string.cancel));
        getActivityCasted().enableValidateButton(getString(R.string.back), v -> goBack());
        getActivityCasted().disableMessagesButton();

    }

    /**
     * Leaves by starting MainDemandesFragmentActivity and finishing the host, rather than popping
     * a back stack.
     */
    private void goBack() {
        Logger.instance().v("Go Back", "getActivity(): " + this, false);
        Intent intent = new Intent(getActivity(), MainDemandesFragmentActivity.class);
        startActivity(intent);
        getActivityCasted().finish();
    }

    @Override
    public void onBack() {
        Logger.instance().v("Demandes List Fragment-", "OnBack", false);
        goBack();
    }

    /**
     * Returns 0 while no details are known, even in the by-id path where bookingId is already set.
     */
    public long getCurrentBookingId() {
        if (bookingResult != null)
            return bookingResult.getBookingAxygestId();
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs on attach, before onCreate, so the host buttons are configured as soon as the
        // fragment joins the activity.
        handleButtonsEvents();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Fixed two-page adapter; both page fragments are created once when the adapter is built and
     * handed back on every getItem call.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {


        private CurrentBookingDetailsMap mapFragment = (CurrentBookingDetailsMap) Fragment.instantiate(getActivity(), CurrentBookingDetailsMap.class.getName());
        private CurrentBookingDetailsTextFragment currentBookingDetailsTextFragment = (CurrentBookingDetailsTextFragment) Fragment.instantiate(getActivity(), CurrentBookingDetailsTextFragment.class.getName());

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only 0 and 1 occur, because getCount returns 2.
            switch (position) {
                case 0:
                    return mapFragment;
                case 1:
                    return currentBookingDetailsTextFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Map";
                case 1:
                    return "Booking Details";
            }
            return null;
        }
    }
}
