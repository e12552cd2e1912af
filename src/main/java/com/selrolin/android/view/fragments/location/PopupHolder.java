/*
 * Contract for a host that shows or hides popups and reports whether one is visible.
 */
package com.selrolin.android.view.fragments.location;

public interface PopupHolder
{
	void setPopupsVisibility(boolean visible);

	boolean isPopupOnScreen();
}
