/*
 * Sends the push notification token to the server for a logged-in user and stores in shared
 * preferences whether that send happened. The sent flag is kept under a fixed key in
 * "prefUserFile", and when no preference store is available the read returns false.
 */
package com.selrolin.android.controller.managers;

import com.selrolin.android.controller.backend.PushNotificationTokenOperation;

import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.SharedPreferenceData;
import net.cysalix.android.common.helper.Utilities;

public class PushNotificationManager {
	
	private static PushNotificationManager _instance;

	public static PushNotificationManager getInstance() {
		if(_instance == null){
			_instance = new PushNotificationManager();
		}
		return _instance;
	}
	
	/**
	 * Method to send the notification token to the server.
	 * 
	 * @param notificationToken
	 */
	public void sendNotificationToServer(String notificationToken){

		UserManager userManager = UserManager.getInstance();
		// When no user is logged in, nothing is sent and the attempt is only logged.
		if(userManager.isUserLoggedIn()){
			PushNotificationTokenOperation pushNotificationTokenOperation = new PushNotificationTokenOperation(notificationToken, 1, false, null);
			pushNotificationTokenOperation.execute();
		}else{
			Logger.instance().v("Send Push", "User not logged-in", false);
		}
	}
	
	public void saveNotificationSentToServer(boolean isNotificationSent){
		SharedPreferenceData shPrefData = Utilities.instance().getShared();
		if(shPrefData != null){
			// Does nothing if the shared preference store is unavailable.
			shPrefData.save("/ws/subscribers/setMobileId", isNotificationSent, "prefUserFile");
		}
	}
	
	public boolean isNotificationSentToServer(){
		boolean isNotificationSent = false;
		SharedPreferenceData shPrefData = Utilities.instance().getShared();
		
		if(shPrefData != null){
			// The stored value is turned into text and parsed, so only a value that reads as
			// "true", ignoring case, gives true.
			isNotificationSent = Boolean.valueOf(shPrefData.get("/ws/subscribers/setMobileId", Boolean.class, "prefUserFile").toString());
		}
		
		return isNotificationSent;
	}
	
}
