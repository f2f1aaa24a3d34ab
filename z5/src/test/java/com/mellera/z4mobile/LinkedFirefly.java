package com.mellera.z4mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import com.cyveza.firefly.FireflyMessage;
import com.cyveza.firefly.FireflyScanner;
import com.cyveza.firefly.FireflyThread;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stands for a Firefly whose link is up, which FireflyThread itself can't bring up (its constants
 * are blank): a live thread in the scanner's threads that keeps what is sent to it.
 */
class LinkedFirefly extends FireflyThread {

	final BluetoothDevice device;
	final List<FireflyMessage> sent = new CopyOnWriteArrayList<>();
	private final CountDownLatch unlinked = new CountDownLatch(1);

	private LinkedFirefly(BluetoothDevice device) {
		super(device);
		this.device = device;
	}

	/** A linked Firefly at address, among the scanner's threads. */
	@SuppressWarnings("unchecked")
	static LinkedFirefly link(Context context, String address) throws Exception {
		LinkedFirefly firefly = new LinkedFirefly(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		firefly.start();
		Field threads = FireflyScanner.class.getDeclaredField("mThreads");
		threads.setAccessible(true);
		((Map<String, FireflyThread>) threads.get(FireflyScanner.getInstance(context))).put(address, firefly);
		return firefly;
	}

	/**
	 * Unlinks the scanner's Fireflies and drops the scanner with its coming scans and, if it listens
	 * to context, its screen receiver (a scan that met a bonded Firefly without a live thread would
	 * start FireflyThread's link); the next getInstance makes a new one.
	 */
	static void resetScanner(Context context) throws Exception {
		FireflyScanner scanner = FireflyScanner.getInstance(context);
		for (FireflyThread thread : scanner.getFireflyThreads())
			((LinkedFirefly) thread).unlink();
		Field handler = FireflyScanner.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		((Handler) handler.get(scanner)).removeCallbacksAndMessages(null);
		Field receiver = FireflyScanner.class.getDeclaredField("mmScreenFilter");
		receiver.setAccessible(true);
		try {
			context.unregisterReceiver((BroadcastReceiver) receiver.get(scanner));
		} catch (IllegalArgumentException e) {
			// it listens to an earlier test's application
		}
		Field instance = FireflyScanner.class.getDeclaredField("mScannerInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Override
	public void run() {
		try {
			unlinked.await();
		} catch (InterruptedException e) {
			// unlinked
		}
	}

	@Override
	public void sendMessage(FireflyMessage message) {
		sent.add(message);
	}

	@Override
	public boolean isConnected() {
		return isAlive();
	}

	/** How many flashes it was sent (the LED messages of any video mail poll aside). */
	int flashes() {
		return Collections.frequency(sent, FireflyMessage.MESSAGE_FLASH);
	}

	/** The link goes down and the thread ends. */
	void unlink() throws InterruptedException {
		unlinked.countDown();
		join();
	}
}
