/*
 * Edits a 1Number setup: one primary device and up to three secondary devices, picked from the
 * account's device list and stored as device ids. onResume asks ZCoreManager for both the current
 * OneNumber and the device list. Whichever reply arrives second fills the fields through
 * updateFields and dismisses the pending dialog, since phone numbers are looked up by id in the
 * device list. Picking, clearing and the enable box all edit numberList, the four slot ids kept in
 * step with the four text fields, and repositionNumbers keeps filled slots packed at the top.
 * goSave copies the boxes and numberList into the fetched OneNumber and sends it back.
 */
package com.mellera.z4mobile.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.utility.Utility;
import com.mellera.z4mobile.view.ClearableEditText;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.OneNumber;
import com.cyveza.libzfive.service.events.OnDevicesEvent;
import com.cyveza.libzfive.service.events.OnOneNumberEvent;

import java.util.ArrayList;
import java.util.Arrays;

public class OneNumberActivity extends CoreActivity {
    CheckBox cbEnabled, cbZBox;
    EditText etPrimary;
    ClearableEditText etSecondaryOne, etSecondaryTwo, etSecondaryThree;
    EditText[] etGroup;
    OneNumber oneNumber = null;
    Device[] deviceList = null;
    /**
     * Device ids as strings for the four slots, index 0 the primary and 1 to 3 the secondaries, in
     * the same order as etGroup. Cleared slots become null, and isInt decides whether a slot holds
     * a real id.
     */
    String[] numberList = {"", "", "", ""};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_onenumber);

        cbEnabled = (CheckBox) findViewById(R.id.cbEnabled);
        cbZBox = (CheckBox) findViewById(R.id.cbZBox);

        etPrimary  = (EditText) findViewById(R.id.etPrimary);
        etSecondaryOne = (ClearableEditText) findViewById(R.id. etSecondaryOne);
        etSecondaryTwo = (ClearableEditText) findViewById(R.id. etSecondaryTwo);
        etSecondaryThree = (ClearableEditText) findViewById(R.id. etSecondaryThree);
        // Same order as numberList, so repositionNumbers can move a field's text and its id with
        // one index.
        etGroup = new EditText[]{etPrimary, etSecondaryOne, etSecondaryTwo, etSecondaryThree};

        cbEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Enabling needs a numeric primary id. Unchecking the box here runs this listener
                // again with isChecked false, which also wipes every slot.
                if (isChecked && !isInt(numberList[0])) {
                    compoundButton.setChecked(false);
                    showAlert("Alert", "Please set your Primary Number to activate this 1Number feature.");
                } else if (!isChecked) {
                    numberList = new String[] {"", "", "", ""};
                    etPrimary.setText("");
                    etSecondaryOne.setText("");
                    etSecondaryTwo.setText("");
                    etSecondaryThree.setText("");
                }
            }
        });


        // Each field opens the picker for its own slot: 0 for the primary, 1 to 3 for the
        // secondaries.
        etPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNumberSelection((EditText) view, 0);
            }
        });

        etSecondaryOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNumberSelection((EditText) view, 1);
            }
        });

        etSecondaryTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNumberSelection((EditText) view, 2);
            }
        });

        etSecondaryThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNumberSelection((EditText) view, 3);
            }
        });

        // Clearing a secondary empties its slot and packs the rest up. For example, clearing slot
        // 1 of {p, a, b, c} gives {p, b, c, null}, with the field texts moved the same way.
        etSecondaryOne.setOnClearedCallback(new ClearableEditText.OnClearedCallback() {
            @Override
            public void onClearClicked() {
                numberList[1] = null;
                repositionNumbers();
            }
        });

        etSecondaryTwo.setOnClearedCallback(new ClearableEditText.OnClearedCallback() {
            @Override
            public void onClearClicked() {
                numberList[2] = null;
                repositionNumbers();
            }
        });

        etSecondaryThree.setOnClearedCallback(new ClearableEditText.OnClearedCallback() {
            @Override
            public void onClearClicked() {
                numberList[3] = null;
                repositionNumbers();
            }
        });

        etSecondaryOne.setAlwaysShow(true);
        etSecondaryTwo.setAlwaysShow(true);
        etSecondaryThree.setAlwaysShow(true);
    }


    // Moves the remaining numbers up so that cleared slots end up at the bottom.
    public void repositionNumbers() {
        // lastIndex is the next slot to fill. Only null and "0" count as empty; "" counts as
        // filled and keeps its place.
        int lastIndex = 0;

        for (int i = 0; i < numberList.length; i++) {
            if (numberList[i] != null && !numberList[i].equals("0")) {
                // Trace {"5", null, "7", "9"}: 5 stays, 7 moves to slot 1, then 9 moves to slot 2,
                // ending as {"5", "7", "9", null}.
                if (lastIndex != i) {
                    // The text moves with the id, so the shown number and the stored id stay
                    // paired.
                    etGroup[lastIndex].setText(etGroup[i].getText());
                    etGroup[i].setText("");

                    numberList[lastIndex] = numberList[i];
                    numberList[i] = null;
                }

                lastIndex++;
            }
        }
    }


    public void showNumberSelection(final EditText v, final int targetLoc) {
        // The primary can always be picked, but a secondary only while 1Number is enabled;
        // otherwise a tap does nothing.
        if (!cbEnabled.isChecked() && targetLoc != 0) {
            return;
        }

        ArrayList<Spanned> entries = new ArrayList<>();
        final ArrayList<Integer> numbers = new ArrayList<>();
        final ArrayList<String> phoneNumbers = new ArrayList<>();

        // Relies on deviceList from onDevicesEvent. Only 1Number-capable devices whose id is not
        // already in a slot are offered, so one device cannot fill two slots.
        for (Device d : deviceList) {
            if (!d.isOneNumber() || Arrays.asList(numberList).contains(String.valueOf(d.id))) continue;

            entries.add(Html.fromHtml("<b>" + d.friendlyName + "</b>" + "\t\t" + d.phoneNumber));
            // entries, numbers and phoneNumbers share indexes, so the dialog's which picks the
            // same device from each.
            numbers.add(d.id);
            phoneNumbers.add(d.phoneNumber);
        }

        // Every device is either unsuitable or already used in a slot.
        if (entries.size() == 0) {
            new AlertDialog.Builder(this)
                .setTitle("Notice")
                .setMessage("You do not have any available numbers to choose from.")
                .setPositiveButton("Ok", null)
                .show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a Phone Number");

        builder.setItems(entries.toArray(new Spanned[entries.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The id is stored before the box is checked below, because the enable listener
                // tests numberList[0] with isInt. Without it there, the listener would uncheck the
                // box and show the alert.
                v.setText(Utility.toNumber(phoneNumbers.get(which)));
                numberList[targetLoc] = String.valueOf(numbers.get(which));

                // Picking a primary turns 1Number on.
                if (v == etPrimary) {
                    cbEnabled.setChecked(true);
                }

                // Packs the slots again in case the pick landed below a null slot.
                repositionNumbers();
            }
        });
        // Tapping outside closes the picker without changing anything.
        builder.show().setCanceledOnTouchOutside(true);
    }


    OnOneNumberEvent onOneNumberEvent = new OnOneNumberEvent() {
        @Override
        public void onIncomingOneNumber(OneNumber onObj) {
            super.onIncomingOneNumber(onObj);

            oneNumber = onObj;

            // A missing primary may come as null, as the text "null" or as an empty string. If the
            // box was checked, unchecking it runs its listener, which wipes numberList and the
            // fields.
            if (oneNumber.primary == null || oneNumber.primary.equals("null") || oneNumber.primary.isEmpty()) {
                cbEnabled.setChecked(false);

                // updateFields looks phone numbers up in deviceList, so the fields wait for the
                // device list; onDevicesEvent fills them if the list comes later.
                if (deviceList != null) {
                    updateFields();
                    cancelDialog();
                }
            } else {
                // Loaded before updateFields, so numberList[0] already holds the primary when
                // updateFields checks the enable box and the listener tests it. Needs members to
                // have at least three entries.
                numberList = new String[] {oneNumber.primary, oneNumber.members[0], oneNumber.members[1], oneNumber.members[2]};

                if (deviceList != null) {
                    updateFields();
                    cancelDialog();
                }
            }
        }

        @Override
        public void onUpdateFailed(String message) {
            // Dismisses the pending dialog and fetches the stored OneNumber again, so the screen
            // goes back to the server's values, then shows the failure message.
            cancelDialog();
            ZCoreManager.requestOneNumber();

            new AlertDialog.Builder(OneNumberActivity.this)
                    .setTitle("Error")
                    .setNeutralButton("OK", null)
                    .setMessage(message)
                    .show();
        }
    };

    OnDevicesEvent onDevicesEvent = new OnDevicesEvent() {
        @Override
        public void onListReceived(Device[] devices) {
            // Stored before the check, so a OneNumber that arrived first can be shown now.
            deviceList = devices;

            super.onListReceived(devices);

            if (oneNumber != null) {
                updateFields();
                cancelDialog();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The pending dialog is dismissed once both the OneNumber and the device list have
        // arrived, or when an update fails.
        ZCoreManager.addEventListener(this, toString(), onOneNumberEvent, onDevicesEvent);
        ZCoreManager.requestOneNumber();
        ZCoreManager.requestDevices();
        showPending("Updating...");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume, so each resume adds the listeners once.
        ZCoreManager.removeEventListener(onOneNumberEvent);
        ZCoreManager.removeEventListener(onDevicesEvent);
    }

    public void goSave(View v) {
        // A missing primary is sent as an empty string instead of null or the text "null".
        if (numberList[0] == null || numberList[0].equals("null")) {
            numberList[0] = "";
        }

        // Writes into the last fetched OneNumber, so goSave needs onOneNumberEvent to have
        // delivered one.
        oneNumber.enabled = cbEnabled.isChecked();
        // flasher is stored as 1 when checked and 0 otherwise; updateFields reads it back with ==
        // 1.
        oneNumber.flasher = cbZBox.isChecked() ? 1 : 0;
        oneNumber.primary = numberList[0];
        // The secondary slots are sent in their packed order.
        oneNumber.members = new String[] {numberList[1], numberList[2], numberList[3]};

        ZCoreManager.updateOneNumber(oneNumber);

        showPending("Updating...");
    }

    private void updateFields() {
        // Setting the box can run its listener: false wipes numberList and the fields, and true
        // with a non-numeric numberList[0] unchecks it with an alert. That is why the fields and
        // numberList are set after this line.
        cbEnabled.setChecked(oneNumber.enabled);
        cbZBox.setChecked(oneNumber.flasher == 1);

        // Each field shows the phone number of the device whose id is in that slot, or is blank
        // when the stored id is not numeric.
        if (isInt(oneNumber.primary)) {
            etPrimary.setText(Utility.toNumber(getNumberFromDevices(Integer.parseInt(oneNumber.primary))));
        } else {
            etPrimary.setText("");
        }

        if (isInt(oneNumber.members[0])) {
            etSecondaryOne.setText(Utility.toNumber(getNumberFromDevices(Integer.parseInt(oneNumber.members[0]))));
        } else {
            etSecondaryOne.setText("");
        }

        if (isInt(oneNumber.members[1])) {
            etSecondaryTwo.setText(Utility.toNumber(getNumberFromDevices(Integer.parseInt(oneNumber.members[1]))));
        } else {
            etSecondaryTwo.setText("");
        }

        if (isInt(oneNumber.members[2])) {
            etSecondaryThree.setText(Utility.toNumber(getNumberFromDevices(Integer.parseInt(oneNumber.members[2]))));
        } else {
            etSecondaryThree.setText("");
        }

        // Reset last, so numberList matches the server values even if the listener wiped it above.
        numberList = new String[] {oneNumber.primary, oneNumber.members[0], oneNumber.members[1], oneNumber.members[2]};
    }

    /**
     * True only when Integer.parseInt accepts s; null, "", "null" and numbers outside the int
     * range give false.
     */
    private boolean isInt(String s) {
        boolean result = false;

        try {
            Integer.parseInt(s);
            result = true;
        } catch (Exception e) { }

        return result;
    }

    /**
     * Linear search of deviceList; returns "" when no device has the id.
     */
    private String getNumberFromDevices(int id) {
        for (Device d : deviceList) {
            if (id == d.id) return d.phoneNumber;
        }

        return "";
    }
}
