/*
 * Shows a web page in a WebView and watches where it navigates. The page address comes from the
 * hosting activity's "url" intent extra. A navigation to the server's card-confirmed address, or a
 * starting address that already is one, opens the progress activity with the same "cardId" extra
 * and finishes this activity. Other non-web links go to another app. The system back button and
 * the header cancel button both return to the cards list. The fragment joins the activity's back
 * observers in onResume and leaves them in onPause.
 */
package com.selrolin.android.view.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.model.Consts;
import com.selrolin.android.view.MainCard3DSProgressFragmentActivity;
import com.selrolin.android.view.MainCardsFragmentActivity;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import net.cysalix.android.common.controller.backend.RequestObserver;

public class Card3DSFragment extends Fragment implements FragmentBackObserver, RequestObserver {
    /**
     * The view is kept between onCreateView calls, so the WebView and the page it loaded are
     * reused rather than loaded again.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting intent must carry extras, because getExtras() is dereferenced directly.
        String url = getActivity().getIntent().getExtras().getString("url");

        if (view != null) {
            ViewParent parent = view.getParent();
            // A reused view still attached to an old parent is detached first, since a view can
            // have only one parent.
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(view);
            }
        } else {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            view = LayoutInflater.from(getActivity()).inflate(R.layout.card_3ds, container, false);
            WebView webView = view.findViewById(R.id.webView);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The confirmation check runs before the scheme check, so a confirmation
                    // address is never loaded in the page.
                    if (shouldLeaveView(url)) {
                        popView();
                        return true;
                    }
                    // isNetworkUrl accepts only http and https addresses, so any other scheme is
                    // handed to ACTION_VIEW. Returning true keeps the WebView from loading it even
                    // when no app can handle it.
                    if (!URLUtil.isNetworkUrl(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    // Returning false lets the WebView load http and https pages itself.
                    return false;
                }
            });
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setTextZoom(70);
            // The page loads only on first inflation; a reused view keeps its current page.
            webView.loadUrl(url);
        }
        return view;
    }

    private void popView() {
        Intent intent = new Intent(getActivity(), MainCard3DSProgressFragmentActivity.class);
        // The card id is passed on so the progress screen can find the card's status.
        intent.putExtra("cardId", getActivity().getIntent().getExtras().getString("cardId"));
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back cannot return to the page.
        getActivity().finish();
    }

    private boolean shouldLeaveView(String url) {
        // This is a prefix match, so a confirmation address followed by a query string, such as
        // the base plus "?id=5", still counts.
        return url.startsWith(Consts.URL_SERVER + Consts.SERVICES_CARD_CONFIRMED);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register to FragmentBackObserver
        ((MainFragmentActivity) getActivity()).addBackObserver(this);

        // Handle header buttons events
        handleButtonsEvents();

        // If the starting address is already the confirmation address, the fragment leaves right
        // away instead of waiting for a navigation.
        if (shouldLeaveView(getActivity().getIntent().getExtras().getString("url"))) {
            popView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainFragmentActivity) getActivity()).removeBackObserver(this);
    }

    /**
     * Handle header events
     */
    private void handleButtonsEvents() {
        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        activity.enableMenuButton(null);
        activity.disableMessagesButton();
        // The header cancel button does the same as the system back button.
        activity.enableCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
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

    }

    @Override
    public void updateStatus(Integer i, String status) {

    }
}
