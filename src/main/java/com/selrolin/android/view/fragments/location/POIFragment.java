/*
 * Dialog listing points of interest: onPOIViewOpened takes the list cached in AddressesManager and
 * either shows it or, when it is null or empty, starts a POIsOperation whose reply arrives in
 * handleRequestFinished. fillUI sorts the list, binds the anonymous adapter, which reads the
 * shared poisList field, and passes a tapped row to the LocationAddressObserver.
 * handleLoadingVisibility swaps the list and the loading view, so only one of them is visible at a
 * time. The root view is kept in a field and handed back on later onCreateView calls instead of
 * being inflated again.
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

import androidx.fragment.app.DialogFragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.POIsOperation;
import com.selrolin.android.controller.managers.AddressesManager;
import com.selrolin.android.model.POI;
import com.selrolin.android.view.LoadingView;
import com.selrolin.android.view.UiEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class POIFragment extends DialogFragment implements RequestObserver
{
	/**
	 * Request code passed to POIsOperation and matched in handleRequestFinished to recognise its
	 * reply.
	 */
	private static final int REQUEST_ID_POIS = 1;

	ListView listViewPOIResults;
	LoadingView loadingViewPOI;

	LocationAddressObserver locationAddressObserver;

	/**
	 * Shared by the adapter, the click listener and the refresh methods; null until
	 * onPOIViewOpened or fillUI loads it.
	 */
	ArrayList<POI> poisList = null;

	View view;

	BaseAdapter adapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			// A null list counts as zero rows, so an adapter bound before data arrives shows an
			// empty list.
			if (poisList != null)
			{
				return poisList.size();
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
			// The position comes from getCount, so it is within the bounds of poisList.
			POI poi = poisList.get(position);

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.poi_list_row, null);
			TextView textViewPOI = view.findViewById(R.id.textViewPoiEntry);

			textViewPOI.setText(poi.getLabelForListScreen());

			// getDimension returns pixels as a float, and the cast truncates it, so 48.75 becomes
			// 48.
			textViewPOI.setHeight((int) getResources().getDimension(R.dimen.poi_list_row_height));

			UiEngine.applyCustomFont(textViewPOI, UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);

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
		// A View can have only one parent, so the cached view is detached from an earlier
		// container before it is returned; adding it while it is still attached elsewhere would
		// throw IllegalStateException.
		if (view != null)
		{
			ViewParent parent = view.getParent();
			if (parent != null && parent != container)
			{
				((ViewGroup) parent).removeView(view);
			}
			return view;
		}

		// Inflating through a clone that uses the Transparent theme applies that style to the
		// layout and leaves the fragment's own inflater unchanged.
		LayoutInflater transparentInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.Transparent));

		view = transparentInflater.inflate(R.layout.poi, container, false);

		listViewPOIResults = view.findViewById(R.id.listViewPOIResults);
		loadingViewPOI = view.findViewById(R.id.loadingViewPOI);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Width stays 0 until the view has been laid out, so this reload happens only on a resume
		// after the dialog has already been shown.
		if (view.getWidth() != 0)
		{
			onPOIViewOpened();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------- Open/ Refresh Methods ------------------------------------
	// ---------------------------------------------------------------------------------------------

	public void onPOIViewOpened()
	{
		AddressesManager addressesManager = AddressesManager.getInstance();
		poisList = addressesManager.getPoisList();

		// An empty cache is treated like a missing one and starts a network fetch instead of
		// showing an empty list.
		if (poisList == null || poisList.size() == 0)
		{
			getPOIsUpdated();
		}
		else
		{
			fillUI();
		}
	}

	private void handleLoadingVisibility(boolean isLoading)
	{
		if (isLoading)
		{
			// Clearing the adapter stops old rows from showing when the list becomes visible again
			// before fillUI rebinds it.
			listViewPOIResults.setAdapter(null);
			listViewPOIResults.setVisibility(View.GONE);
			loadingViewPOI.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingViewPOI.setVisibility(View.GONE);
			listViewPOIResults.setVisibility(View.VISIBLE);
		}
	}

	private void fillUI()
	{
		handleLoadingVisibility(false);
		AddressesManager addressesManager = AddressesManager.getInstance();
		poisList = addressesManager.getPoisList();

		// With no entries the adapter is not rebound, so the list stays empty once the loading
		// view is hidden.
		if (poisList != null && poisList.size() > 0)
		{
			// Sorts the list object held in poisList in place with String.compareTo, which is
			// case-sensitive: "Zoo" comes before "apple" because uppercase letters sort first.
			Collections.sort(poisList, (poi1, poi2) -> poi1.getLabel().compareTo(poi2.getLabel()));

			listViewPOIResults.setAdapter(adapter);

			POIFragment fragment = this;

			listViewPOIResults.setOnItemClickListener((parent, rowSelectedView, position, id) -> {
				// The row is read from the field at click time, so it matches what the adapter
				// shows after the sort.
				if (fragment.poisList != null && locationAddressObserver != null)
				{
					POI poi = fragment.poisList.get(position);
					locationAddressObserver.onAddressPicked(poi, null, true);
				}
			});
		}
	}

	// ---------------------------------------------------------------------------------------------
	// ------------------------------------------- Rest Calls --------------------------------------
	// ---------------------------------------------------------------------------------------------

	private void getPOIsUpdated()
	{
		handleLoadingVisibility(true);
		POIsOperation operation = new POIsOperation(REQUEST_ID_POIS, false, getActivity());
		// The observer is added before execute so the finished callback reaches this fragment.
		operation.addRequestObserver(this);
		operation.execute();
	}

	// ---------------------------------------------------------------------------------------------
	// -------------------------------------- Getters And Setters ----------------------------------
	// ---------------------------------------------------------------------------------------------

	public void setLocationAddressObserver(LocationAddressObserver locationAddressObserver)
	{
		this.locationAddressObserver = locationAddressObserver;
	}

	// ---------------------------------------------------------------------------------------------
	// ------------------------------------- Task completely Method --------------------------------
	// ---------------------------------------------------------------------------------------------

	@Override
	public void updateStatus(Integer aRequestCode, String aMessage)
	{
		Logger.instance().v("POIs-Update Status", aRequestCode + " " + aMessage, false);
	}

	@Override
	public void handleRequestFinished(Integer aRequestCode, Throwable aException, Object aValue)
	{
		Logger.instance().v("POIs-Request Finished", aRequestCode + " " + aException + aValue, false);
		// A dialog dismissed before the reply has nothing left to show it in.
		if (!isAdded()) return;

		switch (aRequestCode)
		{
		case REQUEST_ID_POIS:
			// The loading view is hidden before the reply is checked, so the spinner is gone
			// whatever the outcome.
			handleLoadingVisibility(false);

			if (aException != null && aException instanceof CTHttpError)
			{
				CTHttpError cterr = ((CTHttpError) aException);

				int nCode = cterr.getStatusCode();

				String errorMsg = cterr.getErrorMsg();

				// Checks run in order: a timeout first, then code -1 for a connection failure, and
				// otherwise the server's own message, which is shown only when it is not empty.
				if (RequestHandler.isRequestTimedOut(nCode))
				{
					ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
				}
				else if (nCode == -1)
				{
					ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
				}
				else
				{
					if (!Utilities.isNullString(errorMsg))
						ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
				}
				// This break leaves the switch, so after an error the list is visible but has no
				// adapter.
				break;
			}
			else if (aValue != null && aValue instanceof List<?>)
			{
				// fillUI reads poisList again from AddressesManager, so the rows come from the
				// manager and not straight from this value.
				poisList = (ArrayList<POI>) aValue;
				fillUI();
			}
			break;
		}
	}

	@Override
	public void requestCanceled(Integer aRequestCode, Throwable aThrowable)
	{
		Logger.instance().v("POIs-Request Canceled", aRequestCode + " " + aThrowable, false);
	}
}
