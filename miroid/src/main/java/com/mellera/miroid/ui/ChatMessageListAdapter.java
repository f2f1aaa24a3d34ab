package com.mellera.miroid.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellera.android.utils.DateFormatter;
import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.Date;
import java.util.List;

/**
 * Each item is a list of messages shown together as one row. getView reads element 0 and the last
 * element, so each list must hold at least one message.
 */
public class ChatMessageListAdapter extends BaseAdapter {
    
    private final String 	TAG = "Miroid.ChatMessageListAdapter";
    
    private ChatsHandler.Chat   chat_; 
    
    private int			time_color_;
    
    public ChatMessageListAdapter(ChatsHandler.Chat chat) {
	chat_ = chat;
	
	// Falls back to gray if the time color resource cannot be found.
	try {
	    time_color_ =
		MiroidApplication.getInstance().getResources().getColor(
			R.color.chatmessagelist_time_color);
	}
	catch (Resources.NotFoundException ex) {
	    Log.w(TAG, "Failed to get time color from resources, using default " +
	    	  "(GRAY) value.");
	    time_color_ = Color.GRAY;
	}
    }
    
    public ChatsHandler.Chat getChat() {
	return chat_;
    }

    public synchronized int getCount() {
        return chat_.participantsAggregatedMessages.size();
    }

    public synchronized Object getItem(int position) {
        return (position<chat_.participantsAggregatedMessages.size() && position>=0) ? 
        	chat_.participantsAggregatedMessages.get(position) : null;
    }

    public synchronized long getItemId(int position) {
        return position;
    }
    
    /**
     * Unlike getItem, this does no bounds check on position.
     */
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
	RelativeLayout row;
	
	// Get a reference to the Context
	Context context = parent.getContext();
	Resources res = context.getResources();
	    
	// Is this a new row/cell, or can we recycle an existing one?
	if (convertView == null) {
	    // Create an inflater that 'knows' our custom XML files
	    LayoutInflater vi = LayoutInflater.from(context);
	    // Inflate a new row layout from our XML file
	    row = (RelativeLayout) vi.inflate(R.layout.row_chatmessage, parent, false);
	}
	else
	    row = (RelativeLayout)convertView;
	
	// Get messages for current position
	List<ChatsHandler.Message> chatMsgs = 
	    chat_.participantsAggregatedMessages.get(position);
	
	 // Get reference to chat participant from 
	// aggregated message list
        ChatParticipant p = chatMsgs.get(0).participant;
        
        // Get pointers to message and error text views
        final TextView messageText = 
		(TextView) row.findViewById(R.id.textview_row_chat_message);
        final TextView errorText = 
		(TextView) row.findViewById(R.id.textview_row_chat_error);
        
        // Set background color based on participant status, for self we want 
        // to show it's own message bubble, differently from the other ones.
        if(p.self_) {
            // Both branches set the background and the text color because rows are recycled.
            row.setBackgroundResource(R.color.chatmessagelist_self_message_background);
            messageText.setTextColor(
        	    res.getColor(R.color.chatmessagelist_self_message_color));
        }
        else { 
            row.setBackgroundResource(R.color.chatmessagelist_participant_message_background);
            messageText.setTextColor(
        	    res.getColor(R.color.chatmessagelist_participant_message_color));
        }
        
        // Chat participant string
        String chatParticipantString = context.getString(R.string.chatmessagelist_chat_me);
        // Self shows the "me" string. Others use displayString_, then the contact's display name,
        // then sipUri_. If none of these applies, the "me" string is left in place.
        if(!p.self_) { 
            if(p.displayString_ != null)
        	chatParticipantString = p.displayString_;
            else if(p.contactID_ >= 0 && MiroidApplication.getInstance().getContactsHandler().getContact(p.contactID_) != null)
	        chatParticipantString =
	            ContactsHandler.getDisplayNameFromContact(
	            MiroidApplication.getInstance().getContactsHandler().getContact(
	                    p.contactID_));
	    else if(p.sipUri_ != null)
	        chatParticipantString = p.sipUri_;
        }
        
        // Build message time string with date and time
        ChatsHandler.Message lastMsg = chatMsgs.get(chatMsgs.size()-1);
        // The stamp uses the last message of the group. Same calendar day in local time shows only
        // the time; any other day shows the date. For example, a message sent ten minutes ago at
        // 23:55 the previous day shows the date.
        Date now = new Date();
        //   if current date, then time (extended format)
        String stamp = DateFormatter.formatterTimeExtended_.format(lastMsg.time);
        //    if yesterday or older, then full date (extended format)
        if(now.getYear() != lastMsg.time.getYear() ||
           now.getMonth() != lastMsg.time.getMonth() ||
           now.getDate() != lastMsg.time.getDate())
                stamp = DateFormatter.formatterDateExtended_.format(lastMsg.time);
                
        // Create textview content (this is used to apply different formatting
        // to message stamp and separate it from messages)
        SpannableStringBuilder text = new SpannableStringBuilder(stamp);
        // The color span covers only the stamp, 0 to stamp.length().
        text.setSpan(new ForegroundColorSpan(time_color_), 0, stamp.length(), 0);
        text.append(" "+chatParticipantString+": ");
        // Bold covers the participant label after the stamp. With an 8-character stamp and the
        // name "Bob", " Bob: " is bolded from 8 to 14.
        text.setSpan(new StyleSpan(Typeface.BOLD), stamp.length(), text.length(), 0);
        // Add aggregated messages together, separated by a newline
        for (int i=0; i<chatMsgs.size(); ++i) {
            ChatsHandler.Message msg = chatMsgs.get(i);
            text.append(msg.message);
            // A newline goes only between messages, never after the last one.
            if (i<chatMsgs.size()-1)
                text.append("\n");
        }
        
        // Set message contents
        messageText.setText(text);
        
        // Set error text view visible or not
        if (lastMsg.error)
            errorText.setVisibility(View.VISIBLE);
        else
            errorText.setVisibility(View.GONE);

	return row;
    }
    
}
