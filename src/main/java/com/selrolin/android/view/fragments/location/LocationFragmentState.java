/*
 * Per-state hooks of a location screen: layout visibility, footer button, validation veto, resume
 * and pause.
 */
package com.selrolin.android.view.fragments.location;

public interface LocationFragmentState {
    void handleLayoutVisibility();
    void setFooterButton();

    /**
     *
     * @return true to cancel validation
     */
    boolean onValidateButtonPressed();

    void onResume();
    void onPause();
}
