/*
 * Shows an estimated waiting time in minutes, given at construction, and offers two ways to leave.
 * newInstance stores the minutes in the arguments bundle, and onCreate reads them back.
 * onCreateView inflates the layout once, fills the label and sets up the host activity's shared
 * buttons. The cancel button, labelled back, and the back key finish this fragment through the
 * activity, while the OK button pops straight to home. The fragment is a back observer only while
 * resumed.
 */
package com.selrolin.android.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;

import net.cysalix.android.common.helper.Logger;

public class EstimationWaitingFragment extends Fragment implements FragmentBackObserver {
	private static final String BUNDLE_KEY_WAITING_TIME = "waitingTimeKeyBundle";
	
	View view;
	TextView textViewWaitingMinutes;
	/**
	 * Holds 0 only until onCreate reads the argument. onCreate reads the arguments bundle without
	 * a null check, so the fragment must be created through newInstance.
	 */
	int waitingTime = 0;
	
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
	 
	/**
	 * The minutes go into the arguments bundle rather than a field, so they are restored when the
	 * system re-creates the fragment.
	 */
	public static EstimationWaitingFragment newInstance(int waitingTime) {
		EstimationWaitingFragment fragment = new EstimationWaitingFragment();
		Bundle args = new Bundle();
		args.putInt(BUNDLE_KEY_WAITING_TIME, waitingTime);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		waitingTime = getArguments().getInt(BUNDLE_KEY_WAITING_TIME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cached view is reused and detached from any old parent, because a view can have only
		// one parent. In that case fillUI is skipped, but the shared buttons are set up again.
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent != null && parent != container) {
				((ViewGroup)parent).removeView(view);
			}
			handleButtonsEvents();
			return view;
		} 
		view = LayoutInflater.from(getActivity()).inflate(R.layout.estimation_waiting, container, false);
		textViewWaitingMinutes = view.findViewById(R.id.textViewWaitingMinutes);
		fillUI();
		
		handleButtonsEvents();
		applyFonts();

		return view;
	}
	
	private void handleButtonsEvents() { 
		MainFragmentActivity activity = (MainFragmentActivity) getActivity(); 
		activity.enableMenuButton(null); 
		activity.disableMessagesButton();
		activity.enableCancelButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		}, getString(R.string.back));
		activity.enableValidateButton(getString(R.string.ok), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity) getActivity()).popToHome(getActivity());
			}
		}); 
	}
	
	private void fillUI() {
		// For example, a waitingTime of 12 shows "12 " followed by the estimation_waiting_minutes
		// text.
		textViewWaitingMinutes.setText(waitingTime + " " + getString(R.string.estimation_waiting_minutes));
		applyFonts();
	}
	
	/**
	 * Finishes only this fragment, or its activity, through the host using this fragment's root
	 * view, unlike the OK button, which pops to home.
	 */
	private void goBack() {
		((MainFragmentActivity) getActivity()).finishFragmentOrActivity(getView());
	}
	
	private void applyFonts() { 
		TextView textViewEstimationWaitTitle = view.findViewById(R.id.textViewEstimationWaitTitle);
		UiEngine.applyCustomFont(textViewEstimationWaitTitle, UiEngine.Fonts.HELVETICANEUELTPRO_TH_CN);
		TextView textViewEstimationWaitDesc = view.findViewById(R.id.textViewEstimationWaitDesc);
		UiEngine.applyCustomFont(textViewEstimationWaitDesc, UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
		TextView textViewEstimationDesc1 = view.findViewById(R.id.textViewEstimationDesc1);
		UiEngine.applyCustomFont(textViewEstimationDesc1, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		// This local looks up the same view as the field it shadows.
		TextView textViewWaitingMinutes = view.findViewById(R.id.textViewWaitingMinutes);
		UiEngine.applyCustomFont(textViewWaitingMinutes, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		TextView textViewEstimationDesc2 = view.findViewById(R.id.textViewEstimationDesc2);
		UiEngine.applyCustomFont(textViewEstimationDesc2, UiEngine.Fonts.HELVETICANEUELTPRO_CN); 
	} 

	@Override
	public void onBack() {
		Logger.instance().v("Estimation - Waiting Fragment-", "OnBack", false); 
		goBack(); 
	}
}
