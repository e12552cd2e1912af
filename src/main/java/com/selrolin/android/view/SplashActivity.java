/*
 * Shows the splash layout, then decides where the app goes next. It first checks the stored token
 * password and either logs out or schedules its expiry. When online, a logged-in user gets a
 * silent login and the redirect waits for that request to end; a user not logged in is redirected
 * at once. When offline, or when the login is canceled, an offline-connection dialog is shown
 * instead. The redirect happens TIME_OUT milliseconds later.
 */
package com.selrolin.android.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;

import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.Utilities;

public class SplashActivity extends Activity
{
	Handler redirectHandler;
	Runnable redirectRunnable;
	/**
	 * Delay in milliseconds passed to postDelayed before redirect runs.
	 */
	private final static int TIME_OUT = 500;

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		// Runs before the online and login checks, so an expired token is already handled by
		// logout before isUserLoggedIn is queried.
		checkForExpiredUserTokenPass();

		RequestObserver silentLoginObserver = new RequestObserver()
		{
			@Override
			public void updateStatus(Integer requestId, String message)
			{
			}

			@Override
			public void handleRequestFinished(Integer requestId, Throwable error, Object results)
			{
				// Called whether or not error is set, so a failed silent login still leads to the
				// main screen.
				waitAndRedirect();
			}

			@Override
			public void requestCanceled(Integer requestId, Throwable error)
			{
				// A canceled login shows the dialog and never schedules the redirect.
				UserManager.showOfflineConnDialog(SplashActivity.this);
			}
		};


		if (Utilities.isOnline())
		{
			if (UserManager.getInstance()
					.isUserLoggedIn())
				UserManager.doSilentLogin(silentLoginObserver);
			else
			{
				waitAndRedirect();
			}
		}
		else
			UserManager.showOfflineConnDialog(SplashActivity.this);

	}

	private void waitAndRedirect()
	{
		// A Handler built with no looper argument binds to the looper of the thread calling this
		// method.
		redirectHandler = new Handler();
		redirectRunnable = () -> redirect();
		redirectHandler.postDelayed(redirectRunnable, TIME_OUT);
	}

	private void checkForExpiredUserTokenPass()
	{
		if (UserManager.getInstance()
				.isTokenPasswordExpired())
			UserManager.getInstance()
					.logout();
		else
			UserManager.getInstance()
					.scheduleExpiringTokenPass();
	}


	private void redirect()
	{
		Intent openMainActivity = new Intent(SplashActivity.this, MainHomeFragmentActivity.class);
		openMainActivity.putExtra("openWhere", true);
		startActivity(openMainActivity);
		// Finishing after startActivity removes the splash from the back stack, so Back from the
		// main screen does not return here.
		finish();
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(-1, -1);
	}
}
