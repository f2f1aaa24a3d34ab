package com.mellera.z4mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveza.libzfive.service.ZCoreService;
import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.MelleraCoreJNI;
import com.mellera.softphone.sdk.MelleraSDK;
import com.mellera.stubs.core.StandInCore;
import com.mellera.stubs.zdial.ZDialServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.function.BooleanSupplier;

/**
 * Z5 with its stand-ins: the ZDial server, libzfive's ZDial setting pointed at it, and the native
 * core stand-in, which the Mellera SDK loads itself; both start afresh for each test. Z5Application
 * asks Android to start ZCoreService; Robolectric only records that, so startCore() creates the
 * service as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Z5TestBase {

	protected Application app;
	protected ZDialServer zdial;

	@Before
	public void startZDial() throws Exception {
		app = RuntimeEnvironment.getApplication();
		zdial = ZDialServer.start();
		app.getSharedPreferences(ZCoreService.PREFERENCES, 0).edit()
				.putString(ZCoreService.PREF_ZDIAL_URL, zdial.baseUrl()).commit();
	}

	@After
	public void stopStandIns() throws Exception {
		zdial.stop();
		// A fresh core for the next test: the stand-in forgets its cores, the SDK its singletons.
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

	/** Android creating the service that Z5Application started. */
	protected void startCore() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ZCoreService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(ZCoreService.class, intent).create().startCommand(0, 1);
	}

	/** Runs the main thread until done holds; the server and the core answer on their threads. */
	protected static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next screen that from started, once it has. */
	protected static Intent waitForStart(Activity from, Class<? extends Activity> screen) {
		waitFor(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected static void signIn(Activity auth, String username, String password) {
		((EditText) auth.findViewById(R.id.etUsername)).setText(username);
		((EditText) auth.findViewById(R.id.etPassword)).setText(password);
		button(auth.getWindow().getDecorView(), "Sign In").performClick();
	}

	protected static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = button(((ViewGroup) view).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Title and text of Z5Application's ongoing notification. */
	protected String[] status() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1029384756);
		return new String[] {String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)),
				String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))};
	}

	private static class Exit extends SecurityException {
	}

	/** Runs what must end the process (System.exit), which is stopped here. */
	protected static void expectExit(Runnable action) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
		try {
			action.run();
			fail("The process did not exit");
		} catch (RuntimeException e) {
			for (Throwable t = e; !(t instanceof Exit); t = t.getCause())
				if (t == null)
					throw e;
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** The intent of the alarm set before the exit, which starts Z5 again. */
	protected Intent restartIntent() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
		return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
	}
}
