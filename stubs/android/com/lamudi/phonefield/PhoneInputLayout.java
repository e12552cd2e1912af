// Stand-in for com.lamudi.phonefield.PhoneInputLayout (android-phone-field library).
// A row with a country spinner and a material TextInputLayout holding the number's EditText; the
// number is read in E.164 form through libphonenumber, the selected country giving its region.
package com.lamudi.phonefield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class PhoneInputLayout extends LinearLayout {

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final List<String> regions = new ArrayList<>();
    private Spinner spinner;
    private TextInputLayout textInputLayout;
    private EditText editText;

    public PhoneInputLayout(Context context) {
        super(context);
        build(context);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context);
    }

    private void build(Context context) {
        setOrientation(HORIZONTAL);

        // Countries in the order of their names, each shown as "name (+code)".
        TreeMap<String, String> byName = new TreeMap<>();
        for (String region : phoneUtil.getSupportedRegions()) {
            String name = new Locale("", region).getDisplayCountry();
            byName.put(name + " (+" + phoneUtil.getCountryCodeForRegion(region) + ")", region);
        }
        regions.addAll(byName.values());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                new ArrayList<>(byName.keySet()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Spinner(context);
        spinner.setAdapter(adapter);
        addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setDefaultCountry(Locale.getDefault().getCountry());

        textInputLayout = new TextInputLayout(context);
        editText = new TextInputEditText(textInputLayout.getContext());
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        textInputLayout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(textInputLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Selects the country of this ISO region code ("CH"); an unknown code changes nothing. */
    public void setDefaultCountry(String regionCode) {
        int index = regionCode == null ? -1 : regions.indexOf(regionCode.toUpperCase(Locale.ROOT));
        if (index >= 0) {
            spinner.setSelection(index);
        }
    }

    public void setHint(int resId) {
        textInputLayout.setHint(getContext().getString(resId));
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public TextInputLayout getTextInputLayout() {
        return textInputLayout;
    }

    /** The number typed, in E.164 form ("+41791234567"); the text as typed when it is no number. */
    public String getPhoneNumber() {
        String text = editText.getText().toString();
        String region = regions.get(spinner.getSelectedItemPosition());
        try {
            return phoneUtil.format(phoneUtil.parse(text, region), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return text;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
        textInputLayout.setEnabled(enabled);
        editText.setEnabled(enabled);
    }
}
