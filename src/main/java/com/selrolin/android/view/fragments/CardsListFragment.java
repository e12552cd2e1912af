/*
 * Shows the user's cards in a list and lets them pick a preferred card, delete or renew a card,
 * add a card, or open the profile form; it also handles the backend replies to these actions.
 * onCreateView inflates the layout once and caches it, and onResume then either starts a card-list
 * request or calls fillUI straight from CardsManager's cached list. The anonymous adapter reads
 * the shared cards field, which fillUI replaces from CardsManager, or with an empty list when the
 * profile is missing or blocked. handleRequestFinished tells the replies apart by their request
 * ids and either refreshes the UI or shows an error dialog.
 */
package com.selrolin.android.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.AkosCBStatusOperation;
import com.selrolin.android.controller.backend.DeleteCardOperation;
import com.selrolin.android.controller.backend.SetPreferredCardOperation;
import com.selrolin.android.controller.managers.CardsManager;
import com.selrolin.android.controller.managers.ProfileManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Card;
import com.selrolin.android.model.Profile;
import com.selrolin.android.utils.AkosCB;
import com.selrolin.android.view.MainCardRegistrationFragmentActivity;
import com.selrolin.android.view.MainProfileFormFragmentActivity;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Utilities;

public class CardsListFragment extends Fragment implements FragmentBackObserver, RequestObserver {

    /**
     * Request ids are passed to each operation and echoed back in handleRequestFinished, which
     * uses them to tell the replies apart, so the three values must stay distinct.
     */
    private static final int REQUEST_ID_CARDS_LIST = 1;
    private static final int REQUEST_DELETE_CARD = 2;
    private static final int REQUEST_SET_PREFERRED_CARD = 3;

    /**
     * The inflated root is kept across onCreateView calls, so returning to this fragment reuses
     * the same views and their state.
     */
    private View view;
    private ListView listViewCards;
    private TextView textViewCardsEmpty;
    private TextView textViewCardsBlocked;
    private Button buttonAddCard;
    private Button buttonCompleteYourProfile;
    /**
     * The adapter and the row listeners read this list. onCreateView and fillUI replace it, and it
     * can be null if CardsManager has no cards yet, which is why getCount checks for null.
     */
    List<Card> cards = new LinkedList<>();

