/*
 * Hosts the estimation screen. onCreate adds a LocationFragment built with true as the first
 * fragment and stores the instance in the static activity field, which finish clears. Each resume
 * marks the estimates menu item as open and calls popToHome with false. The menu's home item calls
 * popToHome without that flag, and finish plays the push-right transition.
 */
package com.selrolin.android.view;

import android.os.Bundle;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.location.LocationFragment;

public class MainEstimationFragmentActivity extends MainFragmentActivity {

	public static MainEstimationFragmentActivity activity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addFragment(LocationFragment.newInstance(true), true, 0, false);
		activity = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Update current menu item opened
		UserManager.getInstance().setCurrentMenuItemOpened(MenuItemsEnum.MENU_ITEM_ESTIMATES);
		popToHome(this, false);
	}

	@Override
	public void onMenuHomeItemClicked() {
		popToHome(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		activity = null;
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
