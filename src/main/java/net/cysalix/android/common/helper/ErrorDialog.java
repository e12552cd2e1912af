package net.cysalix.android.common.helper;

import android.app.Activity;
import android.view.View;

/**
 * Error Dialog
 *
 */

public class ErrorDialog {

    static CustomErrorDialog alert;
    public static String currentMessage;

    /**
     * Shows error dialog with OK button only
     *
     * @param title
     * @param message
     * @param okClick
     * @param activity
     */

    public static void showMessageDialog(final String title,
                                         final String message,
                                         View.OnClickListener okClick,
                                         final Activity activity) {
        // Null button texts keep the layout's OK label and hide Cancel.
        showMessageDialog(title, message, null, null, okClick, null, activity);
    }

    public static void showMessageDialog(final String title,
                                         final String message,
                                         View.OnClickListener okClick,
                                         final View.OnClickListener cancelClick,
                                         final Activity activity) {
        showMessageDialog(title, message, null, null, okClick, cancelClick, activity);
    }

    public static void showMessageDialog(final String title,
                                         final String message,
                                         final Activity activity) {
        // A null OK listener means the OK button simply dismisses.
        showMessageDialog(title, message, null, activity);
    }

    /**
     * Shows error dialog with OK and Cancel button only
     *
     *
     * @param title
     * @param message
     * @param okButtonTxt
     * Ok Button text
     * @param cancelButtonTxt
     * Cancel Button text
     * @param okClick
     * Click listener for OK button
     * @param cancelClick
     * Click listener for Cancel button
     * @param activity
     */
    public static void showMessageDialog(final String title,
                                         final String message,
                                         final String okButtonTxt,
                                         final String cancelButtonTxt,
                                         final View.OnClickListener okClick,
                                         final View.OnClickListener cancelClick,
                                         final Activity activity) {

        // The dialog is built on the UI thread, so callers may be on any thread. The previous
        // alert is replaced without being dismissed, so an earlier dialog can stay on screen while
        // dismiss() only reaches the newest.
        activity.runOnUiThread(() -> {
            alert = new CustomErrorDialog(activity, title, message, okButtonTxt, cancelButtonTxt);
            alert.setOkClickListener(okClick);
            alert.setCancelClickListener(cancelClick);
            alert.show();
            // Set only after show(), on the UI thread, so it can lag behind the call.
            currentMessage = message;
        });

    }

    /**
     * Dismiss the current showing dialog
     */
    public static void dismiss() {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }
}
