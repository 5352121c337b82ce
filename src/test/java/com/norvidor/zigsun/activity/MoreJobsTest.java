/*
 * Drives the more tab's jobs end to end against DeviceStandIn with Wi-Fi connected. The jobs
 * covered are adding a device by Wi-Fi configuration, exporting data and importing it into an
 * emptied database, refusing each job without Wi-Fi, the FAQ, about and share screens, and the
 * vibration switch. Each test reaches the tab through the launcher via moreTab, and opens the
 * screens a row starts with open. The helpers services and waits read the service intents the app
 * recorded and the configuration threads that are alive. tearDown quits the app before the device
 * is closed.
 */
package com.norvidor.zigsun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.webkit.WebView;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.text.InputType;
import android.widget.ListView;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvidor.zigsun.AppStart;
import com.norvidor.zigsun.R;
import com.norvidor.zigsun.StandInTesting;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.SharedPreferencesUnit;
import com.norvidor.zigsun.communication.RemoteUnit;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.dao.DatabaseHelper;
import com.norvidor.zigsun.db.dao.IRDeviceDao;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.service.HttpService;
import com.norvidor.zigsun.service.ScanLocalDeviceService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import cn.com.broadlink.BLNetworkUnit.BLNetworkUnit;
import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

	private DeviceStandIn standIn;

	@Before
	public void setUp() throws Exception {
		// StandInTesting.start clears the app's server and device lists and listens on the app's
		// default local port, so each test begins with no devices known.
		standIn = StandInTesting.start();
		AppStart.connectWifi();
	}

	@After
	public void tearDown() throws Exception {
		AppStart.quit();
		standIn.close();
	}

	/** The more tab on show, as a user reaches it from the launcher. */
	private Activity moreTab() throws Exception {
		Activity menu = AppStart.launch();
		menu.findViewById(R.id.menu_more_layout).performClick();
		// Turns the looper so the tab switch has happened before screen looks for the shown child
		// activity.
		AppStart.run(300);
		Activity more = AppStart.screen(menu);
		// the host's part: the tab's own WifiManager reports the same DHCP lease as the phone's
		Context app = RuntimeEnvironment.getApplication();
		// The tab's WifiManager is its own instance, so the DHCP lease that connectWifi set on the
		// application's manager is copied onto it.
		shadowOf((WifiManager) more.getSystemService(Context.WIFI_SERVICE))
				.setDhcpInfo(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo());
		return more;
	}

	/** Taps a row of the more tab and opens the screen it starts. */
	private <T extends Activity> T open(Activity more, int row, Class<T> screen) {
		// The click only records the intent; after checking that the intent names the expected
		// class, the screen is built and set up from it here.
		more.findViewById(row).performClick();
		Intent next = shadowOf(more).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The services named by the intents that the app started or stopped since the last look. */
	private static List<String> services(Supplier<Intent> next) {
		List<String> names = new ArrayList<String>();
		// Reads until the supplier gives null, which empties the recorded queue, so a later call
		// sees only intents recorded after this one.
		for (Intent intent = next.get(); intent != null; intent = next.get()) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	@Test
	public void addNewDeviceSendsSsidAndPasswordToTheDevice() throws Exception {
		WifiConfigureActivity config = open(moreTab(), R.id.more_add_device, WifiConfigureActivity.class);
		EditText ssid = (EditText) config.findViewById(R.id.ssid_value);
		// The SSID field is filled from the connection info, which connectWifi set to "HomeWifi".
		assertEquals("HomeWifi", ssid.getText().toString());
		EditText pass = (EditText) config.findViewById(R.id.pass);
		pass.setText("secret 99");
		// shown, the password still takes text from the keyboard
		config.findViewById(R.id.pass_show).performClick();
		// TYPE_MASK_CLASS keeps only the class bits, so variation flags such as a password
		// variation do not affect the comparison.
		assertEquals(InputType.TYPE_CLASS_TEXT, pass.getInputType() & InputType.TYPE_MASK_CLASS);
		config.findViewById(R.id.submit).performClick();
		// The configuration runs in the background; the looper is turned until the activity
		// finishes, which ends the job and lets its toast appear.
		StandInTesting.waitFor(() -> config.isFinishing());
		assertEquals(config.getString(R.string.configSuc), ShadowToast.getTextOfLatestToast());
		// The device recorded the SSID and password that the configuration sent.
		assertEquals("HomeWifi", standIn.wifiSsid);
		assertEquals("secret 99", standIn.wifiPassword);
	}

	@Test
	public void exportServesTheDataAndImportPutsItIntoTheDatabase() throws Exception {
		Activity more = moreTab();
		Application app = RuntimeEnvironment.getApplication();
		// Waits until the scan has listed two devices, the remote among them, before data is
		// stored for the remote's MAC.
		StandInTesting.waitFor(() -> ZigsunApplication.allDeviceList.size() == 2);
		// the remote has a sub-device with a learned key, an icon and the key's code
		String mac = standIn.remoteDevice.mac;
		// This helper is released after the import checks, which keeps OpenHelperManager's count
		// balanced for quit's release loop.
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		IRDevice tv = new IRDevice();
		tv.setMAC(mac);
		tv.setDeviceId(1);
		tv.setNAME("TV");
		new IRDeviceDao(helper).createOrUpdate(tv);
		ButtonTable key = new ButtonTable();
		key.setMac(mac);
		key.setParentID(1);
		key.setINDEX(2);
		key.setCODE("key_1_2");
		new ButtonTableDao(helper).createOrUpdate(key);
		// An icon file and a key data file are written beside the database rows; the import checks
		// below look for both.
		FileUtils.saveStringToFile("icon", Settings.DEVICE_ICON_PATH + "/" + mac + ".png");
		FileUtils.saveBytesToFile(new byte[] {1, 2, 3}, Settings.IR_DATA_PATH + "/" + mac, "key_1_2");

		more.findViewById(R.id.more_data_out).performClick();
		AlertDialog exporting = ShadowAlertDialog.getLatestAlertDialog();
		Intent started = null;
		// Polls the started-service queue, skipping starts of the scan service, until another
		// service starts; that one must be HttpService.
		while (started == null || started.getComponent().getClassName().equals(ScanLocalDeviceService.class.getName())) {
			Thread.sleep(50);
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(HttpService.class.getName(), started.getComponent().getClassName());
		// The service is only created, without a start command; the test then waits for temp.zip
		// in the cache path to have content.
		ServiceController<HttpService> http = Robolectric.buildService(HttpService.class, started).create();
		File zip = new File(Settings.CACHE_PATH, "temp.zip");
		StandInTesting.waitFor(() -> zip.length() > 0);
		// the scan has stopped; a pass under way ends
		Thread.sleep(1500);
		// this phone now plays the importing phone, which has none of it
		new ManageDeviceDao(helper).clearTable();
		// Together with the other clears here, this leaves no row, shared file or listed device,
		// so every later check can pass only on imported data.
		new IRDeviceDao(helper).clearTable();
		new ButtonTableDao(helper).clearTable();
		FileUtils.deleteFile(new File(Settings.SHARED_PATH));
		ZigsunApplication.allDeviceList.clear();

		more.findViewById(R.id.more_data_in).performClick();
		// Import first looks for phones that share data; the dialog's list view appears once that
		// search ends.
		StandInTesting.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.content_list) != null);
		ListView phones = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		// Row 1 holds Build.BRAND joined with Build.MODEL, because the exporting phone is this
		// same one.
		assertEquals(Build.BRAND + Build.MODEL, phones.getAdapter().getItem(1));
		// Choosing that row starts the download from the export server.
		phones.performItemClick(null, 1, 1);
		StandInTesting.waitFor(() -> ZigsunApplication.allDeviceList.size() == 2);
		assertEquals(2, ZigsunApplication.allDeviceList.size());
		// Takes the first ProgressDialog shown; a progress of 100 means the download ran to its
		// end.
		ProgressDialog download = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
		assertEquals(100, download.getProgress());
		// Each part stored before the export is back: the sub-device, its key code, the key's data
		// file and the icon.
		assertEquals("TV", new IRDeviceDao(helper).getDeviceByIRMac(mac).get(0).getNAME());
		assertEquals("key_1_2", new ButtonTableDao(helper).queryButton(mac, 1).get(0).getCODE());
		assertTrue(new File(Settings.IR_DATA_PATH + "/" + mac, "key_1_2").exists());
		assertTrue(new File(Settings.DEVICE_ICON_PATH, mac + ".png").exists());
		OpenHelperManager.releaseHelper();

		// cancel: the server and the answer stop, the scan starts again
		exporting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the cancel's work on the main looper finish before the stopped and started service
		// queues are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(services(shadowOf(app)::getNextStoppedService).contains(HttpService.class.getName()));
		// The stop is only recorded as an intent, so the service built by the test is destroyed
		// here.
		http.destroy();
		assertTrue(services(shadowOf(app)::getNextStartedService).contains(ScanLocalDeviceService.class.getName()));
		more.findViewById(R.id.more_data_in).performClick();
		// With the export server stopped, the import finds no phone to take data from and reports
		// no_share_device in a toast.
		StandInTesting.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(more.getString(R.string.no_share_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addNewDeviceRefusesANonAsciiSsidStopsOnCloseAndFailsWithoutAnswer() throws Exception {
		// no device answers
		standIn.close();
		WifiConfigureActivity config = open(moreTab(), R.id.more_add_device, WifiConfigureActivity.class);
		EditText ssid = (EditText) config.findViewById(R.id.ssid_value);
		// The é makes this SSID non-ASCII; submit refuses it with err_ssid and starts no
		// configuration thread.
		ssid.setText("Caf\u00e9");
		config.findViewById(R.id.submit).performClick();
		assertEquals(config.getString(R.string.err_ssid), ShadowToast.getTextOfLatestToast());
		assertTrue(waits().isEmpty());

		ssid.setText("HomeWifi");
		Thread.sleep(600);
		config.findViewById(R.id.submit).performClick();
		// The submit shows a popup window whose title reports the configuration state, starting
		// with configing.
		View popup = shadowOf(config.getApplication()).getLatestPopupWindow().getContentView();
		TextView result = (TextView) popup.findViewById(R.id.title);
		assertEquals(config.getString(R.string.configing), result.getText().toString());
		// The first live configuration thread is kept, so the test can check that closing the
		// popup ends it.
		Thread wait = waits().get(0);
		Thread.sleep(300);
		// Closing the popup stops the wait: the thread ends within 2 s and the activity stays
		// open.
		popup.findViewById(R.id.close).performClick();
		wait.join(2000);
		assertFalse(wait.isAlive());
		assertFalse(config.isFinishing());

		// left to run, the wait ends after its 60 s with no answer
		Thread.sleep(600);
		config.findViewById(R.id.submit).performClick();
		// The 70 s limit leaves 10 s beyond the wait's 60 s for the failure text to reach the
		// popup title.
		AppStart.runUntil(() -> config.getString(R.string.configFal).equals(result.getText().toString()), 70000);
		assertEquals(config.getString(R.string.configFal), result.getText().toString());
	}

	/** The configuration waits under way in BLNetworkUnit. */
	private static List<Thread> waits() {
		List<Thread> waits = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Compares the simple class name, so any live thread of a class with that name counts.
			if (thread.getClass().getSimpleName().equals("BLNetworkUnit_Configration_Thread") && thread.isAlive()) {
				waits.add(thread);
			}
		}
		return waits;
	}

	@Test
	public void withoutWifiEachJobSaysSo() throws Exception {
		Activity more = moreTab();
		ConnectivityManager manager = (ConnectivityManager) more.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi entry is marked disconnected; each job below is expected to answer
		// err_network_ont_wifi.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		more.findViewById(R.id.more_data_out).performClick();
		assertEquals(more.getString(R.string.err_network_ont_wifi), ShadowToast.getTextOfLatestToast());
		// Clears the last toast so the next assertion can pass only on the import's own message.
		ShadowToast.reset();
		more.findViewById(R.id.more_data_in).performClick();
		assertEquals(more.getString(R.string.err_network_ont_wifi), ShadowToast.getTextOfLatestToast());
		// The refused export must not have started the HTTP server.
		assertFalse(services(shadowOf(more.getApplication())::getNextStartedService).contains(HttpService.class.getName()));

		WifiConfigureActivity config = open(more, R.id.more_add_device, WifiConfigureActivity.class);
		// Without Wi-Fi the configure screen shows its error view and hides its form.
		assertEquals(View.VISIBLE, config.findViewById(R.id.errorWifi).getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.body_layout).getVisibility());
	}

	@Test
	public void faqAboutShareAndVibrationWork() throws Exception {
		Activity more = moreTab();
		FAQActivity faq = open(more, R.id.more_faq, FAQActivity.class);
		// The FAQ screen loads the bundled asset page; the next line checks that the asset exists
		// and holds HTML.
		assertEquals("file:///android_asset/faq.html", shadowOf((WebView) faq.findViewById(R.id.wv)).getLastLoadedUrl());
		assertTrue(new String(faq.getAssets().open("faq.html").readAllBytes(), "UTF-8").contains("<html>"));
		AboutActivity about = open(more, R.id.more_about, AboutActivity.class);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

		ShareQRActivity share = open(more, R.id.more_share_qr, ShareQRActivity.class);
		// The SMS body joins the share_app_url text with this link, while the email puts the text
		// in its subject and the link in its body.
		String link = "http://cloud.vendor.example/soft/app_qr.html";
		share.findViewById(R.id.share_sms).performClick();
		Intent sms = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(share.getString(R.string.share_app_url) + link, sms.getStringExtra("sms_body"));
		share.findViewById(R.id.share_email).performClick();
		Intent mail = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals(share.getString(R.string.share_app_url), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));

		// vibration: on at first; the button turns it off, and a code sent then does not vibrate
		View shake = more.findViewById(R.id.shake_btn);
		// getCreatedFromResId tells which drawable resource the button's background came from,
		// time_on or time_off.
		assertEquals(R.drawable.time_on, shadowOf(shake.getBackground()).getCreatedFromResId());
		shake.performClick();
		assertEquals(R.drawable.time_off, shadowOf(shake.getBackground()).getCreatedFromResId());
		assertFalse(SharedPreferencesUnit.getVibrat());
		// Takes the scanned device of type 10000, marked local, as the remote that RemoteUnit
		// sends codes to.
		ManageDevice remote = StandInTesting.scan(more, 10000);
		send(new RemoteUnit(more, remote));
		Vibrator vibrator = (Vibrator) more.getSystemService(Context.VIBRATOR_SERVICE);
		// Zero ms means no vibration was requested while vibration was turned off.
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		shake.performClick();
		assertEquals(R.drawable.time_on, shadowOf(shake.getBackground()).getCreatedFromResId());
		send(new RemoteUnit(more, remote));
		// After vibration is turned back on, the same send records a 50 ms vibration.
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
	}

	private static void send(RemoteUnit remoteUnit) throws Exception {
		// The one-element array lets the anonymous callback set a flag that the waiting lambda can
		// read.
		final boolean[] ended = new boolean[1];
		remoteUnit.sendRemoteCode("0102", new RemoteUnit.Result_Back() {
			public void start() {
			}

			public void end() {
				ended[0] = true;
			}
		});
		// waitFor turns the main looper for up to 20 s until end has run.
		StandInTesting.waitFor(() -> ended[0]);
	}
}
