package net.evnoria.bw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/*
 * The app's start under Robolectric, as a phone would launch it: the manifest's launcher activity on a
 * Wi-Fi connection. It waits for the feed and prints what the screen shows. Surefire's default run
 * leaves it out; run it with -Dtest=StartApp (see README.md).
 */

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		// The download runs on AsyncTask's thread; its result reaches the screen through the main looper.
		for (long end = System.currentTimeMillis() + 30000; activity.findViewById(R.id.textview_temp) == null
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.print(screen(activity));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Sets the active network: a connected one of the given type, or none for a negative type. */
	static void setNetwork(int type) {
		ConnectivityManager connMgr = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connMgr).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Each TextView's text and whether each ImageView holds an image, a line each, in screen order. */
	static String screen(Activity activity) {
		StringBuilder lines = new StringBuilder();
		describe(activity.findViewById(android.R.id.content), lines);
		return lines.toString();
	}

	private static void describe(View view, StringBuilder lines) {
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			lines.append(name).append(": ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView) {
			lines.append(name).append(": ")
					.append(((ImageView) view).getDrawable() != null ? "image set" : "no image").append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), lines);
			}
		}
	}
}
