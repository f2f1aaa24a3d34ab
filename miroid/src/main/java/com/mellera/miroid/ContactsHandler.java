package com.mellera.miroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.ContactsAdapter;
import com.mellera.miroid.ui.SettingsActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Maintains updated contacts database learned from the Core
 */
public class ContactsHandler implements Runnable, CoreEventReceiver, CoreResponseReceiver {
	/**
	 * For system debugging purpose
	 */
	private static final String TAG = "Miroid.ContactsHandler";

	/**
	 * List of contacts that must be shown in the application
	 */
	private ContactsAdapter contactsAdapter_;
	
	/**
	 * All contacts so that when asking information about a
	 * specific contact we do not have to read the database
	 */
	private HashMap<Integer,JSONObject> jsonContacts_;

	/**
	 * Reference to the application
	 */
	private MiroidApplication app_;
	
	/**
	 * Background thread for synchronize the database and manage search requests
	 */
	private Thread thread_;
	/**
	 * Checked by both waiting loops in run(); the constructor clears it.
	 */
	private boolean threadMustStop_;
	
	/**
	 * Reference activity (must be updated when the contact list changes)
	 */
	private ContactListActivity contactListActivity_;
	
	/**
	 * Current search string
	 */
	private String searchString_;
	
	/**
	 * Thread synchronization object
	 */
	private Object syncObj_ = new Object();
	
	/**
	 * Tells if the system is in synchronization
	 */
	private boolean syncing_ = false;
	
	/**
	 * Tells if the system is in search
	 */
	private boolean searchInprogress_ = false;
	
	/**
	 * Tells if the synchronization was completed correctly
	 */
	private boolean syncCompletedCorrectlly_ = false;
	
	/**
	 * Last search time
	 */
	private long lastSearchRequestMillis_;
	
	/**
	 * Constructor
	 * @param app the reference to the application
	 */
	public ContactsHandler(MiroidApplication app) {
		app_ = app;
		contactsAdapter_ = new ContactsAdapter(app);
		jsonContacts_ = new HashMap<Integer,JSONObject>();
		threadMustStop_ = false;
		
		// Sync contacts?
		isInSynchronization_ = false;
		
		// Started last, so app_, the adapter and the cache are assigned before run() reads them.
		// Writes made before start() are visible to the new thread.
		thread_ = new Thread(this);
		thread_.start();		
	}
	
	/**
	 * Sets the activity for the corresponding contact list Activity
	 * @param ac
	 */
	public synchronized void setActivity(ContactListActivity ac) {
		contactsAdapter_.setContext(ac);
		contactListActivity_ = ac;
	}
	
	/**
	 * Returns the adapter for this contacts list
	 * @return the adapter for this contact list
	 */
	public ContactsAdapter getAdapter() {
		return contactsAdapter_;
	}
	
	/**
	 * Gets the specified contact
	 * @param id the contact identifier
	 * @return the contact
	 */
	public synchronized JSONObject getContact(int id) {
		return jsonContacts_.get(id);
	}

	/**
	 * Gets the specified contact by the corresponding sip URI
	 * @param sipUri the URI of the contact to look for
	 * @return a JSONObject containing the information about the contact
	 */
	public synchronized JSONObject getContactBySipUri(String sipUri) {
		Iterator<JSONObject> i;
		JSONObject contact, ret;
		// Linear scan of the cache. HashMap order is unspecified, so with duplicate sip_id values
		// any one of them may be returned. A contact without sip_id makes getString throw; it is
		// logged and skipped.
		i = jsonContacts_.values().iterator();
		ret = null;
		while (i.hasNext()) {
			contact = i.next();
			try {
				String sipid = contact.getString("sip_id");
				if (sipid==null) {
					continue;
				}
				// sipUri must not be null, since equals is called on it.
				if (!sipUri.equals(sipid)) {
					continue;
				}
				ret = contact;
				break;
			} catch (JSONException ex) {
			    Log.d(TAG, "Error: " + ex.getMessage());
			}
		}
		return ret;
	}
	
