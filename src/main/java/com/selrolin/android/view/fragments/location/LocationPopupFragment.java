/*
 * Shows one of three child location screens inside a popup: manual address entry, points of
 * interest, or saved addresses. The screen is chosen by a LocationPopupEnum. newInstance stores
 * that enum in the fragment arguments, and reload can replace it later. The inflated view is
 * cached and reused, so the child fragments keep their state between attachments. Every display
 * pass hides the other two children and hands the current LocationAddressObserver to the visible
 * one. The POI screen also disables the host activity's validate button.
 */
package com.selrolin.android.view.fragments.location;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.view.container.MainFragmentActivity;

public class LocationPopupFragment extends Fragment {

    public static enum LocationPopupEnum {
        POPUP_ADDRESS_MANUALLY, POPUP_POI, POPUP_SAVED_ADDRESSES;
    }

    /**
     * Bundle key for the LocationPopupEnum passed through the fragment arguments.
     */
    private static String KEY_POPUP_ENUM = "popupEnumKey";

    AddressManuallyFragment fragmentLocationAddressManually;
    POIFragment fragmentLocationPOI;
    SavedAddressesFragment fragmentLocationSavedAddresses;
    /**
     * Kept across onCreateView calls so the same hierarchy and child fragments are returned each
     * time.
     */
    View view;
    /**
     * False until the first onResume finishes, so the transparent content background is applied
     * only once.
     */
    boolean isUiInitialized;
    LocationAddressObserver locationAddressObserver;
    LocationPopupEnum popupEnum;
    /**
     * Last address given to reload. It is null until reload runs and is forwarded to the
     * manual-address child.
     */
    String address;

    /**
     * Only the enum goes into the arguments bundle. The observer is set directly on the field, so
     * a fragment the system recreates through the default constructor has a null observer until
     * reload supplies one.
     */
    public static LocationPopupFragment newInstance(LocationPopupEnum popupEnum, LocationAddressObserver locationAddressObserver) {
        LocationPopupFragment fragment = new LocationPopupFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_POPUP_ENUM, popupEnum);
        fragment.setArguments(args);
        fragment.locationAddressObserver = locationAddressObserver;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isUiInitialized) {
            getActivity().getWindow().getDecorView().findViewById(android.R.id.content).setBackgroundColor(Color.TRANSPARENT);
        }
        // if locations popup is shown we need to disable validate button
        if (getView().getVisibility() == View.VISIBLE && popupEnum == LocationPopupEnum.POPUP_POI) {
            ((MainFragmentActivity) getActivity()).disableValidateButton();
        }
        this.isUiInitialized = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fragment for locations popup : address, saved, poi
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view that already has a parent cannot be added to another container, so it is detached
        // from a different parent first. Returning early skips the child lookups and the argument
        // read.
        if (view != null) {
            ViewParent viewParent = view.getParent();
            if (viewParent != null && viewParent != container)
                ((ViewGroup) viewParent).removeView(view);
            return view;
        }
        // Inflating through a transparent-themed context lets the popup show whatever is behind
        // it.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Transparent);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        view = localInflater.inflate(R.layout.locations_popups, container, false);

        // Children are resolved through the child FragmentManager by their ids in the inflated
        // layout. The display pass later assumes they are non-null.
        this.fragmentLocationAddressManually = (AddressManuallyFragment) getChildFragmentManager().findFragmentById(R.id.fragmentLocationAddressManually);
        this.fragmentLocationPOI = (POIFragment) getChildFragmentManager().findFragmentById(R.id.fragmentLocationPOI);
        this.fragmentLocationSavedAddresses = (SavedAddressesFragment) getChildFragmentManager().findFragmentById(R.id.fragmentLocationSavedAddresses);

        Bundle args = getArguments();
        // Without the key, popupEnum keeps any value set earlier by reload.
        if (args != null && args.containsKey(KEY_POPUP_ENUM)) {
            LocationPopupEnum popupEnum = (LocationPopupEnum) args.getSerializable(KEY_POPUP_ENUM);
            this.popupEnum = popupEnum;
        }

        handleCurrentFragmentVisibility(address, false);
        return view;
    }

    /**
     * Returns true only in manual-address mode, where the press starts a search. False tells the
     * caller the press was not consumed.
     */
    public boolean onValidateButtonPressed() {
        if (popupEnum != null && popupEnum == LocationPopupEnum.POPUP_ADDRESS_MANUALLY) {
            fragmentLocationAddressManually.doSearch();
            return true;
        }
        return false;
    }

    /**
     * New values are stored before the display pass so later passes use them. A fresh onCreateView
     * still re-reads the enum from the arguments.
     */
    public void reload(LocationPopupEnum popupEnum, LocationAddressObserver locationAddressObserver, String address, boolean refresh) {
        this.popupEnum = popupEnum;
        this.locationAddressObserver = locationAddressObserver;
        this.address = address;

        if (view != null) {
            // Raises the popup above its sibling views in the parent.
            view.bringToFront();
        }

        handleCurrentFragmentVisibility(address, refresh);
    }

    /**
     * Handle the different UI of popups :ADDRESS MANUALLY, POI, SAVED ADDRESSES
     */
    private void handleCurrentFragmentVisibility(String address, boolean refresh) {
        // For example, POPUP_POI makes only the POI container VISIBLE, sets the other two GONE,
        // passes the observer and disables validation.
        if (popupEnum != null) {
            switch (popupEnum) {
                case POPUP_ADDRESS_MANUALLY:
                    view.findViewById(R.id.fragmentLocationAddressManually).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.fragmentLocationPOI).setVisibility(View.GONE);
                    view.findViewById(R.id.fragmentLocationSavedAddresses).setVisibility(View.GONE);
                    fragmentLocationAddressManually.setAddressObserver(locationAddressObserver);
                    fragmentLocationAddressManually.onOpened(address, refresh);
                    break;
                case POPUP_POI:
                    view.findViewById(R.id.fragmentLocationAddressManually).setVisibility(View.GONE);
                    view.findViewById(R.id.fragmentLocationPOI).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.fragmentLocationSavedAddresses).setVisibility(View.GONE);
                    fragmentLocationPOI.setLocationAddressObserver(locationAddressObserver);
                    fragmentLocationPOI.onPOIViewOpened();
                    // we disable validate button on poi lists
                    ((MainFragmentActivity) getActivity()).disableValidateButton();
                    break;
                case POPUP_SAVED_ADDRESSES:
                    view.findViewById(R.id.fragmentLocationAddressManually).setVisibility(View.GONE);
                    view.findViewById(R.id.fragmentLocationPOI).setVisibility(View.GONE);
                    view.findViewById(R.id.fragmentLocationSavedAddresses).setVisibility(View.VISIBLE);
                    fragmentLocationSavedAddresses.onSavedAddressesOpened();
                    fragmentLocationSavedAddresses.setLocationAddressObserver(locationAddressObserver);
                    break;
            }
        } else {
            // With no mode set, only the manual-address container is hidden. The other two keep
            // their layout visibility.
            view.findViewById(R.id.fragmentLocationAddressManually).setVisibility(View.GONE);
        }
    }

    private void goBack() {
        // Failures such as a null or differently typed activity are logged and not rethrown.
        try {
            ((MainFragmentActivity) getActivity()).finishFragmentOrActivity(getView());
        } catch (Exception exception) {
            Log.e("LocationPopupFragment", "error on back ", exception);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
