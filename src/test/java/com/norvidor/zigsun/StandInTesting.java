package com.norvidor.zigsun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.SocketAccesser;
import com.norvidor.zigsun.udpcommunication.SocketSendData;
import com.norvidor.zigsun.udpcommunication.UDPAccesser;

import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;

import stubs.DeviceStandIn;

/** Starts the stand-in for a test and runs the steps the app's screens take before a command. */
public class StandInTesting {

	public static DeviceStandIn start() throws Exception {
		Settings.BROADCAST_ADDRESS = "127.0.0.1";
		// These static lists outlive a test within the process, so servers and devices left by the
		// previous test are dropped here.
		ZigsunApplication.mServerList.clear();
		ZigsunApplication.allDeviceList.clear();
		return DeviceStandIn.start(OrderUnit.DEFAULT_LOCAL_PORT);
	}

	/** The device of this type that the LAN scan found, marked local as the list screens do. */
	public static ManageDevice scan(Context context, int type) {
		// Only the first device of the given type is returned. The result is null when the scan
		// found none.
		for (ManageDevice device : SocketAccesser.getLocalDevice(context)) {
			if (device.getDeviceType() == type) {
				device.setLocal(true);
				return device;
			}
		}
		return null;
	}

	/** One 6400 exchange, as LoginAccesser.socketLink sends it. */
	public static String login(Context context, ManageDevice device) throws Exception {
		UDPAccesser udpAccesser = new UDPAccesser(context);
		DatagramSocket socket = new DatagramSocket();
		SocketSendData sendData = udpAccesser.getSendData(socket, "6400", device, device.getDevicePassword());
		udpAccesser.sendAccesser(socket, sendData, device, ZigsunApplication.mServerList);
		String result = udpAccesser.getResult(socket, device, ZigsunApplication.mServerList);
		socket.close();
		return result;
	}

	/** Runs the main looper until the condition holds (AsyncTask results arrive there). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// After 20 s the method returns without failing, so callers assert the outcome themselves.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Results posted to the main looper only run when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
