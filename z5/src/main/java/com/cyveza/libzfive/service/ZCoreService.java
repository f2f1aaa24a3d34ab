package com.cyveza.libzfive.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Call;
import com.cyveza.libzfive.objects.Contact;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.Location;
import com.cyveza.libzfive.objects.Message;
import com.cyveza.libzfive.objects.OneNumber;
import com.cyveza.libzfive.objects.Profile;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnAccountEvent;
import com.cyveza.libzfive.service.events.OnAddressBookEvent;
import com.cyveza.libzfive.service.events.OnAuthenticationEvent;
import com.cyveza.libzfive.service.events.OnCallEvent;
import com.cyveza.libzfive.service.events.OnCallHistoryEvent;
import com.cyveza.libzfive.service.events.OnDevicesEvent;
import com.cyveza.libzfive.service.events.OnErrorEvent;
import com.cyveza.libzfive.service.events.OnInformationEvent;
import com.cyveza.libzfive.service.events.OnLocationEvent;
import com.cyveza.libzfive.service.events.OnNetworkFailure;
import com.cyveza.libzfive.service.events.OnNumberEvent;
import com.cyveza.libzfive.service.events.OnOneNumberEvent;
import com.cyveza.libzfive.service.events.OnProfileEvent;
import com.cyveza.libzfive.service.events.OnServiceEvent;
import com.cyveza.libzfive.service.events.OnStateEvent.DeauthEvent;
import com.cyveza.libzfive.service.events.OnStateEvent;
import com.cyveza.libzfive.service.events.OnVideoMailEvent;
import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;
import com.mellera.softphone.sdk.MelleraSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The libzfive core: an in-process Service that ZCoreManager starts and calls on the main thread.
 * Account work goes to the ZDial server over HTTP + JSON, one ZDialCall per server call, run in
 * order on a worker thread with the reply handed back on the main thread (zdial). SIP work goes
 * to the Mellera core through the SDK's JSON commands (command); its events come back in
 * onCoreEvent on the main thread. All state lives on the main thread; every change reaches the
 * app as events (ZCoreManager.fire).
 *
 * A new server call: a ZDialCall, a method here that sends it with zdial(...) and fires the event
 * from the reply, a ZCoreManager method that calls it, and the endpoint in the ZDial stand-in.
 */
public class ZCoreService extends Service implements MelleraCoreSDKListener {

	private static final String TAG = "ZCoreService";

	/**
	 * The ZDial server's calls: the HTTP method and the path under the base URL, where "%s" takes
	 * the call's arguments. The name is the method that OnErrorEvent reports.
	 */
	public enum ZDialCall {
		API_SESSIONS_CREATE("POST", "/sessions"),
		API_SESSIONS_DESTROY("DELETE", "/sessions"),
		API_DEVICES_INDEX("GET", "/devices"),

		// Address book.
		API_ADDRESS_BOOK_INDEX("GET", "/address_book"),
		API_ADDRESS_BOOK_CREATE("POST", "/address_book"),
		API_ADDRESS_BOOK_UPDATE("PUT", "/address_book/%s"),
		API_ADDRESS_BOOK_DESTROY("DELETE", "/address_book/%s"),
		API_AVATARS_UPDATE("PUT", "/address_book/%s/avatar"),
		API_AVATARS_DESTROY("DELETE", "/address_book/%s/avatar"),

		// Sign-up, numbers and locations.
		API_CUSTOMERS_CREATE("POST", "/customers"),
		API_LOCATIONS_INDEX("GET", "/locations"),
		API_LOCATIONS_CREATE("POST", "/locations"),
		API_LOCATIONS_UPDATE("PUT", "/locations/%s"),
		API_AREA_CODES_INDEX("GET", "/locations/%s/area_codes"),
		API_NUMBERS_ORDER("POST", "/locations/%s/numbers"),

		// Profile, devices, 1Number and information.
		API_PROFILE_SHOW("GET", "/profile"),
		API_PROFILE_UPDATE("PUT", "/profile"),
		API_DEVICES_UPDATE("PUT", "/devices/%s"),
		API_ONE_NUMBER_SHOW("GET", "/one_number"),
		API_ONE_NUMBER_UPDATE("PUT", "/one_number"),

		// Video mail.
		API_VIDEOMAIL_INDEX("GET", "/videomail"),
		API_VIDEOMAIL_SHOW("GET", "/videomail/%s"),
		API_VIDEOMAIL_UPDATE("PUT", "/videomail/%s"),
		API_VIDEOMAIL_DESTROY("DELETE", "/videomail/%s");

		final String method;
		final String path;

		ZDialCall(String method, String path) {
			this.method = method;
			this.path = path;
		}
	}

	/**
	 * What a call does with ZDial's answer, on the main thread. A refusal (an HTTP error, with
	 * the server's "errors") goes to OnErrorEvent and no answer to OnNetworkFailure, unless the
	 * call overrides them.
	 */
	public abstract static class ZDialReply {
		public abstract void onSuccess(JSONObject json) throws JSONException;

		public void onRefused(ZDialCall call, JSONObject json) {
			Bundle data = ZCoreManager.event("error");
			data.putString("method", call.toString());
			data.putStringArray("reasons", errors(json));
			ZCoreManager.fire(OnErrorEvent.class, data);
		}

