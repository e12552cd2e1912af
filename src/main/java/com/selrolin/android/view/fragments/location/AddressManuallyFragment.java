/*
 * Lets the user type an address, looks it up through a backend operation and lists the matches,
 * passing the chosen one to an observer. doSearch first checks the text for airport-related
 * keywords and asks, through a dialog, whether to open a points-of-interest popup; otherwise, or
 * on cancel, verifyAndSearch validates the text and starts AddressManuallyOperation with this
 * fragment as its observer. handleRequestFinished stores the returned list in addressesList and
 * calls fillUI. The adapter and the row-click listener both read that list. onOpened clears it.
 */
package com.selrolin.android.view.fragments.location;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.AddressManuallyOperation;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.Consts;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.MainFragmentActivity;

import java.util.ArrayList;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class AddressManuallyFragment extends SearchAddressFragment implements RequestObserver
{
	/**
	 * Matched in handleRequestFinished so only this operation's callbacks change the list or the
	 * loading state.
	 */
	private static final int REQUEST_ID_ADDRESSES = 1;

	/**
	 * Null until a search returns a response. getCount reports 0 rows while it is null.
	 */
	private ArrayList<Address> addressesList = null;

	private LocationAddressObserver addressObserver;

	/**
	 * Rows are built straight from addressesList by position; getItem and getItemId return fixed
	 * placeholders.
	 */
	private BaseAdapter adapter = new BaseAdapter()
	{
		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View row, ViewGroup parent)
		{
			Address address = addressesList.get(position);

			LayoutInflater inflater = LayoutInflater.from(getActivity());

			row = inflater.inflate(R.layout.address_manually_row, null);

			TextView txtLabel = row.findViewById(R.id.textViewAddressLabel);
			txtLabel.setText(address.getLabelForListScreen());

			UiEngine.applyCustomFont(txtLabel, UiEngine.Fonts.HELVETICANEUELTPRO_CN);

			return row;
		}

		public int getCount()
		{
			return addressesList != null ? addressesList.size() : 0;
		}
	};

	private AdapterView.OnItemClickListener onRowSelectedListener = (parent, view, position, id) ->
	{

		// Guarded so a click does nothing when no list is loaded or no observer has been set.
		if (addressesList != null && addressObserver != null)
		{
			Address address = addressesList.get(position);
			addressObserver.onAddressPicked(address, null, true);
		}

	};

	@Override boolean hasEntries()
	{
		return addressesList != null && addressesList.size() > 0;
	}

	@Override BaseAdapter getBaseAdapter()
	{
		return adapter;
	}

	@Override AdapterView.OnItemClickListener getOnRowSelectedListener()
	{
		return onRowSelectedListener;
	}

	public void setAddressObserver(LocationAddressObserver addressObserver)
	{
		this.addressObserver = addressObserver;
	}

	@Override public void onOpened(String address, boolean autoSearch)
	{
		super.onOpened(address, autoSearch);

		// Clears earlier results so a reopened screen starts empty, and so the repeat-search check
		// in verifyAndSearch cannot fire against stale results.
		addressesList = null;
		fillUI();

	}

	/**
	 * Matched as case-insensitive substrings, so for example "Terminal 2E" matches "terminal".
	 */
	private static final String[] POIs = { "aéroport", "aéroportuaire", "aeroport", "aeroportuaire", "roissy", "roissy-en-france", "terminal", "orly" };
	AlertDialog poiDialog;

	@Override public void doSearch()
	{
		String searchStr = getSearchBoxText();
		if (isAddressHasPOI(searchStr))
		{
			showDialogForPOIList(searchStr);
		}
		else
		{
			verifyAndSearch(searchStr);
		}

	}

	private void showDialogForPOIList(String searchStr)
	{
		// prompt an alert dialog if POI found
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.attention));
		builder.setMessage(getString(R.string.loc_address_has_poi));

		builder.setPositiveButton(getString(R.string.ok), (dialog, which) ->
		{

			if (addressObserver != null)
				addressObserver.openPOIsPopup();
		});

		// Cancel skips the popup and goes on with the normal search for the same text.
		builder.setNegativeButton(getString(R.string.cancel), (dialog, which) ->
		{
			verifyAndSearch(searchStr);
		});

		// Closes a dialog still showing from an earlier search so that two dialogs are not
		// stacked.
		if (poiDialog != null && poiDialog.isShowing())
			poiDialog.dismiss();

		poiDialog = builder.create();
		poiDialog.show();
	}

	private void verifyAndSearch(String searchStr)
	{
		String error = "";
		if (TextUtils.isEmpty(searchStr))
		{
			error = getString(R.string.error_address_empty);
		}
		else if (!Utilities.isNullString(getLastSearch()) && getLastSearch().compareTo(searchStr) == 0 && addressesList != null && addressesList.size() > 0)
		{
			// same text already searched with results listed: ask the user to pick one of the suggestions
			error = getString(R.string.error_select_suggestion);

		}
		// Example: the last search was "12 rue X" and returned 3 results, and the same text is
		// submitted again, so the error branch runs. If that search returned 0 results, the list
		// size is 0 and the search runs again.
		if (!Utilities.isNullString(error))
		{
			ErrorDialog.showMessageDialog(null, error, getActivity());
		}
		else
		{
			// Recorded before the request is sent, so the repeat check compares against this text
			// even while the response is pending.
			setLastSearch(searchStr);
			handleLoadingVisibility(true);
			AddressManuallyOperation operation = new AddressManuallyOperation(searchStr, REQUEST_ID_ADDRESSES, false, getActivity());
			operation.addRequestObserver(AddressManuallyFragment.this);
			operation.execute();
		}

		((MainFragmentActivity) getActivity()).hideKeyboard();
	}

	private boolean isAddressHasPOI(String str)
	{

		boolean hasPOI = false;
		if (!Utilities.isNullString(str))
		{
			for (String s : POIs)
			{
				if (str.toLowerCase().contains(s.toLowerCase()))
				{
					hasPOI = true;
					break;
				}
			}
		}
		return hasPOI;
	}

	@Override public void handleRequestFinished(Integer requestId, Throwable error, Object response)
	{
		Logger.instance().v("POIs-Request Finished", requestId + " " + error + response, false);
		// Errors that are not CTHttpError skip the first branch and fall to the response checks
		// below.
		if (REQUEST_ID_ADDRESSES == requestId)
		{
			handleLoadingVisibility(false);
			if (error != null && error instanceof CTHttpError)
			{
				CTHttpError httpError = (CTHttpError) error;
				int statusCode = httpError.getStatusCode();
				String errMsg = httpError.getErrorMsg();

				// Checked in order: timeout, then status -1 as a connection error, then the
				// server's own message. If none applies, no dialog is shown.
				if (RequestHandler.isRequestTimedOut(statusCode))
					ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());

				else if (statusCode == -1)
					ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());

				else if (!Utilities.isNullString(errMsg))
					ErrorDialog.showMessageDialog(null, errMsg, getActivity());
			}
			else if (response != null)
			{
				// An empty list still replaces the previous results. The UI is refreshed after the
				// empty-suggestions notice.
				addressesList = (ArrayList<Address>) response;
				if (addressesList.size() == 0)
					ErrorDialog.showMessageDialog(null, getString(R.string.error_empty_suggestions, Consts.CONTACT_US_MOBILE_NUMBER), getActivity());
				fillUI();

			}
			else if (response == null)
			{
				// A null response shows the notice but leaves the previous list and UI unchanged.
				ErrorDialog.showMessageDialog(null, getString(R.string.error_empty_suggestions, Consts.CONTACT_US_MOBILE_NUMBER), getActivity());
			}

		}

	}

	/**
	 * Status updates are only logged and do not change the UI.
	 */
	public void updateStatus(Integer requestId, String statusMsg)
	{
		Logger.instance().v("POIs-Update Status", requestId + " " + statusMsg, false);
	}

	/**
	 * A cancelled request is only logged. The loading state is not switched off here.
	 */
	public void requestCanceled(Integer requestId, Throwable error)
	{
		Logger.instance().v("POIs-Request Canceled", requestId + " " + error, false);
	}
}
