/*
 * Hosts a single Card3DSProgressFragment as the root fragment and exposes the running instance
 * through the static activity field, set at the end of onCreate and cleared in finish. Each resume
 * marks the register-card menu item as the open one before calling popToHome.
 */
package com.selrolin.android.view;

import android.os.Bundle;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.Card3DSProgressFragment;

public class MainCard3DSProgressFragmentActivity extends MainFragmentActivity {

    public static MainCard3DSProgressFragmentActivity activity;

    @Override
    protected void onResume() {
        super.onResume();
        UserManager.getInstance().setCurrentMenuItemOpened(
                MenuItemsEnum.MENU_ITEM_REGISTER_CARD);
        popToHome(this, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFragment(new Card3DSProgressFragment(), true, 0, false);
        activity = this;
    }

    @Override
    public void finish() {
        super.finish();
        // Cleared after super.finish so other code reading the static field stops reaching this
        // instance.
        activity = null;

    }

    @Override
    public void onMenuHomeItemClicked() {
        popToHome(this);
    }
}
