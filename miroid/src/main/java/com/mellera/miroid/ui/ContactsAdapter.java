/*
 * Keeps contacts as JSON objects in an in-memory list and renders each one as a row showing a
 * name, the sip_id and, optionally, a presence icon. Every method is synchronized on the adapter,
 * so edits from add, update, delete and clear cannot interleave with count, item or view reads.
 * Contacts are matched by their integer "id" field, which also serves as the row id. setContext
 * must be called before getView needs to inflate a new row.
 */
package com.mellera.miroid.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAdapter extends BaseAdapter  {
	final private String TAG = "Miroid.ContactsAdapter";
	
    private Context context_;
    private MiroidApplication app_;
    /**
     * List order is display order, and addContact appends without checking for an existing id.
     */
    private ArrayList<JSONObject> jsonContacts_ = new ArrayList<JSONObject>();
    
    public ContactsAdapter(MiroidApplication app) {
    	app_ = app;
    }
        
    public void setContext(Context ctx) {
    	context_ = ctx;
    }	
    
    public synchronized void addContact(JSONObject contact) {
    	jsonContacts_.add(contact);
    }
    
    /**
     * Replaces the first entry with the same id at the same position. If no entry matches, nothing
     * changes. A JSON error on one entry is logged and the scan continues.
     */
    public synchronized void updateContact(JSONObject contact) {    	
		for(int i = 0;i < jsonContacts_.size(); i++) {
			JSONObject o = jsonContacts_.get(i);
			try {
				if( o.getInt("id") == contact.getInt("id") ) {
	    			jsonContacts_.remove(i);
	    			jsonContacts_.add(i, contact);
	    			
	    			return;
				}
			} catch( JSONException ex ) {
				Log.e(TAG, "Error: " + ex.getMessage());
			}			
		}
    }
    
    /**
     * Removes only the first entry whose id matches the given contact, and nothing happens when
     * none matches.
     */
    public synchronized void deleteContact(JSONObject contact) {
    	// the specified contact has been deleted -- remove it
		for(int i = 0;i < jsonContacts_.size(); i++) {
			JSONObject o = jsonContacts_.get(i);
			try {
				if( o.getInt("id") == contact.getInt("id") ) {
	    			jsonContacts_.remove(i);
	    			return;
				}
			} catch( JSONException ex ) {
				Log.e(TAG, "Error: " + ex.getMessage());
			}			
		}
    }

	@Override
	public synchronized int getCount() {
		return jsonContacts_.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		if( position >= jsonContacts_.size() || position < 0 ) {
			return null;
		}
		
		return jsonContacts_.get(position);
	}

	/**
	 * Returns the contact's "id" rather than the position; for example, position 0 holding
	 * {"id":7} gives 7. It returns -1 when the position is past the end or the entry lacks an
	 * integer id.
	 */
	@Override
	public synchronized long getItemId(int position) {
		if( position >= jsonContacts_.size() ) {
			return -1;
		}
		
		try {
			JSONObject contact = jsonContacts_.get(position);
			return contact.getInt("id");
		} catch( JSONException ex ) {
			Log.e(TAG, "Error: " + ex.getMessage());
		}
		return -1;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		if( position >= jsonContacts_.size() ) {
			return null;
		}
		
		LinearLayout rowLayout;
		// A recycled row is reused as is. Only a fresh row is inflated, which uses context_.
		if (convertView == null) {
			rowLayout = (LinearLayout)LayoutInflater.from(context_).inflate(R.layout.row_contact, parent, false);
		} else {
			rowLayout = (LinearLayout) convertView;
		}

		ImageView presenceView = (ImageView)rowLayout.findViewById(R.id.imageview_row_contact_presence);
		TextView titleText =(TextView)rowLayout.findViewById(R.id.textview_row_contact_title);
		TextView sipUriText = (TextView)rowLayout.findViewById(R.id.textview_row_contact_sip_uri);
		
		try {
			JSONObject contact = jsonContacts_.get(position);
			String displayName = ContactsHandler.getDisplayNameFromContact(contact);
			
			// A display name that is null or empty falls back to showing the sip_id as the title.
			if( displayName != null && displayName.length() > 0) {
				titleText.setText(displayName);
			} else {
				// getString throws if sip_id is missing, which sends control to the catch block
				// that blanks the title.
				titleText.setText(contact.getString("sip_id"));
			}
			sipUriText.setText(contact.getString("sip_id"));			
			
			// update the icon representing the presence status
			if(app_.isPresenceEnabled()) {
		    	presenceView.setVisibility(View.VISIBLE);				
				if(app_.isPresenceEnabled()) {
					String status = contact.optString("presenceStatus", "UNKNOWN");
					if( status.equals("UNKNOWN") ) {
						presenceView.setImageResource(R.drawable.presence_icon_unknown);
					} else if(status.equals("AVAILABLE") ) {
						presenceView.setImageResource(R.drawable.presence_icon_available);
					} else if( status.equals("NOT_AVAILABLE") ) {
						presenceView.setImageResource(R.drawable.presence_icon_not_available);
					}
				} else {
					presenceView.setImageResource(R.drawable.presence_icon_unknown);
				}
			} else {
		    	// With presence disabled the icon is GONE, so it takes no space in the row.
		    	presenceView.setVisibility(View.GONE);
			}
		} catch( JSONException ex ) {
			// On a JSON error the title is cleared and the row is still returned.
			Log.d(TAG, "Error: " + ex.getMessage());
			titleText.setText("");
		}		
		
		return rowLayout;
	}
	
	public synchronized void clear() {
		jsonContacts_.clear();
	}

}
