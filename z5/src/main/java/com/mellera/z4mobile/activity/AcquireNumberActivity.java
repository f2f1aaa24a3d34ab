/*
 * Guides the user through picking a saved location and then an area code, so that a phone number
 * can be requested from the core service. onResume registers the three listeners and asks for
 * locations. onReceivedLocations stores the array and switches to stage 0. Tapping a location
 * requests numbers for it, and onAreaCodeList stores the codes and switches to stage 1, where
 * tapping a code requests numbers for that location and code. stageId drives the list contents,
 * the title text and the back button. onPause removes the listeners and finishes the activity, so
 * every visit starts again from the location request.
 */
package com.mellera.z4mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.settings.EditLocationActivity;
import com.mellera.z4mobile.adapter.AddressListAdapter;
import com.mellera.z4mobile.adapter.ZipListAdapter;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Location;
import com.cyveza.libzfive.service.events.OnLocationEvent;
import com.cyveza.libzfive.service.events.OnNetworkFailure;
import com.cyveza.libzfive.service.events.OnNumberEvent;

public class AcquireNumberActivity extends CoreActivity {
    // Our UI elements.
    private Button bAdd;
    private TextView tvStage;

    // The list.
    private ListView lvItemList;

    // Stage ID.
    int stageId = -1;
    /**
     * Position in rLocationArray of the location tapped at stage 0, or -1 before any tap; the
     * stage-1 click handler reads it to pick the location id, so it must be set before the
     * area-code list is used.
     */
    int selectedLocation = -1;

