/*
 * Hosts a RegisterCardFragment, forwarding an optional card id from the launching intent into the
 * fragment's arguments, and exposes the running instance through the static activity field between
 * onCreate and finish. Each resume marks the register-card menu item as open before calling
 * popToHome, and closing plays a push-right transition.
 */
package com.selrolin.android.view;

import android.os.Bundle;
import android.view.WindowManager;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.RegisterCardFragment;

public class MainCardRegistrationFragmentActivity extends MainFragmentActivity {

    public static MainCardRegistrationFragmentActivity activity;

    public static final String PROPERTY_RENEW_CARD_ID = "renewCardId";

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

        // Null when the intent carries no renew id; it is forwarded unchanged under the same key,
        // so the fragment sees the same null.
        String id = getIntent().getStringExtra(PROPERTY_RENEW_CARD_ID);
        Bundle bundle = new Bundle();
        bundle.putString(PROPERTY_RENEW_CARD_ID, id);

        RegisterCardFragment registerCardFragment=new RegisterCardFragment();
        registerCardFragment.setArguments(bundle);

        addFragment(registerCardFragment, true, 0, false);
        // Keeps the soft keyboard hidden when the card form first appears, even if a field takes
        // focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = this;
    }

    @Override
    public void finish() {
        super.finish();
        activity = null;
        // Must run after super.finish so the push-right pair replaces the default closing
        // transition.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

    }

    @Override
    public void onMenuHomeItemClicked() {
        popToHome(this);
    }
}
