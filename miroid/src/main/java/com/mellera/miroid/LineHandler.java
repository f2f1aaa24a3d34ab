package com.mellera.miroid;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mellera.miroid.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles call status of an active line.
 */
public class LineHandler implements CoreEventReceiver, CoreResponseReceiver {
    /**
     * The possible line statuses.
     */
    public static enum LineStatus {
        /** Line is free. */
        FREE,
        /** Line is free, the output has the dialtone. */
        DIALTONE,
        /** There is an incoming call. */
        INCOMING,
        /** Line is in outgoing mode, ringing signal received. */
        REMOTE_RINGING,
        /** Early media received. */
        EARLYMEDIA,
        /** Line is in call state. */
        CONNECTED,
        /** Line is disconnected and returning to the free state. */
        DISCONNECTED
    }

    private static final String TAG = "Miroid.LineHandler";

    private MiroidApplication app_;         // the application instance
    private int lineNum_;                   // the line number
    /**
     * Status starts as FREE, and only STATE_TERMINATED brings it back there.
     */
    private LineStatus lineStatus_ = LineStatus.FREE; // line status
    private boolean incoming_ = false;      // incoming or outgoing call
    private boolean hasAudioChannelIn_;     // audio channel from remote
    private boolean hasAudioChannelOut_;    // audio channel to remote
    private boolean hasVideoChannelIn_;     // video channel from remote
    private boolean hasVideoChannelOut_;    // video channel to remote
    private boolean hasVideoH239ChannelIn_; // video H.239 channel from remote
    private boolean hasVideoH239ChannelOut_;// video H.239 channel to remote
    private boolean hasDataChannelIn_;      // data channel from remote
    private boolean hasDataChannelOut_;     // data channel to remote
    private String lastCaller_ = "";        // info about the last caller
    private JSONObject remotePartyInfo_;    // info about the last caller
    private WifiManager wifiManager_;
    private WifiManager.WifiLock wifiLock_;
    private KeyguardManager keyguard_;
    private KeyguardManager.KeyguardLock keyguardLock_;

    /**
     * Constructor.
     *
     * @param app     the application instance
     * @param lineNum the line number
     */
    public LineHandler(MiroidApplication app, int lineNum) {
        // Both locks are created once per line and reused for every call. They are acquired on
        // STATE_INCOMING or STATE_DIALTONE and released on STATE_DISCONNECTED or STATE_TERMINATED.
        app_ = app;
        lineNum_ = lineNum;
        wifiManager_ = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiLock_ = wifiManager_.createWifiLock(TAG);
        keyguard_ = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock_ = keyguard_.newKeyguardLock(TAG);
    }

    /**
     * Indicates if the call is incoming.
     *
     * @return true if is incoming
     */
    public boolean isIncoming() {
        return incoming_;
    }

    /**
     * Returns the line status.
     *
     * @return the line status
     */
    public LineStatus getStatus() {
        return lineStatus_;
    }

    /**
     * Returns string with information about the last caller.
     *
     * @return the caller info
     */
    public String getLastCaller() {
        return lastCaller_;
    }

