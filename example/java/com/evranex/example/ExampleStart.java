package com.evranex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evranex.stubs.ServerStandIn;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the example: starts the stand-in servers, points the JVM's HTTP proxy at
 * them, grants the manifest's permissions as an installer would, builds the activity with
 * Robolectric and lets its main looper run for 25 s, printing the SDK's log and the ad's text.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class ExampleStart {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(ExampleStart.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ServerStandIn standIn = new ServerStandIn(new File("stubs"), 0);
		standIn.useAsProxy();
		System.setProperty("com.evranex.adsdk.wapPort", String.valueOf(standIn.port()));

		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String[] permissions = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);

		Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		View adView = activity.findViewById(R.id.ad);
		String shown = "";
		long end = System.currentTimeMillis() + 25000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			String text = texts(adView);
			if (!text.equals(shown)) {
				shown = text;
				System.out.println("[example] on screen: " + shown);
			}
		}
		standIn.stop();
	}

	/** The text of the visible views under the given one that have a size. */
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) {
			return "";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString().trim() + " ";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
