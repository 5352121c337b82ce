package com.norvidor.zigsun.udpcommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvidor.zigsun.db.data.TimerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseDataUnitTest {

	private static final String HEAD = "0123456789abcdef" + "0".repeat(52);

	@Test
	public void timerGivesCountAndEightSlots() {
		StringBuilder timer = new StringBuilder("03000000");
		for (int i = 1; i <= 8; i++) {
			timer.append("0100000" + i + "1e3e1e3e");
		}
		String[] slots = ParseDataUnit.gettimerStr(timer.toString());
		assertEquals("3", slots[0]);
		assertEquals("010000011e3e1e3e", slots[1]);
		assertEquals("010000081e3e1e3e", slots[8]);
	}

	@Test
	public void slotFieldsKeepTheirOrderAndUnsetTimes() {
		TimerInfo info = ParseDataUnit.getTimeDetail("0100011e3e081e42");
		assertEquals("01", info.getEnable());
		assertTrue(info.stat());
		assertFalse(info.done());
		assertEquals("1e", info.getOn_hour());
		assertEquals("3e", info.getOn_min());
		assertEquals("08", info.getOff_hour());
		assertEquals("1e", info.getOff_min());
		assertEquals("42", info.getWeek());
		assertEquals("0100011e3e081e42", info.getTimer());
	}

	@Test
	public void weekTextNamesOneShotOrEachSetDay() {
		Context context = RuntimeEnvironment.getApplication();
		String once = ParseDataUnit.getweekLan("00", context);
		assertTrue(once.contains("Once"));
		assertFalse(once.matches(".*[0-6].*"));
		// bits Sat Fri Thu Wed Tue Mon Sun: 0x43 is Saturday, Monday and Sunday
		String days = ParseDataUnit.getweekLan("43", context);
		for (String part : new String[] { "Sat", "Saturday", "6", "Mon", "Monday", "1", "Sun", "Sunday", "0" }) {
			assertTrue(part, days.contains(part));
		}
		for (String part : new String[] { "Once", "Tue", "Wed", "Thu", "Fri", "2", "3", "4", "5" }) {
			assertFalse(part, days.contains(part));
		}
	}

	@Test
	public void statusIsSignedAndShortRepliesGiveNull() {
		assertEquals(0, ParseDataUnit.getStatus(HEAD + "0000" + "0".repeat(24)));
		assertEquals(-1, ParseDataUnit.getStatus(HEAD + "ffff" + "0".repeat(24)));
		assertEquals(-3, ParseDataUnit.getStatus(HEAD + "fdff" + "0".repeat(24)));
		assertEquals(1002, ParseDataUnit.getResultRM(HEAD + "00000000ea03" + "0".repeat(16)));
		assertNull(ParseDataUnit.getLoginResult(HEAD + "0".repeat(28)));
		assertNull(ParseDataUnit.getRemoteLoginResult(HEAD + "0".repeat(28)));
		assertEquals("-5℃", ParseDataUnit.getRemoteLoginResult(HEAD + "0".repeat(28) + "fbffffff")[1]);
	}
}
