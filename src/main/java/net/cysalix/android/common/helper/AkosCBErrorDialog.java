/*
 * Full-screen, non-cancelable alert with a title, a message and up to three buttons (ok, action,
 * cancel). Each button is shown only when it has text. The constructors only store texts. The
 * platform runs onCreate on the first show, and onCreate looks up the views and fills them in.
 * Listeners may be set before or after that: each setter stores its listener and calls
 * handleButtonsEvents, which rebinds all three buttons and falls back to a dismiss listener for
 * any listener left null.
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

public class AkosCBErrorDialog extends AlertDialog {

    TextView textViewErrorTitle;
    TextView textViewErrorDescription;
    Button buttonOk;
    Button buttonAction;
    Button buttonCancel;
    String title;
    String message;
    String okButtonText;
    String actionButtonText;
    String cancelButtonText;

    View.OnClickListener okClickListener;
    View.OnClickListener actionClickListener;
    View.OnClickListener cancelClickListener;
    /**
     * Closes the dialog; onCreate creates it, and every button without a caller listener uses it.
     */
    View.OnClickListener dismissClickListener;

    protected AkosCBErrorDialog(Context context, String title, String message) {
        super(context, R.style.CustomDialog);

        this.title = title;
        this.message = message;
    }

    public AkosCBErrorDialog(Context context, String title, String message, String okButtonText, String actionButtonText, String cancelButtonText) {
        super(context, R.style.CustomDialog);

        this.title = title;
        this.message = message;
        this.okButtonText = okButtonText;
        this.actionButtonText = actionButtonText;
        this.cancelButtonText = cancelButtonText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Alpha 150 of 255 gives a black scrim about 59% opaque, and the next line stretches the
        // window so the scrim covers the whole screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(150, 0, 0, 0)));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.akoscb_dialog);

        // Back presses and outside touches do not close the dialog; only the buttons do, through
        // their listeners or the dismiss fallback.
        setCancelable(false);

        textViewErrorTitle = findViewById(R.id.textViewIncorrectPasswordMessageTitle);
        textViewErrorDescription = findViewById(R.id.textViewIncorrectPasswordMessageDescription);
        buttonOk = findViewById(R.id.buttonIncorrectPasswordMessageOk);
        buttonAction = findViewById(R.id.buttonIncorrectPasswordMessageAction);
        buttonCancel = findViewById(R.id.buttonIncorrectPasswordMessageCancel);

        // Without a title, the title view keeps whatever text the layout gives it.
        if (!Utilities.isNullString(title)) {
            textViewErrorTitle.setText(title);
        }

        // A null message is shown as empty text.
        if (message != null) {
            textViewErrorDescription.setText(message);
        } else
            textViewErrorDescription.setText("");
        // Each button is visible only when Utilities.isNullString passes its text; a hidden button
        // still gets a listener in handleButtonsEvents.
        if (!Utilities.isNullString(okButtonText)) {
            buttonOk.setText(okButtonText);
            buttonOk.setVisibility(View.VISIBLE);
        } else
            buttonOk.setVisibility(View.GONE);

        if (!Utilities.isNullString(actionButtonText)) {
            buttonAction.setText(actionButtonText);
            buttonAction.setVisibility(View.VISIBLE);
        } else{
            buttonAction.setVisibility(View.GONE);}

        if (!Utilities.isNullString(cancelButtonText)) {
            buttonCancel.setText(cancelButtonText);
            buttonCancel.setVisibility(View.VISIBLE);
        } else
            buttonCancel.setVisibility(View.GONE);

        // This must exist before handleButtonsEvents runs. Listeners stored before show, as
        // AkosCBDialog does, are only attached at this point, because the button fields were still
        // null when the setters ran.
        dismissClickListener = v -> dismiss();
        handleButtonsEvents();
        applyFonts();
    }

    /**
     * Before onCreate all button fields are null, so calls from the setters change nothing on
     * screen. After onCreate each call rebinds the buttons at once.
     */
    private void handleButtonsEvents() {
        if (buttonOk != null)
            buttonOk.setOnClickListener(okClickListener != null ? okClickListener : dismissClickListener);
        if (buttonCancel != null)
            buttonCancel.setOnClickListener(cancelClickListener != null ? cancelClickListener : dismissClickListener);
        if (buttonAction != null)
            buttonAction.setOnClickListener(actionClickListener != null ? actionClickListener : dismissClickListener);
    }

    /**
     * Passing null restores the dismiss fallback once the buttons exist.
     */
    public void setOkClickListener(View.OnClickListener listener) {
        this.okClickListener = listener;
        handleButtonsEvents();
    }

    public void setActionClickListener(View.OnClickListener listener) {
        this.actionClickListener = listener;
        handleButtonsEvents();
    }


    public void setCancelClickListener(View.OnClickListener listener) {
        this.cancelClickListener = listener;
        handleButtonsEvents();
    }

    private void applyFonts() {

        // The title and all three buttons share HELVETICANEUELTPRO_BDCN; only the message uses
        // HELVETICANEUELTPRO_LTCN.
        UiEngine.applyCustomFont(textViewErrorTitle, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
        UiEngine.applyCustomFont(buttonOk, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
        UiEngine.applyCustomFont(buttonAction, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
        UiEngine.applyCustomFont(buttonCancel, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
        UiEngine.applyCustomFont(textViewErrorDescription, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
    }

}
