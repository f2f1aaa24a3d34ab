package com.mellera.miroid.ui;

import com.mellera.miroid.ChatsHandler;

/**
 * Holder with public fields for UI state. Strings and the chat stay null until an activity writes
 * them. By default, tab 0 is selected and the chat list is shown.
 */
public class GuiStatusStore {
    // A persistent field for storing various GUI status information.
    
    // MainActivity
    public String mainActivity_dialString;
    public int mainActivity_selectedTab = 0;
    
    // ChatsActivity
    public boolean chatsActivity_showingChatList = true;
    public ChatsHandler.Chat chatsActivity_chatMessages_chat;
    public String chatsActivity_chatMessages_editingMessage;
    
}
