/*
 * Shows a fixed screen for an empty saved-address list, with a single OK button in the host
 * activity's toolbar. Pressing OK, or a back event the activity passes to its registered back
 * observers, closes the fragment and then notifies an optional home observer. The inflated view is
 * kept in a field and handed back on later onCreateView calls. The fragment registers as a back
 * observer in onResume and unregisters in onPause, so back events reach it only while it is
 * resumed. The host activity must be a MainFragmentActivity, because every button and back call
 * casts getActivity() to it.
 */
package com.selrolin.android.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import net.cysalix.android.common.helper.Logger;

public class SavedAddressEmptyFragment extends Fragment implements FragmentBackObserver {

	/**
	 * Root view inflated once and reused, so the same widgets come back whenever the fragment's
	 * view is recreated.
	 */
	View view;
    /**
     * Optional callback set through setHomeObserver; when it is null, goBack only closes the
     * fragment.
     */
    HomeFragment.HomeObserver homeObserver;
	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).addBackObserver(this);
	}


	@Override
	public void onPause() {
		super.onPause();
		((MainFragmentActivity) getActivity()).removeBackObserver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Reuse path: a cached view still attached to another parent is detached first, because
		// ViewGroup.addView rejects a child that already has a parent. This path returns before
		// handleButtonsEvents, so the toolbar buttons are set up only on the first inflation.
		if (view != null) {

			ViewParent parent = view.getParent();

			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(view);
			}

			return view;

		} else {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			view = LayoutInflater.from(getActivity()).inflate(
					R.layout.saved_address_empty, container, false);
		}

		handleButtonsEvents();
		applyFonts();
		
		return view;
	}

	private void handleButtonsEvents() {
		MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) getActivity();

		mainFragmentActivity.enableMenuButton(null);

		mainFragmentActivity.disableMessagesButton();
		mainFragmentActivity.disableCancelButton();
		// OK runs the same goBack as the back key, so both exits notify the home observer.
		mainFragmentActivity.enableValidateButton(getString(R.string.ok),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						goBack();
					}
				});

	}
	
	/**
	 * Closes the fragment first and only then calls the observer, so the observer runs after the
	 * activity has finished this fragment or itself.
	 */
	public void goBack() {
		((MainFragmentActivity) getActivity())
				.finishFragmentOrActivity(getView());

        if(homeObserver != null) {
            homeObserver.getBackFromEmptySavedAddressScreen();
        }
	}

    public void setHomeObserver(HomeFragment.HomeObserver homeObserver) {
        this.homeObserver = homeObserver;
    }
	/**
	 * Must run after view is inflated; each lookup uses an id in the saved_address_empty layout.
	 */
	private void applyFonts() {
		TextView textViewSavedAddressesTitle = view
				.findViewById(R.id.textViewSavedAddressesTitle);
		UiEngine.applyCustomFont(textViewSavedAddressesTitle,
				UiEngine.Fonts.HELVETICANEUELTPRO_TH_CN);

		TextView textViewSavedAddressesDesc = view
				.findViewById(R.id.textViewSavedAddressesDesc);
		UiEngine.applyCustomFont(textViewSavedAddressesDesc,
				UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);

		TextView textViewSavedAddressesDesc1 = view
				.findViewById(R.id.textViewSavedAddressDesc1);
		UiEngine.applyCustomFont(textViewSavedAddressesDesc1,
				UiEngine.Fonts.HELVETICANEUELTPRO_CN);

		TextView textViewSavedAddressesDesc2 = view
				.findViewById(R.id.textViewSavedAddressDesc2);
		UiEngine.applyCustomFont(textViewSavedAddressesDesc2,
				UiEngine.Fonts.HELVETICANEUELTPRO_CN);

	}

	@Override
	public void onBack() {
		Logger.instance().v("Home Fragment-", "OnBack", false);
		goBack();		
	}

}
