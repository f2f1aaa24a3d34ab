package com.mellera.stubs.core;

import android.app.Application;
import android.util.Log;

import com.mellera.softphone.core.MelleraCoreJNI;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for the vendor's native core (miroid-native), which cannot be had. The JNI library
 * libmiroid-native.so (src/main/c) forwards the native methods of MelleraCoreJNI and
 * MelleraCoreJNIListener to the static methods below. The core speaks the JSON protocol of the
 * SDK: commands come in as {"command","params","appID","seqN"[,"broadcast"]}, events go to every
 * listener as onEvent(name, {"event","details"}), a response goes to the listener whose appID asked
 * (or to all when "broadcast" is true) as onResponse(name, {"command","seqN","result"}).
 * Every answer is computed from the core's state, which starts from core-data.json (accounts,
 * contacts, notification devices, core settings). It never holds a licence: its
 * startupLicenseNotification is never loadSuccessful and getLicenseInfo says UNLICENSED.
 * Like a native core it works on its own thread (the one that native_start runs on); tests wait
 * with {@link #awaitIdle()} and play the far end with {@link #incomingCall(String)} and
 * {@link #incomingInstantMsg(String, String)}, another place or the server with
 * {@link #unregister(String)}, and a lost network with {@link #systemError(String)}. How a called
 * account's device takes a call (on another call, declining, unanswered, forwarding, its media
 * encryption) is its state in the data file; what it was sent during a call (DTMF, camera control)
 * is {@link #farEndReceived()}.
 */
public final class StandInCore {
	private static final String TAG = "StandInCore";
	private static final long IDLE_TIMEOUT_MS = 30000;
	private static final String NOT_AVAILABLE_MESSAGE = "-x-serverMessage-messageNotSent-userNotAvailableForChat";
	private static final String CONTENT_TYPE = "text/plain;charset=UTF-8";

	private static final Map<Long, StandInCore> cores_ = new HashMap<Long, StandInCore>();
	private static long nextHandle_ = 1;
	private static StandInCore current_;

	private final MelleraCoreJNI coreJNI_;
	private final JSONObject data_;
	private final LinkedBlockingQueue<Runnable> queue_ = new LinkedBlockingQueue<Runnable>();
	private final Object idleLock_ = new Object();
	private int pending_ = 0;
	private volatile boolean stopped_ = false;

	private final List<Object[]> listeners_ = new CopyOnWriteArrayList<Object[]>();
	private int nextAppID_ = 1;

	private final JSONObject coreSettings_;
	private JSONObject translations_ = new JSONObject();
	private JSONObject account_;
	private boolean initCompleted_ = false;
	private boolean micMuted_ = false;
	private boolean privacyMode_ = false;
	private final Set<String> playing_ = new HashSet<String>();
	private Timer timer_;

	// The call on line 0: callState_ null means the line is free.
	private String callState_;
	private boolean callIncoming_;
	private boolean callOnHold_;
	private String callRemote_;
	private Date callStart_;
	private int callCount_ = 0;
	private int nextRedirect_ = 1;
	private final List<String> farEndReceived_ = new ArrayList<String>();

	private final Map<Integer, JSONObject> contacts_ = new LinkedHashMap<Integer, JSONObject>();
	private int nextContactId_ = 1;
	private final List<JSONObject> history_ = new ArrayList<JSONObject>();
	private int nextHistoryId_ = 1;

	private StandInCore(MelleraCoreJNI coreJNI) throws IOException, JSONException {
		coreJNI_ = coreJNI;
		data_ = new JSONObject(readData());
		coreSettings_ = new JSONObject(data_.getJSONObject("coreSettings").toString());
		JSONArray contacts = data_.getJSONArray("contacts");
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject c = new JSONObject(contacts.getJSONObject(i).toString());
			c.put("id", nextContactId_);
			contacts_.put(nextContactId_++, c);
		}
	}

	private static String readData() throws IOException {
		InputStream in = StandInCore.class.getResourceAsStream("core-data.json");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	// ---------------------------------------------------------------- Test-facing API

	/** @return The core of the most recent native_initialize, or null. */
	public static synchronized StandInCore get() {
		return current_;
	}

	/**
	 * Stops every core and forgets them, so the next native_initialize starts from the data file.
	 * The SDK's own statics are the test's to clear.
	 */
	public static synchronized void reset() {
		for (StandInCore core : cores_.values())
			core.stop();
		cores_.clear();
		current_ = null;
	}

	/**
	 * Waits until the core has handled every command and far-end action given to it so far,
	 * including the commands its listeners sent while it delivered.
	 * @throws IllegalStateException if that takes more than 30 s (for example when never started).
	 */
	public void awaitIdle() {
		long end = System.currentTimeMillis() + IDLE_TIMEOUT_MS;
		synchronized (idleLock_) {
			while (pending_ > 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new IllegalStateException("Stand-in core still busy after " + IDLE_TIMEOUT_MS + " ms.");
				try {
					idleLock_.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * The far end calls: from is a number or SIP address. It rings (STATE_INCOMING with
	 * remotePartyInfo) only while an account is registered and line 0 is free; with the core
	 * setting autoanswer it connects at once.
	 */
	public void incomingCall(final String from) {
		post(new Runnable() {
			public void run() {
				if (account_ == null || callState_ != null) {
					Log.i(TAG, "Incoming call from " + from + " refused: " + (account_ == null ? "not registered." : "line busy."));
					return;
				}
				JSONObject caller = findAccount(from);
				callCount_++;
				farEndReceived_.clear();
				callState_ = "INCOMING";
				callIncoming_ = true;
				callOnHold_ = false;
				callRemote_ = caller != null ? addressOf(caller) : stripSip(from);
				callStart_ = new Date();
				JSONObject info = new JSONObject();
				put(info, "id", "sip:" + callRemote_);
				if (caller != null)
					put(info, "alias", caller.optString("displayName"));
				callEvent("STATE_INCOMING", "remotePartyInfo", info);
				if (coreSettings_.optBoolean("autoanswer", false))
					connect();
			}
		});
	}

	/**
	 * The far end (a number or SIP address) sends an instant message to the registered account.
	 */
	public void incomingInstantMsg(final String from, final String message) {
		post(new Runnable() {
			public void run() {
				if (account_ == null) {
					Log.i(TAG, "Instant message from " + from + " dropped: not registered.");
					return;
				}
				JSONObject sender = findAccount(from);
				String source = "sip:" + (sender != null ? addressOf(sender) : stripSip(from));
				// An account's messages carry its display name, URL-encoded: "Name" <sip:address>.
				if (sender != null && sender.optString("displayName").length() > 0)
					source = "\"" + URLEncoder.encode(sender.optString("displayName"), StandardCharsets.UTF_8) + "\" <" + source + ">";
				for (JSONObject c : contacts_.values()) {
					if (sender != null && sender == findAccount(c.optString("sip_id")))
						source = "contact:" + c.optInt("id");
				}
				sendInstantMsgEvent(source, message);
			}
		});
	}

	/**
	 * Another place or the server ends the registered account's login: STATUS_NOTREGISTERED with
	 * subtype (MCS_SEIZED: the account logged in from another place; MCS_ADMIN: the server ended it).
	 */
	public void unregister(final String subtype) {
		post(new Runnable() {
			public void run() {
				if (account_ == null) {
					Log.i(TAG, "Unregister " + subtype + " ignored: not registered.");
					return;
				}
				account_ = null;
				endpoint("STATUS_NOTREGISTERED", subtype);
			}
		});
	}

	/** The network is lost: a systemError with error (networkFailure or unreachableDNS). */
	public void systemError(final String error) {
		post(new Runnable() {
			public void run() {
				event("systemError", "error", error);
			}
		});
	}

	/** @return Whether the notification device (a name of the data file's list) is playing. */
	public boolean isPlaying(String device) {
		return playing_.contains(device);
	}

	/**
	 * @return What the far end of the last call was sent, in order: "dtmf D" per DTMF digit, and
	 * "fecc ACTION start" / "fecc ACTION stop" for its camera control.
	 */
	public List<String> farEndReceived() {
		return new ArrayList<String>(farEndReceived_);
	}

	// ---------------------------------------------------------------- Called by libmiroid-native

	static synchronized long initialize(MelleraCoreJNI coreJNI, Application app) throws IOException, JSONException {
		StandInCore core = new StandInCore(coreJNI);
		long handle = nextHandle_++;
		cores_.put(handle, core);
		current_ = core;
		return handle;
	}

	static synchronized void uninitialize(long handle) {
		StandInCore core = cores_.remove(handle);
		if (core != null)
			core.stop();
	}

	static void processCommand(long handle, final String command) {
		final StandInCore core = core(handle);
		if (core != null)
			core.post(new Runnable() {
				public void run() {
					core.handle(command);
				}
			});
	}

	static int registerListener(long handle, MelleraCoreSDKListener listener) {
		StandInCore core = core(handle);
		if (core == null)
			return -1;
		synchronized (core.listeners_) {
			int appID = core.nextAppID_++;
			core.listeners_.add(new Object[] { appID, listener });
			return appID;
		}
	}

	static void unregisterListener(long handle, MelleraCoreSDKListener listener) {
		StandInCore core = core(handle);
		if (core != null) {
			for (Object[] l : core.listeners_) {
				if (l[1] == listener)
					core.listeners_.remove(l);
			}
		}
	}

	/** Runs the core on the calling thread until it is stopped: first the start-up events. */
	static void start(long handle) {
		final StandInCore core = core(handle);
		if (core == null)
			return;
		core.post(new Runnable() {
			public void run() {
				core.startUp();
			}
		});
		while (!core.stopped_) {
			Runnable work;
			try {
				work = core.queue_.take();
			} catch (InterruptedException e) {
				break;
			}
			try {
				if (!core.stopped_)
					work.run();
			} catch (RuntimeException e) {
				Log.e(TAG, "Stand-in core failed", e);
			} finally {
				core.done();
			}
		}
	}

	private static synchronized StandInCore core(long handle) {
		return cores_.get(handle);
	}

	// ---------------------------------------------------------------- Work queue

	private void post(Runnable work) {
		if (stopped_)
			return;
		synchronized (idleLock_) {
			pending_++;
		}
		queue_.add(work);
	}

	/** Like post, after delayMs; awaitIdle does not wait for it until it is due. */
	private synchronized void postDelayed(final Runnable work, long delayMs) {
		if (stopped_)
			return;
		if (timer_ == null)
			timer_ = new Timer("StandInCore timer", true);
		timer_.schedule(new TimerTask() {
			public void run() {
				post(work);
			}
		}, delayMs);
	}

	private void done() {
		synchronized (idleLock_) {
			if (pending_ > 0)
				pending_--;
			idleLock_.notifyAll();
		}
	}

	private void stop() {
		stopped_ = true;
		synchronized (this) {
			if (timer_ != null)
				timer_.cancel();
		}
		synchronized (idleLock_) {
			pending_ = 0;
			idleLock_.notifyAll();
		}
		queue_.add(new Runnable() {
			public void run() {
			}
		});
	}

	// ---------------------------------------------------------------- Delivery

	private void event(String name, JSONObject details) {
		JSONObject json = new JSONObject();
		put(json, "event", name);
		put(json, "details", details);
		String text = json.toString();
		for (Object[] l : listeners_) {
			try {
				((MelleraCoreSDKListener) l[1]).onEvent(name, text);
			} catch (RuntimeException e) {
				Log.e(TAG, "Listener " + l[0] + " failed on event " + text, e);
			}
		}
	}

	private void event(String name, String key, Object value) {
		JSONObject details = new JSONObject();
		put(details, key, value);
		event(name, details);
	}

	private void respond(JSONObject command, JSONObject result) {
		if (!command.has("appID") && !command.optBoolean("broadcast", false))
			return;
		String name = command.optString("command");
		JSONObject json = new JSONObject();
		put(json, "command", name);
		put(json, "seqN", command.optInt("seqN", -1));
		put(json, "result", result);
		String text = json.toString();
		for (Object[] l : listeners_) {
			if (command.optBoolean("broadcast", false) || l[0].equals(command.optInt("appID", -1))) {
				try {
					((MelleraCoreSDKListener) l[1]).onResponse(name, text);
				} catch (RuntimeException e) {
					Log.e(TAG, "Listener " + l[0] + " failed on response " + text, e);
				}
			}
		}
	}

	private static JSONObject returnValue(Object value) {
		JSONObject result = new JSONObject();
		put(result, "returnValue", value);
		return result;
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// ---------------------------------------------------------------- Start-up

	private void startUp() {
		// No licence is ever loaded.
		event("startupLicenseNotification", "notification", "licenseNotFound");
		event("applicationNotification", "notification", "requestUserSettings");
		// The core first tries the credentials it keeps; a fresh core keeps none. Its
		// initialisation completes with the first login.
		event("authenticationNotification", "notification", "missingCredentials");
		endpoint("STATUS_NOTREGISTERED");
	}

	private void endpoint(String type) {
		endpoint(type, null);
	}

	/** @param subtype The notification's subtype, or null for none. */
	private void endpoint(String type, String subtype) {
		JSONObject details = new JSONObject();
		put(details, "endpoint", "sip");
		put(details, "type", type);
		put(details, "subtype", subtype);
		event("endpointNotification", details);
	}

	// ---------------------------------------------------------------- Commands

	private void handle(String text) {
		if (text.startsWith("V=")) {
			Log.i(TAG, "Application version code " + text.substring(2) + ".");
			return;
		}
		JSONObject command;
		JSONObject params;
		try {
			command = new JSONObject(text);
			params = command.optJSONObject("params");
			if (params == null)
				params = new JSONObject();
		} catch (JSONException e) {
			Log.e(TAG, "Not a command: " + text);
			return;
		}
		String name = command.optString("command");
		JSONObject result;
		try {
			result = execute(name, params, command);
		} catch (JSONException e) {
			result = new JSONObject();
			put(result, "error", "invalidParams");
		}
		if (result != null)
			respond(command, result);
	}

	/** @return The result to answer with; null when the answer was already sent. */
	private JSONObject execute(String name, JSONObject params, JSONObject command) throws JSONException {
		if (name.equals("quit")) {
			if (callState_ != null)
				endCall("DISCONNECTED_NORMAL");
			logout();
			return returnValue(true);
		} else if (name.equals("getAppInfo")) {
			return new JSONObject(data_.getJSONObject("appInfo").toString());
		} else if (name.equals("getLicenseInfo")) {
			JSONObject result = new JSONObject();
			put(result, "type", "UNLICENSED");
			return result;
		} else if (name.equals("getOperatorNumber")) {
			return returnValue(data_.optString("operatorNumber"));
		} else if (name.equals("getCoreSettings")) {
			JSONObject result = new JSONObject();
			put(result, "coreSettings", new JSONObject(coreSettings_.toString()));
			return result;
		} else if (name.equals("setCoreSettings")) {
			respond(command, returnValue(true));
			changeCoreSettings(params.getJSONObject("coreSettings"));
			return null;
		} else if (name.equals("setUserSettings")) {
			JSONObject user = params.getJSONObject("userSettings");
			JSONObject changed = new JSONObject();
			put(changed, "enablePresence", user.optBoolean("enablePresence", false));
			put(changed, "enableInstantMsg", user.optBoolean("enableInstantMsg", false));
			respond(command, returnValue(true));
			changeCoreSettings(changed);
			return null;
		} else if (name.equals("setCoreTranslations")) {
			JSONObject t = params.getJSONObject("translations");
			for (Iterator<String> i = t.keys(); i.hasNext(); ) {
				String key = i.next();
				put(translations_, key, t.getString(key));
			}
			respond(command, returnValue(true));
			event("applicationNotification", "notification", "coreTranslationsChanged");
			return null;
		} else if (name.equals("getCoreTranslations")) {
			JSONObject result = new JSONObject();
			put(result, "translations", new JSONObject(translations_.toString()));
			return result;
		} else if (name.equals("skipUpdate")) {
			// No update is ever offered, so there is none to skip.
			return returnValue(false);
		} else if (name.equals("performAuthentication")) {
			respond(command, returnValue(true));
			authenticate(params);
			return null;
		} else if (name.equals("makeCall")) {
			if (callState_ != null)
				return returnValue(false);
			respond(command, returnValue(true));
			makeCall(params.getString("dialString"));
			return null;
		} else if (name.equals("answerCall")) {
			if (!"INCOMING".equals(callState_))
				return returnValue(false);
			respond(command, returnValue(true));
			connect();
			return null;
		} else if (name.equals("dropCall")) {
			if (callState_ == null)
				return returnValue(false);
			respond(command, returnValue(true));
			String reason = params.optString("reason", "");
			endCall(reason.length() > 0 ? "DISCONNECTED_" + reason.toUpperCase(Locale.ROOT) : "DISCONNECTED_NORMAL");
			return null;
		} else if (name.equals("setMicMuted")) {
			micMuted_ = params.getBoolean("micMuted");
			respond(command, returnValue(true));
			event("micMutedNotification", "micMuted", micMuted_);
			return null;
		} else if (name.equals("setCameraPrivacyMode")) {
			privacyMode_ = params.getBoolean("privacyMode");
			respond(command, returnValue(true));
			event("cameraPrivacyModeNotification", "privacyMode", privacyMode_);
			return null;
		} else if (name.equals("sendDTMF") || name.equals("sendFECC")) {
			if (!"CONNECTED".equals(callState_))
				return returnValue(false);
			if (name.equals("sendDTMF")) {
				for (char digit : params.getString("dtmf").toCharArray())
					farEndReceived_.add("dtmf " + digit);
			} else {
				farEndReceived_.add("fecc " + params.getString("action") + (params.getBoolean("active") ? " start" : " stop"));
			}
			return returnValue(true);
		} else if (name.equals("setCallOnHold")) {
			if (!"CONNECTED".equals(callState_))
				return returnValue(false);
			callOnHold_ = params.getBoolean("onHold");
			return returnValue(true);
		} else if (name.equals("getLineInfo")) {
			JSONObject result = new JSONObject();
			put(result, "lineNum", 0);
			put(result, "state", callState_ != null ? callState_ : "FREE");
			if (callState_ != null) {
				put(result, "remoteParty", callRemote_);
				put(result, "incoming", callIncoming_);
				put(result, "onHold", callOnHold_);
			}
			return result;
		} else if (name.equals("getSoftphoneInfo")) {
			JSONObject result = new JSONObject();
			put(result, "registered", account_ != null);
			put(result, "sip_alias", coreSettings_.optString("sip_alias"));
			put(result, "lines", 1);
			put(result, "activeCalls", callState_ != null ? 1 : 0);
			put(result, "micMuted", micMuted_);
			put(result, "privacyMode", privacyMode_);
			return result;
		} else if (name.equals("showVideoComposer")) {
			boolean shown = params.getBoolean("shown");
			// The in-call screen is shown only during a call; hiding always goes through.
			if (shown && callState_ == null)
				return returnValue(false);
			coreJNI_.showInCallActivity(shown);
			return returnValue(true);
		} else if (name.equals("syncHistory") || name.equals("syncContacts")) {
			// The core's own store is the one to sync with, so it is always in step.
			return returnValue(true);
		} else if (name.equals("getHistory")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			String text = searchText(params);
			for (JSONObject h : history_) {
				if (contains(h, text, "remote_party"))
					list.add(h);
			}
			JSONObject result = new JSONObject();
			put(result, "history", ordered(list, params.optJSONObject("orderBy")));
			return result;
		} else if (name.equals("deleteHistoryEntry")) {
			int id = params.getInt("id");
			for (JSONObject h : history_) {
				if (h.getInt("id") == id) {
					history_.remove(h);
					respond(command, returnValue(true));
					event("deletedHistoryNotification", "id", id);
					return null;
				}
			}
			return returnValue(false);
		} else if (name.equals("deleteHistory")) {
			history_.clear();
			respond(command, returnValue(true));
			event("deletedHistoryNotification", new JSONObject());
			return null;
		} else if (name.equals("getContacts")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			String text = searchText(params);
			JSONArray filter = params.optJSONArray("filter");
			for (JSONObject c : contacts_.values()) {
				JSONObject shown = withPresence(c);
				if (contains(shown, text, "name", "surname", "sip_id") && matches(shown, filter))
					list.add(shown);
			}
			JSONObject result = new JSONObject();
			put(result, "contacts", ordered(list, params.optJSONObject("orderBy")));
			return result;
		} else if (name.equals("saveContact")) {
			return saveContact(params, command);
		} else if (name.equals("deleteContact")) {
			int id = params.getInt("id");
			JSONObject c = contacts_.get(id);
			if (c == null || c.optBoolean("readOnly", false))
				return returnValue(false);
			contacts_.remove(id);
			respond(command, returnValue(true));
			JSONObject details = new JSONObject();
			put(details, "type", "deleted");
			put(details, "id", id);
			event("contactNotification", details);
			return null;
		} else if (name.equals("sendInstantMsg")) {
			return sendInstantMsg(params, command);
		} else if (name.equals("getNotificationDevices")) {
			JSONObject result = new JSONObject();
			put(result, "list", new JSONArray(data_.getJSONArray("notificationDevices").toString()));
			return result;
		} else if (name.equals("startNotificationPlayback")) {
			String device = params.getString("device");
			if (!isDevice(device))
				return returnValue(false);
			playing_.add(device);
			return returnValue(true);
		} else if (name.equals("stopNotificationPlayback")) {
			return returnValue(playing_.remove(params.getString("device")));
		}
		JSONObject result = new JSONObject();
		put(result, "error", "unknownCommand");
		return result;
	}

	private void changeCoreSettings(JSONObject changed) throws JSONException {
		for (Iterator<String> i = changed.keys(); i.hasNext(); ) {
			String key = i.next();
			put(coreSettings_, key, changed.get(key));
		}
		event("coreSettingsNotification", "coreSettings", new JSONObject(changed.toString()));
	}

	private boolean isDevice(String device) throws JSONException {
		JSONArray devices = data_.getJSONArray("notificationDevices");
		for (int i = 0; i < devices.length(); i++) {
			if (devices.getString(i).equals(device))
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- Login

	private void authenticate(JSONObject params) throws JSONException {
		String server = params.optString("server", null);
		JSONObject account = null;
		String notification;
		if (server != null && !server.equalsIgnoreCase(data_.getString("server"))) {
			notification = "serverConnectionFailure";
		} else {
			account = accountByUsername(params.optString("username"));
			if (account != null && account.getString("password").equals(params.optString("password")))
				notification = "authenticationSuccessful";
			else {
				account = null;
				notification = "invalidCredentials";
			}
		}
		if (account_ != null)
			logout();
		event("authenticationNotification", "notification", notification);
		if (account == null) {
			endpoint("STATUS_NOTREGISTERED");
			return;
		}
		account_ = account;
		JSONObject changed = new JSONObject();
		put(changed, "sip_alias", addressOf(account));
		put(changed, "sip_displayName", account.optString("displayName"));
		put(changed, "extension", account.getString("number"));
		changeCoreSettings(changed);
		if (!initCompleted_) {
			initCompleted_ = true;
			event("applicationNotification", "notification", "initCompleted");
		}
		endpoint("STATUS_REGISTERING");
		// The registrar answers later, after what the listeners asked for meanwhile.
		final JSONObject registering = account;
		post(new Runnable() {
			public void run() {
				if (account_ == registering)
					endpoint("STATUS_REGISTERED");
			}
		});
	}

	private void logout() {
		if (account_ != null) {
			account_ = null;
			endpoint("STATUS_UNREGISTERING");
			endpoint("STATUS_NOTREGISTERED");
		}
	}

	private JSONObject accountByUsername(String username) throws JSONException {
		JSONArray accounts = data_.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("username").equalsIgnoreCase(username))
				return accounts.getJSONObject(i);
		}
		return null;
	}

	/**
	 * @param address A number, a user name, or a SIP address (user@domain, sip:user@domain or
	 * "Name" &lt;sip:user@domain&gt;) whose user is an account's number or user name.
	 * @return The account that owns it, or null.
	 */
	private JSONObject findAccount(String address) {
		String user = stripSip(address);
		int at = user.indexOf('@');
		if (at >= 0) {
			if (!user.substring(at + 1).equalsIgnoreCase(data_.optString("domain")))
				return null;
			user = user.substring(0, at);
		}
		JSONArray accounts = data_.optJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.optJSONObject(i);
			if (user.length() > 0 && (user.equals(a.optString("number")) || user.equalsIgnoreCase(a.optString("username"))))
				return a;
		}
		return null;
	}

	private static String stripSip(String address) {
		String s = address == null ? "" : address.trim();
		int lt = s.lastIndexOf('<');
		if (lt >= 0 && s.endsWith(">"))
			s = s.substring(lt + 1, s.length() - 1);
		if (s.regionMatches(true, 0, "sip:", 0, 4))
			s = s.substring(4);
		return s;
	}

	private String addressOf(JSONObject account) {
		return account.optString("number") + "@" + data_.optString("domain");
	}

	// ---------------------------------------------------------------- Calls

	private void callEvent(String type, String key, Object value) {
		JSONObject details = new JSONObject();
		put(details, "lineNum", 0);
		put(details, "type", type);
		if (key != null)
			put(details, key, value);
		event("callNotification", details);
	}

	/**
	 * The called account's device decides: on another call it answers busy; a media encryption
	 * that one side requires and the other has disabled refuses the call; with forwardTo it
	 * redirects the caller there (onRedirectRequest, whose ctx the follow-up makeCall carries);
	 * otherwise it rings, and declines, stays unanswered until ringTimeoutMs has passed, or
	 * answers.
	 */
	private void makeCall(String dialString) throws JSONException {
		final int call = ++callCount_;
		farEndReceived_.clear();
		callIncoming_ = false;
		callOnHold_ = false;
		callRemote_ = dialString;
		callStart_ = new Date();
		callState_ = "DIALTONE";
		callEvent("STATE_DIALTONE", null, null);
		JSONObject callee = findAccount(dialString);
		if (callee == null) {
			endCall("DISCONNECTED_UNREACHABLE");
			return;
		}
		String local = coreSettings_.optString("sip_mediaEncryption", "DISABLED");
		String remote = callee.optString("mediaEncryption", "ENABLED");
		if (local.equals("REQUIRED") && remote.equals("DISABLED")) {
			endCall("DISCONNECTED_MEDIA_ENCRYPTION_REQUIRED_LOCAL");
		} else if (remote.equals("REQUIRED") && local.equals("DISABLED")) {
			endCall("DISCONNECTED_MEDIA_ENCRYPTION_REQUIRED_REMOTE");
		} else if (callee.optBoolean("onCall", false)) {
			endCall("DISCONNECTED_BUSY");
		} else if (callee.has("forwardTo")) {
			JSONObject details = new JSONObject();
			put(details, "destination", callee.getString("forwardTo"));
			put(details, "ctx", "redirect-" + nextRedirect_++);
			event("onRedirectRequest", details);
			endCall("REDIRECTING", "REDIRECTED");
		} else {
			callState_ = "REMOTE_RINGING";
			callEvent("STATE_REMOTE_RINGING", null, null);
			if (callee.optBoolean("declines", false)) {
				endCall("DISCONNECTED_REJECT");
			} else if (!callee.optBoolean("answers", true)) {
				postDelayed(new Runnable() {
					public void run() {
						if (call == callCount_ && "REMOTE_RINGING".equals(callState_))
							endCall("DISCONNECTED_UNANSWERED");
					}
				}, data_.getLong("ringTimeoutMs"));
			} else {
				connect();
			}
		}
	}

	private void connect() {
		callState_ = "CONNECTED";
		callEvent("STATE_CONNECTED", null, null);
		for (String media : new String[] { "AUDIO_RX", "AUDIO_TX", "VIDEO_RX", "VIDEO_TX", "DATA_RX", "DATA_TX" })
			callEvent(media, null, null);
		boolean muted = coreSettings_.optBoolean("micDefaultMutedOnCall", false);
		if (muted != micMuted_) {
			micMuted_ = muted;
			event("micMutedNotification", "micMuted", micMuted_);
		}
	}

	private void endCall(String subtype) {
		endCall(subtype, null);
	}

	/**
	 * Ends the call on line 0 and makes its history entry.
	 * @param terminated The subtype of STATE_TERMINATED, or null for none.
	 */
	private void endCall(String subtype, String terminated) {
		boolean connected = "CONNECTED".equals(callState_);
		boolean missed = callIncoming_ && !connected;
		if (connected) {
			for (String media : new String[] { "AUDIO_RX_END", "AUDIO_TX_END", "VIDEO_RX_END", "VIDEO_TX_END", "DATA_RX_END", "DATA_TX_END" })
				callEvent(media, null, null);
		}
		callEvent("STATE_DISCONNECTED", "subtype", subtype);
		callState_ = null;
		callEvent("STATE_TERMINATED", terminated != null ? "subtype" : null, terminated);

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT);
		JSONObject entry = new JSONObject();
		put(entry, "id", nextHistoryId_++);
		put(entry, "remote_party", callRemote_);
		put(entry, "call_type", missed ? "missed" : (callIncoming_ ? "incoming" : "outgoing"));
		put(entry, "start_date", format.format(callStart_));
		put(entry, "end_date", format.format(new Date()));
		history_.add(entry);
		event("historyEntryNotification", "entry", entry);
	}

	// ---------------------------------------------------------------- Contacts

	/** A copy of the contact with the presence of the account that owns its sip_id. */
	private JSONObject withPresence(JSONObject contact) {
		JSONObject c;
		try {
			c = new JSONObject(contact.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		JSONObject account = findAccount(contact.optString("sip_id"));
		put(c, "presenceStatus", account != null ? account.optString("presenceStatus", "UNKNOWN") : "UNKNOWN");
		put(c, "supportsInstantMsg", account != null);
		if (!c.has("name"))
			put(c, "name", "");
		if (!c.has("surname"))
			put(c, "surname", "");
		return c;
	}

	private JSONObject saveContact(JSONObject params, JSONObject command) throws JSONException {
		JSONObject fields = params.getJSONObject("contact");
		int id = params.optInt("id", -1);
		JSONObject contact;
		String type;
		if (id >= 0) {
			contact = contacts_.get(id);
			if (contact == null || contact.optBoolean("readOnly", false))
				return returnValue(false);
			type = "updated";
		} else {
			id = nextContactId_++;
			contact = new JSONObject();
			put(contact, "id", id);
			put(contact, "readOnly", false);
			contacts_.put(id, contact);
			type = "created";
		}
		for (Iterator<String> i = fields.keys(); i.hasNext(); ) {
			String key = i.next();
			if (!key.equals("id") && !key.equals("readOnly") && !key.equals("presenceStatus") && !key.equals("supportsInstantMsg"))
				put(contact, key, fields.get(key));
		}
		JSONObject result = returnValue(true);
		put(result, "id", id);
		respond(command, result);
		JSONObject details = new JSONObject();
		put(details, "type", type);
		put(details, "id", id);
		put(details, "contact", withPresence(contact));
		event("contactNotification", details);
		return null;
	}

	private static String searchText(JSONObject params) {
		JSONObject search = params.optJSONObject("search");
		return search != null ? search.optString("text", "") : "";
	}

	private static boolean contains(JSONObject json, String text, String... fields) {
		if (text.length() == 0)
			return true;
		for (String field : fields) {
			if (json.optString(field).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
				return true;
		}
		return false;
	}

	/** @return true without a filter, or when every key of one of the filter's objects matches. */
	private static boolean matches(JSONObject json, JSONArray filter) throws JSONException {
		if (filter == null || filter.length() == 0)
			return true;
		for (int i = 0; i < filter.length(); i++) {
			JSONObject f = filter.getJSONObject(i);
			boolean all = true;
			for (Iterator<String> k = f.keys(); k.hasNext(); ) {
				String key = k.next();
				all &= f.getString(key).equals(json.optString(key));
			}
			if (all)
				return true;
		}
		return false;
	}

	private static JSONArray ordered(List<JSONObject> list, JSONObject orderBy) {
		if (orderBy != null) {
			final JSONArray fields = orderBy.optJSONArray("fields");
			final boolean desc = orderBy.optString("order", "ASC").equalsIgnoreCase("DESC");
			if (fields != null) {
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						for (int i = 0; i < fields.length(); i++) {
							String field = fields.optString(i);
							int c = a.optString(field).compareToIgnoreCase(b.optString(field));
							if (c != 0)
								return desc ? -c : c;
						}
						return 0;
					}
				});
			}
		}
		return new JSONArray(list);
	}

	// ---------------------------------------------------------------- Instant messages

	private JSONObject sendInstantMsg(JSONObject params, JSONObject command) throws JSONException {
		String destination = params.getString("destinationUri").trim();
		JSONObject target = null;
		if (destination.startsWith("contact:")) {
			try {
				JSONObject contact = contacts_.get(Integer.parseInt(destination.substring("contact:".length())));
				if (contact != null)
					target = findAccount(contact.optString("sip_id"));
			} catch (NumberFormatException e) {
				target = null;
			}
		} else {
			target = findAccount(destination);
		}
		if (account_ == null || target == null)
			return returnValue(false);
		respond(command, returnValue(true));
		// The server answers for a user who is not available.
		if (target.optString("presenceStatus").equals("NOT_AVAILABLE"))
			sendInstantMsgEvent(destination, NOT_AVAILABLE_MESSAGE);
		return null;
	}

	private void sendInstantMsgEvent(String source, String message) {
		JSONObject details = new JSONObject();
		put(details, "contentType", CONTENT_TYPE);
		put(details, "sourceUri", source);
		put(details, "destinationUri", "contact:self");
		put(details, "message", message);
		event("onInstantMsgReceived", details);
	}
}
