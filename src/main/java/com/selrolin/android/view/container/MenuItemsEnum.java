/*
 * Identifies menu entries; MenuFragment passes one to MainFragmentActivity.handleMenuItemsClicking
 * when a row is tapped.
 */
package com.selrolin.android.view.container;

public enum MenuItemsEnum {
	
	MENU_ITEM_HOME,
	MENU_ITEM_LOGIN,
	MENU_ITEM_PROFILE,
	MENU_ITEM_REGISTER,
	MENU_ITEM_REQUESTS,
	MENU_ITEM_ESTIMATES,
	MENU_ITEM_CONTACT_US,
	MENU_ITEM_MENTION_LEGALES,
	MENU_ITEM_LOGOUT,
	MENU_ITEM_NONE,
	MENU_ITEM_REGISTER_CARD,
	MENU_ITEM_CARDS
	
}
