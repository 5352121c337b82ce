/*
 * Logs a device in over UDP on a background AsyncTask and reports the outcome through the
 * LoginReturn callback. On the worker thread, login first tries the device directly up to three
 * times when it is marked local. It then falls back to the server list held in
 * ZigsunApplication.mServerList, fetching that list first if it is empty. Each attempt opens its
 * own DatagramSocket in socketLink and keeps a reply only if its length passes
 * checkSwitchResultRigth. Back on the UI thread, a null result means timeout, and a non-null
 * result is split into success or failure by its parsed status.
 */
package com.norvidor.zigsun.communication;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;
import com.norvidor.zigsun.udpcommunication.ServerInfo;
import com.norvidor.zigsun.udpcommunication.SocketAccesser;
import com.norvidor.zigsun.udpcommunication.SocketSendData;
import com.norvidor.zigsun.udpcommunication.UDPAccesser;
import com.norvidor.zigsun.view.MyProgressDialog;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;

/*
 * 设备登录
 */
public class LoginAccesser {
	private Context mContext;

	private UDPAccesser mUdpAccesser;

	public LoginAccesser(Context mContext) {
		this.mContext = mContext;
		mUdpAccesser = new UDPAccesser(mContext);
	}

	/**
	 * Same as remoteLogin with the progress dialog always shown.
	 */
	public void switchLogin(ManageDevice device, LoginReturn loginReturn) {

		LoginTask remotoLoginTask = new LoginTask(device, loginReturn, true);
		remotoLoginTask.execute();

	}

	public void remoteLogin(ManageDevice device, boolean isShowProgress, LoginReturn loginReturn) {
		LoginTask remotoLoginTask = new LoginTask(device, loginReturn, isShowProgress);
		remotoLoginTask.execute();
	}

	/**
	 * Runs on the AsyncTask worker thread and returns the first reply with an accepted length, or
	 * else the last reply seen, which may be null.
	 */
	private String login(ManageDevice device) {
		String logResult = null;
		if (device.isLocal()) {

			for (int index = 0; index < 3; index++) {
				logResult = socketLink(device);
				if (checkSwitchResultRigth(logResult)) {
					return logResult;
				}
			}

		}

		// The server path runs only when the local attempts left null; a non-null reply of the
		// wrong length from the last local try is returned as is. setLocal(false) changes the
		// caller's device object, so later logins with it skip the local attempts.
		if (logResult == null) {
			device.setLocal(false);
			// The server list is shared application state; if fetching it leaves it empty, no
			// server attempts are made and null is returned.
			if (ZigsunApplication.mServerList.isEmpty()) {
				getServiceList();
			}
			if (!ZigsunApplication.mServerList.isEmpty()) {

				for (int index = 0; index < 3; index++) {
					logResult = socketLink(device);
					if (checkSwitchResultRigth(logResult)) {
						return logResult;
					}
				}

			}
		}
		return logResult;
	}

	/**
	 * A new socket is opened for every attempt and always closed in finally; a SocketException
	 * leaves the result null.
	 */
	private String socketLink(ManageDevice device) {
		String logResult = null;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			SocketSendData sendData = mUdpAccesser.getSendData(socket, OrderUnit.ORDER_LOGIN_DEVICE, device, device.getDevicePassword());
			mUdpAccesser.sendAccesser(socket, sendData, device, ZigsunApplication.mServerList);
			logResult = mUdpAccesser.getResult(socket, device, ZigsunApplication.mServerList);
		} catch (SocketException e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return logResult;
	}

	/**
	 * 检查返回数据是否正确
	 * 
	 */
	private boolean checkSwitchResultRigth(String result) {

		// Only replies of exactly 96 or 368 characters count; any other length, or null, makes
		// login try again.
		if (result != null && (result.length() == 96 || result.length() == 368)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs only when the network check passes; the list's contents are replaced only by a non-null
	 * answer, first from the primary host on port 80, then from the secondary host on 8080, and
	 * are left untouched otherwise.
	 */
	private void getServiceList() {
		if (CommonUnit.checkNetwork(mContext)) {
			List<ServerInfo> serverInfoS = SocketAccesser.byWhichServer(mContext, "primary.server.example", 80);
			if (null != serverInfoS) {
				ZigsunApplication.mServerList.clear();
				ZigsunApplication.mServerList.addAll(serverInfoS);
			} else {
				serverInfoS = SocketAccesser.byWhichServer(mContext, "secondary.server.example", 8080);
				if (null != serverInfoS) {
					ZigsunApplication.mServerList.clear();
					ZigsunApplication.mServerList.addAll(serverInfoS);
				}
			}

		}
	}

	class LoginTask extends AsyncTask<Void, Void, String> {

		ManageDevice localDeviceData;
		MyProgressDialog progressDialog;
		LoginReturn loginReturn;
		boolean isCanecl;
		boolean showProgress;

		public LoginTask(ManageDevice localDeviceData, LoginReturn returnLogin, boolean showProgress) {
			super();
			this.localDeviceData = localDeviceData;
			this.loginReturn = returnLogin;
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cancelling the dialog only sets this flag; the login keeps running, and
			// onPostExecute then skips both the dismiss and every callback.
			isCanecl = false;
			progressDialog = MyProgressDialog.createDialog(mContext);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					isCanecl = true;
				}
			});
			if (showProgress) {
				progressDialog.show();
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			return login(localDeviceData);
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCanecl) {
				progressDialog.dismiss();
				if (null == result) {
					loginReturn.LoginTimeOut();
				} else {
					// A parsed status of zero is success; any other status passes the raw reply to
					// LoginFail.
					if (ParseDataUnit.getStatus(result) != 0) {
						loginReturn.LoginFail(result);
					} else {
						loginReturn.LoginSuccess(result);
					}
				}
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Each method is called on the UI thread from onPostExecute, and none is called after the user
	 * cancels.
	 */
	public interface LoginReturn {
		void LoginFail(String errcode);

		void LoginSuccess(String result);

		void LoginTimeOut();
	}
}
