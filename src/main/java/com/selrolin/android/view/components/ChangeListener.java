/*
 * Callback that receives the name of a changed field as a string.
 */
package com.selrolin.android.view.components;

public interface ChangeListener
{
	public void onChange(String field);
}
