/*
 * Lists the logged-in user's saved preference addresses and passes a tapped one to the
 * LocationAddressObserver. initLists reads the addresses from UserManager and binds the anonymous
 * adapter, which reads the shared addressesList field. It runs when the view is first created,
 * when onSavedAddressesOpened is called, and when a request reported to this fragment finishes
 * with a value. onSavedAddressesOpened registers the fragment with UserManager as the sign-in
 * observer, so a later sign-in reply can fill the list.
 */
package com.selrolin.android.view.fragments.location;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.PreferenceAddress;
import com.selrolin.android.view.UiEngine;

import java.util.ArrayList;

import net.cysalix.android.common.controller.backend.RequestObserver;

public class SavedAddressesFragment extends Fragment implements RequestObserver
{
	boolean isUiInitialized;
	ListView listViewSavedAddresses;

	View view;
	LocationAddressObserver locationAddressObserver;

	/**
	 * Null until a logged-in user's addresses are read; until then the adapter reports zero rows.
	 */
	ArrayList<PreferenceAddress> addressesList = null;

	BaseAdapter adapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			if (addressesList != null)
			{
				return addressesList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PreferenceAddress address = addressesList.get(position);

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.saved_addresses_list_row, null);
			TextView textViewAddress = view.findViewById(R.id.textViewAddress);
			TextView textViewAddressDesc = view.findViewById(R.id.textViewAddressDesc);

			textViewAddress.setText(address.getName());
			// Joins street number, street, zip code and city in that order, for example "12, Main
			// St, 1000 Town"; with no street number the line starts with the comma: ", Main St,
			// 1000 Town".
			textViewAddressDesc.setText((address.hasStreetNumber() ? address.getNumber() : "") + ", " + address.getStreet() + ", " + address.getZipcode() + " " + address.getCity());

			UiEngine.applyCustomFont(textViewAddress, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
			UiEngine.applyCustomFont(textViewAddressDesc, UiEngine.Fonts.HELVETICANEUELTSTD_MDCN);

			return view;
		}
	};

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------- Initial Methods ------------------------------------
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cached view is detached from an old parent before reuse, because a View attached to
		// a second parent throws IllegalStateException.
		if (view != null)
		{
			ViewParent parent = view.getParent();
			if (parent != null && parent != container)
			{
				((ViewGroup) parent).removeView(view);
			}
			return view;
		}

		LayoutInflater transparentInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.Transparent));

		view = transparentInflater.inflate(R.layout.saved_addresses, container, false);

		listViewSavedAddresses = view.findViewById(R.id.listViewSavedAddresses);
		// A null divider removes the separator lines between rows.
		listViewSavedAddresses.setDivider(null);

		initLists();

		return view;
	}

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------- Open/ Refresh Methods ------------------------------------
	// ---------------------------------------------------------------------------------------------

	private void initLists()
	{
		// With no logged-in user the list keeps the adapter it already had, or none on first
		// creation.
		if (!UserManager.getInstance().isUserLoggedIn())
		{
			return;
		}

		addressesList = UserManager.getInstance().getUser().getPreferenceAddresses();

		SavedAddressesFragment fragment = this;
		listViewSavedAddresses.setAdapter(adapter);

		// The listener reads the field at click time, so it follows a list that a later initLists
		// has replaced.
		listViewSavedAddresses.setOnItemClickListener((parent, rowSelectedView, position, id) -> {
			if (locationAddressObserver != null)
			{
				locationAddressObserver.onAddressPicked(fragment.addressesList.get(position), null, true);
			}
		});
	}

	public void onSavedAddressesOpened()
	{
		// The observer is registered before initLists, so a sign-in that completes later still
		// refreshes this list.
		UserManager.setSignInSavedAddressesObserver(this);
		initLists();
	}

	// ---------------------------------------------------------------------------------------------
	// -------------------------------------- Getters And Setters ----------------------------------
	// ---------------------------------------------------------------------------------------------

	public void setLocationAddressObserver(LocationAddressObserver locationAddressObserver)
	{
		this.locationAddressObserver = locationAddressObserver;
	}

	@Override
	public void updateStatus(Integer aRequestCode, String aMessage)
	{
	}

	// ---------------------------------------------------------------------------------------------
	// ------------------------------------- Task completely Method --------------------------------
	// ---------------------------------------------------------------------------------------------

	@Override
	public void handleRequestFinished(Integer aRequestCode, Throwable aException, Object aValue)
	{
		// Only a non-null value triggers a reload; errors and empty replies leave the list as it
		// is.
		if (aValue != null)
		{
			initLists();
		}
	}

	@Override
	public void requestCanceled(Integer aRequestCode, Throwable aThrowable)
	{
	}
}
