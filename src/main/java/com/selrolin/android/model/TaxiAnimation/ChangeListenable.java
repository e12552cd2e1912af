/*
 * Lets observers register for named property changes on an object and be told of them.
 */
package com.selrolin.android.model.TaxiAnimation;

import com.selrolin.android.view.components.ChangeListener;

public interface ChangeListenable {
	void fireChangeListener(String property);

	void addChangeListener(ChangeListener listener);

	void removeChangeListener(ChangeListener listener);
}
