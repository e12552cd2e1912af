/*
 * Runs a login panel whose ViewFlipper holds three pages: the login form, a forgotten-password
 * form and a codes description. Click handlers move between pages with slide animations and report
 * the new title through OnChangeLayout. Email and password, or a reset email, are checked locally
 * and then passed to LoginActivity.LoginButtonsObserver. The inflated view is cached in the field
 * view and returned again on later onCreateView calls. The public setters and footer methods touch
 * child views, so they work only after onCreateView has run, and setOnChangeLayout must be called
 * before any handler that changes the title fires, since those handlers do not check for null.
 */
package com.selrolin.android.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.view.LoginActivity;
import com.selrolin.android.view.UiEngine;

import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Utilities;

public class LoginFormFragment extends Fragment {

	View view;
	/**
	 * Written by setParticulerUserTab and read only through its getter; nothing else in this class
	 * reads it.
	 */
	boolean isParticulerUserTab = false;
	ViewFlipper viewFlipperLoginForm;
	/**
	 * These indices must match the order of the children of viewFlipperLoginForm in the
	 * login_form_fragment layout.
	 */
	private static final int FLIPPER_LOGIN_FORM_INDEX = 0;
	private static final int FLIPPER_FORGET_PASS_INDEX = 1;
	private static final int FLIPPER_CODES_INDEX = 2;

	LinearLayout layoutLoginCodes, layoutLoginCodesContainer, layoutLoginFormContainer, layoutLoginForgetPassContainer, layoutLoginForgetPass,
	layoutLoginFormFooter, layoutLoginForgetPassFooter;

	TextView textViewLoginFormFooterCancel, textViewLoginFormFooterEnter;

	TextView textViewCodesContent, textViewLoginCodesFooterOk;
	TextView textViewLoginForgetFooterCancel, textViewLoginForgetFooterEnter;

	TextView textViewLoginParticulier;
	EditText editTextLoginFormEmail, editTextLoginFormPassword, editTextLoginForgetPassEmail;

	private OnChangeLayout onChangeLayout;

	/**
	 * May stay null: the login, reset and cancel handlers then do nothing after their checks.
	 */
	LoginActivity.LoginButtonsObserver loginButtonsObserver;

	public interface OnChangeLayout {
		void onChangeTitleLayout(String title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached view keeps the typed text and the current flipper page. A View may have only
		// one parent, so it is detached from any old parent first; otherwise adding it to the new
		// container throws IllegalStateException.
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(view);
			}
			return view;
		}
		view = LayoutInflater.from(getActivity()).inflate(R.layout.login_form_fragment, container, false);

		layoutLoginFormContainer = view.findViewById(R.id.layoutLoginFormContainer);
		layoutLoginForgetPassContainer = view.findViewById(R.id.layoutLoginForgetPassContainer);
		layoutLoginForgetPass = view.findViewById(R.id.layoutLoginForgetPass);
		layoutLoginCodesContainer = view.findViewById(R.id.layoutLoginCodesContainer);
		layoutLoginCodes = view.findViewById(R.id.layoutLoginCodes);
		layoutLoginFormFooter = view.findViewById(R.id.layoutLoginFormFooter);
		layoutLoginForgetPassFooter = view.findViewById(R.id.layoutLoginForgetPassFooter);

		viewFlipperLoginForm = view.findViewById(R.id.viewFlipperLoginForm);

		textViewLoginFormFooterEnter = view.findViewById(R.id.textViewLoginFormFooterEnter);
		textViewLoginForgetFooterCancel = view.findViewById(R.id.textViewLoginForgetFooterCancel);
		textViewLoginForgetFooterEnter = view.findViewById(R.id.textViewLoginForgetFooterEnter);
		textViewCodesContent = view.findViewById(R.id.textViewCodesContent);
		textViewLoginCodesFooterOk = view.findViewById(R.id.textViewLoginCodesFooterOk);
		textViewLoginFormFooterCancel = view.findViewById(R.id.textViewLoginFormFooterCancel);

		textViewLoginParticulier = view.findViewById(R.id.textViewLoginParticuler);

		editTextLoginFormEmail = view.findViewById(R.id.editTextLoginFormEmail);
		editTextLoginFormPassword = view.findViewById(R.id.editTextLoginFormPassword);
		editTextLoginForgetPassEmail = view.findViewById(R.id.editTextLoginForgetPassEmail);

		// getDimension returns pixels as a float and the cast truncates, so 15.75 becomes 15. That
		// int fills the format specifier in login_codes_desc, which must accept an int, or
		// String.format throws.
		final int fontSize = (int) getResources().getDimension(R.dimen.login_codes_text_size);
		final String codesDesc = this.getString(R.string.login_codes_desc);
		// replace the text size with dimension value
		String formattedString = String.format(codesDesc, fontSize);
		textViewCodesContent.setText(Html.fromHtml(formattedString));

		// Listeners and fonts are set only on first inflation; the cached view keeps them.
		handleButtonsEvents();
		applyFonts();

