/*
 * Keeps one map of UI strings, seeded with defaults and updated from the core's replies. The
 * constructor registers with the core and keeps the returned ID. A "coreTranslationsChanged"
 * application notification makes onEvent send a getCoreTranslations request, and onResponse merges
 * the returned "translations" into the current map, which getStringFromCoreTranslations reads. The
 * constructor itself sends no request.
 */
package com.mellera.softphone.core;

import android.util.Log;

import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds UI strings: built-in English defaults overlaid with what the core returns. It registers as
 * its own listener, with an appID and seqN separate from ApplicationHandler's.
 */
public class CoreTranslationsHandler implements MelleraCoreSDKListener {
	private static final String TAG = "MelleraSDK.CoreTranslationsHandler";
	
	/**
	 * onResponse replaces this reference with a merged copy rather than editing the object, so
	 * lookups see either the old map or the new one.
	 */
	private JSONObject jsonCoreTranslations_;
	
	private MelleraCoreSDK coreSDK_;
	private int appID_;
	/**
	 * Starts at 0 and goes up by one per request: the first getCoreTranslations call sends seqN 0,
	 * the next sends 1.
	 */
	private int seqNum_;
	
	public CoreTranslationsHandler(MelleraCoreSDK coreSDK) {
		// Defaults are set before any request, so lookups work before the core replies.
		jsonCoreTranslations_ = getDefaultCoreTranslations();
		coreSDK_ = coreSDK;
		// The returned ID is sent as appID in each getCoreTranslations request.
		appID_ = coreSDK_.registerListener(this);
	}
	
	/**
	 * Builds a new object on each call, so a caller may change the result without affecting other
	 * callers.
	 */
	public static JSONObject getDefaultCoreTranslations() {
		JSONObject result = new JSONObject();
		try {
			result.put("ANDROID_INCALL_BACKBUTTON_DIALOG_MESSAGE", "Drop call?");
			result.put("ANDROID_INCALL_BACKBUTTON_DIALOG_DROP", "Drop");
			result.put("ANDROID_INCALL_BACKBUTTON_DIALOG_RETURN", "Return to call");
			result.put("INCALL_MENU_DROP", "Drop");
			result.put("INCALL_MENU_MIC_ON", "Enable MIC");
			result.put("INCALL_MENU_MIC_OFF", "Disable MIC");
			result.put("INCALL_MENU_CAMERA_ON", "Cam On");
			result.put("INCALL_MENU_CAMERA_OFF", "Cam Off");
			result.put("INCALL_MENU_KEYPAD", "Keypad");
			result.put("INCALL_MENU_FECC", "FECC");
			result.put("INCALL_MENU_SWITCH_CAMERA", "Switch Camera");
			result.put("INCALL_MENU_PIP_ON", "Show PiP");
			result.put("INCALL_MENU_PIP_OFF", "Hide PiP");
			result.put("ANDROID_CAMERA_ERROR_NOT_AVAILABLE", "Camera is not available. Check if another application is using video camera.");
		} catch (JSONException e) {
			Log.e(TAG, "Error JSONException: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Returns a copy of left with right's entries added or replaced; neither input is changed.
	 * Example: left {A:"x",B:"y"}, right {B:"z"} gives {A:"x",B:"z"}. Returns null if either input
	 * is null. If an entry fails, the entries merged so far are returned.
	 */
	public static JSONObject mergeCoreTranslations(JSONObject left, JSONObject right) {
		// Stays null when either input is null.
		JSONObject result = null;
		if(left != null && right != null) {
			try {
				// Re-parsing left's text gives a separate object, so the puts below leave left
				// unchanged.
				result = new JSONObject(left.toString());
				Iterator<String> iter = right.keys();
				while(iter.hasNext()) {
					String key = iter.next();
					String value = right.getString(key);
					
					result.put(key, value);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error JSONException: " + e.getMessage());
			}
		}
		return result;
	}
	
	public void getCoreTranslations() {
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("command", "getCoreTranslations");
			JSONObject jsonParams = new JSONObject();
			jsonRequest.put("params", jsonParams);

			jsonRequest.put("appID", appID_);
			jsonRequest.put("seqN", seqNum_++);
			jsonRequest.put("broadcast", false);

			coreSDK_.processCommand(jsonRequest.toString());
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
	
	/**
	 * A missing key is logged and returns "" instead of throwing.
	 */
	public String getStringFromCoreTranslations(String key) {
		String result = "";
		try {
			result = jsonCoreTranslations_.getString(key);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
		return result;
	}

    @Override
    public void onEvent(String event, String json) {
        try {
            JSONObject jsonMain = new JSONObject(json);
            // "details" is read before the event name is checked, so any event without a details
            // object is logged as an error, even one this handler would otherwise ignore.
            JSONObject jsonDetails = jsonMain.getJSONObject("details");
            // The name is taken from the event argument, not from the JSON body.
            if(event.equals("applicationNotification")) {
                if(jsonDetails.getString("notification").equals("coreTranslationsChanged")) {
                    getCoreTranslations();
                }
            }
        } catch (JSONException ex){
            Log.e(TAG, "Error occurred when JSON event: ["+json+"], error: " + ex.getMessage());
        }
    }

    @Override
    public void onResponse(String command, String json) {
        try {
            JSONObject jsonMain = new JSONObject(json);
            // "result" is required before the command is checked, so a reply to another command
            // that lacks it is also logged as an error.
            JSONObject jsonResult = jsonMain.getJSONObject("result");
            if(command.equals("getCoreTranslations")) {
                // Merging into the current map keeps every entry the core omits. Example: the
                // current map has INCALL_MENU_DROP "Drop" and the reply has INCALL_MENU_DROP "Hang
                // up"; afterwards that key reads "Hang up" and all other keys are unchanged.
                JSONObject result =
                        CoreTranslationsHandler.mergeCoreTranslations(jsonCoreTranslations_, jsonResult.getJSONObject("translations"));

                if(result != null) {
                    jsonCoreTranslations_ = result;
                }
                else {
                    Log.e(TAG, "Failed to update core translations. Update translation: [" + jsonResult.getJSONObject("translations").toString() + "].");
                }
            }
        } catch (JSONException ex){
            Log.e(TAG, "Exception processing JSON response:" + ex.getMessage() + ".");
        }
    }
}
