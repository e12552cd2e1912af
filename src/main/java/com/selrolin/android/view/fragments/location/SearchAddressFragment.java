/*
 * Abstract base for an address search screen. It owns a search box with an erase button, a loading
 * view and a result list, while subclasses supply the search, the adapter, the row click handler
 * and whether any results exist. onOpened fills the box, runs doSearch if asked to, and then calls
 * fillUI, which hides the loading view on the UI thread and shows the list only when hasEntries is
 * true. The root MainAddressLayout is cached and reused across onCreateView calls.
 */
package com.selrolin.android.view.fragments.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selrolin.android.R;
import com.selrolin.android.view.LoadingView;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.fragments.TrackedFragment;

import net.cysalix.android.common.helper.Utilities;

public abstract class SearchAddressFragment extends TrackedFragment
{
	private String lastSearch;

	private EditText editTextAddress;
	private ImageView imageViewEraseAddress;
	private LinearLayout layoutAddressesListContainer;
	private LoadingView loadingViewAddresses;
	private ListView listViewAddressesManually;

	protected MainAddressLayout view;

	public String getLastSearch()
	{
		// Null is returned as an empty string, so callers can compare the result without a null
		// check.
		if (lastSearch == null)
			return "";
		return lastSearch;
	}

	public void setLastSearch(String lastSearch)
	{
		this.lastSearch = lastSearch;
	}

	public String getSearchBoxText()
	{
		return editTextAddress.getText().toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cached view is detached from any other parent before reuse, because a View may
		// belong to only one parent.
		if (view != null)
		{
			ViewParent parent = view.getParent();
			if (parent != null && parent != container)
			{
				((ViewGroup) parent).removeView(view);
			}
			return view;
		}

		view = new MainAddressLayout(getActivity(), inflater);

		imageViewEraseAddress = view.findViewById(R.id.imageViewEraseAddress);
		editTextAddress = view.findViewById(R.id.editTextAddress);
		layoutAddressesListContainer = view.findViewById(R.id.layoutAddressesListContainer);
		loadingViewAddresses = view.findViewById(R.id.loadingViewAddresses);
		listViewAddressesManually = view.findViewById(R.id.listVeiewAddressesManually);
		listViewAddressesManually.setDivider(null);

		handleButtonsEvents();

		UiEngine.applyCustomFont(editTextAddress, UiEngine.Fonts.HELVETICANEUELTPRO_CN);

		return view;
	}

	private void handleButtonsEvents()
	{
		SearchAddressFragment fragment = this;

		imageViewEraseAddress.setOnClickListener(view -> {
			// Clearing a box that is already empty is skipped.
			if (fragment.editTextAddress.getText().length() > 0)
			{
				fragment.editTextAddress.setText("");
			}
		});

		editTextAddress.setOnEditorActionListener((v, actionId, event) -> {
			// Only the keyboard's search action runs a search and consumes the event; other
			// actions return false, so default handling goes on.
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				fragment.doSearch();
				return true;
			}
			return false;
		});

		listViewAddressesManually.setOnItemClickListener(getOnRowSelectedListener());
	}

	public void fillUI()
	{
		SearchAddressFragment fragment = this;

		// Posted through runOnUiThread so subclasses can call fillUI from a background callback.
		getActivity().runOnUiThread(() -> {
			fragment.handleLoadingVisibility(false);

			if (fragment.hasEntries())
			{
				fragment.listViewAddressesManually.setAdapter(fragment.getBaseAdapter());
				fragment.layoutAddressesListContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				fragment.layoutAddressesListContainer.setVisibility(View.GONE);
				fragment.listViewAddressesManually.setAdapter(null);
			}
		});
	}

	/**
	 * Hiding the loading view does not touch the list container; fillUI sets its visibility from
	 * hasEntries.
	 */
	protected void handleLoadingVisibility(boolean isLoading)
	{
		if (isLoading)
		{
			listViewAddressesManually.setAdapter(null);
			layoutAddressesListContainer.setVisibility(View.GONE);
			loadingViewAddresses.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingViewAddresses.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles only the loading view, unlike handleLoadingVisibility, which also clears and hides
	 * the list when loading starts.
	 */
	protected void setLoadingViewVisible(boolean visible)
	{
		if (visible)
			loadingViewAddresses.setVisibility(View.VISIBLE);
		else
			loadingViewAddresses.setVisibility(View.GONE);
	}

	public void setSearchBox(String text)
	{
		editTextAddress.setText(text);
	}

	public void onOpened(String address, boolean autoSearch)
	{
		// A null or empty address leaves the box empty.
		this.setSearchBox((Utilities.isNullString(address)) ? "" : address);

		editTextAddress.requestFocus();

		if (autoSearch && !Utilities.isNullString(address))
		{
			doSearch();

			SearchAddressFragment fragment = this;

			// The cursor moves to the start 200 ms later, so the beginning of a long address is in
			// view.
			new Handler().postDelayed(() -> fragment.editTextAddress.setSelection(0), 200);
		}
		else
		{
			SearchAddressFragment fragment = this;

			new Handler().postDelayed(() -> {
				// The fragment may have been detached during the delay, and without an activity
				// there is nowhere to show the keyboard.
				if (fragment.getActivity() == null) return;
				fragment.editTextAddress.setSelection(0);
				((MainFragmentActivity) fragment.getActivity()).showKeyboard();
			}, 200);
		}

		// Runs after any search has been started, so the list follows hasEntries as it stands at
		// this point.
		fillUI();
	}

	public abstract void doSearch();

	abstract AdapterView.OnItemClickListener getOnRowSelectedListener();

	abstract BaseAdapter getBaseAdapter();

	abstract boolean hasEntries();

	/**
	 * An inner class, so it can use the enclosing fragment's activity for the Transparent theme;
	 * the layout is inflated straight into this RelativeLayout, which fills the parent's width and
	 * wraps its content's height.
	 */
	public class MainAddressLayout extends RelativeLayout
	{
		public MainAddressLayout(Context aContext, LayoutInflater inflater)
		{
			super(aContext);

			LayoutInflater transparentInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.Transparent));

			transparentInflater.inflate(R.layout.address_manually, this);

			setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
