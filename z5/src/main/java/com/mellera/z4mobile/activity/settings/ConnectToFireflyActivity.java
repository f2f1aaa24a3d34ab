/*
 * Lists bonded and nearby Bluetooth devices that FireflyUtility.isFirefly accepts, and pairs or
 * unpairs one when it is tapped. onCreate seeds the list from the bonded devices. While the screen
 * is resumed, a self-reposting Handler task keeps discovery running, a broadcast receiver adds
 * found devices and reacts to bond changes, and FireflyScanner runs aggressively. onPause undoes
 * all three and sets the scanner to passive. Pairing unpairs the other bonded devices of this kind
 * and sets the scanner to SCAN_NONE until the receiver sees that no device is still bonding.
 * Separate handlers open help pages in WebViewActivity or place a support call.
 */
package com.mellera.z4mobile.activity.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CallActivity;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.activity.WebViewActivity;
import com.mellera.z4mobile.adapter.FireflyDevicesAdapter;
import com.cyveza.firefly.FireflyScanner;
import com.cyveza.firefly.FireflyUtility;
import com.cyveza.libzfive.ZCoreManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConnectToFireflyActivity extends CoreActivity implements AdapterView.OnItemClickListener {

    Handler mTimer;
    ListView mFireflyList;
    FireflyDevicesAdapter mFireflyAdapter;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Backs the adapter; entries join only through addBluetoothDeviceToList and leave only when a
     * bonded device is tapped.
     */
    List<BluetoothDevice> mAllBluetoothDevices = new ArrayList<BluetoothDevice>();


    /**
     * Starts discovery only when none is running, so a scan in progress is not restarted, then
     * reposts itself 15000 ms later; it repeats until onPause removes it.
     */
    private Runnable mUpdateTask = new Runnable()
    {
        @Override
        public void run()
        {
            if(!mBluetoothAdapter.isDiscovering())
            {
                mBluetoothAdapter.startDiscovery();
            }
            mTimer.postDelayed( mUpdateTask, 15000L );
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_firefly_connect );

        mTimer = new Handler();
        mFireflyList  = (ListView)findViewById( R.id.listview );
        mFireflyAdapter = new FireflyDevicesAdapter(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, the dialog finishes the activity and the list is never wired; the later
        // code checks mBluetoothAdapter for null.
        if (mBluetoothAdapter == null)
        {
            new AlertDialog.Builder(ConnectToFireflyActivity.this)
                    .setTitle("Notice").setMessage("This device does not support Bluetooth")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int id )
                        {
                            finish();
                        }
                    }).show();
        }
        else
        {
            mFireflyList.setAdapter( mFireflyAdapter );
            mFireflyList.setOnItemClickListener( this );

        }

        // attempt to populate from already connected devices
        if (mBluetoothAdapter != null)
        {
            // Each bonded device passes through the same filter as discovered ones, so bonded
            // devices that are not of this kind are skipped.
            Set<BluetoothDevice> bonded = mBluetoothAdapter.getBondedDevices();
            for(BluetoothDevice d : bonded)
            {
                addBluetoothDeviceToList( d );
            }
        }
    }

    /** Discovery, the receiver and aggressive scanning start with the screen, and again after each pause. */
    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
        intentFilter.addAction( BluetoothDevice.ACTION_BOND_STATE_CHANGED );

        // make sure we dont register 2 of these
        try{
            unregisterReceiver( bReceiver );
        }
        catch(Exception e){

        }

        // One receiver handles both discovery results and bond-state changes.
        registerReceiver( bReceiver, intentFilter );

        if (mBluetoothAdapter != null)
        {
            // Posting immediately starts discovery now; the task then repeats every 15 seconds.
            mTimer.post( mUpdateTask );
        }

        FireflyScanner.getInstance(ConnectToFireflyActivity.this).overrideScanMode( FireflyScanner.ScanMode.SCAN_AGGRESSIVE );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the pending post ends the chain, since the task reposts only when it runs.
        mTimer.removeCallbacks( mUpdateTask );
        try{
            unregisterReceiver( bReceiver );
        }
        catch(Exception e ){

        }
        FireflyScanner.getInstance( ConnectToFireflyActivity.this ).overrideScanMode( FireflyScanner.ScanMode.SCAN_PASSIVE );
    }

    @Override
    public void onItemClick( AdapterView<?> adapterView, View view, int position, long id )
    {
        // Tapping a bonded device unpairs it, and tapping any other device pairs it.
        BluetoothDevice bluetoothDevice = (BluetoothDevice)mFireflyAdapter.getItem(position);

        // if the device is already paired, unpair it.
        if(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            // The device is removed from the backing list and the adapter is reset, so it
            // disappears at once.
            unpairDevice( bluetoothDevice );
            mAllBluetoothDevices.remove(bluetoothDevice);
            mFireflyAdapter.updateData(mAllBluetoothDevices);
            mFireflyList.setAdapter( mFireflyAdapter );
        }
        // else pair it.
        else
        {
            // Scanning is held off during pairing; the receiver restores SCAN_AGGRESSIVE once no
            // device reports BOND_BONDING.
            FireflyScanner.getInstance( ConnectToFireflyActivity.this ).overrideScanMode( FireflyScanner.ScanMode.SCAN_NONE );
            Set<BluetoothDevice> bonded = mBluetoothAdapter.getBondedDevices();
            for(BluetoothDevice d : bonded)
            {
                // unpair all bonded fireflies.
                if(FireflyUtility.isFirefly(d))
                {
                    unpairDevice(d);
                }
            }

            // pair the selected device.
            pairDevice( bluetoothDevice );
        }
    }

    @TargetApi ( Build.VERSION_CODES.KITKAT )
    public void pairDevice( BluetoothDevice d )
    {
        try
        {
            // If createBond throws, the fallback starts the system pairing-request screen for the
            // device with the PIN variant.
            d.createBond();
        }
        catch( Exception e )
        {
            Intent intent = new Intent( BluetoothDevice.ACTION_PAIRING_REQUEST );
            intent.putExtra( BluetoothDevice.EXTRA_DEVICE, d );
            // 0 is the PIN pairing variant
            intent.putExtra( BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( intent );
        }
    }

    @TargetApi ( Build.VERSION_CODES.KITKAT )
    public void unpairDevice( BluetoothDevice d )
    {
        try
        {
            // removeBond is looked up and called by reflection, and any exception is swallowed, so
            // the caller gets no result either way.
            Method m = d.getClass().getMethod( "removeBond" );
            m.invoke(d);
        }
        catch( Exception e )
        {
        }
    }

    final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            // The device extra is read for both actions; for ACTION_FOUND it is the newly seen
            // device.
            BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

            if( BluetoothDevice.ACTION_FOUND.equals( action ) )
            {
                addBluetoothDeviceToList( device );
            }
            else if ( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) )
            {
                // Bonding is true if the changed device or any device the adapter returns as
                // bonded is in BOND_BONDING; for example, a device still mid-bond keeps the
                // scanner at SCAN_NONE.
                boolean bonding = false;
                if(device.getBondState() == BluetoothDevice.BOND_BONDING)
                {
                    bonding = true;
                }

                // search through bonded devices for a pairing one.
                Set<BluetoothDevice> bonded = mBluetoothAdapter.getBondedDevices();
                for(BluetoothDevice d : bonded)
                {
                    if(d.getBondState() == BluetoothDevice.BOND_BONDING)
                    {
                        bonding = true;
                    }
                }

                if(!bonding)
                {
                    FireflyScanner.getInstance( ConnectToFireflyActivity.this ).overrideScanMode( FireflyScanner.ScanMode.SCAN_AGGRESSIVE );
                }
                else
                {
                    FireflyScanner.getInstance( ConnectToFireflyActivity.this ).overrideScanMode( FireflyScanner.ScanMode.SCAN_NONE );
                }

                // Passing null adds nothing but refreshes the adapter, so the rows show the new
                // bond states.
                addBluetoothDeviceToList( null );
            }
        }
    };

    private void addBluetoothDeviceToList( BluetoothDevice device )
    {
        // A device is added only if it is non-null, has a name, is not already listed and passes
        // isFirefly; the adapter is refreshed and reset every time, even when nothing was added.
        if( device != null && device.getName() != null && !mAllBluetoothDevices.contains( device ) && FireflyUtility.isFirefly( device ) )
        {
            mAllBluetoothDevices.add( device );
        }

        mFireflyAdapter.updateData( mAllBluetoothDevices );
        mFireflyList.setAdapter( mFireflyAdapter );
    }

    public void onLearnAboutFirefly(View v)
    {
        // Opens the explanatory web page inside WebViewActivity.
        WebViewActivity.loadWeb(this, "http://www.videorelay.example/learn-about-firefly");
    }

    public void contactSupport()
    {
        // Opens CallActivity first, then places the call to the fixed support number through
        // ZCoreManager.
        Intent i = new Intent(ConnectToFireflyActivity.this,CallActivity.class);
        i.setFlags ( Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
        startActivity( i );

        ZCoreManager.placeCall("8005550100", null);

    }

    /**
     * Layout click handlers take a View parameter; this one only delegates to contactSupport.
     */
    public void doCustomerSupport( View v )
    {
        contactSupport();
    }

    /**
     * Opens the help page in WebViewActivity.
     */
    public void doHelp( View v )
    {
        WebViewActivity.loadWeb( this, "http://www.videorelay.example/firefly-help" );
    }

    /**
     * Opens the FAQ page the same way.
     */
    public void doFaq( View v )
    {
        WebViewActivity.loadWeb( this, "http://www.videorelay.example/faq" );
    }
}
