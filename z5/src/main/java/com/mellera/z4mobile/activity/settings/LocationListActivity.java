/*
 * Shows the saved locations in a list. Tapping an entry opens EditLocationActivity to edit it, and
 * the add button opens it to create a new one. Each resume registers the listener, requests the
 * locations and shows a pending indicator, which onReceivedLocations clears after filling the
 * list.
 */
package com.mellera.z4mobile.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.adapter.AddressListAdapter;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Location;
import com.cyveza.libzfive.service.events.OnLocationEvent;

public class LocationListActivity extends CoreActivity {

    ListView lvLocations;
    AddressListAdapter alaLocations;
    Button bAddLocation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_locations);

        lvLocations = (ListView)findViewById(R.id.lvPhones);
        bAddLocation = (Button) findViewById(R.id.bAddLocation);
        lvLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's Location is passed on as the object to edit.
                EditLocationActivity.editLocation(LocationListActivity.this, (Location)parent.getItemAtPosition(position));
            }
        });

        bAddLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditLocationActivity.addLocation(LocationListActivity.this);
            }
        });
    }

    private OnLocationEvent locationsEvent = new OnLocationEvent(){
        @Override
        public void onReceivedLocations(Location[] locationList) {
            // The adapter is created on the first result and only given new data afterwards, so
            // returning from the edit screen refreshes the same list.
            if (alaLocations == null) {
                alaLocations = new AddressListAdapter(LocationListActivity.this, locationList);
                lvLocations.setAdapter(alaLocations);
            } else {
                alaLocations.updateData(locationList);
                alaLocations.notifyDataSetChanged();
            }
            cancelDialog();
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added before the request is made, and it is removed again in onPause.
        ZCoreManager.addEventListener(this, this.toString(), locationsEvent);
        ZCoreManager.requestLocations(false);
        showPending("Updating...");
    }

    @Override
    public void onPause(){
        super.onPause();
        ZCoreManager.removeEventListener(locationsEvent);
    }
}
