/*
 * Shows the private-customer part of the login screen, where two footer text views forward taps to
 * a LoginButtonsObserver supplied by the host. The view is inflated once and reused on later
 * creations, with fonts and click handlers attached only on the first pass.
 */
package com.selrolin.android.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.view.LoginActivity;
import com.selrolin.android.view.UiEngine;

public class ParticulerFirsFragment  extends Fragment {
	
	View view;
	LoginActivity.LoginButtonsObserver loginButtonsObserver;
	
	TextView textViewLoginFooterIdentify,textViewLoginFooterEnter;
	
	public ParticulerFirsFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//prevent re-initializing the view
		if (view!=null) {
			if ((view.getParent())!=null && view.getParent()!=container)
				((ViewGroup)view.getParent()).removeView(view);

			return view;
		}
		
		view = LayoutInflater.from(getActivity()).inflate(R.layout.login_particuler_first_fragment, container, false);
		
	textViewLoginFooterIdentify = view.findViewById(R.id.textViewLoginFooterIdentify);
	textViewLoginFooterEnter = view.findViewById(R.id.textViewLoginFooterEnter);
		
		handleButtonsEvents();
		applyFonts();
		
		return view;
	}
	
	/**
	 * The observer is read at tap time, so it can be set before or after the view exists, and taps
	 * do nothing while it is null.
	 */
	private void handleButtonsEvents(){
		textViewLoginFooterIdentify.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			if(loginButtonsObserver!=null) loginButtonsObserver.particulerIdentifyObserver();
		}});
		textViewLoginFooterEnter.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			if(loginButtonsObserver!=null) loginButtonsObserver.particulerEnterObserver();
		}});
	}
	
	/**
	 * Looks its views up in the inflated view, so it must run after inflation.
	 */
	private void applyFonts(){
		UiEngine.applyCustomFont(textViewLoginFooterIdentify, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont((TextView)view.findViewById(R.id.textViewLoginFooterOr), UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont(textViewLoginFooterEnter, UiEngine.Fonts.HELVETICANEUELTPRO_BDCN);
		UiEngine.applyCustomFont((TextView)view.findViewById(R.id.layoutLoginFooterParticulerTitle), UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
		UiEngine.applyCustomFont((TextView)view.findViewById(R.id.layoutLoginFooterParticulerDesc), UiEngine.Fonts.HELVETICANEUELTSTD_CN);
	}
	
	public void setLoginButtonsObserver(LoginActivity.LoginButtonsObserver observer){
		this.loginButtonsObserver = observer;
	}
}
