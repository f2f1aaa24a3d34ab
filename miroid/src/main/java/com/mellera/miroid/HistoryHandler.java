package com.mellera.miroid;

import android.util.Log;

import com.mellera.miroid.ui.HistoryActivity;
import com.mellera.miroid.ui.HistoryAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maintains call history
*
 */
public class HistoryHandler implements Runnable, CoreEventReceiver, CoreResponseReceiver {
    private final String TAG = "Miroid.HistoryHandler";

    /**
     * List of history entries that must be shown in the application
     */
    private HistoryAdapter history_;
    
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
     * Current search string
     */
    private String searchString_;

    /**
     * Last search time
     */
    private long lastSearchRequestMillis_;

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
     * Reference activity (must be updated when the history changes)
     */
    private HistoryActivity historyActivity_;

    /**
     * Constructor
     * @param app reference to the Miroid application
     */
    public HistoryHandler(MiroidApplication app) {
        history_ = new HistoryAdapter();
        app_ = app;
        threadMustStop_ = false;
        
        // Started last, so the adapter and app_ are assigned before run() reads them. Writes made
        // before start() are visible to the new thread.
        thread_ = new Thread(this);
        thread_.start();        
    }

    /**
     * Sets the activity for the corresponding history Activity
     * @param ac
     */
    public synchronized void setActivity(HistoryActivity ac) {
        history_.setContext(ac);
        historyActivity_ = ac;
    }

    /**
     * Returns the adapter for the history list
     * @return the adapter for the history list
     */
    public HistoryAdapter getAdapter() {
        return history_;
    }

    /**
     * Gets the specified history entry
     * @param id the entry identifier
     * @return the history entry
     */
    public JSONObject getEntry(int id) {
        return history_.getEntry(id);
    }

    /**
     * True if the system is doing synchronization with the server
     * @return true if the system is doing synchronization
     */
    public boolean isSyncing() {
        return syncing_;
    }

