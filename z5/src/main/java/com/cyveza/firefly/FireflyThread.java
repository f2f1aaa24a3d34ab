/*
 * One thread per bonded device. It opens an insecure RFCOMM socket, writes a pre-auth payload,
 * then reads in chunks of up to 16 bytes, building text until SonicAuthentication accepts it as a
 * challenge, and answers once. The streams are assigned inside run, and other threads write
 * through sendMessage while this loop only reads. Ringing reposts a flash every two seconds on a
 * caller-supplied Handler until stopRing removes it or stopAfterRing ends it after one more flash.
 */
package com.cyveza.firefly;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// WARNING: Do not messin'.

public class FireflyThread extends Thread
{
    /*~~(Private Instance Variables)~~*/
    private BluetoothDevice mDevice;

    private BluetoothSocket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private Handler mRingHandler;
    /**
     * One-shot flag: the next doRing sends its flash, does not repost, and clears the flag.
     */
    private boolean mStopRepeat;
    private boolean mConnected;

    /**
     * Set just before the read loop begins. isConnected reports this value.
     */
    private boolean isRunning = false;

    /*~~(Constructor(s))~~*/
    public FireflyThread( BluetoothDevice device )
    {
        super( "FireflyThread_" + device.getAddress() );
        mDevice = device;
    }


    /*~~(Primary Implementation)~~*/
    @Override
    public void run()
    {
        // General idea:

        // Read Socket
        // Send Socket (within receiving thread!)

        try
        {
            mSocket = mDevice.createInsecureRfcommSocketToServiceRecord( UUID.fromString( "" ) );
            // Blocks until connected or an IOException. On failure the thread ends, so the next
            // scan removes it and starts a new one.
            mSocket.connect();
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
        }
        catch( IOException e )
        {
            e.printStackTrace();
            closeSocket();
            return;
        }

        Log.v( "Firefly", "Thread Live!" );

        byte[] IncomingBuffer = new byte[16];
        String IncomingString;
        int IncomingBytes;
        int count_RX = 0;
        boolean challengeComplete = false;
        String challenge = "";
        String responseText;
        String preauthText = "";


        try
        {
            // A failed pre-auth write is only logged, and reading still proceeds.
            mOutputStream.write( preauthText.getBytes() );
        } catch( IOException e )
        {
            Log.v( "Firefly", "Failed to send preauth." );
            e.printStackTrace();
        }


        // Fire into our permanent loop.
        isRunning = true;

        while( isRunning )
        {
            try
            {
                // Blocks until data arrives. Fills at most 16 bytes per call.
                IncomingBytes = mInputStream.read( IncomingBuffer );

                // end of stream, the remote side closed the connection.
                if( IncomingBytes < 0 )
                {
                    break;
                }

                IncomingString = new String( IncomingBuffer, 0, IncomingBytes );
                count_RX += IncomingString.length();

                Log.d( "", "RAW RX " + IncomingString.length() + " bytes = " + IncomingString );

                if( !challengeComplete )
                {
                    if( !IncomingString.equals( "" ) )
                    {
                        // Chunks accumulate across reads. For example, reads of 10 and then 6
                        // characters reach 16 and trigger the response. Only an exact total of 16
                        // is accepted.
                        challenge += IncomingString;
                    }

                    Log.d( "", "Challenge is now " + challenge + " (" + challenge.length() + ")" );

                    // After the response is sent, further input is only logged.
                    if( SonicAuthentication.isValidChallenge( challenge ) )
                    {
                        responseText = SonicAuthentication.generateResponse( challenge );
                        mOutputStream.write( responseText.getBytes() );
                        // Indicate that the challenge is complete.
                        challengeComplete = true;
                    }
                }
            }
            catch( IOException e )
            {
                Log.d( "FAIL", "Problem in Bluetooth thread RX routine." );
                // Any read or write failure ends the loop and closes the socket.
                break;
            }
        }

        // The link is down: its socket and streams are closed with the thread.
        closeSocket();
    }

    private void closeSocket()
    {
        try
        {
            // mSocket is null when creating the socket failed.
            if( mSocket != null ) mSocket.close();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    public void sendMessage( FireflyMessage message )
    {
        try
        {
            // Writes on the caller's thread. Before the connection is made, the stream is null and
            // nothing is sent. Write errors are printed and swallowed.
            if( mOutputStream != null ) mOutputStream.write( message.getMessage() );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    public void startRing( Handler handler )
    {
        // The first handler given is kept, and later ones are ignored. Each call posts another
        // doRing, so repeated calls add more repeating chains.
        if( mRingHandler == null )
        {
            mRingHandler = handler;
        }

        mRingHandler.post( doRing );

    }

    public void stopRing()
    {
        if( mRingHandler != null )
        {
            try
            {
                // Removes every queued doRing but leaves mStopRepeat untouched.
                mRingHandler.removeCallbacks( doRing );
            }
            catch( Exception e )
            {
            }
        }
    }

    public boolean isConnected()
    {
        return isRunning;
    }

    public boolean isForDevice( BluetoothDevice device )
    {
        // Compares hardware addresses. The argument must not be null.
        return device.getAddress().equals( mDevice.getAddress() );
    }

    /*~~(Public Implementation)~~*/
    private Runnable doRing = new Runnable()
    {
        @Override
        public void run()
        {
            sendMessage( FireflyMessage.MESSAGE_FLASH );

            if( !mStopRepeat )
            {
                // Example: with flashes at 0s and 2s and stopAfterRing at 1s, the 2s flash is the
                // last one. The flag then resets, so a later startRing repeats normally.
                mRingHandler.postDelayed( doRing, 2000 );
            }
            else
            {
                mStopRepeat = false;
            }
        }
    };

    /*~~(Utilities, Helpers, Overrides)~~*/
    public void stopAfterRing()
    {
        mStopRepeat = true;
    }


}
