/*
 * Feeds a list view with one row per active chat, reading the handler's list of active chats again
 * on every call, so the row count and contents follow whatever that list holds at the moment. Each
 * row shows the participants other than self as the title and the last message as a one-line
 * summary. When presence is enabled in the application, it also shows an icon for the presence
 * status of the first other participant whose contact can be found.
 */
package com.mellera.miroid.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.List;

import org.json.JSONObject;

public class ChatListAdapter extends BaseAdapter {
    
    /**
     * Supplies the presence setting and the contacts handler used for the status icon.
     */
    private MiroidApplication		app_;
    
    /**
     * Source of the active chats list that every adapter method reads.
     */
    private ChatsHandler      		handler_;
    
    public ChatListAdapter(MiroidApplication app, ChatsHandler handler) {
        handler_ = handler;
        app_ = app;
    }

    public synchronized int getCount() {
        return handler_.getActiveChats().size();
    }

    public synchronized Object getItem(int position) {
        List<ChatsHandler.Chat> chats = handler_.getActiveChats();
        // Positions outside 0..size-1 give null, e.g. position 3 with three chats.
        return (position<chats.size() && position>=0) ? chats.get(position) : null;
    }

    public synchronized long getItemId(int position) {
        // The id is only the position, so it refers to a different chat whenever the active list
        // changes order.
        return position;
    }
    
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
	LinearLayout row;
	
	List<ChatsHandler.Chat> chats = handler_.getActiveChats();
	
	// A position at or past the end of the list builds no row, and the method returns null.
	if(position>=chats.size())
	    row = null;
	else {
	    Context context = parent.getContext();
	    
	    if (convertView == null) {
		// Create an inflater that 'knows' our custom XML files
		LayoutInflater vi = LayoutInflater.from(context);
		// Inflate a new row layout from our XML file
		row = (LinearLayout)vi.inflate(R.layout.row_chatlist, parent, false);
	    }
	    else
		// Recycle the existing layout
		row = (LinearLayout)convertView;
	
	    final TextView titleText = 
		(TextView) row.findViewById(R.id.textview_row_chatlist_title);
	    final TextView summaryText = 
		    (TextView) row.findViewById(R.id.textview_row_chatlist_summary);
	    final ImageView imageView =
		    (ImageView) row.findViewById(R.id.imageview_row_chatlist_image);
	    
	    // Keeps long messages from making the row taller.
	    summaryText.setSingleLine(true);
	    summaryText.setEllipsize(TextUtils.TruncateAt.END);
	    
	    // recover chat for this position
	    ChatsHandler.Chat chat = chats.get(position);
	    
	    // set title text with chat participants (excluding self)
	    titleText.setText(chat.getParticipantsDisplayString(false, ", "));
	    
	    // get and set latest message's as summary text
	    String msg="";
	    // A chat with no messages gets an empty summary; otherwise the last entry of
	    // participantsMessages is used.
	    if (chat.participantsMessages.size()>0)
		msg = chat.participantsMessages.get(
			chat.participantsMessages.size()-1).message;
	    summaryText.setText(msg);
	    
	    // check if presence feature is enabled
	    if(app_.isPresenceEnabled()) {
	    	// Visibility is set in both branches because a recycled row keeps whatever an earlier
	    	// call left.
	    	imageView.setVisibility(View.VISIBLE);
	    	
	    	// look for first participant other than self with a valid contact
	    	JSONObject contact = null;
	    	// Skips self and participants with a negative contactID_, and stops at the first one
	    	// whose contact lookup is non-null; if none qualifies, contact stays null.
	    	for(int i=0; i<chat.participants.size(); ++i) {
	    	    ChatParticipant p = chat.participants.get(i);
	    	    if(!p.self_ && p.contactID_>=0) {
	    	    	contact = app_.getContactsHandler().getContact(p.contactID_);
	    	    	if(contact!=null)
	    	    		break;
	    	    }
	    	}
		
	    	// retrieve its presence status
	    	String presenceStatus = "";
	    	// With no contact the status stays empty, and a contact without a presenceStatus key
	    	// gives "UNKNOWN"; both end on the unknown icon.
	    	if(contact!=null)
	    		presenceStatus = contact.optString("presenceStatus", "UNKNOWN");
	    	
	    	// set image view
	    	if(presenceStatus.equals("AVAILABLE"))
	    		imageView.setImageResource(R.drawable.presence_icon_available);
	    	else if(presenceStatus.equals("NOT_AVAILABLE"))
	    		imageView.setImageResource(R.drawable.presence_icon_not_available);
	    	else
	    		imageView.setImageResource(R.drawable.presence_icon_unknown);
	    }
	    else
	    	imageView.setVisibility(View.GONE);
	}
	
        return row;
    }
}
