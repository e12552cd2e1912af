/*
 * Builds the side navigation menu and forwards each tap on a row to the hosting
 * MainFragmentActivity as a MenuItemsEnum value. onCreateView inflates R.layout.menu once and
 * keeps the result in view, so later calls reuse the same tree. On that first pass it looks up the
 * rows, sets their visibility for the current login state, wires click listeners and applies
 * fonts. handleMenuAppearance is public so the login state can be reapplied later. It posts its
 * work to the view's queue and changes which row layoutMenuRequests is anchored below, so the
 * visible rows stay stacked.
 */
package com.selrolin.android.view.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.User;
import com.selrolin.android.view.UiEngine;

import java.util.Locale;

import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class MenuFragment extends Fragment {

	// region Attributes
	View view = null;

	LinearLayout leftpanelContainerLayout;
	
	/**
	 * Row containers shown or hidden by handleMenuAppearance; layoutMenuRegisterCard,
	 * layoutMenuCards and layoutMenuRequests must carry RelativeLayout.LayoutParams, because their
	 * params are cast to that type.
	 */
	LinearLayout layoutMenuRegister;
	LinearLayout layoutMenuRequests;
	LinearLayout layoutMenuRegisterCard;
	LinearLayout layoutMenuCards;
	LinearLayout layoutMenuEstimates;
	LinearLayout layoutMenuContactUs;
	LinearLayout layoutMenuUserName;
	LinearLayout layoutMenuLogin;
	LinearLayout layoutMenuDisconnect;
	/**
	 * Filled with the logged-in user's short name and email; textViewmenuMentionsLegales is itself
	 * a clickable row.
	 */
	TextView textViewmenuUserName;
	TextView textViewEmail;
	TextView textViewmenuMentionsLegales;

	// endregion

	// region Override Methods

	public MenuFragment() {

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A retained view may still be attached to a previous parent, and adding a view that
		// already has a parent throws, so it is detached first unless it already sits in this
		// container. Returning early also skips lookups and listener wiring, which the cached rows
		// already have.
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(view);
			}
			return view;
		}

		// Inflated with no root, so the layout's root layout attributes are not resolved against
		// the container; the framework attaches the returned view itself.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.menu, null);

		leftpanelContainerLayout = view
				.findViewById(R.id.leftpanelContainerLayout);
		
		layoutMenuRegister = view.findViewById(R.id.layoutMenuRegister);
		layoutMenuRequests = view.findViewById(R.id.layoutMenuRequests);
		layoutMenuRegisterCard = view.findViewById(R.id.layoutMenuRegisterCard);
		layoutMenuCards = view.findViewById(R.id.layoutMenuCards);
		layoutMenuEstimates = view.findViewById(R.id.layoutMenuEstimates);
		layoutMenuContactUs = view.findViewById(R.id.layoutMenuContactUs);
		layoutMenuUserName = view.findViewById(R.id.layoutMenuUserName);
		layoutMenuLogin = view.findViewById(R.id.layoutMenuLogin);
		layoutMenuDisconnect = view.findViewById(R.id.layoutMenuDisconnect);
		// The estimates row starts hidden, and handleMenuAppearance never changes its visibility.
		layoutMenuEstimates.setVisibility(View.GONE);
		
		textViewmenuMentionsLegales = view.findViewById(R.id.textViewmenuMentionsLegales);
		textViewmenuUserName = view.findViewById(R.id.textViewmenuUserName);
		textViewEmail = view.findViewById(R.id.textViewEmail);
		
		// Login state is read once here; later changes need another call to handleMenuAppearance.
		handleMenuAppearance(UserManager.getInstance().isUserLoggedIn());

		handleButtonsEvents();
		applyFonts();

		return view;
	}

	// endregion

	// region Private Methods

	private void handleButtonsEvents() {
		
		// Each listener fetches the activity at click time and casts it to MainFragmentActivity,
		// so the menu must be hosted by that activity type.
		final MenuFragment that = this;
		
		layoutMenuLogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_LOGIN);
			}
		});
		
		layoutMenuDisconnect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_LOGOUT);
			}
		});
		
		layoutMenuUserName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_PROFILE);
			}
		});
		
		layoutMenuRegister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_REGISTER);
			}
		});
		
		layoutMenuRegisterCard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_REGISTER_CARD);
			}
		});
		
		layoutMenuCards.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_CARDS);
			}
		});
		
		layoutMenuRequests.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_REQUESTS);
			}
		});
		
		layoutMenuEstimates.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_ESTIMATES);
			}
		});
		
		layoutMenuContactUs.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_CONTACT_US);
			}
		});
		
		textViewmenuMentionsLegales.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainFragmentActivity)that.getActivity()).handleMenuItemsClicking(MenuItemsEnum.MENU_ITEM_MENTION_LEGALES);
			}
		});
		
	}
	
	/**
	 * Logged out, it shows Login and Register; logged in, it shows the user's name, email and
	 * Disconnect, then picks the card row and repositions layoutMenuRequests. Does nothing before
	 * onCreateView has inflated the view.
	 */
	public void handleMenuAppearance(final boolean isUserLoggedIn) {
		
		if(view == null)
			return;
		
		final MenuFragment that = this;
		
		// Posting defers the update to the view's UI-thread queue, so callers on other threads
		// never touch the views directly; the boolean is final so the Runnable can capture it.
		view.post(new Runnable() {
			
			@Override
			public void run() {
				
				if(isUserLoggedIn) {
					that.layoutMenuUserName.setVisibility(View.VISIBLE);
					that.layoutMenuDisconnect.setVisibility(View.VISIBLE);
					
					// INVISIBLE keeps these rows' space in the layout, whereas the card rows below
					// use GONE and take no space.
					that.layoutMenuLogin.setVisibility(View.INVISIBLE);
					that.layoutMenuRegister.setVisibility(View.INVISIBLE);
					
					User user = UserManager.getInstance().getUser();
					Logger.instance().v("Menu-User", user, false);
					// First name plus the upper-cased initial of the last name: first name jean
					// with last name dupont gives "jean D.", which is then passed to
					// getFirstLetterCapitalized; a null-string last name leaves the first name
					// followed by a space.
					String fullName = user.getFirstname()+" "+((Utilities.isNullString(user.getLastname()) ? "" : user.getLastname().substring(0,1).toUpperCase(Locale.getDefault()) + "."));
					that.textViewmenuUserName.setText(Utilities.getFirstLetterCapitalized(fullName));
					that.textViewEmail.setText(user.getEmail());
					
					// Card rows appear only when the user's config enables the card feature. A
					// user without a card sees the register-card row, a user with one sees the
					// cards row, and the visible row is anchored below Disconnect with Requests
					// below it.
					if(user.getConfig() != null && user.getConfig().isAkosCBEnabled()) {
						if(!user.isAkosCBUser()) {
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)that.layoutMenuRegisterCard.getLayoutParams();
							// addRule with BELOW replaces any earlier BELOW anchor on the same
							// params, so repeated calls move the row instead of stacking rules;
							// setLayoutParams makes the change take effect.
							layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutMenuDisconnect);
							that.layoutMenuRegisterCard.setLayoutParams(layoutParams);
							
							layoutParams = (RelativeLayout.LayoutParams)that.layoutMenuRequests.getLayoutParams();
							layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutMenuRegisterCard);
							that.layoutMenuRequests.setLayoutParams(layoutParams);
							
							that.layoutMenuRegisterCard.setVisibility(View.VISIBLE);
							that.layoutMenuCards.setVisibility(View.GONE);
						} else {
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)that.layoutMenuCards.getLayoutParams();
							layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutMenuDisconnect);
							that.layoutMenuCards.setLayoutParams(layoutParams);
							
							layoutParams = (RelativeLayout.LayoutParams)that.layoutMenuRequests.getLayoutParams();
							layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutMenuCards);
							that.layoutMenuRequests.setLayoutParams(layoutParams);
							
							that.layoutMenuRegisterCard.setVisibility(View.GONE);
							that.layoutMenuCards.setVisibility(View.VISIBLE);
						}
					} else {
						
						// Without the card feature both card rows are GONE and Requests sits
						// directly under Disconnect.
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)that.layoutMenuRequests.getLayoutParams();
						layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutMenuDisconnect);
						that.layoutMenuRequests.setLayoutParams(layoutParams);
						
						that.layoutMenuRegisterCard.setVisibility(View.GONE);
						that.layoutMenuCards.setVisibility(View.GONE);
					}
					
				} else {
					
					that.layoutMenuLogin.setVisibility(View.VISIBLE);
					that.layoutMenuRegister.setVisibility(View.VISIBLE);
					
					that.layoutMenuUserName.setVisibility(View.INVISIBLE);
					that.layoutMenuDisconnect.setVisibility(View.INVISIBLE);
					
					that.layoutMenuRegisterCard.setVisibility(View.GONE);
					that.layoutMenuCards.setVisibility(View.GONE);
					
					// Logged out, Requests is anchored under Register instead of Disconnect.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)that.layoutMenuRequests.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutMenuRegister);
					that.layoutMenuRequests.setLayoutParams(layoutParams);
					
				}
			}

		});
	}
	
	/**
	 * Gives each row label, found by id, the condensed font, and the legal-mentions link the
	 * medium condensed variant; every id must exist in R.layout.menu.
	 */
	private void applyFonts() {

		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewmenuRegister),UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewmenuDisconnect),UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewmenuCards),UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewmenuRegisterCard),UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewmenuRequests),UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewmenuEstimate),UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewmenuContactUs),UiEngine.Fonts.HELVETICANEUELTPRO_CN); 
		UiEngine.applyCustomFont(textViewmenuMentionsLegales,UiEngine.Fonts.HELVETICANEUELTPRO_MDCN);
	}

	// endregion

}
