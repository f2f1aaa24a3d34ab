/*
 * A process-wide singleton that builds the Bluetooth, audio, line, broadcast-receiver and
 * translation helpers once and registers itself as a listener on the core SDK. It talks to the
 * core only through JSON command strings passed to processCommand. Replies come back later in
 * onResponse, which caches the in-call layout string, the four PIP sides and the license info for
 * the getters. onEvent drives the requests: a coreSettingsNotification triggers getCoreSettings,
 * and a successful startup license load triggers a license query. initializeApplicationHandler
 * must run first; until then getApplicationHandler returns null and runOnMainThread drops its
 * tasks.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;
import com.mellera.softphone.sdk.MelleraSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationHandler implements MelleraCoreSDKListener {
	public static final String NO_DEVICE = "-";
	private static final String TAG = "MelleraSDK.ApplicationHandler";

	/**
	 * Set at most once, under the class lock, by initializeApplicationHandler; later calls keep
	 * the first instance and ignore their arguments.
	 */
	private static ApplicationHandler instance_;
	private Application androidApp_;
	private Handler mainThreadHandler_;
	private AudioHandler audioHandler_;
	private BluetoothHandler bluetoothHandler_;
	private LineHandler lineHandler_;
	private MiroidBroadcastReceiver receiver_;
	private CoreTranslationsHandler coreTranslationsHandler_;
	
    private String inCallLayoutConfiguration_;
    
    private String lastPIPPositionPreferenceLeft_;
    private String lastPIPPositionPreferenceRight_;
    private String lastPIPPositionPreferenceTop_;
    private String lastPIPPositionPreferenceBottom_;
    
    /**
     * Stays null until a getLicenseInfo response has arrived.
     */
    private JSONObject jsonLicenseInfo_;
	
	private MelleraCoreSDK core_;
	/**
	 * Listener id returned by registerListener, stamped on each request so the core can route
	 * replies back here.
	 */
	private int appID_;
	/**
	 * Post-incremented per request, so the first getCoreSettings or getLicenseInfo request carries
	 * seqN 0, the next 1, and so on across both kinds.
	 */
	private int seqNum_ = 0;
	
	/**
	 * Order matters: bluetoothHandler_ is built before audioHandler_, which receives it, and
	 * audioHandler_ before receiver_. Commands go to MelleraSDK.getMelleraCoreSDK(); the sdk
	 * argument only feeds the translation and line handlers.
	 */
	private ApplicationHandler(Application androidApp, MelleraCoreSDK sdk) {
		androidApp_ = androidApp;
		mainThreadHandler_ = new Handler(Looper.getMainLooper());
		coreTranslationsHandler_ = new CoreTranslationsHandler(sdk);
		bluetoothHandler_ = new BluetoothHandler(androidApp);
		audioHandler_ = new AudioHandler(androidApp, bluetoothHandler_);
		lineHandler_ = new LineHandler(androidApp, sdk, 0);
		receiver_ = new MiroidBroadcastReceiver(androidApp, audioHandler_);
		inCallLayoutConfiguration_ = "";
		lastPIPPositionPreferenceLeft_ = lastPIPPositionPreferenceRight_ = lastPIPPositionPreferenceTop_ = lastPIPPositionPreferenceBottom_ = "";
		core_ = MelleraSDK.getMelleraCoreSDK();
		appID_ = core_.registerListener(this);
		Log.d(TAG, "Application handler is initialized.");
	}
	
	public synchronized static ApplicationHandler getApplicationHandler() {
		return instance_;
	}
	
	public synchronized static void initializeApplicationHandler(Application androidApp, MelleraCoreSDK sdk) {
		if(instance_==null) instance_ = new ApplicationHandler(androidApp, sdk); 
	}
	
	public static boolean isMainThread() {
		// Compares thread ids with the main looper's thread rather than comparing loopers.
		return Thread.currentThread().getId()==Looper.getMainLooper().getThread().getId();
	}
	
	public static void runOnMainThread(Runnable task) {
		final ApplicationHandler app = getApplicationHandler();
		
		if(app!=null)
			app.getMainThreadHandler().post(task);
	}
	
	public Application getAndroidApplication() {
		return androidApp_;
	}
	
	public AudioHandler getAudioHandler() {
		return audioHandler_;
	}
	
	public BluetoothHandler getBluetoothHandler() {
		return bluetoothHandler_;
	}
	
	public String getCallLayoutConfiguration() {
	    return inCallLayoutConfiguration_; 
    }
	
	/**
	 * Returns nothing; the settings come back asynchronously through onResponse, which updates the
	 * cached layout and PIP fields.
	 */
	public void getCoreSettings() {
		try { 
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("command", "getCoreSettings");
			
			JSONObject jsonParams = new JSONObject();
			jsonRequest.put("params", jsonParams);
			
			jsonRequest.put("appID", appID_);
			jsonRequest.put("seqN", seqNum_++);
			jsonRequest.put("broadcast", false);
			
			core_.processCommand(jsonRequest.toString());
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
	
	public CoreTranslationsHandler getCoreTranslationsHandler() {
    	return coreTranslationsHandler_;
    }
	
	/**
	 * Returns "" if any side is empty (as all are until the core settings arrive), otherwise
	 * "left|right|top|bottom", e.g. "10|20|30|40".
	 */
	public String getLastPIPPositionPreference() {
        if("".equals(lastPIPPositionPreferenceLeft_) || "".equals(lastPIPPositionPreferenceRight_) || "".equals(lastPIPPositionPreferenceTop_) || "".equals(lastPIPPositionPreferenceBottom_))
            return "";
        return lastPIPPositionPreferenceLeft_+"|"+lastPIPPositionPreferenceRight_+
               "|"+lastPIPPositionPreferenceTop_+"|"+lastPIPPositionPreferenceBottom_;
    }
	
	public JSONObject getLicenseInfo() {
	    return jsonLicenseInfo_;
    }
	
	public LineHandler getLineHandler() {
		return lineHandler_;
	}
	
	public Handler getMainThreadHandler() {
		return mainThreadHandler_;
	}
	
	public MiroidBroadcastReceiver getMiroidBroadcastReceiver() {
		return receiver_;
	}
	
    public String getPreferenceName() {
        // For example, package "com.example.app" gives "com.example.app_preferences".
        return androidApp_.getPackageName() + "_preferences";
    }
	
	public boolean isSupportedCameraFlash() {
    	final boolean hasCamera = androidApp_.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    	// The model check is case-insensitive because the model string is upper-cased before the
    	// substring test.
    	return hasCamera && !Build.MODEL.toUpperCase().contains("MB860");
    }
	
    @Override
    public void onEvent(String event, String details) {
        try {
            JSONObject json = new JSONObject(details);
            if(json.has("event")) {
                String eventName = json.getString("event");
                JSONObject detailsO = json.getJSONObject("details");
                if(eventName.equals("coreSettingsNotification")) {
                    getCoreSettings();
                }
                else if(eventName.equals("startupLicenseNotification")) {
                    String notification = detailsO.getString("notification");
                    if(notification.equals("loadSuccessful")) {
                        try { 
                             JSONObject jsonRequest = new JSONObject();
                             jsonRequest.put("command", "getLicenseInfo");
                            
                             JSONObject jsonParams = new JSONObject();
                             jsonRequest.put("params", jsonParams);
                            
                             jsonRequest.put("appID", appID_);
                             jsonRequest.put("seqN", seqNum_++);
                            
                             core_.processCommand(jsonRequest.toString());
                        } catch (JSONException e) {
                             Log.e(TAG, "JSONException: " + e.getMessage());
                        }
                    }
                }
            }
            else {
                Log.e(TAG, "INTERNAL ERROR: Unexpected JSON message (not an event): " + details);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception processing JSON event:" + e.getMessage());
        }
    }
    
    @Override
    public void onResponse(String command, String details) {
        try {
            JSONObject json = new JSONObject(details);
            if(json.has("command")) {
                String commandName = json.getString("command");
                JSONObject result = json.getJSONObject("result");
                if(commandName.equals("getCoreSettings")) {
                    if(result.has("error")) {
                        String error = result.getString("error");
                        // On error the cached layout and PIP values keep their previous contents.
                        Log.w(TAG, "Failed getCoreSettings, returned error  \"" + error + "\".");
                    }
                    else {
                        JSONObject coreSettings = result.getJSONObject("coreSettings");
                        if(coreSettings != null) {
                            // The five keys are read in order, so a missing key throws after the
                            // earlier fields were already assigned, leaving the later ones
                            // unchanged.
                            inCallLayoutConfiguration_ = coreSettings.getString("inCallLayoutConfiguration");
                            lastPIPPositionPreferenceLeft_ = coreSettings.getString("pipPositionLeft");
                            lastPIPPositionPreferenceRight_ = coreSettings.getString("pipPositionRight");
                            lastPIPPositionPreferenceTop_ = coreSettings.getString("pipPositionTop");
                            lastPIPPositionPreferenceBottom_ = coreSettings.getString("pipPositionBottom");
                        }
                    }
                }
                else if(commandName.equals("getLicenseInfo")) {
                    // Stores the whole result object, so it may itself hold an error entry rather
                    // than license data.
                    jsonLicenseInfo_ = json.getJSONObject("result");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception processing JSON response:" + e.getMessage());
        }
    }
	
	public void saveCoreSettings(JSONObject coreSettingsOrNull) {
    	try {
    		JSONObject coreSettings;
    		if(coreSettingsOrNull==null) {
    			// A null argument still sends a setCoreSettings command, with an empty settings
    			// object.
    			coreSettings = new JSONObject();
    		}
    		else {
    			coreSettings = coreSettingsOrNull;
    		}
    		JSONObject jsonRequest = new JSONObject();
    		jsonRequest.put("command", "setCoreSettings");
    		JSONObject jsonParams = new JSONObject();
    		jsonParams.put("coreSettings", coreSettings);
    		jsonRequest.put("params", jsonParams);
    		
    		core_.processCommand(jsonRequest.toString());
    	} catch (JSONException e) {
    		Log.e(TAG, "JSONException: " + e.getMessage());
    	}
    }
	
	public void setLastPIPPositionPreference(String pipPosition) {
        // The pipe is escaped because split takes a regex. Trailing empty pieces are dropped, so
        // "10|20|30|" gives three parts and clears all sides.
        final String[] positions = pipPosition.split("\\|");
        // Fewer than four parts clears every side, which makes getLastPIPPositionPreference return
        // ""; any parts past the fourth are ignored.
        if(positions.length<4) {
            lastPIPPositionPreferenceLeft_ = lastPIPPositionPreferenceRight_ = lastPIPPositionPreferenceTop_ = 
            lastPIPPositionPreferenceBottom_ = "";
        }
        else {
            lastPIPPositionPreferenceLeft_= positions[0];
            lastPIPPositionPreferenceRight_= positions[1];
            lastPIPPositionPreferenceTop_ = positions[2];
            lastPIPPositionPreferenceBottom_ = positions[3];
        }
                
        // The local fields are updated before the save is sent, so the getter reflects the new
        // value without waiting for the core.
        JSONObject jsonSettings = new JSONObject();
        try {
            jsonSettings.put("pipPositionLeft", lastPIPPositionPreferenceLeft_);
            jsonSettings.put("pipPositionRight", lastPIPPositionPreferenceRight_);
            jsonSettings.put("pipPositionTop", lastPIPPositionPreferenceTop_);
            jsonSettings.put("pipPositionBottom", lastPIPPositionPreferenceBottom_);
        } catch (JSONException e) {
            // A put failure is only printed, and the save still goes out with whichever keys were
            // added.
            e.printStackTrace();
        }
        saveCoreSettings(jsonSettings);
    }
}
