package com.selrolin.android.view.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.view.UiEngine;

/**
 * The footer with the Menu, Messages, Cancel and Validate buttons.
 */
public class FooterFragment extends Fragment
{
	/** The View for the layout. */
	View view;
	
	/** The layout for the Menu button. */
	LinearLayout layoutFooterMenu;
	
	/** The layout for the Messages button. */
	LinearLayout layoutFooterMessages;
	
	/** The TextView for the Cancel button. */
	TextView textViewFooterCancel;
	
	/** The TextView for the Validate button. */
	TextView textViewFooterValidate;
	
	/**
	 * Listeners stored before onCreateView are applied by handleButtonsEvents once the layout is
	 * inflated; a null one leaves that button without a click handler.
	 */
	OnClickListener clickListenerMenu;
	OnClickListener clickListenerMessages;
	OnClickListener clickListenerCancel;
	OnClickListener clickListenerValidate;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// If the view is already initialized: 
		if (view != null)
		{
			// If the parent is not the same
			ViewParent parent = view.getParent();
			// A view kept from an earlier onCreateView may still be attached to its old parent; it
			// must be removed first, or adding it to the new container throws because a view can
			// have only one parent.
			if ( (parent != null) && (parent != container) )
			{
				// Remove the actual view from the (old) parent
				((ViewGroup) parent).removeView(view);
			}
		}
		else
		{
			// Inflated only once and kept across onCreateView calls, so the button state set
			// through the enable and disable methods survives a new container.
			view = LayoutInflater.from(getActivity()).inflate(R.layout.footer, container, false);
			layoutFooterMenu = view.findViewById(R.id.layoutFooterMenu);
			layoutFooterMessages = view.findViewById(R.id.layoutFooterMessages);
			textViewFooterCancel = view.findViewById(R.id.textViewFooterCancel);
			// The Validate button uses the textViewFooterEnter id in the layout.
			textViewFooterValidate = view.findViewById(R.id.textViewFooterEnter);
			
			// Listeners set before the view existed are attached here; the buttons are only bound
			// once the fields above hold views.
			handleButtonsEvents();
			applyFonts();
		}
		
		return view;
	}
	
	
	/**
	 * Sets the OnClickListeners to the buttons, if it's not null
	 */
	private void handleButtonsEvents()
	{
		// Null listeners are skipped, never cleared, so a button keeps any handler already set on
		// it.
		if (clickListenerMenu != null)
		{
			layoutFooterMenu.setOnClickListener(clickListenerMenu);
		}
		if (clickListenerMessages != null)
		{
			layoutFooterMessages.setOnClickListener(clickListenerMessages);
		}
		if (clickListenerCancel != null)
		{
			textViewFooterCancel.setOnClickListener(clickListenerCancel);
		}
		if (clickListenerValidate != null)
		{
			textViewFooterValidate.setOnClickListener(clickListenerValidate);
		}
	}
	
	/**
	 * Enables the Messages button.
	 * 
	 * @param onClick
	 *            The listener to set on the button.
	 */
	public void enableMessagesButton(OnClickListener onClick)
	{
		clickListenerMessages = onClick;
		
		// Calls before onCreateView throw a NullPointerException because the views are not yet
		// inflated.
		layoutFooterMessages.setVisibility(View.VISIBLE);
		
		handleButtonsEvents();
	}
	
	/**
	 * Tests if the Messages button is enabled.
	 * 
	 * @return True if the Messages button is enabled, False otherwise.
	 */
	public boolean isMessagesButtonEnabled()
	{
		// Visibility is the only record of the enabled state; no separate flag is kept.
		return (layoutFooterMessages.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Enables the Menu button.
	 * 
	 * @param onClick
	 *            The listener to set on the button.
	 */
	public void enableMenuButton(OnClickListener onClick)
	{
		clickListenerMenu = onClick;
		
		layoutFooterMenu.setVisibility(View.VISIBLE);
		
		handleButtonsEvents();
	}
	
	/**
	 * Enables the Enter button.
	 * 
	 * @param onClick
	 *            The listener to set on the button.
	 */
	public void enableValidateButton(String text, OnClickListener onClick)
	{
		clickListenerValidate = onClick;
		
		textViewFooterValidate.setVisibility(View.VISIBLE);
		textViewFooterValidate.setText(text);
		
		handleButtonsEvents();
	}
	
	/**
	 * Enables the Enter button with the given text and text color resource.
	 */
	public void enableValidateButton(String text, int colorResId)
	{
		// Unlike the listener overload, this leaves the stored listener and any attached handler
		// unchanged.
		textViewFooterValidate.setVisibility(View.VISIBLE);
		textViewFooterValidate.setText(text);
		textViewFooterValidate.setTextColor(getResources().getColor(colorResId));
	}
	
	/**
	 * Enables the Enter button.
	 */
	public void enableValidateButton()
	{
		textViewFooterValidate.setVisibility(View.VISIBLE);
		textViewFooterValidate.setTextColor(getResources().getColor(R.color.validerColor));
	}
	
	/**
	 * Disables (hides) the Messages button.
	 */
	public void disableMessagesButton()
	{
		layoutFooterMessages.setVisibility(View.GONE);
	}
	
	/**
	 * Disables (hides) the Validate button.
	 */
	public void disableValidateButton()
	{
		textViewFooterValidate.setVisibility(View.GONE);
	}
	
	/**
	 * Enables the cancel button with the default cancel text.
	 * 
	 * @param onClick
	 *            The listener to set on the button.
	 */
	public void enableCancelButton(OnClickListener onClick)
	{
		enableCancelButton(onClick, getString(R.string.cancel));
	}
	
	/**
	 * Enables the cancel button.
	 * 
	 * @param onClick
	 *            The listener to set on the button.
	 */
	public void enableCancelButton(OnClickListener onClick, String text)
	{
		clickListenerCancel = onClick;
		
		textViewFooterCancel.setVisibility(View.VISIBLE);
		textViewFooterCancel.setText(text);
		
		handleButtonsEvents();
	}
	
	/**
	 * Disables (hides) the cancel button and forgets its stored listener.
	 */
	public void disableCancelButton()
	{
		// Only the stored listener is cleared; the handler already attached to the TextView stays,
		// since handleButtonsEvents skips nulls.
		clickListenerCancel = null;
		textViewFooterCancel.setVisibility(View.GONE);
	}
	
	/**
	 * Applies the custom font to the Cancel and Validate buttons.
	 */
	private void applyFonts()
	{
		UiEngine.applyCustomFont(textViewFooterCancel, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont(textViewFooterValidate, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
	}
	
}
