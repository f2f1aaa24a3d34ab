/*
 * Shows sound settings as checkboxes that are loaded from Configuration when the screen resumes
 * and written back to it when the screen pauses. After saving, the stored mute choice is passed to
 * ZCoreManager as the default mute state. On devices reported to lack a vibrator, the ringtone and
 * vibrate pair is hidden and a single ringtone checkbox is shown instead. While the screen is
 * resumed, a state listener sends a logged-out user to AuthActivity.
 */
package com.mellera.z4mobile.activity.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.utility.Configuration;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnStateEvent;

public class SoundActivity extends CoreActivity {

	// models
	CheckBox mute;
	CheckBox ringtone;
	CheckBox vibrate;
	/**
	 * Stays true unless the vibrator check in onCreate runs and reports no vibrator; on API levels
	 * up to Honeycomb that check is skipped.
	 */
	boolean hasVibrate = true;

	// listeners
	private OnStateEvent stateEvent = new OnStateEvent() {
		@Override
		public void currentState(boolean isLoggedIn, boolean isMelleraLoggedIn, boolean isReady, UserToken user, Device device) {
			// Any state report with isLoggedIn false closes this screen and opens the login
			// screen.
			if (!isLoggedIn) {
				SoundActivity.this.finish();
				SoundActivity.this.startActivity(new Intent(SoundActivity.this, AuthActivity.class));
			}
		}
	};

	// lifecycle
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_sound);

		Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			hasVibrate = vib.hasVibrator();
		}

		// set models
		mute 	 = (CheckBox)    findViewById(R.id.enableMute);
		// Which ringtone checkbox gets bound depends on hasVibrate, so hasVibrate must be settled
		// before this line.
		ringtone = (CheckBox)	(hasVibrate ? findViewById(R.id.enableRingtone) : findViewById(R.id.enableRingtoneSolo));
		vibrate  = (CheckBox)	findViewById(R.id.enableVibrate);

		if(!hasVibrate) {
			findViewById(R.id.enableRingtone).setVisibility(View.GONE);
			findViewById(R.id.enableVibrate).setVisibility(View.GONE);
			findViewById(R.id.enableRingtoneSolo).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// add listeners
		ZCoreManager.addEventListener(this, this.toString(), stateEvent);
		// Asks for a fresh state report so the listener just added can react at once.
		ZCoreManager.requestState();

		// update with current settings
		mute.setChecked(Configuration.getStartMuted());
		ringtone.setChecked(Configuration.getRingtoneEnabled());
		vibrate.setChecked(Configuration.getVibrateEnabled());
	}

	@Override
	public void onPause() {
		// remove listeners
		ZCoreManager.removeAllEventListeners(this);

		// update Configuration
		Configuration.setStartMuted(mute.isChecked());
		Configuration.setRingtoneEnabled(ringtone.isChecked());
		Configuration.setVibrateEnabled(vibrate.isChecked());

		ZCoreManager.setDefaultMuteState(Configuration.getStartMuted());

		super.onPause();
	}
}
