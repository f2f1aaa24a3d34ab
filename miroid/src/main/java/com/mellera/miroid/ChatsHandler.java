/*
 * Connects the core's instant-message traffic to the chat UI. Incoming message events and replies
 * to sent commands both end in addMessage, which on the main thread finds or creates the Chat for
 * the sender/receiver pair, appends the message and groups it for display, then refreshes the
 * adapters. Each sent command is stored by its sequence number in sendedCommand_ until its
 * response arrives, so the reply can recover the text and destination. Contact presence events are
 * forwarded to the chats screen when it exists, and notifications are posted for messages from
 * others that the user is not already viewing.
 */
package com.mellera.miroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellera.android.utils.DateFormatter;
import com.mellera.miroid.ui.ChatListAdapter;
import com.mellera.miroid.ui.ChatMessageListAdapter;
import com.mellera.miroid.ui.ChatsActivity;
import com.mellera.miroid.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsHandler implements CoreResponseReceiver, CoreEventReceiver {

  /**
   * Formats only to the minute, so two times that format equal fall in the same clock minute;
   * addMessage uses this as its grouping key.
   */
  private static final SimpleDateFormat comparisonDateFormat_ = new SimpleDateFormat("d-MMM-yyyy h:mm a");
  private static final String TAG = "Miroid.ChatsHandler";

  private MiroidApplication	    app_;
  private List<Chat>			      activeChats_	          = new ArrayList<Chat>();
  private NotificationManager 	notificationManager_;
  private ChatListAdapter		    chatListAdapter_;
  private Hashtable<Chat, ChatMessageListAdapter> chatMessageListMap_;

  /**
   * Keyed by the sequence number returned from processCommand; entries are removed when the
   * matching sendInstantMsg response is handled.
   */
  private Hashtable<Integer, JSONObject> sendedCommand_ 		= new Hashtable<Integer, JSONObject>(1);

  public ChatsHandler(MiroidApplication context) {
    app_			            = context;
    notificationManager_  = (NotificationManager)app_.getSystemService(Context.NOTIFICATION_SERVICE);
    chatListAdapter_	    = new ChatListAdapter(context, this);
    chatMessageListMap_	  = new Hashtable<Chat, ChatMessageListAdapter>();
  }

  @Override
  public void onEvent(String event, JSONObject jsonDetails, String rawEvent) {
    if(event.equals("onInstantMsgReceived")) {
      try {
        String			  contentType = jsonDetails.getString("contentType");

        if(!contentType.equalsIgnoreCase("text/plain;charset=UTF-8")) {
          Log.e(TAG, "Received instant message with unsupported content type (" 
              + contentType + "), instant message can be not showed with properly representation.");
        }

        // Each id string is parsed by ChatParticipant into self, contact id or SIP URI form, then
        // the contacts handler fills in its details.
        ChatParticipant	sourceParticipant = new ChatParticipant(
            jsonDetails.getString("sourceUri"));
        ChatParticipant	destinationParticipant = new ChatParticipant(
            jsonDetails.getString("destinationUri"));
        String			  message 			    = jsonDetails.getString("message");

        MiroidApplication.getInstance().getContactsHandler()
        .fillChatParticipant(sourceParticipant);
        MiroidApplication.getInstance().getContactsHandler()
        .fillChatParticipant(destinationParticipant);

        boolean error = false;
                
        // The server sends this fixed text in place of a real message when delivery failed because
        // the peer cannot chat.
        if(message.equals("-x-serverMessage-messageNotSent-userNotAvailableForChat")) {
          error = true;
        }
                
        addMessage(sourceParticipant, destinationParticipant, message, new Date(), error);

        // A rejection marker is no message from the sender, so it posts no notification.
        if(!sourceParticipant.self_ && !error) {
          boolean showNotification = true;
          ChatsActivity ac = MiroidApplication.getInstance().getChatsActivity();

          // The notification is skipped only when the chats screen is in front and its open chat
          // already includes the sender.
          if(ac != null && ac.isForeground()) {
            Chat chat = ac.getCurrentChat();
            if(chat != null && chat.participants.contains(sourceParticipant))
              showNotification = false;
          }

          if(showNotification)
            sendChatNotification(sourceParticipant, message);
        }
            
      }
      catch(JSONException ex) {
        Log.e(TAG, "JSONException: " + ex.getMessage());
      }
    }
    else if(event.equals("contactNotification")) {
      final ChatsActivity ac = app_.getChatsActivity();

      // Presence changes are only forwarded while a chats screen exists; without one nothing is
      // updated.
      if(ac != null) {
        // Need to update presence information in different parts of the app, 
        // only for text chat activity view
        int id         = -1;
        boolean offline = false;
        String sip_id = null;
        try {
          String type    = jsonDetails.getString("type");

          if (type.equals("updated") || type.equals("created")) {
            id    = jsonDetails.getInt("id");
            JSONObject contact = jsonDetails.getJSONObject("contact");
            sip_id = contact.optString("sip_id", null);
            String presenceStatus = "";
            
            if(contact != null) {
              presenceStatus = contact.optString("presenceStatus", "UNKNOWN");
            }

            if (presenceStatus.equals("NOT_AVAILABLE")) {
              offline = true;
            }
          }
        } 
        catch(JSONException ex) {
          Log.e(TAG, "JSONException: " + ex.getMessage());
        }
        
        // Copied into finals so the Runnable can capture them.
        final int cid          = id;
        final boolean coffline = offline;
        final String csip_id = sip_id;
        
        ac.runOnUiThread(new Runnable() {
          public void run() {
            chatListAdapter_.notifyDataSetChanged();
            
            // A contact-id participant with the event's SIP id attached, so ChatParticipant.equals
            // can match either by contact id or by SIP URI.
            ChatParticipant p = new ChatParticipant("contact:" + cid);
            p.sipUri_ = csip_id; // can be null
            
            if (cid != -1) {
              ac.updateChatParticipantStatus(p, coffline);
            }
          }
        });
      }
    }
  }

  @Override
  public synchronized void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
    // Only replies to sendInstantMsg are handled; other commands are ignored.
    if(command.equals("sendInstantMsg")) {			
      try {
        boolean	result = jsonResult.getBoolean("returnValue");
        boolean	failedToSend = false;

        // A false returnValue still records the outgoing message, but marked as an error.
        if(!result) failedToSend = true;

        // Removing the entry both recovers the original text and stops the map growing; a reply
        // with an unknown sequence number only logs.
        JSONObject jsonOrigCommand = sendedCommand_.remove(seqNum);

        if(jsonOrigCommand != null) {
          JSONObject params = jsonOrigCommand.getJSONObject("params");

          String message = params.getString("message");
          String destinationUri = params.getString("destinationUri");

          // The outgoing message is added only once the core replies, with the reply time rather
          // than the send time.
          addMessage(new ChatParticipant("contact:self"), new ChatParticipant(destinationUri),
              message, new Date(), failedToSend);
        }
        else Log.e(TAG, "Missing message, failed to get original message for the JSON response.");
      } 
      catch(JSONException ex) {
        Log.e(TAG, "JSONException: " + ex.getMessage());
      }
    }
  }
	
	/*
	 * Communication Public Entry Point
	 */

  public void sendInstantMsg(List<ChatParticipant> participants, String message) {
    // Self is skipped, and each other participant is addressed by its toString form, such as
    // "contact:2" or a quoted display name with SIP URI.
    for(ChatParticipant participant : participants) {
      if(!participant.self_)
        sendInstantMsg(participant.toString(), message);
    }
  }

  /**
   * Both this method and onResponse lock the handler, so a response handled on another thread
   * waits until the command has been stored under its sequence number.
   */
  public synchronized void sendInstantMsg(String destinationUri, String message) {
    try {
      JSONObject 	json = new JSONObject();
      json.put("command", "sendInstantMsg");

      JSONObject	jsonParams = new JSONObject();
      jsonParams.put("destinationUri", destinationUri);
      jsonParams.put("contentType", "text/plain;charset=UTF-8");
      jsonParams.put("message", message);

      json.put("params", jsonParams);

      int sn = app_.processCommand(json);
      sendedCommand_.put(sn, json);
    } 
    catch(JSONException ex) {
      Log.e(TAG, "JSONException: " + ex.getMessage());
    }
  }
	
	/*
	 * Message Handling
	 */
	
	public synchronized void startChatWith(ChatParticipant participant) {
		// A one-to-one chat is always modelled as self plus the given participant.
		ChatParticipant		participants[] = new ChatParticipant[2];
		participants[0]			= new ChatParticipant("contact:self");
		participants[1]			= participant;
		
		// Reuses any active chat that contains both participants, even one with extra members.
		Chat chat = getChatByParticipants(participants);
		if(chat == null) {
			chat = createChat(participants);
			activeChats_.add(chat);
		}

		ChatsActivity ac = app_.getChatsActivity();
		if(ac != null) ac.runOnUiThread(new Runnable() {
			public void run() {chatListAdapter_.notifyDataSetChanged();}
		});
	}
	
	/**
	 * Returns the live list, so callers see later additions and removals.
	 */
	public List<Chat> getActiveChats() {
		return activeChats_;
	}
	
	public ChatListAdapter getChatListAdapter() {
		return chatListAdapter_;
	}
	
	/**
	 * Adapters are created lazily and cached per chat; Chat does not override equals, so each Chat
	 * instance gets its own adapter.
	 */
	public synchronized ChatMessageListAdapter getChatMessageListAdapter(Chat chat) {
		ChatMessageListAdapter adapter = chatMessageListMap_.get(chat);
		if(adapter == null) {
			adapter = new ChatMessageListAdapter(chat);
			chatMessageListMap_.put(chat, adapter);
		}
		
		return adapter;
	}
	
	/**
	 * Returns the first active chat whose participants include every given one, matched by
	 * ChatParticipant.equals. For example, [self, contact:2] matches a chat of [self, contact:2,
	 * contact:5]. An empty array never sets the flag and yields null.
	 */
	public Chat getChatByParticipants(ChatParticipant[] participants) {
		for(int i = 0; i < activeChats_.size(); i ++) {
			Chat 		curChat      	= activeChats_.get(i);
			boolean   fountChat     = false;
		
			// Every specified participant needs to be in the chat.
			for(int x = 0; x < participants.length; x ++) {
				boolean	    foundParticipant = false;
				
				for(int j = 0; j < curChat.participants.size(); j ++) {
					if(participants[x].equals(curChat.participants.get(j))) {
						foundParticipant = true;
						break;
					}
				}
				
				// One missing participant rules this chat out and moves on to the next.
				if(!foundParticipant) {
					fountChat = false;
					break;
				}
				
				fountChat = true;
			}
		
			if(fountChat)
				return curChat;
		}
		
		return null;
	}
	
	public synchronized void closeChat(Chat chat) {
		activeChats_.remove(chat);
		
		ChatsActivity ac = app_.getChatsActivity();
		if(ac != null) ac.runOnUiThread(new Runnable() {
			public void run() {chatListAdapter_.notifyDataSetChanged();}
		});
	}
	
	public void sendChatNotification(ChatParticipant participant, String message) {
    Intent notificationIntent = new Intent(app_, MainActivity.class);
    notificationIntent.setAction("com.mellera.miroid.ACTION_SHOW_CHAT_MESSAGES");
    notificationIntent.putExtra("contactUri", participant.toString());
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent, replacing its
    // contactUri extra with the newest sender.
    PendingIntent contentIntent = PendingIntent.getActivity(
        app_, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new Notification(R.drawable.stat_notify_chat, message, System.currentTimeMillis());
    notification.defaults			|= Notification.DEFAULT_ALL;
    notification.flags 				|= Notification.FLAG_AUTO_CANCEL;
    notification.setLatestEventInfo(app_, 
        app_.getString(R.string.app_name) + ": " + participant.displayString_, 
        message, contentIntent);
    
    // Notification id 0 means each new chat notification replaces the previous one instead of
    // stacking.
    notificationManager_.notify(0, notification);
	}
	
	/*
	 * Private channel
	 */
	
	private Chat createChat(ChatParticipant[] participants) {
		// Participants are filled from contacts before being stored, so display strings are
		// resolved once at creation.
		Chat		newChat		= new Chat();
		ContactsHandler ch = MiroidApplication.getInstance().getContactsHandler();

		for(int i = 0; i < participants.length; i ++) {
			ch.fillChatParticipant(participants[i]);
			newChat.participants.add(participants[i]);
		}
		
		Log.d(TAG, "Created a new chat with participants: " + newChat.participants.toString() + ".");
		
		return newChat;
	}
	
	private synchronized void addMessage(final ChatParticipant srcParticipant, final ChatParticipant dstParticipant,
      final String message, final Date time, final boolean error) {
		
		// All chat and adapter changes happen on the main thread; the lock on this method only
		// covers posting the Runnable.
		app_.runOnMainThread(new Runnable() {
			public void run() {
				ChatParticipant participants[] = {srcParticipant, dstParticipant};
				Chat chat = getChatByParticipants(participants);
				if(chat == null) {
					chat = createChat(new ChatParticipant[]{srcParticipant, dstParticipant});
					activeChats_.add(chat);
				}

				Message      msg   = new Message(srcParticipant, message, time, error);
        List<Message> aggregatedMessage = null;
                
        // The rejection marker is not stored as a message; it instead flags the most recent
        // message below.
        boolean postErrorNotification = message.equals(
            "-x-serverMessage-messageNotSent-userNotAvailableForChat");
            
        if(!postErrorNotification) {
          chat.participantsMessages.add(msg);

          // Groups hold consecutive messages from one participant in the same minute. Example:
          // messages from one sender at 10:15:05 and 10:15:50 share a group, but 10:15:50 and
          // 10:16:02 do not, despite being 12 seconds apart, since minutes compare as text.
          if(chat.participantsAggregatedMessages.size() > 0) {
          	aggregatedMessage = chat.participantsAggregatedMessages.get(
          			chat.participantsAggregatedMessages.size() - 1);

          	boolean				appendToGroup = false;

          	if(aggregatedMessage.get(0).participant.equals(msg.participant)) {
          		// Compares against the group's first message, so a group never spans more than one
          		// formatted minute.
          		String  aggregatedMessageTimeStr = comparisonDateFormat_.format(aggregatedMessage.get(0).time);
          		String	messageTimeStr = comparisonDateFormat_.format(time);
          		
          		if(aggregatedMessageTimeStr.equals(messageTimeStr)) {
          			boolean containsError = false;
          			
          			for(Message m : aggregatedMessage) {
          			  if(m.error) {
          			    containsError = true;
          			    break;
          			  }
          			}
          			
          			// Groups never contain errors, so an error message always starts a group of
          			// its own.
          			if(!containsError && !error)
          				appendToGroup = true;
          		}	
          	}
          
          	if(appendToGroup) aggregatedMessage.add(msg);
          	else aggregatedMessage = null;
          }

          // Reached when there are no groups yet or the message could not join the last one.
          if(aggregatedMessage == null) {
          	aggregatedMessage = new ArrayList<Message>();
          	aggregatedMessage.add(msg);
          	chat.participantsAggregatedMessages.add(aggregatedMessage);
          }
        }
        else if(chat.participantsAggregatedMessages.size() > 0) {
          // Post error notification to last aggregated message so far.
          aggregatedMessage = chat.participantsAggregatedMessages.get(
              chat.participantsAggregatedMessages.size() - 1);
          final Message lastMessage = aggregatedMessage.get(aggregatedMessage.size() - 1);
          lastMessage.error = true;
          
          // Splitting the flagged message out keeps the no-errors rule for the remaining group; a
          // single-message group is simply left flagged in place.
          if(aggregatedMessage.size() > 1) {
            aggregatedMessage.remove(aggregatedMessage.size() - 1);
            aggregatedMessage = new ArrayList<Message>();
            aggregatedMessage.add(lastMessage);
            chat.participantsAggregatedMessages.add(aggregatedMessage);
          }
        }

        Log.d(TAG, "Added message (" + message + ") to chat (" + chat.participants.toString() + ").");

				// Update UI.
				chatListAdapter_.notifyDataSetChanged();
				
				// The message list is refreshed only if an adapter was already requested for this
				// chat.
				ChatMessageListAdapter msgAdapter = chatMessageListMap_.get(chat);
				if(msgAdapter != null)
					msgAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/*
	 * Chat 
	 */
	
	public class Chat {
		/**
		 * Order matters only for display; lookups treat the list as a set via
		 * ChatParticipant.equals.
		 */
		public List<ChatParticipant>		    participants		= new ArrayList<ChatParticipant>();
		public List<Message>			    	participantsMessages	= new ArrayList<Message>();
		/**
		 * Display grouping of participantsMessages, built by addMessage; each inner list is
		 * non-empty.
		 */
		public List<List<Message>>			participantsAggregatedMessages = new ArrayList<List<Message>>();

		/**
		 * Joins display strings with sep, optionally leaving out self. Example: participants self,
		 * "Ann", "Bob" with withSelf false and sep ", " give "Ann, Bob".
		 */
		public String getParticipantsDisplayString(boolean withSelf, String sep) {
			StringBuilder 	builder = new StringBuilder();

			for(int i = 0; i < participants.size(); i ++) {
				ChatParticipant part = participants.get(i);

				if(withSelf || !part.self_) {
					// Separator goes before every entry but the first included one, so skipping
					// self leaves no leading separator.
					if(builder.length() > 0)
						builder.append(sep);
					builder.append(part.displayString_);
				}
			}

			return builder.toString();
		}
	}
	
	/*
	 * Message
	 */
	
	public class Message {
		public ChatParticipant		participant;
		public String				message;
		public Date					time;
		/**
		 * Not final: addMessage sets it later when a rejection marker arrives for a message
		 * already shown.
		 */
		public boolean				error;
		
		public Message(ChatParticipant participant, String msg, Date time, boolean error) {
			this.participant	= participant;
			this.message 		= msg;
			this.time 			= time;
      this.error      = error;
		}

		/**
		 * Uses the shared DateFormatter for the timestamp; intended for logs.
		 */
		public String toString() {
			return "[" + participant.toString() + "] at " + DateFormatter.formatterDate_.format(time) + 
					"] message=[" + message + "]";
		}
	}
}
