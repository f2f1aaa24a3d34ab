package com.cyveza.libzfive;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyveza.libzfive.objects.Call;
import com.cyveza.libzfive.objects.Contact;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.Location;
import com.cyveza.libzfive.objects.Message;
import com.cyveza.libzfive.objects.OneNumber;
import com.cyveza.libzfive.objects.Profile;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.ZCoreService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's way into libzfive, all static. spinUp starts ZCoreService; every request runs on the
 * service on the main thread (queued until the service is up) and answers with events. Listeners
 * are kept with their context and key; an event is a Bundle whose "reason" (or "response") names
 * it, fired with fire(EventClass, bundle) to every listener of that class through
 * GenericEvent.onFired, on the main thread.
 *
 * A new request: a static method here that hands it to a ZCoreService method with call(...).
 */
public class ZCoreManager {

	private interface Request {
		void run(ZCoreService service);
	}

	private static class Listener {
		final Context context;
		final String key;
		final GenericEvent event;

		Listener(Context context, String key, GenericEvent event) {
			this.context = context;
			this.key = key;
			this.event = event;
		}
	}

	private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private static final List<Request> pending = new ArrayList<Request>();
	private static Application application;
	private static ZCoreService service;
	private static volatile boolean registerState = false;

	public static void spinUp(Application app) {
		application = app;
		if (service == null)
			app.startService(new Intent(app, ZCoreService.class));
	}

	/**
	 * Drops every listener and stops the service.
	 */
	public static void spinDown() {
		listeners.clear();
		pending.clear();
		if (service != null)
			service.shutDown();
		service = null;
		if (application != null)
			application.stopService(new Intent(application, ZCoreService.class));
	}

	/**
	 * Called by ZCoreService when it starts: runs the requests made before.
	 */
	public static void onServiceStarted(ZCoreService started) {
		service = started;
		List<Request> waiting = new ArrayList<Request>(pending);
		pending.clear();
		for (Request r : waiting)
			r.run(started);
	}

	public static void onServiceStopped(ZCoreService stopped) {
		if (service == stopped)
			service = null;
	}

