package com.selrolin.android.model;

public enum OptionsEnum {
    OPTION_CHECKBOX,
    OPTION_DROPDOWN,
    OPTION_EDITTECT
}
