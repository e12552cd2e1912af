/*
 * Shows a profile form for address, nationality, country and birth date, and lets the user attach
 * identity-card and passport images. The inflated view is cached in a field, so layout and
 * listeners are built once; every call to onCreateView refills the fields from the ProfileManager
 * profile and picks between the document panel and a status message. Each document button first
 * clears that document through handleDocumentScanned, then starts a camera or file-picker activity
 * from the host activity. The toolbar's save button runs doSave, which validates and sends an
 * UpdateProfileOperation; handleRequestFinished shows an error or a success dialog that leads back
 * to MainCardsFragmentActivity.
 */
package com.selrolin.android.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.UpdateProfileOperation;
import com.selrolin.android.controller.managers.ProfileManager;
import com.selrolin.android.model.Profile;
import com.selrolin.android.utils.AkosCB;
import com.selrolin.android.utils.NamedObject;
import com.selrolin.android.view.MainCardsFragmentActivity;
import com.selrolin.android.view.MainProfileFormFragmentActivity;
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

public class ProfileFormFragment extends Fragment implements FragmentBackObserver, RequestObserver {

	/**
	 * Given to UpdateProfileOperation and checked in handleRequestFinished, so this fragment acts
	 * only on the result of its own update request.
	 */
	public static final int REQUEST_ID_UPDATE_PROFILE = 1;

	/**
	 * Root view kept across onCreateView calls, so the form's widgets and listeners are created
	 * only on the first call and reused after that.
	 */
	private View view;

