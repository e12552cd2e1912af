package com.selrolin.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.SigninOperation;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.retrofit.AkosbookingClient;
import com.selrolin.android.view.fragments.LoginFormFragment;
import com.selrolin.android.view.fragments.ParticulerFirsFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login screen with two tabs in flipperLoginTabs: index 0 is the particuler tab, index 1 the
 * subscriber tab. It receives SigninOperation results through RequestObserver.
 */
public class LoginActivity extends FragmentActivity implements RequestObserver {

	ViewFlipper flipperLoginTabs;
	LinearLayout layoutLoginFooterParticulerFirst;
	TextView textViewLoginFooterIdentify, textViewLoginFooterEnter;
	ViewFlipper flipperParticullerTab;
	LoginFormFragment fragmentLoginParticulerLoginForm;
	LoginFormFragment fragmentLoginSubscriberLoginForm;
	ParticulerFirsFragment fragmentLoginParticulerFirst;

	/**
	 * Mirrors the child shown by flipperLoginTabs (0 particuler, 1 subscriber). It is used to save
	 * the last login type, so it must change together with every showNext/showPrevious.
	 */
	int currentTabIndex = 0;
	boolean isOpenedFromMenu = false;
	public static final String BUNDLE_LOGIN_FROM_MENU = "fromMenuLoginBundle";

	private static final int REQUEST_ID_LOGIN = 1;
	private static final int REQUEST_ID_FORGET_PASS = 2;

	private TextView textViewLoginSubscribe, textViewLoginParticuler;

