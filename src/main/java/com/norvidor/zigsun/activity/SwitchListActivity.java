/*
 * Shows the switch devices, those of type 0, from the shared ZigsunApplication.allDeviceList, and
 * keeps that view current. A background loop posts a message every 3000 ms to a Handler on the
 * thread that built the activity. The Handler re-marks each device's local flag, refills the shown
 * list and toggles the no-network banner. Tapping a row clears its news flag and logs in through
 * LoginAccesser; on success the parsed reply updates the device, which is saved and handed to
 * SwitchControlActivity. A long press offers to delete the device from the database, its icon file
 * and both lists.
 */
package com.norvidor.zigsun.activity;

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
import com.norvidor.zigsun.adapter.SwitchDeviceListAdapter;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.DeviceUnit;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.communication.LoginAccesser;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表，本地设备
 */
public class SwitchListActivity extends TitleActivity {

	private TextView 					mNetWorkText;
	/*************         Switch 列表             *************/
	private ListView 					mSwitchListView;
	private List<ManageDevice>			mSwitchDeviceList;		//设备列表
	private SwitchDeviceListAdapter		mSwitchAdapter;			//设备列表适配器
	private MHRefreshLocalList	  	 	handler;
	private Thread						mRefreshThread;
	
	/**
	 * A device counts as local only while its last get-time is at most 12000 ms old, e.g. seen
	 * 5000 ms ago is local, seen 13000 ms ago is not.
	 */
	private final int					DEVICE_TIME_OUT	= 12000; // 设备超时时间   
	/**
	 * Field initializers run before the constructor body, so this captures the constructing
	 * thread's looper before the Handler is built from it.
	 */
	private Looper						looper 		= Looper.myLooper();
	private LoginAccesser 				mLoginAccesser;

	public SwitchListActivity() {
		
		handler = new MHRefreshLocalList(looper);
		mSwitchDeviceList = new ArrayList<ManageDevice>();
		mLoginAccesser = new LoginAccesser(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState ); 
		setContentView( R.layout.device_list_layout );
		setTitle( R.string.type_switch);
		
		// Views are found before the adapter is attached, and the refresh thread starts last, so
		// the Handler never finds mSwitchAdapter or mNetWorkText unset.
		findView();
		initAdapter();
		setLintener();
		mRefreshThread = new Thread(new RefreshLocalDeviceList());
		mRefreshThread.start();
	}
	
	private void findView() {
		
		mNetWorkText     = (TextView) findViewById( R.id.net_check );
		mSwitchListView  = (ListView) findViewById( R.id.switch_list );
	}
	
	/**
	 * initAdapter 
	 */
	private void initAdapter() {
		
		// The adapter is built over mSwitchDeviceList, which refreshAllDeviceList clears and
		// refills rather than replacing.
		mSwitchAdapter = new SwitchDeviceListAdapter(this, mSwitchDeviceList);
		mSwitchListView.setAdapter(mSwitchAdapter);
	}
	
