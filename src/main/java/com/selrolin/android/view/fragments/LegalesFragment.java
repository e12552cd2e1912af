/*
 * Shows the legal notice in a WebView, using the text cached by UserManager or, when none is
 * cached, fetching it with MentionLegalesOperation. onCreateView builds the view once and reuses
 * it afterwards, sets up the activity's buttons and the WebView's link handling, then either
 * renders at once or starts the request. handleRequestFinished renders from the cache again on a
 * non-null result, or shows an error dialog. Rendering wraps the text and a footer in an HTML page
 * with inline styling. A demo-mode flag read from shared preferences changes the title.
 */
package com.selrolin.android.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.MentionLegalesOperation;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class LegalesFragment extends Fragment implements FragmentBackObserver, RequestObserver {

    /**
     * Key of the boolean, in the preferences file named "MODE_DEMO", that switches the title to
     * its demo wording.
     */
    public final static String MODE_DEMO = "mode_demo";
    /**
     * Id given to the legal-notice request, so handleRequestFinished can recognise its reply.
     */
    private static final int REQUEST_ID_LEGALES = 1;
    View view;
    WebView webViewLegalDescription;

    @Override
    public void onResume() {
        super.onResume();

        ((MainFragmentActivity) getActivity()).addBackObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainFragmentActivity) getActivity()).removeBackObserver(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once: on later calls it's detached from any old parent and
        // returned, so the cache check and fetch run only on the first call.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(view);
            }
        }
        else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.legales, container, false);

            webViewLegalDescription = view.findViewById(R.id.webViewLegalDescription);
            // Alpha 00 makes the WebView background fully transparent, letting the layout's
            // background show through the page.
            webViewLegalDescription.setBackgroundColor(0x00FFFFFF);

            // Sets the WebViewClient before any content is loaded, so link handling is in place
            // for the first render.
            handleButtonsEvents();

            // Use cached text, otherwise get data from server
            if (!Utilities.isNullString(UserManager.getInstance().getLegales()))
                fillUI();
            else
                getLegalesUpdated();

            applyFonts();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation, unlike the once-built content, so the title follows the
        // current flag value.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MODE_DEMO", Context.MODE_PRIVATE);
        boolean modeDemoOn = sharedPreferences.getBoolean(MODE_DEMO, false);

        if (modeDemoOn) {
            TextView textView = view.findViewById(R.id.textViewLegalReferenceFormTitle);
            textView.setText("Mentions l\u00e9gales (Mode demo)");
        }
    }

    private void handleButtonsEvents() {
        MainFragmentActivity mainFragmentActivity = ((MainFragmentActivity) getActivity());

        mainFragmentActivity.enableMenuButton(null);
        mainFragmentActivity.disableMessagesButton();
        mainFragmentActivity.disableCancelButton();
        // OK returns the user to the home screen.
        mainFragmentActivity.enableValidateButton(getString(R.string.ok), view -> ((MainFragmentActivity) getActivity()).popToHome(getActivity()));

        // Every link tap is intercepted and the WebView never navigates; instead a yes/no dialog
        // asks before handing the URL to an external app chooser. Empty URLs are swallowed
        // silently.
        webViewLegalDescription.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Logger.instance().v("URL-Redirect", url, false);

                if (Utilities.isNullString(url))
                    return true;

                // Open Redirection
                ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.error_profile_redirect), getString(R.string.yes), getString(R.string.no),
                                              view1 -> {
                                                  String uri = (url.startsWith("www.")) ? "http://" + url : url;
                                                  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                                  getActivity().startActivity(Intent.createChooser(i, getString(R.string.msg_open_url)));

                                                  ErrorDialog.dismiss();
                                              }, null, getActivity());

                return true;
            }
        });
    }

    /**
     * Does nothing when the cache is empty, so it can also be called after the request without
     * checking first.
     */
    private void fillUI() {
        if (!Utilities.isNullString(UserManager.getInstance().getLegales())) {

            // To add Footer
            String desc = UserManager.getInstance().getLegales() + getString(R.string.legal_reference_footer);

            // The layout dimension comes back in pixels and is divided by density to give the
            // WebView its default font size; for example 42 px at density 3.0 gives 14.
            int textSizePixels = (int) getResources().getDimension(R.dimen.legal_reference_form_text_size);
            final float scale = getResources().getDisplayMetrics().density;
            int textSizeDp = (int) (textSizePixels / scale);

            webViewLegalDescription.getSettings().setDefaultFontSize(textSizeDp);
            webViewLegalDescription.getSettings().setDefaultTextEncodingName("utf-8");


            // Builds the page: links are white with no underline, and a font face is declared from
            // the app's asset fonts.
            String message = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                    "<html><head>\n" +
                    " <style type=\"text/css\">" +
                    "a {color:white; text-decoration:none}" +
                    " @font-face {font-family: 'MyCustomFont';src: url('file:///android_asset/fonts/HelveticaNeueLTPro-LtCn.otf') }" +
                    "</style>" +
                    "</head>" +
                    "<body>" +
                    "<span>" +
                    "<font font-family: 'MyCustomFont' color=\"#a5a5a5\" >" + desc + "</font>" +
                    "<span>" +
                    "</body>" +
                    "</html>";

            // Logs the whole generated page, including the legal text.
            Logger.instance().v("Desc", message, false);

            // Loaded as is, not URL-decoded, so the '#' of the colour keeps the rest of the page;
            // the charset is declared both in the MIME type and in the encoding argument.
            webViewLegalDescription.loadDataWithBaseURL(null, message, "text/html; charset=utf-8", "UTF-8", null);


        }
    }

    /**
     * Fetches the text; the outcome arrives in handleRequestFinished.
     */
    private void getLegalesUpdated() {
        MentionLegalesOperation operation = new MentionLegalesOperation(REQUEST_ID_LEGALES, true, getActivity());
        operation.addRequestObserver(this);

        // Execute Request
        operation.execute();
    }

    /**
     * Back sends the whole task to the background instead of leaving this screen.
     */
    @Override
    public void onBack() {
        Logger.instance().v("Legales Fragment", "OnBack", false);
        ((MainFragmentActivity) getActivity()).moveTaskToBack(true);
    }

    private void applyFonts() {
        TextView tvFormTitle = view.findViewById(R.id.textViewLegalReferenceFormTitle);
        UiEngine.applyCustomFont(tvFormTitle, UiEngine.Fonts.HELVETICANEUELTPRO_TH_CN);

        UiEngine.applyCustomFont(webViewLegalDescription, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);


    }

    // -------------------------------
    // RequestObserver Section
    // -------------------------------

    @Override
    public void updateStatus(Integer requestId, String status) {
        Logger.instance().v("Legales-Update Status", requestId + " " + status, false);
    }

    @Override
    public void handleRequestFinished(Integer requestId, Throwable err, Object result) {
        Logger.instance().v("Legales-Request Finished", requestId + " " + err + result, false);

        // Only CTHttpError failures show a dialog: timeout, status -1 for no connection, or else
        // the server's message if it has one. Any other error, or a null result, does nothing.
        if (REQUEST_ID_LEGALES == requestId) {
            if (err != null && err instanceof CTHttpError) {
                int statusCode = ((CTHttpError) err).getStatusCode();
                String errorMsg = ((CTHttpError) err).getErrorMsg();

                // Check if Requst timed out
                if (RequestHandler.isRequestTimedOut(statusCode)) {
                    ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
                }
                // Cannot connect to server
                else if (statusCode == -1) {
                    ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
                }
                else if (!Utilities.isNullString(errorMsg)) {
                    ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
                }
            }
            else if (result != null) {
                // Renders from UserManager's cache rather than from result, so this depends on the
                // cache having been filled by the time the request finishes.
                fillUI();
            }
        }
    }

    @Override
    public void requestCanceled(Integer requestId, Throwable err) {
        Logger.instance().v("Legales-Request Canceled", requestId + " " + err, false);
    }
}
