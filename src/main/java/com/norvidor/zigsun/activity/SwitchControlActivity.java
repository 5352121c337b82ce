/*
 * Shows and controls one switch device: the screen takes the device record held by the
 * application, draws its on/off state, sends a toggle or status request through SocketLinkAccesser
 * and redraws when the reply comes. While the screen is resumed, a background poller reads the
 * device's timer string every 3 seconds. It picks the earliest remaining on or off action for the
 * current weekday and the delay countdown, and hands them to a main-looper handler that paints
 * digit images and texts. When a timer or the delay acts in the current minute, the handler asks
 * the device for its state again. onResume starts the poller and onPause interrupts it.
 */
package com.norvidor.zigsun.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.SharedPreferencesUnit;
import com.norvidor.zigsun.common.UIImageUnit;
import com.norvidor.zigsun.communication.SocketLinkAccesser;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.db.data.TimerInfo;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;
import com.norvidor.zigsun.view.MyProgressDialog;
import com.norvidor.zigsun.view.OnSingleClickListener;
import com.norvidor.zigsun.view.TrapezoidImageButton;

import java.util.Date;

public class SwitchControlActivity extends TitleActivity {

    private ImageView mLigthStatusImg;

    /**
     * The four digit images show the next timer action as HH:MM: tens and units of the hours, then
     * tens and units of the minutes.
     */
    private ImageView mHourMaxValue;

    private ImageView mHourMinValue;

    private ImageView mMinMaxValue;

    private ImageView mMinMinValue;

    private ImageView mBoardBG;

    private TextView mDelayTimeHour;

    private TextView mDelayTimeMin;

    private TextView mPowerValue;

    private TextView mPowerValueUnit;

    private ImageView mEditDeviceIcon;

    private TrapezoidImageButton mControlSwitchButton;

    private Button              mInstantPowerButton;

    private Button              mTotalDissipationButton;

    /**
     * Last known switch state. Here 0 is drawn as off and any other value as on; contrlSwitch
     * flips it between 0 and 1, and parseLoginResult sets it from the device reply.
     */
    private int                 mDeviceStatus;

    private UIImageUnit         mUIImageUnit;

    private ManageDevice        mLocalDeviceData;

    private SocketLinkAccesser  mSocketLinkAccesser;

    /**
     * True while a toggle command is in flight. The switch button ignores taps until the command's
     * end callback clears it, so two toggles cannot overlap.
     */
    private boolean             mSwitchInControl  = false;

    private RelativeLayout      mTimeLayout;

    private FrameLayout         mDelayTimeLayout;

    private FrameLayout         mPowerBG;

    private TextView            mTimeState;

    private View                mSwitchBgOffVoew;

    /**
     * Bound to the looper of the thread that builds the activity, which is the main thread, so
     * handleMessage may touch views.
     */
    private Handler             mTimeHandler      = new MH_Time(Looper.myLooper());

