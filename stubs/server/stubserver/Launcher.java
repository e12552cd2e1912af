/*
 * Starts the replacement server (on the port from the port property, or any free port), points the
 * app's server and geocoding settings at it, and runs the Robolectric test below. That test
 * follows each activity start from the launch intent to the home screen or a 60-second limit,
 * prints the visible texts and saves a PNG screenshot. The process exits with 1 if the test
 * failed.
 */
package stubserver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start (what a phone would do): starts the replacement server, points the
 * app at it, launches the launcher activity in Robolectric, follows the activities it starts up
 * to the home screen, then prints the texts shown and saves a screenshot.
 * Run: mvn -q -B test-compile exec:exec@start (see README).
 */
public class Launcher {

	private static final String HOME = "com.selrolin.android.view.MainHomeFragmentActivity";

	public static void main(String[] args) throws Exception {
		ReplacementServer server = ReplacementServer.start(Integer.parseInt(System.getProperty("port", "0")));
		System.setProperty("taxi.server.url", server.url());
		System.setProperty("taxi.geocode.url", server.googleApiUrl());
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public static class Run {
		@Test
		public void launch() throws Exception {
			// The phone: the user allowed location, and the device knows where it is (Lausanne station).
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(46.5168);
			here.setLongitude(6.6291);
			here.setTime(System.currentTimeMillis());
			shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = null;
			long deadline = System.currentTimeMillis() + 60_000;
			while (intent != null && System.currentTimeMillis() < deadline) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, intent).setup().get();
				System.out.println("Started " + type.getSimpleName());
				intent = null;
				while (intent == null && !HOME.equals(activity.getClass().getName()) && System.currentTimeMillis() < deadline) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(20);
					intent = shadowOf(activity).getNextStartedActivity();
				}
			}
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String file = System.getProperty("screenshot", "target/screenshot.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot saved to " + file);
		}

		private static void printTexts(View view) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					printTexts(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
