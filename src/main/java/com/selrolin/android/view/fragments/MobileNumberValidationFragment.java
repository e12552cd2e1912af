/*
 * Runs the screen where a user types an SMS code to confirm a mobile number. newInstance stores
 * password, user id and a going-back flag as arguments; the first onCreateView reads them and
 * builds a MainValidationLayout, which later calls return again. The Validate and Cancel buttons
 * belong to the host MainFragmentActivity; Validate sends an SMSConfirmOperation and the in-screen
 * button sends an SMSResendOperation. Both report to this fragment through RequestObserver, and
 * the request id tells them apart. After a successful confirmation or a cancel, the going-back
 * flag chooses between finishing this fragment and popping to home. The layout reads height
 * changes as the keyboard opening or closing and hides or shows the activity footer through
 * handler.
 */
package com.selrolin.android.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.SMSConfirmOperation;
import com.selrolin.android.controller.backend.SMSResendOperation;
import com.selrolin.android.model.Consts;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class MobileNumberValidationFragment extends TrackedFragment implements FragmentBackObserver, RequestObserver {

	/**
	 * Argument keys and request ids
	 */
	private static final String BUNDLE_KEY_PASSWORD = "passwordKeyBundle";
	private static final String BUNDLE_KEY_USERID = "userIDKeyBundle";
	private static final String BUNDLE_KEY_GOING_BACK = "goingBackKeyBundle";
	/**
	 * Each id is passed to its operation and comes back in handleRequestFinished, so the 401 and
	 * 403 cases can be tied to one request type.
	 */
	private static final int REQUEST_ID_SMS_CONFIRM = 1;
	private static final int REQUEST_ID_SMS_RESEND = 2;

	/**
	 * If arguments exist, the first onCreateView overwrites this with the argument value, so a
	 * setter call made before that is lost.
	 */
	boolean isGoingBackToOriginalFragment = false;

	String password;
	int userID;

	MainValidationLayout view;

	EditText editTextMobileNumberValidationFormCodeSms;
	TextView textViewMobileNumberValidationFormTitle, textViewMobileNumberValidationFormDescription, textViewMobileNumberValidationFormOr;
	Button buttonMobileNumberValidationFormAnotherCode;

	/**
	 * Message what 0 hides the activity footer and 1 shows it; other values are ignored. Posting
	 * through a Handler runs the change after onSizeChanged returns, not during layout.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if(msg.what == 0)
				((MainFragmentActivity)getActivity()).hideFooter();
			else if(msg.what == 1)
				((MainFragmentActivity)getActivity()).showFooter();
		}
	};

	// newInstance constructor for creating fragment with arguments
	public static MobileNumberValidationFragment newInstance(String userPassword, int userId, boolean goingBack) {
		MobileNumberValidationFragment mobileNumberValidationFormFragment = new MobileNumberValidationFragment();
		// Also set directly, though onCreateView reads the password again from the arguments.
		mobileNumberValidationFormFragment.password = userPassword;
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_PASSWORD, userPassword);
		args.putInt(BUNDLE_KEY_USERID, userId);
		args.putBoolean(BUNDLE_KEY_GOING_BACK, goingBack);
		mobileNumberValidationFormFragment.setArguments(args);
		return mobileNumberValidationFormFragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		((MainFragmentActivity) getActivity()).addBackObserver(this);

		doTrack();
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
		/**
		 * Return the view saved in this fragment in order to keep the form data.
		 */
		if (view != null) {
			// Returning the cached layout keeps the typed code; detaching first avoids adding a
			// view that already has a parent.
			ViewParent parent = view.getParent();
			if (parent != null && parent != container) {
				//Detach the view from its previous parent
				((ViewGroup) parent).removeView(view);
			}
			return view;
		}

		// Without arguments, userID stays 0, password stays null and the flag keeps its current
		// value.
		if (getArguments() != null) {
			userID = getArguments().getInt(BUNDLE_KEY_USERID);
			password = getArguments().getString(BUNDLE_KEY_PASSWORD);
			isGoingBackToOriginalFragment = getArguments().getBoolean(BUNDLE_KEY_GOING_BACK);
		}

		view = new MainValidationLayout(getActivity());

		editTextMobileNumberValidationFormCodeSms = view.findViewById(R.id.editTextMobileNumberValidationFormCodeSms);

		textViewMobileNumberValidationFormTitle = view.findViewById(R.id.textViewMobileNumberValidationFormTitle);
		textViewMobileNumberValidationFormDescription = view.findViewById(R.id.textViewMobileNumberValidationFormDescription);
		textViewMobileNumberValidationFormOr = view.findViewById(R.id.textViewMobileNumberValidationFormOr);
		buttonMobileNumberValidationFormAnotherCode = view.findViewById(R.id.buttonMobileNumberValidationFormAnotherCode);

		handleButtonsEvents();
		applyFonts();

		return view;
	}

	/**
	 * The footer buttons belong to the activity, so their listeners replace whatever the activity
	 * held before.
	 */
	private void handleButtonsEvents() {

		((MainFragmentActivity) getActivity()).enableValidateButton(getString(R.string.validate), view -> doSmsConfirmation());

		((MainFragmentActivity) getActivity()).enableCancelButton(view -> {
			// Same choice as after a successful confirmation.
			if (isGoingBackToOriginalFragment) {
				((MainFragmentActivity) getActivity()).finishFragmentOrActivity(getView());
			} else {
				((MainFragmentActivity) getActivity()).popToHome(getActivity());
			}
		});

		// The keyboard's Done action starts the same confirmation as Validate; other actions are
		// left to the default handling.
		editTextMobileNumberValidationFormCodeSms.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				doSmsConfirmation();
				return true;
			}
			return false;
		});

		buttonMobileNumberValidationFormAnotherCode.setOnClickListener(view -> resendSmsCode());

	}

	/**
	 * The keyboard is hidden before validating. An empty code shows a dialog and sends no request.
	 */
	private void doSmsConfirmation() {

		((MainFragmentActivity) getActivity()).hideKeyboard();

		String smsCode = editTextMobileNumberValidationFormCodeSms.getText().toString();
		//Check for empty field.
		if (TextUtils.isEmpty(smsCode)) {
			ErrorDialog.showMessageDialog(null, getString(R.string.error_sms_conf_empty), getActivity());
		} else {

			SMSConfirmOperation operation = new SMSConfirmOperation(userID, smsCode, password, REQUEST_ID_SMS_CONFIRM, true, getActivity());
			operation.addRequestObserver(this);
			operation.execute();
		}

	}

	/**
	 * The resend is sent without checks; a 403 reply appears as the max-resend message.
	 */
	private void resendSmsCode() {

		SMSResendOperation operation = new SMSResendOperation(userID, REQUEST_ID_SMS_RESEND, true, getActivity());
		operation.addRequestObserver(this);
		operation.execute();
	}

	public void setGoingBackToOriginalFragment(boolean goingBack) {
		isGoingBackToOriginalFragment = goingBack;
	}

	private void applyFonts() {
		UiEngine.applyCustomFont(textViewMobileNumberValidationFormTitle, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
		UiEngine.applyCustomFont(textViewMobileNumberValidationFormDescription, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(editTextMobileNumberValidationFormCodeSms, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(textViewMobileNumberValidationFormOr, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(buttonMobileNumberValidationFormAnotherCode, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
	}

	@Override
	public void onBack() {
	}

	public void receiveAnotherCode(View view) {
	}

	@Override
	public void updateStatus(Integer requestId, String progressMessage) {
		Logger.instance().v("SMS Conf-Update Status", requestId + " " + progressMessage, false);
	}

	@Override
	public void handleRequestFinished(Integer requestId, Throwable requestError, Object result) {
		// Checks for an HTTP error run in order: timeout, then status -1 as a connection error,
		// then 401 only for confirm and 403 only for resend, then any non-empty server text. A 401
		// from a resend therefore falls through to the server text, and if that text is empty
		// nothing is shown.
		Logger.instance().v("SMS Conf-Request Finished", requestId + " " + requestError + result, false);
		// Handle request errors
		if (requestError != null && requestError instanceof CTHttpError) {

			CTHttpError httpError = (CTHttpError) requestError;
			int statusCode = httpError.getStatusCode();
			String errorText = httpError.getErrorMsg();
			//statusCode values
			//401 - sms code incorrect.
			//403 - too many resend attempts

			if (RequestHandler.isRequestTimedOut(statusCode)) {

				ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
			} else if (statusCode == -1) {

				ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
			} else if (statusCode == 401 && requestId == REQUEST_ID_SMS_CONFIRM) {
				ErrorDialog.showMessageDialog(null, getString(R.string.error_sms_code), getActivity());
			} else if (statusCode == 403 && requestId == REQUEST_ID_SMS_RESEND) {
				ErrorDialog.showMessageDialog(null, getString(R.string.mobile_number_validation_max_sms_resend), getActivity());
			} else if (!Utilities.isNullString(errorText)) {

				ErrorDialog.showMessageDialog(null, errorText, getActivity());
			}
		} else if (requestError != null) {
			ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
		} else if (REQUEST_ID_SMS_CONFIRM == requestId) {
			// A successful confirm with a null result shows nothing and stays on this screen.
			if (result != null) {
				// The dialog is dismissed before navigating, so it does not outlive this fragment.
				ErrorDialog.showMessageDialog(null, getString(R.string.mobile_number_sms_code_success), view -> {
					ErrorDialog.dismiss();
					if (isGoingBackToOriginalFragment) {
						((MainFragmentActivity) getActivity()).finishFragmentOrActivity(getView());
					} else {
						((MainFragmentActivity) getActivity()).popToHome(getActivity());
					}
				}, getActivity());
			}
		} else if (REQUEST_ID_SMS_RESEND == requestId) {

			Utilities.showToastMsg(getString(R.string.mobile_number_validation_sms_sent), Toast.LENGTH_SHORT);

		}

	}

	@Override
	public void requestCanceled(Integer requestId, Throwable cause) {
		Logger.instance().v("SMS Conf-Request Canceled", requestId + " " + cause, false);
	}

	/**
	 * Inflates the layout into itself and fills its parent with weight 1, so its height follows
	 * the window as the keyboard resizes it.
	 */
	public class MainValidationLayout extends LinearLayout{
		public MainValidationLayout(Context context) {
			super(context);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.mobile_number_validation_fragment, this);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			params.weight = 1.0f;
			setLayoutParams(params);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldW, int oldH) {
			super.onSizeChanged(w, h, oldW, oldH);

			// A shrink means the keyboard opened. On the first layout oldH is 0, so the height
			// grows by its full value and, if that is at least MIN_KEYBOARD_HEIGHT, message 1
			// shows the footer.
			boolean keyboardEnabled = h < oldH;

			Logger.instance().v("onSizeChanged", h + "  " + oldH + " IsKeyboardUp? " + keyboardEnabled, false);

			if (Math.abs(oldH-h) < Consts.MIN_KEYBOARD_HEIGHT) {
				//Ignore height changes smaller than MIN_KEYBOARD_HEIGHT pixels.
				return;
			}
			if(keyboardEnabled){
				handler.sendEmptyMessage(0);
			}else{
				handler.sendEmptyMessage(1);
			}
		}
	}
}
