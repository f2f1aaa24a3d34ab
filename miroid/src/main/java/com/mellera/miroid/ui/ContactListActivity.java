/*
 * Shows the application's contacts as a list backed by the contacts handler's adapter. Tapping a
 * row dials the contact's sip_id, and a long press opens a menu to call, copy, chat, view, edit or
 * delete it. onCreate binds the list to the handler and registers the activity with the handler
 * and the application, and onDestroy clears the application's reference. Lifecycle callbacks keep
 * a foreground flag that others can query. onResponse reacts to "getContacts" results by updating
 * the empty-list text through runOnUiThread, so the view is only touched on the UI thread.
 */
package com.mellera.miroid.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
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
import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListActivity 
	extends ListActivity 
	implements AdapterView.OnItemLongClickListener, CoreResponseReceiver {
	final private String TAG = "Miroid.ContactListActivity";

	private MiroidApplication app_;
	private ContactsHandler handler_;
	private TextView emptyText_;
	private ListView listView_;

	/**
	 * True from onStart/onResume until onPause/onStop, so an activity that is paused but still
	 * visible reports false.
	 */
	private boolean isForeground_ = false;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.contactlist);

		emptyText_ = (TextView)findViewById(R.id.contactlist_text_empty_list);

		listView_ = getListView();
		listView_.setOnItemLongClickListener(this);
		listView_.setEmptyView(findViewById(R.id.contactlist_scroll_empty_list));
		registerForContextMenu(listView_);
		
		app_ = MiroidApplication.getInstance();		
		handler_ = app_.getContactsHandler();
		handler_.setActivity(this);
		setListAdapter(handler_.getAdapter());
		
		// Paired with the null set in onDestroy, so the application does not keep a reference to a
		// destroyed activity.
		MiroidApplication.getInstance().setContactListActivity(this);

		if(handler_.isSearchInprogress()) {
			// a search might be under way, set the TextView appropriately
			emptyText_.setText(String.format(getString(R.string.contactlist_empty_search), handler_.getLastSearchString()));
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
		MiroidApplication.getInstance().setContactListActivity(null);		
	}    
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contactlist, menu);
		// Both menu resources go into the same Menu, with the contact-list items placed before the
		// main items.
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);

		// The row id, not the list position, is passed to the handler to look up the contact.
		JSONObject obj = handler_.getContact((int)id);
		if( obj != null ) {
			String dialString = obj.optString("sip_id");
			// optString yields an empty string when sip_id is missing, so tapping such a contact
			// does nothing.
			if( dialString.length() > 0 ) {
				MiroidApplication.getInstance().makeCall(dialString, null);
			}
		}
	}
	
	public boolean isForeground() {
		return isForeground_;
	}	
	
	/**
	 * Returns true only for the add item and opens the editor with no "contact" extra; any other
	 * item is reported as unhandled.
	 */
	public boolean handleMenuContactListAdd(MenuItem item) {
		boolean handled = false;
		if( item.getItemId() == R.id.menu_contactlist_add) {
			Intent intent = new Intent(this, EditContactActivity.class);
			startActivity(intent);				
			handled = true;
		}
		return handled;
	}
    
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, final long id) {
		
		try {
    		// handle long click
    		final JSONObject contact = handler_.getContact((int)id);

    		// A missing readOnly field throws JSONException, which is caught below, so no dialog
    		// opens and the long press is not consumed.
    		boolean readOnly = contact.getBoolean("readOnly");
    		// A contact without presenceStatus counts as UNKNOWN, which means it is not available
    		// for chat.
    		boolean isAvailable = contact.optString("presenceStatus", "UNKNOWN").equals("AVAILABLE");
    		boolean supportIM = contact.optBoolean("supportsInstantMsg", false);
            
            final MenuListAdapter listAdapter = new MenuListAdapter(ContactListActivity.this);

            listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_call), true));             
            listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_copy), true));
            
            // The chat entry exists only when chat is enabled, and its enabled flag is true only
            // for an AVAILABLE contact that supports instant messages.
            if(app_.isChatEnabled()) {
            	boolean enabled = supportIM && isAvailable;            	
                listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_chat), enabled));
            }
            
            if(readOnly) {
            	listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_view), true));
            } else {
                listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_edit), true));
                listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_delete), true));
            }

            // Builds the chat address from the contact id, for example id 42 gives "contact:42",
            // which is used both to start the chat and to show it.
            final String contactUri = "contact:" + contact.optString("id","");            
            final String sipUri = contact.optString("sip_id", "");
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(sipUri);
            builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Entries are matched by their label text rather than by index, so dispatch
                    // still works when the chat entry is absent or view replaces edit/delete.
                    MenuListAdapter.MenuItemListAdapter menuItem = (MenuListAdapter.MenuItemListAdapter)listAdapter.getItem(item);
                    
                    if(menuItem.name.equals(getString(R.string.contactlist_row_menu_call))) {
                		if( sipUri.length() > 0 ) {
                			app_.makeCall(sipUri, null);
                		}
                    } else if(menuItem.name.equals(getString(R.string.contactlist_row_menu_copy))) {
                    	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    	clipboard.setText(sipUri);
                    } else if(menuItem.name.equals(getString(R.string.contactlist_row_menu_chat))) {
                        app_.getChatsHandler().startChatWith(new ChatParticipant(contactUri));
                        app_.showChatMessage(contactUri);
                    } else if(menuItem.name.equals(getString(R.string.contactlist_row_menu_edit)) ||
                    		menuItem.name.equals(getString(R.string.contactlist_row_menu_view)) ) {
                		Intent intent = new Intent(ContactListActivity.this, EditContactActivity.class); 
                		intent.putExtra("contact", contact.toString());
                		startActivity(intent);
                    } else if(menuItem.name.equals(getString(R.string.contactlist_row_menu_delete))) {
                    	// Uses the row id captured from the long press, the same id that was used
                    	// to fetch the contact.
                    	handler_.deleteContact((int)id);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Returning true consumes the long press, so it does not also fall through to the
            // registered context menu.
            return true;
		} catch(JSONException e) {
			Log.e(TAG,"Error occurred handling long press event:" + e.getMessage());
		}
		return false;
	}

	@Override
	public void onResponse(String cmd, int seqNum, JSONObject result, String jsonResultString) {
		// During a search, an empty or missing "contacts" array shows the search-specific empty
		// message, and a non-empty result leaves the text alone. Outside a search, any getContacts
		// reply blanks the text. All other commands are ignored.
		if(handler_.isSearchInprogress() && cmd.equals("getContacts")) {
			JSONArray contacts = result.optJSONArray("contacts");
			if(contacts == null || contacts.length() == 0) {
				// make sure TextView for empty list is updated
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						emptyText_.setText(String.format(getString(R.string.contactlist_empty_search), handler_.getLastSearchString()));
					}
				});				
			}
		} else if(cmd.equals("getContacts")) {
			// make sure TextView for empty list is updated
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					emptyText_.setText("");
				}
			});				
		}
	}
}
