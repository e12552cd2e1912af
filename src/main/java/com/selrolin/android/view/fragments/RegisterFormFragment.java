/*
 * Collects and validates the user's sign-up data (name, email, phone, gender, terms and offers
 * checkboxes, password) and sends it to the backend as a SignupOperation. The caller creates the
 * fragment with newInstance, which stores the theme. onCreateView builds and caches the view once,
 * and onResume attaches the listeners. doSignup reads the widgets through the getters, checks them
 * with getErrorMsg, and either shows an error dialog or starts the request. The request reports
 * back through the RequestObserver callbacks, which on success open the mobile validation screen.
 * handleLoggedInUser pre-fills the form and switches off the password checks.
 */
package com.selrolin.android.view.fragments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.SignupOperation;
import com.selrolin.android.model.User;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lamudi.phonefield.PhoneInputLayout;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class RegisterFormFragment extends Fragment implements RequestObserver {

    /**
     * Argument key under which newInstance stores the theme flag that onCreateView reads back.
     */
    private static final String BUNDLE_KEY_THEME = "themeBundleKey";

    View view;
    boolean isWhiteTheme = true;
    /**
     * Passed to MobileNumberValidationFragment after a successful signup; set from outside through
     * setGoingBackToOriginalFragment.
     */
    boolean isGoingBackToOriginalFragment = false;
    EditText editTextRegFormFirstName;
    EditText editTextRegFormLastName;
    EditText editTextRegFormEmail;
    EditText editTextRegFormClientReference;
    private EditText editTextPassword;
    private EditText editTextPasswordConfirm;
    /**
     * Set only by handleLoggedInUser; while true, getErrorMsg skips both password checks because
     * the password fields are hidden.
     */
    private boolean hasLoggedInUser = false;

    /**
     * Request id given to SignupOperation; handleRequestFinished only reacts to callbacks carrying
     * this id.
     */
    private static final int REQUEST_ID_SIGNUP = 1;
    /**
     * True from the moment a valid signup starts until handleSignUpFinished runs;
     * RegistrationFragment reads it to decide whether a login event should close the activity.
     */
    boolean isSignupRequestInProgress = false;

    RadioButton radioButtonRegFormFemale;
    RadioButton radioButtonRegFormMale;
    CheckBox checkBoxRegFormTermsOfUse;
    TextView textViewRegFormTermsOfUse;
    TextView textViewRegFormOffers;
    CheckBox checkBoxRegFormOffers;
    private static final int REQUEST_ID_MOBILE_PREFIX = 2;
    PhoneInputLayout phoneInputLayout;
    boolean isRegisterFormEnabled;

    public RegisterFormFragment() {
        super();
    }

    /**
     * Stores the theme in the arguments Bundle so the fragment manager can restore it when it
     * recreates the fragment.
     */
    public static RegisterFormFragment newInstance(boolean isWhiteTheme) {
        RegisterFormFragment fragmentReg = new RegisterFormFragment();

        Bundle args = new Bundle();

        args.putBoolean(BUNDLE_KEY_THEME, isWhiteTheme);

        fragmentReg.setArguments(args);

        return fragmentReg;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached here, not in onCreateView, and are set again on every resume; the
        // widget fields they use must already be bound by onCreateView.
        handleButtonsEvents();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and reused on later calls, so typed input survives. A view can
        // only have one parent, so it is detached from any old parent before being returned for
        // the new container.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(view);
            }

            return view;
        }

        // Without arguments the default white theme stays in effect.
        if (getArguments() != null) {
            isWhiteTheme = getArguments().getBoolean(BUNDLE_KEY_THEME);
        }

        view = LayoutInflater.from(getActivity()).inflate(R.layout.register_form, null);

        //Widgets
        editTextRegFormFirstName = view
                .findViewById(R.id.editTextRegFormFirstName);
        editTextRegFormLastName = view
                .findViewById(R.id.editTextRegFormLastName);
        editTextRegFormEmail = view
                .findViewById(R.id.editTextRegFormEmail);
        editTextRegFormClientReference = view
                .findViewById(R.id.editTextRegFormClientReference);
        phoneInputLayout = view
                .findViewById(R.id.phone_input_layout);
        editTextPassword = view.findViewById(R.id.editTextRegFormPassword);
        editTextPasswordConfirm = view.findViewById(R.id.editTextRegFormPasswordConfirm);

        textViewRegFormOffers = view
                .findViewById(R.id.textViewRegFormOffers);
        textViewRegFormTermsOfUse = view
                .findViewById(R.id.textViewRegFormTermsOfUse);
        radioButtonRegFormFemale = view
                .findViewById(R.id.radioButtonRegFormFemale);
        radioButtonRegFormMale = view
                .findViewById(R.id.radioButtonRegFormMale);
        checkBoxRegFormTermsOfUse = view
                .findViewById(R.id.checkBoxRegFormTermsOfUse);
        checkBoxRegFormOffers = view
                .findViewById(R.id.checkBoxRegFormOffers);
        phoneInputLayout.setDefaultCountry(getResources().getString(R.string.default_country_prefix));
        phoneInputLayout.setHint(R.string.reg_mobile_number);
        // The spinner's existing params are cast to LinearLayout.LayoutParams and changed in
        // place, which needs the spinner to sit in a LinearLayout; the margins are raw pixels, not
        // dp.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) phoneInputLayout.getSpinner().getLayoutParams();
        layoutParams.setMargins(10, 30, 0, 0);
        phoneInputLayout.getSpinner().setLayoutParams(layoutParams);

        // Initializing
        SpannableString spanTermsOfUse = new SpannableString(
                getText(R.string.reg_terms_of_use));
        // Underlines the whole terms-of-use label (from index 0 to its length) so it reads as a
        // link; its click handler is set in handleButtonsEvents.
        spanTermsOfUse.setSpan(new UnderlineSpan(), 0, spanTermsOfUse.length(), 0);
        textViewRegFormTermsOfUse.setText(spanTermsOfUse);

        // Must run after all widgets are bound, because handleTheme styles them directly.
        handleTheme(isWhiteTheme);

        return view;
    }

    /**
     * Styles the checkboxes, their labels and the phone text in white or black to match the chosen
     * background. It can also be called after creation to switch themes, as long as onCreateView
     * has already bound the widgets.
     */
    public void handleTheme(boolean isWhiteTheme) {
        this.isWhiteTheme = isWhiteTheme;

        if (!isWhiteTheme) {
            checkBoxRegFormTermsOfUse.setTextColor(getResources().getColor(
                    R.color.white));
            checkBoxRegFormTermsOfUse
                    .setButtonDrawable(R.drawable.checkbox_white);
            checkBoxRegFormOffers.setTextColor(getResources().getColor(
                    R.color.white));
            checkBoxRegFormOffers.setButtonDrawable(R.drawable.checkbox_white);
            textViewRegFormOffers.setTextColor(getResources().getColor(
                    R.color.white));
            textViewRegFormTermsOfUse.setTextColor(getResources().getColor(
                    R.color.white));
            phoneInputLayout.getTextInputLayout().getEditText().setTextColor(getResources().getColor(R.color.white));
        } else {
            checkBoxRegFormTermsOfUse.setTextColor(getResources().getColor(
                    R.color.black));
            checkBoxRegFormTermsOfUse
                    .setButtonDrawable(R.drawable.checkbox_black);
            checkBoxRegFormOffers.setTextColor(getResources().getColor(
                    R.color.black));
            checkBoxRegFormOffers.setButtonDrawable(R.drawable.checkbox_black);
            textViewRegFormOffers.setTextColor(getResources().getColor(
                    R.color.black));
            textViewRegFormTermsOfUse.setTextColor(getResources().getColor(
                    R.color.black));
            phoneInputLayout.getTextInputLayout().getEditText().setTextColor(getResources().getColor(R.color.black));
        }

        BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_white_unchecked);
    }

    private void handleButtonsEvents() {
        final RegisterFormFragment fragment = this;

        // Pressing the keyboard's send action on the email field submits the form. Returning false
        // lets the system still run its default handling for the action.
        editTextRegFormEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    fragment.doSignup();
                }
                return false;
            }
        });

        // Tapping the offers label toggles its checkbox, so the text acts as part of the checkbox.
        textViewRegFormOffers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxRegFormOffers.setChecked(!checkBoxRegFormOffers.isChecked());
            }

        });

        textViewRegFormTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms document in whatever app handles ACTION_VIEW for the URI.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://reservation.example/uploads/conditions_generales.pdf")));
            }
        });
    }

    /**
     * Runs getErrorMsg before building the request; any non-empty message blocks the request and
     * is shown in a dialog instead. On success the fragment registers itself as observer before
     * execute, so it receives the completion callback.
     */
    public void doSignup() {
        String firstName = getFirstName();
        String lastName = getLastName();
        String email = getEmail();
        String mobileNumber = getMobileNumber();
        boolean isMale = isMale();
        boolean isReceiveOptions = isReceivingOptions();

        String errorMsg = getErrorMsg();

        if (TextUtils.isEmpty(errorMsg)) {
            isSignupRequestInProgress = true;
            SignupOperation signupOperation = new SignupOperation(isMale, isReceiveOptions,
                    firstName, lastName, email, mobileNumber, "+"+getMobilePrefix(), REQUEST_ID_SIGNUP, true, getActivity());
            signupOperation.addRequestObserver(this);
            signupOperation.execute();
        } else {
            ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
        }
    }

    /**
     * Parses the entered number with an empty default region, so the number must carry its own
     * country code, and returns that code as text. On a parse failure it logs and returns "".
     */
    public String getMobilePrefix() {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;
        try {
            numberProto = phoneUtil.parse(phoneInputLayout.getPhoneNumber(), "");
            int countryCode = numberProto.getCountryCode();

            return String.valueOf(countryCode);

        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return "";
    }

    /**
     * Returns "" when the form is valid, otherwise one localized message. The phone validity check
     * runs first, but any failing branch of the if/else chain below overwrites it, so it only
     * shows when all later checks pass. Example: an empty first name together with an invalid
     * phone returns the empty-first-name message. A number that cannot be parsed is only logged
     * here; getMobileNumber then returns "", which the empty-phone branch catches.
     */
    public String getErrorMsg() {
        String error = "";

        String firstName = getFirstName();
        String lastName = getLastName();
        String email = getEmail();
        String mobileNumber = getMobileNumber();
        boolean termOfUse = getTermOfUse();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {

            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneInputLayout.getPhoneNumber(), "");
            if (!phoneUtil.isValidNumber(numberProto)) {
                error = getString(R.string.error_invalid_phone);
            }

        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(firstName)) {
            error = getString(R.string.error_reg_empty_fname);
        } else if (TextUtils.isEmpty(lastName)) {
            error = getString(R.string.error_reg_empty_family_name);
        } else if (TextUtils.isEmpty(mobileNumber)) {
            error = getString(R.string.error_reg_empty_phone);
        } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)
                || TextUtils.isEmpty(email)
                || TextUtils.isEmpty(mobileNumber)) {
            error = getString(R.string.error_empty_fields);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = getString(R.string.error_invalid_email);
        } else if (!termOfUse) {
            error = getString(R.string.error_terms_of_use_not_accepted);
        } else if(!hasLoggedInUser && getPassword().length() <= 5) {
            error = getString(R.string.invalidPassword);
        } else if(!hasLoggedInUser && !getPassword().equals(editTextPasswordConfirm.getText().toString())) {
            error = getString(R.string.passwordNotIdentical);
        }

        return error;
    }

    /**
     * Fills the form from an existing user and marks the fragment as logged in. It hides the
     * password fields, disables the phone field and pre-checks the terms box, so the later
     * getErrorMsg checks only cover the editable data.
     */
    public void handleLoggedInUser(User user) {
        hasLoggedInUser = true;
        editTextRegFormFirstName.setText(user.getFirstname());
        editTextRegFormLastName.setText(user.getLastname());
        editTextRegFormEmail.setText(user.getEmail());
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String phone = String.valueOf(user.getMobile());

        try {
            // Prefix and mobile are joined and parsed as one international number. The national
            // part goes into the text field and the region sets the country spinner, so the two
            // parts line up again. If parsing fails, the raw mobile value is shown without
            // changing the country.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(user.getMobilePrefix() + phone, "");
            phoneInputLayout.getTextInputLayout().getEditText().setText(String.valueOf(numberProto.getNationalNumber()));
            phoneInputLayout.setDefaultCountry(phoneUtil.getRegionCodeForNumber(numberProto));
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            phoneInputLayout.getTextInputLayout().getEditText().setText(user.getMobile());
        }

        // Only the title "MME" counts as female; a null, empty or any other title selects male.
        boolean isFemale = !Utilities.isNullString(user.getTitle()) && user.getTitle().compareTo("MME") == 0;
        radioButtonRegFormFemale.setChecked(isFemale);
        radioButtonRegFormMale.setChecked(!isFemale);

        checkBoxRegFormTermsOfUse.setChecked(true);
        // An optin value of 1 checks the offers box; every other value leaves it unchecked.
        checkBoxRegFormOffers.setChecked(user.getOptin() == 1);
        disableMobileField();
        editTextPasswordConfirm.setVisibility(View.GONE);
        editTextPassword.setVisibility(View.GONE);
    }

    public void showClientReferenceField(boolean value) {
        editTextRegFormClientReference.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns editing of the personal fields on or off. The two checkboxes are hidden rather than
     * disabled when editing is off.
     */
    public void enableEditingRegisterForm(boolean value) {
        isRegisterFormEnabled = value;
        editTextRegFormFirstName.setEnabled(value);
        editTextRegFormLastName.setEnabled(value);
        editTextRegFormEmail.setEnabled(value);
        phoneInputLayout.setEnabled(value);
        radioButtonRegFormFemale.setEnabled(value);
        radioButtonRegFormMale.setEnabled(value);
        checkBoxRegFormTermsOfUse.setVisibility(value ? View.VISIBLE : View.GONE);
        checkBoxRegFormOffers.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateStatus(Integer requestId, String statusMsg) {
        Logger.instance().v("Signup-Update Status", requestId + " " + statusMsg, false);
    }

    @Override
    public void handleRequestFinished(Integer requestId, Throwable throwable,
                                      Object result) {
        if (requestId == REQUEST_ID_SIGNUP) {
            handleSignUpFinished(requestId, throwable, result);
        }
    }

    private void handleSignUpFinished(Integer requestId, Throwable throwable,
                                      Object result) {
        Logger.instance().v("Signup-Request Finished", requestId + " " + throwable + result, false);

        // Only CTHttpError failures produce a dialog here; any other throwable is ignored, and
        // isSignupRequestInProgress is still reset below.
        if (throwable != null && throwable instanceof CTHttpError) {
            CTHttpError httpError = (CTHttpError) throwable;
            // The status code is a double so that sub-codes such as 400.1, 400.5 and 400.6 can
            // each select their own message. The timeout check casts to int first, so 400.1 is
            // tested as 400. A code that matches no branch falls back to the server's own error
            // message when one is present.
            double statusCode = httpError.getStatusCodeDouble();
            String errorMsg = httpError.getErrorMsg();

            if ( RequestHandler.isRequestTimedOut((int) statusCode) ) {
                ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
            } else if (statusCode == -1) {
                ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
            } else if (statusCode == 400.1) {
                ErrorDialog.showMessageDialog(null, getString(R.string.error_reg_email_exist), getActivity());
            } else if (statusCode == 400.5) {
                ErrorDialog.showMessageDialog(null, getString(R.string.error_invalid_phone), getActivity());
            } else if(statusCode == 400.6) {
                ErrorDialog.showMessageDialog(null, getString(R.string.error_email_exists), getActivity());
            } else if (!Utilities.isNullString(errorMsg)) {
                ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
            }
        } else if (result != null) {
            // On success the result's text must be an integer user id; it is passed to the
            // validation screen together with the entered password.
            int userId = Integer.valueOf(result.toString());
            ((MainFragmentActivity) getActivity()).launchNewFragment(
                    MobileNumberValidationFragment.newInstance(getPassword(), userId,
                            isGoingBackToOriginalFragment), true);
        }

        isSignupRequestInProgress = false;
    }

    @Override
    public void requestCanceled(Integer requestId, Throwable throwable) {
        Logger.instance().v("Login-Request Canceled", requestId + " " + throwable, false);
    }

    public String getFirstName() {
        return editTextRegFormFirstName.getText().toString();
    }

    public String getLastName() {
        return editTextRegFormLastName.getText().toString();
    }

    public String getEmail() {
        return editTextRegFormEmail.getText().toString();
    }

    /**
     * Returns only the national significant number as digits, with the country code removed.
     * Example: "+33 6 12 34 56 78" gives "612345678". If the input cannot be parsed it returns "",
     * which getErrorMsg reports as an empty phone.
     */
    public String getMobileNumber() {
        Phonenumber.PhoneNumber numberProto;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            numberProto = phoneUtil.parse(phoneInputLayout.getPhoneNumber(), "");
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            return "";
        }

        return Long.toString(numberProto.getNationalNumber());
    }

    public String getClientReference() {
        return editTextRegFormClientReference.getText().toString();
    }

    public boolean isReceivingOptions() {
        return checkBoxRegFormOffers.isChecked();
    }

    public boolean isMale() {
        return radioButtonRegFormMale.isChecked();
    }

    public boolean isFemale() {
        return radioButtonRegFormFemale.isChecked();
    }

    public boolean getTermOfUse() {
        return checkBoxRegFormTermsOfUse.isChecked();
    }

    public boolean isSignupRequestInProgress() {
        return isSignupRequestInProgress;
    }

    public void setGoingBackToOriginalFragment(boolean isGoingBackToOriginalFragment) {
        this.isGoingBackToOriginalFragment = isGoingBackToOriginalFragment;
    }

    public String getPassword() {
        return editTextPassword.getText().toString();
    }

    /**
     * Disables both the number input and the country spinner, so neither part of the stored number
     * can change.
     */
    public void disableMobileField() {
        phoneInputLayout.getTextInputLayout().setEnabled(false);
        phoneInputLayout.getSpinner().setEnabled(false);
    }
}