	private static void call(final Request request) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(() -> call(request));
		} else if (service == null) {
			pending.add(request);
		} else {
			request.run(service);
		}
	}

	// Listeners.

	public static void addEventListener(Context context, String key, GenericEvent... events) {
		for (GenericEvent event : events) {
			boolean known = false;
			for (Listener l : listeners)
				known |= l.event == event;
			if (!known)
				listeners.add(new Listener(context, key, event));
		}
	}

	public static void removeEventListener(GenericEvent event) {
		for (Listener l : listeners)
			if (l.event == event)
				listeners.remove(l);
	}

	public static void removeEventListener(String key, Class<? extends GenericEvent> type) {
		for (Listener l : listeners)
			if (l.key.equals(key) && type.isInstance(l.event))
				listeners.remove(l);
	}

	public static void removeAllEventListeners(Context context) {
		for (Listener l : listeners)
			if (l.context == context)
				listeners.remove(l);
	}

	/**
	 * A new event Bundle with its reason.
	 */
	public static Bundle event(String reason) {
		Bundle data = new Bundle();
		data.putString("reason", reason);
		return data;
	}

	/**
	 * Hands the event to each listener of the given class that is still registered when its turn
	 * comes, on the main thread.
	 */
	public static void fire(final Class<? extends GenericEvent> type, final Bundle data) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (Listener l : listeners)
				if (type.isInstance(l.event) && listeners.contains(l))
					l.event.onFired(data, ZCoreManager.class.getClassLoader());
		});
	}

	// Requests.

	/** Fires OnStateEvent.currentState. */
	public static void requestState() {
		call(ZCoreService::requestState);
	}

	/** The user that login() uses; kept across restarts. */
	public static void changeUser(final UserToken user) {
		call(s -> s.changeUser(user));
	}

	/**
	 * Logs in to ZDial. Without a phone number the account's devices come back (OnDevicesEvent,
	 * isLogin) to choose one; with one, ZDial binds it and the Mellera core signs in with it.
	 */
	public static void login() {
		call(ZCoreService::login);
	}

	/** Ends the login; OnStateEvent.deauthEvent(DEAUTH_LOGOUT) follows. */
	public static void logout() {
		call(ZCoreService::logout);
	}

	/** Makes the stored user current; it comes back in currentState. */
	public static void loadStoredUser() {
		call(ZCoreService::loadStoredUser);
	}

	/** Stores a user for loadStoredUser; null clears it. */
	public static void storeUser(final UserToken user) {
		call(s -> s.storeUser(user));
	}

	/** Whether the number's E911 address is verified, as the app last set it. */
	public static boolean getRegisterState() {
		return registerState;
	}

	public static void setRegisterState(boolean state) {
		registerState = state;
	}

	/** Fires OnDevicesEvent.onListReceived with the account's devices. */
	public static void requestDevices() {
		call(ZCoreService::requestDevices);
	}

	// Calls and call history.

	/** Calls a number (or SIP address) on line 0; OnCallEvent tells how it goes. ctx is the core's call context. */
	public static void placeCall(final String number, final String ctx) {
		call(s -> s.placeCall(number, ctx));
	}

	/** Answers the ringing call. */
	public static void answerCall() {
		call(ZCoreService::answerCall);
	}

	/** Ends or declines the call on the line. */
	public static void dropCall(final int line) {
		call(s -> s.dropCall(line));
	}

	/** Shows or hides the SDK's in-call screen. */
	public static void showVideoComposer(final boolean shown) {
		call(s -> s.showVideoComposer(shown));
	}

	/** Fires OnCallEvent.callInfo, or invalidCall when no call is on (callUnreachable once after an unreachable call). */
	public static void requestCallInfo() {
		call(ZCoreService::requestCallInfo);
	}

	/** Whether calls start with the microphone muted. */
	public static void setDefaultMuteState(final boolean muted) {
		call(s -> s.setDefaultMuteState(muted));
	}

	/** Camera privacy (no video sent) on or off. */
	public static void setPrivacyMode(final boolean privacy) {
		call(s -> s.setPrivacyMode(privacy));
	}

	/** Syncs the core's call history; OnCallHistoryEvent fires onCallHistorySynced, then onCallHistory. */
	public static void updateCallHistory() {
		call(ZCoreService::updateCallHistory);
	}

	/** The call history as last received, oldest first. */
	public static Call[] getCallHistory() {
		return service == null ? new Call[0] : service.getCallHistory();
	}

	/** Forgets the history; with inCore, the core's history is deleted too. */
	public static void deleteCallHistory(final boolean inCore) {
		call(s -> s.deleteCallHistory(inCore));
	}

	public static void deleteCallHistoryItem(final Call item) {
		call(s -> s.deleteCallHistoryItem(item));
	}

	// Address book.

	/**
	 * Fires OnAddressBookEvent.onContactList with the address book, fetched again if refresh, and
	 * the phone's contacts too if includeLocal (read again if refresh).
	 */
	public static void requestAddressBook(boolean refresh, boolean includeLocal) {
		requestAddressBook(refresh, includeLocal, refresh);
	}

	/** As above; refreshLocal: read the phone's contacts again. */
	public static void requestAddressBook(final boolean refresh, final boolean includeLocal, final boolean refreshLocal) {
		call(s -> s.requestAddressBook(refresh, includeLocal, refreshLocal));
	}

	/** Adds an entry (onUpdateSuccess), with the avatar from the image file at avatarPath unless null (onAvatarUpdated). */
	public static void addAddressBookEntry(final Contact contact, final String avatarPath) {
		call(s -> s.addAddressBookEntry(contact, avatarPath));
	}

	public static void updateAddressBookEntry(final Contact contact) {
		call(s -> s.updateAddressBookEntry(contact, false, null));
	}

	/** Changes an entry, and removes its avatar if deleteAvatar (onAvatarUpdated). */
	public static void updateAddressBookEntry(final Contact contact, final boolean deleteAvatar) {
		call(s -> s.updateAddressBookEntry(contact, deleteAvatar, null));
	}

	/** Changes an entry and uploads its avatar from the image file at avatarPath (onAvatarUpdated). */
	public static void updateAddressBookEntry(final Contact contact, final String avatarPath) {
		call(s -> s.updateAddressBookEntry(contact, false, avatarPath));
	}

	public static void deleteAddressBookEntry(final int id) {
		call(s -> s.deleteAddressBookEntry(id));
	}

	/** The entry of the last address book with this number or SIP address, or null; includeLocal: the phone's contacts too. */
	public static Contact getCachedAddressEntryByNumber(String number, boolean includeLocal) {
		return service == null ? null : service.getCachedAddressEntryByNumber(number, includeLocal);
	}

	/** The account's device with this number, from the last list of devices, or null. */
	public static Device getCachedDeviceEntryByNumber(String number) {
		return service == null ? null : service.getCachedDeviceEntryByNumber(number);
	}

	// Sign-up, numbers and locations.

	/**
	 * Creates a ZDial account: OnAccountEvent.accountCreated, accountNotCreated with the address the
	 * server proposes, or OnErrorEvent(API_CUSTOMERS_CREATE) with the refused fields. secQuestion is
	 * the index in the server's list of security questions; the ints that are flags are 1 or 0.
	 */
	public static void createUser(String first, String last, String user, String pwd, String pwdConfirm,
			String email, String emailConfirm, String smsNumber, int smsAgree, int secQuestion, String answer,
			String street, String street2, String city, String state, String zip, int failureCount,
			String promo, int terms, int newsletter) {
		final JSONObject body;
		try {
			body = new JSONObject()
					.put("first_name", first).put("last_name", last)
					.put("username", user).put("password", pwd).put("password_confirmation", pwdConfirm)
					.put("email", email).put("email_confirmation", emailConfirm)
					.put("sms_number", smsNumber).put("sms_agree", smsAgree)
					.put("security_question", secQuestion).put("security_answer_value", answer)
					.put("address", new JSONObject().put("street", new JSONArray().put(street).put(street2))
							.put("city", city).put("state", state).put("zip", zip).put("failure_count", failureCount))
					.put("promo_code", promo).put("terms", terms).put("newsletter", newsletter);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		call(s -> s.createUser(body));
	}

	/** Fires OnLocationEvent.onReceivedLocations; without refresh, the list last fetched will do. */
	public static void requestLocations(final boolean refresh) {
		call(s -> s.requestLocations(refresh));
	}

	/** OnLocationEvent: onAddressAddSuccess, onServerRequestingVerify or onAddressUpdateFailed. */
	public static void createLocation(final Location location) {
		call(s -> s.saveLocation(location, true));
	}

	/** OnLocationEvent: onAddressUpdateSuccess, onServerRequestingVerify or onAddressUpdateFailed. */
	public static void updateLocation(final Location location) {
		call(s -> s.saveLocation(location, false));
	}

	/**
	 * OnNumberEvent: areaCode -1 lists the area codes of the numbers free for the location;
	 * another orders a number in that area code for the account.
	 */
	public static void requestNumbers(final int locationId, final int areaCode) {
		call(s -> s.requestNumbers(locationId, areaCode));
	}

	// Profile, devices, 1Number and information.

	/** Fires OnProfileEvent.profileFetch with the account's profile. */
	public static void requestProfile() {
		call(ZCoreService::requestProfile);
	}

	/** Fires OnProfileEvent.profileUpdate. */
	public static void updateProfile(final Profile profile) {
		call(s -> s.updateProfile(profile));
	}

	/**
	 * The login's new username and password (an empty password keeps the old one); a change logs
	 * in again with them.
	 */
	public static void updateUsernameAndPassword(final String username, final String password) {
		call(s -> s.updateUsernameAndPassword(username, password));
	}

	/** Saves the device's settings; fires OnDevicesEvent.onListUpdated. */
	public static void updateDevice(final Device device) {
		call(s -> s.updateDevice(device));
	}

	/** Fires OnOneNumberEvent.onIncomingOneNumber. */
	public static void requestOneNumber() {
		call(ZCoreService::requestOneNumber);
	}

	/** Saves the 1Number; fires onIncomingOneNumber with it, or onUpdateFailed. */
	public static void updateOneNumber(final OneNumber oneNumber) {
		call(s -> s.updateOneNumber(oneNumber));
	}

	/** Fires OnInformationEvent.melleraVersion with the Mellera core's version. */
	public static void requestMelleraInfo() {
		call(ZCoreService::requestMelleraInfo);
	}

	// Video mail.

	/** Fires OnVideoMailEvent.onIndex with the video mails of the account's numbers. */
	public static void requestVideoMail() {
		call(ZCoreService::requestVideoMail);
	}

	/** Downloads the message's video; OnVideoMailEvent.onDownload gets the file. */
	public static void loadVideoMail(final Message message) {
		call(s -> s.loadVideoMail(message));
	}

	/** Deletes the message; OnVideoMailEvent.onRemove tells how it went. */
	public static void deleteVideoMail(final Message message) {
		call(s -> s.deleteVideoMail(message));
	}

	/** Marks the message read or unread at the server. */
	public static void updateVideoMail(final Message message, final boolean read) {
		call(s -> s.updateVideoMail(message, read));
	}
}
