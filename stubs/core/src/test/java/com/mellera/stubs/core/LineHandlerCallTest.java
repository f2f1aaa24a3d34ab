package com.mellera.stubs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.LineHandler;
import com.mellera.softphone.core.MelleraCoreJNI;
import com.mellera.softphone.core.MiroidBroadcastReceiver;
import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;
import com.mellera.softphone.sdk.MelleraSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Calls on line 0 through MelleraSDK.initSDK, the stand-in core and the SDK's LineHandler. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class LineHandlerCallTest {
	private MelleraCoreSDK sdk_;
	private LineHandler line_;
	private final List<String> callEvents_ = new ArrayList<String>();

	@Before
	public void setUp() {
		assertTrue(MelleraSDK.initSDK(RuntimeEnvironment.getApplication()));
		sdk_ = MelleraSDK.getMelleraCoreSDK();
		sdk_.registerListener(new MelleraCoreSDKListener() {
			public void onEvent(String event, String json) {
				if (event.equals("callNotification"))
					callEvents_.add(json);
			}
			public void onResponse(String command, String json) {
			}
		});
		assertTrue(sdk_.start());
		line_ = ApplicationHandler.getApplicationHandler().getLineHandler();
	}

	@After
	public void tearDown() throws Exception {
		// A fresh core per test: the stand-in forgets its cores, the SDK its singletons.
		StandInCore.reset();
		clear(MelleraSDK.class, "coreSDK_");
		clear(MelleraCoreJNI.class, "singleton_");
		clear(ApplicationHandler.class, "instance_");
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	private void call(String dialString) {
		sdk_.processCommand("{\"command\":\"makeCall\",\"params\":{\"lineNum\":0,\"dialString\":\"" + dialString + "\"},\"appID\":0,\"seqN\":1}");
		StandInCore.get().awaitIdle();
	}

	@Test
	public void callToKnownNumberConnectsAndDropFreesTheLine() {
		// A handler of another line keeps its own state.
		LineHandler line1 = new LineHandler(RuntimeEnvironment.getApplication(), sdk_, 1);
		call("5551002");
		assertEquals(LineHandler.LineStatus.CONNECTED, line_.getStatus());
		assertTrue(line1.isFree());

		line_.dropCall(false);
		StandInCore.get().awaitIdle();
		assertTrue(line_.isFree());
	}

	@Test
	public void callToUnknownNumberEndsUnreachable() {
		call("5559999");
		assertTrue(line_.isFree());
		assertTrue(callEvents_.toString().contains("DISCONNECTED_UNREACHABLE"));
	}

	@Test
	public void callAudioStaysOnTheBluetoothHeadset() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MiroidBroadcastReceiver.ACTION_SCO_AUDIO_STATE_CHANGED)
				.putExtra(MiroidBroadcastReceiver.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		call("5551002");
		shadowOf(Looper.getMainLooper()).idle();
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isBluetoothScoOn());
		assertFalse(audio.isSpeakerphoneOn());
	}
}
