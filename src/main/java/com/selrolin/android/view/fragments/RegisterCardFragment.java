/*
 * A form that registers a new payment card, or renews an existing one when the renewCardId
 * argument is set. doRegisterCard checks every field locally and then runs a RegisterCardOperation
 * with this fragment as its observer. The result comes back through handleRequestFinished: on
 * success, MainCard3DSFragmentActivity opens with the secure URL and card id, and failures show
 * dialogs or log out. For users who are not AkosCB users, the birth date, nationality and country
 * fields are shown and required, and the request is flagged as a first registration. For AkosCB
 * users those fields are hidden and skipped. Cancel and back both go through goBack.
 */
package com.selrolin.android.view.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.RegisterCardOperation;
import com.selrolin.android.controller.managers.CardsManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.CardRegistrationResult;
import com.selrolin.android.utils.AkosCB;
import com.selrolin.android.utils.NamedObject;
import com.selrolin.android.view.MainCard3DSFragmentActivity;
import com.selrolin.android.view.MainCardsFragmentActivity;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class RegisterCardFragment extends Fragment implements FragmentBackObserver, RequestObserver {
	/**
	 * The only request id handled in handleRequestFinished; other ids are ignored there.
	 */
	public static final int REQUEST_ID_REGISTER_CARD = 1;
	/**
	 * Arguments key. getArguments() is read without a null check, so the fragment must be created
	 * with a Bundle. A missing key gives null, which means a new registration.
	 */
	public static final String PROPERTY_RENEW_CARD_ID = "renewCardId";

	private View view;
	private EditText cardAliasEditText;
	private EditText cardNumberEditText;
	private EditText cardExpirationDateEditText;
	private EditText cardCryptoEditText;
	private EditText birthDayEditText;
	private RadioButton visaRadioButton;
	private RadioButton masterCardRadioButton;
	private Spinner nationalitySpinner;
	private Spinner countrySpinner;

	/**
	 * Null selects the register title; the value is passed unchanged to the operation.
	 */
	private String renewCardId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// if view exists already, just remove it from parent (if any) and return
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(view);
			}
			// A reused view keeps its typed text, errors and listeners, because the fields still
			// point at the same widgets.
			return view;
		}

		renewCardId = this.getArguments().getString(PROPERTY_RENEW_CARD_ID);

		view = LayoutInflater.from(getActivity()).inflate(R.layout.register_card_form, container, false);
		TextView titleTextView = view.findViewById(R.id.textViewRegisterCardFormTitle);
		Spinner cardTypeSpinner = view.findViewById(R.id.spinnerCardType);
		// These locals shadow the fields of the same names. They are copied into the fields below
		// so doRegisterCard can read them, and the final ones are captured by the listeners.
		final Spinner nationalitySpinner = view.findViewById(R.id.spinnerNationality);
		final Spinner countrySpinner = view.findViewById(R.id.spinnerCountry);
		EditText cardNumberEditText = view.findViewById(R.id.editTextCardNumber);
		EditText cardAliasEditText = view.findViewById(R.id.editTextCardAlias);
		EditText cardExpirationDateEditText = view.findViewById(R.id.editTextExpirationDate);
		EditText cardCryptoEditText = view.findViewById(R.id.editTextCrypto);
		final EditText birthDayEditText = view.findViewById(R.id.editTextBirthDay);
		TextView generalConditionsTextView = view.findViewById(R.id.textViewGeneralConditions);
		final RadioButton visaRadioButton = view.findViewById(R.id.radioButtonVisa);
		final RadioButton masterCardRadioButton = view.findViewById(R.id.radioButtonMasterCard);

		if (renewCardId == null) {
			titleTextView.setText(getString(R.string.register_card_title));
		} else {
			titleTextView.setText(getString(R.string.renew_card_title));
		}

		// auto-format the expiration date as MM/YY
		cardExpirationDateEditText.addTextChangedListener(new ExpirationDateTextWatcher());

		// save non standard UI controls
		this.cardAliasEditText = cardAliasEditText;
		this.visaRadioButton = visaRadioButton;
		this.masterCardRadioButton = masterCardRadioButton;
		this.cardNumberEditText = cardNumberEditText;
		this.cardExpirationDateEditText = cardExpirationDateEditText;
		this.cardCryptoEditText = cardCryptoEditText;
		this.birthDayEditText = birthDayEditText;
		this.nationalitySpinner = nationalitySpinner;
		this.countrySpinner = countrySpinner;

		// fonts
		UiEngine.applyCustomFont(titleTextView, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont(cardTypeSpinner, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(nationalitySpinner, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(countrySpinner, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(cardNumberEditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(cardAliasEditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(cardExpirationDateEditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(cardCryptoEditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(birthDayEditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(generalConditionsTextView, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);

		// listeners
		birthDayEditText.setOnClickListener(v -> {
			// DatePickerDialog and Calendar.MONTH both count months from zero, so the month passes
			// through unchanged. The dd-MM-yyyy pattern must match the one doRegisterCard parses,
			// or every picked date would count as missing.
			DatePickerDialog.OnDateSetListener datePickerListener = (view, year, month, day) -> {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				birthDayEditText.setError(null);
				SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
				String formattedDate = format1.format(calendar.getTime());
				birthDayEditText.setText(formattedDate);
			};

			// Opens on 1 January 1990 each time (month 0), not on a date already entered.
			DatePickerDialog d = new DatePickerDialog(getActivity(), datePickerListener, 1990, 0, 1);
			d.show();
		});

		// show/hide controls depending on platform
		if (UserManager.getInstance().isAkosCBUser()) {
			// Hidden for AkosCB users. doRegisterCard skips their checks, because
			// isFirstCardRegistration is the negation of the same flag.
			birthDayEditText.setVisibility(View.GONE);
			nationalitySpinner.setVisibility(View.GONE);
			countrySpinner.setVisibility(View.GONE);
		} else {
			birthDayEditText.setVisibility(View.VISIBLE);
			nationalitySpinner.setVisibility(View.VISIBLE);
			countrySpinner.setVisibility(View.VISIBLE);
		}

		// Starts with Visa checked. If neither button is checked, doRegisterCard throws
		// IllegalStateException.
		visaRadioButton.setChecked(true);
		masterCardRadioButton.setChecked(false);

		// Position 0 is a placeholder whose value is "", so a spinner left untouched fails the
		// required check. Both spinners use the same country list.
		nationalitySpinner.setAdapter(createSpinnerAdapter(new NamedObject<>(getString(R.string.register_card_nationality), ""),
				AkosCB.getCountries()));
		countrySpinner.setAdapter(createSpinnerAdapter(new NamedObject<>(getString(R.string.register_card_country), ""),
				AkosCB.getCountries()));

		// Underlines the whole text, from 0 to its length.
		SpannableString content = new SpannableString(getString(R.string.register_card_general_conditions));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		generalConditionsTextView.setText(content);
		generalConditionsTextView.setOnClickListener(v -> {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/gview?embedded=true&url=")));
		});

		return view;
	}

	/**
	 * Builds a new list with the default item first, so the list passed in is not changed. getView
	 * applies the font to the closed spinner's item through textViewSpinnerItem. Dropdown rows use
	 * the platform select_dialog_item layout and do not get that font.
	 */
	private ArrayAdapter<NamedObject<String>> createSpinnerAdapter(NamedObject<String> defaultObject, List<NamedObject<String>> list) {
		List<NamedObject<String>> extendedList = new LinkedList<>();
		extendedList.add(defaultObject);
		extendedList.addAll(list);

		ArrayAdapter<NamedObject<String>> adapter =
				new ArrayAdapter<NamedObject<String>>(getActivity(), R.layout.register_card_spinner_item, extendedList) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewSpinnerItem), UiEngine.Fonts.HELVETICANEUELTPRO_CN);
						return view;
					}
				};

		adapter.setDropDownViewResource(android.R.layout.select_dialog_item);
		return adapter;
	}

	@Override
	public void onResume() {
		super.onResume();

		((MainFragmentActivity) getActivity()).addBackObserver(this);
		// Set again on each resume, because the toolbar buttons belong to the activity and other
		// fragments change them.
		handleButtonsEvents();
	}

	@Override
	public void onPause() {
		super.onPause();

		((MainFragmentActivity) getActivity()).removeBackObserver(this);
	}

	private void handleButtonsEvents() {
		MainFragmentActivity mainFA = (MainFragmentActivity) getActivity();

		mainFA.enableMenuButton(null);
		mainFA.disableMessagesButton();
		mainFA.enableCancelButton(v -> goBack());
		mainFA.enableValidateButton(getString(R.string.registrer), v -> doRegisterCard());
	}

	/**
	 * Every check runs even after one fails, so the user sees all errors at once. Each passing
	 * field has its error cleared, so errors from an earlier attempt disappear. The request is
	 * sent only when every check passes.
	 */
	public void doRegisterCard() {
		final boolean isFirstCardRegistration = !UserManager.getInstance().isAkosCBUser();

		// type
		final String cardType;
		if (this.visaRadioButton.isChecked()) {
			cardType = "VISA";
		} else if (this.masterCardRadioButton.isChecked()) {
			cardType = "MASTERCARD";
		} else {
			throw new IllegalStateException("unknown card type");
		}

		// fields
		String cardAlias = this.cardAliasEditText.getText().toString().trim();
		String cardNumber = this.cardNumberEditText.getText().toString().trim();
		String cardExpirationDate = this.cardExpirationDateEditText.getText().toString().trim();
		String cardCrypto = this.cardCryptoEditText.getText().toString().trim();
		// The casts rely on every spinner item being a NamedObject, as built by
		// createSpinnerAdapter.
		String cardNationality = getObject((NamedObject<String>) this.nationalitySpinner.getSelectedItem());
		String cardCountry = getObject((NamedObject<String>) this.countrySpinner.getSelectedItem());
		Date birthDate = null;
		try {
			// A text that cannot be parsed, including an empty one, leaves birthDate null. That
			// counts as missing for first registrations and is sent as null otherwise.
			birthDate = new SimpleDateFormat("dd-MM-yyyy").parse(this.birthDayEditText.getText().toString());
		} catch (ParseException ignored) {}

		// field validation
		boolean dataValid = true;

		if (cardAlias.isEmpty()) {
			this.cardAliasEditText.setError(this.getString(R.string.error_field_required));
			dataValid = false;
		} else {
			this.cardAliasEditText.setError(null);
		}

		if (cardNumber.isEmpty()) {
			this.cardNumberEditText.setError(getString(R.string.error_field_required));
			dataValid = false;
		} else if (cardNumber.length() == 16) {
			this.cardNumberEditText.setError(null);
		} else {
			this.cardNumberEditText.setError(getString(R.string.error_field_number_of_digits, 16));
			dataValid = false;
		}

		// The call comes first so it always runs and sets its error. With "dataValid &&
		// validate..." the && would stop the call once a field had already failed.
		dataValid = validateExpirationDate(cardExpirationDate) && dataValid;


		if (cardCrypto.isEmpty()) {
			this.cardCryptoEditText.setError(getString(R.string.error_field_required));
			dataValid = false;
		} else if (cardCrypto.length() == 3) {
			this.cardCryptoEditText.setError(null);
		} else {
			this.cardCryptoEditText.setError(getString(R.string.error_field_number_of_digits, 3));
			dataValid = false;
		}

		if (isFirstCardRegistration) {
			if (birthDate == null) {
				this.birthDayEditText.setError(this.getString(R.string.error_field_required));
				dataValid = false;
			} else {
				this.birthDayEditText.setError(null);
			}

			// An empty value here means the placeholder item at position 0 is still selected.
			if (cardCountry.isEmpty()) {
				setSpinnerError(this.countrySpinner, this.getString(R.string.error_field_required));
				dataValid = false;
			} else {
				setSpinnerError(this.countrySpinner, null);
			}

			if (cardNationality.isEmpty()) {
				setSpinnerError(this.nationalitySpinner, this.getString(R.string.error_field_required));
				dataValid = false;
			} else {
				setSpinnerError(this.nationalitySpinner, null);
			}
		}

		// stop if data invalid
		if (!dataValid) {
			return;
		}

		// The slash is removed before sending, so "08/27" is sent as "0827".
		RegisterCardOperation operation = new RegisterCardOperation(cardType, cardAlias, cardCrypto,
				cardExpirationDate.replaceAll("/", ""), cardNumber, cardNationality, cardCountry,
				birthDate, isFirstCardRegistration, REQUEST_ID_REGISTER_CARD, true, this.renewCardId,
				getActivity());

		// Registered as observer so the result reaches handleRequestFinished with
		// REQUEST_ID_REGISTER_CARD.
		operation.addRequestObserver(this);
		operation.execute();
	}

	/**
	 * The checks run in order and stop at the first failure, each setting its own message: empty,
	 * then a date that CardsManager cannot parse (null), then an expiration date in the past, then
	 * the derived expiring date in the past. The error is cleared only when all checks pass.
	 */
	private boolean validateExpirationDate(String cardExpirationDate) {

		if (cardExpirationDate.isEmpty()) {
			this.cardExpirationDateEditText.setError(getString(R.string.error_field_required));
			return false;
		}

		Date expirationDate = CardsManager.toExpirationDateTime(cardExpirationDate);
		if (expirationDate == null) {
			this.cardExpirationDateEditText.setError(getString(R.string.error_field_expiration_date_format));
			return false;
		}

		Date expiringDate = CardsManager.toExpiringDateTime(expirationDate);
		if (expirationDate.before(new Date())) {
			this.cardExpirationDateEditText.setError(getString(R.string.error_field_expiration_date));
			return false;
		}

		if (expiringDate.before(new Date())) {
			this.cardExpirationDateEditText.setError(getString(R.string.error_field_expiring_date));
			return false;
		}

		this.cardExpirationDateEditText.setError(null);
		return true;
	}

	/**
	 * A Spinner has no error API, so the error is set on the selected item's view when it is a
	 * TextView. With no selected view, or one of another type, nothing is shown.
	 */
	private void setSpinnerError(Spinner spinner, String error) {
		View selectedView = spinner.getSelectedView();
		if (selectedView != null && selectedView instanceof TextView) {
			((TextView) selectedView).setError(error);
		}
	}

	/**
	 * A null item gives null instead of throwing.
	 */
	private String getObject(NamedObject<String> namedObject) {
		return namedObject != null ? namedObject.getObject() : null;
	}

	@Override
	public void updateStatus(Integer requestId, String msg) {
	}

	@Override
	public void handleRequestFinished(Integer requestId, Throwable error, Object result) {
		switch (requestId) {
			case REQUEST_ID_REGISTER_CARD:
				handleRegisterCardFinished(requestId, error, result);
				break;
		}
	}

	private void handleRegisterCardFinished(Integer requestId, Throwable error, Object result) {
		Logger.instance().v("Register-Card-Request Finished", requestId + " " + error + result, false);

		// Without an HTTP error, a result goes on to 3-D Secure; any other error gets the
		// connection error.
		if (error == null || !(error instanceof CTHttpError)) {
			// With neither error nor result, no dialog is shown and the form stays as it is.
			if (result == null) {
				if (error != null)
					ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
			} else {
				// The host activity is finished after starting 3-D Secure, so back from there does
				// not return to this form.
				CardRegistrationResult registrationResult = (CardRegistrationResult) result;
				Intent intent = new Intent(this.getActivity(), MainCard3DSFragmentActivity.class);
				intent.putExtra("url", registrationResult.getSecureUrl());
				intent.putExtra("cardId", registrationResult.getCardId());
				startActivity(intent);
				getActivity().finish();
			}
		} else {
			CTHttpError ctError = (CTHttpError) error;
			// The status code comes as a double and is cast to int for the timeout check. -1 means
			// a connection error and 401 logs out. Any other code shows the translated server
			// message, or nothing when that message is empty.
			double errorCode = ctError.getStatusCodeDouble();
			String errorMsg = ctError.getErrorMsg();

			if (RequestHandler.isRequestTimedOut((int) errorCode))
				ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
			else if (errorCode == -1)
				ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
			else if (errorCode == 401)
				UserManager.getInstance().logoutAndShowLogin((MainFragmentActivity) getActivity());
			else if (!Utilities.isNullString(errorMsg))
				ErrorDialog.showMessageDialog(getString(R.string.cards_list_error), AkosCB.translateError(errorMsg), getActivity());
		}
	}

	@Override
	public void requestCanceled(Integer requestId, Throwable error) {
	}

	@Override
	public void onBack() {
		goBack();
	}

	/**
	 * AkosCB users go to the card list and the current activity is finished; other users pop back
	 * to home.
	 */
	private void goBack() {
		if (UserManager.getInstance().isAkosCBUser()) {
			startActivity(new Intent(getActivity(), MainCardsFragmentActivity.class));
			getActivity().finish();
		} else {
			((MainFragmentActivity) getActivity()).popToHome(this.getActivity());
		}
	}

	/**
	 * Edits the Editable in place in afterTextChanged, and each edit calls this method again until
	 * the text is stable. For example, typing "082" becomes "08/2", and adding "7" gives "08/27".
	 */
	public static class ExpirationDateTextWatcher implements TextWatcher {
		private static final char slash = '/';

		@Override
		public void afterTextChanged(Editable s) {

			// remove any slash that is not at position 2 (end of month)
			for (int i = 0; i < s.length(); i++) {
				// A slash anywhere but index 2 is removed, so slashes the user types elsewhere are
				// dropped.
				if (s.charAt(i) == slash) {
					if (i != 2) {
						s.delete(i, i + 1);
					}
				}
			}

			// insert slash at position 2 if 3 or more characters are entered and there is no slash
			if (s.length() >= 3 && s.charAt(2) != slash) {
				// Fires once at least three characters exist, so the slash appears when the first
				// year digit is typed.
				s.insert(2, String.valueOf(slash));
			}

			// limit size to 2 digits + slash + 2 digits = 5 characters
			if (s.length() > 5) {
				// Anything past the fifth character is cut off, for example "08/271" becomes
				// "08/27".
				s.delete(5, s.length());
			}
		}

		/**
		 * Required by TextWatcher; all formatting happens in afterTextChanged.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			/* empty */
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			/* empty */
		}
	}
}
