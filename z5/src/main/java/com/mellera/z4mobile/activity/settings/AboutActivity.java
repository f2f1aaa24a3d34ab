package com.mellera.z4mobile.activity.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.CoreActivity;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnInformationEvent;
import com.cyveza.libzfive.service.events.OnStateEvent;

/**
 * Settings -> About MelleraVP
 *
 * Displays current build information.
 */
public class AboutActivity extends CoreActivity
{

        /*
         * triggers the login activity when the user logs out
         */
        private OnStateEvent stateEvent = new OnStateEvent() {
        	// On logout this screen closes and the login screen is started.
        	public void currentState( boolean loggedIn, boolean melleraLoggedIn, boolean tokenValid, UserToken token, Device device )
        	{
        		if( !loggedIn )
        		{
        			finish();
        			startActivity( new Intent( AboutActivity.this, AuthActivity.class ) );
        		}
        	}
        };

        /*
                 * Sets the view for this activity
                 *
                 * @param Bundle savedInstanceState
                 */
    	@Override
    	public void onCreate( Bundle savedInstanceState )
    	{
    		super.onCreate( savedInstanceState );

    		setContentView( R.layout.activity_settings_about );

    	}

        /*
         * Adds event listeners to resume a state when the user returns to the activity
         */
    	@Override
    	public void onResume()
    	{
    		super.onResume();

            // Listeners live only between resume and pause, so events update only a visible
            // screen. The info request is sent after registering so its reply reaches infoEvent.
            ZCoreManager.addEventListener( this, toString(), infoEvent, stateEvent );
            ZCoreManager.requestMelleraInfo();
    	}

        /*
         * Remove the listeners when this activity is paused.
         */
    	@Override
    	public void onPause()
    	{
    		super.onPause();
    		
    		ZCoreManager.removeEventListener(infoEvent);
    		ZCoreManager.removeEventListener(stateEvent);
    	}

        /**
         * Fills the {$VERSION$} and {$BUILD$} placeholders of the string resource with the
         * reported values.
         */
        private OnInformationEvent infoEvent = new OnInformationEvent() {

            /*
             * Shows the Mellera version and the app version.
             */
            @Override
            public void melleraVersion( final String version, final String buildString )
            {
                ((TextView)findViewById ( R.id.melleraVersion )).setText( getResources().getText( R.string.settings_about_MelleraVersion ).toString().replace ( "{$VERSION$}", version ).replace ( "{$BUILD$}", buildString ) );
                // App version comes from the package manager. If this package is not found,
                // "Unknown Version" is shown instead.
                try
                {
                    ((TextView)findViewById ( R.id.tvVersion )).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    ((TextView)findViewById ( R.id.tvVersion )).setText("Unknown Version");
                    e.printStackTrace();
                }
            }
        };
}
