package com.mellera.z4mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.utility.Utility;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.service.events.OnCallEvent;
import com.cyveza.libzfive.service.events.OnCallEvent.CallStatus;

/**
 * The call screen: opened before every placeCall, and by IncomingCall with "launch_call_state" =
 * STATE_INCOMING. It shows the call, answers or declines a ringing one, hands over to the SDK's
 * in-call screen once connected, and closes when the call ends or cannot be reached.
 */
public class CallActivity extends Activity {

	private final OnCallEvent onCallEvent = new OnCallEvent() {
		@Override
		public void callInfo(String phoneNumber, String callerId, CallStatus status, boolean isOnHold, long callDuration) {
			show(status, callerId);
		}

		@Override
		public void invalidCall() {
			finish();
		}

		@Override
		public void callConnected() {
			ZCoreManager.showVideoComposer(true);
			finish();
		}

		@Override
		public void callUnreachable() {
			// Heard once from the core and again in answer to requestCallInfo: one toast.
			if (!isFinishing())
				Toast.makeText(CallActivity.this, R.string.call_unreachable, Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		public void callDisconnected() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		show((CallStatus) getIntent().getSerializableExtra("launch_call_state"), "");

		findViewById(R.id.bAnswer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZCoreManager.answerCall();
			}
		});
		findViewById(R.id.bDecline).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZCoreManager.dropCall(0);
			}
		});

		// The call may have moved on before this screen came up: its state comes in callInfo.
		ZCoreManager.addEventListener(this, toString(), onCallEvent);
		ZCoreManager.requestCallInfo();
	}

	@Override
	protected void onDestroy() {
		ZCoreManager.removeEventListener(onCallEvent);
		super.onDestroy();
	}

	private void show(CallStatus status, String caller) {
		if (status == CallStatus.STATE_CONNECTED) {
			onCallEvent.callConnected();
			return;
		}
		boolean incoming = status == CallStatus.STATE_INCOMING;
		((TextView) findViewById(R.id.tvCallStatus)).setText(getString(incoming ? R.string.call_incoming : R.string.call_calling, Utility.toNumber(caller)));
		findViewById(R.id.bAnswer).setVisibility(incoming ? View.VISIBLE : View.GONE);
		((Button) findViewById(R.id.bDecline)).setText(incoming ? R.string.call_decline : R.string.call_hang_up);
	}
}
