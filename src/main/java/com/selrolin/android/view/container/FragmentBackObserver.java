/*
 * Declares a single callback, onBack, which takes no arguments and returns nothing, for
 * implementing classes to define.
 */
package com.selrolin.android.view.container;

public interface FragmentBackObserver
{
	void onBack();
}
