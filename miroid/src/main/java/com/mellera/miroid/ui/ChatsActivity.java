/*
 * Hosts two screens in one view switcher: child 0 lists the active chats, and child 1 shows one
 * chat's messages with an edit box for sending. Tapping a chat, or picking open in its long-press
 * menu, slides to the messages screen, and the back button slides back. Releasing a key in the
 * edit box sends the typed text through the chats handler to the shown chat's participants.
 * showingChatList_ and currentChat_ record which screen is up; onCreate restores them from the
 * application's GUI status store, and onDestroy saves them there along with the draft text. The
 * activity registers itself with the application while it exists and reports whether it is in the
 * foreground.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mellera.android.utils.MenuListAdapter;
import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONObject;

public class ChatsActivity extends Activity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener
{
    private final String 	TAG = "Miroid.ChatListActivity";
    /**
     * Length of each slide animation in milliseconds.
     */
    private final int		animationDur_ = 250;
    
    private MiroidApplication	app_;
    
    private ChatsHandler 	handler_;
    
    /**
     * Set true in onStart and onResume and false in onPause and onStop; read through
     * isForeground().
     */
    private boolean			isForeground_=false;
    
    private boolean 		showingChatList_=true;
    /**
     * Null whenever the chat list is shown; set by showChatMessages.
     */
    private ChatsHandler.Chat	currentChat_;
    
    private ListView 		chatsListView_;
    private ListView 		chatMessagesListView_;
    private EditText		messageEditBox_;
    private TextView		textOffline_;
    
    /**
     * Offsets are fractions of the view's own width: (1, 0) slides the chat screen in from one
     * width to the right, while (0, -1) pushes the list out to the left, and the other pair
     * reverses this.
     */
    private Animation		inAnimChatListToChat_;
    private Animation		outAnimChatListToChat_;
    private Animation		inAnimChatToChatList_;
    private Animation		outAnimChatToChatList_;
    private ViewSwitcher	viewSwitcher_;
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        app_ = MiroidApplication.getInstance();
        handler_ = MiroidApplication.getInstance().getChatsHandler();
	
        inAnimChatListToChat_ = buildTranslationAnimation(1, 0);
        outAnimChatListToChat_ = buildTranslationAnimation(0, -1);
        inAnimChatToChatList_ = buildTranslationAnimation(-1, 0);
        outAnimChatToChatList_ = buildTranslationAnimation(0, 1);
	
        viewSwitcher_ = new ViewSwitcher(this);

	LayoutInflater inflater = LayoutInflater.from(this);
        // Chat list
        View v = inflater.inflate(R.layout.chatlist, null);
        // Adding order fixes the child indexes: the list is 0 and the messages are 1, which
        // showChatMessages and showChatList test with getDisplayedChild.
        viewSwitcher_.addView(v);
        chatsListView_ = (ListView) v.findViewById(R.id.chatlist_list);
        chatsListView_.setOnItemLongClickListener(this);
        chatsListView_.setOnItemClickListener(this);
        chatsListView_.setAdapter(handler_.getChatListAdapter());
    
        // Message list
        v = inflater.inflate(R.layout.chatmessagelist, null);
        viewSwitcher_.addView(v);
        chatMessagesListView_ = 
            (ListView) v.findViewById(R.id.chatmessagelist_list);
        // Messages show with no dividers or selection, start from the bottom, and scroll to each
        // newly added row like a transcript.
        chatMessagesListView_.setDividerHeight(0);
        chatMessagesListView_.setChoiceMode(ListView.CHOICE_MODE_NONE);
        chatMessagesListView_.setStackFromBottom(true);
        chatMessagesListView_.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    	// This must come before the activity-level findViewById calls below, which search only the
    	// content view set here.
    	setContentView(viewSwitcher_);
        
        // Message edit box
        messageEditBox_ = (EditText) findViewById(R.id.chatmessagelist_edittext_message);
	messageEditBox_.setOnEditorActionListener(this);
	
	// Offline status text
	textOffline_ =
	    (TextView) findViewById(R.id.chatmessagelist_text_offline);
	
	// Back button
	ImageButton backButten =
		(ImageButton)v.findViewById(R.id.chatmessagelist_back_button);
	// v is now the message layout, so the back button is looked up there.
	backButten.setOnClickListener(new View.OnClickListener() {    
	    public void onClick(View v) {
		showChatList();
	    }
	});
	
	GuiStatusStore store = app_.getGuiStatusStore();
	showingChatList_ = store.chatsActivity_showingChatList;
	// Reopens a chat only if the stored state says one was shown and a chat was saved; otherwise
	// it falls back to the list. The draft is restored after the adapter is set.
	if((!showingChatList_) && 
	    (store.chatsActivity_chatMessages_chat!=null)) {
	    showChatMessages(store.chatsActivity_chatMessages_chat);
	    messageEditBox_.setText(store.chatsActivity_chatMessages_editingMessage);
	}
	else
	    showChatList();
	
        // Cleared again in onDestroy.
        app_.setChatsActivity(this);
    
        Log.d(TAG, "Created ChatsActivity.");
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
        
	GuiStatusStore store = app_.getGuiStatusStore();
	store.chatsActivity_showingChatList = showingChatList_;
        // The chat and draft are saved only while a chat is shown; any older values left in the
        // store are ignored on restore because the flag is then true.
        if (!showingChatList_) {
            final EditText editMsg =
                (EditText) findViewById(R.id.chatmessagelist_edittext_message);
            store.chatsActivity_chatMessages_editingMessage =
                editMsg.getText().toString();
            store.chatsActivity_chatMessages_chat = currentChat_;
        }

	app_.setChatsActivity(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    /**
     * pos indexes the handler's active chats directly, the same list the chat list adapter
     * displays.
     */
    public void onItemClick(AdapterView<?> apapter, View v, int pos, long id)
    {
	// open chat messages
	showChatMessages(handler_.getActiveChats().get(pos));
    }
    
    public ChatsHandler.Chat getCurrentChat() {
	return currentChat_;
    }
    
    public boolean isShowChatList() {
	return showingChatList_;
    }
    
    public boolean isShowChat() {
	return (currentChat_ != null);
    }
    
    public void showChatMessages(ChatParticipant[] partecipants) {
	// A null result reaches the other overload, which only logs an error.
	ChatsHandler.Chat chat = handler_.getChatByParticipants(partecipants);
	showChatMessages(chat);
    }
    
    public void showChatMessages(ChatsHandler.Chat chat) {
	if(chat != null) {
	    // The screen slides only from the list; if messages are already shown, the adapter is
	    // swapped without animation.
	    if(viewSwitcher_.getDisplayedChild()==0) {
		viewSwitcher_.setInAnimation(inAnimChatListToChat_);
		viewSwitcher_.setOutAnimation(outAnimChatListToChat_);
		viewSwitcher_.showNext();
	    }
	    
	    // message adapter
	    chatMessagesListView_.setAdapter(handler_.getChatMessageListAdapter(chat));
	    currentChat_ = chat;
	    
	    showingChatList_=false;
	    
	    // check presence status of chat partecipants and find on unavailable
	    // if any.
    	    boolean offline=false;
	    // Defaults to the first participant and changes only when an offline one is found. Self is
	    // skipped, and participants with no contact or with any status other than NOT_AVAILABLE
	    // count as online. For example, [self, A available, B NOT_AVAILABLE] gives participant B
	    // and offline true, which hides the edit box.
	    ChatParticipant participant = chat.participants.get(0);
	    for(ChatParticipant p:chat.participants) {
		if(p.self_) continue;
		
		JSONObject contact =
		    app_.getContactsHandler().getContactByChatParticipant(p);
		if(contact!=null) {
		    String presenceStatus =
			contact.optString("presenceStatus", "UNKNOWN");
		    if(presenceStatus.equals("NOT_AVAILABLE")) {
			participant = p;
			offline=true;
			break;
		    }
		}
	    }
	    // update GUI to present if at least one chat participant is
	    // unavailable
	    updateChatParticipantStatus(participant, offline);
	}
	else
	    Log.e(TAG, "Failed to show chat message list due insufficent " +
	    		"information (missing chat reference).");
    }
    
    public void showChatList() {
	if(viewSwitcher_.getDisplayedChild()==1) {
	    viewSwitcher_.setInAnimation(inAnimChatToChatList_);
	    viewSwitcher_.setOutAnimation(outAnimChatToChatList_);
	    viewSwitcher_.showPrevious();
	}
	
	showingChatList_=true;
	// Clearing the chat makes isShowChat false.
	currentChat_=null;
    }
    
    public boolean isForeground() {
	return isForeground_;
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int pos, long id) {
	boolean result = false;
	
	// Acts only on the list screen; returning false otherwise leaves the long press unhandled.
	if(showingChatList_) {
	    final ChatsHandler.Chat chat = 
		(ChatsHandler.Chat)(chatsListView_.getAdapter().getItem(pos));
	    final MenuListAdapter.MenuItemListAdapter subItems[] = 
	    	new MenuListAdapter.MenuItemListAdapter[2];
	    final MenuListAdapter listAdapter = new MenuListAdapter(this);
	    subItems[0] = listAdapter.new MenuItemListAdapter(
		    getString(R.string.chatlist_menu_openchat), true);
	    subItems[1] = listAdapter.new MenuItemListAdapter(
		    getString(R.string.chatlist_menu_closechat), true);
	    for(MenuListAdapter.MenuItemListAdapter i : subItems)
		listAdapter.add(i);

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(chat.getParticipantsDisplayString(false, ", "));
	    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
		    MenuListAdapter.MenuItemListAdapter menuItem = 
			(MenuListAdapter.MenuItemListAdapter)listAdapter.getItem(item);
		    // The chosen item is matched by comparing its name with the same string resources used
		    // to build the menu. showingChatList_ is checked again because the screen may have
		    // changed while the dialog was open.
		    if(menuItem.name.equals(getString(R.string.chatlist_menu_openchat))) {
			if(showingChatList_)
			    showChatMessages(chat);
		    }
		    else if(menuItem.name.equals(getString(R.string.chatlist_menu_closechat))) {
			handler_.closeChat(chat);
		    }
		}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	    
	    result = true;
	}
	
	return result;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
    {
	boolean result=false;
	
	// An action that arrives without a KeyEvent is not consumed.
	if(event==null)
	    result=false;
	else {
	    // Only key up sends. Empty text sends nothing but is still consumed, and key down is
	    // consumed too. The chat comes from the message list's adapter rather than from
	    // currentChat_.
	    if(event.getAction()==KeyEvent.ACTION_UP) {
	        final String text = v.getText().toString();
	        if(text.length()>0) {
	            ChatMessageListAdapter adapter = 
			    (ChatMessageListAdapter)(chatMessagesListView_.getAdapter());
	            ChatsHandler.Chat chat = adapter.getChat();
	            handler_.sendInstantMsg(chat.participants, text);
	            v.setText("");
	        }
	        result=true;
	    }
	    else if(event.getAction()==KeyEvent.ACTION_DOWN)
		result=true;
	}
	    
	return result;
    }
    
    /**
     * Update GUI to display offline status for current chat participant that is
     * not available
     */
    public void updateChatParticipantStatus(ChatParticipant participant, boolean offline)
    {
	// Does nothing when no chat is shown or the participant does not belong to the current chat.
	if(currentChat_!=null) {
	    if(currentChat_.participants.contains(participant)) {
		// update GUI to notify offline status of this participant
		if(offline) {
		    messageEditBox_.setVisibility(EditText.GONE);
		    messageEditBox_.setEnabled(false);
		    textOffline_.setVisibility(TextView.VISIBLE);
		}
		else {
		    messageEditBox_.setVisibility(EditText.VISIBLE);
		    messageEditBox_.setEnabled(true);
		    textOffline_.setVisibility(TextView.GONE);
		}
	    }
	}
    }
    
    /**
     * Wraps a single horizontal translation, measured in multiples of the view's width, that
     * accelerates with a factor of 2.
     */
    private Animation buildTranslationAnimation(float fromXDelta, float toXDelta) {
	AnimationSet animation = new AnimationSet(true);
	TranslateAnimation translateAnimation = 
	    new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta, 
		    Animation.RELATIVE_TO_SELF, toXDelta,
		    Animation.RELATIVE_TO_SELF, 0, 
		    Animation.RELATIVE_TO_SELF, 0);
	translateAnimation.setInterpolator(new AccelerateInterpolator(2.0f));
	translateAnimation.setDuration(animationDur_);
	animation.addAnimation(translateAnimation);
	return animation;
    } 
}
