package com.mellera.z4mobile.activity;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * The call screen of an incoming call while the keyguard is up: shown over it, screen on.
 */
public class LockCallActivity extends CallActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
}
