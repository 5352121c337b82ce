/*
 * Collects the protocol constants as hex strings: the header defaults used by NetHead, power and
 * lock values, and message type codes. The lengths of the default strings set the width of each
 * header field.
 */
package com.norvidor.zigsun.udpcommunication;

public class OrderUnit {

	/**
	 * 设备类型：遥控器
	 */
	public static final String DEVICE_TYPE_REMOTE = "00000000";
	/**
	 * 默认客户端
	 */
	public static final String DEFAULT_CLIENT = "00000000000000000000000000000000";
	/**
	 * 默认本地IP
	 */
	public static final String DEFAULT_IP = "00000000";
	/**
	 * 默认本地端口
	 */
	public static final int DEFAULT_LOCAL_PORT = 80;

	/**
	 * Defaults for the two-byte header fields are four hex characters; the magic default is
	 * sixteen characters.
	 */
	public static final String DEFAULT_STATUS = "0000";

	public static final String DEFAULT_MAGIC = "0000000000000000";

	public static final String DEFAULT_PORT = "0000";

	public static final String DEFAULT_CHECKSUM = "0000";

	public static final String DEFAULT_DEVICE_TYPE = "0000";

	public static final String DEFAULT_MSG_TYPE = "0000";

	public static final String DEFAULT_SUB_DEVICE = "0000";

	public static final String DEFAULT_PORT_UN_USERRD = "0000";

	/**
	 * Twelve hex characters, the width of a six-byte MAC.
	 */
	public static final String DEFAULT_MAC = "000000000000";

	/**
	 * 开机
	 */
	public static final String ORDER_SWITCH_ON = "01000000";
	/**
	 * 关机
	 */
	public static final String ORDER_SWITCH_OFF = "00000000";

	/**
	 * 设备上锁
	 */
	public static final String DEVICE_LOCK_ON = "01";
	/**
	 * 设备未上锁
	 */
	public static final String DEVICE_LOCK_OFF = "00";

	/**
	 * http服务器类型
	 */
	public static final String GET_HTTP_SERVER = "1200";
	/**
	 * http服务器返回
	 */
	public static final String GET_HTTP_SERVER_RES = "1300";
	/**
	 * 云服务器类型
	 */
	public static final String ORDER_GET_SERVERS = "0200";
	/**
	 * 获取设备列表
	 */
	public static final String ORDER_GET_DEVICES = "0600";
	/**
	 * 检测设备在线状态
	 */
	public static final String ORDER_CHECK_ONLINE = "0a00";

	/**
	 * 改变设备名称
	 */
	public static final String ORDER_CHANGE_NAME = "0800";

	/**
	 * 加锁机密码登录
	 */
	public static final String ORDER_LOGIN_DEVICE = "6400";

	/**
	 * 获取设备状态
	 */
	public static final String ORDER_GET_STATUS = "6500";

	/**
	 * 设备开关设置
	 */
	public static final String ORDER_SWITCH = "6600";

	/**
	 * RM_USER has the same value as ORDER_GET_STATUS and RM_USER_STUDY the same as ORDER_SWITCH,
	 * so code matching on value treats each pair alike.
	 */
	public static final String RM_USER = "6500";

	public static final String RM_USER_CODE = "6700";

	public static final String RM_USER_STUDY = "6600";

	/**
	 * 设置定时任务
	 */
	public static final String ORDER_SET_TIMER = "6800";

}
