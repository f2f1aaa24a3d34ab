/*
 * Serves as the process-wide Android Application that starts the native softphone core and passes
 * traffic between the core and the GUI. onCreate reads branding and default settings from assets,
 * builds the event handlers, takes a partial CPU wake lock and starts MiroidService. The service's
 * onMiroidServiceStarted callback then initializes the SDK, registers this object as listener and
 * starts the core. Outgoing commands go through processCommand, which stamps each JSON command
 * with the listener id and a sequence number. The core answers through onResponse and pushes
 * events through onEvent; both update cached state here, fan out to the handlers and registered
 * activities, then call syncGUI.
 */
package com.mellera.miroid;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.mellera.miroid.ui.ChatsActivity;
import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.EditContactActivity;
import com.mellera.miroid.ui.GuiStatusStore;
import com.mellera.miroid.ui.HistoryActivity;
import com.mellera.miroid.ui.LoginActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;
import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;
import com.mellera.softphone.sdk.MelleraSDK;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for single Miroid application.
 * There will exist only one instance of this class, which will persist for the
 * whole lifecycle of Android application.
 * MiroidService will be started as Android service (as part of OnCreate).
 */
public class MiroidApplication extends Application implements MelleraCoreSDKListener {

  /**
   * Not final: onCreate replaces it with the product name read from the whitelabel asset, so only
   * log lines written before that use this default.
   */
  private static String TAG = "Miroid.MiroidApplication";
  public static final String NO_DEVICE = "-";

  /**
   * Assigned in the constructor, so getInstance returns this object as soon as Android has
   * instantiated the Application, which happens before any activity or service of the process is
   * created.
   */
  private static MiroidApplication singleton_; // singleton pattern
  /**
   * Stamped as "appID" onto every command by processCommand.
   */
  private int appID_; // id returned by core when registering the listener
  /**
   * Post-incremented by processCommand, so the first command sent carries seqN 0; responses echo
   * it back as "seqN".
   */
  private int seqNum_; // sequential number which is passed to core (it's correlated with response) - increment it for every command
  /**
   * Static and checked for null in initMelleraSDK, so the native core is fetched, registered and
   * started at most once per process even if the service is started again.
   */
  private static MelleraCoreSDK core_; // SDK
  /**
   * Used as the launching context for activities when no MainActivity exists; set and cleared by
   * the service callbacks.
   */
  private MiroidService miroidService_; // first activity might not have been started and we need reference to it
  private MainActivity mainActivity_; // main activity, may not exist, if so, only service will run
  private ContactListActivity contactListActivity_;
  private LoginActivity loginActivity_;
  private HistoryActivity historyActivity_;
  private EditContactActivity editContactActivity_;
  private SettingsActivity settingsActivity_;
  private ChatsActivity chatsActivity_;
  /**
   * Created in onCreate, which runs on the main thread, so posted runnables execute on the main
   * looper.
   */
  private Handler mainThreadHandler_;

  // Status enum
  // @brief
  //    Contains information about which state/phase is the application execution.
  public enum Status {
    INITIALIZING_APP,        // initial status before initialization process is started
    WAITING_SERVICE_STARTUP, // initialization in progress, waiting for MiroidService to start
    INITIALIZING_CORE,       // initialization in progress
    CREDENTIALS_REQUIRED,    // authentcation failed -> request credentials to GUI; until then, nothing can be done
    AUTHENTICATING,          // authentication in progress
    INITIALIZATION_SUCCESSFUL,// init is performed (engines started and some configuration is done)
    UNSUPPORTED_ARCH_WARNING, // unsupported architecture (will show "error" dialog and keep app running
    SYSTEM_ERROR,            // system error reported by core (jsonLastSystemError_ will have more info)
    PROVISIONING_ERROR,      // provisioning error reported by core (jsonLastProvisioningError_ will have more info)
    LICENSE_ERROR,           // license error
    QUIT_ASAP,               // application decided to quit asap and a message should be displayed
    SDK_INIT_FAILED          // java part of SDK failed to initialize
  };
  /**
   * Written by onCreate, the service callbacks, the core event handlers, performAuthentication and
   * quitAsap; getStatus reads it without taking the lock.
   */
  private Status status_;

  public enum AuthenticationStatus {
    NOT_AUTHENTICATED,        // auth not performed yet - a failure in this state triggers auth with cached credentials
    INVALID_AUTHENTICATION,   // auth failed; popup for login will be shown
    AUTHENTICATED             // authenticated
  };
  /**
   * The value held before a failed authentication decides in handle_authenticationNotification
   * whether cached credentials are tried once or the login screen is shown.
   */
  private AuthenticationStatus authStatus_ = AuthenticationStatus.NOT_AUTHENTICATED;

  private LineHandler lineHandler_;
  private EndpointHandler sipEndpoint_;
  private ContactsHandler contactsHandler_;
  private HistoryHandler historyHandler_;
  private ChatsHandler chatsHandler_;
  /**
   * Start as empty objects so the optXxx readers below return their fallbacks before the core has
   * answered; each response replaces the whole object rather than merging into it.
   */
  private GuiStatusStore guiStatusStore_ = new GuiStatusStore();
  private JSONObject jsonAppInfo_ = new JSONObject();
  private JSONObject jsonLicenseInfo_ = new JSONObject();
  private JSONObject jsonCoreSettings_ = new JSONObject();

  /**
   * Hold the entire event object (with "event" and "details"), not only the details; the warning
   * stays set until clearLastSystemWarningJO.
   */
  private JSONObject jsonLastSystemError_, jsonLastSystemWarn_;
  private JSONObject jsonLastProvisioningError_;
  /**
   * Acquired in onCreate and released only immediately before System.exit in the quit paths, so
   * the CPU keeps running for the core while the screen is off.
   */
  private PowerManager.WakeLock cpuWakeLock_;

  /**
   * pandingMakeCall_ is a dial string queued until the endpoint reports STATUS_REGISTERED;
   * operatorNumber_ is filled from the getOperatorNumber response.
   */
  private String pandingMakeCall_, operatorNumber_;

  /**
   * The two Ok flags are computed by checkDeviceConfiguration; the two Showed flags change only
   * through their setters.
   */
  private boolean isWiFiPolicySettingsOk_ = false;
  private boolean isBackgroundDataSettingsOk_ = false;
  private boolean isBackgroundDataSettingsWarningShowed_ =false;
  private boolean isWiFiPolicySettingsWarningShowed_ = false;

