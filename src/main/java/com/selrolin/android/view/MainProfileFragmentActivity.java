/*
 * Hosts the profile screen. onCreate adds a ProfileFragment as the first fragment and stores the
 * instance in the static activity field until finish clears it. Each resume marks the profile menu
 * item as open and calls popToHome with false. The menu's home item calls popToHome with only the
 * activity, and finish plays the push-right transition.
 */
package com.selrolin.android.view;

import android.os.Bundle;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.ProfileFragment;

public class MainProfileFragmentActivity extends MainFragmentActivity {

	public static MainProfileFragmentActivity activity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addFragment(new ProfileFragment(), true, 0, false);
		activity = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Update current menu item opened
		UserManager.getInstance().setCurrentMenuItemOpened(MenuItemsEnum.MENU_ITEM_PROFILE);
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
