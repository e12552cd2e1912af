/*
 * Checks the registration form's error message as fields are filled one by one in a registration
 * activity built under Robolectric: at each step getErrorMsg returns the message for the check
 * that still fails. The last lines check how the phone field turns a national number into digits
 * and a calling code, for the default country and after it is switched.
 */
package com.selrolin.android.view.fragments;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lamudi.phonefield.PhoneInputLayout;
import com.selrolin.android.R;
import com.selrolin.android.TestServer;
import com.selrolin.android.view.MainRegistrationFragmentActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The sign-up form's checks: one message, the later checks winning, the phone through libphonenumber. */
@RunWith(RobolectricTestRunner.class)
public class SignupRulesTest {

	@BeforeClass
	public static void startServer() {
		TestServer.get();
	}

	@Test
	public void formChecks() {
		// The form is the fragment declared in the activity's layout, found by its id.
		Activity activity = Robolectric.buildActivity(MainRegistrationFragmentActivity.class).setup().get();
		RegisterFormFragment form = (RegisterFormFragment) ((MainRegistrationFragmentActivity) activity)
				.getSupportFragmentManager().findFragmentById(R.id.fragmentRegistrationForm);
		PhoneInputLayout phone = activity.findViewById(R.id.phone_input_layout);

		// With every field empty, the first-name message comes out.
		assertEquals(activity.getString(R.string.error_reg_empty_fname), form.getErrorMsg());
		type(activity, R.id.editTextRegFormFirstName, "Anne");
		assertEquals(activity.getString(R.string.error_reg_empty_family_name), form.getErrorMsg());
		type(activity, R.id.editTextRegFormLastName, "Rochat");
		phone.getTextInputLayout().getEditText().setText("pas un numéro");
		// Text that is not a number leaves the phone counted as empty.
		assertEquals(activity.getString(R.string.error_reg_empty_phone), form.getErrorMsg());
		// too short a number for Switzerland: reported only once every other check passes
		phone.getTextInputLayout().getEditText().setText("791");
		// The short number no longer counts as empty, and the fields still blank bring the generic
		// message.
		assertEquals(activity.getString(R.string.error_empty_fields), form.getErrorMsg());
		type(activity, R.id.editTextRegFormEmail, "anne.rochat@");
		assertEquals(activity.getString(R.string.error_invalid_email), form.getErrorMsg());
		type(activity, R.id.editTextRegFormEmail, "anne.rochat@example.com");
		assertEquals(activity.getString(R.string.error_terms_of_use_not_accepted), form.getErrorMsg());
		((CheckBox) activity.findViewById(R.id.checkBoxRegFormTermsOfUse)).setChecked(true);
		type(activity, R.id.editTextRegFormPassword, "12345");
		assertEquals(activity.getString(R.string.invalidPassword), form.getErrorMsg());
		type(activity, R.id.editTextRegFormPassword, "123456");
		assertEquals(activity.getString(R.string.passwordNotIdentical), form.getErrorMsg());
		type(activity, R.id.editTextRegFormPasswordConfirm, "123456");
		// The phone is checked last, once every other field passes.
		assertEquals(activity.getString(R.string.error_invalid_phone), form.getErrorMsg());

		// national or international, the number goes out as national digits and calling code
		phone.getTextInputLayout().getEditText().setText("079 123 45 67");
		// An empty string means every check passed.
		assertEquals("", form.getErrorMsg());
		assertEquals("791234567", form.getMobileNumber());
		assertEquals("41", form.getMobilePrefix());
		// Changing the default country changes the calling code used for national input.
		phone.setDefaultCountry("FR");
		phone.getTextInputLayout().getEditText().setText("06 12 34 56 78");
		assertEquals("612345678", form.getMobileNumber());
		assertEquals("33", form.getMobilePrefix());
	}

	/**
	 * Sets the text of the EditText with this id in the activity's layout.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
