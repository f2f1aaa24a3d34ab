/*
 * Edits one saved location or creates a new one, depending on whether the starting Intent carries
 * the addMode extra. The six text fields are filled from the Location. A shared TextWatcher runs
 * runValidation on every change, which shows the save button only while the fields differ from the
 * stored object or the server has just asked for verification. Saving copies the fields into the
 * Location, sends a create or an update, and requests the locations again.
 * onServerRequestingVerify swaps in the server's corrected address, and either success callback
 * closes the activity.
 */
package com.mellera.z4mobile.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CoreActivity;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Location;
import com.cyveza.libzfive.service.events.OnLocationEvent;

public class EditLocationActivity extends CoreActivity {

    private Button bSave;

    private EditText etLabel, etStreet, etStreetTwo, etCity, etState, etZip;
    private boolean addMode = false;
    private Location locationObject;

    private static final String FLAGS_ADDMODE = "addMode";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the presence of the extra matters; its boolean value is never read.
        addMode = getIntent().hasExtra(FLAGS_ADDMODE);
        setContentView(addMode ? R.layout.activity_add_location : R.layout.activity_edit_location);
        if (!addMode) {
            locationObject = getIntent().getParcelableExtra("location");
        }else{
            locationObject = new Location();
        }
        // Starts at 0 so that runValidation decides by comparing fields rather than forcing the
        // button on.
        locationObject.failureCount = 0;
        bSave = (Button)findViewById(R.id.bSave);
        // Hidden until runValidation finds something to save.
        bSave.setVisibility(View.GONE);

        etLabel = (EditText)findViewById(R.id.etLabel);
        etStreet = (EditText)findViewById(R.id.etStreet);
        etStreetTwo = (EditText)findViewById(R.id.etStreetTwo);
        etCity = (EditText)findViewById(R.id.etCity);
        etState = (EditText)findViewById(R.id.etState);
        etZip = (EditText)findViewById(R.id.etZip);
        etLabel.addTextChangedListener(tUpdate);
        etStreet.addTextChangedListener(tUpdate);
        etStreetTwo.addTextChangedListener(tUpdate);
        etCity.addTextChangedListener(tUpdate);
        etState.addTextChangedListener(tUpdate);
        etZip.addTextChangedListener(tUpdate);

        // Each setText here fires tUpdate, so runValidation runs once per field. After the last
        // field is set, the fields match the Location, and the button ends hidden in edit mode.
        updateLabels();

        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes into the same Location object that runValidation later compares against.
                // street must hold at least two entries.
                locationObject.label = etLabel.getText().toString();
                locationObject.street[0] = etStreet.getText().toString();
                locationObject.street[1] = etStreetTwo.getText().toString();
                locationObject.city = etCity.getText().toString();
                locationObject.state = etState.getText().toString();
                locationObject.zip = etZip.getText().toString();

                if (addMode) {
                    ZCoreManager.createLocation(locationObject);
                } else {
                    ZCoreManager.updateLocation(locationObject);
                }

                ZCoreManager.requestLocations(true);
            }
        });
    }

    private TextWatcher tUpdate = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Validation runs before failureCount is reset. A pending server verification
            // therefore keeps the button visible through the first edit, and later edits go back
            // to comparing fields.
            runValidation();
            locationObject.failureCount = 0;
        }
    };

    /**
     * failureCount 1 forces the save button visible. Otherwise the button shows unless all six
     * fields equal the Location's values, which must therefore be non-null. A null locationObject
     * hides it.
     */
    private void runValidation(){
        boolean hasChanged = false;
        if (locationObject != null){
            if(locationObject.failureCount == 1){
                hasChanged = true;
            } else if(locationObject.label.equals(etLabel.getText().toString()) &&
                    locationObject.street[0].equals(etStreet.getText().toString()) &&
                    locationObject.street[1].equals(etStreetTwo.getText().toString()) &&
                    locationObject.city.equals(etCity.getText().toString()) &&
                    locationObject.state.equals(etState.getText().toString()) &&
                    locationObject.zip.equals(etZip.getText().toString())) {
                hasChanged = false;
            }else{
                hasChanged = true;
            }
        }
        bSave.setVisibility(hasChanged ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume(){
        super.onResume();
        ZCoreManager.addEventListener(this, this.toString(), onLocationEvent);
    }

    @Override
    public void onPause(){
        super.onPause();
        ZCoreManager.removeEventListener(onLocationEvent);
    }

    OnLocationEvent onLocationEvent = new OnLocationEvent(){

        @Override
        public void onServerRequestingVerify(Location l) {
            // The corrected address replaces the object and the fields are refilled. failureCount
            // is set to 1 only afterwards, because each setText in updateLabels triggers the
            // watcher, which resets it to 0.
            locationObject = l;
            updateLabels();
            locationObject.failureCount = 1;
            runValidation();
            Toast.makeText(EditLocationActivity.this, "We have updated your address. Please verify that it is correct and press update again.", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onAddressUpdateFailed(String[] errors) {
        }

        @Override
        public void onAddressUpdateSuccess() {
            finish();
        }

        @Override
        public void onAddressAddSuccess() {
            finish();
        }
    };

    @Override
    public void goBack(View v){
        super.onBackPressed();
    }

    /**
     * Opens the form in edit mode. No addMode extra is added, so onCreate reads the Location
     * stored under "location".
     */
    public static void editLocation(Activity context, Location locationObject){
        Intent i = new Intent(context, EditLocationActivity.class);
        i.putExtra("location", locationObject);
        context.startActivity(i);
    }

    /**
     * The presence of this extra alone switches onCreate to add mode.
     */
    public static void addLocation(Activity context){
        Intent i = new Intent(context, EditLocationActivity.class);
        i.putExtra(FLAGS_ADDMODE, true);
        context.startActivity(i);
    }

    /**
     * Copies the Location into the fields; street needs at least two entries.
     */
    public void updateLabels(){
        etLabel.setText(locationObject.label);
        etStreet.setText(locationObject.street[0]);
        etStreetTwo.setText(locationObject.street[1]);
        etCity.setText(locationObject.city);
        etState.setText(locationObject.state);
        etZip.setText(locationObject.zip);
    }
}
