/*
 * Callback for changes in MessagesManager's combined message flag.
 */
package com.selrolin.android.controller.managers;

public interface MessagesObserver {

	public void messagesFlagChanged(boolean hasMessages);
}
