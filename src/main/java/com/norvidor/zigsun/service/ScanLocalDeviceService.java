/*
 * Scans the local network every three seconds while Wi-Fi is connected, keeping both the database
 * and the application's in-memory device list current. The scan thread and its run flag are
 * static, so the static stopService can halt scanning without a service instance. Devices already
 * stored by MAC are updated in place. A new device is stored only when it is unlocked.
 */
package com.norvidor.zigsun.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.DeviceUnit;
import com.norvidor.zigsun.db.dao.DatabaseHelper;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.SocketAccesser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;

/**
 * 定时扫描局域网设备Service，更新已有设备并保存未上锁的新设备
 * 
 * 
 * 
 */
public class ScanLocalDeviceService extends Service {

    /**
     * Loop flag read by the scan thread before each pass; onCreate sets it, and onDestroy and
     * stopService clear it.
     */
    private static boolean iscan = true;

    private static RefreshLocalDeviceList mSanThread;

    @Override
    public void onCreate() {
        Log.i("onCreate", "onCreate");
        iscan = true;
        mSanThread = new RefreshLocalDeviceList();
        mSanThread.start();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag before the interrupt means the thread, woken from its sleep, sees
        // false and leaves the loop instead of scanning again.
        iscan = false;
        if (mSanThread != null) {
            mSanThread.interrupt();
            mSanThread = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Repeats what onDestroy does, so scanning ends even if onDestroy is delayed.
     */
    public static void stopService(Context context) {
        iscan = false;
        Intent scanLocaDevice = new Intent(context, ScanLocalDeviceService.class);
        context.stopService(scanLocaDevice);
        if (mSanThread != null) {
            mSanThread.interrupt();
            mSanThread = null;
        }
    }

    class RefreshLocalDeviceList extends Thread {
        @Override
        public void run() {
            while (iscan) {
                if (CommonUnit.isWifiConnect(ScanLocalDeviceService.this)) {
                    List<ManageDevice> localDevice = SocketAccesser
                            .getLocalDevice(ScanLocalDeviceService.this);
                    checkNewDevice(localDevice);
                }
                // Any exception from sleep, including the interrupt sent on stop, is swallowed;
                // the while condition then decides whether to go on.
                try {
                    sleep(3 * 1000);
                } catch (Exception e) {
                }
            }

        }
    }

    private void checkNewDevice(List<ManageDevice> list) {
        try {
            // A helper is taken each pass and released in finally, so every getHelper call is
            // matched by releaseHelper even when a database call throws.
            ManageDeviceDao deviceDao = new ManageDeviceDao(OpenHelperManager.getHelper(this, DatabaseHelper.class));
            for (ManageDevice device : list) {
                // The MAC is the database id, so a device seen again updates its row and its list
                // entry instead of being added twice.
                if (deviceDao.idExists(device.getDeviceMac())) {

                    DeviceUnit.updateDBDevice(deviceDao, device);
                    DeviceUnit.updateMangeList(ZigsunApplication.allDeviceList, device);
                } else if (device.getDeviceLock().equals(OrderUnit.DEVICE_LOCK_OFF)) {

                    // Only unlocked new devices are saved and appended; a locked new device is
                    // neither stored nor listed.
                    deviceDao.createOrUpdate(device);
                    ZigsunApplication.allDeviceList.add(device);
                }
            }
        } catch (SQLException e) {
            // A database error skips the rest of the list for this pass; the next pass starts
            // over.
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
