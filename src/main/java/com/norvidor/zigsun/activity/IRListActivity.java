/*
 * Shows the devices of type 10000 from the shared ZigsunApplication.allDeviceList, keeps that view
 * current, and opens a device's control screens after a remote login. A background thread posts an
 * empty message every 3 seconds to MHRefreshLocalList. That handler rebuilds mRemoteDeviceList in
 * place, marks each device local or not by how recently it was seen, redraws the adapter and shows
 * or hides the network hint. Tapping an item clears its "new" flag and logs in through
 * LoginAccesser; a long press asks before deleting the device everywhere. onDestroy interrupts the
 * refresh thread to end it.
 */
package com.norvidor.zigsun.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.adapter.IRDeviceAdapter;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.DeviceUnit;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.SharedPreferencesUnit;
import com.norvidor.zigsun.communication.LoginAccesser;
import com.norvidor.zigsun.db.dao.IRDeviceDao;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.fragment.RemoteMenuActivity;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class IRListActivity extends TitleActivity {

    private ListView mRemoteListView;
    private IRDeviceAdapter mRemoteAdapter;
    private TextView mNetWorkText;
    /**
     * Milliseconds since a device was last seen after which refreshAllDeviceList marks it not
     * local.
     */
    private final int DEVICE_TIME_OUT = 12000;
    /**
     * Field initializers run when the activity object is built, so the handler uses the looper of
     * that thread; handleMessage touches views and the adapter's list, so this must be the UI
     * thread.
     */
    private Looper looper = Looper.myLooper();
    private MHRefreshLocalList handler = new MHRefreshLocalList(looper);

    /**
     * The same instance is handed to the adapter, so it is only ever cleared and refilled in
     * place, never reassigned.
     */
    private List<ManageDevice> mRemoteDeviceList = new ArrayList<ManageDevice>();
    private LoginAccesser mLoginAccesser = new LoginAccesser(this);
    private Thread mRefreshThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ir_list_layout);
        setTitle(R.string.type_remote);
        findView();
        initAdapter();
        setLintener();
        // Runs until onDestroy interrupts it.
        mRefreshThread = new RefreshLocalDeviceList();
        mRefreshThread.start();
    }

    private void findView() {
        mNetWorkText = (TextView) findViewById(R.id.net_check);
        mRemoteListView = (ListView) findViewById(R.id.ir_list);
    }

    private void initAdapter() {
        mRemoteAdapter = new IRDeviceAdapter(this, mRemoteDeviceList);
        mRemoteListView.setAdapter(mRemoteAdapter);
    }

    private void setLintener() {
        mRemoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {

                // The item comes from the adapter, which is backed by mRemoteDeviceList.
                final ManageDevice manageDevice = (ManageDevice) adapterView.getAdapter().getItem(position);
                // The cleared flag is saved before the login starts and the list is redrawn so the
                // "new" marker disappears at once.
                if (manageDevice.isNews()) {
                    try {
                        manageDevice.setNews(false);
                        ManageDeviceDao dao = new ManageDeviceDao(getHelper());
                        dao.createOrUpdate(manageDevice);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    mRemoteAdapter.notifyDataSetChanged();
                }
                // Login is attempted for every tap, whether or not the device was new.
                remoteLogin(manageDevice);
            }

        });

        mRemoteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                final ManageDevice device = (ManageDevice) adapterView.getAdapter().getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(IRListActivity.this);
                builder.setMessage(R.string.wangt_del_device);
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The device is also dropped from the shared list, or the next 3-second
                        // refresh would rebuild it into mRemoteDeviceList; initAdapter then
                        // attaches a fresh adapter to the same list.
                        deleteDBDevice(device);
                        ZigsunApplication.allDeviceList.remove(device);
                        mRemoteDeviceList.remove(device);
                        initAdapter();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
                // consume the long press so the item click (login) is not fired as well
                return true;
            }
        });
    }
    /**
     * Removes the device row keyed by its MAC, the IR device rows stored under that MAC, its icon
     * file, its IR data file named by the MAC, and the saved position; if either delete throws
     * SQLException, the later steps are skipped and the error is only printed.
     */
    private void deleteDBDevice(ManageDevice device) {
        try {
            ManageDeviceDao dao = new ManageDeviceDao(getHelper());
            dao.deleteById(device.getDeviceMac());
            IRDeviceDao irDeviceDao = new IRDeviceDao(getHelper());
            irDeviceDao.deleteDeviceByIRMac(device.getDeviceMac());

            File icon = new File(Settings.DEVICE_ICON_PATH + File.separator + device.getDeviceIcon());
            icon.delete();
            File file = new File(Settings.IR_DATA_PATH + File.separator + device.getDeviceMac());
            FileUtils.deleteFile(file);
            SharedPreferencesUnit.clearPosition();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void remoteLogin(final ManageDevice manageDevice) {
        mLoginAccesser.remoteLogin(manageDevice, true, new LoginAccesser.LoginReturn() {

            @Override
            public void LoginTimeOut() {
                // A timeout only shows a short network-error toast; the device record is left as
                // it was.
                Toast.makeText(IRListActivity.this, R.string.err_network, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void LoginSuccess(String result) {
                intentToRemoteActivity(manageDevice, result);
            }

            @Override
            public void LoginFail(String result) {
                // The dialog text is chosen from the status code parsed out of the login result.
                new AlertDialog.Builder(IRListActivity.this).setMessage(Other.returnError(IRListActivity.this, ParseDataUnit.getStatus(result)))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                // Only for status -3 is the stored server address cleared, the device marked
                // offline and not new, and the change saved.
                if (ParseDataUnit.getStatus(result) == -3) {
                    try {
                        manageDevice.setServerIp(null);
                        manageDevice.setServerPort(0);
                        manageDevice.setOnline(false);
                        manageDevice.setNews(false);

                        ManageDeviceDao dao = new ManageDeviceDao(getHelper());
                        dao.createOrUpdate(manageDevice);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void intentToRemoteActivity(ManageDevice locDvice, String result) {
        // The send counter starts from zero for each successful login.
        ZigsunApplication.mIrSendCount = 0;
        String[] re = ParseDataUnit.getRemoteLoginResult(result);
        // When the login result cannot be parsed to an array, nothing is saved and no screen
        // opens.
        if (re != null) {
            // The first two parsed fields are stored on the device as magic and tem.
            locDvice.setMagic(re[0]);
            locDvice.setTem(re[1]);
            // The device is published on the application before the next screen starts, so that
            // screen can read it from there.
            mApplication.setControlDevice(locDvice);
            try {
                ManageDeviceDao manageDeviceDao = new ManageDeviceDao(getHelper());
                DeviceUnit.updateDBDevice(manageDeviceDao, locDvice);
                DeviceUnit.updateMangeList(ZigsunApplication.allDeviceList, locDvice);
                // Normally already cleared by the tap handler; kept so the saved row never stays
                // marked new after a login.
                if (locDvice.isNews()) {
                    locDvice.setNews(false);
                    manageDeviceDao.createOrUpdate(locDvice);
                }
                List<IRDevice> list = new ArrayList<IRDevice>();
                IRDeviceDao dao = new IRDeviceDao(getHelper());
                list.addAll(dao.getDeviceByIRMac(locDvice.getDeviceMac()));

                Intent intent = new Intent();
                // A device with no IR entries saved under its MAC goes to the add screen first;
                // otherwise straight to the remote menu.
                if (list.isEmpty()) {
                    intent.setClass(this, AddIRDeviceActicity.class);
                } else {
                    intent.setClass(this, RemoteMenuActivity.class);
                }
                startActivity(intent);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    class RefreshLocalDeviceList extends Thread {

        @Override
        public void run() {
            // Loops until onDestroy interrupts the sleep; every pass posts a UI refresh.
            while (true) {
                Message message = Message.obtain();
                // The message is empty on purpose; any message reaching the handler rebuilds and
                // redraws the list and the network hint on the UI thread.
                handler.sendMessage(message);
                try {
                    // Refreshes every 3 s. An interrupt ends the loop.
                    Thread.sleep(3 * 1000);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    class MHRefreshLocalList extends Handler {
        public MHRefreshLocalList(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The list must be rebuilt before notifyDataSetChanged so the adapter draws the new
            // contents.
            refreshAllDeviceList();
            mRemoteAdapter.notifyDataSetChanged();
            // The hint is shown only while checkNetwork reports no usable network.
            if (CommonUnit.checkNetwork(IRListActivity.this)) {
                mNetWorkText.setVisibility(View.GONE);
            } else {
                mNetWorkText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recomputes the local flag for every device in the shared list, not just the shown ones: seen
     * 10,000 ms ago is local, 15,000 ms ago is not, since 15,000 > 12,000. Only type 10000 devices
     * are kept, and they are copied into the adapter's list with clear and addAll so the same
     * instance stays attached.
     */
    private void refreshAllDeviceList() {
        List<ManageDevice> remoteDeviceList = new ArrayList<ManageDevice>();
        for (ManageDevice device : ZigsunApplication.allDeviceList) {
            if ((System.currentTimeMillis() - device.getGetTime()) > DEVICE_TIME_OUT) {
                device.setLocal(false);
            } else {
                device.setLocal(true);
            }

            if (device.getDeviceType() == 10000) {
                remoteDeviceList.add(device);
            }
        }
        mRemoteDeviceList.clear();
        mRemoteDeviceList.addAll(remoteDeviceList);
    }

    /**
     * Replaces the whole shared list with every saved device row; on SQLException the list may be
     * left empty.
     */
    private void getDeviceList() {
        try {
            ManageDeviceDao localDeviceDataDao = new ManageDeviceDao(getHelper());
            ZigsunApplication.allDeviceList.clear();
            ZigsunApplication.allDeviceList.addAll(localDeviceDataDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database is read only when the shared list is empty, so resuming does not replace
        // in-memory device objects with fresh rows.
        if (ZigsunApplication.allDeviceList.isEmpty()) {
            getDeviceList();
            refreshAllDeviceList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interrupt breaks the thread out of its sleep, which makes run return.
        mRefreshThread.interrupt();
    }

}
