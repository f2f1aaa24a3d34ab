/*
 * Wraps a Contact as a list row, storing the id the caller passes in.
 */
package com.mellera.z4mobile.adapter.framework;

import com.cyveza.libzfive.objects.Contact;

public class ContactItem extends ListItem {

    public Contact contact;

    public ContactItem(Contact contact, int id) {
        this.contact = contact;
        this.id = id;
    }

}
