/*
 * Tracks the state of one numbered call line and sends that line's commands to the core as JSON.
 * The constructor registers the handler as a core listener and keeps the returned app ID.
 * processCommand stamps that ID and a rising sequence number onto every command before forwarding
 * it. onEvent parses core notifications: mic and privacy updates apply to every handler, while
 * call notifications are filtered by line number and drive lineStatus_, the Wi-Fi lock, audio
 * syncing and camera resets. Call notifications normally run from INCOMING or DIALTONE to
 * DISCONNECTED and then TERMINATED, which brings the line back to FREE.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LineHandler implements MelleraCoreSDKListener {
	
	public enum LineStatus {
		FREE, DIALTONE, INCOMING, REMOTE_RINGING, EARLYMEDIA, CONNECTED, DISCONNECTED
	}

	private static final String TAG = "MelleraSDK.LineHandler";
	
	private int lineNum_;
	
	private MelleraCoreSDK core_;
	/**
	 * Starts FREE and is changed only by callNotification events in onEvent, never by the command
	 * methods.
	 */
	private LineStatus lineStatus_ = LineStatus.FREE;
	private boolean incoming_ = false;
	private boolean isMicMuted_ = false;
	private boolean isPrivacyModeOn_ = false;
	/**
	 * Only stored and read back through its setter and getter; nothing else in this class uses it.
	 */
	private boolean inCallRequestedPrivacyModeOn_ = false; 
	
	/**
	 * Set by a DATA_TX notification and cleared by DATA_TX_END or by cleanCallInfo when a new call
	 * begins.
	 */
	private boolean hasDataChannelOut_;
	
	private WifiManager wifiManager_;
	private WifiManager.WifiLock wifiLock_;
	
	/**
	 * Incremented under the processCommand lock, so numbers are unique per handler; past
	 * Integer.MAX_VALUE it wraps to negative values.
	 */
	private int seqNum_;
	/**
	 * ID returned by the core at registration; processCommand adds it to every command as "appID".
	 */
	private int appID_;
	
	public LineHandler(Application application, MelleraCoreSDK core, int lineNum) {
		core_ = core;
		lineNum_ = lineNum;
		
		wifiManager_ = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
		wifiLock_ = wifiManager_.createWifiLock(TAG);
		
		appID_ = core_.registerListener(this);
	}
	
	/**
	 * Resets per-call flags so values from the previous call do not carry into the next one;
	 * called when a call starts as INCOMING or DIALTONE.
	 */
	private void cleanCallInfo() {
		hasDataChannelOut_ = false;
		incoming_ = false;
	}
	
	/**
	 * Sends {"command":"answerCall","params":{"lineNum":n}}; the outcome arrives later as a
	 * callNotification, not as a return value.
	 */
	public void answerCall() {
		try {
			JSONObject json = new JSONObject();
			json.put("command", "answerCall");
			JSONObject params = new JSONObject();
			params.put("lineNum", lineNum_);
			json.put("params", params);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
	
	public void dropCall(boolean busy) {
		try {
			JSONObject json = new JSONObject();
			json.put("command", "dropCall");
			JSONObject params = new JSONObject();
			params.put("lineNum", lineNum_);
			// The reason is added only for busy; otherwise params carry just lineNum.
			if (busy) params.put("reason", "busy");
			json.put("params", params);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
	
	public void getSoftphoneInfo() {
		try {
			JSONObject json = new JSONObject();
			json.put("command", "getSoftphoneInfo");
			// Global query: params stay an empty object with no lineNum.
			JSONObject params = new JSONObject();
			json.put("params", params);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
	
	public LineStatus getStatus() {
		return lineStatus_;
	}
	
	public boolean hasDataChannelOut() {
		return hasDataChannelOut_;
	}
	
	public boolean isFree() {
		return lineStatus_ == LineStatus.FREE;
	}
	
	public boolean isInCallRequestedPrivacyModeOn() {
		return inCallRequestedPrivacyModeOn_;
	}
	
	public boolean isIncoming() {
		return incoming_;
	}
	
	public boolean isMicMuted() {
		return isMicMuted_;
	}
	
	public boolean isPrivacyModeOn() {
		return isPrivacyModeOn_;
	}
	
	@Override
	public void onEvent(String type, String jsonEvent) {
		try {
			JSONObject json = new JSONObject(jsonEvent);
			JSONObject details = json.getJSONObject("details");
			
			// Not filtered by lineNum, so every line handler records the same mute state.
			if (type.equals("micMutedNotification")) {				
				isMicMuted_ = details.getBoolean("micMuted");
				
			} else if (type.equals("cameraPrivacyModeNotification")) {
				
				isPrivacyModeOn_ = details.getBoolean("privacyMode");
				
				// The bridge may be absent. The runnable reads isPrivacyModeOn_ when it runs on
				// the main thread, so a later notification arriving first means the newer value is
				// applied.
				final VideoComposerBridge bridge = VideoComposerBridge.getInstance();
				if( bridge != null )
					ApplicationHandler.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							bridge.setPrivacyMode(isPrivacyModeOn_);
						}
					});
				
			} else if (type.equals("callNotification") && details.optInt("lineNum", lineNum_) == lineNum_) {
				
				String state = details.getString("type");
				if (state.equals("STATE_INCOMING")) {
					
					// Must come before incoming_ is set, because cleanCallInfo clears incoming_.
					cleanCallInfo();

					incoming_ = true;
					lineStatus_ = LineStatus.INCOMING;
					// The lock is taken only when the Wi-Fi manager reports connection info.
					if( wifiManager_.getConnectionInfo( ) != null )
						wifiLock_.acquire( );
				
				} else if (state.equals("STATE_DIALTONE")) {
					
					if( wifiManager_.getConnectionInfo( ) != null )
						wifiLock_.acquire( );
					
					cleanCallInfo();
					incoming_ = false;
					// DIALTONE marks an outgoing call, so incoming_ stays false.
					lineStatus_ = LineStatus.DIALTONE;
					
				} else if (state.equals("STATE_REMOTE_RINGING")) {
					lineStatus_ = LineStatus.REMOTE_RINGING;
				
				} else if (state.equals("STATE_EARLYMEDIA")) {
					lineStatus_ = LineStatus.EARLYMEDIA;
					// Audio is synced after lineStatus_ is updated, here and on CONNECTED and
					// TERMINATED.
					ApplicationHandler.getApplicationHandler().getAudioHandler().syncAudio();
					
				} else if (state.equals("STATE_CONNECTED")) {
					lineStatus_ = LineStatus.CONNECTED;
					ApplicationHandler.getApplicationHandler().getAudioHandler().syncAudio();
				
				} else if (state.equals("STATE_DISCONNECTED")) {
					// The isHeld guard covers a lock that was never acquired and a DISCONNECTED
					// followed by TERMINATED; releasing an unheld Wi-Fi lock throws.
					if( wifiLock_.isHeld( ) )
						wifiLock_.release( );

					lineStatus_ = LineStatus.DISCONNECTED;

					// The capturer exists only once the native side has created it.
					if( CapturerVideo_Camera.getInstance() != null )
						CapturerVideo_Camera.getInstance().requestJavaStop( );					
				} else if (state.equals("STATE_TERMINATED")) {
					
					if( wifiLock_.isHeld( ) )
						wifiLock_.release( );
					
					// Only TERMINATED makes isFree() true again; DISCONNECTED leaves the line
					// occupied.
					lineStatus_ = LineStatus.FREE;
					ApplicationHandler.getApplicationHandler().getAudioHandler().syncAudio();
					
					// Reset Camera status.
					if( CapturerVideo_Camera.getInstance() != null )
						CapturerVideo_Camera.getInstance().useBackCamera(false);
		
					// Sends a command only; isPrivacyModeOn_ changes when the core answers with
					// cameraPrivacyModeNotification.
					if( isPrivacyModeOn() )
						setCameraPrivacyMode(false);
				}
				
				// Checked after the first chain, since the data states match none of its branches.
				if (state.equals("DATA_TX")) {
					hasDataChannelOut_ = true;
				} else if (state.equals("DATA_TX_END")) {
					hasDataChannelOut_ = false;
				}
			}
			
		} catch (JSONException e) {
			// A missing "details" or field stops the event here; fields already assigned keep
			// their new values.
			Log.e(TAG, "Error occurred when JSON event: [" + jsonEvent + "], error: " + e.getMessage());
		}
	}

	@Override
	public void onResponse(String type, String jsonResponse) {
	}

	/**
	 * Adds appID, seqN and broadcast=false to the caller's own JSONObject and returns seqN even if
	 * a JSONException prevented sending. Being synchronized keeps numbers in call order, and a
	 * call taking more than 1000 ms is logged as a warning.
	 */
	public synchronized int processCommand(JSONObject json) {
		
		long start = System.currentTimeMillis();
		
		int seqN = seqNum_++;
		
		try {
			json.put("appID", appID_);
			json.put("seqN", seqN);
			json.put("broadcast", false);
			String command = json.toString();
			core_.processCommand(command);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}

		long processTime = System.currentTimeMillis() - start;
		if (processTime > 1000L) {
			Log.w(TAG, "Native core required " + processTime + " ms to process command [" + json.toString() + "].");
		}
		
		return seqN;
	}
	
	public void sendDTMF(String dtmf) {
		
		try {
			JSONObject json = new JSONObject();
			json.put("command", "sendDTMF");
			JSONObject params = new JSONObject();
			params.put("lineNum", lineNum_);
			params.put("dtmf", dtmf);
			// DTMF mode is always sent as "auto".
			params.put("dtmfMode", "auto");
			json.put("params", params);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}

	public void sendFECC(FECCAction action, boolean active) {
		
		try {
			JSONObject json = new JSONObject();
			json.put("command", "sendFECC");
			JSONObject params = new JSONObject();
			params.put("lineNum", lineNum_);
			// The action is converted to its wire text through FECCAction.toString.
			params.put("action", FECCAction.toString(action));
			params.put("active", active);
			json.put("params", params);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
	
	public void setCallOnHold(boolean onHold) {

		try {
			JSONObject json = new JSONObject();
			json.put("command", "setCallOnHold");
			JSONObject params = new JSONObject();
			params.put("lineNum", lineNum_);
			params.put("onHold", onHold);
			json.put("params", params);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}

	public void setCameraPrivacyMode(boolean privacyMode) {

		try {
			JSONObject json = new JSONObject();
			json.put("command", "setCameraPrivacyMode");
			JSONObject params = new JSONObject();
			// Like setMicMuted, this carries no lineNum and goes to the core as a global setting.
			params.put("privacyMode", privacyMode);
			json.put("params", params);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}


	public void setInCallRequestedPrivacyModeOn(boolean inCallRequestedPrivacyModeOn) {
		inCallRequestedPrivacyModeOn_ = inCallRequestedPrivacyModeOn;
	}


	public void setMicMuted(boolean micMuted) {
		
		try {
			JSONObject json = new JSONObject();
			json.put("command", "setMicMuted");
			JSONObject params = new JSONObject();
			params.put("micMuted", micMuted);
			json.put("params", params);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
}
