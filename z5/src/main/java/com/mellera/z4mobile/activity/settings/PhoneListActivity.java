/*
 * Lists the account's devices whose numbers can be edited and opens EditDeviceActivity for the
 * tapped one. Each resume requests the device list and shows a pending dialog. devicesEvent
 * filters the reply, fills the list and dismisses the dialog.
 */
package com.mellera.z4mobile.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.adapter.PhoneListAdapter;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.service.events.OnDevicesEvent;

import java.util.ArrayList;

public class PhoneListActivity extends CoreActivity {
    ListView lvPhones;
    PhoneListAdapter plaPhones;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_phones);

        lvPhones = (ListView) findViewById(R.id.lvPhones);
        lvPhones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter's item at the tapped position is the Device passed to the editor.
                EditDeviceActivity.editPhone(PhoneListActivity.this, (Device) adapterView.getItemAtPosition(position));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume and removed in onPause, so returning from the editor requests
        // a fresh list.
        ZCoreManager.addEventListener(this, toString(), devicesEvent);
        ZCoreManager.requestDevices();
        showPending("Updating...");
    }

    @Override
    public void onPause() {
        super.onPause();
        ZCoreManager.removeEventListener(devicesEvent);
    }

    private OnDevicesEvent devicesEvent = new OnDevicesEvent() {
        @Override
        public void onListReceived(Device[] devices) {
            ArrayList<Device> editableDevices = new ArrayList<>();

            for (Device d : devices) {
                // Devices whose number can't be edited are left out.
                if (!d.isEditableNumber()) continue;
                editableDevices.add(d);
            }

            // The adapter is made on the first reply and reused afterwards; later replies swap in
            // the new array and notify the list.
            if (plaPhones == null) {
                plaPhones = new PhoneListAdapter(PhoneListActivity.this, editableDevices.toArray(new Device[editableDevices.size()]));
                lvPhones.setAdapter(plaPhones);
            } else {
                plaPhones.updateData(editableDevices.toArray(new Device[editableDevices.size()]));
                plaPhones.notifyDataSetChanged();
            }

            cancelDialog();
        }

        @Override
        public void onEmptyList() {
            super.onEmptyList();
            cancelDialog();
        }
    };
}
