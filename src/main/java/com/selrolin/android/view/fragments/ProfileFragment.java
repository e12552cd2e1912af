/*
 * Shows the signed-in user's profile, read from UserManager, as a page inside
 * MainFragmentActivity. The layout is inflated once and reused whenever onCreateView runs again.
 * The rows are filled again on every onResume, so changes to the user appear when the page comes
 * back. While resumed, the fragment is a back observer and sets the activity's shared toolbar
 * buttons. Back sends the whole task to the background instead of leaving the page. The company,
 * service and subscriber rows, with their icons, hide when they have no value.
 */
package com.selrolin.android.view.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.User;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class ProfileFragment extends Fragment implements FragmentBackObserver {

	/**
	 * Kept across onCreateView calls, so the reuse branch there returns the same view tree, and
	 * the widget fields below stay bound to it.
	 */
	View view;

	TextView textViewMyAccountFormCompanyName;
	TextView textViewMyAccountFormName;
	TextView textViewMyAccountFormEmail;
	TextView textViewMyAccountFormTelephoneNumber;
	TextView textViewMyAccountFormRecommendation;
	TextView textViewMyAccountFormServiceNumber;
	TextView textViewMyAccountFormSubscriberNumber;

	ImageView imageViewMyAccountFormCompanyName;
	ImageView imageViewMyAccountFormServiceNumber;
	ImageView imageViewMyAccountFormSubscriberNumber;

	@Override
	public void onResume() {
		super.onResume();

		((MainFragmentActivity) getActivity()).addBackObserver(this);
		// Runs on every resume, not only after creation, so user data changed elsewhere shows when
		// the fragment returns.
		fillUI();
	}

	@Override
	public void onPause() {
		// Pairs with the addBackObserver call in onResume, so the activity forwards back presses
		// only while this fragment is in the foreground.
		super.onPause();

		((MainFragmentActivity) getActivity()).removeBackObserver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a reused view still attached to an old container is
		// detached before it is returned. The toolbar buttons are set again here because another
		// fragment may have changed them.
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(view);
			}
			handleButtonsEvents();
			return view;
		}

		// Inflated with attachToRoot false, because the fragment machinery attaches the view it
		// returns.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.profile, container, false);

		textViewMyAccountFormCompanyName = view.findViewById(R.id.textViewMyAccountFormCompanyName);
		textViewMyAccountFormName = view.findViewById(R.id.textViewMyAccountFormName);
		textViewMyAccountFormEmail = view.findViewById(R.id.textViewMyAccountFormEmail);
		textViewMyAccountFormTelephoneNumber = view.findViewById(R.id.textViewMyAccountFormTelephoneNumber);
		textViewMyAccountFormServiceNumber = view.findViewById(R.id.textViewMyAccountFormServiceNumber);
		textViewMyAccountFormSubscriberNumber = view.findViewById(R.id.textViewMyAccountFormSubscriberNumber);
		textViewMyAccountFormRecommendation = view.findViewById(R.id.textViewMyAccountFormRecommendation);

		imageViewMyAccountFormCompanyName = view.findViewById(R.id.imageViewMyAccountFormCompanyName);
		imageViewMyAccountFormServiceNumber = view.findViewById(R.id.imageViewMyAccountFormServiceNumber);
		imageViewMyAccountFormSubscriberNumber = view.findViewById(R.id.imageViewMyAccountFormSubscriberNumber);

		handleButtonsEvents();
		applyFonts();

		return view;
	}

	/**
	 * Sets up the activity's shared toolbar: menu on, messages and cancel off, and validate
	 * labelled OK, which pops back to home. It also makes the recommendation row open a yes/no
	 * dialog. Yes opens an external web page in a browser and dismisses the dialog; No has no
	 * action. It casts getActivity(), so the host must be a MainFragmentActivity.
	 */
	private void handleButtonsEvents() {
		MainFragmentActivity mainFA = (MainFragmentActivity) getActivity();

		mainFA.enableMenuButton(null);
		mainFA.disableMessagesButton();
		mainFA.disableCancelButton();
		mainFA.enableValidateButton(this.getString(R.string.ok), v -> {
			((MainFragmentActivity) ProfileFragment.this.getActivity()).popToHome(ProfileFragment.this.getActivity());
		});

		this.textViewMyAccountFormRecommendation.setOnClickListener(v -> {
			ErrorDialog.showMessageDialog(ProfileFragment.this.getString(R.string.attention),
					ProfileFragment.this.getString(R.string.error_profile_redirect),
					ProfileFragment.this.getString(R.string.yes), ProfileFragment.this.getString(R.string.no), vv -> {
				ProfileFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://reservation.booking.example")));
				ErrorDialog.dismiss();
			}, null, ProfileFragment.this.getActivity());
		});
	}

	/**
	 * Rows without a value are set GONE, and made VISIBLE again once they have one.
	 */
	private void fillUI() {
		// With no user, every row keeps its earlier text and visibility; only the fonts are
		// applied.
		User user = UserManager.getInstance().getUser();

		if (user != null) {

			// Company ID
			if (!Utilities.isNullString(user.getCompanyID())) {
				textViewMyAccountFormCompanyName.setText(user.getCompanyID());
				textViewMyAccountFormCompanyName.setVisibility(View.VISIBLE);
				imageViewMyAccountFormCompanyName.setVisibility(View.VISIBLE);
			} else {
				textViewMyAccountFormCompanyName.setVisibility(View.GONE);
				imageViewMyAccountFormCompanyName.setVisibility(View.GONE);
			}
			// Full Name
			textViewMyAccountFormName.setText(String.format("%s %s %s", Utilities.getFirstLetterCapitalized(user.getTitle()), Utilities.getFirstLetterCapitalized(user.getFirstname()), Utilities.getFirstLetterCapitalized(user.getLastname())));
			// Email
			textViewMyAccountFormEmail.setText(user.getEmail());
			// Telephone number
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				// Prefix and number are joined and parsed with a null default region, so
				// libphonenumber accepts them only in international "+" form. Any
				// NumberParseException falls back to getFormattedPhone on the mobile part alone,
				// and the prefix is dropped.
				Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(user.getMobilePrefix() + user.getMobile(), null);
				textViewMyAccountFormTelephoneNumber.setText(String.format("%s %s", getString(R.string.my_account_telephone),
						phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)));
			} catch (NumberParseException e) {
				textViewMyAccountFormTelephoneNumber.setText(String.format("%s %s", getString(R.string.my_account_telephone), getFormattedPhone(user.getMobile())));
			}

			// Service Number
			if (!Utilities.isNullString(user.getServiceID()) && user.getServiceID().compareTo("0") != 0) {
				// Shown only when the service ID passes Utilities.isNullString and is not exactly
				// "0". compareTo is a string comparison, so "00" is still shown.
				textViewMyAccountFormServiceNumber.setText(String.format("%s %s", getString(R.string.my_account_service_number), user.getServiceID()));
				textViewMyAccountFormServiceNumber.setVisibility(View.VISIBLE);
				imageViewMyAccountFormServiceNumber.setVisibility(View.VISIBLE);
			} else {
				textViewMyAccountFormServiceNumber.setVisibility(View.GONE);
				imageViewMyAccountFormServiceNumber.setVisibility(View.GONE);
			}

			// Same rule as the service number: hidden when Utilities.isNullString reports the
			// code, or when it is exactly "0".
			if (!Utilities.isNullString(user.getSubscriberCode()) && user.getSubscriberCode().compareTo("0") != 0) {
				textViewMyAccountFormSubscriberNumber.setText(String.format("%s %s", getString(R.string.my_account_service_subscriber), user.getSubscriberCode()));
				textViewMyAccountFormSubscriberNumber.setVisibility(View.VISIBLE);
				imageViewMyAccountFormSubscriberNumber.setVisibility(View.VISIBLE);
			} else {
				textViewMyAccountFormSubscriberNumber.setVisibility(View.GONE);
				imageViewMyAccountFormSubscriberNumber.setVisibility(View.GONE);
			}
		}

		// Runs even when there is no user, so fonts stay applied after every resume.
		applyFonts();
	}

	/**
	 * Adds a space before each even index, which splits the string into pairs with a leading
	 * space. For example, "0612345678" becomes " 06 12 34 56 78", and the odd-length "12345"
	 * becomes " 12 34 5". Input that Utilities.isNullString reports gives "".
	 */
	public String getFormattedPhone(String phone) {
		String phoneFormatted = "";

		if (!Utilities.isNullString(phone)) {
			for (int i = 0; i < phone.length(); i++) {
				if (i % 2 == 0) {
					phoneFormatted += " ";
				}
				phoneFormatted += phone.charAt(i);
			}
		}

		return phoneFormatted;
	}

	/**
	 * Looks up the title by id on each call, so it needs the inflated view; it is called from both
	 * onCreateView and fillUI.
	 */
	private void applyFonts() {

		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewMyAccountFormTitle),
				UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);

		UiEngine.applyCustomFont(textViewMyAccountFormCompanyName, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(textViewMyAccountFormName, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(textViewMyAccountFormEmail, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(textViewMyAccountFormTelephoneNumber, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(textViewMyAccountFormServiceNumber, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(textViewMyAccountFormSubscriberNumber, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
		UiEngine.applyCustomFont(textViewMyAccountFormRecommendation, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
	}

	@Override
	public void onBack() {
		// moveTaskToBack(true) puts the whole task in the background without finishing the
		// activity, so the fragment stays as it is when the user comes back.
		Logger.instance().v("Profile Fragment", "OnBack", false);
		// Back not handled here, just move task to background
		getActivity().moveTaskToBack(true);
	}
}
