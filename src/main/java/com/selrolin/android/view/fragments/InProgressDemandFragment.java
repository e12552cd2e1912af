/*
 * Shows a progress bar while a booking request waits for an answer, polling the server for the
 * booking's status and redirecting once that status is settled. A single-thread scheduler runs
 * refreshJob at a fixed rate, and each run posts a message to the main handler. The handler
 * advances the bar and, unless a request is already out, starts a BookingProgressOperation. Its
 * reply arrives in handleRequestFinished, which replaces bookingResult and runs
 * checkBookingResultStatus; an accepted booking opens its details, a canceled one swaps in
 * AcceptRejectDemandFragment. Push callbacks can change the stored status directly, and onResume
 * re-checks it. If the bar would reach 100 with no settled answer, polling stops and goBack leaves
 * for the requests list.
 */
package com.selrolin.android.view.fragments;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.BookingProgressOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.NotificationManager;
import com.selrolin.android.controller.managers.PushReceivedObserver;
import com.selrolin.android.controller.managers.UserLoginObserver;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.User;
import com.selrolin.android.view.MainCurrentBookingDetailsFragmentActivity;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.Logger;

public class InProgressDemandFragment extends TrackedFragment implements FragmentBackObserver, RequestObserver, PushReceivedObserver, UserLoginObserver {

    /**
     * Id given to each BookingProgressOperation, so handleRequestFinished can tell its reply from
     * others.
     */
    private static final int REQUEST_ID_BOOKING = 1;
    /**
     * Message codes for handler: any code other than HANDLER_UPDATE_PROGRESS stops polling, and
     * only HANDLER_FAIL_REDIRECT also leaves the screen.
     */
    private final int HANDLER_UPDATE_PROGRESS = 0, HANDLER_FAIL_REDIRECT = 2;
    /**
     * Set when a status request is sent and cleared when any request finishes, so ticks arriving
     * meanwhile don't send a second request.
     */
    boolean isOperationInProgress = false;
    /**
     * Set only by onUserLoggedOut and reset nowhere in this class; once true, onResume pops to
     * root instead of polling.
     */
    boolean isUserLoggedOut = false;
    private View view;
    private TextView textViewProgressTitle;
    private TextView textViewProgressDesc;
    private TextView textViewProgressDesc2;
    private ProgressBar progressBarProgressLoading;

    private Handler handler;
    /**
     * Booking being waited on: taken from BookingManager when the view is first built, replaced by
     * each accepted server reply, and edited in place by push callbacks.
     */
    private BookingResult bookingResult;
    /**
     * Non-null only while polling; handleRequestFinished drops replies that arrive when it is
     * null.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Runs on the scheduler's worker thread, so it only reads the bar and hands UI work to
     * handler. If PROGRESS_BAR_INTERVAL were 10: at progress 80, 80 + 10 < 100 and another tick is
     * posted; at 90, 100 is not below 100, so polling stops and the fail redirect is sent.
     */
    private Runnable refreshJob = () -> {
        if (isCallNextRequest()) {
            handler.sendEmptyMessage(HANDLER_UPDATE_PROGRESS);
        } else {
            stopScheduler();
            handler.sendEmptyMessage(HANDLER_FAIL_REDIRECT);
        }
    };

