/*
 * Full-screen, non-cancelable error alert with a title, a message, an ok button and an optional
 * cancel button. The constructors only store texts. The platform runs onCreate on the first show,
 * and onCreate looks up the views, fills them in and binds the buttons. Setters may be called
 * before or after show: each stores its listener and calls handleButtonsEvents. ErrorDialog uses
 * this order: construct, set both listeners, show.
 */
package net.cysalix.android.common.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selrolin.android.view.UiEngine;
import com.taxiphone.android.R;

/**
 * Custom Error Dialog
 *
 */
public class CustomErrorDialog extends AlertDialog {

    private TextView textViewErrorTitle;

    private TextView textViewErrorDescription;

    private Button buttonOk;
    private Button buttonCancel;

    private String title;
    private String message;
    private String okButtonText;
    private String cancelButtonText;

    private View.OnClickListener okClickListener;
    private View.OnClickListener cancelClickListener;
    private View.OnClickListener dismissClickListener;

    protected CustomErrorDialog(Context context, String title, String message) {
        super(context, R.style.CustomDialog);

        this.title = title;
        this.message = message;
    }

    /**
     *********************Constructor *****************************
     * @param context
     * Application context
     * @param title
     * Title to show at top of the dialog
     * @param message
     * Message to show in the dialog
     * @param okButtonText
     * Text for ok button
     * @param cancelButtonText
     * Text for cancel button,
     * If empty, 'Cancel' button will be hidden
     */
    public CustomErrorDialog(Context context, String title, String message, String okButtonText, String cancelButtonText) {

        super(context, R.style.CustomDialog);

        this.title = title;
        this.message = message;
        this.okButtonText = okButtonText;
        this.cancelButtonText = cancelButtonText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Alpha 150 of 255 darkens the full-screen window to a black scrim about 59% opaque.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(150, 0, 0, 0)));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.error_dialog);

        // The dialog closes only through its buttons, never through back presses or outside
        // touches.
        setCancelable(false);

        textViewErrorTitle = findViewById(R.id.textViewIncorrectPasswordMessageTitle);
        textViewErrorDescription = findViewById(R.id.textViewIncorrectPasswordMessageDescription);
        buttonOk = findViewById(R.id.buttonIncorrectPasswordMessageOk);
        buttonCancel = findViewById(R.id.buttonIncorrectPasswordMessageCancel);

        // Without a title, the layout's own title text stays.
        if (!Utilities.isNullString(title))
            textViewErrorTitle.setText(title);

        // Unlike the title and button texts, the message is set unconditionally, so any text from
        // the layout is always replaced.
        textViewErrorDescription.setText(message);

        // The ok button is never hidden; without caller text it keeps the label from the layout.
        if (!Utilities.isNullString(okButtonText))
            buttonOk.setText(okButtonText);

        // A hidden cancel button still receives a listener in handleButtonsEvents.
        if (!Utilities.isNullString(cancelButtonText)) {
            buttonCancel.setText(cancelButtonText);
            buttonCancel.setVisibility(View.VISIBLE);
        } else
            buttonCancel.setVisibility(View.GONE);

        // This is created before handleButtonsEvents so that null listeners fall back to
        // dismissal. Listeners set before show are bound here, because the button fields were null
        // when the setters ran.
        dismissClickListener = v -> dismiss();
        handleButtonsEvents();
        applyFonts();

    }

    /**
     * Sets click listener to ok/cancel buttons.
     * If set, take precedence over internal listener to dismiss
     */
    private void handleButtonsEvents() {
        // Before onCreate both fields are null, so these guards turn early setter calls into
        // no-ops.
        if (buttonOk != null)
            buttonOk.setOnClickListener(okClickListener != null ? okClickListener : dismissClickListener);
        if (buttonCancel != null)
            buttonCancel.setOnClickListener(cancelClickListener != null ? cancelClickListener : dismissClickListener);
    }
    /**
     * Passing null restores the dismiss fallback once the buttons exist.
     */
    public void setOkClickListener(View.OnClickListener listener) {
        this.okClickListener = listener;
        handleButtonsEvents();
    }
    public void setCancelClickListener(View.OnClickListener listener) {
        this.cancelClickListener = listener;
        handleButtonsEvents();
    }

    /**
     * Apply Helvetica Neue LT Pro fonts to texts
     */
    private void applyFonts() {

        // The title and both buttons use HELVETICANEUELTPRO_BDCN; the message uses
        // HELVETICANEUELTPRO_LTCN.
        UiEngine.applyCustomFont(textViewErrorTitle, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
        UiEngine.applyCustomFont(buttonOk, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
        UiEngine.applyCustomFont(buttonCancel, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
        UiEngine.applyCustomFont(textViewErrorDescription, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
    }

}