	/**
	 * Gets the associated contact information for the specified ChatParticipant
	 * @param p the ChatParticipant for which we are looking for contact information
	 * @return the contact information (JSONObject) for the specified ChatParticipant
	 */
	public synchronized JSONObject getContactByChatParticipant(ChatParticipant p) {
		JSONObject c;
		
		c = null;
		// Precedence: the local participant gets null, then a non-negative contact id, then a
		// non-empty SIP URI. A negative id with no URI gives null.
		if (p.self_) {
			// The local participant has no contact
		} else if (p.contactID_>=0) {
			c = getContact(p.contactID_);
		} else if (p.sipUri_!=null && p.sipUri_.length()>0) {
			c = getContactBySipUri(p.sipUri_);
		}
		return c;
	}
	
	/**
	 * Fill the chat participant with the information about the corresponding
	 * contact.
	 * 
	 * @param participant the ChatParticipant to fill
	 */
	public void fillChatParticipant(ChatParticipant participant) {
		// An unknown id leaves the participant unchanged. displayString_ may become null if the
		// contact lacks name fields.
		JSONObject contact = getContact(participant.contactID_);
		if (contact != null) {
			participant.displayString_ = getDisplayNameFromContact(contact);
			participant.sipUri_ = contact.optString("sip_id", "");
		}		
	}
	
	/**
	 * True if the system is doing synchronization with the server
	 * @return true if the system is doing synchronization
	 */
	public boolean isSyncing() {
		return syncing_;
	}
	
	/**
	 * Tells the core to execute a sync contacts operation
	 */
	public void startSyncContacts() {
		JSONObject json;
		JSONObject jsonParams;
		try {
			// Set before sending, and cleared only by the syncContacts response in onResponse.
			syncing_ = true;
			
			json = new JSONObject();
			json.put("broadcast", true);
			
			json.put("command", "syncContacts");
			
			jsonParams = new JSONObject();			
			json.put("params", jsonParams);			
			app_.processCommand(json);
		} catch (JSONException ex) {
		    Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
		}		
	}
	
	/**
	 * Gets contact list from the core
	 */
	public void getContacts(String search, boolean groupByStatus, boolean showUnaivable) {
		JSONObject json;
		JSONObject jsonParams;
		try {
			json = new JSONObject();			
			json.put("command", "getContacts");
			
			jsonParams = new JSONObject();			
			if (search!=null && search.length()>0) {
				// Set search clause
				JSONObject searchObj = new JSONObject();
				searchObj.put("text", search);			
				jsonParams.put("search", searchObj);
			}

			JSONObject orderBy = new JSONObject();
			orderBy.put("order", "ASC");
			JSONArray orderFields = new JSONArray();
			if (groupByStatus) {
				orderFields.put("presenceStatus");
			}
			orderFields.put("name");
			orderFields.put("surname");
			orderBy.put("fields", orderFields);		
			jsonParams.put("orderBy", orderBy);
			
			if (!showUnaivable) {
				// Filter unwanted status
				JSONArray filterFields = new JSONArray();
				
				JSONObject field = new JSONObject();
				field.put("presenceStatus", "UNKNOWN");
				filterFields.put(field);
				
				field = new JSONObject();
				field.put("presenceStatus", "AVAILABLE");
				filterFields.put(field);
				
				jsonParams.put("filter", filterFields);
			}
			json.put("params", jsonParams);			
			app_.processCommand(json);
		} catch (JSONException ex) {
		    Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
		}				
	}
	
