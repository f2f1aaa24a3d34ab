/*
 * A lazily created singleton that repeatedly lists the adapter's bonded devices and starts one
 * FireflyThread for each matching device address. It also hands those threads out for messaging
 * and lookup. The mmScan runnable reposts itself on mHandler, using the period of the current
 * ScanMode. Screen broadcasts switch between active and passive scanning. Active mode falls back
 * to passive once two minutes have passed since it was entered, which is checked on each scan.
 * Once SCAN_NONE is set, only overrideScanMode (forced) can change the mode. The mThreads map,
 * keyed by address, is shared by the scan loop and the public accessors.
 */
package com.cyveza.firefly;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class FireflyScanner
{
    /*~~(Class Enums, Interfaces, Classes)~~*/
    public enum ScanMode
    {
        SCAN_NONE(0),
        SCAN_PASSIVE(900000),   // 15 minutes
        SCAN_ACTIVE(15000),     // 15 seconds
        SCAN_AGGRESSIVE(5000);  // 5 seconds.

        /**
         * Milliseconds between the end of one scan's post and the next run of mmScan.
         */
        int rate;

        ScanMode( int rate )
        {
            this.rate = rate;
        }

        public int getDuration()
        {
            return rate;
        }
    }

    /*~~(Class Variables)~~*/
    private static FireflyScanner mScannerInstance;

    /*~~(Private Instance Variables)~~*/
    private ScanMode mScanMode;
    /**
     * Deadline for leaving SCAN_ACTIVE, reset each time that mode is entered.
     */
    private DateTime mDropDownTimer;

    /*~~(Constructor(s))~~*/
    private FireflyScanner( Context ctx )
    {
        mScanMode = ScanMode.SCAN_PASSIVE;

        if( ctx != null )
        {
            // Intent filters... Need these so we can switch modes.
            ctx.registerReceiver( mmScreenFilter, new IntentFilter( Intent.ACTION_SCREEN_ON ) );
            // Screen on/off broadcasts reach only dynamically registered receivers, so with a null
            // context the mode never follows the screen.
            ctx.registerReceiver( mmScreenFilter, new IntentFilter( Intent.ACTION_SCREEN_OFF ) );
        }

        // default this to active.
        setScanMode( ScanMode.SCAN_ACTIVE, true );
    }

    /*~~(Primary Implementation)~~*/
    public static FireflyScanner getInstance( Context ctx )
    {
        // Only the first call's context is used; later arguments are ignored.
        if( mScannerInstance == null )
        {
            mScannerInstance = new FireflyScanner( ctx );
        }

        return mScannerInstance;
    }

    public void overrideScanMode( ScanMode mode )
    {
        setScanMode( mode, true );
    }

    public List<FireflyThread> getFireflyThreads()
    {
        // A snapshot copy. It can include threads that have finished, because dead threads are
        // removed only in initThread.
        ArrayList<FireflyThread> buffer = new ArrayList<>();

        for( Map.Entry<String, FireflyThread> item : mThreads.entrySet() )
        {
            buffer.add( item.getValue() );
        }

        return Collections.unmodifiableList( buffer );
    }

    public void sendMessage( FireflyMessage message )
    {
        for( FireflyThread thread : mThreads.values() )
        {
            // Threads not yet started or already finished are skipped. A live thread still
            // connecting has no output stream, so the message is dropped.
            if( thread.isAlive() )
            {
                thread.sendMessage( message );
            }
        }
    }

    public FireflyThread getThreadForDevice( BluetoothDevice device )
    {
        FireflyThread thread = null;

        for( FireflyThread item : mThreads.values() )
        {
            // Matches by address and returns the first hit, or null. A returned thread may already
            // be dead. The device must not be null.
            if( item.isForDevice( device ) )
            {
                thread = item;
                break;
            }
        }

        return thread;
    }

    private void setScanMode( ScanMode mode, boolean force )
    {
        // Without force, a scanner stopped with SCAN_NONE stays stopped, so screen events and the
        // active-to-passive drop cannot restart it.
        if( force || mScanMode != ScanMode.SCAN_NONE )
        {
            mScanMode = mode;

            if( mode == ScanMode.SCAN_ACTIVE )
            {
                DateTime dateTime = new DateTime();
                // Example: entering active at time t with a 15-second period gives passive at the
                // first scan after t+2min, roughly nine scans later.
                dateTime = dateTime.plus( Minutes.minutes( 2 ) );
                mDropDownTimer = dateTime;
            }

            if( mode != ScanMode.SCAN_NONE )
            {
                // Runs a scan at once under the new mode and replaces any queued post. When this
                // is reached from mmScan itself, the scan runs a second time under the new period.
                beginScanNow();
            }
            else
            {
                // scanning stops: the scan already posted is dropped too.
                mHandler.removeCallbacks( mmScan );
            }

            Log.v( "FireflyUtility", "Scan mode is now " + mScanMode.name() );
        }
    }

    public void beginScanNow()
    {
        // drop the existing handle and start fresh.
        mHandler.removeCallbacks( mmScan );

        // do this 1 time.
        mmScan.run();
    }

    /*~~(Private Implementation)~~*/
    private void initThread( BluetoothDevice device )
    {
        // clear out dead threads.
        Iterator<Map.Entry<String, FireflyThread>> threadIterator = mThreads.entrySet().iterator();

        // Removing finished threads lets a device whose connection failed or closed get a fresh
        // thread on a later scan.
        while( threadIterator.hasNext() )
        {
            Map.Entry<String, FireflyThread> entry = threadIterator.next();

            if( !entry.getValue().isAlive() )
            {
                threadIterator.remove();
            }
        }

        // init thread if device is not already found.
        if( !mThreads.containsKey( device.getAddress() ) )
        {
            FireflyThread thread = new FireflyThread( device );
            mThreads.put( device.getAddress(), thread );
            // Connecting happens inside the new thread, so the scan does not block on the socket.
            thread.start();

            Log.v( "Firefly", "Thread Init" );
        }
    }


    /*~~(BroadCast Listener)~~*/
    private final BroadcastReceiver mmScreenFilter = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            switch( intent.getAction() )
            {
                case Intent.ACTION_SCREEN_OFF:
                    setScanMode( ScanMode.SCAN_PASSIVE, false );
                    break;

                case Intent.ACTION_SCREEN_ON:
                    setScanMode( ScanMode.SCAN_ACTIVE, false );
                    // This scans again right after the scan setScanMode just started. If the mode
                    // is SCAN_NONE, the switch above was ignored, and this gives one scan that
                    // does not repost.
                    beginScanNow();
                    break;
            }
        }
    };

    /*~~(Runnables)~~*/
    private final Runnable mmScan = new Runnable()
    {
        @Override
        public void run()
        {
            // Loop while scanning is on.
            if( mScanMode != ScanMode.SCAN_NONE ) mHandler.postDelayed( mmScan, mScanMode.getDuration() );

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if( adapter != null && adapter.isEnabled() )
            {
                Log.v( "Firefly", "Scan Started" );

                Set<BluetoothDevice> deviceSet = adapter.getBondedDevices();

                for( BluetoothDevice device : deviceSet )
                {
                    if( FireflyUtility.isFirefly( device ) )
                    {
                        initThread( device );
                    }
                }

                // drop this to passive after a fun little bit.
                if( mScanMode == ScanMode.SCAN_ACTIVE )
                {
                    // Not null here, because setScanMode always sets the deadline when it switches
                    // to SCAN_ACTIVE.
                    if( mDropDownTimer.isBeforeNow() )
                    {
                        Log.v( "Firefly", "Scan Times: " + mDropDownTimer.toString() + " : " + new DateTime().toString() );
                        setScanMode( ScanMode.SCAN_PASSIVE, false );
                    }
                }
            }
        }
    };

    /*~~(Private Instance Variables)~~*/
    private HashMap<String, FireflyThread> mThreads = new HashMap<>();

    /**
     * Field initializers run before the constructor body, so this exists when the constructor
     * starts the first scan. The Handler binds to the constructing thread's Looper.
     */
    private Handler mHandler = new Handler();
}
