/*
 * Handles an incoming intent URI by asking ZCoreManager for the current login state and then
 * finishing at once. When the state arrives, a user who is both logged in and authenticated gets
 * CallActivity and a call to the digits taken from the URI. Otherwise the login screen opens. The
 * listener removes itself on its first callback, so it acts once per launch.
 */
package com.mellera.z4mobile.activity.dummy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.CallActivity;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnStateEvent;

import java.net.URLDecoder;

/**
 * Places a call to the target specified in the intent URI, or opens the login screen
 * when the user is not authenticated.
 */
public class PhoneNumberReceiver extends Activity {
	
	OnStateEvent onStateEvent = new OnStateEvent() {
		public void currentState(boolean z5Authed, boolean loggedIn, boolean sipReg, boolean loggingInToZDial, UserToken activeUser, Device activeDevice) {
			// Removed first so later state broadcasts don't start more calls or login screens.
			ZCoreManager.removeEventListener(this);
			if(loggedIn && z5Authed) {
				String sPhoneNumber = getPhoneNumber();
				// No call is placed when no number can be parsed from the URI.
				if(sPhoneNumber != null) {
					Intent i = new Intent();
					i.setClassName("com.mellera.z4mobile", CallActivity.class.getCanonicalName());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					ZCoreManager.placeCall(sPhoneNumber, null);
				}
			} else {
				Intent i = new Intent();
				i.setClassName("com.mellera.z4mobile", AuthActivity.class.getCanonicalName());
				i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before requestState so the reply is caught; the listener stays registered
		// after finish(), since only its own callback removes it.
		ZCoreManager.addEventListener(this, this.toString(), onStateEvent);
		ZCoreManager.requestState();
		this.finish();
	}

	protected String getUriString() {
		String res = null;
		
		Intent callingIntent = getIntent();
		if(callingIntent != null) {
			Uri callingUri = callingIntent.getData();
			if(callingUri != null) {
				res = callingUri.toString();
			}
		}
		
		return res;
	}
	
	/**
	 * Parses out the phone number from the intent URI
	 * @return Phone number string (or null)
	 */
	protected String getPhoneNumber() {
		String res = null;
		
		try {
			// Decoding turns escapes such as %2B back into characters before splitting;
			// tel:555-0100 splits into "tel" and "555-0100", which becomes 5550100.
			String strIntent = URLDecoder.decode(getUriString(), "UTF8");
			String numberValue = strIntent.split(":")[1];
			res = numberValue.replaceAll("[^0-9]", "");  // trim off everything but the numbers
		} catch(Exception e) {}
		
		return res;
	}

}
