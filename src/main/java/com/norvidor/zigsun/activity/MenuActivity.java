/*
 * Hosts three tabs (switch list, IR list and more) inside a ViewFlipper, each tab a child activity
 * started through the LocalActivityManager. On creation it starts the two background services and
 * reopens the tab index last saved in SharedPreferencesUnit. Tapping a tab's layout switches to it
 * unless it is already selected or mIsConfiging is true. switchActivity updates the highlight,
 * swaps the child's window into the flipper, hides the soft keyboard and saves the index. The back
 * key must be pressed twice within one second to leave the app.
 */
package com.norvidor.zigsun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.SharedPreferencesUnit;
import com.norvidor.zigsun.common.UIImageUnit;
import com.norvidor.zigsun.service.CheckDeviceOffLineService;
import com.norvidor.zigsun.service.ScanLocalDeviceService;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class MenuActivity extends BaseActivity {
    private ViewFlipper mBody;
    private LinearLayout mCommonBG;
    private LinearLayout mMenuBG;
    private LinearLayout mSwitchLayout;
    private LinearLayout mRemoteLayout;
    private LinearLayout mMoreLayout;

    private ImageView mSwitch;
    private ImageView mIrListButton;
    private ImageView mMore;

    /**
     * Tab indexes are 0, 1 and 3; the starting -1 matches none, so the first switch always
     * repaints the highlight.
     */
    private int mSelectedMenu = -1;
    /**
     * While true, tab taps are ignored.
     */
    private boolean mIsConfiging = false;
    /**
     * Static, so the double-back state is shared by every instance; onResume resets both flags.
     */
    private static Boolean isExit = false;
    private static Boolean hasTask = false;
    private UIImageUnit mUiImageUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_layout);
        mUiImageUnit = new UIImageUnit(this);
        findViews();
        initViews();
        startService(new Intent(this, ScanLocalDeviceService.class));
        startService(new Intent(this, CheckDeviceOffLineService.class));
        // A saved value other than 0, 1 or 3 matches no case in toMenuActivity, leaving the body
        // empty.
        int menuPosition = SharedPreferencesUnit.getMenuPosition();
        toMenuActivity(menuPosition);
    }

    private void findViews() {
        mBody = (ViewFlipper) findViewById(R.id.body);
        mSwitch = (ImageView) findViewById(R.id.menu_home_page);
        mMore = (ImageView) findViewById(R.id.menu_service);
        mIrListButton = (ImageView) findViewById(R.id.menu_ir);
        mCommonBG = (LinearLayout) findViewById(R.id.commmon_bg);
        mMenuBG = (LinearLayout) findViewById(R.id.menu_bg);
        mSwitchLayout = (LinearLayout) findViewById(R.id.menu_switch_layout);
        mRemoteLayout = (LinearLayout) findViewById(R.id.menu_ir_layout);
        mMoreLayout = (LinearLayout) findViewById(R.id.menu_more_layout);
    }

    private void initViews() {
        mUiImageUnit.initUIBg(mCommonBG, R.drawable.common_bg);
        mUiImageUnit.initUIBg(mMenuBG, R.drawable.menu_bg);
        mSwitchLayout.setOnClickListener(new OnSingleClickListener() {
            public void doOnClick(View v) {
                if (mSelectedMenu != 0 && !mIsConfiging) {
                    toMenuActivity(0);
                }
            }
        });

        mRemoteLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mSelectedMenu != 1 && !mIsConfiging) {
                    toMenuActivity(1);
                }
            }
        });

        mMoreLayout.setOnClickListener(new OnSingleClickListener() {
            public void doOnClick(View v) {
                if (mSelectedMenu != 3 && !mIsConfiging) {
                    toMenuActivity(3);
                }
            }
        });
    }

    private void toMenuActivity(int selectMenu) {
        Intent intent = new Intent();
        // There is no case 2; any unlisted index does nothing.
        switch (selectMenu) {
            case 0:
                intent.setClass(this, SwitchListActivity.class);
                switchActivity(intent, selectMenu);
                break;
            case 1:
                intent.setClass(this, IRListActivity.class);
                switchActivity(intent, selectMenu);
                break;
            case 3:
                intent.setClass(this, MoreActivity.class);
                switchActivity(intent, selectMenu);
                break;
        }
    }

    /**
     * Each of the three tab icons gets its selected or plain image, and only the selected tab's
     * layout keeps the selection background; the others are cleared to null.
     */
    private void setSelectedMenu(int selectMenu) {

        if (selectMenu == 0) {
            mUiImageUnit.initUIBg(mSwitch, R.drawable.menu_switch2);
            mUiImageUnit.initUIBg(mSwitchLayout , R.drawable.menu_sel_bg);
        } else {
            mUiImageUnit.initUIBg(mSwitch, R.drawable.menu_switch1);
            mSwitchLayout.setBackgroundDrawable(null);
        }

        if (1 == selectMenu) {
            mUiImageUnit.initUIBg(mIrListButton, R.drawable.menu_remote2);
            mUiImageUnit.initUIBg(mRemoteLayout , R.drawable.menu_sel_bg);
        } else {
            mRemoteLayout.setBackgroundDrawable(null);
            mUiImageUnit.initUIBg(mIrListButton, R.drawable.menu_remote1);
        }

        if (3 == selectMenu) {
            mUiImageUnit.initUIBg(mMoreLayout , R.drawable.menu_sel_bg);
            mUiImageUnit.initUIBg(mMore, R.drawable.menu_more2);
        } else {
            mMoreLayout.setBackgroundDrawable(null);
            mUiImageUnit.initUIBg(mMore, R.drawable.menu_more1);
        }
    }

    public void switchActivity(Intent intent, int selectMenu) {

        // The highlight is repainted only when the index changes, but the child activity is
        // started and shown every time.
        if (mSelectedMenu != selectMenu) {
            mSelectedMenu = selectMenu;
            setSelectedMenu(selectMenu);
        }

        // The tab index in text form is the child's id in the LocalActivityManager.
        Window window = getLocalActivityManager().startActivity(String.valueOf(mSelectedMenu), intent);
        View view = window.getDecorView();

        // Removing first keeps exactly one child in the flipper, so showNext displays the new one.
        mBody.removeAllViews();
        mBody.addView(view);

        mBody.showNext();

        // Hides any keyboard left open by the previous tab.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        // Saved so the next onCreate reopens this tab.
        SharedPreferencesUnit.putMenuPosition(mSelectedMenu);
    }

    /**
     * Starts another screen under the current tab index; the highlight stays as it is because the
     * index does not change.
     */
    public void switchActivity(Intent intent) {
        switchActivity(intent, mSelectedMenu);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of back is handled, and it is consumed. Example: the first press sets
        // isExit and schedules a reset 1000 ms later; a second press inside that time stops the
        // scan service and finishes the application.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (!isExit) {
                isExit = true;
                Toast.makeText(this, R.string.double_click_exit, Toast.LENGTH_LONG).show();
                // hasTask is true while a timer is pending; the timer ends its own thread.
                if (!hasTask) {
                    final Timer time = new Timer();
                    time.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isExit = false;
                            hasTask = false;
                            time.cancel();
                        }
                    }, 1000);
                    hasTask = true;
                }
            } else {
                ScanLocalDeviceService.stopService(this);
                mApplication.finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        // Clears a pending first press so returning to this screen never counts as the second one.
        isExit = false;
        hasTask = false;
        super.onResume();
    }

}
