/*
 * Runs the booking confirmation screen: it shows a nested registration form, checks that the
 * requested time is still allowed, and sends the booking to the backend. onCreateView builds the
 * layout once and reuses it, finds the nested form fragment and fixes the allowed time window.
 * onResume sets up the activity's cancel and validate buttons and the login state. A validate tap
 * books or signs up. The request result comes back through handleRequestFinished, which shows an
 * error dialog or queues a transition on a pause-aware handler. Layout height changes show or hide
 * the activity footer when the soft keyboard opens or closes.
 */
package com.selrolin.android.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.BookingOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Consts;
import com.selrolin.android.utils.PauseHandler;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import java.util.Calendar;
import java.util.Date;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class ConfirmationFragment extends TrackedFragment implements FragmentBackObserver, RequestObserver {
	/**
	 * The message code posted by handleRequestFinished and checked in ThisPauseHandler; it is
	 * static so that static nested class can read it.
	 */
	private static int TRANSITION_MESSAGE = 1;
	/**
	 * Passed to BookingOperation and compared in handleRequestFinished, so only this booking
	 * request's outcome drives the screen.
	 */
	private static final int REQUEST_ID_BOOKING 	= 1;
	/**
	 * Cached root view, returned again by later onCreateView calls because the instance is
	 * retained.
	 */
	MainConfirmationLayout view;
	/**
	 * Set only through newInstance and read by doBooking when building the request.
	 */
	BookingRequest booking = null;
	/**
	 * Bounds of the allowed booking time, fixed when the view is created, not when the user taps
	 * confirm.
	 */
	private Calendar minTime, maxTime;	
	RegisterFormFragment fragmentRegistrationForm;
	LinearLayout layoutConfirmationLogin;
	/**
	 * Remembers that the form was already filled from the logged-in user, so later resumes do not
	 * overwrite what the user typed.
	 */
	boolean isLoginFormFilledBefore = false;
	/**
	 * Static, so shared by all instances; holds the time of the last accepted validate tap, and 0
	 * means the next tap is never throttled.
	 */
	public static long lastValiderTimeInMillis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		lastValiderTimeInMillis = 0;
		// Keeps the booking, the cached view and the time window across configuration changes;
		// onCreateView depends on this to reuse the view.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();		
		doTrack();
		//activate the callBack for back button
		((MainFragmentActivity)getActivity()).addBackObserver(ConfirmationFragment.this);
		
		// Called here as well as in onCreateView, so the cancel and validate handlers are set
		// again each time the fragment comes back into view.
		handleButtonsEvents();
		
		// Checked on every resume, so a login done from the screen opened by
		// layoutConfirmationLogin shows up when the user returns.
		handleUserStatus();
		
		// Lets a booking transition that was queued while paused run now.
		pauseHandler.resume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		//remove the callBack for back button
		((MainFragmentActivity)getActivity()).removeBackObserver(ConfirmationFragment.this);
		pauseHandler.pause();
	}
	
	/**
	 * Fills the form from the user only on the first resume after logging in and hides the login
	 * prompt; logging out clears the flag so the next login fills the form again.
	 */
	private void handleUserStatus(){
		boolean isLoggedIn = UserManager.getInstance().isUserLoggedIn();
		if( isLoggedIn ){			
			if( ! isLoginFormFilledBefore ){
				fragmentRegistrationForm.handleLoggedInUser(UserManager.getInstance().getUser());
				layoutConfirmationLogin.setVisibility(View.GONE);
			}			
			isLoginFormFilledBefore = true;
		}else{
			layoutConfirmationLogin.setVisibility(View.VISIBLE);			
			isLoginFormFilledBefore = false;
		}

		fragmentRegistrationForm.showClientReferenceField(true);

		String subscriberCode = UserManager.getInstance().getSubscriberCode();
		// For a logged-in user with an empty subscriber code or "0", the mobile field is disabled;
		// a code like "123" leaves it editable.
		if( isLoggedIn && (Utilities.isNullString(subscriberCode) || subscriberCode.compareTo("0")==0) ){
			fragmentRegistrationForm.disableMobileField();
		}
	}
	
	/**
	 * The booking is stored in a plain field, not in the arguments bundle.
	 */
	public static ConfirmationFragment newInstance(BookingRequest booking){
		ConfirmationFragment confirmationFragment = new ConfirmationFragment();
		confirmationFragment.booking = booking;
		return confirmationFragment;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// A View can have only one parent, so the cached view is detached from a different old
		// container before it is returned.
		if(view != null) {
			ViewParent parent = view.getParent();
			if(parent != null && parent != container) {
				((ViewGroup)parent).removeView(view);
			}			
			return view;
		}
			
		view = new MainConfirmationLayout(getActivity());
		// Resets the static flag so a freshly built screen uses the normal exit animation.
		isDisableExitAnimation = false;

		//As we are using fragment inside fragment: This is the distinction between fragment id attribute inside layout xml and android:id tag
		fragmentRegistrationForm = (RegisterFormFragment) getFragmentManager().findFragmentById(R.id.fragmentRegistrationForm);
		layoutConfirmationLogin = view.findViewById(R.id.layoutConfirmationLogin);
		fragmentRegistrationForm.handleTheme(true);
		fragmentRegistrationForm.setGoingBackToOriginalFragment(true);
		
		// Example: with a minimum delay of 30 and the view built at 10:00, minTime is 10:25, so a
		// request for 10:20 is rejected unless it is immediate.
		minTime = Calendar.getInstance();
		//allow a 5 minute margin below the minimum delay
		minTime.add(Calendar.MINUTE, BookingManager.getInstance().getMinDelay()-5);
		maxTime = Calendar.getInstance();
	    maxTime.add(BookingManager.getInstance().getMaxDelayTimeType(), BookingManager.getInstance().getMaxDelay());
	    
        handleButtonsEvents();
        applyFonts();        
        TextView textViewConfirmationLogin = ((TextView)view.findViewById(R.id.textViewConfirmationLogin));
        textViewConfirmationLogin.setText(" " + getString(R.string.confirmation_description_login2));
		return view;
	}

	private void handleButtonsEvents(){
		MainFragmentActivity activity = (MainFragmentActivity)getActivity();
		activity.enableMenuButton(null);
		activity.disableMessagesButton();
		activity.enableCancelButton(v -> goBack(), ConfirmationFragment.this.getString(R.string.cancel));
		activity.enableValidateButton(ConfirmationFragment.this.getString(R.string.confirm), v -> {
					// Throttles repeated taps: a tap 1.9 s or 2.9 s after the last accepted one
					// gives 1 or 2 whole seconds and is ignored, while one 3.0 s later is
					// accepted.
					if( lastValiderTimeInMillis > 0 ) {
						long diffTimeInMillis = Calendar.getInstance().getTimeInMillis() - lastValiderTimeInMillis;
						long diffTimeInSec = diffTimeInMillis / 1000;
						Logger.instance().v("Valider Diff Time", "Time Seconds: " + diffTimeInSec + " MS: " + diffTimeInMillis, false);
						if (diffTimeInSec <= 2) {
							return; //ignore repeated taps within a short interval
						}
					}
					// Stored before booking or signup starts, so a failing attempt also starts the
					// throttle interval.
					lastValiderTimeInMillis = Calendar.getInstance().getTimeInMillis();

					// Logged-out users go through signup in the form fragment, and no booking
					// request is sent from here.
					if (UserManager.getInstance().isUserLoggedIn()) {
						doBooking();
					}else{
						fragmentRegistrationForm.doSignup();
					}
				});

        // Opens the login screen; after returning, onResume runs handleUserStatus and picks up the
        // new state.
        layoutConfirmationLogin.setOnClickListener(v -> UserManager.getInstance().openLoginScreen(ConfirmationFragment.this.getActivity()) );				
	}
	
	private void goBack(){
		showCancelConfirmationDialog();		
	}

	private void doBooking() {

		Date timeSelected = booking.getRequestDateToServer();
		Calendar.getInstance().getTime();
		Logger.instance().v("doBooking()",booking.getRequestDateToServer() + " " + minTime.getTime() + " " + maxTime.getTime() + " " + timeSelected.after(minTime.getTime())+" "+timeSelected.before(maxTime.getTime()), false);

		// Immediate bookings skip the window check; others need isMinMinutesAllowed and a time
		// strictly between minTime and maxTime, bounds excluded.
		if(booking.isMaintenant() || ( BookingManager.getInstance().isMinMinutesAllowed(booking) && timeSelected.after(minTime.getTime()) && timeSelected.before(maxTime.getTime()))){
			// A non-empty message from the form means invalid input, so only a dialog is shown and
			// no request is made.
			String msg = fragmentRegistrationForm.getErrorMsg();
			if(Utilities.isNullString(msg)){
				String titre = fragmentRegistrationForm.isMale() ? "MR" : "MME";
				String firstName = fragmentRegistrationForm.getFirstName();
				String lastName = fragmentRegistrationForm.getLastName();
				// The form's prefix gets a leading plus, for example "33" becomes "+33".
				String mobilePhoneCode = "+" + fragmentRegistrationForm.getMobilePrefix();
				String mobilePhone = fragmentRegistrationForm.getMobileNumber();
				String email = fragmentRegistrationForm.getEmail();
				String clientReference = fragmentRegistrationForm.getClientReference();
				Logger.instance().v("Booking", titre+" "+firstName+" "+lastName+" "+mobilePhone+" "+email+" "+clientReference, false);

				final BookingOperation bookingOperation = new BookingOperation(titre, firstName, lastName, mobilePhoneCode, mobilePhone,
                        email, clientReference, booking, REQUEST_ID_BOOKING, true, getActivity());
				// Registering this fragment routes updateStatus, handleRequestFinished and
				// requestCanceled back here for REQUEST_ID_BOOKING.
				bookingOperation.addRequestObserver(this);
				bookingOperation.execute();
			}
			else
				ErrorDialog.showMessageDialog(null, msg, getActivity());
		}
		else
			ErrorDialog.showMessageDialog(null, getString(R.string.your_demand_time_exceeded), getActivity());

	}	
		
	private void applyFonts(){
		UiEngine.applyCustomFont((TextView)view.findViewById(R.id.textViewConfirmationOfInformationFormTitle), UiEngine.Fonts.HELVETICANEUELTPRO_TH_CN);
		UiEngine.applyCustomFont((TextView)view.findViewById(R.id.textViewConfirmationOfInformationFormSubTitle), UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
		UiEngine.applyCustomFont((TextView)view.findViewById(R.id.textViewConfirmationOfInformationFormDescription), UiEngine.Fonts.HELVETICANEUELTPRO_CN);

		UiEngine.applyCustomFont((TextView)view.findViewById(R.id.textViewConfirmationLoginDesc), UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont((TextView)view.findViewById(R.id.textViewConfirmationLogin), UiEngine.Fonts.HELVETICANEUELTPRO_CN);
	}
	
	private void showCancelConfirmationDialog() {
		// "No" has no listener and only closes the dialog; "yes" dismisses it, clears the home
		// screen's pending booking and pops to the root fragment.
		ErrorDialog.showMessageDialog(ConfirmationFragment.this.getString(R.string.attention), ConfirmationFragment.this.getString(R.string.bookings_leave_msg), ConfirmationFragment.this.getString(R.string.no), ConfirmationFragment.this.getString(R.string.yes), null, v -> {
            ErrorDialog.dismiss();
            if(HomeFragment.homeFragment!=null)
                HomeFragment.homeFragment.resetBookingRequest();
            ((MainFragmentActivity) ConfirmationFragment.this.getActivity()).popToRoot();
        }, getActivity());
	}

	@Override
	public void updateStatus(Integer requestId, String status) {
		Logger.instance().v("Booking-Update Status", requestId+" "+status, false);
	}
	
	@Override
	public void handleRequestFinished(Integer requestId, Throwable error, Object response) {
		Logger.instance().v("Booking-Request Finished", requestId+" "+error +" "+response, false);
		
		// Results for any other request id are ignored.
		if(REQUEST_ID_BOOKING == requestId){
			if(error != null){
				if(error instanceof CTHttpError){
					CTHttpError httpError 	= (CTHttpError)error;
					int statusCode 			= httpError.getStatusCode();
					String errorMsg 		= httpError.getErrorMsg();
				
					// Errors are checked in order: timeout, status -1 as a connection error, 401
					// logs out, then any server message; non-HTTP errors and HTTP errors with no
					// message fall through to the generic connection-error dialog.
					if (RequestHandler.isRequestTimedOut(statusCode)) {
						ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
						return;
					} else if (statusCode == -1){
						ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
						return;
					}else if( statusCode == 401){
						// An unauthorized response logs the user out and shows login without a
						// dialog.
						UserManager.getInstance().logoutAndShowLogin((MainFragmentActivity)getActivity());
						return;
					}else if(!Utilities.isNullString(errorMsg)){
						ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
						return;
					}
				}
				
				ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());;
				return;
			}
			
			// A null response with no error does nothing.
			if(response != null){
				if(HomeFragment.homeFragment!=null)
					HomeFragment.homeFragment.resetBookingRequest();

				//go to the right fragment
				Message msg = pauseHandler.obtainMessage(TRANSITION_MESSAGE, response);
				pauseHandler.sendMessage(msg);		
			}
		}
	}

	@Override
	public void requestCanceled(Integer requestId, Throwable error) {
		Logger.instance().v("Booking-Request Canceled", requestId+" "+error, false);
	}

	@Override
	public void onBack() {
		Logger.instance().v("Demandes List Fragment-", "OnBack", false);
		goBack();
	}

	/**
	 * Handles process messages, when this fragment is paused after doBooking() background process has finished.
	 * However, this handler send the generated message to the activity only if this activity is not paused.
	 * Otherwise it will retain the message and send it only when the activity is resumed again.
	 */
	private PauseHandler pauseHandler = new ThisPauseHandler();
	/**
	 * Static, so it holds no fragment reference; it works only with the activity it is given and
	 * the result in msg.obj.
	 */
	private static class ThisPauseHandler extends PauseHandler {
		@Override
		protected void processMessage(Activity activity, android.os.Message msg) {
			//do the transition to the next activity
			if (msg.what == TRANSITION_MESSAGE) {
				BookingResult bookingResult = (BookingResult) msg.obj;
		        TrackedFragment nextFragment;
		        // A canceled status leads to AcceptRejectDemandFragment(false), an immediate
		        // booking to InProgressDemandFragment, and anything else to
		        // AcceptRejectDemandFragment(true).
		        if(BookingManager.getInstance().isBookingCanceled(bookingResult.getStatus())) 
		        	nextFragment = AcceptRejectDemandFragment.newInstance(false);
		        else if(bookingResult.isMaintenant())
		        	nextFragment = InProgressDemandFragment.newInstance();
		        else
		        	nextFragment = AcceptRejectDemandFragment.newInstance(true);		        	
		        
		        MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)activity;
		        mainFragmentActivity.launchNewFragment(nextFragment, false);		        
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy(); 
		try{
			// Removes the nested form fragment from the activity's support fragment manager; any
			// exception, such as one from a detached activity, is caught and printed.
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.remove(fragmentRegistrationForm);
			transaction.commit();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Static flag: while it is set, leaving this screen uses the no_change animation instead of
	 * the default one; onCreateView clears it.
	 */
	public static boolean isDisableExitAnimation = false;
	public Animation onCreateAnimation(int transit, boolean enter,  int nextAnim) {
		if(isDisableExitAnimation && !enter)
			return AnimationUtils.loadAnimation(getActivity(), R.anim.no_change);
		else
			return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	/**
	 * Inflates the confirmation layout to fill its parent and watches its own height changes to
	 * detect the soft keyboard.
	 */
	public class MainConfirmationLayout extends LinearLayout{

		public MainConfirmationLayout(Context context) {
			super(context);
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.confirmation, this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			param.weight = 1;
			setLayoutParams(param);
			
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			Logger.instance().v("onSizeChanged",h+"  "+oldh+" IsKeyboardUp? " + (h<oldh), false);
			// Changes smaller than MIN_KEYBOARD_HEIGHT are ignored; a shrink sends 0 to hide the
			// footer, and growth sends 1 to show it.
			if(Math.abs(oldh-h) < Consts.MIN_KEYBOARD_HEIGHT)
				return ;
			
			if(h < oldh)
				handler.sendEmptyMessage(0);
			else
				handler.sendEmptyMessage(1);
		}
		
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the fragment; message 0 hides the footer and 1 shows it.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				((MainFragmentActivity)getActivity()).hideFooter();
			}
			else if(msg.what == 1){
				((MainFragmentActivity)getActivity()).showFooter();
			}
		};
	};
}
