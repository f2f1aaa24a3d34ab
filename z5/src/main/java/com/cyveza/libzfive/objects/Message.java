/*
 * Builds a message record from one JSON object, or a list of them from a JSON array, and writes
 * back the fields an update needs. Parsing is strict: a failure in any field, in the timestamp or
 * in any array element becomes an InvalidInputException, so a list is built whole or not at all.
 * The update object sends the called number under the mailbox_id key.
 */
package com.cyveza.libzfive.objects;

import com.cyveza.libzfive.exceptions.InvalidInputException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {

    public int id = -1;
    public String sender = null;
    public String calledNumber = null;
    public String status = null;
    public String callerName = null;
    public Calendar timestamp = null;

    /**
     * Missing keys give 0 for id and empty strings for the text fields. A missing timestamp falls
     * back to "0", which the date pattern cannot parse, so the whole message is rejected.
     */
    public Message(String JSONString) throws InvalidInputException {
        SimpleDateFormat dateFormat;
        JSONObject tempJSONObject;
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd k:m:s z");
            tempJSONObject = new JSONObject(JSONString);
            id = tempJSONObject.optInt("id");
            sender = tempJSONObject.optString("sender");
            calledNumber = tempJSONObject.optString("called_number");
            status = tempJSONObject.optString("status");
            callerName = tempJSONObject.optString("caller_name");
            timestamp = Calendar.getInstance();
            timestamp.setTime(dateFormat.parse(tempJSONObject.optString("timestamp", "0")));
        } catch (Exception e) {
            throw new InvalidInputException();
        }
    }

    /**
     * Each array element is turned back into text and passed through the constructor, so one bad
     * element discards the entire list.
     */
    public static ArrayList<Message> getBookFromJSON(String JSONString) {
        ArrayList<Message> messageList = new ArrayList<Message>();
        JSONArray tempArray;
        try {
            tempArray = new JSONArray(JSONString);
            for (int i = 0; i < tempArray.length(); i++)
                messageList.add(new Message(tempArray.getJSONObject(i).toString()));
            return messageList;
        } catch (Exception e) {
            throw new InvalidInputException();
        }
    }

    public JSONObject toUpdateJSONObject() {
        JSONObject returnObj = null;
        try {
            returnObj = new JSONObject();
            returnObj.put("id", id);
            returnObj.put("mailbox_id", calledNumber);
            returnObj.put("status", status);
        } catch (Exception e) {
            returnObj = null;
        }
        return returnObj;
    }
}
