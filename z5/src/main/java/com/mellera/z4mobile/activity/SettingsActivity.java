/*
 * Settings hub: its view handlers open the sub-settings screens, test a connected flasher device,
 * and start a support call. While visible, it listens for state events and closes itself once the
 * state reports the user is not logged in. The show-all-contacts checkbox mirrors Configuration's
 * include-local flag: it is loaded on resume and stored on pause, and an address-book request goes
 * out only when the value changed.
 */
package com.mellera.z4mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.settings.AboutActivity;
import com.mellera.z4mobile.activity.settings.ConnectToFireflyActivity;
import com.mellera.z4mobile.activity.settings.LocationListActivity;
import com.mellera.z4mobile.activity.settings.OneNumberActivity;
import com.mellera.z4mobile.activity.settings.PhoneListActivity;
import com.mellera.z4mobile.activity.settings.ProfileActivity;
import com.mellera.z4mobile.activity.settings.SocialActivity;
import com.mellera.z4mobile.activity.settings.SoundActivity;
import com.mellera.z4mobile.utility.Configuration;
import com.cyveza.firefly.FireflyScanner;
import com.cyveza.firefly.FireflyUtility;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnStateEvent;

public class SettingsActivity extends CoreActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

    }

    /**
     * The on-screen back control uses the activity's default back handling.
     */
    @Override
    public void goBack(View v)
    {
        super.onBackPressed();
    }

    /**
     * Each of these opens one settings screen and ignores the View argument.
     */
    public void onAudioAndVibration(View v)
    {
        startActivity(new Intent(SettingsActivity.this, SoundActivity.class));
    }

    public void onAbout(View v)
    {
        startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
    }

    public void onOneNumber(View v)
    {
        startActivity(new Intent(SettingsActivity.this, OneNumberActivity.class));
    }

    public void onSocial(View v)
    {
        startActivity(new Intent(SettingsActivity.this, SocialActivity.class));
    }

    public void onProfile(View v)
    {
        startActivity(new Intent(SettingsActivity.this, ProfileActivity.class));
    }

    public void onLocations(View v)
    {
        startActivity(new Intent(SettingsActivity.this, LocationListActivity.class));
    }

    public void onPhones(View v)
    {
        startActivity(new Intent(SettingsActivity.this, PhoneListActivity.class));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Detaches the state listener registered in onResume.
        ZCoreManager.removeAllEventListeners(this);
        // Compares before overwriting, while Configuration still holds the old value. Example:
        // stored false and box now checked calls requestAddressBook(true, true), and the stored
        // value then becomes true. If nothing changed, no request is made.
        if(Configuration.getIncludeLocal()!=((CheckBox)findViewById(R.id.showAllContacts)).isChecked())
        {
            ZCoreManager.requestAddressBook(true, ((CheckBox)findViewById(R.id.showAllContacts)).isChecked());
        }
        Configuration.setIncludeLocal(((CheckBox) findViewById(R.id.showAllContacts)).isChecked());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener is added before requestState so the state reply can reach stateEvent.
        ZCoreManager.addEventListener(this, toString(), stateEvent);
        ZCoreManager.requestState();
        ((CheckBox)findViewById(R.id.showAllContacts)).setChecked(Configuration.getIncludeLocal());
    }

    public void onConnect (View view)
    {
        Intent startConnector = new Intent(this, ConnectToFireflyActivity.class);
        startActivity(startConnector);
    }

    public void onTestConnection (View view)
    {
        // The scanner's thread list is what both the connection check and the ring calls work on.
        FireflyScanner fireflyScanner = FireflyScanner.getInstance(this);
        if (FireflyUtility.fireflyIsConnected(fireflyScanner.getFireflyThreads()))
        {
            // Starts the devices ringing, then requests that they stop at the next ring.
            FireflyUtility.startRingFireflyDevices(fireflyScanner.getFireflyThreads(), new Handler());
            FireflyUtility.stopRingFireflyDevicesOnNextRing(fireflyScanner.getFireflyThreads());
            new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle("Did the Firefly Flasher go off?")
                    .setMessage("Your firefly should have flashed within two seconds of pressing the test button. If it took longer, press No.")
                    .setPositiveButton("Yes", null)
                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Answering No leads to the support prompt.
                            onDidNotFlash();
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle("Firefly Disconnected")
                    .setMessage("It looks like your Firefly Flasher is not connected. Please connect it to test the flasher.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Offers a support call after a failed flash test; the neutral OK button just closes the
     * dialog.
     */
    private void onDidNotFlash ()
    {
        new AlertDialog.Builder(SettingsActivity.this)
                .setTitle("Contact Support")
                .setMessage("If you continue to experience problems, please try again later or contact support.")
                .setNeutralButton("OK", null)
                .setNegativeButton("Contact Support", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        contactSupport();
                    }
                })
                .show();
    }

    public void onLearnAboutFirefly (View view)
    {
        WebViewActivity.loadWeb(SettingsActivity.this, "http://www.vendor.example/learn-about-firefly");
    }

    /**
     * Public, so it can also be reached from outside this class.
     */
    public void contactSupport()
    {
        Intent i = new Intent(SettingsActivity.this, CallActivity.class);
        // The call screen starts in a new task and is kept out of the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        SettingsActivity.this.startActivity(i);
        ZCoreManager.placeCall("5550100100", null);
    }

    /**
     * Reacts only to isLoggedIn: false finishes this screen, and every other field is ignored.
     */
    private OnStateEvent stateEvent = new OnStateEvent()
    {
        @Override
        public void currentState(boolean isLoggedIn, boolean isMelleraLoggedIn, boolean isReady, UserToken user, Device device)
        {
            if (!isLoggedIn)
            {
                finish();
            }
        }
    };
}
