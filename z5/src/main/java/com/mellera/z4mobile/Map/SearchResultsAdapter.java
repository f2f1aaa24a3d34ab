package com.mellera.z4mobile.Map;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the map search results, one place name each, in the order of the list it is given. The
 * list is read live, so notifyDataSetChanged shows places added to it since.
 */
public class SearchResultsAdapter extends BaseAdapter {

    private Activity activity;
    private List<PlacesApiResult> places;

    public SearchResultsAdapter(Activity activity, List<PlacesApiResult> places) {
        this.activity = activity;
        this.places = places;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1,
                    parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(places.get(position).getName());
        return convertView;
    }
}