    // Values retrieved from the core service.
    private Location[] rLocationArray;
    /**
     * Area codes as strings, filled by onAreaCodeList; a tapped entry is parsed with
     * Integer.valueOf, so a non-numeric entry throws NumberFormatException.
     */
    private String[] rZipArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acquire_number);

        this.bAdd = (Button) this.findViewById(R.id.bAdd);
        this.tvStage = (TextView) this.findViewById(R.id.tvStage);
        this.lvItemList = (ListView) this.findViewById(R.id.lvItemList);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are keyed by this.toString() and added here and removed in onPause, so service
        // events reach the activity only while it is in the foreground; the answer to
        // requestLocations arrives in onReceivedLocations.
        ZCoreManager.addEventListener(this, this.toString(), this.onLocationEvent, this.onNumberEvent,
                this.onNetworkFailure);
        ZCoreManager.requestLocations(true);

        // The pending dialog stays up until a listener calls cancelDialog, or until the Okay
        // button of the network-failure dialog is pressed.
        this.showPending("Please wait...");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each of the three listeners registered in onResume is removed one by one.
        ZCoreManager.removeEventListener(this.onLocationEvent);
        ZCoreManager.removeEventListener(this.onNumberEvent);
        ZCoreManager.removeEventListener(this.onNetworkFailure);

        // Close the window once it goes to the background.
        this.finish();
    }

    /**
     * Override navigation.
     *
     * @param v
     */
    @Override
    public void goBack(View v) {
        // From stage 0, or before the locations have come (stage -1), back leaves the activity;
        // from any later stage it steps one stage down.
        if (this.stageId <= 0) {
            super.goBack(v);
        } else {
            this.changeStage(this.stageId - 1);
        }
    }

    /**
     * Rebuilds the adapter and the click handlers for the given stage; any stage other than 0 or 1
     * falls to default and leaves the list as it was.
     */
    public void updateList(int targetStage) {
        switch (targetStage) {
            case 0:
                // This is the location selector.
                AddressListAdapter locationArrayAdapter = new AddressListAdapter(this, this.rLocationArray);
                this.lvItemList.setAdapter(locationArrayAdapter);
                this.lvItemList.invalidate();

                // The add button appears only on the location stage and is hidden again at stage
                // 1.
                this.bAdd.setVisibility(View.VISIBLE);

                this.lvItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Passes -1 as the second argument, while stage 1 passes a parsed area
                        // code; the reply comes back through onNumberEvent as an area-code list or
                        // an empty-list notice.
                        ZCoreManager.requestNumbers(rLocationArray[position].id, -1);

                        // Remembered so that the stage-1 handler can look up the same location's
                        // id after the area codes arrive.
                        selectedLocation = position;

                        showPending("Please wait...");
                    }
                });

                this.bAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the location editor puts this activity in the background, and
                        // onPause then finishes it.
                        EditLocationActivity.addLocation(AcquireNumberActivity.this);
                    }
                });

                break;
            case 1:
                // This is the zip selector.
                ZipListAdapter zipListAdapter = new ZipListAdapter(this, this.rZipArray);
                this.lvItemList.setAdapter(zipListAdapter);
                this.lvItemList.invalidate();

                this.bAdd.setVisibility(View.GONE);

                this.lvItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Sends the remembered location's id with the tapped code parsed to an
                        // Integer; for example, a tapped entry "555" is sent as 555.
                        ZCoreManager.requestNumbers(rLocationArray[selectedLocation].id, Integer.valueOf(rZipArray[position]));

                        showPending("Please wait...");
                    }
                });

                break;
            default:
                break;
        }
    }

    public void changeStage(int targetStageId) {
        // Reaching the current stage again, for example when a second location list arrives while
        // at stage 0, only refreshes the list and does not animate.
        if (this.stageId == targetStageId) {
            this.updateList(this.stageId);
        } else {
            // stageId changes before the fade starts, so goBack during the 200 ms fade already
            // steps back from the new stage.
            this.stageId = targetStageId;

            // Fades the title out over 200 ms; only when that fade ends are the list and the title
            // swapped, and then the title fades back in.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(200);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Update the list contents.
                    updateList(stageId);

                    // Change the text.
                    switch (stageId) {
                        // stageId is read when the fade ends, so if the stage changed during the
                        // fade, the latest value sets the list and the title.
                        case 0:
                            tvStage.setText("Select Location");
                            break;
                        case 1:
                            tvStage.setText("Select Area Code");
                            break;
                        case 2:
                            tvStage.setText("Select Phone Number");
                            break;
                    }

                    // Animate the text.
                    tvStage.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the title view so that the fade-in starts after the text
                            // change, from the view's message queue.
                            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                            fadeInAnimation.setDuration(200);
                            tvStage.startAnimation(fadeInAnimation);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            this.tvStage.startAnimation(alphaAnimation);
        }
    }

    // Event listeners.
    OnNumberEvent onNumberEvent = new OnNumberEvent() {
        @Override
        public void onAreaCodeList(String[] zip) {
            // Closes the pending dialog that was opened when the location was tapped.
            AcquireNumberActivity.this.cancelDialog();

            // Populate the array.
            AcquireNumberActivity.this.rZipArray = zip;

            // Change to the stage.
            AcquireNumberActivity.this.changeStage(1);
        }

        /**
         * The server returned zero available codes for whatever reason.
         */
        @Override
        public void onEmptyAreaCodeList() {
            AcquireNumberActivity.this.cancelDialog();
            // The stage is left at 0, so the user can tap another location or add a new one.
            AcquireNumberActivity.this.showAlert("Notice", "There are no area codes available for the given location. Select or create another location.");
        }

        @Override
        public void onOrdered(String msg) {
            // After the superclass handling, the service's message is shown; pressing Okay calls
            // login and then closes this activity.
            super.onOrdered(msg);

            new AlertDialog.Builder(AcquireNumberActivity.this)
                    .setTitle("Congratulations")
                    .setMessage(msg)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ZCoreManager.login();

                            AcquireNumberActivity.this.finish();
                        }
                    })
                    .show();
        }

        @Override
        public void onListReceived(String areaCode, String[] index, String[] values) {
            // Only delegates to the superclass; nothing in this activity uses the received list.
            super.onListReceived(areaCode, index, values);

        }
    };

    OnLocationEvent onLocationEvent = new OnLocationEvent() {
        @Override
        public void onReceivedLocations(Location[] locations) {
            // The pending dialog from onResume is closed before the stage changes, and both happen
            // again if locations are delivered a second time.
            AcquireNumberActivity.this.cancelDialog();

            super.onReceivedLocations(locations);

            // Refresh the list.
            AcquireNumberActivity.this.rLocationArray = locations;

            // Change our stage.
            AcquireNumberActivity.this.changeStage(0);
        }
    };

    OnNetworkFailure onNetworkFailure = new OnNetworkFailure() {
        @Override
        public void networkTimeout(String identifier) {
            // The pending dialog is closed only when Okay is pressed; the stage and the list stay
            // as they were, so the user can retry from the same step.
            new AlertDialog.Builder(AcquireNumberActivity.this)
                    .setTitle("Network Failure")
                    .setMessage("The server gave an invalid response or took too long to reply.")
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AcquireNumberActivity.this.cancelDialog();
                        }
                    })
                    .show();
        }
    };
}