    /**
     * The adapter renders one row per entry in cards. Everything a row shows, and every click it
     * handles, comes from the Card at that position at the moment getView runs.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return (cards != null) ? cards.size(): 0;
        }

        // Rows read their Card directly from cards by position, so getItem and getItemId are not
        // relied on and return fixed placeholders.
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Card card = cards.get(position);
            View row = null;

            // Fonts are applied only when a row is first inflated, because a recycled convertView
            // keeps the typefaces it already has. Inflating with a null parent means the layout's
            // root layout parameters are not applied.
            if (convertView == null) {
                row = LayoutInflater.from(getActivity()).inflate(R.layout.cards_list_row, null);

                TextView textViewCardAlias = row.findViewById(R.id.textViewCardAlias);
                TextView textViewCardNumber = row.findViewById(R.id.textViewCardNumber);
                TextView textViewCardType = row.findViewById(R.id.textViewCardType);
                TextView textViewCardExpirationDate = row.findViewById(R.id.textViewCardExpirationDate);
                Button buttonRenewCard = row.findViewById(R.id.buttonRenewCard);
                TextView textViewCardInfo = row.findViewById(R.id.textViewCardInfo);

                UiEngine.applyCustomFont(textViewCardAlias, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
                UiEngine.applyCustomFont(textViewCardNumber, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
                UiEngine.applyCustomFont(textViewCardType, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
                UiEngine.applyCustomFont(textViewCardExpirationDate, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
                UiEngine.applyCustomFont(textViewCardInfo, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);

                UiEngine.applyCustomFont(buttonRenewCard, UiEngine.Fonts.HELVETICANEUELTPRO_CN);

            } else {
                row = convertView;
            }

            // The views are looked up again after the branch so that new and recycled rows go
            // through the same binding code below.
            RadioButton radioButtonCardPreferred = row.findViewById(R.id.radioButtonCardPreferred);
            TextView textViewCardAlias = row.findViewById(R.id.textViewCardAlias);
            TextView textViewCardNumber = row.findViewById(R.id.textViewCardNumber);
            TextView textViewCardType = row.findViewById(R.id.textViewCardType);
            TextView textViewCardExpirationDate = row.findViewById(R.id.textViewCardExpirationDate);
            Button buttonRenewCard = row.findViewById(R.id.buttonRenewCard);
            TextView textViewCardInfo = row.findViewById(R.id.textViewCardInfo);
            ImageButton buttonDeleteCard = row.findViewById(R.id.buttonDeleteCard);

            // Listeners are bound on every call so recycled rows act on their current card
            final BaseAdapter self = this;
            // The local flags are updated first so the list redraws at once, and the change is
            // then sent to the backend. The check c == card compares object identity, so only the
            // tapped object ends up preferred and every other card in cards is cleared.
            row.setOnClickListener(v -> {
                // Set all cards in the list to not preferred, except for the selected card
                for (Card c : cards)
                    c.setPreferred(c == card);
                // Redraw the list to update the preferred state on all the cards
                self.notifyDataSetChanged();
                markPreferredCard(getActivity(), card);
            });

            // The delete button only opens a confirmation dialog; the backend call happens when
            // the user confirms.
            buttonDeleteCard.setOnClickListener(v -> showDeleteCardDialog(getActivity(), card));

            // The radio button only displays the state; clicks are handled by the row
            radioButtonCardPreferred.setClickable(false);
            radioButtonCardPreferred.setFocusable(false);
            radioButtonCardPreferred.setFocusableInTouchMode(false);

            // The text and state fields are overwritten on every call, so a recycled row never
            // shows the previous card's values.
            textViewCardAlias.setText(card.getAlias());
            textViewCardNumber.setText(card.getLastDigits());
            textViewCardType.setText(card.getType());

            // The pattern gives a two-digit month, a slash and a two-digit year, formatted with
            // the default locale.
            textViewCardExpirationDate.setText(new SimpleDateFormat("MM/yy").format(card.getExpirationDate()));
            radioButtonCardPreferred.setChecked(card.isPreferred());
            // Delete button is visible only if the card is deletable
            buttonDeleteCard.setVisibility(card.isCanBeDeleted() ? View.VISIBLE : View.INVISIBLE);

            // Only cards in the RENEWAL_NEEDED or EXPIRED state show the info text and the renew
            // button. A day count of 0 shows the expired message, and any other count, for example
            // 5, is put into the almost-expired message. The delete button above uses INVISIBLE
            // rather than GONE so it keeps its space and the row layout does not shift.
            String state = card.getState();
            if ("RENEWAL_NEEDED".equals(state) || "EXPIRED".equals(state)) {
                int daysBeforeExpiring = CardsManager.getDaysBeforeExpiring(card);
                if (daysBeforeExpiring == 0)
                    textViewCardInfo.setText(getString(R.string.cards_list_expired));
                else
                    textViewCardInfo.setText(getString(R.string.cards_list_almost_expiration, daysBeforeExpiring));
                buttonRenewCard.setVisibility(View.VISIBLE);
                textViewCardInfo.setVisibility(View.VISIBLE);
            } else {
                buttonRenewCard.setVisibility(View.GONE);
                textViewCardInfo.setVisibility(View.GONE);
            }

            // Renewing opens the card registration activity with the card id under "renewCardId",
            // suppresses the transition animation, and finishes the current activity.
            buttonRenewCard.setOnClickListener(v -> {
                Intent intentToMainCardRegistrationActivity = new Intent(getActivity(), MainCardRegistrationFragmentActivity.class);
                intentToMainCardRegistrationActivity.putExtra("renewCardId", card.getId());
                startActivity(intentToMainCardRegistrationActivity);
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
            });

            // If the profile is missing or blocked, disable the row and its controls
            Profile profile = ProfileManager.getInstance().getProfile();
            // These flags are recomputed on every getView, so notifyDataSetChanged picks up a
            // change in the profile's blocked state.
            radioButtonCardPreferred.setEnabled(profile != null && !profile.isBlocked());
            buttonRenewCard.setEnabled(profile != null && !profile.isBlocked());
            buttonDeleteCard.setEnabled(profile != null && !profile.isBlocked());
            row.setEnabled(profile != null && !profile.isBlocked());

            return row;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A cached view that is still attached to another parent is detached first, because
        // Android does not allow a view that already has a parent to be added to a new container.
        if(view != null) {
            ViewParent parent = view.getParent();
            if(parent != null && parent != container) {
                ((ViewGroup)parent).removeView(view);
            }
            return(view);
        }

        view = LayoutInflater.from(getActivity()).inflate(R.layout.cards_list, container, false);

        textViewCardsBlocked = view.findViewById(R.id.textViewCardsBlocked);
        textViewCardsEmpty = view.findViewById(R.id.textViewCardsEmpty);
        listViewCards = view.findViewById(R.id.listViewCards);
        TextView textViewCardsListTitle = view.findViewById(R.id.textViewCardsListTitle);
        buttonAddCard = view.findViewById(R.id.buttonAddCard);
        buttonCompleteYourProfile = view.findViewById(R.id.buttonCompleteYourProfile);

        // Removing the divider leaves each row layout to handle its own spacing.
        listViewCards.setDivider(null);

        buttonAddCard.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), MainCardRegistrationFragmentActivity.class));
            getActivity().overridePendingTransition(0, 0);
            getActivity().finish();
        });

        // The stored identity-card and passport images are cleared before the profile form opens,
        // so the form starts without images from an earlier session.
        buttonCompleteYourProfile.setOnClickListener(v -> {
            ProfileManager.getInstance().setIdentityCardRectoImage(null);
            ProfileManager.getInstance().setIdentityCardVersoImage(null);
            ProfileManager.getInstance().setPassportImage(null);
            startActivity(new Intent(getActivity(), MainProfileFormFragmentActivity.class));
            getActivity().overridePendingTransition(0, 0);
            getActivity().finish();
        });

        UiEngine.applyCustomFont(buttonAddCard, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
        UiEngine.applyCustomFont(buttonCompleteYourProfile, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
        UiEngine.applyCustomFont(textViewCardsListTitle, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
        UiEngine.applyCustomFont(textViewCardsEmpty, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

        // These initial enabled states are set again in fillUI once the cards are available.
        Profile profile = ProfileManager.getInstance().getProfile();
        // "Add a card" is enabled only for an existing, unblocked profile
        buttonAddCard.setEnabled(profile != null && !profile.isBlocked());
        // "Complete your profile" is enabled whenever a profile exists
        buttonCompleteYourProfile.setEnabled(profile != null);

        // This list can be null until loadCards' request has finished.
        cards = CardsManager.getInstance().getCards();

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        ((MainFragmentActivity) getActivity()).addBackObserver(this);

        // A null cache means the cards were never loaded or were cleared by updateCards. In that
        // case a request is sent and fillUI runs from its reply; otherwise the UI is filled
        // straight away.
        if (CardsManager.getInstance().getCards() == null) {
            loadCards();
        } else {
            fillUI();
        }

        handleButtonsEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainFragmentActivity) getActivity()).removeBackObserver(this);
    }

    /**
     * Configures the shared toolbar of the host activity for this screen. The validate slot is
     * relabelled as a back button and runs the same goBack as the hardware back key.
     */
    private void handleButtonsEvents() {

        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        activity.enableMenuButton(null);
        activity.disableMessagesButton();
        activity.disableCancelButton();
        activity.enableValidateButton(getString(R.string.back),  view -> CardsListFragment.this.goBack());

    }

