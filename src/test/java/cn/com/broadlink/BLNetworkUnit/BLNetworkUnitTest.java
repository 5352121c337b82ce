package cn.com.broadlink.BLNetworkUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BLNetworkUnitTest {

	/**
	 * Either callback counts the latch down, so await returns on success or on timeout; the
	 * success flag tells the two apart.
	 */
	static class Result implements BLNetworkUnit.BLNetworkUnit_Callback {
		final CountDownLatch done = new CountDownLatch(1);
		volatile boolean success;

		public void Configration_Success() {
			success = true;
			done.countDown();
		}

		public void Configration_Timeout() {
			done.countDown();
		}
	}

	private Result configure() {
		Result result = new Result();
		Context context = RuntimeEnvironment.getApplication();
		BLNetworkUnit.getBLNetworkUnit().BLNetworkUnit_NetworkConfigration(context, "127.0.0.1", "HomeNet", "secret 99", result);
		return result;
	}

	@Test
	public void theDeviceGetsSsidAndPasswordAndSuccessArrives() throws Exception {
		try (DeviceStandIn device = DeviceStandIn.start(80)) {
			Result result = configure();
			assertTrue(result.done.await(10, TimeUnit.SECONDS));
			assertTrue(result.success);
			assertEquals("HomeNet", device.wifiSsid);
			assertEquals("secret 99", device.wifiPassword);
		}
	}

	@Test
	public void stopEndsTheWaitWithoutSuccess() throws Exception {
		Result result = configure();
		Thread wait = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Keeps a live thread of BLNetworkUnit's configuration thread class; if several are
			// alive, the last one iterated is kept.
			if (t instanceof BLNetworkUnit.BLNetworkUnit_Configration_Thread && t.isAlive()) {
				wait = t;
			}
		}
		// A stop before the native wait has begun is not kept, so it is repeated until the wait ends.
		for (int i = 0; i < 25 && wait.isAlive(); i++) {
			BLNetworkUnit.getBLNetworkUnit().BLNetworkUnit_NetworkConfigration_Stop();
			wait.join(200);
		}
		assertFalse(wait.isAlive());
		// A count still at one means that neither success nor timeout was reported after the stop.
		assertEquals(1, result.done.getCount());
	}
}
