/*
 * Shows the card list in a CardsListFragment and keeps a reference to it so other screens can
 * refresh the list through the static activity field and updateCards. The static field is set in
 * onCreate and cleared in finish, and each resume marks the cards menu item as open before calling
 * popToHome.
 */
package com.selrolin.android.view;

import android.os.Bundle;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.CardsListFragment;

public class MainCardsFragmentActivity extends MainFragmentActivity {

    public static MainCardsFragmentActivity activity;
    private CardsListFragment cardsFragment;

    @Override
    protected void onResume() {
        super.onResume();
        UserManager.getInstance().setCurrentMenuItemOpened(
                MenuItemsEnum.MENU_ITEM_CARDS);
        popToHome(this, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cardsFragment = new CardsListFragment();
        addFragment(cardsFragment, true, 0, false);
        activity = this;
    }

    /**
     * Depends on onCreate having run, because cardsFragment is only assigned there.
     */
    public void updateCards() {
        cardsFragment.updateCards();
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing the static field stops callers from asking a finishing activity to update its
        // cards.
        activity = null;
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

    }

    @Override
    public void onMenuHomeItemClicked() {
        popToHome(this);
    }
}
