/*
 * Callbacks fired on user login, with the user, and on logout.
 */
package com.selrolin.android.controller.managers;

import com.selrolin.android.model.User;

public interface UserLoginObserver {

	public void onUserLoggedIn(User user);
	public void onUserLoggedOut();
}