		public void onNetworkFailure(ZDialCall call) {
			Bundle data = ZCoreManager.event("networkTimeout");
			data.putString("resource", call.toString());
			ZCoreManager.fire(OnNetworkFailure.class, data);
		}
	}

	/** The settings of libzfive (SharedPreferences). */
	public static final String PREFERENCES = "libzfive";
	/** The setting with the ZDial server's base URL. */
	public static final String PREF_ZDIAL_URL = "zdialUrl";
	public static final String DEFAULT_ZDIAL_URL = "https://zdial.example/api";
	private static final String PREF_USER = "user";
	private static final String PREF_STORED_USER = "storedUser";

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private ExecutorService zdialThread;
	private SharedPreferences preferences;
	private MelleraCoreSDK core;
	private int appID;
	private int seqN = 0;
	private boolean shutDown = false;

	// The state that currentState reports.
	private boolean isReady = false;
	private boolean isAuthedZDial = false;
	private boolean isAuthedMellera = false;
	private boolean isLoggingIn = false;
	/** A performAuthentication is waiting for its authenticationNotification. */
	private boolean isAuthenticatingMellera = false;
	private UserToken user;
	private Device device;
	/** The ZDial token: set by the worker as a login answers, so that the calls queued after it send the new one. */
	private volatile String session;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		zdialThread = Executors.newSingleThreadExecutor();
		preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		user = readUser(PREF_USER);

		if (MelleraSDK.initSDK(getApplication())) {
			core = MelleraSDK.getMelleraCoreSDK();
			appID = core.registerListener(this);
			core.start();
			isReady = true;
		} else {
			Log.e(TAG, "The Mellera SDK did not start.");
		}

