/*
 * Lists the user's video mail messages as table rows and lets the user play or delete each one.
 * onResume shows an "Updating..." dialog, asks ZCoreManager for the list and registers the event
 * listener, and onPause removes that listener again. Replies arrive through onVideoMailEvent.
 * onIndex rebuilds the rows and closes the dialog, onRemove requests a fresh list after a delete,
 * and onDownload hands the fetched file to a video player. goEdit shows or hides the delete button
 * on every row.
 */
package com.mellera.z4mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.utility.Utility;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Contact;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.Message;
import com.cyveza.libzfive.service.events.OnVideoMailEvent;

import java.io.File;
import java.text.SimpleDateFormat;

public class VideoMailActivity extends CoreActivity {

    TableLayout tlTable;
    LayoutInflater inflater;
    /**
     * Message whose download was last requested by a row tap; onDownload marks this one as played
     * once a player opens the file.
     */
    Message mActiveMessage;

    public OnVideoMailEvent onVideoMailEvent = new OnVideoMailEvent() {

        public void onRemove(boolean success, String message) {
            // Requests the list again whatever the outcome, so the following onIndex redraws the
            // rows and dismisses the "Updating..." dialog shown by the delete button.
            ZCoreManager.requestVideoMail();
        }

        public void onIndex(final Message[] messages) {
            // Clears the old rows first, so each index reply replaces the list instead of
            // appending to it.
            tlTable.removeAllViews();

            for (final Message message : messages) {
                final View v = inflater.inflate(R.layout.__videomail_item, null);
                TextView source = (TextView) v.findViewById(R.id.tvTarget);
                TextView number = (TextView) v.findViewById(R.id.tvNumber);
                TextView date = (TextView) v.findViewById(R.id.tvDate);
                SimpleDateFormat sdfFormatter = new SimpleDateFormat("M/d/y, h:mm a");

                Device d = ZCoreManager.getCachedDeviceEntryByNumber(message.calledNumber);
                Contact c = ZCoreManager.getCachedAddressEntryByNumber(message.sender, true);

                source.setText((d == null ? "Unknown" : d.friendlyName));
                // Label order is the address-book contact's label, then callerName unless it is
                // null or the literal text "null", and otherwise the sender number passed through
                // Utility.toNumber.
                number.setText(c != null ? c.label : (message.callerName != null && !message.callerName.equals("null") ? message.callerName : Utility.toNumber(message.sender)));
                date.setText(sdfFormatter.format(message.timestamp.getTime()));

                Button b = (Button) v.findViewById(R.id.bDelete);
                // Each row's listeners capture that row's message, so delete and play act on the
                // right entry; both open a pending dialog that the next onIndex or onDownload
                // closes.
                b.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { ZCoreManager.deleteVideoMail(message); showPending("Updating..."); } });
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { mActiveMessage = message; ZCoreManager.loadVideoMail(message); showPending("Downloading..."); } });

                tlTable.addView(v);
            }

            cancelDialog();
            super.onIndex(messages);
        }

        public void onDownload(File file) {
            // setDataAndType replaces the data set by the constructor and adds the MIME type, so
            // only apps that handle 3GP video are offered.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(file));
            intent.setDataAndType(Uri.fromFile(file), "video/3gpp");
            cancelDialog();

            try {
                startActivity(intent);
                // Runs only if startActivity did not throw, so a message is not marked when no
                // player could open it.
                ZCoreManager.updateVideoMail(mActiveMessage, true);
            }
            catch(Exception e) {
                showAlert("Notice", "There are no applications capable of viewing 3GP video files installed. Please install a video player application from the Google Play Store.");
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videomail_list);

        tlTable = (TableLayout) findViewById(R.id.tlItems);
        inflater = getLayoutInflater();
    }

    @Override
    public void onResume() {
        super.onResume();

        showPending("Updating...");

        ZCoreManager.requestVideoMail();
        // Keyed by this activity's toString() and paired with removeEventListener in onPause, so a
        // paused screen gets no callbacks.
        ZCoreManager.addEventListener(this, this.toString(), onVideoMailEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        ZCoreManager.removeEventListener(onVideoMailEvent);
    }

    public void goEdit(View view) {

        // Visibility is checked per row, so each row's button is toggled on its own state.
        for (int i = 0; i < tlTable.getChildCount(); i++) {
            final Button b = (Button) tlTable.getChildAt(i).findViewById(R.id.bDelete);

            if (b.getVisibility() == View.GONE) {
                AlphaAnimation mFadeIn = new AlphaAnimation(0.0f, 1.0f);
                mFadeIn.setDuration(300);

                b.setVisibility(View.VISIBLE);
                b.startAnimation(mFadeIn);
            }
            else {
                // Fading out leaves the button visible for the 300 ms animation and sets it to
                // GONE only in onAnimationEnd; setting GONE at once would cut the fade short.
                AlphaAnimation mFadeOut = new AlphaAnimation(1.0f, 0.0f);
                mFadeOut.setDuration(300);
                mFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) { b.setVisibility(View.GONE); }
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationStart(Animation animation) {}
                });

                b.startAnimation(mFadeOut);
            }
        }
    }

    @Override
    public void goBack(View view) {
        this.onBackPressed();
    }

}
