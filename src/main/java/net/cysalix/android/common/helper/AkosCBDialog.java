/*
 * Shows one AkosCBErrorDialog at a time from any thread. showMessageDialog posts to the activity's
 * UI thread, closes the dialog still held in the shared static field, then builds and shows a new
 * one and records its message in currentMessage.
 */
package net.cysalix.android.common.helper;

import android.app.Activity;
import android.view.View;

public class AkosCBDialog {

    /**
     * The most recent dialog built here, shared by every caller; dismiss acts only on this one.
     */
    static AkosCBErrorDialog alert;
    public static String currentMessage;

    public static void showMessageDialog(String title,
            String message,
            String okButtonText,
            String actionButtonText,
            String cancelButtonText,
            final View.OnClickListener okClick,
            final View.OnClickListener actionClick,
            final View.OnClickListener cancelClick,
            final Activity activity) {


        activity.runOnUiThread(() -> {
            // Closing the previous dialog first stops it from staying on screen under the new one
            // once the field is overwritten.
            dismiss();
            alert = new AkosCBErrorDialog(activity, title, message, okButtonText, actionButtonText, cancelButtonText);
            alert.setActionClickListener(actionClick);
            alert.setOkClickListener(okClick);
            alert.setCancelClickListener(cancelClick);
            alert.show();
            currentMessage = message;
        });
    }


    public static void dismiss() {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }
}
