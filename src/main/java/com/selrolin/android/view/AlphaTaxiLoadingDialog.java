/*
 * Dialog with a transparent window whose content is a LoadingView spinner. showDialog creates and
 * shows it, then returns it so the caller can dismiss it later.
 */
package com.selrolin.android.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class AlphaTaxiLoadingDialog extends Dialog {

    public AlphaTaxiLoadingDialog(final Context context) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, as the window feature must be requested before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new LoadingView(getContext()));
    }

    public static Dialog showDialog(final Context context) {
        final Dialog dialog = new AlphaTaxiLoadingDialog(context);
        // Cancelable, so Back or an outside touch can dismiss the spinner.
        dialog.setCancelable(true);
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }
}
