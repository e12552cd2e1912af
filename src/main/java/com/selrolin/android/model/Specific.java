/*
 * Holds one entry of a category: either a predefined item with an id, label and category key, or a
 * free-text entry typed by the user. getSpecificLabelDisplayed picks the text to show and prefers
 * entered text over the label. equals and hashCode use the same four values (id, label, entered
 * text and category key) and leave option out.
 */
package com.selrolin.android.model;

import android.text.TextUtils;

/**
 * The model Specific describes an entry of a category, either predefined
 * with a label or given as free text.
 */
public class Specific {
	private long id;
	private String label;
	private Option option;
	/**
	 * Starts as an empty string, so a predefined specific shows its label until text is entered;
	 * the text constructor and the setter can replace it with any value, including null.
	 */
	private String editTextValue = "";
	private String categoryKey;

	/**
	 * Constructor for editable specifics
	 */
	public Specific(String editTextValue) {
		// Leaves id at 0 and label and categoryKey null.
		this.editTextValue = editTextValue;
	}

	/**
	 * Constructor for predefined specifics
	 */
	public Specific(long id, String label, String categoryKey) {
		this.id = id;
		this.label = label;
		this.categoryKey = categoryKey;
	}

	/**
	 * Constructor for clone another object
	 */
	public Specific(Specific specific) {
		// option is copied as a reference, so the copy and the source share one Option object.
		this(specific.getId(), specific.getLabel(), specific.getCategoryKey());
		this.option = specific.getOption();
		this.editTextValue = specific.getEditTextValue();
	}

	/**
	 * Returns the entered text if there is one, otherwise the label
	 */
	public String getSpecificLabelDisplayed() {
		// TextUtils.isEmpty is true for both null and a zero-length string, so either one falls
		// through to the label. For example "Gate 3" is shown as is, while "" shows the label,
		// which is null for an entry built from text alone.
		if (!TextUtils.isEmpty(editTextValue)) {
			return editTextValue;
		}

		return getLabel();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getEditTextValue() {
		return editTextValue;
	}

	public void setEditTextValue(String editTextValue) {
		this.editTextValue = editTextValue;
	}

	public Option getOption() {
		return option;
	}

	public void setOption(Option option) {
		this.option = option;
	}

	public String getCategoryKey() {
		return categoryKey;
	}

	public void setCategoryKey(String categoryKey) {
		this.categoryKey = categoryKey;
	}

	/**
	 * Two null values count as equal. Because option is ignored, two entries that differ only in
	 * option are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Specific)) return false;

		Specific specific = (Specific) o;

		if (getId() != specific.getId()) return false;
		if (getLabel() != null ? !getLabel().equals(specific.getLabel()) : specific.getLabel() != null) return false;
		if (getEditTextValue() != null ? !getEditTextValue().equals(specific.getEditTextValue()) : specific.getEditTextValue() != null)
			return false;
		return getCategoryKey() != null ? getCategoryKey().equals(specific.getCategoryKey()) : specific.getCategoryKey() == null;

	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by xoring its high and low halves, then mixes in the
		// same three strings that equals compares, so equal objects get equal hashes.
		int result = (int) (getId() ^ (getId() >>> 32));
		result = 31 * result + (getLabel() != null ? getLabel().hashCode() : 0);
		result = 31 * result + (getEditTextValue() != null ? getEditTextValue().hashCode() : 0);
		result = 31 * result + (getCategoryKey() != null ? getCategoryKey().hashCode() : 0);
		return result;
	}
}
