/*
 * Runs one request-reply exchange with a managed device off the UI thread and reports it through
 * LinkReturn. login tries up to three times on the local path when the device is marked local,
 * then, if no reply came, marks it not local, fills the shared server list when empty, and tries
 * up to three more times. A reply counts only when its length passes checkSwitchResultRigth for
 * the message type. start and end bracket the exchange; a null reply gets a toast, otherwise fail
 * or success follows from the reply status.
 */
package com.norvidor.zigsun.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;
import com.norvidor.zigsun.udpcommunication.ServerInfo;
import com.norvidor.zigsun.udpcommunication.SocketAccesser;
import com.norvidor.zigsun.udpcommunication.SocketSendData;
import com.norvidor.zigsun.udpcommunication.UDPAccesser;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;

public class SocketLinkAccesser {

	/** 定义上文、辅助类 */
	private Context mContext;
	private UDPAccesser mUdpAccesser;

	public SocketLinkAccesser(Context context) {
		this.mContext = context;
		mUdpAccesser = new UDPAccesser(mContext);
	}

	public void socketLink(ManageDevice manageDevice, String mesType, String order, LinkReturn result) {
		SocoketLinkTask linkTask = new SocoketLinkTask(manageDevice, mesType, order, result);
		linkTask.execute();
	}

	/**
	 * A non-null reply of the wrong length from the local path is returned as is, with no remote
	 * retries; only a null result falls through to the remote attempts.
	 */
	private String login(ManageDevice localDeviceData, String msgType, String order) {
		String result = null;
		if (localDeviceData.isLocal()) {
			for (int i = 0; i < 3; i++) {
				result = socketLink(localDeviceData, msgType, order);
				if (checkSwitchResultRigth(result, msgType)) {
					return result;
				}
			}
		}

		if (result == null) {
			// Changes the caller's device object, so later calls with it skip the local path.
			localDeviceData.setLocal(false);
			if (ZigsunApplication.mServerList.isEmpty()) {
				getServiceList();
			}
			for (int i = 0; i < 3; i++) {
				result = socketLink(localDeviceData, msgType, order);
				if (checkSwitchResultRigth(result, msgType)) {
					return result;
				}
			}
		}
		return result;
	}

	/** 发送消息并返回结果 */
	private String socketLink(ManageDevice localDeviceData, String msgType, String order) {
		String result = null;
		try {
			// A socket-creation failure returns null, which login treats like no reply.
			DatagramSocket dSocket = new DatagramSocket();
			SocketSendData sendData = mUdpAccesser.getSendData(dSocket, msgType, localDeviceData, order);
			mUdpAccesser.sendAccesser(dSocket, sendData, localDeviceData, ZigsunApplication.mServerList);
			result = mUdpAccesser.getResult(dSocket, localDeviceData, ZigsunApplication.mServerList);
			dSocket.close();
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/** 验证登录返回结果 */
	private boolean checkSwitchResultRigth(String result, String msgType) {

		// A 96-character reply is accepted for any type; otherwise ORDER_SWITCH needs 104
		// characters and every other type 368.
		int resultLength = 368;
		if (msgType != null && msgType.equals(OrderUnit.ORDER_SWITCH)) {
			resultLength = 104;
		}

		if (result != null && (result.length() == 96 || result.length() == resultLength)) {
			return true;
		} else {
			return false;
		}
	}

	/** 获取云端服务列表 */
	private void getServiceList() {
		// Without a network nothing changes; the primary list replaces the contents, a null
		// primary result appends the backup list, and if both are null the list stays empty.
		if (CommonUnit.checkNetwork(mContext)) {
			List<ServerInfo> serverList = SocketAccesser.byWhichServer(mContext, "cloud.iot-service.example", 80);
			if (serverList != null) {
				ZigsunApplication.mServerList.clear();
				ZigsunApplication.mServerList.addAll(serverList);
			} else {
				List<ServerInfo> backupServerList = SocketAccesser.byWhichServer(mContext, "backup.iot-service.example", 8080);
				if (backupServerList != null) {
					ZigsunApplication.mServerList.addAll(backupServerList);
				}
			}
		}
	}

	/** 异步任务，请求登录返回结果 */
	class SocoketLinkTask extends AsyncTask<Void, Void, String> {
		ManageDevice localDeviceData;

		LinkReturn loginReturn;
		String mesType;
		String order;

		public SocoketLinkTask(ManageDevice manageDevice, String mesType, String order, LinkReturn loginReturn) {
			this.localDeviceData = manageDevice;
			this.loginReturn = loginReturn;
			this.order = order;
			this.mesType = mesType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// loginReturn is called without a null check, so callers must pass a listener.
			loginReturn.start();
		}

		@Override
		protected String doInBackground(Void... params) {
			return login(localDeviceData, mesType, order);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loginReturn.end();
			// A null reply gets a toast only, with neither success nor fail called.
			if (result == null) {
				Toast.makeText(mContext, R.string.err_network, Toast.LENGTH_SHORT).show();
			} else if (ParseDataUnit.getStatus(result) != 0) {
				loginReturn.fail(result);
			} else {
				loginReturn.success(result);
			}
		}
	}

	public interface LinkReturn {

		void start();

		void success(String scuuessData);

		void fail(String failData);

		void end();

	}
}
