/*
 * Shows one device's settings in a form and sends the edited values back through ZCoreManager. The
 * Device arrives as a parcelable extra, and onCreate requests the location list and the profile;
 * the profile supplies only the SMS number. When locations arrive they are cached and updateInfo
 * fills the form: it binds the location spinner and copies the device fields into the views.
 * reallyGoSave copies the views back into the same Device and submits it. onListUpdated reports
 * the outcome and requests the devices again, and the matching entry then replaces phoneObject and
 * redraws the form.
 */
package com.mellera.z4mobile.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.adapter.LocationArrayAdapter;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.Location;
import com.cyveza.libzfive.objects.Profile;
import com.cyveza.libzfive.service.events.OnDevicesEvent;
import com.cyveza.libzfive.service.events.OnErrorEvent;
import com.cyveza.libzfive.service.events.OnLocationEvent;
import com.cyveza.libzfive.service.events.OnProfileEvent;

import java.util.ArrayList;
import java.util.List;

public class EditDeviceActivity extends CoreActivity {

    private Spinner sLocation;
    private EditText etVCOCallback;
    private EditText etGreeting;
    private EditText etZConnectIP;
    private Spinner sServiceType;
    private Spinner sLanguagePref;
    private EditText etSMSNumber;
    private CheckBox cbEnableSms;
    /**
     * Last location list received. updateInfo builds the spinner from it, so it must be set before
     * updateInfo runs, and onListReceived treats null here as meaning the locations have not
     * arrived yet.
     */
    private Location[] locCache;

    private String sSmsValue = null;
    /**
     * Device being edited. It is replaced whole when a refreshed device list contains the same id,
     * and it is changed in place by reallyGoSave before being submitted.
     */
    private Device phoneObject;
    private Button ibSave;

    private LocationArrayAdapter locationArrayAdapter;

