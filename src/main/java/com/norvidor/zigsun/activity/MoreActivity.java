/*
 * Runs a settings screen whose rows open other screens or move data in or out. Export needs Wi-Fi:
 * a worker thread starts the HTTP service of PutOutDataUnit and builds the zip while a
 * non-cancelable dialog shows the Wi-Fi name, and its button stops the HTTP service and starts
 * ScanLocalDeviceService again. Import also needs Wi-Fi and hands off to
 * PutInDataUnit.searchDevice. The vibrate setting lives in SharedPreferencesUnit, and the button
 * background is redrawn from it whenever the screen resumes.
 */
package com.norvidor.zigsun.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.SharedPreferencesUnit;
import com.norvidor.zigsun.communication.PutInDataUnit;
import com.norvidor.zigsun.communication.PutOutDataUnit;
import com.norvidor.zigsun.service.ScanLocalDeviceService;
import com.norvidor.zigsun.view.OnSingleClickListener;

public class MoreActivity extends TitleActivity {

    private RelativeLayout mPutOutDataLayout;
    private LinearLayout mConfigtDataLayout;
    private LinearLayout mPutInDataLayout;
    private LinearLayout mFAQLayout;
    private LinearLayout mShareQRLayout;
    private LinearLayout mAboutLayout;

    private Button mVibrateButton;

    private PutOutDataUnit mPutOutDataUnit;
    private PutInDataUnit mPutInDataUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_layout);
        setTitle(R.string.more);
        // Both helpers are built before the listeners that use them are set.
        mPutOutDataUnit = new PutOutDataUnit(this);
        mPutInDataUnit = new PutInDataUnit(this);
        findView();
        setListener();
    }

    private void findView() {
        mPutOutDataLayout = (RelativeLayout) findViewById(R.id.more_data_out);
        mConfigtDataLayout = (LinearLayout) findViewById(R.id.more_add_device);
        mPutInDataLayout = (LinearLayout) findViewById(R.id.more_data_in);
        mFAQLayout = (LinearLayout) findViewById(R.id.more_faq);
        mShareQRLayout = (LinearLayout) findViewById(R.id.more_share_qr);
        mAboutLayout = (LinearLayout) findViewById(R.id.more_about);

        mVibrateButton = (Button) findViewById(R.id.shake_btn);
    }

    private void setListener() {

        mConfigtDataLayout.setOnClickListener((new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(WifiConfigureActivity.class);
            }
        }));

        mPutOutDataLayout.setOnClickListener((new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                putDataOut();
            }
        }));

        mPutInDataLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Without a Wi-Fi connection only a toast is shown and no search starts.
                if (CommonUnit.isWifiConnect(MoreActivity.this)) {
                    mPutInDataUnit.searchDevice();
                } else {
                    Toast.makeText(MoreActivity.this, R.string.err_network_ont_wifi, Toast.LENGTH_SHORT).show();
                }
            }

        });


        mFAQLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                toActivity(FAQActivity.class);
            }
        });

        mShareQRLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                toActivity(ShareQRActivity.class);
            }
        });

        mAboutLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                toActivity(AboutActivity.class);
            }
        });
    }

    /**
     * Flips the stored vibrate flag and shows the matching background: on becomes off with
     * time_off, off becomes on with time_on.
     */
    public void setVibrate(View view) {
        if (SharedPreferencesUnit.getVibrat()) {
            mVibrateButton.setBackgroundResource(R.drawable.time_off);
            SharedPreferencesUnit.putVibrat(false);
        } else {
            mVibrateButton.setBackgroundResource(R.drawable.time_on);
            SharedPreferencesUnit.putVibrat(true);
        }
    }

    private void putDataOut() {
        if (CommonUnit.isWifiConnect(this)) {
            // The HTTP service and zip building run on a worker thread, so the dialog appears
            // without waiting for them.
            new ZipPackThread().start();
            // The dialog cannot be dismissed by back or outside taps, so its button, which stops
            // the HTTP service, is the only way out.
            new AlertDialog.Builder(this).setTitle(getString(R.string.wifi) + getWifiSSID()).setMessage(R.string.put_out_dataing).setCancelable(false)
                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPutOutDataUnit.stopHttpService();
                            startService(new Intent(MoreActivity.this, ScanLocalDeviceService.class));
                        }
                    }).show();
        } else {
            Toast.makeText(this, R.string.err_network_ont_wifi, Toast.LENGTH_SHORT).show();
        }
    }

    private void toActivity(Class<?> clazz) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        startActivity(intent);
        // Every screen opened from this menu uses the same roll transition.
        overridePendingTransition(R.anim.roll_up, R.anim.roll);
    }


    private class ZipPackThread extends Thread {

        @Override
        public void run() {
            // The HTTP service is started before the zip file is created.
            mPutOutDataUnit.startHttpService();
            mPutOutDataUnit.creatZipFile();
            super.run();
        }
    }

    private String getWifiSSID() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The leading space separates the name from the Wi-Fi label in the dialog title.
        return " " + info.getSSID().toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every resume so the button matches the stored flag, including the first
        // display after onCreate.
        if (SharedPreferencesUnit.getVibrat()) {
            mVibrateButton.setBackgroundResource(R.drawable.time_on);
        } else {
            mVibrateButton.setBackgroundResource(R.drawable.time_off);
        }
    }
}