    /**
     * Set in onResume and cleared in onPause; the null check keeps onResume from starting a second
     * poller.
     */
    private Thread              mReflshTimeThread;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.switch_control_layout );
        mUIImageUnit = new UIImageUnit( this );
        mSocketLinkAccesser = new SocketLinkAccesser( this );
        // The device to control comes from the application and must be present here, since the
        // next line and every later step read it.
        mLocalDeviceData = mApplication.getmControlDevice();
        mDeviceStatus = mLocalDeviceData.getSwitchStatus();
        setBackButtonVisble();
        // findView must run before initAllViewBG, setLinstener and initView, which all use the
        // view fields it fills.
        findView();
        initAllViewBG();
        setLinstener();
        initView();
    }

    private void findView() {
        mTimeLayout = (RelativeLayout)findViewById( R.id.time_bg );
        mDelayTimeLayout = (FrameLayout)findViewById( R.id.delay_time_bg );
        mPowerBG = (FrameLayout)findViewById( R.id.power_bg );
        mSwitchBgOffVoew = findViewById( R.id.switch_off_bg );
        mLigthStatusImg = (ImageView)findViewById( R.id.ligth_status );
        mHourMaxValue = (ImageView)findViewById( R.id.hour_max );
        mHourMinValue = (ImageView)findViewById( R.id.hour_min );
        mMinMaxValue = (ImageView)findViewById( R.id.min_max );
        mMinMinValue = (ImageView)findViewById( R.id.min_min );
        mBoardBG = (ImageView)findViewById( R.id.board );
        mEditDeviceIcon = (ImageView)findViewById( R.id.edit_device_btn );
        mDelayTimeHour = (TextView)findViewById( R.id.delay_hour_value );
        mDelayTimeMin = (TextView)findViewById( R.id.delay_min_value );
        mPowerValue = (TextView)findViewById( R.id.power_value );
        mPowerValueUnit = (TextView)findViewById( R.id.power_value_unit );
        mTimeState = (TextView)findViewById( R.id.time_state );
        mControlSwitchButton = (TrapezoidImageButton)findViewById( R.id.btn_control_switch );
        mInstantPowerButton = (Button)findViewById( R.id.btn_instant_power );
        mTotalDissipationButton = (Button)findViewById( R.id.btn_total_dissipation );
    }

    private void initAllViewBG() {
        mUIImageUnit.initUIBg( mTimeLayout, R.drawable.time_bg );
        mUIImageUnit.initUIBg( mPowerBG, R.drawable.power_bg );
        mUIImageUnit.initUIBg( mBoardBG, R.drawable.board );
        mUIImageUnit.initUIBg( mDelayTimeLayout, R.drawable.time_delay_bg );
        mUIImageUnit.initUIBg( mEditDeviceIcon, R.drawable.edit_device_selector );
    }

    private void setLinstener() {
        mEditDeviceIcon.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {
                Intent intent = new Intent();
                intent.setClass( SwitchControlActivity.this, EditDeviceActivty.class );
                // CLEAR_TOP brings an existing instance of the target screen forward and drops the
                // screens above it instead of stacking a second copy; the time and delay panels
                // below open their screens the same way.
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( intent );
                overridePendingTransition( R.anim.roll_up, R.anim.roll );
            }

        } );
        // The title bar's refresh button asks the device for its current state.
        setRefreshButtonOnClick( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {
                refrshView();
            }

        } );
        mControlSwitchButton.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {
                // Taps during a pending toggle are dropped; see mSwitchInControl.
                if (!mSwitchInControl) {
                    contrlSwitch();
                }
            }

        } );
        mInstantPowerButton.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {
                // The two power buttons only swap backgrounds so the chosen one shows its
                // highlighted image; no request is sent and no value is changed.
                mUIImageUnit.initUIBg( mInstantPowerButton, R.drawable.power_left2 );
                mUIImageUnit.initUIBg( mTotalDissipationButton, R.drawable.power_rigth );
            }
        } );
        mTotalDissipationButton.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {
                mUIImageUnit.initUIBg( mInstantPowerButton, R.drawable.power_left );
                mUIImageUnit.initUIBg( mTotalDissipationButton, R.drawable.power_rigth2 );
            }
        } );
        mTimeLayout.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {
                Intent intent = new Intent();
                intent.setClass( SwitchControlActivity.this, TimeTaskActivity.class );
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( intent );
                overridePendingTransition( R.anim.roll_up, R.anim.roll );
            }
            
        } );
        mDelayTimeLayout.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {
                Intent intent = new Intent();
                intent.setClass( SwitchControlActivity.this, EditDelayTimeActivity.class );
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( intent );
                overridePendingTransition( R.anim.roll_up, R.anim.roll );
            }
        } );

    }

    /**
     * Sends the command that flips the switch: status 0 sends ON and expects 1, any other status
     * sends OFF and expects 0. The new state is stored only in success, so after a failure
     * mDeviceStatus is left as it was.
     */
    private void contrlSwitch() {
        mSwitchInControl = true;
        String order;
        int status;
        if (mDeviceStatus == 0) {
            status = 1;
            order = OrderUnit.ORDER_SWITCH_ON;
        } else {
            status = 0;
            order = OrderUnit.ORDER_SWITCH_OFF;
        }
        // Copied to a final local so the anonymous callback can read it.
        final int newStatus = status;
        mSocketLinkAccesser.socketLink( mLocalDeviceData, OrderUnit.ORDER_SWITCH, order, new SocketLinkAccesser.LinkReturn() {
            private Vibrator mVibrator;

            public void start() {
                // A 50 ms buzz confirms the tap when the vibration preference is on. The loading
                // image then replaces the switch image until end redraws it.
                if (SharedPreferencesUnit.getVibrat()) {
                    mVibrator = (Vibrator)getSystemService( Service.VIBRATOR_SERVICE );
                    mVibrator.vibrate( 50 );
                }
                mUIImageUnit.initUIBg( mControlSwitchButton, R.drawable.btn_switch_loading );
            };

            public void success( String result ) {
                // Both the field and the device record take the new state before the redraw.
                mDeviceStatus = newStatus;
                mLocalDeviceData.setSwitchStatus( mDeviceStatus );
                initView();
            };

            public void fail( String result ) {
                // A failure shows the error text mapped from the reply's status and closes this
                // screen when the user confirms.
                new AlertDialog.Builder( SwitchControlActivity.this )
                        .setMessage( Other.returnError( SwitchControlActivity.this,
                                ParseDataUnit.getStatus( result ) ) ).setPositiveButton( R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int id ) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                } ).show();
            };

            // Stops any vibration, re-enables the switch button and redraws, which replaces the
            // loading image set in start with the on or off image.
            public void end() {
                if (mVibrator != null) {
                    mVibrator.cancel();
                }
                mSwitchInControl = false;
                initView();
            };
        } );
    }

    /**
     * Draws the title and the on/off images from mDeviceStatus and mLocalDeviceData. It only reads
     * state, so it can be called after any change.
     */
    private void initView() {
        setTitle( mLocalDeviceData.getDeviceName() );
        if (mDeviceStatus == 0) { // off
            mUIImageUnit.initUIBg( mControlSwitchButton, R.drawable.btn_switch_off );
            mUIImageUnit.initUIBg( mLigthStatusImg, R.drawable.ligth_off );
            mSwitchBgOffVoew.setVisibility( View.VISIBLE );
        } else { // on
            mUIImageUnit.initUIBg( mControlSwitchButton, R.drawable.btn_switch_on );
            mUIImageUnit.initUIBg( mLigthStatusImg, R.drawable.ligth_on );
            mSwitchBgOffVoew.setVisibility( View.GONE );
        }
    }

    /**
     * Requests the device status with no sub-order; a success reply is parsed into the device
     * record before the redraw. It is called from the refresh button and from the handler when a
     * timer acts.
     */
    private void refrshView() {
        mSocketLinkAccesser.socketLink( mLocalDeviceData, OrderUnit.ORDER_GET_STATUS, null, new SocketLinkAccesser.LinkReturn() {
            MyProgressDialog progressDialog;

            public void start() {
                progressDialog = MyProgressDialog.createDialog( SwitchControlActivity.this );
                // Taps outside do not close the dialog, so it stays up from start until end
                // dismisses it.
                progressDialog.setCanceledOnTouchOutside( false );
                progressDialog.show();
            };

            public void success( String result ) {
                parseLoginResult( result );
                initView();
            };

            public void fail( String result ) {
                new AlertDialog.Builder( SwitchControlActivity.this )
                        .setMessage( Other.returnError( SwitchControlActivity.this,
                                ParseDataUnit.getStatus( result ) ) ).setPositiveButton( R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int id ) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                } ).show();
            };

            public void end() {
                progressDialog.dismiss();
            };
        } );
    }

    /**
     * Copies fields from the parsed reply: index 0 magic, 1 switch status as a decimal number, 2
     * the timer string that the poller reads, 4 name and 6 lock; 3 and 5 are not used here. A null
     * parse leaves everything unchanged, and the updated record is handed back to the application.
     */
    private void parseLoginResult( String loginResult ) {
        String[] reuslt = ParseDataUnit.getLoginResult( loginResult );
        if (reuslt != null) {
            mDeviceStatus = Integer.parseInt( reuslt[1] );
            mLocalDeviceData.setMagic( reuslt[0] );
            mLocalDeviceData.setSwitchStatus( mDeviceStatus );
            mLocalDeviceData.setTimer( reuslt[2] );
            mLocalDeviceData.setDeviceName( reuslt[4] );
            mLocalDeviceData.setDeviceLock( reuslt[6] );
            mApplication.setControlDevice( mLocalDeviceData );
        }
    }

    /**
     * Pads to two digits; for example 5 becomes "05" and 12 stays "12".
     */
    private String formatTime( int time ) {
        return String.format( "%02d", time );
    }

    /**
     * Background poller that recomputes the next timer action and the delay countdown every 3
     * seconds and posts the result to mTimeHandler. It runs until interrupted: the interrupt from
     * onPause makes sleep throw, the catch ends run, and the while loop is left.
     */
    class AutoRefresh extends Thread {
        /**
         * Key of the last action minute already reported, built by joining hour, "0" and minute;
         * for example 8:30 gives 8030. The loop sees the same minute about 20 times at 3-second
         * steps, and this key makes refreshTime true only on the first of them.
         */
        int doJobtime = 0;

        /**
         * 100 lies outside 0 to 23, so a timeHour still equal to it means no upcoming action was
         * found yet.
         */
        private int errTime = 100;
        @Override
        public void run() {
            try {
                while (true) {
                    // timeClose is 0 when nothing is pending, 1 for an on action and 2 for an off
                    // action.
                    int timeHour = errTime,timeMin= errTime,timeClose=0;
                    boolean refreshTime=false;
                    Date date = new Date();
                    // Date.getDay gives 0 for Sunday through 6 for Saturday; this number is looked
                    // up in each timer's week text below.
                    int day = date.getDay();
                    int curentHours = date.getHours();
                    int curentMin = date.getMinutes();
                    // nTimer[0] holds a count, nTimer[1] the delay timer and nTimer[2] onward the
                    // regular timers.
                    String[] nTimer = ParseDataUnit.gettimerStr( mLocalDeviceData.getTimer() );
                    int timercount = Integer.parseInt( nTimer[0] );
                    // The loop reads timercount - 1 entries starting at index 2; a count of 3
                    // reads nTimer[2] and nTimer[3].
                    for (int i = 0; i < timercount - 1; i++) {
                        TimerInfo timerDetail = ParseDataUnit.getTimeDetail( nTimer[i + 2] );
                        // Times are stored as hex text, so "0E" parses to 14.
                        int onHou = Integer.parseInt( timerDetail.getOn_hour(), 16 );
                        int onMin = Integer.parseInt( timerDetail.getOn_min(), 16 );
                        int offHou = Integer.parseInt( timerDetail.getOff_hour(), 16 );
                        int offMin = Integer.parseInt( timerDetail.getOff_min(), 16 );
                        int onTime = onHou * 60 + onMin;
                        int offTime = offHou * 60 + offMin;
                        String weeks = ParseDataUnit.getweekLan( timerDetail.getWeek(), SwitchControlActivity.this );
                        // A timer counts only when its enable flag is "01" and its week text
                        // contains either the R.string.nerver text or today's day number.
                        if (timerDetail.getEnable().equals( "01" )
                                && (weeks.contains( getString( R.string.nerver ) ) || weeks
                                        .contains( String.valueOf( day ) ))) {   //启用
                            // The on time is used only when it is a valid clock time and its start
                            // flag is "00".
                            if (onHou >= 0 && onHou < 24 && onMin >= 0 && onMin < 60&&timerDetail.getStart().equals( "00" )) {        //开执行时间
                                // Only times at or after now are candidates, and the earliest
                                // wins. Because of >=, a later candidate with the same time
                                // replaces an earlier one, so when on and off share a minute, off
                                // (checked second) is shown. Example: at 13:05 with on 14:30 and
                                // off 18:00, the result is 14:30 with timeClose 1.
                                if (onTime >= (curentHours * 60 + curentMin)) {
                                    if(timeHour==errTime){                
                                        timeHour = onHou;
                                        timeMin = onMin;
                                        timeClose = 1;
                                    }else if(timeHour*60+timeMin>=onHou*60+onMin){
                                        timeHour = onHou;
                                        timeMin = onMin;
                                        timeClose = 1;
                                    }
                                }
                                // At the exact on minute, the handler is told once per key to ask
                                // the device again.
                                if (curentHours == onHou && curentMin == onMin) {
                                    if(doJobtime != Integer.parseInt(onHou+"0"+onMin)){
                                        refreshTime = true;
                                        doJobtime = Integer.parseInt(onHou+"0"+onMin);
                                    }
                                }
                            }
                            // The off time follows the same rules, gated by its done flag "00",
                            // and sets timeClose to 2.
                            if (offHou >= 0 && offHou < 24 && offMin >= 0 && offMin < 60&&timerDetail.getDone().equals( "00" )) {      
                                if (offTime >= (curentHours * 60 + curentMin)) {    //关执行时间
                                    if(timeHour==errTime){                            
                                        timeHour = offHou;
                                        timeMin = offMin;
                                        timeClose = 2;
                                    }else if(timeHour*60+timeMin>=offHou*60+offMin){
                                        timeHour = offHou;
                                        timeMin = offMin;
                                        timeClose = 2;
                                    }
                                }
                                if (curentHours == offHou && curentMin == offMin) {
                                    if(doJobtime != Integer.parseInt(offHou+"0"+offMin)){
                                        refreshTime = true;
                                        doJobtime = Integer.parseInt(offHou+"0"+offMin);
                                    }
                                }
                            }
                        }
                    }
                    // The delay timer is not filtered by weekday. Only one target is counted down:
                    // the on time while start is "00", otherwise the off time while done is "00".
                    TimerInfo delayTimer = ParseDataUnit.getTimeDetail( nTimer[1] );
                    int delayHour = 0,delayMin = 0;
                    if (delayTimer.getEnable().equals( "01" )) {
                        Date date1 = new Date();
                        int curentHours1 = date1.getHours();
                        int curentMin1 = date1.getMinutes();
                        int TimeronHou = Integer.parseInt( delayTimer.getOn_hour(), 16 );
                        int TimeronMin = Integer.parseInt( delayTimer.getOn_min(), 16 );
                        int TimeroffHou = Integer.parseInt( delayTimer.getOff_hour(), 16 );
                        int TimeroffMin = Integer.parseInt( delayTimer.getOff_min(), 16 );
                        if(delayTimer.getStart().equals( "00" )){
                            // Minutes left until the target. Example: target 0E:1E is 14:30, and
                            // at 13:05 this gives 870 - 785 = 85, shown as 1 h 25 min. A negative
                            // result, for a target already past today, leaves 0 h 0 min.
                            int chaMin = (TimeronHou*60+TimeronMin)-(curentHours1*60+curentMin1);
                            if(chaMin>=0){
                                delayHour = chaMin/60;
                                delayMin = chaMin%60;
                            }
                            if(curentHours1 == TimeronHou&&curentMin1 == TimeronMin){
                                if(doJobtime != Integer.parseInt(TimeronHou+"0"+TimeronMin)){
                                    refreshTime=true;
                                    doJobtime = Integer.parseInt(TimeronHou+"0"+TimeronMin);
                                }
                            }
                        }else if(delayTimer.getDone().equals( "00" )){
                            int chaMin = (TimeroffHou*60+TimeroffMin)-(curentHours1*60+curentMin1);
                            if(chaMin>=0){
                                delayHour = chaMin/60;
                                delayMin = chaMin%60;
                            }
                            if(curentHours1 == TimeroffHou&&curentMin1 == TimeroffMin){
                                if(doJobtime != Integer.parseInt(TimeroffHou+"0"+TimeroffMin)){
                                    refreshTime=true;
                                    doJobtime = Integer.parseInt(TimeroffHou+"0"+TimeroffMin);
                                }
                            }
                        }
                    }
                    // Views may only be touched on the looper thread, so the values travel in a
                    // Bundle to mTimeHandler instead of being set from this thread.
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putInt( "timeHour", timeHour );
                    bundle.putInt( "timeMin", timeMin );
                    bundle.putInt( "delayHour", delayHour );
                    bundle.putInt( "delayMin", delayMin );
                    bundle.putInt( "timeClose", timeClose );
                    bundle.putBoolean( "refreshTime", refreshTime );
                    message.setData( bundle );
                    mTimeHandler.sendMessage( message );
                    // sleep is the static Thread.sleep, so it pauses the thread actually running
                    // this code, the wrapper Thread started in onResume, which is the one onPause
                    // interrupts.
                    sleep( 3000 );
                }
            } catch (Exception e) {
                // Any exception ends run, and polling stays stopped until onResume starts a new
                // thread.
                e.printStackTrace();
            }
        }
    }   
        /**
         * Applies one poll result to the views on the looper it was built with.
         */
        class MH_Time extends Handler {
        public MH_Time( Looper looper ) {
            super( looper );
        }

        @Override
        public void handleMessage( Message msg ) {
            Bundle data = msg.getData();
            int timeHour = data.getInt( "timeHour" );
            int timeMin = data.getInt( "timeMin" );
            int timeClose = data.getInt( "timeClose" );
            int delayHour = data.getInt( "delayHour" );
            int delayMin = data.getInt( "delayMin" );
            boolean refreshTime = data.getBoolean( "refreshTime" );
            // Digits are redrawn only for an on or off action. With none pending, the label is
            // cleared and the digits keep their previous images.
            switch (timeClose) {
            case 1:
                mTimeState.setText( R.string.open_execution );
                setTimeHour( timeHour );
                setTimeMin( timeMin );
                break;
            case 2:
                mTimeState.setText( R.string.close_execution );
                setTimeHour( timeHour );
                setTimeMin( timeMin );
                break;
            default:
                mTimeState.setText( null );
                break;
            }
            // The delay countdown is rewritten on every message, so it shows 00 hours and 00
            // minutes when no delay is counting.
            mDelayTimeHour.setText( getString( R.string.format_hr, formatTime( delayHour )));
            mDelayTimeMin.setText( getString( R.string.format_min, formatTime( delayMin ) ));
            // a timer or delay acts this minute: the device state is asked again
            if (refreshTime) {
                refrshView();
            }
        }
    }
    /**
     * Splits the hour into tens and units; for example 14 shows digit 1, then digit 4.
     */
    private void setTimeHour( int hour ) {
        mUIImageUnit.initUIBg( mHourMaxValue, getDigitImage( hour / 10 ) );
        mUIImageUnit.initUIBg( mHourMinValue, getDigitImage( hour % 10 ) );
    }

    private void setTimeMin( int min ) {
        mUIImageUnit.initUIBg( mMinMaxValue, getDigitImage( min / 10 ) );
        mUIImageUnit.initUIBg( mMinMinValue, getDigitImage( min % 10 ) );
    }

    /**
     * Maps 0 to 9 to the matching digit drawable; any other value keeps the digit_0 default.
     */
    private int getDigitImage( int digit ) {
        int resId = R.drawable.digit_0;
        switch (digit) {
        case 0:
            resId = R.drawable.digit_0;
            break;
        case 1:
            resId = R.drawable.digit_1;
            break;
        case 2:
            resId = R.drawable.digit_2;
            break;
        case 3:
            resId = R.drawable.digit_3;
            break;
        case 4:
            resId = R.drawable.digit_4;
            break;
        case 5:
            resId = R.drawable.digit_5;
            break;
        case 6:
            resId = R.drawable.digit_6;
            break;
        case 7:
            resId = R.drawable.digit_7;
            break;
        case 8:
            resId = R.drawable.digit_8;
            break;
        case 9:
            resId = R.drawable.digit_9;
            break;
        }
        return resId;
    }
    
    /**
     * Interrupting makes the poller's current or next sleep throw, which ends it. Clearing the
     * field lets onResume start a fresh thread, since a finished Thread cannot be started again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mReflshTimeThread != null){
            mReflshTimeThread.interrupt();
            mReflshTimeThread=null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The record is read again from the application before drawing and polling, so the title
        // and the timer string follow its current values; mDeviceStatus is kept as it was.
        mLocalDeviceData=mApplication.getmControlDevice();
        initView();
        if(mReflshTimeThread == null){
            // AutoRefresh is passed as a Runnable, so the wrapper Thread runs its run method and
            // is the thread interrupted later.
            mReflshTimeThread = new Thread( new AutoRefresh() );
            mReflshTimeThread.start();
        }
    }
}