		ZCoreManager.onServiceStarted(this);
		ZCoreManager.fire(OnServiceEvent.class, ZCoreManager.event("serviceStarted"));
		sendBroadcast(new Intent("com.cyveza.libzfive.SERVICE_STARTED").setPackage(getPackageName()));
		requestState();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		shutDown();
		ZCoreManager.fire(OnServiceEvent.class, ZCoreManager.event("serviceKilled"));
		super.onDestroy();
	}

	/**
	 * Stops the work: no more server calls, and core events are ignored.
	 */
	public void shutDown() {
		shutDown = true;
		zdialThread.shutdownNow();
		ZCoreManager.onServiceStopped(this);
	}

	// Requests from ZCoreManager.

	public void requestState() {
		Bundle data = ZCoreManager.event("currentState");
		data.putBoolean("isAuthedZDial", isAuthedZDial);
		data.putBoolean("isAuthedMellera", isAuthedMellera);
		data.putBoolean("isReady", isReady);
		data.putBoolean("isLoggingInToZDial", isLoggingIn);
		data.putSerializable("user", user);
		data.putParcelable("device", device);
		ZCoreManager.fire(OnStateEvent.class, data);
	}

	public void changeUser(UserToken newUser) {
		user = newUser;
		writeUser(PREF_USER, newUser);
	}

	public void storeUser(UserToken storedUser) {
		writeUser(PREF_STORED_USER, storedUser);
	}

	public void loadStoredUser() {
		UserToken stored = readUser(PREF_STORED_USER);
		if (stored != null)
			changeUser(stored);
		requestState();
	}

	/**
	 * The first login (no number) answers with the devices to choose from; the second, with the
	 * chosen number, binds it at ZDial and signs in to the Mellera core with the number's login.
	 * A login while one runs is ignored.
	 */
	public void login() {
		if (user == null || isLoggingIn) {
			requestState();
			return;
		}
		final UserToken loginUser = user;
		JSONObject body = new JSONObject();
		try {
			body.put("username", loginUser.getUsername());
			body.put("password", loginUser.getPassword());
			body.putOpt("phone_number", loginUser.getPhoneNumber());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		isLoggingIn = true;
		requestState();

		zdial(ZDialCall.API_SESSIONS_CREATE, body, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				if (loginUser.getPhoneNumber() == null) {
					isLoggingIn = false;
					requestState();
					Device[] devices = devices(json.getJSONArray("devices"));
					if (devices.length == 0)
						ZCoreManager.fire(OnAuthenticationEvent.class, ZCoreManager.event("noDevicesFound"));
					else
						fireDevices(devices, true);
				} else {
					device = new Device(json.getJSONObject("device"));
					isAuthedZDial = true;
					requestState();
					JSONObject mellera = json.getJSONObject("mellera");
					performAuthentication(mellera.getString("username"), mellera.getString("password"));
				}
			}

			@Override
			public void onRefused(ZDialCall call, JSONObject json) {
				isLoggingIn = false;
				deauth(DeauthEvent.DEAUTH_MELLERA_FAILED);
			}

			@Override
			public void onNetworkFailure(ZDialCall call) {
				isLoggingIn = false;
				requestState();
				super.onNetworkFailure(call);
			}
		});
	}

	/**
	 * Ends the ZDial session, then the login (DEAUTH_LOGOUT), whatever the server answers.
	 */
	public void logout() {
		if (session == null) {
			deauth(DeauthEvent.DEAUTH_LOGOUT);
			return;
		}
		zdial(ZDialCall.API_SESSIONS_DESTROY, null, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) {
				deauth(DeauthEvent.DEAUTH_LOGOUT);
			}

			@Override
			public void onRefused(ZDialCall call, JSONObject json) {
				deauth(DeauthEvent.DEAUTH_LOGOUT);
			}

			@Override
			public void onNetworkFailure(ZDialCall call) {
				deauth(DeauthEvent.DEAUTH_LOGOUT);
			}
		});
	}

	public void requestDevices() {
		if (session == null)
			return;
		zdial(ZDialCall.API_DEVICES_INDEX, null, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				fireDevices(devices(json.getJSONArray("devices")), false);
			}
		});
	}

	// Login state.

	/**
	 * Ends the login, reports the state and then the reason. A lost network ends the Mellera login
	 * alone: the ZDial one stays, so that the user still counts as logged in and the restart's
	 * OnBootReceiver logs in again.
	 */
	private void deauth(DeauthEvent reason) {
		if (reason != DeauthEvent.DEAUTH_NETWORK_FAILURE) {
			session = null;
			device = null;
			isAuthedZDial = false;
		}
		isAuthedMellera = false;
		isLoggingIn = false;
		isAuthenticatingMellera = false;
		requestState();
		Bundle data = ZCoreManager.event("deauth");
		data.putString("deauthEvent", reason.name());
		ZCoreManager.fire(OnStateEvent.class, data);
	}

	private void fireDevices(Device[] devices, boolean isLogin) {
		cachedDevices = devices;
		Bundle data = ZCoreManager.event("listReceived");
		data.putParcelableArray("devices", devices);
		data.putBoolean("isLogin", isLogin);
		ZCoreManager.fire(OnDevicesEvent.class, data);
	}

	private static Device[] devices(JSONArray list) throws JSONException {
		Device[] devices = new Device[list.length()];
		for (int i = 0; i < devices.length; i++)
			devices[i] = new Device(list.getJSONObject(i));
		return devices;
	}

	private UserToken readUser(String key) {
		try {
			JSONObject json = new JSONObject(preferences.getString(key, null));
			UserToken token = new UserToken(json.getString("username"), json.getString("password"));
			token.setPhoneNumber(json.optString("phoneNumber", null));
			return token;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	private void writeUser(String key, UserToken token) {
		if (token == null) {
			preferences.edit().remove(key).apply();
			return;
		}
		try {
			preferences.edit().putString(key, new JSONObject()
					.put("username", token.getUsername())
					.put("password", token.getPassword())
					.putOpt("phoneNumber", token.getPhoneNumber()).toString()).apply();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ZDial.

	/**
	 * Sends a call to the ZDial server at the base URL of the setting, with the session's token as
	 * it stands when the call goes out, and hands the answer to the reply on the main thread.
	 */
	protected void zdial(final ZDialCall call, final JSONObject body, final ZDialReply reply, Object... args) {
		final String url = preferences.getString(PREF_ZDIAL_URL, DEFAULT_ZDIAL_URL) + String.format(call.path, args);
		zdialThread.execute(() -> {
			int status;
			JSONObject json;
			try {
				String token = session;
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod(call.method);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestProperty("Accept", "application/json");
				if (token != null)
					connection.setRequestProperty("Authorization", "Token " + token);
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body.toString().getBytes(StandardCharsets.UTF_8));
					}
				}
				status = connection.getResponseCode();
				String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
				json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
				if (call == ZDialCall.API_SESSIONS_CREATE && status < 400)
					session = json.getString("token");
			} catch (IOException | JSONException e) {
				Log.e(TAG, call + ": " + e);
				mainThread.post(() -> {
					if (!shutDown)
						reply.onNetworkFailure(call);
				});
				return;
			}
			final int answer = status;
			final JSONObject answerJson = json;
			mainThread.post(() -> {
				if (shutDown)
					return;
				try {
					if (answer < 400)
						reply.onSuccess(answerJson);
					else
						reply.onRefused(call, answerJson);
				} catch (JSONException e) {
					Log.e(TAG, call + ": " + e);
					reply.onNetworkFailure(call);
				}
			});
		});
	}

	private static String read(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		in.transferTo(buffer);
		in.close();
		return buffer.toString(StandardCharsets.UTF_8.name());
	}

	/** The server's "errors" of a refusal. */
	static String[] errors(JSONObject json) {
		JSONArray list = json.optJSONArray("errors");
		String[] errors = new String[list == null ? 0 : list.length()];
		for (int i = 0; i < errors.length; i++)
			errors[i] = list.optString(i);
		return errors;
	}

	// The Mellera core.

	private void performAuthentication(String username, String password) {
		JSONObject params = new JSONObject();
		try {
			params.put("username", username);
			params.put("password", password);
			params.put("realm", "vendor.example");
			params.put("authType", "mcs");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		isAuthenticatingMellera = true;
		command("performAuthentication", params);
	}

	/**
	 * Sends a command to the Mellera core: {"command", "params", "appID", "seqN"}.
	 */
	protected void command(String command, JSONObject params) {
		if (core == null) {
			Log.e(TAG, "No Mellera core for " + command);
			return;
		}
		try {
			core.processCommand(new JSONObject()
					.put("command", command)
					.put("params", params)
					.put("appID", appID)
					.put("seqN", seqN++).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onEvent(final String event, final String json) {
		mainThread.post(() -> {
			if (shutDown)
				return;
			try {
				onCoreEvent(event, new JSONObject(json).getJSONObject("details"));
			} catch (JSONException e) {
				Log.e(TAG, "Core event " + event + ": " + e);
			}
		});
	}

	@Override
	public void onResponse(final String command, final String json) {
		mainThread.post(() -> {
			if (shutDown)
				return;
			try {
				onCoreResponse(command, new JSONObject(json).getJSONObject("result"));
			} catch (JSONException e) {
				Log.e(TAG, "Core response " + command + ": " + e);
			}
		});
	}

	/**
	 * The Mellera core's answers to this service's commands, on the main thread.
	 */
	protected void onCoreResponse(String command, JSONObject result) throws JSONException {
		switch (command) {
			case "getAppInfo":
				Bundle data = ZCoreManager.event("melleraVersion");
				data.putString("version", result.getString("version"));
				data.putString("build", result.getString("buildNumber"));
				ZCoreManager.fire(OnInformationEvent.class, data);
				break;
			case "syncHistory":
				if (result.optBoolean("returnValue"))
					ZCoreManager.fire(OnCallHistoryEvent.class, ZCoreManager.event("callHistorySynced"));
				command("getHistory", params("orderBy", params("order", "ASC", "fields", new JSONArray().put("end_date"))));
				break;
			case "getHistory":
				onHistory(result.getJSONArray("history"));
				break;
			case "getLineInfo":
				onLineInfo(result);
				break;
		}
	}

	/**
	 * The Mellera core's events, on the main thread: the login's result, registration and calls.
	 */
	protected void onCoreEvent(String event, JSONObject details) throws JSONException {
		switch (event) {
			case "authenticationNotification":
				// Only the answer to this login, or news of it (a core's start reports its own).
				if (!isAuthenticatingMellera && !isAuthedMellera)
					break;
				isAuthenticatingMellera = false;
				String notification = details.getString("notification");
				if (notification.equals("authenticationSuccessful")) {
					isAuthedMellera = true;
					isLoggingIn = false;
					requestState();
				} else if (notification.equals("serverConnectionFailure")) {
					deauth(DeauthEvent.DEAUTH_NETWORK_FAILURE);
				} else {
					ZCoreManager.fire(OnAuthenticationEvent.class, ZCoreManager.event("melleraAuthFailure"));
					deauth(DeauthEvent.DEAUTH_MELLERA_FAILED);
				}
				break;
			case "endpointNotification":
				// Registration of the number, once the core has answered the login.
				if (!isAuthedZDial || isAuthenticatingMellera)
					break;
				String type = details.getString("type");
				if (type.equals("STATUS_REGISTERED")) {
					isAuthedMellera = true;
					requestState();
					fireCall("melleraReady");
				} else if (type.equals("STATUS_NOTREGISTERED")) {
					// MCS_SEIZED: the number logged in elsewhere; MCS_ADMIN: the server ended it.
					if (details.optString("subtype").equals("MCS_SEIZED")) {
						deauth(DeauthEvent.DEAUTH_MELLERA_SEIZED);
					} else if (details.has("subtype")) {
						deauth(DeauthEvent.DEAUTH_MELLERA_FAILED);
					} else {
						isAuthedMellera = false;
						requestState();
						fireCall("melleraNotReady");
					}
				}
				break;
			case "callNotification":
				onCallNotification(details);
				break;
			case "systemError":
				String error = details.getString("error");
				if (isAuthedZDial && (error.equals("networkFailure") || error.equals("unreachableDNS")))
					deauth(DeauthEvent.DEAUTH_NETWORK_FAILURE);
				break;
		}
	}

	private void fireCall(String reason) {
		Bundle data = ZCoreManager.event(reason);
		data.putString("phoneNumber", device == null ? null : device.phoneNumber);
		ZCoreManager.fire(OnCallEvent.class, data);
	}

	// Calls and call history.

	/** The history as the core last gave it, oldest first. */
	private Call[] callHistory = new Call[0];
	/** The alias of the caller that rang last, and when the call on line 0 connected (0: not). */
	private String callerAlias;
	private long connectedAt;
	/** The last call ended unreachable, and no call information was asked for since. */
	private boolean lastCallUnreachable;

	public void placeCall(String number, String ctx) {
		callerAlias = null;
		command("makeCall", params("lineNum", 0, "dialString", number, "ctx", ctx));
	}

	public void answerCall() {
		command("answerCall", params("lineNum", 0));
	}

	public void dropCall(int line) {
		command("dropCall", params("lineNum", line));
	}

	public void showVideoComposer(boolean shown) {
		command("showVideoComposer", params("shown", shown));
	}

	/** The core's line 0 (getLineInfo) answers in onLineInfo. */
	public void requestCallInfo() {
		command("getLineInfo", params("lineNum", 0));
	}

	public void setDefaultMuteState(boolean muted) {
		command("setCoreSettings", params("coreSettings", params("micDefaultMutedOnCall", muted)));
	}

	public void setPrivacyMode(boolean privacy) {
		command("setCameraPrivacyMode", params("privacyMode", privacy));
	}

	/** syncHistory, then getHistory (onCoreResponse). */
	public void updateCallHistory() {
		command("syncHistory", params());
	}

	public Call[] getCallHistory() {
		return callHistory;
	}

	public void deleteCallHistory(boolean inCore) {
		callHistory = new Call[0];
		if (inCore)
			command("deleteHistory", params());
	}

	public void deleteCallHistoryItem(Call item) {
		List<Call> calls = new ArrayList<Call>(Arrays.asList(callHistory));
		for (Call c : callHistory)
			if (c.getId() == item.getId())
				calls.remove(c);
		callHistory = calls.toArray(new Call[0]);
		command("deleteHistoryEntry", params("id", item.getId()));
	}

	private void onHistory(JSONArray history) throws JSONException {
		Call[] calls = new Call[history.length()];
		for (int i = 0; i < calls.length; i++)
			calls[i] = new Call(history.getJSONObject(i));
		callHistory = calls;
		Bundle data = ZCoreManager.event("callHistory");
		data.putSerializable("calls", calls);
		ZCoreManager.fire(OnCallHistoryEvent.class, data);
	}

	/**
	 * The state of line 0 as OnCallEvent's callInformation; a free line has no call, unless its
	 * last call ended unreachable before the asker was listening: it hears callUnreachable.
	 */
	private void onLineInfo(JSONObject line) {
		Bundle data = ZCoreManager.event("callInformation");
		String state = line.optString("state", "FREE");
		if (state.equals("FREE") && lastCallUnreachable) {
			data = ZCoreManager.event("callUnreachable");
		} else if (state.equals("FREE")) {
			data.putString("failed", "CALL_NOT_PRESENT");
		} else {
			String remote = line.optString("remoteParty");
			data.putString("phoneNumber", remote);
			data.putString("callerId", callerAlias != null ? callerAlias : remote);
			data.putString("status", "STATE_" + state);
			data.putBoolean("hold", line.optBoolean("onHold"));
			data.putLong("uptime", connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt);
		}
		lastCallUnreachable = false;
		ZCoreManager.fire(OnCallEvent.class, data);
	}

	/** The core's callNotification as OnCallEvent's reasons; the in-call screen goes at the end. */
	private void onCallNotification(JSONObject details) throws JSONException {
		switch (details.getString("type")) {
			case "STATE_INCOMING":
				JSONObject caller = details.getJSONObject("remotePartyInfo");
				callerAlias = caller.optString("alias", null);
				Bundle data = ZCoreManager.event("incomingCall");
				for (String key : new String[] {"id", "alias", "productID", "versionID"})
					data.putString(key, caller.optString(key, null));
				ZCoreManager.fire(OnCallEvent.class, data);
				break;
			case "STATE_CONNECTED":
				connectedAt = System.currentTimeMillis();
				ZCoreManager.fire(OnCallEvent.class, ZCoreManager.event("callConnected"));
				break;
			case "STATE_DISCONNECTED":
				connectedAt = 0;
				showVideoComposer(false);
				boolean unreachable = details.getString("subtype").equals("DISCONNECTED_UNREACHABLE");
				lastCallUnreachable = unreachable;
				ZCoreManager.fire(OnCallEvent.class, ZCoreManager.event(unreachable ? "callUnreachable" : "callDisconnected"));
				break;
		}
	}

	/** Command params from keys and values; null values are left out. */
	private static JSONObject params(Object... keysAndValues) {
		JSONObject params = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2)
				params.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return params;
	}

	// Address book.

	/** The account's address book as last fetched, for the session and the change count it was fetched at. */
	private Contact[] addressBook;
	private String addressBookSession;
	private int addressBookFetched;
	/** Changes sent to the address book: a cached book fetched before the last one is out of date. */
	private int addressBookVersion = 0;
	/** The phone's own contacts as last read, or null. */
	private Contact[] phoneContacts;
	/** The account's devices as last listed. */
	private Device[] cachedDevices = new Device[0];
	private static volatile String remoteServer = origin(DEFAULT_ZDIAL_URL);

	/**
	 * The server that avatar paths (Contact.avatarUrl) are on: the scheme, host and port of the
	 * ZDial setting.
	 */
	public static String getRemoteServer() {
		return remoteServer;
	}

	private static String origin(String url) {
		Uri uri = Uri.parse(url);
		return uri.getScheme() + "://" + uri.getEncodedAuthority();
	}

	/**
	 * Fires OnAddressBookEvent.onContactList with the account's entries, from the cache unless
	 * refresh or a change was sent since, and the phone's contacts if includeLocal, read again if
	 * refreshLocal or not read yet.
	 */
	public void requestAddressBook(final boolean refresh, final boolean includeLocal, final boolean refreshLocal) {
		if (session == null)
			return;
		remoteServer = origin(preferences.getString(PREF_ZDIAL_URL, DEFAULT_ZDIAL_URL));
		if (!refresh && addressBook != null && session.equals(addressBookSession) && addressBookFetched == addressBookVersion) {
			fireContactList(true, includeLocal, refreshLocal);
			return;
		}
		final String fetchSession = session;
		final int version = addressBookVersion;
		zdial(ZDialCall.API_ADDRESS_BOOK_INDEX, null, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				JSONArray entries = json.getJSONArray("entries");
				addressBook = new Contact[entries.length()];
				for (int i = 0; i < addressBook.length; i++)
					addressBook[i] = new Contact(entries.getJSONObject(i));
				addressBookSession = fetchSession;
				addressBookFetched = version;
				fireContactList(false, includeLocal, refreshLocal);
			}
		});
	}

	private void fireContactList(boolean melleraCacheUsed, boolean includeLocal, boolean refreshLocal) {
		List<Contact> contacts = new ArrayList<Contact>(Arrays.asList(addressBook));
		boolean phoneCacheUsed = includeLocal && !refreshLocal && phoneContacts != null;
		if (includeLocal) {
			if (!phoneCacheUsed)
				phoneContacts = readPhoneContacts();
			contacts.addAll(Arrays.asList(phoneContacts));
		}
		Bundle data = ZCoreManager.event("contactList");
		data.putParcelableArray("contacts", contacts.toArray(new Contact[contacts.size()]));
		data.putBoolean("melleraCacheUsed", melleraCacheUsed);
		data.putBoolean("phoneCacheUsed", phoneCacheUsed);
		ZCoreManager.fire(OnAddressBookEvent.class, data);
	}

	/** The phone's contacts with a number: one contact each, id the negated row id. */
	private Contact[] readPhoneContacts() {
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Contact c = new Contact();
				c.id = -cursor.getInt(0);
				c.label = cursor.isNull(1) ? "" : cursor.getString(1);
				c.address = cursor.getString(2);
				c.isPhoneContact = true;
				contacts.add(c);
			}
			cursor.close();
		}
		return contacts.toArray(new Contact[contacts.size()]);
	}

	/** Adds an entry, then uploads its avatar from the image file at avatarPath, if one is given. */
	public void addAddressBookEntry(Contact contact, String avatarPath) {
		if (session == null)
			return;
		final byte[] avatar = readImage(avatarPath);
		addressBookVersion++;
		zdial(ZDialCall.API_ADDRESS_BOOK_CREATE, json(contact), new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				ZCoreManager.fire(OnAddressBookEvent.class, ZCoreManager.event("updateSuccess"));
				if (avatar != null)
					updateAvatar(json.getJSONObject("entry").getInt("id"), avatar);
			}
		});
	}

	/**
	 * Changes an entry, then removes its avatar (deleteAvatar) or uploads a new one from the image
	 * file at avatarPath.
	 */
	public void updateAddressBookEntry(final Contact contact, final boolean deleteAvatar, String avatarPath) {
		if (session == null)
			return;
		final byte[] avatar = readImage(avatarPath);
		addressBookVersion++;
		zdial(ZDialCall.API_ADDRESS_BOOK_UPDATE, json(contact), new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) {
				ZCoreManager.fire(OnAddressBookEvent.class, ZCoreManager.event("updateSuccess"));
				if (deleteAvatar || avatar != null)
					updateAvatar(contact.id, deleteAvatar ? null : avatar);
			}
		}, contact.id);
	}

	public void deleteAddressBookEntry(int id) {
		if (session == null)
			return;
		addressBookVersion++;
		zdial(ZDialCall.API_ADDRESS_BOOK_DESTROY, null, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) {
				ZCoreManager.fire(OnAddressBookEvent.class, ZCoreManager.event("updateSuccess"));
			}
		}, id);
	}

	/** Uploads an entry's avatar, or removes it (null). */
	private void updateAvatar(int id, byte[] avatar) {
		JSONObject body = null;
		try {
			if (avatar != null)
				body = new JSONObject().put("image", Base64.encodeToString(avatar, Base64.NO_WRAP));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		addressBookVersion++;
		zdial(avatar == null ? ZDialCall.API_AVATARS_DESTROY : ZDialCall.API_AVATARS_UPDATE, body, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) {
				ZCoreManager.fire(OnAddressBookEvent.class, ZCoreManager.event("avatarUpdated"));
			}
		}, id);
	}

	private static byte[] readImage(String path) {
		if (path == null)
			return null;
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			Log.e(TAG, "Avatar " + path + ": " + e);
			return null;
		}
	}

	private static JSONObject json(Contact contact) {
		try {
			return contact.toJSON();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The cached entry with this number (or SIP address), among the phone's contacts too if includeLocal. */
	public Contact getCachedAddressEntryByNumber(String number, boolean includeLocal) {
		String wanted = digits(number);
		if (wanted.isEmpty())
			return null;
		if (addressBook != null && session != null && session.equals(addressBookSession))
			for (Contact c : addressBook)
				if (digits(c.address).equals(wanted))
					return c;
		if (includeLocal && phoneContacts != null)
			for (Contact c : phoneContacts)
				if (digits(c.address).equals(wanted))
					return c;
		return null;
	}

	/** The account's device with this number, from the last list of devices. */
	public Device getCachedDeviceEntryByNumber(String number) {
		String wanted = digits(number);
		if (session == null || wanted.isEmpty())
			return null;
		for (Device d : cachedDevices)
			if (digits(d.phoneNumber).equals(wanted))
				return d;
		return null;
	}

	/**
	 * The digits of a number or SIP address ("sip:1 (555) 010-1001@host" gives 5550101001),
	 * without the leading 1 of an 11-digit number.
	 */
	static String digits(String number) {
		if (number == null)
			return "";
		int at = number.indexOf('@');
		String digits = (at < 0 ? number : number.substring(0, at)).replaceAll("[^0-9]", "");
		return digits.length() == 11 && digits.charAt(0) == '1' ? digits.substring(1) : digits;
	}

	// Sign-up, numbers and locations.

	/** The account's locations as last fetched, and the session they belong to. */
	private Location[] locations;
	private String locationsSession;

	/** The server answers {"status": "CREATED"} or "ADDRESS" with the address it proposes. */
	public void createUser(JSONObject body) {
		zdial(ZDialCall.API_CUSTOMERS_CREATE, body, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				if (json.getString("status").equals("CREATED")) {
					ZCoreManager.fire(OnAccountEvent.class, ZCoreManager.event("accountCreated"));
				} else {
					Bundle data = ZCoreManager.event("accountNotCreated");
					data.putString("message", json.optString("message"));
					data.putString("address", json.getJSONObject("address").toString());
					ZCoreManager.fire(OnAccountEvent.class, data);
				}
			}
		});
	}

	public void requestLocations(boolean refresh) {
		if (session == null)
			return;
		if (!refresh && locations != null && session.equals(locationsSession)) {
			fireLocations();
			return;
		}
		final String asked = session;
		zdial(ZDialCall.API_LOCATIONS_INDEX, null, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				JSONArray list = json.getJSONArray("locations");
				locations = new Location[list.length()];
				for (int i = 0; i < locations.length; i++)
					locations[i] = new Location(list.getJSONObject(i).toString());
				locationsSession = asked;
				fireLocations();
			}
		});
	}

	private void fireLocations() {
		Bundle data = ZCoreManager.event("receivedLocations");
		data.putParcelableArray("locations", locations);
		ZCoreManager.fire(OnLocationEvent.class, data);
	}

	/**
	 * The server answers {"status": "SAVED"} or "VERIFY" with the address it proposes; a refusal
	 * (a missing field) goes to onAddressUpdateFailed.
	 */
	public void saveLocation(Location location, final boolean create) {
		ZDialReply reply = new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				if (json.getString("status").equals("VERIFY")) {
					Bundle data = ZCoreManager.event("serverRequestingVerify");
					data.putParcelable("location", new Location(json.getJSONObject("location").toString()));
					ZCoreManager.fire(OnLocationEvent.class, data);
				} else {
					ZCoreManager.fire(OnLocationEvent.class, ZCoreManager.event(create ? "addressAddSuccess" : "addressUpdateSuccess"));
				}
			}

			@Override
			public void onRefused(ZDialCall call, JSONObject json) {
				Bundle data = ZCoreManager.event("addressUpdateFailed");
				data.putStringArray("errors", errors(json));
				ZCoreManager.fire(OnLocationEvent.class, data);
			}
		};
		try {
			if (create)
				zdial(ZDialCall.API_LOCATIONS_CREATE, location.toJSON(), reply);
			else
				zdial(ZDialCall.API_LOCATIONS_UPDATE, location.toJSON(), reply, location.id);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** OnNumberEvent decodes the server's answer itself, from "response". */
	public void requestNumbers(int locationId, int areaCode) {
		ZDialReply reply = new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				ZCoreManager.fire(OnNumberEvent.class, data);
			}
		};
		try {
			if (areaCode == -1)
				zdial(ZDialCall.API_AREA_CODES_INDEX, null, reply, locationId);
			else
				zdial(ZDialCall.API_NUMBERS_ORDER, new JSONObject().put("area_code", String.valueOf(areaCode)), reply, locationId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// Profile, devices, 1Number and information.

	public void requestProfile() {
		zdial(ZDialCall.API_PROFILE_SHOW, null, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				Bundle data = ZCoreManager.event("profileFetch");
				data.putString("profile", json.getJSONObject("profile").toString());
				ZCoreManager.fire(OnProfileEvent.class, data);
			}
		});
	}

	public void updateProfile(Profile profile) {
		JSONObject body;
		try {
			body = new JSONObject().put("profile", profile.toJSON());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		zdial(ZDialCall.API_PROFILE_UPDATE, body, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) {
				fireProfileUpdate(true, new String[0]);
			}

			@Override
			public void onRefused(ZDialCall call, JSONObject json) {
				fireProfileUpdate(false, errors(json));
			}

			@Override
			public void onNetworkFailure(ZDialCall call) {
				fireProfileUpdate(false, new String[0]);
				super.onNetworkFailure(call);
			}
		});
	}

	private static void fireProfileUpdate(boolean success, String[] reasons) {
		Bundle data = ZCoreManager.event("profileUpdate");
		data.putBoolean("success", success);
		data.putStringArray("reasons", reasons);
		ZCoreManager.fire(OnProfileEvent.class, data);
	}

	/**
	 * The login keeps its number; an empty password keeps the old one. A change logs in again.
	 */
	public void updateUsernameAndPassword(String username, String password) {
		if (user == null)
			return;
		if (password == null || password.isEmpty())
			password = user.getPassword();
		if (username.equals(user.getUsername()) && password.equals(user.getPassword()))
			return;
		UserToken changed = new UserToken(username, password);
		changed.setPhoneNumber(user.getPhoneNumber());
		changeUser(changed);
		login();
	}

	public void updateDevice(Device changed) {
		JSONObject body;
		try {
			body = new JSONObject().put("device", changed.toJSON());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		zdial(ZDialCall.API_DEVICES_UPDATE, body, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) {
				fireListUpdated(true, new String[0]);
			}

			@Override
			public void onRefused(ZDialCall call, JSONObject json) {
				super.onRefused(call, json);
				fireListUpdated(false, errors(json));
			}

			@Override
			public void onNetworkFailure(ZDialCall call) {
				super.onNetworkFailure(call);
				fireListUpdated(false, new String[0]);
			}
		}, changed.id);
	}

	private static void fireListUpdated(boolean success, String[] messages) {
		Bundle data = ZCoreManager.event("listUpdated");
		data.putBoolean("success", success);
		data.putStringArray("messages", messages);
		ZCoreManager.fire(OnDevicesEvent.class, data);
	}

	public void requestOneNumber() {
		zdial(ZDialCall.API_ONE_NUMBER_SHOW, null, new OneNumberReply());
	}

	/** A refusal or no answer is a failed update. */
	public void updateOneNumber(OneNumber oneNumber) {
		JSONObject body;
		try {
			body = new JSONObject().put("one_number", oneNumber.toJSON());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		zdial(ZDialCall.API_ONE_NUMBER_UPDATE, body, new OneNumberReply() {
			@Override
			public void onRefused(ZDialCall call, JSONObject json) {
				fireOneNumberFailed(TextUtils.join("\n", errors(json)));
			}

			@Override
			public void onNetworkFailure(ZDialCall call) {
				super.onNetworkFailure(call);
				fireOneNumberFailed("No answer from the server.");
			}
		});
	}

	/** The account's 1Number, fetched or saved. */
	private static class OneNumberReply extends ZDialReply {
		@Override
		public void onSuccess(JSONObject json) throws JSONException {
			Bundle data = ZCoreManager.event("incomingOneNumber");
			data.putString("oneNumber", json.getJSONObject("one_number").toString());
			ZCoreManager.fire(OnOneNumberEvent.class, data);
		}
	}

	private static void fireOneNumberFailed(String message) {
		Bundle data = ZCoreManager.event("updateFailed");
		data.putString("message", message);
		ZCoreManager.fire(OnOneNumberEvent.class, data);
	}

	/** The Mellera core's version comes back in onResponse. */
	public void requestMelleraInfo() {
		command("getAppInfo", new JSONObject());
	}

	// Video mail.

	public void requestVideoMail() {
		if (session == null)
			return;
		zdial(ZDialCall.API_VIDEOMAIL_INDEX, null, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				Bundle data = ZCoreManager.event("index");
				data.putString("index", json.getJSONArray("messages").toString());
				ZCoreManager.fire(OnVideoMailEvent.class, data);
			}
		});
	}

	/**
	 * Writes the message's video to the cache as a .3gp file (in the external cache, where a
	 * player can read it, if there is one).
	 */
	public void loadVideoMail(final Message message) {
		zdial(ZDialCall.API_VIDEOMAIL_SHOW, null, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
				File file = new File(dir, "videomail-" + message.id + ".3gp");
				try (OutputStream out = new FileOutputStream(file)) {
					out.write(Base64.decode(json.getString("video"), Base64.DEFAULT));
				} catch (IOException e) {
					throw new JSONException("video mail " + message.id + ": " + e);
				}
				Bundle data = ZCoreManager.event("download");
				data.putString("file", file.getPath());
				ZCoreManager.fire(OnVideoMailEvent.class, data);
			}
		}, message.id);
	}

	public void deleteVideoMail(Message message) {
		zdial(ZDialCall.API_VIDEOMAIL_DESTROY, null, new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) {
				fireRemove(true, json.optString("message"));
			}

			@Override
			public void onRefused(ZDialCall call, JSONObject json) {
				fireRemove(false, String.join(" ", errors(json)));
			}
		}, message.id);
	}

	private void fireRemove(boolean success, String message) {
		Bundle data = ZCoreManager.event("remove");
		data.putBoolean("success", success);
		data.putString("message", message);
		ZCoreManager.fire(OnVideoMailEvent.class, data);
	}

	/** Sets the message's status (READ or UNREAD) and sends it: {"id", "mailbox_id", "status"}. */
	public void updateVideoMail(Message message, boolean read) {
		message.status = read ? "READ" : "UNREAD";
		zdial(ZDialCall.API_VIDEOMAIL_UPDATE, message.toUpdateJSONObject(), new ZDialReply() {
			@Override
			public void onSuccess(JSONObject json) {
			}
		}, message.id);
	}
}