	/**
	 * Set after a delay in onPause, so the offline dialog in onResume appears only when returning
	 * from background, not on first start.
	 */
	boolean isAppInBG = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Check if the internet is not connected show dialog offline
		if (isAppInBG && !Utilities.isOnline()) {
			UserManager.showOfflineConnDialog(this);
		}
	}

	@Override
	public void updateStatus(Integer id, String message) {
		Logger.instance().v("Login-Update Status", id + " " + message, false);
	}

	/**
	 * The error branches are checked in order: timeout, then -1 (connection), then 401, then any
	 * server message, then a forget-password fallback. A CTHttpError matching none of them shows
	 * nothing.
	 */
	@Override
	public void handleRequestFinished(Integer requestId, Throwable throwable,
			Object extra) {
		Logger.instance().v("Login-Request Finished",
				"" + requestId + " " + throwable + extra, false);

		// Check if the request has errors
		if (throwable != null) {
			// check if the error is of type http request
			if (throwable instanceof CTHttpError) {
				CTHttpError error = (CTHttpError) throwable;
				int statusCode = error.getStatusCode();
				String errorMsg = error.getErrorMsg();

				// check if the request timed out
				if (RequestHandler.isRequestTimedOut(statusCode)) {
					ErrorDialog.showMessageDialog(
							getString(R.string.attention),
							getString(R.string.timeout), this);
				} // status code = -1 means connection error
				else if (statusCode == -1) {
					ErrorDialog.showMessageDialog(
							getString(R.string.attention),
							getString(R.string.conn_error), this);
				} // status code = 401 means invalid user credentials
				else if (statusCode == 401) {
					ErrorDialog.showMessageDialog(
							null,
							getString(R.string.error_login_invalid_user), this);
				} else if (!Utilities.isNullString(errorMsg)) {

					ErrorDialog.showMessageDialog(null, errorMsg, this);
				} else if (statusCode == 200
						&& requestId == REQUEST_ID_FORGET_PASS) {
					ErrorDialog.showMessageDialog(null,
							getString(R.string.login_forget_pass_fail), this);
				}

			} // if the error is not of type http request, then check if you
			// are checking for a specific request,
			// like forget password
			else if (requestId == REQUEST_ID_FORGET_PASS) {
				ErrorDialog.showMessageDialog(null,
						getString(R.string.login_forget_pass_fail), this);
			}
		} // if there are no errors
		else {
			// check if the user has successfully logged in
			if (REQUEST_ID_LOGIN == requestId) {
				// if we are sure that the user is found and loaded successfully
				// in the user manager
				if (extra != null) {

					// The user is already loaded into UserManager when extra is non-null, so
					// reading getUser() after redirect still works. finish() does not stop this
					// method from running on.
					loginButtonsObserver.redirectToHome();

					// save last logged in email and user type to prefs
					UserManager.getInstance().saveLastLoggedInEmail(
							UserManager.getInstance().getUser().getEmail());
					// true means subscriber, and onCreate reads it back to decide which form gets
					// the saved email.
					UserManager.getInstance().saveLastLoggedInType(
							currentTabIndex == 1);
				}
			} // check if the user has successfully froget password
			else if (REQUEST_ID_FORGET_PASS == requestId) {
				// Only a Boolean true counts as success. Any other non-error extra is ignored
				// without a message.
				if (extra != null && extra instanceof Boolean
						&& (Boolean) extra) {

					ErrorDialog.showMessageDialog(null,
							getString(R.string.login_forget_pass_success),
							this);

					// change layout from forget password screen to login screen
					successForgetPassword();
				}
			}
		}
	}

	@Override
	public void requestCanceled(Integer id, Throwable error) {
		Logger.instance().v("Login-Request Canceled", "" + id + " " + error,
				false);
	}

	/**
	 * Root layout that detects the soft keyboard. A proposed height below the current height is
	 * taken as the keyboard being shown.
	 */
	private class MainLoginLayout extends LinearLayout {
		LayoutInflater inflater;

		public MainLoginLayout(Context context) {
			super(context);

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.login, this);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onMeasure(int, int)
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Log.d("Search Layout", "Handling Keyboard Window shown");
			final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
			final int actualHeight = getHeight();

			// With the keyboard up, footers are hidden and the flipper wraps its content so the
			// form still fits. When it is hidden, the fixed login_content_height comes back.
			if (actualHeight > proposedHeight) {
				Logger.instance().v("Keyboard --", "--Shown--", false);
				fragmentLoginSubscriberLoginForm.hideFooter();
				fragmentLoginParticulerLoginForm.hideFooter();

				LayoutParams params = (android.widget.LinearLayout.LayoutParams) flipperLoginTabs
						.getLayoutParams();
				params.height = LayoutParams.WRAP_CONTENT;
				flipperLoginTabs.setLayoutParams(params);

			} else {
				Logger.instance().v("Keyboard --", "--Hidden--", false);
				fragmentLoginSubscriberLoginForm.showFooter();
				fragmentLoginParticulerLoginForm.showFooter();

				LayoutParams params = (android.widget.LinearLayout.LayoutParams) flipperLoginTabs
						.getLayoutParams();
				params.height = (int) getResources().getDimension(
						R.dimen.login_content_height);
				flipperLoginTabs.setLayoutParams(params);
			}
			// Layout params are changed before super.onMeasure so this same pass measures with the
			// new height.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// in order to hide the title of the activity in the login screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(new MainLoginLayout(this));

		// find views
		textViewLoginParticuler = findViewById(R.id.textViewLoginParticuler);
		textViewLoginSubscribe = findViewById(R.id.textViewLoginSubscribe);

		textViewLoginFooterIdentify = findViewById(R.id.textViewLoginFooterIdentify);
		textViewLoginFooterEnter = findViewById(R.id.textViewLoginFooterEnter);

		layoutLoginFooterParticulerFirst = findViewById(R.id.layoutLoginFooterParticulerFirst);

		flipperLoginTabs = findViewById(R.id.flipperLoginTabs);
		flipperParticullerTab = findViewById(R.id.flipperParticullerTab);

		// These fragments come from the inflated layout, so they exist only after setContentView.
		// The null-unsafe setter calls below depend on this.
		fragmentLoginParticulerFirst = (ParticulerFirsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragmentLoginParticulerFirst);
		fragmentLoginSubscriberLoginForm = (LoginFormFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragmentLoginSubscriberLoginForm);
		fragmentLoginParticulerLoginForm = (LoginFormFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragmentLoginParticulerLoginForm);

		fragmentLoginParticulerLoginForm.setParticulerUserTab(true);
		fragmentLoginParticulerLoginForm
				.setLoginButtonsObserver(loginButtonsObserver);
		fragmentLoginParticulerLoginForm
				.setOnChangeLayout(new LoginFormFragment.OnChangeLayout() {

					@Override
					public void onChangeTitleLayout(String s) {
						textViewLoginParticuler.setText(s);
					}
				});

		fragmentLoginSubscriberLoginForm
				.setLoginButtonsObserver(loginButtonsObserver);
		fragmentLoginSubscriberLoginForm
				.setOnChangeLayout(s -> textViewLoginSubscribe.setText(s));
		fragmentLoginParticulerFirst
				.setLoginButtonsObserver(loginButtonsObserver);

		// check if this activity was called from menu
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			isOpenedFromMenu = bundle.getBoolean(BUNDLE_LOGIN_FROM_MENU);
		}

		handleButtonsEvents();
		// The particuler tab starts selected, which matches currentTabIndex = 0.
		handlingTabsAppearance(true);

		handlingParticulerTabContentAppearance(isOpenedFromMenu);

		applyFonts();

		// The saved email is put into the form of the tab type used last time. The visible tab
		// stays particuler in either case.
		String lastEmail = UserManager.getInstance().getLastLoggedInEmail();
		if (!Utilities.isNullString(lastEmail)) {
			if (UserManager.getInstance().isAbonneLastLoggedInType()) {
				fragmentLoginSubscriberLoginForm.setLoginEmail(lastEmail);
			} else {
				fragmentLoginParticulerLoginForm.setLoginEmail(lastEmail);
			}
		}

	}

	public LoginButtonsObserver loginButtonsObserver = new LoginButtonsObserver() {

		@Override
		public void particulerIdentifyObserver() {
			handlingParticulerTabContentAppearance(true);
		}

		@Override
		public void particulerEnterObserver() {
			redirect();
		}

		@Override
		public void redirectToHome() {
			redirect();
		}

		@Override
		public void particulerCancelFormObserver() {
			handlingParticulerTabContentAppearance(false);
		}

		@Override
		public void login(String email, String password) {
			// start login
			SigninOperation operation = new SigninOperation(email, password,
					REQUEST_ID_LOGIN, true, LoginActivity.this);

			operation.addRequestObserver(LoginActivity.this);
			operation.execute();
		}

		// Uses the Retrofit client instead of SigninOperation. The dialog is cancelled on both
		// response and failure, so it never stays open.
		@Override
		public void forgetPassword(String email, final View view) {

			final ProgressDialog progressDialog;


			progressDialog = ProgressDialog.show(LoginActivity.this, "",
					getString(R.string.loading_wait), true);

			AkosbookingClient.getInstance(getApplicationContext())
					.resettingPassword(email, "home")
					.enqueue(new Callback<ResponseBody>() {
						@Override
						public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

							progressDialog.cancel();
							if (response.code() == 200 && response.body() != null) {

								try {
									// the response body is expected to be a JSON object
									new JsonParser().parse(response.body().string()).getAsJsonObject();

									successForgetPassword();

									AkosbookingClient.dialog(LoginActivity.this, getString(R.string.reset_password), getString(R.string.success_resetting_password));
								} catch (IOException e) {
									e.printStackTrace();
									Snackbar.make(view, getString(R.string.error_resetting_password), Snackbar.LENGTH_LONG)
											.show();
								}
							} else {
								// A non-200 code or an empty body is handled the same way as a
								// network failure.
								Snackbar.make(view, getString(R.string.error_resetting_password), Snackbar.LENGTH_LONG)
										.show();
							}
						}

						@Override
						public void onFailure(Call<ResponseBody> call, Throwable t) {

							progressDialog.cancel();
							Snackbar.make(view, getString(R.string.error_resetting_password), Snackbar.LENGTH_LONG)
									.show();
						}
					});

		}

	};

	public interface LoginButtonsObserver {

		void particulerIdentifyObserver();

		void particulerEnterObserver();

		void particulerCancelFormObserver();

		void login(String username, String password);

		void forgetPassword(String mail, View view);

		void redirectToHome();
	}

	/**
	 * it handles the appearance of Particuler tab content when it is selected
	 * between First or Login Form
	 * 
	 * @param showFirstForm : show first form
	 */
	private void handlingParticulerTabContentAppearance(boolean showFirstForm) {
		// Children of flipperParticullerTab: showPrevious is used to reach the first form and
		// showNext to reach the login form. A displayed child of 1 returns early.
		if (showFirstForm) {
			// if it's already showing the first tab content then do nothing
			if (flipperParticullerTab.getDisplayedChild() == 1) {
				return;
			} else {
				flipperParticullerTab.setInAnimation(this,
						R.anim.push_left_in);
				flipperParticullerTab.setOutAnimation(this,
						R.anim.push_left_out);
				flipperParticullerTab.showPrevious();
			}
		} else {
			// if opened from menu then when click on back, it should go to
			// Home with no animation handling
			if (isOpenedFromMenu) {
				redirect();
				return;
			} // check if it's already displaying the same content
			else if (flipperParticullerTab.getDisplayedChild() == 0) {
				return;
			}

			// show Particuler Login form Content
			flipperParticullerTab.setInAnimation(this,
					R.anim.push_right_in);
			flipperParticullerTab.setOutAnimation(this,
					R.anim.push_right_out);
			flipperParticullerTab.showNext();
		}

	}

	/**
	 * it handles the buttons events in order to show the selected tab Content
	 * and deselect the other tab
	 */
	private void handleButtonsEvents() {

		// The guard prevents showPrevious/showNext from running twice, which would wrap the
		// flipper to the wrong tab.
		textViewLoginParticuler.setOnClickListener(v -> {
			// check if the user didn't already select the particuler tab,
			// then handle its appearance
			if (currentTabIndex != 0) {

				handlingTabsAppearance(true);
				// shows the particuler tab content
				flipperLoginTabs.showPrevious();
				currentTabIndex = 0;
			}
		});

		textViewLoginSubscribe.setOnClickListener(v -> {
			// check if the user didn't already select the subscriber tab,
			// then handle its appearance
			if (currentTabIndex != 1) {
				handlingTabsAppearance(false);
				// shows the subscriber tab
				flipperLoginTabs.showNext();
				currentTabIndex = 1;
			}
		});
	}

	/**
	 * it handles the appearance of tab buttons when selected between tabs
	 * 
	 * @param isParticulerTabSelected : whether the particuler tab is selected
	 */
	private void handlingTabsAppearance(boolean isParticulerTabSelected) {
		// The particuler tab text colour is the same in both states. Only the backgrounds swap
		// between TRANSPARENT and BLACK, plus the subscriber text colour.
		int particulerTabTextColor = 0;
		int subscriberTabTextColor = 0;
		int particulerTabBackgroundColor = 0;
		int subscribeTabBackgroundColor = 0;

		if (isParticulerTabSelected) {
			particulerTabTextColor = getResources().getColor(
					R.color.taxi_or_gray);
			subscriberTabTextColor = getResources().getColor(
					R.color.taxi_grey);
			particulerTabBackgroundColor = Color.TRANSPARENT;
			subscribeTabBackgroundColor = Color.BLACK;
		} else {
			particulerTabTextColor = getResources().getColor(
					R.color.taxi_or_gray);
			subscriberTabTextColor = getResources().getColor(R.color.white);
			particulerTabBackgroundColor = Color.BLACK;
			subscribeTabBackgroundColor = Color.TRANSPARENT;
		}

		textViewLoginParticuler.setTextColor(particulerTabTextColor);
		textViewLoginParticuler.setBackgroundColor(particulerTabBackgroundColor);

		textViewLoginSubscribe.setTextColor(subscriberTabTextColor);
		textViewLoginSubscribe.setBackgroundColor(subscribeTabBackgroundColor);

		hideKeyboard();
	}

	/**
	 * finish() comes first. Home is started only when not opened from the menu, because in that
	 * case the caller is already behind this screen.
	 */
	public void redirect() {
		// redirect to home
		finish();
		if (!isOpenedFromMenu) {
			startActivity(new Intent(this, MainHomeFragmentActivity.class));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back always just finishes, so it skips the flipper navigation and the redirect to home.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
		if (isOpenedFromMenu) {
			overridePendingTransition(R.anim.no_change,
					R.anim.activity_slide_down);
		} else {
			// -1 is passed as both animation ids, which is not a valid resource id, so no
			// transition animation is applied.
			overridePendingTransition(-1, -1);
		}
	}

	/**
	 * Records, after a short delay, whether the app was sent to background so
	 * that onResume only shows the offline dialog when coming back from it
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The 200 ms delay lets a transition to another activity of the app finish before
		// background state is checked.
		new Handler().postDelayed(() -> {
			isAppInBG = Utilities.isApplicationSentToBackground(LoginActivity.this);
			Logger.instance().v("MainActivity - OnPause", "isAppInBG: " + isAppInBG, false);
		}, 200);
	}

	/**
	 * change forget password layout to login layout, and reset email field
	 */
	private void successForgetPassword() {

		// Posted to the UI thread because it is called from the request observer and from the
		// Retrofit callback. Both forms' forget-password email fields are cleared, whichever tab
		// is active.
		runOnUiThread(() -> {
			if (flipperLoginTabs.getDisplayedChild() == 0) {
				fragmentLoginParticulerLoginForm.backFromForgetPass();
				fragmentLoginParticulerLoginForm.resetPassField();
			} else if (flipperLoginTabs.getDisplayedChild() == 1) {
				fragmentLoginSubscriberLoginForm.backFromForgetPass();
				fragmentLoginSubscriberLoginForm.resetPassField();
			}
			fragmentLoginParticulerLoginForm.resetForgetPassEmailField();
			fragmentLoginSubscriberLoginForm.resetForgetPassEmailField();
		});

	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(flipperLoginTabs.getWindowToken(), 0);
	}

	private void applyFonts() {
		UiEngine.applyCustomFont(textViewLoginParticuler,
				UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
		UiEngine.applyCustomFont(textViewLoginSubscribe,
				UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);

	}

}