    /**
     * Pops the back stack to its root, then clears the cache and reloads. The null cache also
     * makes a later onResume reload rather than show stale cards.
     */
    public void updateCards () {
        ((MainFragmentActivity)getActivity()).popToRoot();

        // Set the cards to null to force list update
        CardsManager.getInstance().setCards(null);
        // Load cards from AkosCB
        loadCards();
    }

    /**
     * Rebuilds the screen from ProfileManager and CardsManager. It can be called again at any
     * time, because every visibility and enabled state is set on each path.
     */
    public void fillUI () {

        // If the profile is missing or blocked, hide the list and disable "Add a card"
        Profile profile = ProfileManager.getInstance().getProfile();
        if (profile != null && !profile.isBlocked()) {
            cards = CardsManager.getInstance().getCards();

            if (cards != null && cards.size() > 0) {
                // If there are cards, show them in the list
                textViewCardsEmpty.setVisibility(View.GONE);
                listViewCards.setVisibility(View.VISIBLE);
                // Setting the adapter again makes the ListView query it afresh for the new cards
                // list.
                listViewCards.setAdapter(adapter);
            } else {
                // If there aren't cards, hide the list and show a text
                textViewCardsEmpty.setVisibility(View.VISIBLE);
                listViewCards.setVisibility(View.GONE);
            }
            textViewCardsBlocked.setVisibility(View.GONE);
            buttonAddCard.setEnabled(true);
        } else {
            // The profile is missing or blocked
            cards = new LinkedList<>();
            // Show the "Your account is blocked" text
            textViewCardsBlocked.setVisibility(View.VISIBLE);
            // Hide the empty-list text
            textViewCardsEmpty.setVisibility(View.GONE);
            // Hide the list
            listViewCards.setVisibility(View.GONE);
            // Disable the "Add a card" button
            buttonAddCard.setEnabled(false);
        }

        // "Complete your profile" is enabled whenever a profile exists
        buttonCompleteYourProfile.setEnabled(profile != null);
    }

