package com.norvidor.zigsun.common;

/**
 * Global screen size and storage paths. They are empty or 0 until startup code assigns them, and
 * the paths are used before a separator is appended.
 */
public class Settings {

    public static int P_WIDTH;
    public static int P_HEIGHT;
    public static int STATUS_HEIGHT;

    public static String FILE_PATH = "";
    public static String TEMP_PATH = "";
    public static String CACHE_PATH = "";
    public static String SHARED_PATH = "";
    public static String DEVICE_ICON_PATH = "";
    public static String IR_DATA_PATH = "";

    /** Where the LAN scan and the share search broadcast; runs and tests on this machine use 127.0.0.1. */
    public static String BROADCAST_ADDRESS = "255.255.255.255";
}
