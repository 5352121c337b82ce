package com.norvidor.zigsun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.dao.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.zigsun.service.ScanLocalDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: plays the phone's part (Wi-Fi connected, 127.0.0.1 as its address and gateway,
 * broadcasts to 127.0.0.1), launches the manifest's launcher activity, creates the services it
 * starts, lets it run, prints the screen's title and list rows and saves a screenshot under
 * target/. Run it with stubs/DeviceStandIn.java running: mvn -q -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** The phone's Wi-Fi: connected, with this machine as address and gateway. */
	public static void connectWifi() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The app's broadcasts now go to this machine, where DeviceStandIn answers.
		Settings.BROADCAST_ADDRESS = "127.0.0.1";
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setActiveNetworkInfo(wifi);
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// The connection info is changed and then set back, so getConnectionInfo reports this
		// address and the SSID "HomeWifi" that the tests check.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("HomeWifi");
		shadowOf(wifiManager).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.gateway = 0x0100007f;
		shadowOf(wifiManager).setDhcpInfo(dhcp);
	}

	/** Starts the manifest's launcher activity. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the host's part: SDK 35's sandbox check of an embedded activity needs its flags set
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// The static field is swapped so that the check reads these fake flags instead of the
		// platform's.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first launcher activity of this package is taken; get(0) throws if the manifest
		// names none.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, post-create, resume and visible, so the activity is on
		// screen when it is returned.
		return Robolectric.buildActivity(activity, main).setup().get();
	}

	/** Lets the app run: the main looper turns, and the services it started are created. */
	public static void run(long millis) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + millis;
		// The body runs at least once, even when millis is 0 or negative.
		do {
			Intent started;
			// Robolectric only records started services. Each queued start is created here and
			// given one start command, with start id 1.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				ComponentName component = started.getComponent();
				Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), started)
						.create().startCommand(0, 1);
			}
			// Runs what has been posted to the main looper so far. The sleep gives background
			// threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the app run until the condition holds or the time is up. */
	public static void runUntil(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// The condition is only tested between runs of 50 ms, so the wait can overrun millis
			// by about one run.
			run(50);
		}
	}

	/** Ends the run as the app's exit does: the scan stops, activities finish, the database closes. */
	public static void quit() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ScanLocalDeviceService.stopService(app);
		// a scan under way still saves what it hears
		Thread.sleep(1500);
		((ZigsunApplication) app).finish();
		// the scan takes the database helper on each pass; let the next run open its own
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// OpenHelperManager counts each getHelper, including the one just above. The helper is
		// released until the count reaches zero and it closes.
		while (helper.isOpen()) {
			OpenHelperManager.releaseHelper();
		}
	}

	/** The activity on show: a tab's own activity inside the menu. */
	public static Activity screen(Activity activity) {
		if (activity instanceof ActivityGroup) {
			// MenuActivity names each tab's activity by the tab's index
			for (int tab = 0; tab < 4; tab++) {
				Activity child = ((ActivityGroup) activity).getLocalActivityManager().getActivity(String.valueOf(tab));
				// Inactive tabs can still hold a live activity. The one on show is the one whose
				// window is attached to the view tree.
				if (child != null && child.getWindow().getDecorView().getParent() != null) {
					return child;
				}
			}
		}
		return activity;
	}

	/** The texts of each row of each list on the screen. */
	public static List<String> rows(View view) {
		List<String> rows = new ArrayList<String>();
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// Each row is built fresh from the adapter, so rows scrolled out of view are listed
			// too.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				rows.add(texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				rows.addAll(rows(((ViewGroup) view).getChildAt(i)));
			}
		}
		return rows;
	}

	public static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = texts(((ViewGroup) view).getChildAt(i));
				if (child.length() > 0) {
					// Children's texts are joined with " | " and empty ones are skipped, so a row
					// reads like "Desk lamp | " followed by the MAC.
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}

	public static void screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The decor must already be laid out, because createBitmap throws on a width or height of
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist; FileOutputStream does not create it.
		FileOutputStream out = new FileOutputStream(new File("target", name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void start() throws Exception {
		connectWifi();
		Activity activity = launch();
		run(8000);
		Activity screen = screen(activity);
		View title = screen.findViewById(R.id.title);
		System.out.println("Screen: " + screen.getClass().getSimpleName()
				+ (title instanceof TextView ? " - " + ((TextView) title).getText() : ""));
		for (String row : rows(activity.getWindow().getDecorView())) {
			System.out.println("  " + row);
		}
		screenshot(activity, "start.png");
		System.out.println("Screenshot: target/start.png");
		quit();
	}
}