    /**
     * Registers this fragment as the observer so that the reply reaches handleRequestFinished with
     * REQUEST_ID_CARDS_LIST.
     */
    private void loadCards() {
        AkosCBStatusOperation op = new AkosCBStatusOperation(REQUEST_ID_CARDS_LIST, true, getActivity());
        op.addRequestObserver(this);
        op.execute();
    }

    public void showDeleteCardDialog(Activity activity, Card card) {
        // Shows a dialog with an empty title and a question that includes the card alias. OK
        // closes the dialog and sends the delete request; Cancel only closes the dialog.
        ErrorDialog.showMessageDialog("", activity.getString(R.string.cards_list_delete_card_question, card.getAlias()), activity.getString(R.string.ok), activity.getString(R.string.cancel), view -> {
            ErrorDialog.dismiss();
            DeleteCardOperation op = new DeleteCardOperation(card.getId(), REQUEST_DELETE_CARD, true, getActivity());
            op.addRequestObserver(this);
            op.execute();
        }, view -> ErrorDialog.dismiss(), activity);
    }

    /**
     * Sends the preferred-card change for a card already flagged locally; the reply arrives with
     * REQUEST_SET_PREFERRED_CARD.
     */
    public void markPreferredCard(Activity activity, Card card) {
        SetPreferredCardOperation op = new SetPreferredCardOperation(card.getId(), REQUEST_SET_PREFERRED_CARD, true, activity);
        op.addRequestObserver(this);
        op.execute();
    }

    @Override
    public void onBack() {
        // The hardware back key, once registered in onResume, takes the same path as the toolbar
        // back button.
        CardsListFragment.this.goBack();
    }

    private void goBack() {
        // The booking request on the static home fragment is reset when that fragment exists, and
        // the activity then pops back to home.
        if(HomeFragment.homeFragment!=null) {
            HomeFragment.homeFragment.resetBookingRequest();
        }

        ((MainFragmentActivity)getActivity()).popToHome(getActivity());
    }

    /**
     * Cancellations and progress messages are ignored, so the screen only changes when a request
     * finishes.
     */
    @Override
    public void requestCanceled(Integer requestId, Throwable t) {

    }

    @Override
    public void updateStatus(Integer requestId, String pMsg) {

    }

    @Override
    public void handleRequestFinished(Integer requestId, Throwable t, Object result) {
        // A screen left before the reply has nothing left to show it in.
        if (!isAdded()) return;

        // For the card list, an HTTP 401 logs the user out and shows the login screen, and any
        // other CTHttpError is reported through handleError. Success, and any failure that is not
        // a CTHttpError, lead to fillUI.
        if (REQUEST_ID_CARDS_LIST == requestId.intValue()) {
            if (t != null && t instanceof CTHttpError) {
                CTHttpError err = (CTHttpError)t;
                if (err.getStatusCode() == 401) {
                    UserManager.getInstance().logoutAndShowLogin((MainFragmentActivity) getActivity());
                } else {
                    handleError(err);
                }
            } else {
                fillUI();
            }
        } else if (REQUEST_DELETE_CARD == requestId) {
            // Failures that are not CTHttpError get the connection error; only success shows the
            // "deleted" dialog.
            if (t != null && t instanceof CTHttpError) {
                handleError((CTHttpError)t);
            } else if (t != null) {
                ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
            } else {
                // The list is refreshed only after the user dismisses the confirmation, and fillUI
                // re-reads the cards from CardsManager.
                ErrorDialog.showMessageDialog("", getString(R.string.cards_list_card_has_been_deleted), view -> {
                    ErrorDialog.dismiss();
                    CardsListFragment.this.fillUI();
                }, getActivity());
            }
        } else if (REQUEST_SET_PREFERRED_CARD == requestId) {
            // Only CTHttpError failures are reported here; success and other failures show
            // nothing.
            if (t != null && t instanceof CTHttpError) {
                handleError((CTHttpError)t);
            }
        }
    }

    /**
     * Maps an HTTP error to a dialog. A timeout is checked first, then status 404, then -1, and
     * only after those the backend error code, which AkosCB translates into text. If no branch
     * matches, no dialog is shown.
     */
    private void handleError (CTHttpError err) {

        int statusCode = err.getStatusCode();
        String errCode  = err.getErrorMsg();

        if (RequestHandler.isRequestTimedOut(statusCode)) {
            ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
        } else if (statusCode == 404) {
            ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.cb_down), getActivity());
        } else if (statusCode == -1) {
            ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
        } else if (!Utilities.isNullString(errCode)) {
            ErrorDialog.showMessageDialog(null, AkosCB.translateError(errCode), getActivity());
        }
    }
}