	private void setLintener() {

		//列表点击监听
		mSwitchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,
					long arg3) {
					
					ManageDevice manageDevice = (ManageDevice)parent.getAdapter().getItem(position);
					//更新数据库
					if ( manageDevice.isNews()) {
						try {
							
							manageDevice.setNews( false );
							ManageDeviceDao deviceDao = new ManageDeviceDao( getHelper() );
							deviceDao.createOrUpdate( manageDevice );
						} catch (SQLException e) {
							e.printStackTrace();
						}
						mSwitchAdapter.notifyDataSetChanged();
					}
					//登录设备
					switchLogin( manageDevice );
			}
		});
		
		//列表长按监听
		mSwitchListView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				
				final ManageDevice device = (ManageDevice) parent.getAdapter().getItem( position );
				
				AlertDialog.Builder builder = new AlertDialog.Builder( SwitchListActivity.this );
        		builder.setMessage( R.string.wangt_del_device );
        		builder.setTitle( R.string.app_name);
        		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
        			
        			@Override
        			public void onClick(DialogInterface dialog, int id) {
        				// The row is removed by MAC, then its icon file, then the device from both
        				// lists; initAdapter then attaches a fresh adapter over the shortened
        				// list.
        				deleteDBDevice( device );
        				ZigsunApplication.allDeviceList.remove( device );
        				mSwitchDeviceList.remove( device );
        				initAdapter();
        			}
        		});
        		
        		builder.setNegativeButton(R.string.cancel, null);
        		builder.create().show();

				// Returning true consumes the long press, so lifting the finger does not also tap the row.
				return true;
			}
		});
	}
	
	/**
	 * delete local device
	 * @param manageDevice
	 */
	private void deleteDBDevice( ManageDevice manageDevice ) {
		
		try {
			
			ManageDeviceDao deviceDao = new ManageDeviceDao( getHelper() );
			// A SQLException here skips the icon deletion below, but the device is still removed
			// from both in-memory lists by the dialog handler.
			deviceDao.deleteById( manageDevice.getDeviceMac() );
			File file = new File(Settings.DEVICE_ICON_PATH + File.separator + manageDevice.getDeviceIcon());
			file.delete();
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * 切换登录设备
	 * @param manageDevice 管理列表的manageDevice实例
	 */
	private void switchLogin( final ManageDevice manageDevice ) {

		mLoginAccesser.switchLogin(manageDevice, new LoginAccesser.LoginReturn() {
			
			@Override
			public void LoginTimeOut() {
				
				Toast.makeText(SwitchListActivity.this, R.string.err_network , Toast.LENGTH_SHORT).show();
			}
			@Override
			public void LoginSuccess(String result) {
				
				intentToSwitchActivity( manageDevice, result);
			}
			
			@Override
			public void LoginFail( String result ) {
				
				new AlertDialog.Builder( SwitchListActivity.this )
				.setMessage(Other.returnError( SwitchListActivity.this, ParseDataUnit.getStatus( result ) ))
				.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
							
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();	
					}
				}).show();
						
				// Status -3 clears the stored server address and port and marks the device offline
				// and not news, then saves it; any other failure status only shows the error
				// dialog.
				if (ParseDataUnit.getStatus( result ) == -3) {
					try {
						
						manageDevice.setServerIp( null );
						manageDevice.setServerPort( 0 );
						manageDevice.setOnline( false );
						manageDevice.setNews( false );

						ManageDeviceDao localDeviceDataDao = new ManageDeviceDao( getHelper() );
						localDeviceDataDao.createOrUpdate( manageDevice );
				     } catch (SQLException e) {
				
				 		 e.printStackTrace();
					 }
				}
			}	
		});
	}
	
	private void intentToSwitchActivity(ManageDevice localDeviceData, String return_str ) {
		
		// Fields are read by position: 0 magic, 1 switch status, 2 timer, 4 name, 6 lock; 3 and 5
		// are not used. A non-numeric field 1 makes parseInt throw.
		String[] reuslt = ParseDataUnit.getLoginResult(return_str);

		localDeviceData.setSwitchStatus( Integer.parseInt( reuslt[1] ) );
		localDeviceData.setMagic( reuslt[0] );
		localDeviceData.setTimer( reuslt[2] );
		localDeviceData.setDeviceName( reuslt[4] );
		localDeviceData.setDeviceLock( reuslt[6] );
		localDeviceData.setOnline( true );
		
		// The device becomes the application's control device before SwitchControlActivity starts.
		mApplication.setControlDevice( localDeviceData );
		
		 try {
			 	ManageDeviceDao localDeviceDataDao = new ManageDeviceDao( getHelper() );
	            // Both the stored row and the matching entry in the shared list get the new
	            // values; a SQLException skips the list update but the activity still starts.
	            DeviceUnit.updateDBDevice( localDeviceDataDao, localDeviceData );
	            
	            DeviceUnit.updateMangeList(ZigsunApplication.allDeviceList, localDeviceData );
	     } catch (SQLException e) {
		   
	 		 e.printStackTrace();
		 }
		Intent intent = new Intent();
		intent.setClass(this, SwitchControlActivity.class); 	
		startActivity( intent );
	}

	/**
	 * 遍历所有设备列表，更新本地状态并刷新开关设备列表
	 */
	private void refreshAllDeviceList(){

		// Switches are collected into a temporary list first, so the shown list is cleared and
		// refilled in one step.
		List<ManageDevice> switchDeviceList = new ArrayList<ManageDevice>();

		for (ManageDevice device : ZigsunApplication.allDeviceList) {
		
			// The local flag is updated for every device in the shared list, not only for
			// switches.
			if ((System.currentTimeMillis() - device.getGetTime()) > DEVICE_TIME_OUT ) {
				device.setLocal( false );
		    }else {
		    	device.setLocal( true );
		    }
			 
			if (device.getDeviceType() == 0 ){
				switchDeviceList.add( device );		 						
			} 
		}
		
		mSwitchDeviceList.clear();
		mSwitchDeviceList.addAll( switchDeviceList );
	}
	
	/**
	 * get device info from data table 
	 */
	private void getDeviceList() {

		try {
			ManageDeviceDao localDeviceDataDao = new ManageDeviceDao( getHelper() );
			List<ManageDevice> deviceList = localDeviceDataDao.queryForAll();

			// The shared list's contents are replaced with every stored row; on a SQLException it
			// is left unchanged.
			ZigsunApplication.allDeviceList.clear();
			ZigsunApplication.allDeviceList.addAll( deviceList );

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 改变设备列表
	*/
	class RefreshLocalDeviceList extends Thread {

		@Override
		public void run() {
			
			// Polls every 3000 ms until onDestroy interrupts the sleep.
			while (true) {

				 // The handler rewrites mSwitchDeviceList, the list the adapter shows, on the UI
				 // thread and notifies the adapter at once.
				 Message message = Message.obtain();
				 handler.sendMessage( message );
				
				try {
					sleep( 3000 );
				} catch (Exception e) {
					return;
				}
			}
		}
	}
	
	/**
	 * 更新本地列表消息
	 */
	class MHRefreshLocalList extends Handler {

		public MHRefreshLocalList(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the looper passed in, so the list and the views are only touched on the
		 * activity's own thread.
		 */
		@Override
		public void handleMessage(Message msg) {
			
			refreshAllDeviceList();
			mSwitchAdapter.notifyDataSetChanged();
			
			// The banner is hidden when CommonUnit.checkNetwork returns true and shown otherwise,
			// rechecked on every poll.
			if ( CommonUnit.checkNetwork( SwitchListActivity.this )){
				mNetWorkText.setVisibility(View.GONE );
			} else  {
				mNetWorkText.setVisibility(View.VISIBLE );
			}
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The database is read only when the shared list is empty; otherwise the in-memory list
		// stays authoritative. The refilled switch list is drawn when the Handler next calls
		// notifyDataSetChanged.
		if (ZigsunApplication.allDeviceList.isEmpty()) {
			getDeviceList();
			refreshAllDeviceList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting the thread makes its sleep throw, which ends the polling loop.
		mRefreshThread.interrupt();
	}
}
