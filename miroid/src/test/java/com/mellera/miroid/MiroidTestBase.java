package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.mellera.miroid.ui.LoginActivity;
import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.MelleraCoreJNI;
import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;
import com.mellera.softphone.sdk.MelleraSDK;
import com.mellera.stubs.core.StandInCore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Miroid as Android starts it, with the native core stand-in afresh for each test: Robolectric has
 * created MiroidApplication (which asked for MiroidService), and {@link #startService()} creates
 * the service as Android would. The stand-in core never loads a licence, so a plain start ends in
 * quit(); {@link #startBehindLicence()} puts the app behind that check instead: the app listens to
 * the core from just after the core's startupLicenseNotification, and this test code hands it
 * "loadSuccessful". All tests share one sandbox (the native library loads in one class loader).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MiroidTestBase {

	protected MiroidApplication app;

	@Before
	public void resetCore() throws Exception {
		stopCore();
		app = (MiroidApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopCore() throws Exception {
		// A fresh core for the next test: the stand-in forgets its cores, the SDK and the app their
		// static core references.
		StandInCore.reset();
		clear(MelleraSDK.class, "coreSDK_");
		clear(MelleraCoreJNI.class, "singleton_");
		clear(ApplicationHandler.class, "instance_");
		clear(MiroidApplication.class, "core_");
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Android creating the MiroidService that MiroidApplication.onCreate started: the service
	 * starts the SDK (Robolectric's CPU_ABI is armeabi-v7a). On a plain start the core then refuses
	 * the licence and the app quits: run that inside {@link #expectExit(Runnable)}.
	 */
	protected void startService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(MiroidService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(MiroidService.class, intent).create().startCommand(0, 1);
		idle();
	}

	/**
	 * Starts Miroid behind the licence check. The SDK's core is started first; MiroidApplication
	 * starts listening to it (initMelleraSDK, what the service does) right after the core's
	 * licence notification, and this test code hands it the post-licence event. The rest of the
	 * core's start-up then reaches the app: the failed first authentication, which opens the login
	 * screen ({@link #login}); the first login completes the core's initialisation. Then Android
	 * creates the service, which finds the SDK started.
	 */
	protected void startBehindLicence() {
		MelleraSDK.initSDK(app);
		MelleraCoreSDK sdk = MelleraSDK.getMelleraCoreSDK();
		final AtomicBoolean listening = new AtomicBoolean();
		sdk.registerListener(new MelleraCoreSDKListener() {
			public void onEvent(String event, String json) {
				if (event.equals("startupLicenseNotification")) {
					app.initMelleraSDK();
					app.onEvent(event, "{\"event\":\"startupLicenseNotification\",\"details\":{\"notification\":\"loadSuccessful\"}}");
					listening.set(true);
				}
			}

			public void onResponse(String command, String json) {
			}
		});
		sdk.start();
		// The core's thread starts it: the app must not listen before that notification.
		waitFor("the core's licence notification", listening::get);
		startService();
	}

	/** Lets the core finish its work and the main thread run what was posted to it, until both rest. */
	protected static void idle() {
		for (int i = 0; i < 5; i++) {
			StandInCore core = StandInCore.get();
			if (core != null)
				core.awaitIdle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main thread until done holds; the core answers on its own thread. */
	protected static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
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

	/** Builds, creates and resumes the screen that the intent (one the app started) names. */
	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller.get();
	}

	/** The next activity that the app or one of its screens asked Android to start. */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Opens the login screen that the app asked for, types the account and the stand-in's server
	 * (127.0.0.1), presses Login and waits for the core's answer.
	 */
	protected LoginActivity login(String username, String password) {
		LoginActivity login = open(LoginActivity.class, nextStarted());
		((EditText) login.findViewById(R.id.edittext_login_username)).setText(username);
		((EditText) login.findViewById(R.id.edittext_login_password)).setText(password);
		((EditText) login.findViewById(R.id.edittext_login_server)).setText("127.0.0.1");
		login.findViewById(R.id.button_login_login).performClick();
		idle();
		return login;
	}

	private static final class Exit extends SecurityException {
		Exit(int status) {
			super("System.exit(" + status + ") stopped by the test");
		}

		@Override
		public synchronized Throwable fillInStackTrace() {
			return this;
		}
	}

	private static volatile boolean exited_;

	/**
	 * Runs action, which must make the app end the process, and waits until a thread of the app
	 * calls System.exit; that call is stopped (it throws in its thread) so the test JVM goes on.
	 */
	protected static void expectExit(Runnable action) {
		exited_ = false;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited_ = true;
				throw new Exit(status);
			}
		});
		try {
			action.run();
			waitFor("System.exit", () -> exited_);
		} finally {
			System.setSecurityManager(null);
		}
	}
}