	/**
	 * Tells the core to persist the specified contact
	 * @param id the id of the contact (-1 if is new)
	 * @param c the JSONObject that describe the contact
	 */
	public void saveContact(int id, JSONObject c) {
		JSONObject json;
		JSONObject jsonParams;
		try {
			json = new JSONObject();			
			json.put("command", "saveContact");
			
			jsonParams = new JSONObject();
			// We are modifying a contact?
			if (id>=0) {
				// A negative id, such as -1 for a new contact, sends no id field.
				jsonParams.put("id", id);
			}
			jsonParams.put("contact", c);
			json.put("params", jsonParams);
			app_.processCommand(json);
		} catch (JSONException ex) {
		    Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());		    
		}
	}
		
	/**
	 * Tells the core to delete the specified contact
	 * @param id the identifier of the contact that we want to delete
	 */
	public void deleteContact(int id) {
		JSONObject json;
		JSONObject jsonParams;
		try {
			json = new JSONObject();			
			json.put("command", "deleteContact");
			
			jsonParams = new JSONObject();
			jsonParams.put("id", id);
			json.put("params", jsonParams);
			
			app_.processCommand(json);
		} catch (JSONException ex) {
		    Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());		    
		}		
	}
	
	/**
	 * Performs a search of the specified string
	 * @param search the search string
	 */
	public void searchContact(String search) {
		// Only records the request; the background loop sends it. Fast typing therefore yields one
		// getContacts call with the latest string. A null or empty string clears searchInprogress_
		// but still reloads the unfiltered list.
		synchronized (syncObj_) {
			searchString_ = search;
			lastSearchRequestMillis_ = System.currentTimeMillis();
			searchInprogress_ = search!=null && search.length()>0;			
		}
	}
	
	/**
	 * Tells if there is a search in progress
	 * @return true if a search is in progress
	 */
	public boolean isSearchInprogress() {
		return searchInprogress_;
	}
	
	/**
	 * Waits for the specified sync operation to complete
	 */
	public synchronized void waitSyncCompleted() {
		try {
			// Waits until the syncContacts response has cleared syncing_ (set before the request is
			// sent), so a response that comes before the wait is not missed. Callers recheck
			// syncCompletedCorrectlly_.
			while (syncing_)
				this.wait();
		} catch (InterruptedException ex) {		    
		}
	}
	
	/**
	 * Notifies that the sync operation is completed
	 */
	public synchronized void notifySyncCompleted() {
		this.notifyAll();
	}
	
	@Override
	public void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
	    // Is executing a sync contacts?
	    try {	        
	        if (command.equals("syncContacts")) {
	            // syncing_ and the result are stored before notifying, so the woken thread sees
	            // this response's outcome. A missing returnValue counts as a failed sync.
	            syncing_ = false;
	            
                syncCompletedCorrectlly_ = jsonResult.optBoolean("returnValue", false);
                notifySyncCompleted();
	        }
	        if (command.equals("getContacts")) {
                // If "contacts" is missing, getJSONArray throws; the error is logged and the list
                // is left unchanged.
                JSONArray contacts = jsonResult.getJSONArray("contacts");
                
                // Load those contacts into the list
                loadContacts(contacts);
	        }
	        if (command.equals("saveContact")) {
	            // After a save the whole contact set is synced and reloaded, not patched locally.
	            refreshContactsAsync();
	        }
	    } catch (JSONException ex) {
	        Log.e(TAG, "Error occurred JSON response, command=\"" + command + "\", result=" + jsonResult.toString() + ", error: " + ex.getMessage());
	    }
	}

	@Override
	public void onEvent(String event, JSONObject jsonDetail, String rawEvent) {
		// The cache is updated from the event itself, then the list is queried again with the
		// current search and preferences. Unknown types still trigger the query; a missing type or
		// id throws and skips it.
		try {
			if (event.equals("contactNotification")) {
				String type = jsonDetail.getString("type");
				int id = jsonDetail.getInt("id");
				if (type.equals("updated") || type.equals("created")) {
					JSONObject contact = jsonDetail.getJSONObject("contact");
					synchronized (this) { jsonContacts_.put(id, contact); }
				} else if (type.equals("deleted")) {
					synchronized (this) { jsonContacts_.remove(id); }
				}
				// If something has changed
				// get contacts again
				getContacts(searchString_, groupByStatusContacts(),
						showUnavailableContacts());
			}
		} catch (JSONException ex) {
			Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
		}
	}
	
	/**
	 * Make sure that all callbacks that are not allowed to asynchronously update list view
	 * execute in UI thread
	 * @param contacts
	 */
	synchronized public void loadContacts(final JSONArray contacts) {
		// With an activity set, the adapter is refilled later on the UI thread; without one, it is
		// refilled now on the caller's thread. The id cache below is updated immediately in both
		// cases, so it can be ahead of the adapter.
		if (contactListActivity_ != null) {
			contactListActivity_.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					JSONObject contact;
					
					// Load data into the adapter
					try {
						// If an entry fails to parse, the list keeps the entries added before it,
						// and observers are still notified.
						contactsAdapter_.clear();
						for (int i=0; i<contacts.length(); i++) {
							contact = contacts.getJSONObject(i);
							contactsAdapter_.addContact(contact);
						}
					} catch (JSONException ex) {
					    Log.d(TAG, "Error: " + ex.getMessage());
					}
					contactsAdapter_.notifyDataSetChanged();
				}
			});
		} else {
			JSONObject contact;
			
			// Load data into the adapter
			try {
				contactsAdapter_.clear();
				for (int i=0; i<contacts.length(); i++) {
					contact = contacts.getJSONObject(i);
					contactsAdapter_.addContact(contact);
				}
			} catch (JSONException ex) {
			    Log.e(TAG, "Error: " + ex.getMessage());
			}			
		}
		
		// Cache entire contacts ID 
		JSONObject contact;
		// Entries are only added or replaced by id, never removed here. Contacts left out of a
		// search result stay cached, so getContact still finds them.
		for (int i=0; i<contacts.length(); i++) {
			try {
				contact = contacts.getJSONObject(i);
				jsonContacts_.put(contact.getInt("id"), contact);
			} catch (JSONException ex) {
			    Log.e(TAG, "Error: " + ex.getMessage());
			}
		}		
	}
	
	/**
	 * Refresh contacts asynchronously
	 */
	public boolean isInSynchronization_ = false;	
	public long lastStartedSyncTime_ = 0;
	public long lastRequestedSyncTime_ = 0;
	/**
	 * Only one refresh thread runs at a time. A call made while one is running just moves
	 * lastRequestedSyncTime_ forward, and the running thread does another round. Example: a round
	 * starts at t=1000 and a save arrives at t=1500; since 1500 >= 1000, the thread syncs again.
	 * The first call sets lastRequestedSyncTime_ to now against a start time of 0, so it always
	 * does at least one round.
	 */
	public void refreshContactsAsync() {
	    Runnable r = new Runnable() {		    
	        @Override
	        public void run() {
	            // Wait until the last initiated synchronization has finished
	            while (!syncCompletedCorrectlly_) {
	                try {
	                    Thread.sleep(1000);
	                } catch (InterruptedException e) {}
	            } 
	            // The test uses >=, so a request made in the same millisecond as the last start
	            // still triggers another round.
	            while (lastRequestedSyncTime_>=lastStartedSyncTime_) {
	                lastStartedSyncTime_ = System.currentTimeMillis();
                    // Cleared before sending, so only a new successful syncContacts response ends
                    // the inner loop.
                    syncCompletedCorrectlly_ = false;
                    
                    // Repeat synchronization until it end successfully
                    while (!syncCompletedCorrectlly_) {
                        // Synchronize (send the request)
                        startSyncContacts();
                        waitSyncCompleted();
                        // Wait a while because the failure can be caused by a temporary disconnection
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {}
                    }
	            }

            // We end and we are not more in synchronization
	        isInSynchronization_ = false;
            // Load the contacts
            getContacts(searchString_, groupByStatusContacts(), showUnavailableContacts());
	        }
	    };
	    
	    // If we are not synchronizing, start a thread that do the synchronization
	    if (!isInSynchronization_) {
	        isInSynchronization_ = true;
	        lastRequestedSyncTime_ = System.currentTimeMillis();

	        // check contacts
	        Thread refreshContactsThread = new Thread(r);
	        refreshContactsThread.start();	        
	    } else {
	        lastRequestedSyncTime_ = System.currentTimeMillis();
	    }
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Wait until the system has initialized
		// then synchronize and do a general search
		while (!threadMustStop_ && app_.getStatus()!=MiroidApplication.Status.INITIALIZATION_SUCCESSFUL) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {				
			}
		}
	
		// Sync contacts
		int numTrySync = 0;
		// Repeats the sync until the core reports success, pausing one second between tries.
		while (numTrySync<0 || !syncCompletedCorrectlly_) {
            // Synchronize (send the request)
            startSyncContacts();

		    // Wait until sync is completed
			// and repeat the synchronization operation until we get a positive
            // answer; this is done to minimize the effect of
            // a temporary lack of connection
			waitSyncCompleted();

			// Wait a while because the failure can be caused by a temporary disconnection
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			numTrySync++;
		}
				
		// Load contacts initially

		getContacts(searchString_, groupByStatusContacts(),
				showUnavailableContacts());
		
		while (!threadMustStop_) {
			// Is necessary to do a search?
			synchronized (syncObj_) {
				// Debounce: a search is sent only once the request is more than 100 ms old, and 0
				// means nothing is pending. Example: a request at t=10000 is skipped by a tick at
				// 10050 and sent by a tick at 10550. Holding syncObj_ here makes searchContact
				// block until the request has been sent.
				if (lastSearchRequestMillis_!=0 && lastSearchRequestMillis_<System.currentTimeMillis()-100) {
					// Do the search
					getContacts(searchString_, groupByStatusContacts(),
							showUnavailableContacts());
					
					lastSearchRequestMillis_ = 0;
				}
			}
			
			// Wait
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {				
			}
		}
	}
	
	/**
	 * Returns the last search string
	 * @return
	 */
	public String getLastSearchString() {
		return searchString_;
	}
	
	/**
	 * Gets the "show unavailable contacts" flag
	 * @return true if also unavailable contacts must be shown
	 */
	public boolean showUnavailableContacts() {
		boolean ret;
		// If presence is not enabled we cant'disable unavailable contact in the list
		if (!app_.isPresenceEnabled()) {
			// Without presence, all contacts are shown whatever the preference says. With
			// presence, the default is to hide them.
			ret = true;
		} else {
			SharedPreferences prefs = app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
			ret = prefs.getBoolean(app_.getString(R.string.key_presence_opt_show_unavailable), false);			
		}
		return ret;
	}
	
    /**
     * Gets the "group by status" flag for showing contacts
     * sorted by presence status groups
     * @return true if contacts sorted by status must be shown in separated groups 
     */
    public boolean groupByStatusContacts() {
        boolean ret;
        // If presence is not enabled we cant't group by status contacts
        if (!app_.isPresenceEnabled()) {
            // Without presence there is no grouping. With presence, grouping is on by default.
            ret = false;
        } else {
            SharedPreferences prefs = app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
            ret = prefs.getBoolean(app_.getString(R.string.key_presence_opt_group_by_status), true);            
        }
        return ret;
    }
	
    /**
     * Extracts from contact JSONObject the corresponding display name
     * @param contact the JSONObject of the contact
     * @return the display name
     */
	public static String getDisplayNameFromContact(JSONObject contact) {
    	// Examples: name "Ann" and surname "Lee" give "Ann Lee"; only a name gives "Ann"; both
    	// empty fall back to sip_id. Returns null if name or surname is absent, even when sip_id
    	// exists, or if sip_id is needed and absent.
    	String displayName = null;
    	String name, surname;
    	try {
    		// Extracts contact item
    		name = contact.getString("name"); 
    		surname = contact.getString("surname");
    		displayName = "";
    		if (name.length()>0 && surname.length()>0) {
        		displayName = name + " " + surname;
    		} else if (name.length()>0) {
    			displayName = name;
    		} else if (surname.length()>0) {
    			displayName = surname;
    		}
    		if (displayName.length()<=0) {
    			// Use sip uri as display
    			displayName = contact.getString("sip_id");
    		}
    	} catch (JSONException e) {
    	    Log.d(TAG, "Error: " + e.getMessage());
    	    displayName = null;
    	}
    	return displayName;
	}
}