	private EditText addressLine1EditText;
	private EditText addressLine2EditText;
	private EditText zipEditText;
	private EditText cityEditText;
	private Spinner	nationalitySpinner;
	private Spinner	countrySpinner;
	private EditText birthDayEditText;
	private ImageButton identityScanCardRectoButton;
	private ImageButton identityScanCardVersoButton;
	private ImageButton passportScanButton;
	private ImageButton identityOpenCardRectoButton;
	private ImageButton identityOpenCardVersoButton;
	private ImageButton passportOpenButton;
	private TextView documentsAlreadySentLabel;
	private TextView documentsAlreadyProcessedLabel;
	private RelativeLayout documentsPanel;
	private Button resendDocumentsButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// If the view has been already created, then we don't want to re-inflate it.
		if (view != null) {
			// A View can have only one parent, so a cached view still attached to an old container
			// is detached before it is returned for the new one.
			ViewParent parent = view.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(view);
			}
		} else {
			// attachToRoot is false because the fragment framework adds the returned view to the
			// container itself.
			view = LayoutInflater.from(getActivity()).inflate(
					R.layout.profile_form, container, false);
			TextView textViewTitle = view
					.findViewById(R.id.textViewProfileFormTitle);

			addressLine1EditText = view
					.findViewById(R.id.editTextAddressLine1);

			addressLine2EditText = view
					.findViewById(R.id.editTextAddressLine2);

			zipEditText = view
					.findViewById(R.id.editTextZip);

			cityEditText = view
					.findViewById(R.id.editTextCity);

			nationalitySpinner = view
					.findViewById(R.id.spinnerNationality);

			countrySpinner = view
					.findViewById(R.id.spinnerCountry);

			birthDayEditText = view
					.findViewById(R.id.editTextBirthDay);

			identityScanCardRectoButton = view
					.findViewById(R.id.scanRectoIdentityCardButton);

			identityScanCardVersoButton = view
					.findViewById(R.id.scanVersoIdentityCardButton);

			passportScanButton = view.findViewById(R.id.scanPassportButton);

			identityOpenCardRectoButton = view
					.findViewById(R.id.openRectoIdentityCardButton);

			identityOpenCardVersoButton = view
					.findViewById(R.id.openVersoIdentityCardButton);

			passportOpenButton = view.findViewById(R.id.openPassportButton);

			documentsAlreadySentLabel = view
					.findViewById(R.id.documentsAlreadySentLabel);

			documentsAlreadyProcessedLabel = view
					.findViewById(R.id.documentsAlreadyProcessedLabel);

			documentsPanel = view.findViewById(R.id.documentsPanel);

			resendDocumentsButton = view.findViewById(R.id.rescanDocumentsButton);

			UiEngine.applyCustomFont(textViewTitle,
					UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);

			UiEngine.applyCustomFont(addressLine1EditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
			UiEngine.applyCustomFont(addressLine2EditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
			UiEngine.applyCustomFont(zipEditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
			UiEngine.applyCustomFont(cityEditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);

			UiEngine.applyCustomFont(nationalitySpinner, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
			UiEngine.applyCustomFont(countrySpinner, UiEngine.Fonts.HELVETICANEUELTPRO_CN);

			UiEngine.applyCustomFont(birthDayEditText, UiEngine.Fonts.HELVETICANEUELTPRO_CN);

			// Each spinner gets its own adapter over the same country list; createSpinnerAdapter
			// copies the list, so the two adapters do not share one backing list.
			nationalitySpinner.setAdapter(createSpinnerAdapter(AkosCB.getCountries()));
			countrySpinner.setAdapter(createSpinnerAdapter(AkosCB.getCountries()));
			// Focusable in touch mode so the city field's editor action can move focus onto this
			// spinner with requestFocus.
			countrySpinner.setFocusable(true);
			countrySpinner.setFocusableInTouchMode(true);

			final ProfileFormFragment fragment = this;

			// On Done or Next in the city field, hides the keyboard, moves focus to the country
			// spinner and opens its drop-down. Returning true consumes every editor action, not
			// only these two.
			cityEditText.setOnEditorActionListener((v, actionId, event) -> {
				// Progress to next field.

				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					Activity activity = getActivity();
					if (activity != null) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(cityEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						cityEditText.clearFocus();

						countrySpinner.requestFocus();
						countrySpinner.performClick();
					}
				}

				return true;
			});

			// Request codes: 2-4 take a photo, 5-7 open a file (identity card recto, verso, passport).
			// Each document is reset before a new one is picked.

			identityScanCardRectoButton.setOnClickListener(v -> {

				fragment.handleDocumentScanned(MainProfileFormFragmentActivity.REQUEST_ID_SCAN_IDENTITY_CARD_RECTO, null);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With no camera app to resolve the intent nothing is launched, but the stored
				// image has already been cleared. The activity, not the fragment, starts the
				// request, so the result reaches the activity under this request code.
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					getActivity().startActivityForResult(intent, MainProfileFormFragmentActivity.REQUEST_ID_SCAN_IDENTITY_CARD_RECTO);
				}
			});

			identityScanCardVersoButton.setOnClickListener(v -> {

				fragment.handleDocumentScanned(MainProfileFormFragmentActivity.REQUEST_ID_SCAN_IDENTITY_CARD_VERSO, null);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					getActivity().startActivityForResult(intent, MainProfileFormFragmentActivity.REQUEST_ID_SCAN_IDENTITY_CARD_VERSO);
				}
			});

			passportScanButton.setOnClickListener(v -> {

				fragment.handleDocumentScanned(MainProfileFormFragmentActivity.REQUEST_ID_SCAN_PASSPORT, null);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					getActivity().startActivityForResult(intent, MainProfileFormFragmentActivity.REQUEST_ID_SCAN_PASSPORT);
				}
			});

			identityOpenCardRectoButton.setOnClickListener(v -> {

				fragment.handleDocumentScanned(MainProfileFormFragmentActivity.REQUEST_ID_OPEN_IDENTITY_CARD_RECTO, null);

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					getActivity().startActivityForResult(intent, MainProfileFormFragmentActivity.REQUEST_ID_OPEN_IDENTITY_CARD_RECTO);
				}
			});

			identityOpenCardVersoButton.setOnClickListener(v -> {

				fragment.handleDocumentScanned(MainProfileFormFragmentActivity.REQUEST_ID_OPEN_IDENTITY_CARD_VERSO, null);

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					getActivity().startActivityForResult(intent, MainProfileFormFragmentActivity.REQUEST_ID_OPEN_IDENTITY_CARD_VERSO);
				}
			});

			passportOpenButton.setOnClickListener(v -> {

				fragment.handleDocumentScanned(MainProfileFormFragmentActivity.REQUEST_ID_OPEN_PASSPORT, null);

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					getActivity().startActivityForResult(intent, MainProfileFormFragmentActivity.REQUEST_ID_OPEN_PASSPORT);
				}
			});

			resendDocumentsButton.setOnClickListener(v -> {
				// Hides both status labels and this button and shows the upload panel again.
				// Images already stored in ProfileManager are not cleared here.
				fragment.documentsAlreadySentLabel.setVisibility(View.GONE);
				fragment.documentsAlreadyProcessedLabel.setVisibility(View.GONE);
				fragment.resendDocumentsButton.setVisibility(View.GONE);

				fragment.documentsPanel.setVisibility(View.VISIBLE);
			});

			birthDayEditText.setOnClickListener(v -> {
				// The picker opens on the date typed in the field, or on 1 February 1990 when the
				// field can't be parsed, e.g. when it is empty. For "15-07-1985" the picker gets
				// year 1985, month 6 (Calendar months start at 0) and day 15.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"dd-MM-yyyy");
				Calendar cal = Calendar.getInstance();
				cal.set(1990, Calendar.FEBRUARY, 01);
				try {
					cal.setTime(dateFormat.parse(fragment.birthDayEditText.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace(); // nevermind
				}

				DatePickerFragment datePickerFragment = new DatePickerFragment();
				datePickerFragment.init(
						cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH)
				);
				// monthOfYear starts at 0 like Calendar.MONTH, so it is passed on unchanged: year
				// 2000, month 0, day 5 is written as "05-01-2000". Any error shown on the field is
				// cleared at the same time.
				datePickerFragment.setCallBack((view1, year, monthOfYear, dayOfMonth) -> {
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					fragment.birthDayEditText.setError(null);
					fragment.birthDayEditText.setText(new SimpleDateFormat(
							"dd-MM-yyyy")
							.format(calendar.getTime()));
				});

				datePickerFragment.show(fragment.getFragmentManager(),
						"datePicker");
			});
		}   // else to view != null

		// Runs on every call, including when the cached view is reused; the lookups return the
		// same widgets from the cached view tree.
		addressLine1EditText = view
				.findViewById(R.id.editTextAddressLine1);
		addressLine2EditText = view
				.findViewById(R.id.editTextAddressLine2);
		zipEditText = view
				.findViewById(R.id.editTextZip);
		cityEditText = view
				.findViewById(R.id.editTextCity);
		nationalitySpinner = view
				.findViewById(R.id.spinnerNationality);
		countrySpinner = view
				.findViewById(R.id.spinnerCountry);
		birthDayEditText = view
				.findViewById(R.id.editTextBirthDay);

		// The fields are refilled from the stored profile each time the view is created, so
		// returning to this fragment replaces unsaved edits. A null profile field becomes empty
		// text.
		Profile profile = ProfileManager.getInstance().getProfile();

		if (profile != null) {
			addressLine1EditText.setText(profile.getAddressLine1() != null ? profile.getAddressLine1() : "");
			addressLine2EditText.setText(profile.getAddressLine2() != null ? profile.getAddressLine2() : "");
			zipEditText.setText(profile.getZip() != null ? profile.getZip() : "");
			cityEditText.setText(profile.getCity() != null ? profile.getCity() : "");

			ArrayAdapter<NamedObject<String>> countriesAdapter = (ArrayAdapter<NamedObject<String>>) countrySpinner.getAdapter();
			// A country missing from the list selects index 0 (see findSpinnerItemIndex).
			countrySpinner.setSelection(findSpinnerItemIndex(countriesAdapter, profile.getCountry()));

			ArrayAdapter<NamedObject<String>> nationalitiesAdapter = (ArrayAdapter<NamedObject<String>>) nationalitySpinner.getAdapter();
			nationalitySpinner.setSelection(findSpinnerItemIndex(nationalitiesAdapter, profile.getNationality()));

			birthDayEditText.setText(profile.getBirthDay() != null
					? new SimpleDateFormat("dd-MM-yyyy").format(profile.getBirthDay()) : "");
		}

		// Current documents status

		if (profile != null && "COMPLETED".equals(profile.getStatus()) && !profile.isDocumentsRefused()) {
			// Profile COMPLETED and documents not refused: shows the processed label and the
			// resend button with its "done" text, and hides the upload panel.
			documentsAlreadySentLabel.setVisibility(View.GONE);
			documentsAlreadyProcessedLabel.setVisibility(View.VISIBLE);
			resendDocumentsButton.setText(getString(R.string.profile_form_rescan_documents_done));
			resendDocumentsButton.setVisibility(View.VISIBLE);
			documentsPanel.setVisibility(View.GONE);
		} else if (profile != null && profile.isPendingDocuments() && !profile.isDocumentsRefused()) {
			// Documents pending and not refused: shows the sent label and the resend button with
			// its "busy" text, and hides the upload panel.
			documentsAlreadySentLabel.setVisibility(View.VISIBLE);
			documentsAlreadyProcessedLabel.setVisibility(View.GONE);
			resendDocumentsButton.setText(getString(R.string.profile_form_rescan_documents_busy));
			resendDocumentsButton.setVisibility(View.VISIBLE);
			documentsPanel.setVisibility(View.GONE);
		} else {
			// Covers a null profile, refused documents and every other status: both labels and the
			// resend button are hidden and the upload panel is shown.
			documentsAlreadySentLabel.setVisibility(View.GONE);
			documentsAlreadyProcessedLabel.setVisibility(View.GONE);
			resendDocumentsButton.setVisibility(View.GONE);
			documentsPanel.setVisibility(View.VISIBLE);
		}

		return view;

	}

	/**
	 * The scan and open codes of one document share a single ProfileManager slot, so whichever
	 * call comes last wins. A null image clears the slot and greys both buttons of that document;
	 * a non-null image highlights both. Request codes not listed here are ignored. Example:
	 * REQUEST_ID_OPEN_PASSPORT with image bytes highlights both passport buttons and stores the
	 * bytes through setPassportImage.
	 */
	public void handleDocumentScanned(int requestCode, byte[] image) {
		switch (requestCode) {
			case MainProfileFormFragmentActivity.REQUEST_ID_SCAN_IDENTITY_CARD_RECTO:
			case MainProfileFormFragmentActivity.REQUEST_ID_OPEN_IDENTITY_CARD_RECTO: {
				if (image == null) {
					identityScanCardRectoButton.setBackgroundColor(getResources().getColor(R.color.dimgrey_color));
					identityOpenCardRectoButton.setBackgroundColor(getResources().getColor(R.color.dimgrey_color));
				} else {
					identityScanCardRectoButton.setBackgroundColor(getResources().getColor(R.color.taxi_reg_bg));
					identityOpenCardRectoButton.setBackgroundColor(getResources().getColor(R.color.taxi_reg_bg));
				}
				ProfileManager.getInstance().setIdentityCardRectoImage(image);
				break;
			}

			case MainProfileFormFragmentActivity.REQUEST_ID_SCAN_IDENTITY_CARD_VERSO:
			case MainProfileFormFragmentActivity.REQUEST_ID_OPEN_IDENTITY_CARD_VERSO: {
				if (image == null) {
					identityScanCardVersoButton.setBackgroundColor(getResources().getColor(R.color.dimgrey_color));
					identityOpenCardVersoButton.setBackgroundColor(getResources().getColor(R.color.dimgrey_color));
				} else {
					identityScanCardVersoButton.setBackgroundColor(getResources().getColor(R.color.taxi_reg_bg));
					identityOpenCardVersoButton.setBackgroundColor(getResources().getColor(R.color.taxi_reg_bg));
				}
				ProfileManager.getInstance().setIdentityCardVersoImage(image);
				break;
			}

			case MainProfileFormFragmentActivity.REQUEST_ID_SCAN_PASSPORT:
			case MainProfileFormFragmentActivity.REQUEST_ID_OPEN_PASSPORT: {
				if (image == null) {
					passportScanButton.setBackgroundColor(getResources().getColor(R.color.dimgrey_color));
					passportOpenButton.setBackgroundColor(getResources().getColor(R.color.dimgrey_color));
				} else {
					passportScanButton.setBackgroundColor(getResources().getColor(R.color.taxi_reg_bg));
					passportOpenButton.setBackgroundColor(getResources().getColor(R.color.taxi_reg_bg));
				}
				ProfileManager.getInstance().setPassportImage(image);
				break;
			}
		}
	}

	/**
	 * Scans the items in order and returns the first whose wrapped value matches, ignoring letter
	 * case. It returns 0, the first item, when nothing matches, which includes a null value
	 * because equalsIgnoreCase(null) is false.
	 */
	private int findSpinnerItemIndex(ArrayAdapter<NamedObject<String>> adapter, String object) {
		for (int i = 0; i < adapter.getCount(); i++) {
			NamedObject<String> item = adapter.getItem(i);

			if (item.getObject().equalsIgnoreCase(object)) {
				return i;
			}
		}

		return 0;
	}

	private ArrayAdapter<NamedObject<String>> createSpinnerAdapter(List<NamedObject<String>> items) {
		// The list is copied so that changes made through this adapter don't reach the caller's
		// list or the other spinner's adapter.
		items = new LinkedList<>(items);
		ArrayAdapter<NamedObject<String>> dataAdapter = new ArrayAdapter<NamedObject<String>>(getActivity(),
				R.layout.register_card_spinner_item, items) {
			// Applies the custom font to the closed spinner's item view only; drop-down rows use
			// the platform layout set below.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView textViewSpinner = v
						.findViewById(R.id.textViewSpinnerItem);
				UiEngine.applyCustomFont(textViewSpinner, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
				return v;
			}
		};

		dataAdapter.setDropDownViewResource(android.R.layout.select_dialog_item);
		return dataAdapter;
	}

	@Override
	public void onResume() {
		// The back observer and toolbar buttons belong to the shared host activity, so they are
		// claimed again on every resume.
		super.onResume();
		((MainFragmentActivity) getActivity()).addBackObserver(this);
		handleButtonsEvents();
	}

	@Override
	public void onPause() {
		// Unregisters so that back presses no longer reach this fragment while it is paused.
		super.onPause();
		((MainFragmentActivity) getActivity()).removeBackObserver(this);
	}

	private void doSave() {
		String address1 = addressLine1EditText.getText().toString();
		String address2 = addressLine2EditText.getText().toString();
		String zip = zipEditText.getText().toString();
		String city = cityEditText.getText().toString();
		String country = getObject((NamedObject<String>)countrySpinner.getSelectedItem());
		String nationality = getObject((NamedObject<String>)nationalitySpinner.getSelectedItem());
		Date birthDate = null;
		boolean formOk = true;

		try {
			birthDate = new SimpleDateFormat("dd-MM-yyyy")
					.parse(birthDayEditText.getText().toString());
		} catch (ParseException e) {
			// nevermind
		}

		if (address1.isEmpty()) {
			formOk = false;
			addressLine1EditText.setError(getString(R.string.error_field_required));
		} else {
			addressLine1EditText.setError(null);
		}

		if (zip.isEmpty()) {
			formOk = false;
			zipEditText.setError(getString(R.string.error_field_required));
		} else {
			zipEditText.setError(null);
		}

		if (city.isEmpty()) {
			formOk = false;
			cityEditText.setError(getString(R.string.error_field_required));
		} else {
			cityEditText.setError(null);
		}

		if (country.isEmpty()) {
			formOk = false;
			// The error appears on the view of the spinner's selected item (see setSpinnerError).
			setSpinnerError(countrySpinner, getString(R.string.error_field_required));
		} else {
			setSpinnerError(countrySpinner, null);
		}

		if (nationality.isEmpty()) {
			formOk = false;
			setSpinnerError(nationalitySpinner, getString(R.string.error_field_required));
		} else {
			setSpinnerError(nationalitySpinner, null);
		}

		if (!formOk) {
			return;
		}

		// The field values are passed as read; nationality comes before country in the argument
		// order.
		UpdateProfileOperation updateProfileOperation = new UpdateProfileOperation(
				address1,
				address2,
				zip,
				city,
				nationality,
				country,
				birthDate,
				REQUEST_ID_UPDATE_PROFILE,
				true,
				getActivity()
		);
		// The observer is registered before execute so that the finish callback reaches
		// handleRequestFinished.
		updateProfileOperation.addRequestObserver(this);
		updateProfileOperation.execute();
	}

	/**
	 * Does nothing when the spinner has no selected view or that view is not a TextView; a null
	 * error clears the message.
	 */
	private void setSpinnerError(Spinner spinner, String error) {
		View selectedView = spinner.getSelectedView();
		if (selectedView != null && selectedView instanceof TextView) {
			TextView selectedTextView = (TextView) selectedView;
			selectedTextView.setError(error);
		}
	}

	/**
	 * Returns the wrapped value, or null when no item is selected.
	 */
	private String getObject(final NamedObject<String> namedObject) {
		return namedObject != null ? namedObject.getObject() : null;
	}

	/**
	 * Sets up the host activity's shared toolbar for this form: menu enabled, messages disabled,
	 * cancel goes back and the validate button, labelled with the save string, runs doSave.
	 */
	private void handleButtonsEvents() {
		final MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) getActivity();
		mainFragmentActivity.enableMenuButton(null);
		mainFragmentActivity.disableMessagesButton();
		final ProfileFormFragment thisFragment = this;
		mainFragmentActivity
				.enableCancelButton(v -> thisFragment.goBack());
		mainFragmentActivity
				.enableValidateButton(getString(R.string.save), v -> thisFragment.doSave());
	}

	@Override
	public void onBack() {
		goBack();
	}

	/**
	 * Starts the cards screen and finishes the host activity, so back navigation does not return
	 * to this form.
	 */
	private void goBack() {
		startActivity(new Intent(getActivity(),
				MainCardsFragmentActivity.class));

		getActivity().finish();
	}

	/**
	 * Cancellation and status updates of the request are ignored.
	 */
	@Override
	public void requestCanceled(Integer requestId, Throwable exception) {
	}

	@Override
	public void updateStatus(Integer requestId, String status) {
	}

	@Override
	public void handleRequestFinished(Integer requestId, Throwable exception,
			Object resultObject) {
		// Only a CTHttpError gets an error dialog, checked in this order: timeout, then status -1
		// as a connection error, then a non-empty server message passed through
		// AkosCB.translateError. An exception of any other type falls through to the result check
		// below.
		if (requestId == REQUEST_ID_UPDATE_PROFILE) {
			Logger.instance().v("Update-Profile-Request Finished", requestId + " " + exception + resultObject, false);
			if (exception != null && exception instanceof CTHttpError) {
				CTHttpError httpError = (CTHttpError) exception;
				// The status code arrives as a double and is cast to int for the timeout check.
				double statusCodeD = httpError.getStatusCodeDouble();
				String errorMsg = httpError.getErrorMsg();
				if (RequestHandler.isRequestTimedOut((int) statusCodeD)) {
					ErrorDialog.showMessageDialog(
							getString(R.string.attention),
							getString(R.string.timeout), getActivity());
				} else if (statusCodeD == -1) {
					ErrorDialog.showMessageDialog(
							getString(R.string.attention),
							getString(R.string.conn_error), getActivity());
				} else if (!Utilities.isNullString(errorMsg)) {
					ErrorDialog.showMessageDialog(getString(R.string.profile_form_error), AkosCB.translateError(errorMsg), getActivity());
				}
			} else if (resultObject != null) {
				final ProfileFormFragment thisFragment = this;
				// On success the dialog's button dismisses it and goes back to the cards screen.
				ErrorDialog.showMessageDialog("",getString(R.string.profile_form_has_been_updated),v -> {
							ErrorDialog.dismiss();
							thisFragment.goBack();
							thisFragment.getActivity().finish();
						} , getActivity());
			}
		} else {
			// Results for other request IDs are only logged.
			Log.w("WWW", "Request ID: " + requestId);
		}
	}

}
