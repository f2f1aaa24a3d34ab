/*
 * Receives call-service Bundles and turns each into a call to one hook, chosen by the bundle's
 * reason string. Subclasses override only the hooks they need; the others do nothing. Status
 * strings are mapped to an enum, and a static helper pulls the numeric user part out of a SIP URI.
 */
package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class OnCallEvent implements GenericEvent {
	/**
	 * Each constant holds the exact string sent in the status field. Every one matches its own
	 * name except local ringing, which arrives with a CALL_EVENT_ prefix.
	 */
	public enum CallStatus {
		STATE_MELLERA_NOT_READY("STATE_MELLERA_NOT_READY"),
		STATE_DIALTONE("STATE_DIALTONE"),
		STATE_INCOMING("STATE_INCOMING"),
		STATE_LOCAL_RINGING("CALL_EVENT_STATE_LOCAL_RINGING"),
		STATE_REMOTE_RINGING("STATE_REMOTE_RINGING"),
		STATE_EARLYMEDIA("STATE_EARLYMEDIA"),
		STATE_CONNECTED("STATE_CONNECTED"),
		STATE_DISCONNECTED("STATE_DISCONNECTED"),
		STATE_TERMINATED("STATE_TERMINATED"),
		STATE_UNKNOWN("STATE_UNKNOWN");
		
		String value = "";
		
		CallStatus (String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		/**
		 * Scans the constants in order. Unmatched or null text yields STATE_UNKNOWN rather than an
		 * exception.
		 */
		public static CallStatus fromString(String text) {
		    for (CallStatus type : CallStatus.values()) {
		     if (type.getValue().equals(text)) {
		      return type;
		     }
		    }
		    return STATE_UNKNOWN;
		}
	}
	
	private static Pattern sipUri = Pattern.compile(":([0-9]+)@");
	
	public static final int INVALID_LINE = 0;
	public static final int INVALID_CALL = 1;
	
	/**
	 * The class loader is set before any value is read, so the bundle unpacks with the caller's
	 * classes. The bundle must carry a reason string, and a reason that matches no branch fires no
	 * hook.
	 */
	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("incomingCall")) {
			onIncomingCall(data.getString("id"),data.getString("alias"),data.getString("productID"),data.getString("versionID"),data.getString("IPAddress"));
		} else if (data.getString("reason").equals("melleraReady")) {
			melleraReady(data.getString("phoneNumber"));
		} else if (data.getString("reason").equals("melleraNotReady")){
		    melleraNotReady(data.getString("phoneNumber"));
		} else if (data.getString("reason").equals("callConnected")) {
			callConnected();
		} else if (data.getString("reason").equals("callUnreachable")) {
			callUnreachable();
		} else if (data.getString("reason").equals("callDisconnected")) {
			callDisconnected();
		} else if (data.getString("reason").equals("callInformation")) {
			// A failure code of CALL_NOT_PRESENT is reported as an invalid call, and any other
			// failure code as an invalid line. Only a reply without a failure reaches callInfo,
			// where a missing hold flag reads as false and a missing uptime as 0.
			if (data.containsKey("failed")) {
				if (data.getString("failed").equals("CALL_NOT_PRESENT")) {
					invalidCall();
				} else {
					invalidLine();
				}
			} else {
				callInfo(data.getString("phoneNumber"), data.getString("callerId"), CallStatus.fromString(data.getString("status")), data.getBoolean("hold"), data.getLong("uptime"));
			}
		}
		
	}

	public void melleraReady(String dialString) {}
	public void melleraNotReady(String dialString) {}
	public void callInfo(String phoneNumber, String callerId, CallStatus status, boolean isOnHold, long callDuration) {}
	public void invalidCall() {}
	public void invalidLine() {}
	public void callConnected() {}
	public void callDisconnected() {}
	public void callUnreachable() {}
	public void onIncomingCall(String callString, String callerID, String phone, String os, String locaAddress) {}
	
	/**
	 * Returns the first run of digits that sits between a colon and an @. For example,
	 * "sip:5551234@host" gives "5551234", and text with no such run gives "Unknown".
	 */
	public static String getNumberFromCallString(String SIPURI) {
		Matcher m;
		String returnString = "Unknown";
		try {
			m = sipUri.matcher(SIPURI);
			returnString = m.find()?m.group(1):"Unknown";
		} catch (IllegalStateException e) {}
		return returnString;
	} 
}
