/*
 * Wraps a Call as a list row and works out its contact number on first use, then keeps it.
 */
package com.mellera.z4mobile.adapter.framework;

import com.cyveza.libzfive.objects.Call;

import java.util.regex.Pattern;

public class HistoryItem extends ListItem {

    public Call callData;
    private String _cached_contactNumber;
    private static Pattern mNumberRegex = Pattern.compile("@.+");

    public HistoryItem(Call callData, int id) {
        this.callData = callData;
        this.id = id;
    }

    public String getContactNumber() {
        if (_cached_contactNumber != null) {
            return _cached_contactNumber;
        } else {
            // The regex removes everything from the first '@' to the end, so "1234@host" gives
            // "1234". The result is cached, so later calls skip the regex.
            _cached_contactNumber = mNumberRegex.matcher(this.callData.getNumber()).replaceAll("");
            return _cached_contactNumber;
        }

    }
}
