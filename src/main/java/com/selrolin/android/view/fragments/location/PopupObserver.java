/*
 * Single callback for an object that can be told to hide a popup.
 */
package com.selrolin.android.view.fragments.location;

public interface PopupObserver
{
	void hidePopup();
}