    /**
     * Tells the core to execute a sync history operation
     */
    public synchronized void startSyncHistory() {
        JSONObject json;
        JSONObject jsonParams;
        try {
            syncing_ = true;

            json = new JSONObject();
            json.put("command", "syncHistory");

            jsonParams = new JSONObject();            
            json.put("params", jsonParams);            
            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.d(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }        
    }

    /**
     * Gets history from the core
     */
    public void getHistory(String search) {
        JSONObject json;
        JSONObject jsonParams;
        try {
            json = new JSONObject();            
            json.put("command", "getHistory");
            
            jsonParams = new JSONObject();            
            // A null or empty search sends no search clause, so the whole history is returned.
            if (search!=null && search.length()>0) {
                // Set search clause
                JSONObject searchObj = new JSONObject();
                searchObj.put("text", search);            
                jsonParams.put("search", searchObj);
            }

            JSONObject orderBy = new JSONObject();
            // Newest entries first, by end_date.
            orderBy.put("order", "DESC");
            JSONArray orderFields = new JSONArray();
            orderFields.put("end_date");

            orderBy.put("fields", orderFields);        
            jsonParams.put("orderBy", orderBy);
            
            json.put("params", jsonParams);            
            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.d(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }                
    }

    /**
     * Tells the core to delete the specified history entry
     * @param id the identifier of the entry that we want to delete
     */
    public void deleteHistoryEntry(int id) {
        JSONObject json;
        JSONObject jsonParams;
        try {
            json = new JSONObject();            
            json.put("command", "deleteHistoryEntry");
            
            jsonParams = new JSONObject();
            jsonParams.put("id", id);
            json.put("params", jsonParams);
            
            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.d(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }        
    }

    /**
     * Tells the core to delete the whole history
     */
    public void deleteHistory() {
        JSONObject json;
        JSONObject jsonParams;
        try {
            json = new JSONObject();            
            json.put("command", "deleteHistory");
            
            jsonParams = new JSONObject();
            json.put("params", jsonParams);
            
            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.d(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }   
    }

    /**
     * Waits for the specified sync operation to complete
     */
    public synchronized void waitSyncCompleted() {
        try {
            // Waits until the syncHistory response has cleared syncing_ (set before the request is
            // sent), so a response that comes before the wait is not missed. The caller rechecks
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
        // Is executing a sync history?
        try {            
            if (command.equals("syncHistory")) {
                // syncing_ and the result are stored before notifying, so the woken run() loop
                // sees this response's outcome. A missing returnValue counts as a failed sync.
                syncing_ = false;
                
                syncCompletedCorrectlly_ = jsonResult.optBoolean("returnValue", false);
                notifySyncCompleted();
            }
            if (command.equals("getHistory")) {
                // If "history" is missing, getJSONArray throws; the error is logged and the list
                // is left unchanged.
                JSONArray history = jsonResult.getJSONArray("history");
                
                // Load those entries into the list
                loadHistory(history);
            }
        } catch (JSONException ex) {
            Log.d(TAG, "Error occurred JSON response, command=\"" + command + "\", result=" + jsonResult.toString() + ", error: " + ex.getMessage());
        }
    }

    /**
     * Both notifications reload the whole history with the current search string; the event
     * details are not read, and any other event is ignored.
     */
    @Override
    public void onEvent(String event, JSONObject jsonDetail, String rawEvent) {
        // Notification of a new call or deleted history
        if (event.equals("historyEntryNotification")) {
            // Refresh history contents
            getHistory(searchString_);
        } else if (event.equals("deletedHistoryNotification")) {
            // Refresh history contents
            getHistory(searchString_);
        }
    }

    /**
     * Make sure that all callbacks that are not allowed to asynchronously update list view
     * execute in UI thread
     * @param history
     */
    synchronized public void loadHistory(final JSONArray history) {
        // With an activity set, the adapter is refilled later on the UI thread; otherwise it is
        // refilled now on the caller's thread. If an entry fails to parse, the entries before it
        // remain.
        if (historyActivity_ != null) {
            historyActivity_.runOnUiThread(new Runnable() {                
                @Override
                public void run() {
                    JSONObject entry;
                    
                    // Load data into the adapter
                    history_.clear();
                    try {
                        for (int i=0; i<history.length(); i++) {
                            entry = history.getJSONObject(i);
                            history_.addEntry(entry);
                        }
                    } catch (JSONException ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                    }
                    history_.notifyDataSetChanged();
                }
            });
        } else {
            JSONObject entry;
            
            // Load data into the adapter
            history_.clear();
            try {
                for (int i=0; i<history.length(); i++) {
                    entry = history.getJSONObject(i);
                    history_.addEntry(entry);
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
            }            
        }
    }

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
    
        // Sync history
        int numTrySync = 0;
        // Repeats the sync until the core reports success, pausing one second between tries,
        // before the first history load.
        while (numTrySync<0 || !syncCompletedCorrectlly_) {
            // Synchronize (send the request)
            startSyncHistory();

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
                
        // Load history initially

        getHistory(searchString_);
        
        while (!threadMustStop_) {
            // Is necessary to do a search?
            synchronized (syncObj_) {
                // Debounce: a search is sent only once the request is more than 100 ms old, and 0
                // means nothing is pending. Example: a request at t=5000 is skipped by a tick at
                // 5050 and sent by a tick at 5550. Holding syncObj_ makes searchHistoryEntry block
                // until the request has been sent.
                if (lastSearchRequestMillis_!=0 && lastSearchRequestMillis_<System.currentTimeMillis()-100) {
                    // Do the search
                    getHistory(searchString_);
                    
                    // Cleared so the same request is not sent again on the next tick.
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
     * Performs a search of the specified string
     * @param search the search string
     */
    public void searchHistoryEntry(String search) {
        // Only records the request; the background loop sends it, so rapid changes yield one
        // getHistory call with the latest string. A null or empty string clears searchInprogress_
        // but still reloads the full history.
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
     * Returns the last search string
     * @return the last search string
     */
    public String getLastSearchString() {
        return searchString_;
    }
}
