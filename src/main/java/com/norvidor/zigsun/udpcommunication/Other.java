/*
 * Static helpers for the hex-string protocol: error messages, byte-order reversal, int-to-hex
 * formatting, GB2312 encoding and decoding, padding to fixed byte lengths, and splicing values
 * into a packet string. Multi-byte numbers go low byte first: Hexbackrow reverses byte pairs, and
 * hexto10 and tenTo16_2 pass through it. deviceNameTo chains encode and sendToSize to build the
 * fixed-size name field.
 */
package com.norvidor.zigsun.udpcommunication;

import android.content.Context;

import com.norvidor.zigsun.R;

import java.io.UnsupportedEncodingException;

public class Other {

	/**
	 * 错误处理，根据不同的错误代码进行返回
	 * 
	 * @param context
	 *            传入上下文
	 * @param error_in
	 *            错误代码
	 * @return 返回错误信息文字
	 */
	public static String returnError(Context context, int error_in) {
		String re = "";
		// Codes -1 to -4 have their own messages; every other code gets the default one.
		switch (error_in) {
		case -1:
			re = context.getString(R.string.err_auth_fail);
			break;
		case -2:
			re = context.getString(R.string.err_not_auth);
			break;
		case -3:
			re = context.getString(R.string.err_not_access);
			break;
		case -4:
			re = context.getString(R.string.err_not_support);
			break;
		default:
			re = context.getString(R.string.err_default);
			break;
		}
		return re;
	}

	/**
	 * 是否为空
	 * 
	 * @param string
	 *            返回是否为字符串为空
	 * @return
	 */
	public static boolean isNull(String string) {
		boolean re = false;
		// String.valueOf turns null into the text "null", so equals cannot throw and the second
		// test catches null.
		String str = String.valueOf(string);
		if (str.equals("") || string == null) {
			re = true;
		}
		return re;
	}

	/**
	 * 将字符串转成int
	 * 
	 * @param hex
	 *            传入十六进制字符串
	 * @return 换成int型的数
	 */
	public static int hexto10(String hex) {
		// Reads low byte first: "e803" becomes "03e8", which is 1000; a reversed value above
		// 7fffffff throws NumberFormatException.
		return Integer.parseInt(Other.Hexbackrow(hex), 16);
	}

	/**
	 * 将int型转成两位十六进制字符串，不足两位前面补0，超过两位取最后两位
	 * 
	 * @param value
	 * @return
	 */
	public static String to16(int value) {
		String s = Integer.toHexString(value);// 将一个十进制整数转为十六进制，
		int lenth = s.length();
		// The result is always two characters: 5 gives "05", 0x1ab gives "ab" and -1 gives "ff".
		if (lenth == 1) {
			s = "0" + s;
		}
		if (lenth > 2) {
			s = s.substring(lenth - 2, lenth);
		}
		return s;
	}

	/**
	 * 将字符串倒转输出，且补成偶数位
	 * 
	 * @param hex
	 * @return
	 */
	public static String Hexbackrow(String hex) {
		String reversed = "";
		String firstDigit = "";
		int len = hex.length();
		int pairs = len / 2;
		// An odd leading digit becomes its own zero-padded byte at the end: "123" gives "2301",
		// while "1234" gives "3412".
		if (len % 2 != 0) {
			firstDigit = "0" + hex.substring(0, 1);
		}
		for (int i = 0; i < pairs; i++) {
			reversed += hex.substring(len - 2, len); // 将字符串反过来做
			len -= 2;
		}
		return reversed + firstDigit;
	}

	/**
	 * 将汉字转为16进制
	 * 
	 * @param str
	 *            汉字
	 * @return 返回汉字的16进制编码
	 */
	public static String encode(String str) {
		String ret = "";
		byte[] b = null;
		try {
			b = str.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF keeps bytes above 127 from printing as a sign-extended int; single
			// digits are padded to two.
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = "0" + hex;
			}
			ret += hex;
		}
		return ret;

	}

	/**
	 * 将16进制字符串按GB2312解码为汉字，遇到“00”结束
	 * 
	 * @param bytes
	 *            传入16进制字符串
	 * @return 返回解码之后的字符串
	 */
	public static String decode(String bytes) {
		String data = "";
		try {
			int size = 0;
			// 检测出字符串中“00”停止的位置
			for (int j = 0; j < bytes.length(); j += 2) {
				if (!bytes.substring(j, j + 2).equals("00")) {
					size++;
				} else {
					break;
				}
			}
			String s = bytes;
			byte[] b = new byte[size];
			int i = 0, j = 0;
			// An odd-length input makes substring throw; the exception is caught and "" is
			// returned.
			while (i < s.length()) {
				// 利用字符串中两个字符一组的方式转成二进制字节
				String tem = s.substring(i, i + 2);
				if (tem.equals("00")) {
					break;
				}
				Integer it = Integer.parseInt(tem, 16);
				b[j++] = it.byteValue(); // Integer转换成byte类型
				i += 2;
			}
			data = new String(b, "GB2312");// 将二进制字节数组按GB2312编码成字符串
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 补位方法：将字符串补为指定固定字节长度，例如当传入字符串为“aa”、固定字节长度为2，转换之后为“aa00”
	 * 
	 * @param str
	 * @param size
	 * @return
	 */
	public static String sendToSize(String str, int size) {

		String temp = str;
		// Odd input gets a leading zero to form whole bytes, e.g. "abc" becomes "0abc".
		if (temp.length() % 2 != 0) {
			temp = "0" + temp;
		}
		int leng = temp.length();
		// Pads on the right to size * 2 characters; input that is already longer is returned
		// uncut.
		int cha_leng = (size * 2) - leng;
		for (int j = 0; j < cha_leng; j++) {
			temp += "0";
		}
		return temp;
	}

	/**
	 * 转为十六进制，位数为奇数时前面补0
	 * 
	 * @param i
	 * @return
	 */
	public static String tenTo16(int i) {

		String re = Integer.toHexString(i);
		// Pads only to an even digit count, unlike to16, so 10 gives "0a" and 4660 gives "1234".
		if (re.length() % 2 != 0) {
			re = "0" + re;
		}
		return re;
	}

	/**
	 * 转为十六进制，位数为奇数时前面补0,把字符串倒转输出
	 * 
	 * @param i
	 * @return
	 */
	public static String tenTo16_2(int i) {
		String re = Integer.toHexString(i);
		if (re.length() % 2 != 0) {
			re = "0" + re;
		}
		// Example: 300 gives "12c", padded to "012c", reversed to "2c01".
		return Other.Hexbackrow(re);
	}

	/**
	 * 插入数据==>在十六进制字符串中插入数据，替换从start开始到end结束的部分
	 * 
	 * @param insert
	 * @param start
	 * @param end
	 * @param data
	 * @return
	 */
	public static String insertData(String insert, int start, int end,
			String data) {
		// Replaces characters start to end - 1, e.g. ("ff", 2, 4, "001122") gives "00ff22"; the
		// lengths need not match.
		String newData = data.substring(0, start);
		newData += insert; // 字符串拼接
		newData += data.substring(end, data.length()); // 字符串拼接
		return newData;
	}

	/**
	 * 设置设备名称
	 * @param deviceName
	 * @return
	 */
	public static String deviceNameTo(String deviceName){
		String name = deviceName;
		name = encode(name);
		// The name field is 63 bytes, so the hex is zero-padded to 126 characters; longer names
		// are not cut.
		name = sendToSize(name, 63);
		return name;
	}
}
