/*
 * Runs the main screen, a PanelView whose right panel holds a dialer, contacts or add-contact
 * fragment picked with three toggle buttons. onCreate wires the buttons and panel listeners and
 * asks ZCoreManager for state, devices and the address book. onResume resets per-resume flags and
 * registers the state and network-failure listeners that onPause removes. State events update the
 * logged-out flag and register state, fetch call history once per resume, and show or dismiss a
 * non-cancelable validation dialog. A fragment switch needs the panel centered; otherwise the
 * target is kept in shiftTo, the panel moves to position 0, and the panel-changed listener
 * finishes the switch.
 */
package com.mellera.z4mobile.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.Z5Application;
import com.mellera.z4mobile.activity.fragment.AddContactFragment;
import com.mellera.z4mobile.activity.fragment.BaseFragment;
import com.mellera.z4mobile.activity.fragment.ContactsFragment;
import com.mellera.z4mobile.activity.fragment.DialerFragment;
import com.mellera.z4mobile.dialogs.MustAuthDialog;
import com.mellera.z4mobile.utility.Configuration;
import com.mellera.z4mobile.utility.MissedCallsManager;
import com.mellera.z4mobile.view.CameraView;
import com.mellera.z4mobile.view.ImageToggleButton;
import com.mellera.z4mobile.view.PanelView;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnNetworkFailure;
import com.cyveza.libzfive.service.events.OnStateEvent;

import java.util.Calendar;

/**
 * Main android activity for the z5 application
 */
public class MainActivity extends CoreActivity {

	/** The Core Panel View */
	static PanelView pvCore;
	
	/** The different imageToggleButtons managed by this activity */
	private ImageToggleButton itbMenu, itbContacts, itbDialer;
	/** The CameraView that displays local video */
	private CameraView camView;
	/** The right panel lockable fragment view */
	private RelativeLayout rightPanel;
	
	/**
	 * Kept between state events so that a later event reporting the address verified can dismiss
	 * it; null when no dialog is pending.
	 */
	MustAuthDialog mustAuthDialog;
	
	/** indicates that this activity has already displayed the alert for validation */
	private boolean handledDialogs = false;
	/** The time of the last informative alert */
	private long lastAsk = 0;
	/** Used in handling back button */
	private int stackSize = -1;
	
	/** indicates that the call history has already been requested since the last resume */
	private boolean hasRequestedCallHistory = false;
	/** indicates if we should shift to another fragment in the pvCore to be executed after animatino complete */
	private int shiftTo = Integer.MAX_VALUE;
	
