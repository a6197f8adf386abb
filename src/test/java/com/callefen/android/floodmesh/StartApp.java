package com.callefen.android.floodmesh;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README: mvn test -Dtest=StartApp [-Dstart.mode=wifi]): launches
 * MainActivity with the app's own MyApplication, databases and resources, opens the screen it routes
 * to and prints it with its buttons. Not part of the test suite (surefire's default names skip it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		boolean wifi = "wifi".equals(System.getProperty("start.mode"));
		app.getSharedPreferences(MainActivity.MODE_FILE, Activity.MODE_PRIVATE).edit()
				.putBoolean(MainActivity.MODE_CHECK, wifi).commit();

		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("MainActivity opened no screen", next);
		Class<? extends Activity> opened = next.getComponent().getClassName().endsWith("IotActivity")
				? IotActivity.class : FloodMeshActivity.class;
		Activity screen = Robolectric.buildActivity(opened, next).setup().get();

		StringBuilder buttons = new StringBuilder();
		collect(screen.getWindow().getDecorView(), buttons);
		System.out.println("Application: " + app.getClass().getName());
		System.out.println("MainActivity opened: " + screen.getClass().getName());
		System.out.println("Buttons:" + buttons);
	}

	private static void collect(View v, StringBuilder out) {
		if (v instanceof ToggleButton) {
			out.append(" [").append(((ToggleButton) v).getText()).append(']');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
