/*
 * Static helpers: a name-based device match, plus bulk ring, message and connection checks over a
 * thread list. Each bulk method skips threads that are not alive.
 */
package com.cyveza.firefly;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.List;

public class FireflyUtility
{
    /*~~(Utilities, Helpers, Overrides)~~*/

    public static boolean isFirefly( BluetoothDevice bluetoothDevice )
    {
        // A null device or null name gives false. The prefix check ignores case, so "FireFly-2"
        // matches.
        if( bluetoothDevice != null )
            if( bluetoothDevice.getName() != null )
                return bluetoothDevice.getName().toLowerCase().startsWith( "z-flasher" ) || bluetoothDevice.getName().toLowerCase().startsWith( "firefly" );

        return false;
    }

    public static void sendMessageSafe( List<FireflyThread> mThreads, FireflyMessage message )
    {
        for( FireflyThread thread : mThreads )
        {
            if( thread.isAlive() )
            {
                thread.sendMessage( message );
            }
        }
    }

    /**
     * The handler is used only by threads that do not already have a ring handler.
     */
    public static void startRingFireflyDevices( List<FireflyThread> mThreads, Handler handleForLoop )
    {
        for( FireflyThread thread : mThreads )
        {
            if( thread.isAlive() )
            {
                thread.startRing( handleForLoop );
            }
        }
    }

    public static void stopRingFireflyDevices( List<FireflyThread> mThreads )
    {
        for( FireflyThread thread : mThreads )
        {
            if( thread.isAlive() )
            {
                thread.stopRing();
            }
        }
    }

    public static boolean fireflyIsConnected( List<FireflyThread> items )
    {
        boolean flag = false;

        // Returns true at the first thread that is both alive and flagged running. An empty list
        // gives false.
        for( FireflyThread item : items )
        {
            if( item.isAlive() && item.isConnected() )
            {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Each live thread sends one more flash and then stops repeating.
     */
    public static void stopRingFireflyDevicesOnNextRing( List<FireflyThread> mThreads )
    {
        for( FireflyThread thread : mThreads )
        {
            if( thread.isAlive() )
            {
                thread.stopAfterRing();
            }
        }
    }
}
