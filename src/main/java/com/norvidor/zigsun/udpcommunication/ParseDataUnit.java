/*
 * Static parsers that take a reply as a hex string, two chars per byte, and pull fields out by
 * fixed char offsets after the 96-char header. The login parsers check the length first and return
 * null when a reply is too short. The other methods assume a long enough input and throw
 * StringIndexOutOfBoundsException otherwise. The timer string taken from a switch login reply is
 * split by gettimerStr into 16-char slots, and each slot is turned into a TimerInfo by
 * getTimeDetail; getweekLan renders that slot's week byte as text.
 */
package com.norvidor.zigsun.udpcommunication;

import android.content.Context;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.db.data.TimerInfo;

/**
 * 解析设备返回数据。返回数据为十六进制字符串，前96位为报文头（见NetHead）。
 */
public class ParseDataUnit {

	/** 星期简称，顺序与R.array.array_date相同：周一到周日 */
	private static final int[] WEEK_MINI = { R.string.monday_mini, R.string.tuesday_mini, R.string.wednesday_mini,
			R.string.thursday_mini, R.string.friday_mini, R.string.saturday_mini, R.string.sunday_mini };

	/**
	 * 返回状态：0成功，-1到-4为错误代码（见Other.returnError）
	 */
	public static int getStatus(String data) {
		// two bytes, little-endian and signed, so "ffff" gives -1
		return (short) Other.hexto10(data.substring(68, 72));
	}

	/**
	 * 遥控器返回的报文类型：1002进入学习，1003带有学到的码
	 */
	public static int getResultRM(String data) {
		// Chars 76 to 80 are bytes 38 and 39 of the header, converted by Other.hexto10.
		return Other.hexto10(data.substring(76, 80));
	}

	/**
	 * 开关登录/状态返回：[0]魔数 [1]开关状态 [2]定时 [3]状态原值 [4]名称 [5]名称原值 [6]锁
	 */
	public static String[] getLoginResult(String data) {
		// 368 hex chars is 184 bytes, where the lock byte ends; callers must handle null.
		if (data == null || data.length() < 368) {
			return null;
		}
		String[] re = new String[7];
		re[0] = data.substring(0, 16);
		re[3] = data.substring(96, 104);
		// re[3] is filled first because the numeric switch state is derived from it.
		re[1] = String.valueOf(Other.hexto10(re[3]));
		// 136 chars is 68 bytes: 8 chars of count and padding, then 8 slots of 16, which is
		// exactly what gettimerStr reads.
		re[2] = data.substring(104, 240);
		// 126 chars is 63 bytes of name, kept raw in re[5] and decoded into re[4].
		re[5] = data.substring(240, 366);
		re[4] = Other.decode(re[5]);
		re[6] = data.substring(366, 368);
		return re;
	}

	/**
	 * 遥控器登录返回：[0]魔数 [1]温度
	 */
	public static String[] getRemoteLoginResult(String data) {
		if (data == null || data.length() < 104) {
			return null;
		}
		String[] re = new String[2];
		re[0] = data.substring(0, 16);
		// Bytes 48 to 51 are reordered by Other.Hexbackrow and parsed as a long, and the int cast
		// keeps negative values: "ffffffff" parses to 4294967295 and becomes -1℃.
		re[1] = (int) Long.parseLong(Other.Hexbackrow(data.substring(96, 104)), 16) + "℃";
		return re;
	}

	/**
	 * 拆分定时字符串："0"+个数+"000000"之后8段，每段16位。[0]个数 [1]延时定时 [2..8]周期定时
	 */
	public static String[] gettimerStr(String timer) {
		String[] re = new String[9];
		// Only the first byte is the count; chars 2 to 8 are skipped.
		re[0] = String.valueOf(Integer.parseInt(timer.substring(0, 2), 16));
		for (int i = 1; i < 9; i++) {
			// Slot i covers chars 8+(i-1)*16 to 8+i*16, so slot 1 is 8 to 24 and slot 8 is 120 to
			// 136; the input needs at least 136 chars.
			re[i] = timer.substring(8 + (i - 1) * 16, 8 + i * 16);
		}
		return re;
	}

	/**
	 * 一段定时：启用、开已执行、关已执行、开时、开分、关时、关分、星期，各一字节
	 */
	public static TimerInfo getTimeDetail(String time) {
		// Each field is two hex chars in a fixed order; the input needs at least 16 chars.
		TimerInfo timerInfo = new TimerInfo();
		timerInfo.setEnable(time.substring(0, 2));
		timerInfo.setStart(time.substring(2, 4));
		timerInfo.setDone(time.substring(4, 6));
		timerInfo.setOn_hour(time.substring(6, 8));
		timerInfo.setOn_min(time.substring(8, 10));
		timerInfo.setOff_hour(time.substring(10, 12));
		timerInfo.setOff_min(time.substring(12, 14));
		timerInfo.setWeek(time.substring(14, 16));
		return timerInfo;
	}

	/**
	 * 星期文字：没有选中的天时为R.string.nerver；否则每个选中的天给出简称、R.array.array_date中的名称和
	 * Date.getDay()的数字（周日为0）
	 */
	public static String getweekLan(String week, Context context) {
		// bits from high to low: Sat Fri Thu Wed Tue Mon Sun, so bit n is Date.getDay() n
		int bits = Integer.parseInt(week, 16) & 0x7f;
		// Only the low seven bits count, so 0x80 alone also gives the never text.
		if (bits == 0) {
			return context.getString(R.string.nerver);
		}
		String[] dates = context.getResources().getStringArray(R.array.array_date);
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			// i walks Monday to Sunday to match WEEK_MINI and array_date, while (i+1)%7 maps it to
			// a day number with Sunday as 0. Example: week "41" sets bits 0 and 6, so Saturday
			// (i=5) is written before Sunday (i=6).
			int day = (i + 1) % 7;
			if ((bits & (1 << day)) != 0) {
				re.append(context.getString(WEEK_MINI[i])).append(" ").append(dates[i]).append(" ").append(day)
						.append(" ");
			}
		}
		// Each entry ends with a space, so a non-empty result has a trailing space.
		return re.toString();
	}
}