    private static final String DEVICE = "device";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_device);

        llZAlert = (LinearLayout) findViewById(R.id.llZAlert);
        llEmail = (LinearLayout) findViewById(R.id.llEmail);

        etVCOCallback = (EditText) findViewById(R.id.etVCOCallback);
        etGreeting = (EditText) findViewById(R.id.etGreeting);
        etZConnectIP = (EditText) findViewById(R.id.etZConnectIP);

        sServiceType = (Spinner) findViewById(R.id.sServiceType);
        sLanguagePref = (Spinner) findViewById(R.id.sLanguagePref);
        sLocation = (Spinner) findViewById(R.id.sLocation);
        cbEnableSms = (CheckBox) findViewById(R.id.cbEnableSms);
        etSMSNumber = (EditText)findViewById(R.id.etSMSNumber);

        // Read back under the same key that editPhone writes. Later methods dereference it without
        // checks, so the activity expects to be started with this extra.
        phoneObject = getIntent().getParcelableExtra(DEVICE);
        ibSave = (Button) findViewById(R.id.ibSave);

        ZCoreManager.requestLocations(false);
        ZCoreManager.requestProfile();
    }

    /**
     * Fills the whole form from locCache and phoneObject. The adapter is created only once and is
     * given new data afterwards, so repeated calls from the location and device callbacks reuse
     * the same spinner adapter.
     */
    private void updateInfo(){
        if (locationArrayAdapter == null){
            locationArrayAdapter = new LocationArrayAdapter(this, this.locCache);
            sLocation.setAdapter(locationArrayAdapter);
        } else {
            locationArrayAdapter.updateData(this.locCache);
        }
        // Selects the spinner row whose location id equals the device's locationId. If no row
        // matches, the spinner keeps its current selection.
        for (int i = 0; i < locationArrayAdapter.getCount(); i++){
            if (((Location)locationArrayAdapter.getItem(i)).id == phoneObject.locationId){
                sLocation.setSelection(i);
                break;
            }
        }

        etVCOCallback.setText(phoneObject.vcoCallback);
        etGreeting.setText(phoneObject.answeringGreeting);
        // Both a null address and the literal text "null" are shown as an empty field.
        etZConnectIP.setText((phoneObject.zConnectIpAddress != null &&  !phoneObject.zConnectIpAddress.equals("null"))?phoneObject.zConnectIpAddress:"");
        // Stored values are 1-based and spinner positions 0-based, so a vcoType of 2 selects
        // position 1. reallyGoSave adds the 1 back.
        sServiceType.setSelection(phoneObject.vcoType - 1);
        sLanguagePref.setSelection(phoneObject.languagePreference - 1);
        cbEnableSms.setChecked(phoneObject.isSmsEnabled());

        // Both contact lists are rebuilt from phoneObject, which discards any unsaved edits in
        // those fields.
        generateZAlertList();
        generateVideoMailList();
    }

    private OnDevicesEvent onDevicesEvent = new OnDevicesEvent(){

        @Override
        public void onListReceived(Device[] deviceList) {
            // Only the entry with the edited device's id is used. Other devices are skipped, and
            // if none matches, nothing happens.
            for (Device d : deviceList){
                if (d.id != phoneObject.id){
                    continue;
                }

                phoneObject = d;
                // The form needs both the device and the location list. Without cached locations
                // it asks for them again and lets onReceivedLocations draw the form.
                if (locCache != null){
                    updateInfo();
                    cancelDialog();
                } else {
                    ZCoreManager.requestLocations(false);
                }
                return;
            }
        }

        @Override
        public void onListUpdated(boolean success, String[] message) {
            if (success){
                Toast.makeText(EditDeviceActivity.this, "Device was successfully updated.", Toast.LENGTH_LONG).show();
            }else{
                // Joins the messages one per line. For messages {"a","b"} this builds "a\nb\n",
                // which is trimmed below to "a\nb". An empty array leaves "", because Math.max
                // keeps the end index at 0.
                String s = "";
                for (String m : message){
                    s += m + "\n";
                }
                // Drops the trailing newline, if there is one.
                s = s.substring(0, Math.max(0, s.length()-1));
                Toast.makeText(EditDeviceActivity.this, "Device was not successfully updated: \n" + s, Toast.LENGTH_LONG).show();
            }
            // Fetches the devices again whether or not the update worked, so onListReceived
            // replaces phoneObject and redraws the form with the values now held.
            ZCoreManager.requestDevices();
        }

    };



    private OnLocationEvent onLocationEvent = new OnLocationEvent(){
        @Override
        public void onReceivedLocations(Location[] locationList) {
            // Cached before updateInfo runs, because updateInfo builds the spinner from locCache.
            locCache = locationList;
            super.onReceivedLocations(locationList);
            cancelDialog();
            updateInfo();
        }


    };

    private OnErrorEvent onErrorEvent = new OnErrorEvent(){
        @Override
        public void onError(String requestMethod, String[] response) {
            Log.w("Method", requestMethod);
        }
    };

    private OnProfileEvent onProfileEvent = new OnProfileEvent(){

        @Override
        public void profileFetch(Profile p) {
            etSMSNumber.setText(p.sms_number);
        }

        @Override
        public void profileUpdate(boolean success, String[] data) {

        }
    };

    /**
     * Listeners are attached only between onResume and onPause. Each of the four listeners added
     * in onResume is removed here.
     */
    @Override
    public void onPause() {
        ZCoreManager.removeEventListener(onDevicesEvent);
        ZCoreManager.removeEventListener(onErrorEvent);
        ZCoreManager.removeEventListener(onLocationEvent);
        ZCoreManager.removeEventListener(onProfileEvent);
        super.onPause();
    }

    @Override
    public void onResume() {
        ZCoreManager.addEventListener(this, this.toString(), onDevicesEvent, onLocationEvent, onErrorEvent, onProfileEvent);
        super.onResume();
    }

    /**
     * Takes the View parameter of a click handler and only forwards to reallyGoSave.
     */
    public void goSave(View v){
        reallyGoSave();
    }

    /**
     * Copies every form value into phoneObject itself, then submits it. The result arrives through
     * onListUpdated.
     */
    public void reallyGoSave(){
        // Uses the adapter's item id for the selected row rather than its position, so the saved
        // value depends on what LocationArrayAdapter reports as the id.
        phoneObject.locationId = (int)sLocation.getSelectedItemId();
        // Each list keeps only the trimmed, non-blank entries from its container, so clearing a
        // field removes that contact.
        phoneObject.myMailContacts = hydrateVideoMailList();
        phoneObject.zalertContacts = hydrateZAlertList();
        phoneObject.answeringGreeting = etGreeting.getText().toString();
        phoneObject.vcoCallback = etVCOCallback.getText().toString();
        phoneObject.zConnectIpAddress = etZConnectIP.getText().toString();
        phoneObject.vcoType = (sServiceType.getSelectedItemPosition() + 1);
        phoneObject.languagePreference = (sLanguagePref.getSelectedItemPosition() + 1);
        phoneObject.smsEnabled = cbEnableSms.isChecked();

        ZCoreManager.updateDevice(phoneObject);
        showPending("Updating...");
    }

    /**
     * Starts this activity with the device as a parcelable extra under DEVICE, which onCreate
     * reads back.
     */
    public static void editPhone(Activity context, Device phoneObject){
        Intent i = new Intent(context, EditDeviceActivity.class);
        i.putExtra(DEVICE, phoneObject);
        context.startActivity(i);
    }

    private LinearLayout llZAlert, llEmail;

    /**
     * Rebuilds the ZAlert container with one field per existing contact: the first uses the top
     * style and the rest use the middle style. One blank field for a new address follows, styled
     * solo when there are no contacts and bottom otherwise. With two contacts this gives top,
     * middle and a blank bottom, three fields in all.
     */
    private void generateZAlertList() {
        EditText tvEntry;
        LayoutInflater liInflater = getLayoutInflater();
        // Cleared first so that repeated updateInfo calls do not stack duplicate fields.
        llZAlert.removeAllViews();
        // A null contact list counts as empty, which yields just the single solo field.
        int entryCount = phoneObject.zalertContacts == null ? 0 : phoneObject.zalertContacts.size();
        for (int i = 0; i < entryCount; i++) {
            tvEntry = (EditText) (i == 0 ?
                            liInflater.inflate(R.layout.view_edittext_top, null)
                            : liInflater.inflate(R.layout.view_edittext_middle, null)
            );
            tvEntry.setText(phoneObject.zalertContacts.get(i));
            tvEntry.setHint("Add Email Address");
            llZAlert.addView(tvEntry);
        }
        tvEntry = (EditText)(
                entryCount == 0 ?
                        liInflater.inflate(R.layout.view_edittext_solo, null)
                        : liInflater.inflate(R.layout.view_edittext_bottom, null)
        );
        tvEntry.setHint("Add Email Address");
        llZAlert.addView(tvEntry);
    }

    /**
     * Reads every child of llZAlert back as an EditText, which holds because generateZAlertList
     * adds only EditText views. Blank fields, including an untouched trailing one, are dropped.
     */
    private List<String> hydrateZAlertList() {
        ArrayList<String> zAlertList = new ArrayList<>();
        for (int i = 0; i < llZAlert.getChildCount(); i++) {
            EditText etChild = (EditText) llZAlert.getChildAt(i);
            if (!etChild.getText().toString().trim().isEmpty()) {
                zAlertList.add(etChild.getText().toString().trim());
            }
        }
        return zAlertList;
    }

    /**
     * Builds llEmail from myMailContacts in the same way generateZAlertList builds llZAlert.
     */
    private void generateVideoMailList() {
        EditText tvEntry;
        LayoutInflater liInflater = getLayoutInflater();
        llEmail.removeAllViews();
        int entryCount = phoneObject.myMailContacts == null ? 0 : phoneObject.myMailContacts.size();
        for (int i = 0; i < entryCount; i++) {
            tvEntry = (EditText) (i == 0 ?
                            liInflater.inflate(R.layout.view_edittext_top, null)
                            : liInflater.inflate(R.layout.view_edittext_middle, null)
            );
            tvEntry.setHint("Add Email Address");
            tvEntry.setText(phoneObject.myMailContacts.get(i));
            llEmail.addView(tvEntry);
        }
        tvEntry = (EditText)(entryCount == 0 ?
                liInflater.inflate(R.layout.view_edittext_solo, null)
                : liInflater.inflate(R.layout.view_edittext_bottom, null)
        );
        tvEntry.setHint("Add Email Address");
        llEmail.addView(tvEntry);
    }

    /**
     * Mirror of hydrateZAlertList for llEmail: entries are trimmed and blank ones are left out.
     */
    private List<String> hydrateVideoMailList() {
        ArrayList<String> videoMailList = new ArrayList<>();
        for (int i = 0; i < llEmail.getChildCount(); i++) {
            EditText etChild = (EditText) llEmail.getChildAt(i);
            if (!etChild.getText().toString().trim().isEmpty()) {
                videoMailList.add(etChild.getText().toString().trim());
            }
        }
        return videoMailList;
    }
}
