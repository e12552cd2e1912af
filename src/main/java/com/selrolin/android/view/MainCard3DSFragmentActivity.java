/*
 * Hosts a single Card3DSFragment as the root fragment and exposes the running instance through the
 * static activity field, which is set at the end of onCreate and cleared in finish. Each resume
 * marks the register-card menu item as the open one before calling popToHome.
 */
package com.selrolin.android.view;

import android.os.Bundle;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.Card3DSFragment;

public class MainCard3DSFragmentActivity extends MainFragmentActivity {

    public static MainCard3DSFragmentActivity activity;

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

        addFragment(new Card3DSFragment(), true, 0, false);
        // Assigned only after the fragment is added, so the static reference never points at an
        // instance without its content.
        activity = this;
    }

    @Override
    public void finish() {
        super.finish();
        activity = null;

    }

    @Override
    public void onMenuHomeItemClicked() {
        popToHome(this);
    }
}
