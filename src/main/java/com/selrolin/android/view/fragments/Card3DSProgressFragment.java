/*
 * Polls the backend for the status of the card named by the activity's "cardId" extra and shows
 * each attempt on a progress bar. Each onResume starts a status operation with this fragment as
 * its observer. When the operation finishes, the card is looked up in the manager's created,
 * blocked and failed lists. A match shows a message and returns to the cards list. No match
 * advances the progress and schedules another poll after RETRY_DELAY on retryHandler, until the
 * MAX_RETRIES limit sends the user back. onPause drops any pending poll, and the progress count
 * survives recreation through the saved instance state.
 */
package com.selrolin.android.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.AkosCBStatusOperation;
import com.selrolin.android.controller.managers.CardsManager;
import com.selrolin.android.model.Card;
import com.selrolin.android.view.MainCardsFragmentActivity;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import java.util.List;

import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;

public class Card3DSProgressFragment extends Fragment implements FragmentBackObserver, RequestObserver {
    /**
     * The view is kept between onCreateView calls, so the inflated layout and progress bar are
     * reused.
     */
    private View view;

    /**
     * The attempt counter starts at 1 and is also the progress bar's value.
     */
    private int progress = 1;
    private final Handler retryHandler = new Handler();
    private ProgressBar progressBar;

    public static final int MAX_RETRIES = 10;

    public static final long RETRY_DELAY = 2000; // ms

    public static final int REQUEST_ID_CARDS_LIST = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The counter is restored so a recreated fragment continues its count instead of
            // starting again at 1.
            progress = savedInstanceState.getInt("progress", 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(view);
            }
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.card_3ds_progress, container, false);
            TextView textViewProgressTitle = view.findViewById(R.id.textViewProgressTitle);
            TextView textViewProgressDesc2 = view.findViewById(R.id.textViewProgressDesc2);
            UiEngine.applyCustomFont(textViewProgressTitle, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
            UiEngine.applyCustomFont(textViewProgressDesc2, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
            progressBar = view.findViewById(R.id.progressBarProgressLoading);
            // Progress is set before the max while the bar still has its default maximum of 100,
            // so a value up to 10 is not clamped.
            progressBar.setProgress(progress);
            progressBar.setMax(MAX_RETRIES);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The counter is saved here and read back in onCreate.
        outState.putInt("progress", progress);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register to FragmentBackObserver
        ((MainFragmentActivity) getActivity()).addBackObserver(this);

        // Handle header buttons events
        handleButtonsEvents();

        // Each resume starts a new poll, including after onPause dropped a pending retry.
        loadCards();
    }

    private void loadCards() {
        // The request id lets handleRequestFinished recognise this operation's result.
        final AkosCBStatusOperation status = new AkosCBStatusOperation(REQUEST_ID_CARDS_LIST, false, getActivity());
        status.addRequestObserver(Card3DSProgressFragment.this);
        status.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainFragmentActivity) getActivity()).removeBackObserver(this);
        // Passing null removes every pending callback on this handler, so no retry fires while the
        // fragment is paused.
        retryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Handle header events
     */
    private void handleButtonsEvents() {
        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        activity.enableMenuButton(null);
        activity.disableMessagesButton();
        activity.disableCancelButton();
        activity.disableValidateButton();
    }

    @Override
    public void onBack() {
        goBack();
    }

    private void goBack() {
        startActivity(new Intent(getActivity(), MainCardsFragmentActivity.class));
        getActivity().finish();
    }

    @Override
    public void requestCanceled(Integer i, Throwable t) {

    }

    @Override
    public void handleRequestFinished(Integer i, Throwable t, Object o) {
        if (REQUEST_ID_CARDS_LIST == i) {
            Activity activity = getActivity();
            // The request can finish after the fragment has left its activity; then there is
            // nothing to update.
            if (activity == null) {
                return;
            }
            List<Card> list = CardsManager.getInstance().getCards();
            Card card = null;
            // The first card whose id equals the intent's cardId is taken.
            if (list != null) {
                String cardId = activity.getIntent().getExtras().getString("cardId");
                if (cardId != null) {
                    for (Card c : list) {
                        if (cardId.equals(c.getId())) {
                            card = c;
                            break;
                        }
                    }
                }
            }

            List<Card> blockedList = CardsManager.getInstance().getBlockedCards();
            Card blockedCard = null;
            if (list != null) {
                String cardId = activity.getIntent().getExtras().getString("cardId");
                if (cardId != null) {
                    for (Card c : blockedList) {
                        if (cardId.equals(c.getId())) {
                            blockedCard = c;
                            break;
                        }
                    }
                }
            }

            List<Card> failedList = CardsManager.getInstance().getFailedCards();
            Card failedCard = null;
            if (list != null) {
                String cardId = activity.getIntent().getExtras().getString("cardId");
                if (cardId != null) {
                    for (Card c : failedList) {
                        if (cardId.equals(c.getId())) {
                            failedCard = c;
                            break;
                        }
                    }
                }
            }

            // Outcomes are checked in order: created, then blocked, then failed. A card found in
            // more than one list is reported as the first of these. Only the created case also
            // resets the booking request.
            if (card != null) {
                ErrorDialog.showMessageDialog("", getString(R.string.cards_list_card_has_been_created), v -> {
                    ErrorDialog.dismiss();
                    goBack();

                    // Reset booking request
                    if (HomeFragment.homeFragment != null) {
                        // This runs only when the static HomeFragment reference is set.
                        HomeFragment.homeFragment.resetBookingRequest();
                    }
                }, getActivity());
            } else if (blockedCard != null) {
                ErrorDialog.showMessageDialog("", getString(R.string.cards_list_card_creation_blocked), v -> {
                    ErrorDialog.dismiss();
                    goBack();
                }, getActivity());
            } else if (failedCard != null) {
                ErrorDialog.showMessageDialog("", getString(R.string.cards_list_card_creation_failed), v -> {
                    ErrorDialog.dismiss();
                    goBack();
                }, getActivity());
            } else {
                // Trace: the first request misses and progress becomes 2, so a retry is scheduled.
                // The ninth miss makes progress 10, which is not below MAX_RETRIES, so the user is
                // sent back after nine requests in all.
                progress++;
                if (progress < MAX_RETRIES) {
                    progressBar.setProgress(progress);
                    // The Handler is bound to the main thread; onPause drops a pending retry.
                    retryHandler.postDelayed(this::loadCards, RETRY_DELAY);
                } else {
                    goBack();
                }
            }
        }
    }

    @Override
    public void updateStatus(Integer i, String status) {

    }
}