    public InProgressDemandFragment() {


        // The no-argument Handler binds to the looper of the thread that constructs the fragment,
        // and handleMessage touches views from that looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Each tick advances the bar by one interval and asks the server for the status.
                // HANDLER_FAIL_REDIRECT stops polling and leaves for the requests list.
                if (msg.what == HANDLER_UPDATE_PROGRESS) {
                    // Based on the bar's current value, so the bar moves one interval per tick
                    // whether or not a reply has come back.
                    int progress = progressBarProgressLoading.getProgress() + Consts.PROGRESS_BAR_INTERVAL;

                    updateProgressStatus(progress);
                    checkBookingProgress();
                } else {
                    stopScheduler();
                    // The redirect is skipped when the fragment isn't resumed, since goBack starts
                    // an activity through getActivity().
                    if (msg.what == HANDLER_FAIL_REDIRECT && isResumed())
                        goBack();
                }
            }

        };
    }

    @Override
    public void onResume() {
        super.onResume();

        //Track
        doTrack();
        // Back Button subscription
        ((MainFragmentActivity) getActivity()).addBackObserver(this);
        // Polls only while a user is logged in and no logout was reported; otherwise the screen is
        // abandoned and the container popped to root.
        if (!isUserLoggedOut && UserManager.getInstance().isUserLoggedIn()) {
            startScheduler();

            // Push Subsciption
            NotificationManager.getInstance().setPushReceivedObserver(this);
        } else {
            stopScheduler();

            ((MainFragmentActivity) getActivity()).popToRoot();
        }

        // To check if there is action not executed
        checkBookingResultStatus(bookingResult);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainFragmentActivity) getActivity()).removeBackObserver(this);
        // With the push observer cleared and the scheduler stopped, a paused fragment gets neither
        // ticks nor pushes; onResume restores both.
        NotificationManager.getInstance().setPushReceivedObserver(null);

        stopScheduler();
    }

    public static InProgressDemandFragment newInstance() {
        InProgressDemandFragment fragment = new InProgressDemandFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The built view is kept: if it still exists it's detached from an old parent and reused,
        // and the one-time setup in the else branch runs only on the first call.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(view);
            }
        } else {
            // Registered once, here, and removed in onDestroy.
            UserManager.getInstance().addLoginObserver(this);
            // May be null; the status checks, polls and push handlers then do nothing.
            bookingResult = BookingManager.getInstance().getBookingResult();

            bindUI(container);
            fillUI();
            handleButtonsEvents();

            applyFonts();

        }

        return view;
    }

    private void bindUI(ViewGroup container) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.inprogress_demand, container, false);

        textViewProgressTitle = view.findViewById(R.id.textViewProgressTitle);
        textViewProgressDesc = view.findViewById(R.id.textViewProgressDesc);
        progressBarProgressLoading = view.findViewById(R.id.progressBarProgressLoading);
        textViewProgressDesc2 = view.findViewById(R.id.textViewProgressDesc2);

        // The second description is rendered from HTML and doubles as a tap target that opens the
        // requests list.
        textViewProgressDesc2.setText(Html.fromHtml(getString(R.string.inprogress_demand_desc2)));

    }

    private void handleButtonsEvents() {
        MainFragmentActivity mainFragmentActivity = ((MainFragmentActivity) getActivity());


        mainFragmentActivity.enableMenuButton(null);
        mainFragmentActivity.disableMessagesButton();
        mainFragmentActivity.disableCancelButton();

        // The validate button is relabelled as quit and leaves the same way as the back button.
        mainFragmentActivity.enableValidateButton(getString(R.string.quit), view -> goBack());

        // Opens the requests list first and pops this container to its root 200 ms later.
        textViewProgressDesc2.setOnClickListener(view -> {
            stopScheduler();

            startActivity(new Intent(getActivity(), MainDemandesFragmentActivity.class));
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            Handler handler = new Handler();
            Runnable delayrunnable = () -> ((MainFragmentActivity) getActivity()).popToRoot();
            handler.postDelayed(delayrunnable, 200);
        });
    }

    private void fillUI() {
        applyFonts();
    }


    private void applyFonts() {
        UiEngine.applyCustomFont(textViewProgressTitle, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
        UiEngine.applyCustomFont(textViewProgressDesc, UiEngine.Fonts.HELVETICANEUELTSTD_CN);
        UiEngine.applyCustomFont(textViewProgressDesc2, UiEngine.Fonts.HELVETICANEUELTSTD_CN);
    }


    /**
     * Shared by back, quit and the timed-out path: stops pushes and polling, resets the home
     * fragment's pending booking request when that static reference exists, opens the requests
     * list, and pops to root after 200 ms.
     */
    private void goBack() {
        // Turn off push receiver
        NotificationManager.getInstance().setPushReceivedObserver(null);

        // Reset data
        stopScheduler();
        if (HomeFragment.homeFragment != null) {
            HomeFragment.homeFragment.resetBookingRequest();
        }

        // Go To main
        Handler handler = new Handler();
        Runnable delayRunnable = () -> ((MainFragmentActivity) getActivity()).popToRoot();
        handler.postDelayed(delayRunnable, 200);
        startActivity(new Intent(getActivity(), MainDemandesFragmentActivity.class));
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void startScheduler() {
        stopScheduler();

        // A fresh pool is built each time because an executor cannot be restarted after shutdown.
        scheduler = Executors.newScheduledThreadPool(1);
        // The first run is immediate, then every PROGRESS_BAR_HITS_INTERVAL seconds.
        scheduler.scheduleAtFixedRate(refreshJob, 0, Consts.PROGRESS_BAR_HITS_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * Safe to call repeatedly; after shutdown no further periodic runs of refreshJob start.
     */
    private void stopScheduler() {
        if (scheduler != null)
            scheduler.shutdown();
        scheduler = null;
    }

    /**
     * Animates the bar to the given value, clamped to 100; once the bar reads 100 further calls
     * are ignored. Example: a call with 105 animates to 100.
     */
    private void updateProgressStatus(final int progress) {

        // To keep it constant at 100% once it reach 100%
        if (isProgressBarFilled()) {
            return;
        }

        Logger.instance().v("Update Progress", "progress: " + progress, false);

        Handler animationHandler = new Handler();
        Runnable delayRunnable = () -> {
            int progressValue = progress;
            if (progress > 100) {
                progressValue = 100;
            }

            ObjectAnimator animation = ObjectAnimator.ofInt(progressBarProgressLoading, "progress", progressValue);
            animation.setDuration(Consts.PROGRESS_BAR_ANIM_DURATION);

            animation.start();

        };
        // The animation is posted rather than started here, so it begins on a later pass of this
        // thread's message loop.
        animationHandler.post(delayRunnable);


    }

    /**
     * Fills the bar, then after 500 ms either opens the booking details with the current
     * bookingResult (accepted) or swaps in AcceptRejectDemandFragment (canceled); exceptions in
     * the delayed step are printed and otherwise dropped.
     */
    private void redirect(boolean isBookingAccepted) {
        // Polling stops at once, so a reply still in flight doesn't redirect a second time.
        stopScheduler();
        updateProgressStatus(100);

        Handler redirectHandler = new Handler();
        Runnable delayRunnable = () -> {
            stopScheduler();

            try {
                NotificationManager.getInstance().setPushReceivedObserver(null);

                if (isBookingAccepted) {
                    Intent intentDetails = new Intent(getActivity(), MainCurrentBookingDetailsFragmentActivity.class);
                    MainHomeFragmentActivity.isBackToRoot = true;
                    intentDetails.putExtra("booking_result", bookingResult);
                    startActivity(intentDetails);
                } else {
                    AcceptRejectDemandFragment fragment = AcceptRejectDemandFragment.newInstance(false);
                    ((MainFragmentActivity) getActivity()).launchNewFragment(fragment, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        };
        redirectHandler.postDelayed(delayRunnable, 500);
    }


    private boolean isProgressBarFilled() {
        return (progressBarProgressLoading.getProgress() >= 100);
    }

    private boolean isCallNextRequest() {
        return (progressBarProgressLoading.getProgress() + Consts.PROGRESS_BAR_INTERVAL) < 100;
    }

    /**
     * Sends at most one status request at a time and none when no booking is known; the booking id
     * is sent as a string.
     */
    private void checkBookingProgress() {
        if (!isOperationInProgress && bookingResult != null) {
            isOperationInProgress = true;

            // Create Request
            BookingProgressOperation operation = new BookingProgressOperation("" + bookingResult.getBookingAxygestId(),
                                                               REQUEST_ID_BOOKING,
                                                               false,
                                                               getActivity());
            operation.addRequestObserver(this);

            // Execute Request
            operation.execute();
        }
    }

    /**
     * A status that is neither canceled nor accepted changes nothing, so polling goes on.
     */
    private void checkBookingResultStatus(BookingResult result) {

        // No booking result yet
        if (result == null)
            return;

        // Reject or Cancel
        if (BookingManager.getInstance().isBookingCanceled(result.getStatus())) {
            redirect(false);
        }
        // Booking Accepted
        else if (BookingManager.getInstance().isBookingAccepted(result.getStatus())) {
            redirect(true);
        }
    }

    // -------------------------------
    // BackObserver Section
    // -------------------------------

    @Override
    public void onBack() {
        Logger.instance().v("Home Fragment-", "OnBack", false);
        goBack();
    }

    // -------------------------------
    // RequestObserver Section
    // -------------------------------

    @Override
    public void updateStatus(Integer requestId, String status) {
        Logger.instance().v("Booking-Update Status", requestId + " " + status, false);
    }

    @Override
    public void handleRequestFinished(Integer requestId, Throwable err, Object result) {
        Logger.instance().v("Booking-Request Finished", requestId + " " + err + result, false);

        // Cleared before the id check, for any request and any outcome, so the next tick can send
        // again.
        isOperationInProgress = false;

        if (REQUEST_ID_BOOKING == requestId) {
            if (err != null && err instanceof CTHttpError) {
                ((CTHttpError) err).getStatusCode();
            } else if (scheduler != null && result != null && result instanceof BookingResult) {

                // Update data
                bookingResult = (BookingResult) result;


                checkBookingResultStatus(bookingResult);
            }
        }
    }

    @Override
    public void requestCanceled(Integer requestId, Throwable err) {
        Logger.instance().v("Booking-Request Canceled", requestId + " " + err, false);
    }


    // ----------------------------------
    // PushReceivedObserver Section
    //-----------------------------------
    @Override
    public boolean onBookingAccepted(long bookingId) {
        // Returns true only for a push about the watched booking. It only edits the stored status,
        // which takes effect the next time checkBookingResultStatus runs on this object, as in
        // onResume.
        Logger.instance().v("onBookingAccepted - Progress", "ID: " + bookingId + " " + (bookingResult == null || bookingResult.getBookingAxygestId() != bookingId), false);

        if (bookingResult == null || bookingResult.getBookingAxygestId() != bookingId) return false;

        bookingResult.setStatus("11");

        return true;
    }

    @Override
    public boolean onBookingRejected(long bookingId) {
        // Same matching rule as onBookingAccepted; only the stored status changes.
        if (bookingResult == null || bookingResult.getBookingAxygestId() != bookingId) return false;

        if (bookingResult != null) {
            bookingResult.setStatus("A2");
        }

        return true;
    }

    @Override
    public boolean onBookingTaxiArrived(long bookingId) {
        // Taxi pushes are not handled here, so both return false.
        return false;
    }

    @Override
    public boolean onBookingTaxiLate(long bookingId) {
        return false;
    }

    //--------------------------------
    // UserLoginObserver Section
    //--------------------------------

    @Override
    public void onUserLoggedIn(User user) {
    }

    @Override
    public void onUserLoggedOut() {
        // Only records the logout; the next onResume reacts to it.
        isUserLoggedOut = true;
    }

    @Override
    public void onDestroy() {
        // Removes the login observer added on the first onCreateView.
        super.onDestroy();

        // Remove Subscription
        UserManager.getInstance().removeLoginObserver(this);
    }
}