		return view;
	}

	/**
	 * Both footers change together, whichever flipper page is showing.
	 */
	public void showFooter() {
		layoutLoginFormFooter.setVisibility(View.VISIBLE);
		layoutLoginForgetPassFooter.setVisibility(View.VISIBLE);
	}

	public void hideFooter() {
		layoutLoginFormFooter.setVisibility(View.GONE);
		layoutLoginForgetPassFooter.setVisibility(View.GONE);
	}

	private void handleButtonsEvents() {

		layoutLoginForgetPass.setOnClickListener(view -> {
			viewFlipperLoginForm.setInAnimation(getActivity(), R.anim.push_left_in);
			viewFlipperLoginForm.setOutAnimation(getActivity(), R.anim.push_left_out);

			viewFlipperLoginForm.setDisplayedChild(FLIPPER_FORGET_PASS_INDEX);
			onChangeLayout.onChangeTitleLayout("Mot de passe");
		});

		textViewLoginForgetFooterCancel.setOnClickListener(view -> backFromForgetPass());

		// Checks run in order and the first failure wins: empty email, then empty password (same
		// message), then the email pattern. For example, email "a@b" with an empty password gives
		// the empty-field message, not the format error.
		textViewLoginFormFooterEnter.setOnClickListener(view -> {

			String email = editTextLoginFormEmail.getText().toString();
			String password = editTextLoginFormPassword.getText().toString();
			String errorMsg = "";
			if (Utilities.isNullString(email)) {
				errorMsg = getString(R.string.error_login_email_pass_empty);
			} else if (Utilities.isNullString(password)) {
				errorMsg = getString(R.string.error_login_email_pass_empty);
			} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				errorMsg = getString(R.string.login_incorrect_email);
			}

			// errorMsg keeps its initial empty string only when every check passed.
			if (Utilities.isNullString(errorMsg)) {
				if (loginButtonsObserver != null) {
					loginButtonsObserver.login(email, password);
				}
			} else {
				ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
			}

		});

		// The observer receives the flipper itself, so it can switch pages once the reset request
		// ends.
		textViewLoginForgetFooterEnter.setOnClickListener(view -> {

			String email = editTextLoginForgetPassEmail.getText().toString();
			String errorMsg = "";
			if (Utilities.isNullString(email)) {
				errorMsg = getString(R.string.login_emtpy_email);
			} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				errorMsg = getString(R.string.login_incorrect_email);
			}

			if (Utilities.isNullString(errorMsg)) {
				if (loginButtonsObserver != null) {
					loginButtonsObserver.forgetPassword(email, viewFlipperLoginForm);
				}
			} else {
				ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
			}
		});

		// Unlike the other page switches, opening the codes page does not change the title.
		layoutLoginCodes.setOnClickListener(view -> {
					viewFlipperLoginForm.setInAnimation(getActivity(), R.anim.push_left_in);
					viewFlipperLoginForm.setOutAnimation(getActivity(), R.anim.push_left_out);

					viewFlipperLoginForm.setDisplayedChild(FLIPPER_CODES_INDEX);
				}
		);

		// Right-slide animations mirror the left-slide ones used to leave the login page.
		textViewLoginCodesFooterOk.setOnClickListener(view -> {
			viewFlipperLoginForm.setInAnimation(getActivity(), R.anim.push_right_in);
			viewFlipperLoginForm.setOutAnimation(getActivity(), R.anim.push_right_out);

			viewFlipperLoginForm.setDisplayedChild(FLIPPER_LOGIN_FORM_INDEX);
			onChangeLayout.onChangeTitleLayout("Connexion");
		});

		textViewLoginFormFooterCancel.setOnClickListener(view -> {
			if (loginButtonsObserver != null) {
				loginButtonsObserver.particulerCancelFormObserver();
			}

		});
	}

	/**
	 * Public form of the reset-page cancel handler, so callers can return the flipper to the login
	 * page.
	 */
	public void backFromForgetPass() {
		viewFlipperLoginForm.setInAnimation(getActivity(), R.anim.push_right_in);
		viewFlipperLoginForm.setOutAnimation(getActivity(), R.anim.push_right_out);

		viewFlipperLoginForm.setDisplayedChild(FLIPPER_LOGIN_FORM_INDEX);
		onChangeLayout.onChangeTitleLayout("Connexion");
	}


	public void resetForgetPassEmailField() {
		editTextLoginForgetPassEmail.setText("");
	}

	public void resetPassField() {
		editTextLoginFormPassword.setText("");
	}

	/**
	 * Three labels have no field and are found by id here; this needs view to be set.
	 */
	private void applyFonts() {
		UiEngine.applyCustomFont(editTextLoginFormEmail, UiEngine.Fonts.HELVETICANEUELTSTD_MDCN);
		UiEngine.applyCustomFont(editTextLoginFormPassword, UiEngine.Fonts.HELVETICANEUELTSTD_MDCN);
		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewLoginCodes), UiEngine.Fonts.HELVETICANEUELTSTD_MDCN);
		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewLoginForgetPass), UiEngine.Fonts.HELVETICANEUELTSTD_MDCN);
		UiEngine.applyCustomFont(textViewLoginFormFooterCancel, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont(textViewLoginFormFooterEnter, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont(textViewCodesContent, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(textViewLoginCodesFooterOk, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewLoginForgetPassDesc), UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(editTextLoginForgetPassEmail, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(textViewLoginForgetFooterCancel, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont(textViewLoginForgetFooterEnter, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
	}

	/**
	 * INVISIBLE keeps the space the hidden view takes, so the layout does not shift between tabs.
	 * The cancel footer shows only on the particulier tab, and the codes link only on the other.
	 */
	public void setParticulerUserTab(boolean isParticulierTab) {
		isParticulerUserTab = isParticulierTab;

		textViewLoginFormFooterCancel.setVisibility(isParticulierTab ? View.VISIBLE : View.INVISIBLE);

		layoutLoginCodes.setVisibility(!isParticulierTab ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean isParticulerUserTab() {
		return isParticulerUserTab;
	}

	public void setLoginButtonsObserver(LoginActivity.LoginButtonsObserver loginButtonsObserver) {
		this.loginButtonsObserver = loginButtonsObserver;
	}

	public void setLoginEmail(String loginEmail) {
		editTextLoginFormEmail.setText(loginEmail);
	}

	/**
	 * Needed before any handler that changes the title runs.
	 */
	public void setOnChangeLayout(OnChangeLayout onChangeLayout) {
		this.onChangeLayout = onChangeLayout;
	}
}
