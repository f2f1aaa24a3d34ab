package com.mellera.miroid;

import android.util.Log;

import com.mellera.miroid.ui.RegisterNotifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles connection state for an endpoint
 */
public class EndpointHandler implements CoreEventReceiver {
	/** Used to log application log messages */
	private static final String TAG = "Miroid.EndpointHandler";
	
	/**
	 * Reference to the Miroid application object
	 */
	private MiroidApplication app_;

	/**
	 * Type of the endpoint
	 */
	private String endpointType_;

	/**
	 * Register notifier
	 */
	private RegisterNotifier notifer_;
	
	/**
	 * Tells if the endpoint is initizialized
	 */
	private boolean init_ = false;

    /**
     * Endpoint status
     */
    public static enum EndpointStatus {
        NOT_REGISTERED,
        REGISTERING,
        REGISTERED,
        FINAL_REGISTRATION_FAILURE,
        UNREGISTERING,
        OK_NO_GK 
    };
    
    /**
     * Current endpoint status
     */
    private EndpointStatus status_;

	/**
	 * Construcrtor
	 */
	public EndpointHandler(MiroidApplication app, String endpointType) {
		app_ = app;
		endpointType_ = endpointType;
		notifer_ = new RegisterNotifier(app);
		// NOT_REGISTERED until the first matching event arrives.
		status_ = EndpointStatus.NOT_REGISTERED;
	}
	
	/**
	 * Tells if the endpoint is initialized
	 * @return true if the endpoint is initialized
	 */
	public boolean isInitialized() {
		return init_;
	}
	
	/**
	 * Stops this EndpointHandler
	 */
	public void stop() {
	    notifer_.clear();
	}
	
	/**
	 * Gets the endpoint registration status
	 * @return information about the endpoint registration status
	 */
	public EndpointStatus getRegisterStatus() {
		return status_;
	}
	
	@Override
	public void onEvent(String event, JSONObject jsonDetail, String rawEvent) {
		// Events are filtered by name and then by endpoint type; notifications for other endpoints
		// are ignored.
		if (!event.equals("endpointNotification")) {
			return;
		}
		String strEndpoint;
		try {
			strEndpoint = jsonDetail.getString("endpoint");
			if (strEndpoint.equals(endpointType_)) {
				String strType = jsonDetail.getString("type");
				if (strType.equals("STATUS_NOTREGISTERED")) {
					notifer_.notify(RegisterNotifier.RegisterStatus.NOT_REGISTERED);
					status_ = EndpointStatus.NOT_REGISTERED;
					// Quit if the subtype is "MCS_ADMIN" or "MCS_SEIZED"
					String strSubType = jsonDetail.optString("subtype", null);
					// The subtype is optional. Quitting happens after status_ is already
					// NOT_REGISTERED.
					if (strSubType != null) {
						// Quit from the application
						if (strSubType.equals("MCS_ADMIN")) {
							app_.quitAsap(app_
									.getString(R.string.msg_quitAsap_mcs_admin));
						} else if (strSubType.equals("MCS_SEIZED")) {
							app_.quitAsap(app_
									.getString(R.string.msg_quitAsap_mcs_seized));
						}
					}
				} else if (strType.equals("STATUS_REGISTERING")) {
					notifer_.notify(RegisterNotifier.RegisterStatus.REGISTERING);
					status_ = EndpointStatus.REGISTERING;
				} else if (strType.equals("STATUS_REGISTERED")) {
					// REGISTERED is notified only on a transition into it, so repeated
					// STATUS_REGISTERED events do not notify again. Every other state notifies
					// each time.
					if (status_!=EndpointStatus.REGISTERED) {
						notifer_.notify(RegisterNotifier.RegisterStatus.REGISTERED);
					}
					status_ = EndpointStatus.REGISTERED;
				} else if (strType.equals("STATUS_OK_NO_GK")) {
					notifer_.notify(RegisterNotifier.RegisterStatus.OK_NO_GK);
					status_ = EndpointStatus.OK_NO_GK;
				} else if (strType.equals("STATUS_UNREGISTERING")) {
					// Unregistering is shown to the notifier as NOT_REGISTERED, while status_
					// keeps UNREGISTERING.
					notifer_.notify(RegisterNotifier.RegisterStatus.NOT_REGISTERED);
					status_ = EndpointStatus.UNREGISTERING;
				} else if (strType.equals("FINAL_REGISTRATION_FAILURE")) {
					notifer_.notify(RegisterNotifier.RegisterStatus.ERROR);
					status_ = EndpointStatus.FINAL_REGISTRATION_FAILURE;
				} else if (strType.equals("INIT")) {
					// INIT and UNINIT change only init_ and leave status_ untouched. Unknown types
					// are ignored.
					init_ = true;
				} else if (strType.equals("UNINIT")) {
					init_ = false;
				}
			}		
		} catch (JSONException ex) {
			Log.e(TAG, "Exception processing event \"" + event + "\": " + ex.getMessage());
		} 		
	}
}
