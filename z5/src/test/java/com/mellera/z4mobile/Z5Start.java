package com.mellera.z4mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start of Z5, not a test of the default run: Android starts Z5Application, then the
 * manifest's launcher (AuthActivity), with the stand-ins up; this prints the launcher screen's
 * visible texts and writes target/z5-start.png.
 *   mvn -q -pl z5 -am verify -Dtest=Z5Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Z5Start extends Z5TestBase {

	@Test
	public void start() throws Exception {
		startCore();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		// The busy overlay fades out once the core reports it is ready and nobody is logged in.
		View overlay = activity.findViewById(R.id.rlBusyOverlay);
		waitFor("the login screen", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return overlay.getVisibility() == View.GONE;
		});

		View root = activity.getWindow().getDecorView();
		System.out.println(screen.getSimpleName() + ":");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/z5-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/z5-start.png");
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			if (t.getText().length() > 0)
				System.out.println("  " + t.getText());
			else if (t.getHint() != null)
				System.out.println("  [" + t.getHint() + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
