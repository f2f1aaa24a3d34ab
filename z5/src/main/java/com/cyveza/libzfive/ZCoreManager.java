package com.cyveza.libzfive;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyveza.libzfive.objects.Contact;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.ZCoreService;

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

	// Profile, devices, 1Number and information.

	// Video mail.
}
