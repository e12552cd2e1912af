/*
 * Describes one configurable option, which can be a checkbox, a dropdown or a text entry. It holds
 * dropdown entries as Specific objects, along with checkbox values and display flags.
 * getDropDownAdapterValues builds the rows the user sees and may put the title first.
 * getSelectedSpecificIndex returns positions in that same list, so both depend on
 * isAddingTitleToTopOfDropDown and must agree. The copy constructor rebuilds each entry through
 * Specific's copy constructor, and equality and hashing cover every field, including the entry
 * list.
 */
package com.selrolin.android.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Option implements Cloneable {
    private long id;
    private OptionsEnum optionsEnum;
    private String title;
    /**
     * Not null after construction: the private constructor only adds to this list, the copy
     * constructor swaps in a new list, and there is no setter.
     */
    private List<Specific> dropDownValues = new ArrayList<>();
    private String checkBoxYesValue;
    private String checkBoxNoValue;
    /**
     * When true, the title takes position 0 of the dropdown rows and each entry's position shifts
     * by one.
     */
    private boolean isAddingTitleToTopOfDropDown = true;
    private boolean isTitleSelectable = true;
    /**
     * The constructor always overwrites this empty default with its argument, which may be null;
     * equals and hashCode handle null.
     */
    private String categoryKey = "";

    private Option(long id, OptionsEnum optionsEnum, String title, List<Specific> dropDownValues, String checkBoxYesValue, String checkBoxNoValue, String categoryKey) {
        this.id = id;
        this.optionsEnum = optionsEnum;
        this.title = title;
        // Copies the given entries into this option's own list, so later changes to the caller's
        // list don't appear here; a null list leaves it empty.
        if(dropDownValues != null) this.dropDownValues.addAll(dropDownValues);
        this.checkBoxYesValue = checkBoxYesValue;
        this.checkBoxNoValue = checkBoxNoValue;
        this.categoryKey = categoryKey;
    }

    public Option(long id, OptionsEnum optionsEnum, String title, ArrayList<Specific> dropDownValues, String categoryKey) {
        // Passes null for both checkbox values; the setters can fill them afterwards.
        this(id, optionsEnum, title, dropDownValues, null, null, categoryKey);
    }

    public Option(@NonNull Option option) {
        this(option.getId(), option.getOptionsEnum(), option.getTitle(), option.getDropDownValues(), option.getCheckBoxYesValue(), option.getCheckBoxNoValue(), option.getCategoryKey());
        // The two flags are copied after this(...) because the private constructor leaves them at
        // their true defaults.
        this.isTitleSelectable = option.isTitleSelectable;
        this.isAddingTitleToTopOfDropDown = option.isAddingTitleToTopOfDropDown();
        // Replaces the list that this(...) filled with the original's Specific objects by one
        // holding new Specific(...) copies, so the two options don't share entry objects.
        this.dropDownValues = copySpecifics(option);
    }

    @NonNull
    private List<Specific> copySpecifics(@NonNull Option option) {
        List<Specific> specifics = new ArrayList<>();
        for(Specific specific : option.getDropDownValues()) {
            specifics.add(new Specific(specific));
        }
        return specifics;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Specific> getDropDownValues() {
        return dropDownValues;
    }

    /**
     * Example: title "Size" with entries labelled S and M gives [Size, S, M] when the title is on
     * top, and [S, M] otherwise.
     */
    public ArrayList<String> getDropDownAdapterValues() {
        if(dropDownValues == null) {
            return new ArrayList<>();
        }
        ArrayList<String> stringValues = new ArrayList<>();
        if(isAddingTitleToTopOfDropDown) {
            stringValues.add(title);
        }
        for(Specific specific : dropDownValues) {
            stringValues.add(specific.getLabel());
        }
        return stringValues;
    }

    /**
     * Matches entries by id and returns the position in getDropDownAdapterValues. With the title
     * on top and entries with ids 5 and 9, id 9 gives 2. A null or unknown selection gives 0,
     * which is the title row when the title is on top and the first entry otherwise.
     */
    public int getSelectedSpecificIndex(Specific selectedSpecific) {
        if(selectedSpecific == null || getDropDownValues() == null) return 0;

        for (int i = 0 ; i < getDropDownValues().size() ; i++) {
            if(getDropDownValues().get(i).getId() == selectedSpecific.getId()) {
                return isAddingTitleToTopOfDropDown ? i + 1 : i;
            }
        }

        return 0;
    }

    public String getCheckBoxYesValue() {
        return checkBoxYesValue;
    }

    public void setCheckBoxYesValue(String checkBoxYesValue) {
        this.checkBoxYesValue = checkBoxYesValue;
    }

    public String getCheckBoxNoValue() {
        return checkBoxNoValue;
    }

    public void setCheckBoxNoValue(String checkBoxNoValue) {
        this.checkBoxNoValue = checkBoxNoValue;
    }

    public OptionsEnum getOptionsEnum() {
        return optionsEnum;
    }

    public void setOptionsEnum(OptionsEnum optionsEnum) {
        this.optionsEnum = optionsEnum;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isAddingTitleToTopOfDropDown() {
        return isAddingTitleToTopOfDropDown;
    }

    public void setAddingTitleToTopOfDropDown(boolean addingTitleToTopOfDropDown) {
        isAddingTitleToTopOfDropDown = addingTitleToTopOfDropDown;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public void setCategoryKey(String categoryKey) {
        this.categoryKey = categoryKey;
    }

    public boolean isTitleSelectable() {
        return isTitleSelectable;
    }

    public void setTitleSelectable(boolean titleSelectable) {
        this.isTitleSelectable = titleSelectable;
    }

    /**
     * Linear scan that returns the first entry with this id, or null when none has it.
     */
    public Specific getSpecificById(long id) {
        for(Specific specific : dropDownValues) {
            if(specific.getId() == id) return specific;
        }
        return null;
    }

    public void removeSpecificById(long id) {
        // An unknown id yields null here, so remove searches for a null entry and normally changes
        // nothing.
        getDropDownValues().remove(getSpecificById(id));
    }

    public void removeSpecifics(List<Long> specificsIds) {
        // Each id is looked up and removed on its own; ids that are not present are passed over
        // without error.
        for(Long id : specificsIds) {
            removeSpecificById(id);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Option)) return false;

        Option option = (Option) o;

        if (getId() != option.getId()) return false;
        if (isAddingTitleToTopOfDropDown() != option.isAddingTitleToTopOfDropDown()) return false;
        if (isTitleSelectable() != option.isTitleSelectable()) return false;
        if (getOptionsEnum() != option.getOptionsEnum()) return false;
        if (getTitle() != null ? !getTitle().equals(option.getTitle()) : option.getTitle() != null)
            return false;
        // List.equals compares entries in order through each Specific's own equals, so the same
        // entries in a different order make options unequal.
        if (getDropDownValues() != null ? !getDropDownValues().equals(option.getDropDownValues()) : option.getDropDownValues() != null)
            return false;
        if (getCheckBoxYesValue() != null ? !getCheckBoxYesValue().equals(option.getCheckBoxYesValue()) : option.getCheckBoxYesValue() != null)
            return false;
        if (getCheckBoxNoValue() != null ? !getCheckBoxNoValue().equals(option.getCheckBoxNoValue()) : option.getCheckBoxNoValue() != null)
            return false;
        return getCategoryKey() != null ? getCategoryKey().equals(option.getCategoryKey()) : option.getCategoryKey() == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using the usual 31 multiplier. The long
        // id is folded into an int by XOR of its high and low halves, so equal options always hash
        // equally.
        int result = (int) (getId() ^ (getId() >>> 32));
        result = 31 * result + (getOptionsEnum() != null ? getOptionsEnum().hashCode() : 0);
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + (getDropDownValues() != null ? getDropDownValues().hashCode() : 0);
        result = 31 * result + (getCheckBoxYesValue() != null ? getCheckBoxYesValue().hashCode() : 0);
        result = 31 * result + (getCheckBoxNoValue() != null ? getCheckBoxNoValue().hashCode() : 0);
        result = 31 * result + (isAddingTitleToTopOfDropDown() ? 1 : 0);
        result = 31 * result + (isTitleSelectable() ? 1 : 0);
        result = 31 * result + (getCategoryKey() != null ? getCategoryKey().hashCode() : 0);
        return result;
    }
}