  /**
   * Kept only if readWhitelabel fails with an exception other than a missing asset before
   * assigning the names.
   */
  private String companyName_ = "[UnknownCompany]";
  private String customerName_ = "[UnknownCustomer]";
  private String productName_ = "[UnknownProduct]";

  private String quitAsapMessage_;
  /**
   * Both are overwritten by each onRedirectRequest event and can also be replaced through the
   * setters.
   */
  private String redirectDestination_;
  private String redirectCtx_;
  private NotificationDevicesHandler notificationDevicesHandler_;

  /**
   * Android creates the Application once per process, so this assignment is what makes the static
   * getInstance usable from activities and the service.
   */
  public MiroidApplication() {
    MiroidApplication.singleton_ = this;
  }

  public static MiroidApplication getInstance() {
    return singleton_;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Order matters: branding is read before TAG is renamed and before the wake lock is created
    // with that TAG, and every handler exists before the service start can lead to core events.
    status_ = Status.INITIALIZING_APP;
    Log.i(TAG, "Initializing Java application...");

    mainThreadHandler_ = new Handler();

    readWhitelabel();
    TAG = productName_ + "_MiroidApplication";

    this.lineHandler_ = new LineHandler(this, 0);
    this.sipEndpoint_ = new EndpointHandler(this, "sip");
    this.contactsHandler_ = new ContactsHandler(this);
    this.historyHandler_ = new HistoryHandler(this);
    this.chatsHandler_ = new ChatsHandler(this);
    this.notificationDevicesHandler_ = new NotificationDevicesHandler(this);

    // A partial wake lock keeps the CPU awake without keeping the screen on.
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    cpuWakeLock_ = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    cpuWakeLock_.acquire();

    checkDeviceConfiguration();
    // Seeds ring and picture-in-picture preferences before any screen reads them.
    readDefaultsFromAsset();
    
    // startService only queues the start and returns, so status_ is still set to
    // WAITING_SERVICE_STARTUP below before the service callback can arrive.
    this.startService(new Intent(this, MiroidService.class)); // start service; service will call "onMiroidServiceStarted"

    this.status_ = Status.WAITING_SERVICE_STARTUP;
    Log.i(TAG, "Initialized Java application.");
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    Log.w(TAG, "LOW MEMORY.");
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    Log.i(TAG, "Terminating application...");
    // Only the SIP endpoint is stopped here; the wake lock and core are left as they are.
    this.sipEndpoint_.stop();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * This is called when service is started. Initializes the SDK if the CPU
   * is supported, otherwise reports the unsupported architecture.
   */
  public synchronized void onMiroidServiceStarted(MiroidService service) {
    // Kept so showMainActivity can start activities from the service context when no MainActivity
    // is registered.
    miroidService_ = service;
    
    // On an unsupported CPU the core is never created, so processCommand drops every later command
    // with an error log.
    if (MelleraSDK.isSupportedCPU())
    {
      initMelleraSDK();
    } else {
      status_ = Status.UNSUPPORTED_ARCH_WARNING;
      syncGUI();
    }
  }

  public synchronized void onMiroidServiceDestroyed() {
    miroidService_ = null;
  }

  /**
   * On SDK failure the status becomes SDK_INIT_FAILED and the core is left untouched; on a
   * repeated call with the core already present only initSDK runs again and the status is not
   * changed.
   */
  public void initMelleraSDK() {

    if (!MelleraSDK.initSDK(this)) {
      status_ = Status.SDK_INIT_FAILED;
      syncGUI();
      return;
    }
    
    // don't initialize native core twice
    if (core_ == null) {
      core_ = MelleraSDK.getMelleraCoreSDK();
          
      // set version of android application
      String versionCode = "00000";
      // If the package lookup fails, the literal "00000" is sent as the version code.
      try {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        versionCode = Integer.toString(pInfo.versionCode);
      } catch (PackageManager.NameNotFoundException e) {
      }
      // Sent straight to the core as a raw string, bypassing processCommand, so it carries no
      // appID or seqN and is sent before this listener is registered.
      core_.processCommand("V=" + versionCode);

      // register application with native .so to receive callbacks
      appID_ = core_.registerListener(this);

      // start the native core
      core_.start();

      // we must display something informative on the gui
      status_ = Status.INITIALIZING_CORE;
    }
  }

  /**
   * Three outcomes: no asset sets all three names to "Vendor"; an asset missing a key yields the
   * bracketed NotFound text for that key; any other exception logs and returns false, keeping
   * whatever values were set before it.
   */
  private boolean readWhitelabel() {
    try {
      InputStream is = getAssets().open("whitelabel");
      Properties p = new Properties();
      p.load(is);
      companyName_ = p.getProperty("companyName", "[CompanyNameNotFound]");
      customerName_ = p.getProperty("customerName", "[CustomerNameNotFound]");
      productName_ = p.getProperty("productName", "[ProductNameNotFound]");
      is.close();
    } catch (FileNotFoundException ex) {
      companyName_ = "Vendor";
      customerName_ = "Vendor";
      productName_ = "Vendor";
    } catch (Exception ex) {
      Log.e(TAG, "Exception while reading \"whitelabel\" file: \"" + ex.getMessage() + "\"");
      return false;
    }

    return true;
  }

  /**
   * Values come from cfg_default.ini when present; a missing file silently keeps the built-in
   * values (ringer on, flash off, vibrator off, "Bottom Right").
   */
  private void readDefaultsFromAsset() {
    String pipPosition = "Bottom Right";
    boolean ringer=true, vibrator=false, flasher=false;
    try {
      InputStream is = getAssets().open("cfg_default.ini");
      Properties p = new Properties();
      p.load(is);
      ringer = Boolean.parseBoolean(p.getProperty("notificationRinger", "true"));
      flasher = Boolean.parseBoolean(p.getProperty("notificationFlasher", "false"));
      vibrator = Boolean.parseBoolean(p.getProperty("notificationVibrator", "false"));
      pipPosition = p.getProperty("pipPosition", pipPosition);
      is.close();
    } catch (FileNotFoundException ex) {
    } catch (Exception ex) {
      Log.e(TAG, "Exception while reading \"cfg_default.ini\" file: \"" + ex.getMessage() + "\"");
    }

    SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    // Each key is written only when absent, so choices saved later through the enable and set
    // methods survive restarts, and a changed asset affects only first runs.
    if (!prefs.contains("internalMirialsdk_ringtone_audio"))
      editor.putBoolean("internalMirialsdk_ringtone_audio", ringer);
    if (!prefs.contains("internalMirialsdk_ringtone_flash"))
      editor.putBoolean("internalMirialsdk_ringtone_flash", flasher);
    if (!prefs.contains("internalMirialsdk_ringtone_vibrator"))
      editor.putBoolean("internalMirialsdk_ringtone_vibrator", vibrator);
    if (!prefs.contains("internalMirialsdk_pip_position"))
      editor.putString("internalMirialsdk_pip_position", pipPosition);
    // commit writes synchronously, so the defaults are on disk before the service is started.
    editor.commit();
  }

  public String getCompanyName() {
    return companyName_;
  }

  public String getCustomerName() {
    return customerName_;
  }

  public String getProductName() {
    return productName_;
  }

  /**
   * Consumed by onEvent: on the first STATUS_REGISTERED endpoint notification the call is placed
   * and the field is cleared.
   */
  public synchronized void setPendingMakeCall(String dialString) {
    pandingMakeCall_ = dialString;
  }

  /**
   * Updates GUI if mainactivity exists.
   */
  public synchronized void syncGUI() {
    // if gui not ready, don't push data to it; we can call syncGUI afterwards
    if (mainActivity_ != null && mainActivity_.isForeground()) {
      mainActivity_.syncGUI();
    }
  }

  public boolean isEnabledAutoAnswer() {
    // Read from the cached core settings; false until a getCoreSettings response supplies
    // "autoanswer".
    return this.jsonCoreSettings_.optBoolean("autoanswer", false);
  }

  /**
   * This method is used to show main activity when something changes with phone status (incoming call for example).
   * @param forceShow - currently not used
   */
  public synchronized void showMainActivity(boolean forceShow) {
    if (mainActivity_ == null) {
      // create main activity
      if (miroidService_ != null) {
        // Starting an activity from a service or application context requires
        // FLAG_ACTIVITY_NEW_TASK, hence the flag here and in the other non-activity launches.
        Intent intent = new Intent(miroidService_, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        miroidService_.startActivity(intent);          
      }
      else {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity (intent);          
      }
    }
    else if (!mainActivity_.isForeground()) {
      //move mainActivity_ to the foreground
      boolean reoder = isMainActivityCovered();
      if (reoder) {
        // Launched from the activity itself, so no new task flag is needed; REORDER_TO_FRONT
        // brings the existing instance above the covering screen.
        Intent intent = new Intent( mainActivity_, MainActivity.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mainActivity_.startActivity(intent);
      } else {
        if (miroidService_ != null) {
          Intent intent = new Intent(miroidService_, MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          miroidService_.startActivity(intent);          
        }
        else
        {
          Intent intent = new Intent(this, MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity (intent);          
        }
      }
    } else if (mainActivity_.isForeground()) {
      // refresh data displayed
      mainActivity_.syncGUI();
    }
  }

  /**
   * This method is used to show the chat messages of a contact in the main activity.
   * @param contactUri - uri of the contact whose messages are shown
   */
  public synchronized void showChatMessage(String contactUri) {
    Intent intent;
    if (mainActivity_ != null) {
      intent = new Intent( mainActivity_, MainActivity.class );        
    } else {
      intent = new Intent(this, MainActivity.class);
    }
    intent.setAction("com.mellera.miroid.ACTION_SHOW_CHAT_MESSAGES");
    intent.putExtra( "contactUri", contactUri );
    intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );      
    intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
    intent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
    if (mainActivity_ != null) {
      //move mainActivity_ to the foreground and show tab
      mainActivity_.startActivity(intent);          
    } else {
      // main activity is not created
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity (intent);          
    }
  }

  /**
   * Unlike most methods here this is not synchronized; a foreground LoginActivity makes the call a
   * no-op.
   */
  public void showLoginActivity(boolean forceShow) {
    // do not show the loginActivity if it's already visible
    if (loginActivity_ != null && loginActivity_.isForeground()) {
      Log.i(TAG, "LoginActivity is just in foreground, discarding showLoginActivity.");
      return;
    }
    Intent intent;
    if (mainActivity_ != null) {
      intent = new Intent(mainActivity_, LoginActivity.class);
    } else {
      intent = new Intent(this, LoginActivity.class);
    }
    
    // CLEAR_TOP and SINGLE_TOP reuse an existing LoginActivity; NO_HISTORY and
    // EXCLUDE_FROM_RECENTS keep it out of the back stack and recents list.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

    if (mainActivity_ != null) {
      // start LoginActivity from mainActivity_
      mainActivity_.startActivity(intent);
      Log.i(TAG, "Showing LoginActivity from MainActivity.");
    }
    else {
      // main activity is not created
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      Log.i(TAG, "Showing LoginActivity from MiroidApplication.");
    } 
  }

  public boolean isWiFiPolicySettingsOk() {
    return this.isWiFiPolicySettingsOk_;
  }

  public boolean isBackgroundDataSettingsOk() {
    return this.isBackgroundDataSettingsOk_;
  }

  public boolean isWiFiPolicySettingsWarningShowed() {
    return this.isWiFiPolicySettingsWarningShowed_;
  }  

  public void setIsWiFiPolicySettingsWarningShowed(boolean set)
  {
    this.isWiFiPolicySettingsWarningShowed_ = set;
  }

  public boolean isBackgroundDataSettingsWarningShowed() {
    return this.isBackgroundDataSettingsWarningShowed_;
  }  

  public void setIsBackgroundDataSettingsWarningShowed(boolean set)
  {
    this.isBackgroundDataSettingsWarningShowed_ = set;
  }

  /**
   * These getters return the stored object itself; a later response replaces the field, so a
   * caller holding an old reference does not see the new data.
   */
  public synchronized JSONObject getAppInfo() {
    return this.jsonAppInfo_;
  }

  public synchronized JSONObject getLicenseInfo() {
    return this.jsonLicenseInfo_;
  }

  public synchronized JSONObject getCoreSettings() {
    return this.jsonCoreSettings_;
  }

  /**
   * Private: only onResponse replaces these caches.
   */
  private synchronized void setAppInfo(JSONObject obj) {
    this.jsonAppInfo_ = obj;
  }

  private synchronized void setLicenseInfo(JSONObject obj) {
    this.jsonLicenseInfo_ = obj;
  }

  private synchronized void setCoreSettings(JSONObject obj) {
    this.jsonCoreSettings_ = obj;
  }

  public LineHandler getLineHandler() {
    return lineHandler_;
  }

  public HistoryHandler getHistoryHandler() {
    return historyHandler_;
  }

  public ContactsHandler getContactsHandler() {
    return contactsHandler_;
  }

  public EndpointHandler getEndpointHandler() {
    return sipEndpoint_;
  }

  public synchronized void setMainActivity(MainActivity ac) {
    mainActivity_ = ac;
  }
  
  public synchronized MainActivity getMainActivity() {
    return mainActivity_;
  }

  public synchronized void setContactListActivity(ContactListActivity ac) {
    this.contactListActivity_ = ac;
  }

  public synchronized ContactListActivity getContactListActivity() {
    return this.contactListActivity_;
  }

  public synchronized void setHistoryActivity(HistoryActivity ac) {
    this.historyActivity_ = ac;
  }

  public synchronized HistoryActivity getHistoryActivity() {
    return this.historyActivity_;
  }

  public synchronized EditContactActivity getEditContactActivity() {
    return this.editContactActivity_;
  }

  public synchronized void setEditContactActivity(EditContactActivity editContactActivity) {
    this.editContactActivity_ = editContactActivity;
  }

  public synchronized SettingsActivity getSettingsActivity() {
    return this.settingsActivity_;
  }

  public synchronized void setSettingsActivity(SettingsActivity settingsActivity) {
    this.settingsActivity_ = settingsActivity;
  }
  
  public String getMySipAlias() {
    // optString with a null fallback gives null when the core settings lack the key.
    return this.jsonCoreSettings_!=null ? this.jsonCoreSettings_.optString("sip_alias", null) : null;
  }
  
  public String getMyDisplayName() {
    return this.jsonCoreSettings_!=null ? this.jsonCoreSettings_.optString("sip_displayName", null) : null;
  }

  public GuiStatusStore getGuiStatusStore() {
    return this.guiStatusStore_;
  }

  public synchronized LoginActivity getLoginActivity() {
    return this.loginActivity_;
  }

  public synchronized void setLoginActivity(LoginActivity ac) {
    this.loginActivity_ = ac;
  }

  public synchronized ChatsActivity getChatsActivity() {
    return this.chatsActivity_;
  }

  public synchronized void setChatsActivity(ChatsActivity ac) {
    this.chatsActivity_ = ac;
  }

  public ChatsHandler getChatsHandler() {
    return chatsHandler_;
  }

  public Status getStatus() {
    return this.status_;
  }

  public AuthenticationStatus getAuthStatus() {
    return this.authStatus_;
  }

  /**
   * Defaults to alphanumeric dialing until the core settings say otherwise.
   */
  public boolean isDialstringDefaultAlphanumeric() {
    return jsonCoreSettings_.optBoolean("dialstringDefaultAlphanum", true);
  }

  public boolean getDefaultMicMutedOnCall() {
    return jsonCoreSettings_.optBoolean("micDefaultMutedOnCall", false);
  }

  public boolean isHardwareCodecH264DecoderEnabled() {
    // The decoder counts as enabled when the receive preference array contains the exact entry
    // "H264"; for example ["VP8","H264"] returns true, and a missing array returns false.
    JSONArray value = jsonCoreSettings_.optJSONArray("capClassesVideoRxPreference");
    try {
      for (int i = 0 ; value != null && i < value.length() ; i++)
         if (value.getString(i).equals("H264"))
           return true;
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException in isHardwareCodecH264DecoderEnabled:" + ex.getMessage());
    }

    return false;
  }

  public boolean isHardwareCodecH264EncoderEnabled() {
    // Same scan as the decoder check, over the transmit preference array.
    JSONArray value = jsonCoreSettings_.optJSONArray("capClassesVideoTxPreference");
    try {
      for (int i = 0 ; value != null && i < value.length() ; i++)
         if (value.getString(i).equals("H264"))
           return true;
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException in isHardwareCodecH264EncoderEnabled:" + ex.getMessage());
    }

    return false;
  }

  public String getOperatorNumber() {
    return operatorNumber_;
  }

  /**
   * Branding checks compare the whitelabel productName case-insensitively; isCSDVRSBuild is true
   * for any of the three names checked above it.
   */
  public boolean isZ4Branding() {
    return productName_.equalsIgnoreCase("Z4");
  }

  public boolean isSprintBranding() {
    return productName_.equalsIgnoreCase("SprintVideo4G");
  }

  public boolean isViewMeBranding() {
    return productName_.equalsIgnoreCase("ViewMe");
  }

  public boolean isCSDVRSBuild() {
    return isViewMeBranding() || isZ4Branding() || isSprintBranding();
  }

  public boolean isOperatorNumberEmpty() {
    // True for null (never received) and for "" (the fallback onResponse stores when "returnValue"
    // is missing).
    return operatorNumber_ == null || operatorNumber_.length() <= 0;
  }

  public void dialOperator() {
    // A no-op until getOperatorNumber has returned a non-empty number.
    if (operatorNumber_ != null && operatorNumber_.length() > 0)
      makeCall(operatorNumber_, null);
  }

    /**
     * Matched against the "value" of a guiPositionChanged notification by exact constant name.
     */
    public static enum GuiPosition
    {
        FRONT,
        BACK,
        MINIMIZE,
        TRAY
    };

  /**
   * Only records the message and status and brings MainActivity forward; nothing is stopped here,
   * and the message is read back through getQuitAsapMessage.
   */
  public void quitAsap(String message) {
    quitAsapMessage_ = message;
    status_ = Status.QUIT_ASAP;
    showMainActivity(false);
  }

  public String getQuitAsapMessage() {
    return quitAsapMessage_;
  }

  // Handler for events from native core
  @Override
  public void onEvent(String event, String strJsonEvent) {
    // Every event is logged in full at debug level before parsing.
    Log.d(TAG,"onEvent(" + strJsonEvent + ")");
    try {
      JSONObject jsonEvent = new JSONObject(strJsonEvent);

      // if event is not with 'event' it is wrong and should not be processed
      if (!jsonEvent.has("event")) {
        Log.e(TAG, "INTERNAL ERROR: Unexpected JSON message (not an event): " + strJsonEvent);
        return;
      }

      String strEvent = jsonEvent.getString("event");
      // getJSONObject throws when "details" is missing, which lands in the catch below: the event
      // then reaches no handler, but syncGUI still runs.
      JSONObject jsonDetails = jsonEvent.getJSONObject("details");
      // A failed license load quits the app; a successful one asks for app info and license info
      // and sends the translated strings the core shows.
      if (strEvent.equals("startupLicenseNotification")) {
        String notification = jsonDetails.getString("notification");
        if (!notification.equals("loadSuccessful")) {
          Log.e(TAG, "License error: " + notification);
          quit();
        } else {
          requestAppInfo();
          requestLicenseInfo();
          updateCoreTranslations();
        }
      } else if (strEvent.equals("softwareUpdateNotification")) {
        handle_softwareUpdateNotification(jsonDetails);
      } else if (strEvent.equals("applicationNotification")) {
        handle_applicationNotification(jsonDetails);
      } else if (strEvent.equals("authenticationNotification")) {
        handle_authenticationNotification(strEvent, jsonDetails); 
      } else if (strEvent.equals("systemWarning")) {
        // Only stored; the status does not change and the GUI reads it through
        // getLastSystemWarningJO.
        jsonLastSystemWarn_ = jsonEvent;
      } else if (strEvent.equals("systemError")) {
        // Errors change the status and force MainActivity forward so the error can be shown from
        // the stored event.
        status_ = Status.SYSTEM_ERROR;
        jsonLastSystemError_ = jsonEvent;
        showMainActivity(false);
      } else if (strEvent.equals("provisioningError")) {
        status_ = Status.PROVISIONING_ERROR;
        jsonLastProvisioningError_ = jsonEvent;
        showMainActivity(false);
      } else if (strEvent.equals("callNotification")) {
        String strType = jsonDetails.getString("type");
        // Only incoming and dial-tone call states bring the main screen forward; other call states
        // are left to the handlers.
        if (strType.equals("STATE_INCOMING") || strType.equals("STATE_DIALTONE")) {
          showMainActivity(false);
        }
      } else if ( strEvent.equals("onRedirectRequest") )
      {
        // stored so the user can be told that the call was redirected
        this.redirectDestination_ = jsonDetails.getString("destination");
        this.redirectCtx_ = jsonDetails.getString("ctx");
      }
      
      // A separate check, not part of the chain above, so the event also continues to the handlers
      // below; the queued call is placed once and then cleared.
      if (strEvent.equals("endpointNotification")) {
        String strType = jsonDetails.getString("type");
        if (strType.equals("STATUS_REGISTERED") && pandingMakeCall_ != null) {
          makeCall(pandingMakeCall_, null);
          pandingMakeCall_ = null;
        }
      }
         
      // distribute events to modules who will analyse it and store data
      this.lineHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
      this.sipEndpoint_.onEvent(strEvent, jsonDetails, strJsonEvent);
      this.contactsHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
      this.historyHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
      this.chatsHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
      this.notificationDevicesHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);

      // pass event to main activity if exists
      MainActivity mainActivity = this.getMainActivity();
      if (mainActivity != null)
        mainActivity.onEvent(strEvent, jsonDetails, strJsonEvent);

    } catch (JSONException ex) {
      Log.e(TAG, "Exception processing JSON event:" + ex.getMessage());
    }

    // Runs even when the JSON could not be parsed.
    syncGUI();
  }
  
  // Handler for responses from native core for commands sent via SDK
  @Override
  public void onResponse(String strResponse, String strJsonResponse) {
    // Every response is logged in full at debug level.
    Log.d(TAG,"onRespense(" + strJsonResponse + ")");

    try {
      JSONObject jsonEvent = new JSONObject(strJsonResponse);
      if (jsonEvent.has("command")) { // it is a valid response message
        String strCommand = jsonEvent.getString("command");
        // A response lacking "seqN" or "result" throws here, so it skips all the distribution
        // below.
        int seqNum = jsonEvent.getInt("seqN");
        JSONObject jsonResult = jsonEvent.getJSONObject("result");
        if (strCommand.equals("quit")) {
          // remove all notifications
          NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
          nm.cancelAll();
          closeAllActivities();
          
          // stop service if running
          if (miroidService_!=null)
            miroidService_.stopSelf();

          // force quit in 2 sec
          mainThreadHandler_.postDelayed(new Runnable() {
            @Override
            public void run() {
              cpuWakeLock_.release();
              System.exit(0);
            }
          }, 2000);
        } else if (strCommand.equals("makeCall")) {
        } else if (strCommand.equals("getAppInfo")) {
          this.setAppInfo(jsonEvent.getJSONObject("result"));
        } else if (strCommand.equals("getLicenseInfo")) {
          this.setLicenseInfo(jsonEvent.getJSONObject("result"));
        } else if (strCommand.equals("setCoreSettings")) {
          // A setCoreSettings response triggers a fresh getCoreSettings, so the cache reflects
          // what the core accepted rather than what was sent.
          requestCoreSettings();
        } else if (strCommand.equals("getCoreSettings")) {
          // On an error result the previous cached settings stay in place.
          if (jsonResult.has("error")) {
            Log.w(TAG, "Failed getCoreSettings, returned error  \"" + jsonResult.getString("error") + "\".");
          } else {
            if (jsonResult.has("coreSettings")) {
              this.setCoreSettings(jsonResult.getJSONObject("coreSettings"));
            }
          }
        } else if (strCommand.equals("getOperatorNumber")) {
          // A missing "returnValue" stores "", which isOperatorNumberEmpty treats as no number.
          operatorNumber_ = jsonResult.optString("returnValue", "");
        }
        
        // notify activities - contacts
        if (contactListActivity_!=null)
          contactListActivity_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
        if (historyActivity_!=null)
          historyActivity_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
                
        // notify modules
        this.contactsHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
        this.historyHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
        this.lineHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
        this.chatsHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
        this.notificationDevicesHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);

        // notify main activity if exists
        MainActivity mainActivity = this.getMainActivity();
        if (mainActivity != null)
          mainActivity.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
      }
    } catch (JSONException ex) {
      Log.e(TAG, "Exception processing JSON response:" + ex.getMessage());
    }
    
    syncGUI();
  }
  
  
  /*
   * Asks the core to quit, closes the GUI and forces the process
   * to exit after 3 seconds.
   */
  public void quit() {
    
    try {
      JSONObject json = new JSONObject();
      json.put("command","quit");
      JSONObject jsonParams = new JSONObject();
      json.put("params", jsonParams);
      processCommand(json);
      
    
      // close notification
      NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancelAll(); 
      closeAllActivities();

      // stop service if running
      if (miroidService_!=null)
        miroidService_.stopSelf();
      
      // wait for 3 seconds, then exit via System.exit(0)
      Thread    th = new Thread(
          new Runnable() {
            public void run() {
              try {
                Thread.sleep( 3000 );
                Log.e(TAG, "Forcing quit.");
                cpuWakeLock_.release();
                System.exit(0);  /* Everything hasn't terminated in time - just exit */
              } catch ( InterruptedException ex ) {
              }
            }
          });
      
      // run the thread
      th.start();
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }

  /**
   * Finishes each registered activity among main, login, contact list, history, edit contact and
   * settings; the stored references are left as they are.
   */
  public void closeAllActivities() {
    if (mainActivity_!=null)
      mainActivity_.finish();

    if (loginActivity_ !=null)
      loginActivity_.finish();

    if (contactListActivity_!=null)
      contactListActivity_.finish();

    if (historyActivity_!=null)
      historyActivity_.finish();

    if (editContactActivity_!=null)
      editContactActivity_.finish();

    if (settingsActivity_!=null)
      settingsActivity_.finish();
  }

  /**
   * Makes the call.
   * @param dialString string used to dial
   * @param ctx optional context passed to the core, may be null
   */
  public void makeCall(String dialString, String ctx) {
    
    if (dialString!=null)
    try {
      JSONObject json = new JSONObject();
      json.put("command","makeCall");
      JSONObject jsonParams = new JSONObject();
      jsonParams.put("lineNum", 0);
      jsonParams.put("dialString", dialString);
      if (ctx!=null)
        jsonParams.put("ctx", ctx);
      json.put("params", jsonParams); 
      processCommand(json);
      
      // update user interface
      if (mainActivity_ != null && ctx==null)
        mainActivity_.setDialString(dialString);
      
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }

  
  /**
   * Logins with username and password.
   * @param username user name used for login
   * @param password user password
   * @param server server used by clearsea clients
   */
  public void performAuthentication(String username, String password, String server) {

    // Set before sending; the outcome arrives later as an authenticationNotification event.
    this.status_ = Status.AUTHENTICATING;
    Log.i(TAG, "Authenticating user \"" + username + "\"...");
    try {
      JSONObject json = new JSONObject();
      json.put("command", "performAuthentication");
      JSONObject jsonParams = new JSONObject();
      jsonParams.put("username", username);
      jsonParams.put("password", password);
      jsonParams.put("realm", "vendor.example"); // TODO: request realm from user?
      // With isClearSeaClient true the server argument and one auth type are sent; otherwise the
      // other type is sent and the server argument is ignored.
      if(isClearSeaClient()) { // clearsea client
        jsonParams.put("server", server);
        jsonParams.put("authType", "clearsea");
      } else { // mcs client
        jsonParams.put("authType", "mcs");
      }
      json.put("params", jsonParams);
      processCommand(json);
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }

  }
  
  /**
   * To be called to retrieve information about application
   */
  public void requestAppInfo() {
    try {
      JSONObject json = new JSONObject();
      json.put("command", "getAppInfo");
      JSONObject jsonParams = new JSONObject();
      json.put("params", jsonParams);
      processCommand(json);

    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }

  }

  /**
   * To be called to retrieve information about license
   */
  public void requestLicenseInfo() {
    try {
      JSONObject json = new JSONObject();
      json.put("command", "getLicenseInfo");
      JSONObject jsonParams = new JSONObject();
      json.put("params", jsonParams);
      processCommand(json);
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }
  
  /**
   * To be called to show or hide video composer
   */
  public void showVideoComposer( boolean shown ) {
    try {
      JSONObject json = new JSONObject();
      json.put("command", "showVideoComposer");
      JSONObject jsonParams = new JSONObject();
      jsonParams.put("shown", shown);
      json.put("params", jsonParams);
      processCommand(json);
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }
  
  /**
   * To be called to retrieve operator number
   */
  public void requestOperatorNumber() {
    try {
      JSONObject json = new JSONObject();
      json.put("command", "getOperatorNumber");
      JSONObject jsonParams = new JSONObject();
      json.put("params", jsonParams);
      processCommand(json);
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }
  /**
   * To be called to refresh application settings from core.
   */
  public void requestCoreSettings() {
    try {
      JSONObject json = new JSONObject();
      json.put("command", "getCoreSettings");
      JSONObject jsonParams = new JSONObject();
      json.put("params", jsonParams);
      processCommand(json);
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }
  
  public void saveCoreSettings(JSONObject newSettings) {
    try {
      // A null argument is sent as an empty settings object.
      if (newSettings==null)
        newSettings = new JSONObject();
      
      JSONObject json = new JSONObject();
      json.put("command", "setCoreSettings");
      JSONObject jsonParams = new JSONObject();
      jsonParams.put("coreSettings", newSettings);
      json.put("params", jsonParams);
      
      processCommand(json);
      
      // settings are requested again when the setCoreSettings response arrives
      
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }    
  }

  /**
   * Handles a software update notification: a mandatory update is reported
   * to the login activity, otherwise the update is skipped.
   * @param jsonDetails
   *        Object with all information about the new version. 
   */
  private void handle_softwareUpdateNotification(JSONObject jsonDetails) {
    try {
      boolean forced = jsonDetails.optBoolean("forced", false);
      if (forced) {
        if (loginActivity_ != null) {
          String minVersion = jsonDetails.getString("minRequiredVersion");
          String latestVersion = jsonDetails.getString("latestVersion");
          // An empty minRequiredVersion falls back to latestVersion, so the message always names
          // one version string.
          String version = minVersion.length() == 0 ? latestVersion : minVersion;
          loginActivity_.onLoginFailed(String.format(this.getString(R.string.login_text_mandatory_update), version));
        }
      } else {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("command", "skipUpdate");
        JSONObject jsonParams = new JSONObject();
        jsonObj.put("params", jsonParams);
        processCommand(jsonObj);
      }
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }
  
/**
 * Handles three notifications: initCompleted marks startup done and fetches settings,
 * requestUserSettings answers with presence and chat support, and guiPositionChanged may bring
 * MainActivity forward; other notifications are ignored.
 */
private void handle_applicationNotification(JSONObject jsonDetails) {
    try {
      String notification = jsonDetails.getString("notification");
            
      // core initialization is finished
      if (notification.equals("initCompleted")) {
        this.status_ = Status.INITIALIZATION_SUCCESSFUL;
        requestCoreSettings();
      } else if (notification.equals("requestUserSettings")) {
        // tell core whether presence and chat are supported
        try {
          JSONObject json = new JSONObject();
          json.put("command", "setUserSettings");
          JSONObject jsonUserSettings = new JSONObject();
          // Both flags follow isClearSeaClient, so they are either both true or both false.
          jsonUserSettings.put("enablePresence", isPresenceSupported());
          jsonUserSettings.put("enableInstantMsg", isChatSupported());
          JSONObject jsonParams = new JSONObject();
          jsonParams.put("userSettings", jsonUserSettings);
          json.put("params", jsonParams);
          processCommand(json);  
        }
        catch(JSONException ex) {
          Log.e(TAG, "JSONException: " + ex.getMessage());
        }          
      }
      else if(notification.equals("guiPositionChanged")) {
    	  String value = jsonDetails.getString("value");
    	  GuiPosition pos = null;
    	  // valueOf throws IllegalArgumentException for any name not in GuiPosition; that is
    	  // caught and leaves pos null so the unsupported value is logged.
    	  try {
    	    pos = GuiPosition.valueOf(value);
    	  } catch (IllegalArgumentException ex) {
    	  }
    	  if (pos!=null) {
    	    // FRONT shows MainActivity, BACK is accepted with no action, and MINIMIZE or TRAY are
    	    // only logged.
    	    if(pos == GuiPosition.FRONT)
    	  	  this.showMainActivity(true);
    	    else if (pos == GuiPosition.BACK) {}
    	    else 
    	      Log.i(TAG, "Gui Position [" + value + "] not handled.");
    	  }
    	  else {
    	    Log.e(TAG, "Gui Position [" + value + "] not supported.");
    	  }
      }
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }
  
  /**
   * On success marks the user authenticated and resumes startup; on failure either retries once
   * with stored credentials or asks for credentials through the login screen.
   */
  private void handle_authenticationNotification(String event, JSONObject jsonDetails) {
    if (jsonDetails != null) {
      try {
        String notification = jsonDetails.getString("notification");
        if (notification.equals("authenticationSuccessful")) {
          this.authStatus_ = AuthenticationStatus.AUTHENTICATED;
          // Leaving CREDENTIALS_REQUIRED returns the status to INITIALIZING_CORE; any other
          // current status is kept.
          if (this.status_ == Status.CREDENTIALS_REQUIRED) {
            this.status_ = Status.INITIALIZING_CORE;
          }
          if (loginActivity_ != null) {
            loginActivity_.onLoginSuccessful();
          }
          // The operator number is requested only when the license type is "MCS", compared
          // case-insensitively.
          if (jsonLicenseInfo_.optString("type", "").equalsIgnoreCase("MCS")) {
            requestOperatorNumber();
          }
        } else { // login failed
          // Captured before authStatus_ is overwritten below; useCache is true only for the very
          // first failure.
          boolean useCache      = (this.authStatus_ == AuthenticationStatus.NOT_AUTHENTICATED);
          boolean loginFailed   = (this.authStatus_ == AuthenticationStatus.INVALID_AUTHENTICATION);

          
          // authentication has failed, so now you need to authenticate in some way
          // on the first failure we can use credentials if they exist in cache,
          // otherwise we pop the login page
          this.authStatus_ = AuthenticationStatus.INVALID_AUTHENTICATION;
          
          //get username/password from preferences, if exists, then try to 
          SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
          boolean autologin = prefs.getBoolean(this.getString(R.string.key_login_autologin), false);
          String username = prefs.getString(this.getString(R.string.key_login_username), "");
          String password = prefs.getString(this.getString(R.string.key_login_password), "");
          String server = prefs.getString(this.getString(R.string.key_login_server), "");
          // Example: first failure, autologin on and a stored username, so performAuthentication
          // runs with the stored values; if that also fails, useCache is false, the status becomes
          // CREDENTIALS_REQUIRED and the user is asked.
          if (!useCache || !autologin || username.length() == 0) {
            // either user has disabled autologin or not cached data is available
            this.status_ = Status.CREDENTIALS_REQUIRED;
            // When this failure follows an earlier one and a login screen exists, it shows a
            // message chosen by the notification; otherwise the login screen is opened.
            if ( !loginFailed || loginActivity_ == null ) {
              showLoginActivity(false);        
            }
            else {
              if ( notification.equals("serverConnectionFailure") ){
                loginActivity_.onLoginFailed(this.getString( R.string.login_text_error_invalid_server_connection ));
              }
              else if ( notification.equals("invalidServerVersion") ){
                loginActivity_.onLoginFailed(this.getString( R.string.login_text_error_invalid_server_version ));
              }
              else if ( notification.equals("invalidServerPlatform") ){
                loginActivity_.onLoginFailed(this.getString( R.string.login_text_error_invalid_server_platform ));
              }
              else {
                loginActivity_.onLoginFailed(this.getString( R.string.login_text_error_username ));
              }
            }
          } else {
            // Uses the stored server even when it is "".
            performAuthentication(username, password, server);
          } 
        }
      } catch (JSONException ex) {
        Log.e(TAG, "JSONException: " + ex.getMessage());
      }
    }
  }
  
  public JSONObject getLastSystemErrorJO() {
    return jsonLastSystemError_;
  }
  
  public JSONObject getLastSystemWarningJO() {
    return jsonLastSystemWarn_;
  }
  
  public void clearLastSystemWarningJO() {
    jsonLastSystemWarn_ = null;  
  }
  
  public JSONObject getLastProvisioningErrorJO() {
    return jsonLastProvisioningError_;
  }

  public boolean isClearSeaClient() {
    return productName_.equalsIgnoreCase("clearsea");
  }

  public boolean isMelleraItalyBased() {
    return productName_.equalsIgnoreCase("mirialitalybased");    
  }

  /**
   * Presence and chat are supported exactly when isClearSeaClient is true; the enabled checks also
   * require the matching core setting to be true.
   */
  public boolean isPresenceSupported() {
    return isClearSeaClient();
  }

  public synchronized boolean isPresenceEnabled() {
    return isPresenceSupported() && this.jsonCoreSettings_.optBoolean("enablePresence", false);
  }
  
  public boolean isChatSupported() {
    return isClearSeaClient();
  }

  public boolean isChatEnabled() {
    return isChatSupported() && this.jsonCoreSettings_.optBoolean("enableInstantMsg", false);
  }
  
  @SuppressWarnings("deprecation")
  public void checkDeviceConfiguration() {

    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // Reads the system-wide background data setting through the deprecated API, hence the
    // suppressed warning.
    this.isBackgroundDataSettingsOk_ = cm.getBackgroundDataSetting();

    this.isWiFiPolicySettingsOk_ = false;
    
    // If the setting cannot be read, wifiPolicy stays 0 and the check below compares that value
    // instead.
    int wifiPolicy = 0;
    try {
      wifiPolicy = Settings.System.getInt(this.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
    } catch (Settings.SettingNotFoundException e) {
      Log.e(TAG, "Failed to retreive Wifi sleep policy configuration.");
    }  
    
    // Counts as correct only when the Wi-Fi sleep policy is exactly WIFI_SLEEP_POLICY_NEVER.
    this.isWiFiPolicySettingsOk_ = (wifiPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER);
  }
  
  // method for sending command to the core; increase seqNum and run!
  // it is encouraged to use this one; or use 'requestXXX'
  // if you want just to request some data...
  public synchronized int processCommand(JSONObject jsonObject) {
    if (core_ == null)
    {
      Log.e(TAG, "Tried to process a command without core, ignore command ["+jsonObject.toString()+"].");
      return -1;
    }
    long startMs = System.currentTimeMillis();
    int sn = seqNum_++;
    try {

      // Adds appID and seqN to the caller's object, so the same object carries them afterwards.
      jsonObject.put("appID", appID_);    
      jsonObject.put("seqN", sn);
      core_.processCommand(jsonObject.toString());
    } catch (Exception ex) {
      Log.e(TAG, "Exception: " + ex.getMessage());
    }
    long delta = System.currentTimeMillis() - startMs;

    // A send that blocks for more than 1000 ms is logged as a warning with the full command.
    if (delta > 1000)
      Log.w(TAG, "Native core required " + delta + " ms to process command ["+jsonObject.toString()+"].");
    
    return sn;
  }

  public void runOnMainThread(Runnable runnable) {
    // mainThreadHandler_ is bound to the main looper, so the runnable runs on the UI thread even
    // when posted from a core callback.
    mainThreadHandler_.post(runnable);
  }

  public void runOnMainThreadDelayed(Runnable runnable, int delayMillis) {
    mainThreadHandler_.postDelayed(runnable, delayMillis);
    
  }

  /**
   * True when edit contact, settings or login is in the foreground, the screens for which
   * showMainActivity reorders MainActivity to the front.
   */
  private boolean isMainActivityCovered() {
    boolean reoder = false;
    EditContactActivity editActivity = getEditContactActivity();
    if ( editActivity != null && editActivity.isForeground() )
    {
      reoder = true;
    }
    SettingsActivity settingsActivity = getSettingsActivity();
    if( settingsActivity != null && settingsActivity.isForeground() ) {
      reoder = true;
    }
    
    LoginActivity loginActivity = getLoginActivity();
    if ( loginActivity != null && loginActivity.isForeground() )
    {
      reoder = true;
    }
    
    return reoder;
  }

  /**
   * Sends localized strings under the identifiers the core expects; called once the license loads
   * successfully, so the in-call texts follow the device language.
   */
  private void updateCoreTranslations() {
    try {
      JSONObject json = new JSONObject();
      json.put("command","setCoreTranslations");
      JSONObject translations = new JSONObject();
      //ANDROID_INCALL_BACKBUTTON_DIALOG_MESSAGE   Message appearing in dialog when user hit back button during call
      //ANDROID_INCALL_BACKBUTTON_DIALOG_DROP      Text for dialog "Drop" button.
      //ANDROID_INCALL_BACKBUTTON_DIALOG_RETURN    Text for dialog "Return to call" button.  
      translations.put("ANDROID_INCALL_BACKBUTTON_DIALOG_MESSAGE", this.getString(R.string.oncall_dialog_message));
      translations.put("ANDROID_INCALL_BACKBUTTON_DIALOG_DROP", this.getString(R.string.oncall_dialog_drop));
      translations.put("ANDROID_INCALL_BACKBUTTON_DIALOG_RETURN", this.getString(R.string.oncall_dialog_return));
      translations.put("INCALL_MENU_DROP", this.getString(R.string.oncall_menu_drop));
      translations.put("INCALL_MENU_MIC_ON", this.getString(R.string.oncall_menu_startAudio));
      translations.put("INCALL_MENU_MIC_OFF", this.getString(R.string.oncall_menu_stopAudio));
      translations.put("INCALL_MENU_CAMERA_ON", this.getString(R.string.oncall_menu_startVideo));
      translations.put("INCALL_MENU_CAMERA_OFF", this.getString(R.string.oncall_menu_stopVideo));
      translations.put("INCALL_MENU_KEYPAD", this.getString(R.string.oncall_menu_keypad));
      translations.put("INCALL_MENU_FECC", this.getString(R.string.oncall_menu_dpad));
      translations.put("INCALL_MENU_SWITCH_CAMERA", this.getString(R.string.oncall_menu_switch_camera));
      translations.put("ANDROID_CAMERA_ERROR_NOT_AVAILABLE", this.getString(R.string.error_camera_not_available));
      translations.put("INCALL_MENU_PIP_ON", this.getString(R.string.oncall_menu_pipon));
      translations.put("INCALL_MENU_PIP_OFF", this.getString(R.string.oncall_menu_pipoff));
      JSONObject jsonParams = new JSONObject();
      jsonParams.put("translations", translations);
      json.put("params",jsonParams);
      processCommand(json); 
      
    } catch (JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }

  /**
   * These setters share keys with readDefaultsFromAsset, so a value written here is never replaced
   * by the asset defaults.
   */
  public void enableAudioRing(boolean enabled) {
    SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("internalMirialsdk_ringtone_audio", enabled);
    editor.commit();
  }

  public void enableFlashRing(boolean enabled) {
    SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("internalMirialsdk_ringtone_flash", enabled);
    editor.commit();
  }

  public void enableVibratorRing(boolean enabled) {
    SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("internalMirialsdk_ringtone_vibrator", enabled);
    editor.commit();
  }

  /**
   * The fallback applies only when the key is absent, which readDefaultsFromAsset prevents after
   * startup.
   */
  public boolean isAudioRingEnabled() {
    SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
    return prefs.getBoolean("internalMirialsdk_ringtone_audio", true);
  }

  public boolean isFlashRingEnabled() {
    SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
    return prefs.getBoolean("internalMirialsdk_ringtone_flash", false);
  }

  public boolean isVibratorRingEnabled() {
    SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
    return prefs.getBoolean("internalMirialsdk_ringtone_vibrator", true);
  }

  public String getPIPPositionPreference() {
    SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
    // Returns "" only if the key was never written.
    return prefs.getString("internalMirialsdk_pip_position", "");
  }
  
  public void setPIPPositionPreference(String value) {
    SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("internalMirialsdk_pip_position", value);
    editor.commit();
  }

  /**
   * Get notification devices handler
   */
  public NotificationDevicesHandler getNotificationDevicesHandler() {
    return notificationDevicesHandler_;
  }

  public String getRedirectDestination()
  {
    return redirectDestination_;
  }

  public void setRedirectDestination(String redirectDestination)
  {
    this.redirectDestination_ = redirectDestination;
  }

  public String getRedirectCtx()
  {
    return redirectCtx_;
  }

  public void setRedirectCtx(String redirectCtx)
  {
    this.redirectCtx_ = redirectCtx;
  }

}
