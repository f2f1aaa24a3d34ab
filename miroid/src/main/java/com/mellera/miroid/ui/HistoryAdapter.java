/*
 * Holds call history entries as JSON objects in the order they were added and turns each into a
 * list row with the remote party as title, the end time or date, and a coloured call-type label.
 * Every method that touches the list is synchronized on the adapter, so adds and clears from other
 * threads never interleave with reads. Item ids are the entries' own "id" values, which getEntry
 * searches for one by one. getView inflates new rows from the context given to setContext, so that
 * context has to be set before the list first draws.
 */
package com.mellera.miroid.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellera.android.utils.DateFormatter;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * History adapter provides the data for the history list view.
 */
public class HistoryAdapter extends BaseAdapter {
    
    private final String TAG = "Miroid.HistoryAdapter";    
    /**
     * Entries in the order addEntry received them; row positions index straight into this list.
     */
    private ArrayList<JSONObject> jsonHistory_;
    private Context context_;
    
    public HistoryAdapter () {
        super();
        jsonHistory_ = new ArrayList<JSONObject>();
    }
    
    public void setContext(Context ctx) {
        context_ = ctx;
    }
    
    synchronized public void addEntry(JSONObject entry) { 
        jsonHistory_.add(entry);
    }
    
    synchronized public int getCount() {
        return jsonHistory_.size();
    }

    synchronized public Object getItem(int position) {
        // A position that is negative or past the end gives null instead of throwing.
        return position < jsonHistory_.size() && position >= 0
                        ?  jsonHistory_.get(position) 
                        : null;
    }

    /**
     * Returns the entry's "id" field, not the position: position 0 holding {"id":42,...} gives 42.
     * Gives -1 when the position is past the end or the entry has no integer "id".
     */
    synchronized public long getItemId(int position) {
        if (position >= jsonHistory_.size()) {
            return -1;
        }
        
        try {
            return jsonHistory_.get(position).getInt("id");
        }        
        catch (JSONException ex) {
            Log.d(TAG, "Error: " + ex.getMessage());
        }
        
        return -1;
    }

    synchronized public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= jsonHistory_.size()) {
            return null;
        }
                
        RelativeLayout rowLayout;        
        // Reuses the recycled row the list passes in; otherwise it inflates a new row without
        // attaching it to parent.
        if (convertView == null) {
            rowLayout = (RelativeLayout) LayoutInflater.from(context_).inflate(R.layout.row_history, parent, false);
        }
        else {
            rowLayout = (RelativeLayout) convertView;
        }

        // Update the text
        TextView titleText = (TextView)rowLayout.findViewById(R.id.textview_row_history_title);
        TextView timeText = (TextView)rowLayout.findViewById(R.id.textview_row_history_time);
        TextView detailText = (TextView)rowLayout.findViewById(R.id.textview_row_history_detail);
        
        try {
            // Fill the row        
            JSONObject entry = jsonHistory_.get(position);
            
            String remote_party = entry.getString("remote_party");    
            // An empty remote party is shown as a placeholder string instead of a blank title.
            if (remote_party.length() == 0) {
                remote_party = MiroidApplication.getInstance().getString(R.string.history_row_unknown_remote_party);
            }
            titleText.setText(remote_party);

            // Show only the time for calls ended today, the date otherwise.
            String strEndDate = entry.getString("end_date");
            Date now = new Date();
            // The parse pattern must match how "end_date" is written in entries; on ParseException
            // the time and call-type views keep whatever text the row already had.
            Date endDate = DateFormatter.formatter_.parse(strEndDate);
            String text;           
            // Compares local calendar year, month and day: an entry that ended today at 09:15
            // shows only the time, while one from yesterday shows the date.
            if (now.getYear() == endDate.getYear() && 
                now.getMonth() == endDate.getMonth() && 
                now.getDate() == endDate.getDate()) {

                text = DateFormatter.formatterTime_.format(endDate);                
            }
            else {
                text = DateFormatter.formatterDate_.format(endDate);
            }
            timeText.setText(text);
            
            Resources res = rowLayout.getContext().getResources();
            String callType = entry.getString("call_type");            
            // Matching ignores case, so "Missed" and "MISSED" both pick the missed label; any
            // other value empties the label text.
            if (callType.equalsIgnoreCase("incoming")) {
                detailText.setText(R.string.history_row_call_type_incoming);
                detailText.setTextColor(res.getColor(R.color.history_row_call_type_incoming));
            }
            else 
            if (callType.equalsIgnoreCase("outgoing")) {
                detailText.setText(R.string.history_row_call_type_outgoing);
                detailText.setTextColor(res.getColor(R.color.history_row_call_type_outgoing));
            }            
            else
            if (callType.equalsIgnoreCase("missed")) {
                detailText.setText(R.string.history_row_call_type_missed);
                detailText.setTextColor(res.getColor(R.color.history_row_call_type_missed));
            }
            else
            {
                detailText.setText("");
            }           
        }
        catch (JSONException ex) {
            Log.d(TAG,"Error: " + ex.getMessage());
        }
        catch (ParseException  ex) {
            Log.d(TAG,"Error: " + ex.getMessage());
        }
        
        return rowLayout;
    }

    public synchronized void clear() {
        jsonHistory_.clear();
    }

    /**
     * Finds an entry by its "id" field, not by position, scanning the list in order. Entries
     * without an integer "id" are logged and skipped, and null is returned when nothing matches.
     */
    public synchronized JSONObject getEntry(int id) {
        for (int i = 0; i < jsonHistory_.size(); ++i) {
            JSONObject entry = jsonHistory_.get(i);
            try {
                if (id == entry.getInt("id") ) {
                    return entry;
                }
            }
            catch (JSONException ex) {
                Log.d(TAG,"Error: " + ex.getMessage());
            }
        }
        return null;
    }    
}
