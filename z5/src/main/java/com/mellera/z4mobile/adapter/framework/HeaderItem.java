/*
 * A section header row that holds a display name and always gets the id -1.
 */
package com.mellera.z4mobile.adapter.framework;

public class HeaderItem extends ListItem {

    public String headerName;

    public HeaderItem(String headerName) {
        this.headerName = headerName;
        this.id = -1;
    }

}
