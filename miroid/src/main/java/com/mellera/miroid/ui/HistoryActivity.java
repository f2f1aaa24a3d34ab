/*
 * Lists call history entries kept by the application's shared history handler, which owns the
 * adapter and its data; this activity registers itself with both the handler and the application.
 * A tap calls the entry's remote party; a long press opens a menu to call, copy, add to contacts
 * through EditContactActivity, or delete; a confirmation dialog clears the whole history. Entries
 * are looked up by the adapter's item id, which is the entry's "id" field and not its row
 * position. As a core response receiver it changes the empty-list text when "getHistory" replies
 * arrive, posting the change to the UI thread.
 */
package com.mellera.miroid.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.android.utils.MenuListAdapter;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.HistoryHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends ListActivity implements
    AdapterView.OnItemLongClickListener, CoreResponseReceiver {
    
    private final String TAG = "Miroid.HistoryActivity";

    private ListView listView_;
    private HistoryHandler handler_;
    private TextView emptyText_;
    /**
     * Kept by lifecycle callbacks: true from onStart/onResume until onPause/onStop.
     */
    private boolean isForeground_ = false;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.history);
        
        listView_ = getListView();
        // Set empty text
        emptyText_ = (TextView) findViewById(R.id.history_text_empty_list);
        // The scroll view replaces the list whenever the adapter has no rows; emptyText_ inside it
        // is the message changed during searches.
        listView_.setEmptyView(findViewById(R.id.history_scroll_empty_list));

        listView_.setOnItemLongClickListener(this);
        
        // Set the activity
        handler_ = MiroidApplication.getInstance().getHistoryHandler();
        // The handler outlives this activity, so the current instance is handed to it before its
        // adapter is attached to the list.
        handler_.setActivity(this);
        setListAdapter(handler_.getAdapter());

        MiroidApplication.getInstance().setHistoryActivity(this);
       
        // If there is a search in progress
        if (handler_.isSearchInprogress()) {
            // When the activity is recreated while a search is active, the no-results message is
            // rebuilt by filling the last search string into the format resource.
            emptyText_.setText(String.format(getString(R.string.history_empty_search), 
                                            handler_.getLastSearchString()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isForeground_ = true;
    }
    @Override
    public void onPause() {
        super.onPause();
        isForeground_ = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        isForeground_ = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        isForeground_ = false;
    }    
    @Override
    public void onDestroy() {
        super.onDestroy();
        MiroidApplication.getInstance().setHistoryActivity(null);
    }    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Both menus are inflated into the same menu, giving the history items followed by the
        // main menu items.
        inflater.inflate(R.menu.history, menu);
        inflater.inflate(R.menu.main, menu);
        return true;
    } 
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // id is the adapter's item id, the entry's "id" field, so getEntry finds the entry by that
        // value rather than by row position.
        JSONObject jsonHistory = handler_.getEntry((int)id);
        String dialString = jsonHistory.optString("remote_party","");
        // An entry with an empty or missing remote party starts no call.
        if (dialString.length() > 0) {
            MiroidApplication.getInstance().makeCall(dialString,null);
        }
    }
    public boolean isForeground() {
        return isForeground_;
    }
       
    /**
     * Returns true only for the clear-history item. Nothing is deleted until the positive button
     * is pressed, and the cancel button just closes the dialog.
     */
    public boolean handleMenuClearHistory(MenuItem item) {
        if (item.getItemId() == R.id.menu_history_clear) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_clear_history_confirmation_message));
            builder.setPositiveButton(getString(R.string.dialog_clear_history_confirmation_confirm), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                        handler_.deleteHistory();                 
                    }
                });
            builder.setNegativeButton(getString(R.string.dialog_clear_history_confirmation_cancel), null);
            AlertDialog dlg = builder.create();
            dlg.show();
            return true;
        }
        return false;
    }
        
    /**
     * id is captured as final so the dialog's click handler can still delete that same entry after
     * the menu item is chosen.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        JSONObject jsonHistory = handler_.getEntry((int)id);
        final String dialString = jsonHistory.optString("remote_party","");
        
        // Show the new dialog
        final MenuListAdapter listAdapter = new MenuListAdapter(this);
        
        // Four items are added in fixed order; the click handler below tells them apart only by
        // label text, so the four labels must stay distinct.
        listAdapter.add(
            listAdapter.new MenuItemListAdapter(
                getString(R.string.dialog_longclick_history_call),
                true));
        listAdapter.add(
            listAdapter.new MenuItemListAdapter(
                getString(R.string.dialog_longclick_history_copy),
                true));
        listAdapter.add(
                listAdapter.new MenuItemListAdapter(
                    getString(R.string.dialog_longclick_history_addtocontacts),
                    true));
        listAdapter.add(
            listAdapter.new MenuItemListAdapter(
                getString(R.string.dialog_longclick_history_delete),
                true));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialString);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                MenuListAdapter.MenuItemListAdapter menuItem = 
                        (MenuListAdapter.MenuItemListAdapter)listAdapter.getItem(item);
                // Each branch compares the chosen item's name with the same string resource that
                // was used when the item was added.
                if (menuItem.name.equals(getString(R.string.dialog_longclick_history_call))) {
                    // Call
                    if (dialString.length() > 0) {
                        MiroidApplication.getInstance().makeCall(dialString,null);
                    }
                }
                else if (menuItem.name.equals(getString(R.string.dialog_longclick_history_copy))) {
                    // Copy
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
                    // Uses the text-only clipboard service from android.text, which takes a plain
                    // string.
                    clipboard.setText(dialString);
                }
                else if (menuItem.name.equals(getString(R.string.dialog_longclick_history_addtocontacts))) {
                    // Add to contacts
                    try {
                        // Opens the editor on a new contact whose name and SIP id are both the
                        // remote party; with no "id" key the editor gives it id -1 and saves it as
                        // a new contact.
                        Intent intent = new Intent(HistoryActivity.this,EditContactActivity.class);
                        JSONObject jsonContact = new JSONObject();
                        jsonContact.put("name", dialString);
                        jsonContact.put("sip_id", dialString);
                        intent.putExtra("contact",jsonContact.toString());
                        HistoryActivity.this.startActivity(intent);
                    }    
                    catch (JSONException ex) {
                        Log.d(TAG,"Error: " + ex.getMessage());
                    }
                }
                else if (menuItem.name.equals(getString(R.string.dialog_longclick_history_delete))) {
                    // Deletes by the entry id captured when the long press happened.
                    handler_.deleteHistoryEntry((int)id);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // Returning true consumes the long press, so the ordinary click handler does not also
        // start a call.
        return true;
    }

    /**
     * Only "getHistory" replies are acted on; every other command is ignored.
     */
    public void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
        // In case search results are returned make sure the empty message is updated
        if (handler_.isSearchInprogress() && command.equals("getHistory")) {
            JSONArray jsonHistoryArray = jsonResult.optJSONArray("history");
            // During a search, a missing or empty "history" array sets the no-results message; a
            // non-empty result leaves the text unchanged.
            if (jsonHistoryArray == null || jsonHistoryArray.length() == 0) {
                // The response may arrive off the UI thread, so the view change is posted with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        emptyText_.setText(String.format(getString(R.string.history_empty_search), 
                                handler_.getLastSearchString()));
                    }
                });
            }
        }
        // Else refresh or singles search, remove the empty text
        else if (command.equals("getHistory")) {
            // Outside a search, the message is cleared, so an empty list shows no text.
            runOnUiThread(new Runnable() {
                public void run() {
                    emptyText_.setText("");
                }
            });
        }
    }
}
