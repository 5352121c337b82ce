/*
 * Wraps a native library that is loaded when the class is first used, and shares one instance
 * across the app. That instance holds a main and a backup server host and port, a polling interval
 * of at least 3000 ms and an auto-search flag. The first getBLNetworkUnit call decides these
 * settings and whether the native server-list request runs. Network configuration runs on a
 * separate thread, which holds a Wi-Fi multicast lock while the native routine works with the
 * gateway, SSID, password and the caller's callback. Stop passes straight through to the native
 * stop routine.
 */
package cn.com.broadlink.BLNetworkUnit;

import android.content.Context;
import android.net.wifi.WifiManager;

public class BLNetworkUnit {

	/**
	 * The shared instance: the first getBLNetworkUnit call, with any overload, creates it, and
	 * nothing in this class replaces it afterwards.
	 */
	private static BLNetworkUnit blnetworkunit = null;
	
	public interface BLNetworkUnit_Callback{
		public void Configration_Success();
		public void Configration_Timeout();
	};
	
    static {
        System.loadLibrary("BLNetworkUnit");
    }
    
    /**
     * Field initializers run before each constructor body, so the shorter constructors pass these
     * defaults into BLNetworkUnit_Init, which writes them back.
     */
    private String mainHost = "cloud.vendor.example";
    private int mainPort = 80;
    private String backupHost = "backup.vendor.example";
    private int backupPort = 8080;
    private int interval = 3000;
    private int autoSearch = 1;
    
	private BLNetworkUnit(){
		// The default instance counts as connected and uses auto search 1 with a 3000 ms interval.
		BLNetworkUnit_Init(1, mainHost, mainPort, backupHost, backupPort, 1, 3000);   //default;
	}
	
	private BLNetworkUnit(int isConnected){
		BLNetworkUnit_Init(isConnected, mainHost, mainPort, backupHost, backupPort, 1, 3000); 
	}
	
	private BLNetworkUnit(int isConnected, int isAutoSearch, int interval_ms){
		BLNetworkUnit_Init(isConnected, mainHost, mainPort, backupHost, backupPort, isAutoSearch, interval_ms); 
	}
	
	private BLNetworkUnit(int isConnected, String mainhost, int mainport, String backuphost, int backupport, int isAutoSearch, int interval_ms){
		BLNetworkUnit_Init(isConnected, mainhost, mainport, backuphost, backupport, isAutoSearch, interval_ms); 
	}
	
	/**
	 * Only the first call creates the instance. Later calls, with any overload, return it and
	 * ignore their arguments.
	 */
	public static BLNetworkUnit getBLNetworkUnit(){
		if(blnetworkunit == null){
			blnetworkunit = new BLNetworkUnit();
		}
		return blnetworkunit;
	}
	
	public static BLNetworkUnit getBLNetworkUnit(int isConnected){
		if(blnetworkunit == null){
			blnetworkunit = new BLNetworkUnit(isConnected);
		}
		return blnetworkunit;
	}
	
	public static BLNetworkUnit getBLNetworkUnit(int isConnected, int isAutoSearch, int interval_ms){
		if(blnetworkunit == null){
			blnetworkunit = new BLNetworkUnit(isConnected, isAutoSearch, interval_ms);
		}
		return blnetworkunit;
	}
	
	public static BLNetworkUnit getBLNetworkUnit(int isConnected, String mainhost, int mainport, String backuphost, int backupport, int isAutoSearch, int interval_ms){
		if(blnetworkunit == null){
			blnetworkunit = new BLNetworkUnit(isConnected, mainhost, mainport, backuphost, backupport, isAutoSearch, interval_ms);
		}
		return blnetworkunit;
	}
	
	private void BLNetworkUnit_Init(int isConnected, String mainhost, int mainport, String backuphost, int backupport, int isAutoSearch, int interval_ms){
		mainHost = mainhost;
		mainPort = mainport;
		backupHost = backuphost;
		backupPort = backupport;
		// Floors the interval at 3000 ms: a request of 1000 becomes 3000, while 5000 stays 5000.
		interval = interval_ms > 3000 ? interval_ms : 3000;
		autoSearch = isAutoSearch;
		// Only a positive flag asks the native library for the server list, using the hosts and
		// ports just passed rather than the field defaults.
		if(isConnected > 0){
			BLNetworkUnit_GetServerList(mainhost, mainport, backuphost, backupport);
		}
	}
	
	class BLNetworkUnit_Configration_Thread extends Thread{
		private BLNetworkUnit_Callback callback;
		private String gateway;
		private String ssid;
		private String pwd;
		private WifiManager.MulticastLock multicastLock;
		
		/**
		 * The lock is acquired on the caller's thread during construction, so it is already held
		 * when start runs and stays held until run finishes.
		 */
		public BLNetworkUnit_Configration_Thread(Context context, String gateway, String ssid, String pwd, BLNetworkUnit_Callback callback){
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			multicastLock = wifiManager.createMulticastLock("multicastLock");
			multicastLock.acquire();
			
			this.gateway = gateway;
			this.ssid = ssid;
			this.pwd = pwd;
			this.callback = callback;
		}
		
		@Override
		public void run() {
			super.run();
			// Blocks until the native configuration routine returns; only then is the multicast
			// lock released.
			BLNetworkUnit_WiFiConfigration(gateway, ssid, pwd, callback);
			multicastLock.release();
		}
	}
	   
	public void BLNetworkUnit_NetworkConfigration(Context context, String gateway, String ssid, String pwd,  BLNetworkUnit_Callback callback){
		BLNetworkUnit_Configration_Thread thread = new BLNetworkUnit_Configration_Thread(context, gateway, ssid, pwd,callback);
		// The new thread gets the highest Java priority before it starts, and the call returns at
		// once without waiting for configuration.
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	private void BLNetworkUnit_NetworkConfigration_Success(BLNetworkUnit_Callback callback){
		callback.Configration_Success();
	}
	
	private void BLNetworkUnit_NetworkConfigration_Timeout(BLNetworkUnit_Callback callback){
		callback.Configration_Timeout();
	}
	
	public int BLNetworkUnit_NetworkConfigration_Stop(){
		// Returns the native stop routine's int result unchanged.
		return BLNetworkUnit_WiFiConfigration_Stop();
	}
	
	/**
	 * Implemented in the native library loaded by the static block; it receives the callback
	 * object itself.
	 */
	private native int BLNetworkUnit_WiFiConfigration(String gateway, String ssid, String pwd,  BLNetworkUnit_Callback callback);
	
	private native int BLNetworkUnit_WiFiConfigration_Stop();

	private native void BLNetworkUnit_GetServerList(String mainhost, int mainport, String backuphost, int backupport);
	
	private native void BLNetworkUnit_RecvThread_Start();
	
}