	/**
	 * The ZCM Core On State Event to determine what the state of the ZRC is
	 */
	private OnStateEvent onStateEvent = new OnStateEvent() {
		@Override
		public void currentState(boolean loggedIn, boolean loggedInMellera, boolean registered, boolean loggingInToZDial,
				UserToken userToken, Device device) {
			
			// Either login flag counts as logged in; the app is marked logged out only when both
			// are false.
			Configuration.setLoggedOut(!loggedIn && !loggedInMellera);
			
			if (device != null)
				ZCoreManager.setRegisterState(device.mcsAddressVerified);
			
			// Call history is requested at most once per resume, because onResume clears
			// hasRequestedCallHistory.
			if (!hasRequestedCallHistory && loggedInMellera) {
				ZCoreManager.updateCallHistory();
				hasRequestedCallHistory = true;
			}
			
			// The validation dialog is shown once per resume, and only after a device has been
			// reported; a later state that reports the address verified still dismisses it.
			if (device == null || (handledDialogs && !device.mcsAddressVerified))
				return;
			if (!device.mcsAddressVerified){
				// A dialog still shown from an earlier resume is shown on rather than stacked.
				if (mustAuthDialog == null || !mustAuthDialog.isShowing())
					mustAuthDialog =  new MustAuthDialog(MainActivity.this);
				
				// Back presses and outside taps cannot close it, so only a state event reporting
				// the address verified removes it.
				mustAuthDialog.setCancelable(false);
				
				mustAuthDialog.show();
				
			}else if(mustAuthDialog != null){
				
				mustAuthDialog.dismiss();
				mustAuthDialog = null;
			
			}
			
			// Set on both branches, so any later unverified state in this resume returns early
			// above.
			handledDialogs = true;
			
		}
		
		private void showOptionalRegister() {
			long ts = Calendar.getInstance().getTimeInMillis();
			// Asks at most once every three hours: 3 * 60 * 60 * 1000 = 10,800,000 ms since
			// lastAsk. Since lastAsk starts at 0, the first call always asks.
			if (ts > lastAsk + (3 * 60 * 60 * 1000)) {
				lastAsk = ts;
			
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(MainActivity.this).setTitle("Validation Necessary")
								.setMessage("Would you like to validate your location now?").setNegativeButton("No", null)
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(MainActivity.this, CallActivity.class);
										// NO_HISTORY keeps CallActivity off the back stack once
										// the user leaves it.
										intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										ZCoreManager.placeCall("5555550100", null);
									}
								}).show();
					}
				});
			}
		}
	};
	
	/**
	 * The Core OnNetworkFailure event listener
	 */
	private OnNetworkFailure onNetworkFailure = new OnNetworkFailure() {
		@Override
		public void networkTimeout(String resource) {
			// Every timeout shows the same alert, whatever resource failed.
			showAlert("Error", "Could not contact server.");
		}
	};
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		// pvCore is static, so this assignment replaces any value left by an earlier instance.
		pvCore = (PanelView) findViewById( R.id.pvCore );
		itbMenu = (ImageToggleButton) findViewById( R.id.itbMenu );
		itbContacts = (ImageToggleButton) findViewById( R.id.itbContacts );
		itbDialer = (ImageToggleButton) findViewById( R.id.itbDialer );
		camView = (CameraView) findViewById( R.id.cameraView );
		rightPanel = (RelativeLayout) findViewById( R.id.rightPanel );


        // Toggled on returns to panel 0 and off moves to panel 1. Each handler here returns the
        // negation of the state it receives.
        itbMenu.setOnClickListener(new ImageToggleButton.onClickListener() {
			@Override
			public boolean onToggle(boolean isToggledOn) {
		
				pvCore.setToPanel(isToggledOn ? 0 : 1);
				return !isToggledOn;
			}
		});
        itbContacts.setOnClickListener(new ImageToggleButton.onClickListener() {
			@Override
			public boolean onToggle(boolean isToggledOn) {
				// A second tap on an active button closes the side panel instead of reloading
				// contacts.
				if (isToggledOn)
					pvCore.setToPanel(0);
				else
					setToContacts();
				return !isToggledOn;
			}
		});
        itbDialer.setOnClickListener(new ImageToggleButton.onClickListener() {
			@Override
			public boolean onToggle(boolean isToggledOn) {
				if (isToggledOn)
					pvCore.setToPanel(0);
				else
					setToDialer();
				return !isToggledOn;
			}
		});
        
        pvCore.setOnPanelChangingListener(new PanelView.OnPanelChangingListener() {
			@Override
			public void onPanelChanging(View panelView, int position) {
				// Reaching panel 0 unchecks all three buttons, so none stays lit once the side
				// panel closes.
				if (position == 0){
					itbMenu.setChecked( false );
					itbContacts.setChecked( false );
					itbDialer.setChecked( false );
				}
			}
		});
        
        pvCore.setOnPanelChangedListener(new PanelView.OnPanelChangedListener() {
			@Override
			public void onPanelChanged(View panelView, int position) {
				// Position -1 comes from onAttachFragment. Any other position empties the fragment
				// back stack.
				if (position != -1) {
					while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
						getSupportFragmentManager().popBackStackImmediate();
					}
				}
				// Runs a switch deferred by setToContacts or setToDialer. 1 opens contacts and any
				// other stored value opens the dialer. MAX_VALUE means nothing is pending.
				if (shiftTo != Integer.MAX_VALUE) {
					if (shiftTo == 1)
						setToContacts();
					else
						setToDialer();
					shiftTo = Integer.MAX_VALUE;
				}
			}
		});
        
        

        // Replies arrive through the listeners that onResume registers.
        ZCoreManager.requestState();
        ZCoreManager.requestDevices();
        ZCoreManager.requestAddressBook(false, Configuration.getIncludeLocal());
       
        
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				try {
					// stackSize starts at -1, so the first change only records the count. On a
					// pop, such as 2 to 1 entries, the fragment tagged with the name of the new
					// top entry gets onFragmentResume.
					if (getSupportFragmentManager().getBackStackEntryCount() < stackSize) {
						((BaseFragment) getSupportFragmentManager().findFragmentByTag(
								getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName())).onFragmentResume();
					}
				} catch(Exception e) {}
				stackSize = getSupportFragmentManager().getBackStackEntryCount(); 
				
			}
		});
        // Missed-call notifications are cleared here and again in onStop.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		MissedCallsManager.clearMissedCalls(nm);  


	
	}
	
	@Override
	public void onBackPressed() {
		// At panel 0 the default back behaviour runs. With more than one fragment, one is popped.
		// With exactly one, or at panel 1, the panel returns to 0. In any other case back does
		// nothing.
		if ( pvCore.isAt( 0 ) ){
			super.onBackPressed();
		} else {
			if (getSupportFragmentManager().getBackStackEntryCount() > 1){
				getSupportFragmentManager().popBackStackImmediate();
			} else if (getSupportFragmentManager().getBackStackEntryCount() == 1 || pvCore.isAt( 1 )){
				pvCore.setToPanel( 0 );
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Launches this activity
	 * @param parent
	 */
	public static void launch(Context parent){
		// Works from any Context, not only an activity.
		parent.startActivity(new Intent(parent, MainActivity.class));
	}
	
	/**
	 * Sets the Dialer Fragment in the right fragment
	 */
	public void setToDialer() {
		// The button is checked at once, even when the fragment only loads after the panel
		// finishes moving.
		itbDialer.setChecked(true);
		if (!pvCore.isCentered()) {
			// The panel-changed listener reads 2 and calls this method again once the panel
			// reaches 0.
			shiftTo = 2;
			pvCore.setToPanel(0);
		} else {
			((PanelView.LayoutParams) rightPanel.getLayoutParams()).setSize(300);
			
			// Emptying the stack first leaves the dialer as the only fragment. Contacts does the
			// same at width 400 instead of 300.
			while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStackImmediate();
			}
			
			new DialerFragment().loadNew(getSupportFragmentManager(), R.id.rightPanel, "dialer");
		}
	}
	
	/**
	 * Sets the Contats fragment in the right panel
	 */
	public void setToContacts() {
		itbContacts.setChecked(true);
		if (!pvCore.isCentered()) {
			// Stored as 1 so that the panel-changed listener returns to this method.
			shiftTo = 1;
			pvCore.setToPanel(0);
		} else {
			((PanelView.LayoutParams) rightPanel.getLayoutParams()).setSize(400);
			while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStackImmediate();
			}
			
			new ContactsFragment().loadNew(getSupportFragmentManager(), R.id.rightPanel, "contactsFragment");
		}
	}
	
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (pvCore != null) {
			// Any fragment attach sends -1, and onPanelChanged skips popping the back stack for
			// -1, so the new fragment stays.
			pvCore.setToPanel(-1);
		}
	}
	
	/**
	 * Simple onClickListener to attach to a View that will launch the Create AddContact Fragment
	 * @param view
	 */
	public void addContact(View view) {
		// Loaded without emptying the back stack, so back returns to the fragment beneath.
		new AddContactFragment().loadNew(getSupportFragmentManager(), R.id.rightPanel, "addContactFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Listeners are only attached between onResume and onPause, so a paused screen gets no
		// state events or alerts.
		ZCoreManager.removeEventListener(onStateEvent);
		ZCoreManager.removeEventListener(onNetworkFailure);
	}
	
	@Override
	public void goBack (View view) {
		pvCore.setToPanel( 0 );
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The camera is held only while the window has focus and is released as soon as focus
		// goes.
		if (hasFocus) {
			if (camView != null)
				camView.reconnectCamera();
		} else {
			if (camView != null)
				camView.releaseCamera();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Cleared so each resume fetches call history and checks validation again.
		this.handledDialogs = false;
		this.hasRequestedCallHistory = false;

		ZCoreManager.requestState();
		
		// If a call is still in progress, the video composer is shown again on return.
		if (Z5Application.getIsInCall()) {
			ZCoreManager.showVideoComposer(true);
		}
	
		// Registered under this instance's toString() as its key.
		ZCoreManager.addEventListener(this, this.toString(), onStateEvent, onNetworkFailure);
		
		ZCoreManager.setDefaultMuteState(Configuration.getStartMuted());
		ZCoreManager.setPrivacyMode(false);
		// Asks for devices again after registration, so the reply passes through onStateEvent.
		ZCoreManager.requestDevices();
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        MissedCallsManager.clearMissedCalls(nm);  
	}

}
