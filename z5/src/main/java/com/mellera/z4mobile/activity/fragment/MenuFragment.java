/*
 * Runs the main menu screen. It shows the signed-in phone number from ZCoreManager state events
 * and whether a Firefly device is connected, refreshing that status on Bluetooth ACL connect and
 * disconnect broadcasts. It turns button clicks into screen changes, calls and logout.
 * onFragmentResume registers the state listener and the receiver, onFragmentPause removes both,
 * and onCreateView makes the first registration itself.
 */
package com.mellera.z4mobile.activity.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CallActivity;
import com.mellera.z4mobile.activity.MainActivity;
import com.mellera.z4mobile.activity.SettingsActivity;
import com.mellera.z4mobile.activity.VideoMailActivity;
import com.mellera.z4mobile.activity.Z5MapActivity;
import com.mellera.z4mobile.utility.Configuration;
import com.mellera.z4mobile.utility.Utility;
import com.cyveza.firefly.FireflyScanner;
import com.cyveza.firefly.FireflyUtility;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnStateEvent;

public class MenuFragment extends BaseFragment {

	private TextView tvPhoneNumber;
	private TextView tvFireflyStatus;

	OnStateEvent onStateEvent = new OnStateEvent() {
		@Override
		public void currentState(boolean isLoggedIn, boolean isZDialLoggedIn,
				boolean isReady, boolean isLoggingInToZDial,
				UserToken userToken, Device device) {

			// A state event can arrive before onCreateView sets tvPhoneNumber, or without a token,
			// so each value is checked before the number is formatted with Utility.toNumber.
			if (userToken != null && userToken.getPhoneNumber() != null && tvPhoneNumber != null) {
				tvPhoneNumber.setText(getActivity().getResources().getString(R.string.menu_YourNumber) + " " + Utility.toNumber(userToken.getPhoneNumber()));
			}
		}
	};

	BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On ACL_CONNECTED the status is checked again 3000 ms later through a Handler on the
			// receiving thread; a disconnect or any other action is checked at once.
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						updateBluetoothState();
					}
				}, 3000);
			} else {
				updateBluetoothState();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		
		if (view != null) {
			tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);
		}
		tvFireflyStatus = (TextView)view.findViewById(R.id.tvFireflyStatus);
		onFragmentResume();

		return view;
	}

	@Override
	public void onFragmentResume() {
		ZCoreManager.addEventListener(getActivity(), toString(), onStateEvent);
		IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// Must alternate with unregisterReceiver in onFragmentPause, which throws
		// IllegalArgumentException for a receiver that is not registered.
		getActivity().registerReceiver(mBluetoothReceiver, bluetoothFilter);
		// Sets the status right away instead of waiting for the next broadcast.
		updateBluetoothState();
	}

	@Override
	public void onFragmentAttached() { /* Do nothing */ }

	@Override
	public void onFragmentPause() {
		ZCoreManager.removeEventListener(onStateEvent);
		getActivity().unregisterReceiver(mBluetoothReceiver);
	}
	
	/**
	 * Dispatches on the clicked view's id; any id not listed does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bLogout:
			restartApp();
			break;
		case R.id.bDialer:
			((MainActivity) getActivity()).setToDialer();
			break;
		case R.id.bContacts:
			((MainActivity) getActivity()).setToContacts();
			break;
		case R.id.bVideoMail:
			startActivity(new Intent(getActivity(), VideoMailActivity.class));
			break;
		case R.id.bMap:
			// The map needs Google Play services; if they are missing, the library's error dialog
			// is shown with request code 89.
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			if (resultCode == ConnectionResult.SUCCESS) {
				startActivity(new Intent(getActivity(), Z5MapActivity.class));
			} else {
				GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 89).show(); 
			}
			break;
		case R.id.bSettings:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			break;
		case R.id.bHelp:
			Intent helpIntent = new Intent(getActivity(), CallActivity.class);
			// The call screen opens before the call is placed. It keeps no history and starts in a
			// new task; MULTIPLE_TASK allows a separate task even if one already exists.
			helpIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			getActivity().startActivity(helpIntent);
			ZCoreManager.placeCall("5550100199", null);
			break;
		case R.id.bEmergency:
			// Asks for confirmation first: only Yes opens the call screen and dials 911, while No
			// just closes the dialog.
			new AlertDialog.Builder(getActivity()).setTitle("Call 911?").setMessage("Is this an emergency call?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent emergencyIntent = new Intent(getActivity(), CallActivity.class);
					emergencyIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(emergencyIntent);
					ZCoreManager.placeCall("911", null);
				}
			}).setNegativeButton("No", null).create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * Logs out through ZCoreManager, then records the logged-out state in Configuration.
	 */
	public void restartApp(){
		ZCoreManager.logout();
		Configuration.setLoggedOut(true);
    }

	private void updateBluetoothState() {
		FireflyScanner fireflyScanner = FireflyScanner.getInstance(getActivity());
		// Shows the connected text when FireflyUtility reports a connection among the scanner's
		// threads, and the disconnected text otherwise.
		tvFireflyStatus.setText(FireflyUtility.fireflyIsConnected(fireflyScanner.getFireflyThreads()) ? R.string.menu_FireflyConnect : R.string.menu_FireflyDisconnect);
	}
}
