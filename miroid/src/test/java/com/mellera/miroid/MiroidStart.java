package com.mellera.miroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start of Miroid, not a test of the default run: Android starts MiroidApplication,
 * then the manifest's launcher (MainActivity), and creates MiroidService, which starts the SDK and
 * the native core stand-in. This prints the launcher screen's visible texts and writes
 * target/miroid-start.png. The stand-in core then refuses the licence and Miroid quits: the
 * expected outcome (its System.exit is stopped here so that the run can report it).
 *   mvn -q -pl miroid -am verify -Dtest=MiroidStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiroidStart extends MiroidTestBase {

	@Test
	public void start() throws ClassNotFoundException {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		expectExit(() -> {
			startService();
			View root = activity.getWindow().getDecorView();
			System.out.println(screen.getSimpleName() + ":");
			print(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/miroid-start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			System.out.println("Wrote target/miroid-start.png");
		});
		System.out.println("The stand-in core refused the licence and Miroid quit (System.exit): the expected outcome.");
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
