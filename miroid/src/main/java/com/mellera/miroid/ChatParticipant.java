package com.mellera.miroid;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Participant parsed from an instant message id string. Identity comes from the self flag, a
 * non-negative contact id, or a sip uri.
 */
public class ChatParticipant {

  public boolean	self_ 			   = false;
  public int      contactID_     = -1;
  public String   displayString_;
  public String   sipUri_;

  public ChatParticipant(String idString) {
    // The idString is coming for the instant message content.
    // It can be:
    // [contact:self]            - self participant reference
    // [contact:2]               - known contact
    // ["Display Name" <sip:user@host.example>] - sip uri with display string
    // [sip:user@host.example]   - sip uri
		
    if(idString.startsWith("contact:")) {
      String id = idString.substring("contact:".length());

      if(id.equalsIgnoreCase("self"))
        self_ = true;
      else {
        // A non-numeric id leaves contactID_ at -1, so this participant never matches by contact
        // id.
        try {contactID_ = Integer.parseInt(id);}                // We have numeric id.
        catch(NumberFormatException ex) {/* Wrong format for the idString. */}
      }
    } 
    else if(idString.startsWith("sip:")) {
      /*
       * Has not display string.
       */
      displayString_	= "";
      sipUri_			= idString;
    } 
    else {
      // The last '<' is used, so a '<' inside a quoted display name does not split it.
      int splitPoint = idString.lastIndexOf('<');
      if(splitPoint >= 0) {
        String workingDisplayName = idString.substring(0, splitPoint).trim();
        // Drops the first and last characters, which are taken to be the quotes. The length guard
        // keeps substring from failing on 0 or 1 characters.
        if(workingDisplayName.length() >= 2) workingDisplayName = workingDisplayName.substring(1, workingDisplayName.length() - 1);

        String workingSipUri = idString.substring(splitPoint, idString.length()).trim();
        if(workingSipUri.length() >= 2) workingSipUri = workingSipUri.substring(1, workingSipUri.length() - 1);

        // Decodes %XX escapes and '+', so "Ann%20Lee" becomes "Ann Lee".
        try {displayString_ = URLDecoder.decode(workingDisplayName, "UTF-8");}
        catch(UnsupportedEncodingException ex) {displayString_ = workingDisplayName;}
        catch(IllegalArgumentException ex) {displayString_ = workingDisplayName;}

        sipUri_ = workingSipUri;
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Any one of the three matches is enough. Contact ids count only when both are non-negative,
    // and uris are compared ignoring case.
    if(obj instanceof ChatParticipant) {
      ChatParticipant partecipant = (ChatParticipant)obj;
      if(self_ && partecipant.self_) return true;
      if(contactID_ >= 0 && partecipant.contactID_ >= 0 && contactID_ == partecipant.contactID_) return true;
      if(sipUri_ != null && partecipant.sipUri_ != null && sipUri_.equalsIgnoreCase(partecipant.sipUri_)) return true;
    }

    return false;
  }

  @Override
  public String toString() {
    /*
     * If self use [contact:self].
     * If contactID use [contact:ID].
     * Otherwise use ["display string" <sip uri>] or [sip uri]
     */
    return self_ ? "contact:self"
        : (contactID_ >= 0 ? "contact:" + contactID_
            : (displayString_ != null ? "\"" + displayString_ + "\" <" + sipUri_ + ">"
                : sipUri_));
  }
}