    /**
     * Event handler</p>
     * Miroid calls this method for all incoming events.
     *
     * @param event         the event ID
     * @param jsonDetails   the JSON event details
     * @param rawEvent      the raw JSON event
     */
    public void onEvent(String event, JSONObject jsonDetails, String rawEvent) {
        // line-related notification
        if (event.equals("callNotification")) {
            // A missing "type" (or "subtype" on disconnect) throws JSONException. It is only
            // logged, and the steps after it, including the notification-device stop below, are
            // skipped for that event.
            try {
                String strType = jsonDetails.getString("type");
                if (strType.equals("STATE_INCOMING")) {
                    // cleanCallInfo() clears incoming_, so incoming_ must be set after this call.
                    cleanCallInfo();
                    incoming_ = true;
                    lineStatus_ = LineStatus.INCOMING;
                    String caller = "";
                    if (jsonDetails.has("remotePartyInfo")) {
                        // remotePartyInfo_ is replaced only when the key is present; otherwise it
                        // keeps the object from an earlier call.
                        remotePartyInfo_ = jsonDetails.getJSONObject("remotePartyInfo");
                        if (remotePartyInfo_.has("id"))
                            caller += remotePartyInfo_.getString("id") + "\n";
                        if (remotePartyInfo_.has("alias"))
                            caller += "Alias: " + remotePartyInfo_.getString("alias") + "\n";
                        // The device line needs both keys and a non-empty productID, e.g.
                        // productID "X" and versionID "2" give "Device: X 2\n".
                        if (remotePartyInfo_.has("productID") && remotePartyInfo_.has("versionID")) {
                            String productID = remotePartyInfo_.getString("productID");
                            String versionID = remotePartyInfo_.getString("versionID");
                            if (productID.length() > 0)
                                caller += "Device: " + productID + " " + versionID + "\n";
                        }
                    }
                    // Every line added above ends in "\n"; with no usable info the caller text is
                    // "Unknown".
                    if (caller.length() == 0)
                        caller = "Unknown";
                    lastCaller_ = caller;

                    // The Wi-Fi lock is taken only when getConnectionInfo() returns non-null.
                    WifiInfo wifiInfo = wifiManager_.getConnectionInfo();
                    if (wifiInfo != null)
                        wifiLock_.acquire();
                    keyguardLock_.disableKeyguard();

                    // Starts ring, flash and vibrate; these are stopped at the end of onEvent once
                    // the status is no longer INCOMING.
                    app_.getNotificationDevicesHandler().start();
                }
                else if (strType.equals("STATE_DIALTONE")) {
                    // Outgoing path: same lock handling as an incoming call, but without ringing
                    // or caller info.
                    WifiInfo wifiInfo = wifiManager_.getConnectionInfo();
                    if (wifiInfo != null)
                        wifiLock_.acquire();
                    keyguardLock_.disableKeyguard();
                    cleanCallInfo();
                    incoming_ = false;
                    lineStatus_ = LineStatus.DIALTONE;
                }
                else if (strType.equals("STATE_REMOTE_RINGING")) {
                    lineStatus_ = LineStatus.REMOTE_RINGING;
                }
                else if (strType.equals("STATE_EARLYMEDIA")) {
                    lineStatus_ = LineStatus.EARLYMEDIA;
                }
                else if (strType.equals("STATE_CONNECTED")) {
                    // The guard keeps a repeated CONNECTED event from clearing the dial string or
                    // showing the composer again.
                    if (lineStatus_ != LineStatus.CONNECTED) {
                        lineStatus_ = LineStatus.CONNECTED;

                        MainActivity main = app_.getMainActivity();
                        if (main != null)
                            main.setDialString("");

                        // If VIDEO_RX came before connecting, the composer is already shown;
                        // otherwise it is shown here.
                        if (!hasVideoChannelIn_)
                            app_.showVideoComposer(true);
                    }
                }
                else if (strType.equals("STATE_DISCONNECTED")) {
                    // isHeld() is checked because the lock was not acquired if there was no Wi-Fi
                    // connection info.
                    if (wifiLock_.isHeld())
                        wifiLock_.release();
                    // The keyguard stays disabled here and is re-enabled only on STATE_TERMINATED.
                    lineStatus_ = LineStatus.DISCONNECTED;

                    app_.showVideoComposer(false);
                    // "subtype" is required for this state; without it JSONException is thrown
                    // after the status and lock are already updated.
                    String subtype = jsonDetails.getString("subtype");
                    if (subtype.equals("DISCONNECTED_BUSY"))
                        showCallResultDialog(R.string.msg_callfailed_busy);
                    else if (subtype.equals("DISCONNECTED_REJECT"))
                        showCallResultDialog(R.string.msg_callfailed_reject);
                    else if (subtype.equals("DISCONNECTED_UNREACHABLE"))
                        showCallResultDialog(R.string.msg_callfailed_unreachable);
                    else if (subtype.equals("DISCONNECTED_UNANSWERED"))
                        showCallResultDialog(R.string.msg_callfailed_unanswered);
                    else if (subtype.equals("DISCONNECTED_MEDIA_ENCRYPTION_REQUIRED_REMOTE"))
                        showCallResultDialog(R.string.msg_callfailed_media_encryption_required_remote);
                    else if (subtype.equals("DISCONNECTED_MEDIA_ENCRYPTION_REQUIRED_LOCAL"))
                        showCallResultDialog(R.string.msg_callfailed_media_encryption_required_local);
                    else if (subtype.equals("REDIRECTING"))
                        Log.i(TAG, "Redirecting...");
                    else
                        showCallResultDialog(R.string.msg_callfailed_generic);
                }
                else if (strType.equals("STATE_TERMINATED")) {
                    if (wifiLock_.isHeld())
                        wifiLock_.release();
                    keyguardLock_.reenableKeyguard();
                    lineStatus_ = LineStatus.FREE;

                    app_.showVideoComposer(false);
                    // "subtype" is optional here, unlike STATE_DISCONNECTED; a REDIRECTED
                    // termination places the follow-up call.
                    if (jsonDetails.has("subtype") && jsonDetails.getString("subtype").equals("REDIRECTED")) {
                        app_.makeCall(app_.getRedirectDestination(), app_.getRedirectCtx());
                        // Clearing the redirect data after dialing keeps a later termination from
                        // calling the same destination again.
                        app_.setRedirectDestination(null);
                        app_.setRedirectCtx(null);
                    }
                }
                else if (strType.equals("AUDIO_RX"))
                    hasAudioChannelIn_ = true;
                else if (strType.equals("AUDIO_TX"))
                    hasAudioChannelOut_ = true;
                else if (strType.equals("AUDIO_RX_END"))
                    hasAudioChannelIn_ = false;
                else if (strType.equals("AUDIO_TX_END"))
                    hasAudioChannelOut_ = false;
                else if (strType.equals("VIDEO_RX")) {
                    hasVideoChannelIn_ = true;

                    // Incoming video before CONNECTED shows the composer early; after CONNECTED it
                    // was already shown.
                    if (lineStatus_ != LineStatus.CONNECTED)
                        app_.showVideoComposer(true);
                }
                else if (strType.equals("VIDEO_TX"))
                    hasVideoChannelOut_ = true;
                else if (strType.equals("VIDEO_RX_END"))
                    hasVideoChannelIn_ = false;
                else if (strType.equals("VIDEO_TX_END"))
                    hasVideoChannelOut_ = false;
                else if (strType.equals("DATA_RX"))
                    hasDataChannelIn_ = true;
                else if (strType.equals("DATA_TX"))
                    hasDataChannelOut_ = true;
                else if (strType.equals("DATA_RX_END"))
                    hasDataChannelIn_ = false;
                else if (strType.equals("DATA_TX_END"))
                    hasDataChannelOut_ = false;

                // Runs after every callNotification type, channel events included, so any status
                // other than INCOMING stops the notification devices.
                if (lineStatus_ != LineStatus.INCOMING && app_.getNotificationDevicesHandler().isRunning())
                    app_.getNotificationDevicesHandler().stop();
            }
            catch (JSONException ex) {
                Log.e(TAG, "Error occurred when JSON event: " + event + ", error: " + ex.getMessage());
            }
            catch (Exception ex) {
                Log.e(TAG, "Error occurred when JSON event: " + event + ", error: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Response handler</p>
     * Miroid calls this method for all responses to requests.
     *
     * @param command       the command
     * @param seqNum        the sequence number
     * @param jsonResult    the JSON result
     * @param rawResponse   the raw JSON result
     */
    public void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
    }

    /**
     * Resets the media channel flags and call direction; the status and lastCaller_ are left
     * unchanged.
     */
    private void cleanCallInfo() {
        hasAudioChannelIn_ = false;
        hasAudioChannelOut_ = false;
        hasVideoChannelIn_ = false;
        hasVideoChannelOut_ = false;
        hasVideoH239ChannelIn_ = false;
        hasVideoH239ChannelOut_ = false;
        hasDataChannelIn_ = false;
        hasDataChannelOut_ = false;
        incoming_ = false;
    }

    /**
     * Indicates whether the data channel from remote group exists.
     *
     * @return if true exists the data channel from remote group
     */
    public boolean hasDataChannelIn() {
        return hasDataChannelIn_;
    }

    /**
     * Indicates whether the data channel to remote group exists.
     *
     * @return if true exists the data channel to remote group
     */
    public boolean hasDataChannelOut() {
        return hasDataChannelOut_;
    }

    /**
     * Shows the result of failed call.
     *
     * @param msgId the message resource ID
     */
    public void showCallResultDialog(int msgId) {
        // Without a main activity the call result is not shown anywhere.
        MainActivity mainActivity = app_.getMainActivity();
        if (mainActivity != null)
            mainActivity.showCallResultDialog(mainActivity.getString(msgId));
    }

    /**
     * Answers the call.
     */
    public void answerCall() {
        try {
            // Sends {"command":"answerCall","params":{"lineNum":n}} for this line.
            JSONObject json = new JSONObject();
            json.put("command", "answerCall");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            json.put("params", jsonParams);
            app_.processCommand(json);
        }
        catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    /**
     * Ends the call.
     */
    public void dropCall(boolean playReorder) {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "dropCall");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            // With playReorder the request carries reason "busy"; otherwise it has no "reason"
            // key.
            if (playReorder)
                jsonParams.put("reason", "busy");
            json.put("params", jsonParams);
            app_.processCommand(json);
        }
        catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    /**
     * Requests line info.
     */
    public void requestLineInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "getLineInfo");
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            json.put("params", jsonParams);
            app_.processCommand(json);
        }
        catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    /**
     * DISCONNECTED does not count as free; the line is free only after STATE_TERMINATED.
     */
    public boolean isFree() {
        return lineStatus_ == LineStatus.FREE;
    }
}
