/*
 * Runs three kinds of UDP exchange with one managed device through UDPAccesser, each as an
 * AsyncTask that shows feedback on the UI thread and does the network work in the background:
 * entering study mode and polling for a learned code, sending one code, and sending a chain of
 * stored codes with delays between them. Each attempt opens a fresh DatagramSocket, sends, reads
 * the reply through the shared server list in ZigsunApplication, and closes it. The two send tasks
 * set isSendCood in onPreExecute and clear it in onPostExecute, so a send request made while one
 * is running is dropped. mDialogIsShow keeps those tasks from stacking error dialogs.
 */
package com.norvidor.zigsun.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.SharedPreferencesUnit;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;
import com.norvidor.zigsun.udpcommunication.SocketSendData;
import com.norvidor.zigsun.udpcommunication.UDPAccesser;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteUnit {

	/** 初始化 上下文、终端信息 */
	private Context mContext;
	private ManageDevice mManageDevice;

	public RemoteUnit(Context context, ManageDevice device) {
		this.mContext = context;
		this.mManageDevice = device;
	}

	/**
	 * Receives the learned code, which is the part of the poll reply after its first 96
	 * characters.
	 */
	public interface StudyResult {
		void studySendSuccess(String data);
	}

	/** 设置学习状态 */
	public void enterStudyState(String studyTIme, StudyResult studyResult) {

		// The time string becomes the argument of the study request; the listener is called only
		// when a code is learned.
		EnterStudyStateTask task = new EnterStudyStateTask();
		task.addListener(studyResult);
		task.execute(studyTIme);
	}

	/** 发送按键学习码 */
	public void sendRemoteCode(String remoteCode, Result_Back studyResult) {
		if (remoteCode != null) {

			// While any send task is running, this call returns without sending and without
			// calling the listener.
			if (!isSendCood) {
				// The shared counter is pre-incremented, so if it held 7 this task sends 8 on all
				// of its attempts.
				SendCodeTask task = new SendCodeTask(++ZigsunApplication.mIrSendCount);
				task.addListener(studyResult);
				task.execute(remoteCode);
			}
		} else {
			// A null code gets a toast and no network work.
			Toast.makeText(mContext, mContext.getString(R.string.err_no_code), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * < 发送设置好按键链
	 * 
	 * @param button
	 */
	public void groudButtonSend(ButtonTable button, Result_Back studyResult) {
		// Same guard as a single send: no chain starts while any send task is running.
		if (!isSendCood) {
			GroupButtonSendTask task = new GroupButtonSendTask();
			task.addListener(studyResult);
			task.execute(button);
		}
	}

	/** 向智能终端发送学习码异步任务 */
	class EnterStudyStateTask extends AsyncTask<String, Void, String> {
		/**
		 * Cleared by the cancel button or the timeout and read by the background thread, hence
		 * volatile; it is what stops the polling loop.
		 */
		private volatile boolean mStudy = false;
		private ProgressDialog progressDialog;
		private StudyResult studyResult;
		private Timer mStudyTimer;

		/**
		 * Schedules a one-shot 50000 ms timeout that dismisses the dialog and clears mStudy; a
		 * call while a timer exists does nothing.
		 */
		private void startStudyTimer(final ProgressDialog progressDialog) {
			if (null != mStudyTimer) {
				return;
			}
			mStudyTimer = new Timer();
			TimerTask studyTask = new TimerTask() {
				public void run() {
					progressDialog.dismiss();
					mStudy = false;
					closeStudyTimer();
				}
			};
			mStudyTimer.schedule(studyTask, 50000);
		}

		/**
		 * The null check makes a second call, from the timer and the cancel button both, do
		 * nothing.
		 */
		private void closeStudyTimer() {
			if (null != mStudyTimer) {
				mStudyTimer.cancel();
				mStudyTimer = null;
			}
		}

		public void addListener(StudyResult studyResult) {
			this.studyResult = studyResult;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before the dialog shows so that doInBackground starts with study enabled.
			mStudy = true;
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(mContext.getString(R.string.send_study_code));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressDialog.dismiss();
					mStudy = false;
					closeStudyTimer();
				}
			});

			progressDialog.show();
			startStudyTimer(progressDialog);
		}

		@Override
		protected String doInBackground(String... time) {
			UDPAccesser udpAccesser = new UDPAccesser(mContext);
			// Up to three study requests; a missing reply, or one not exactly 96 characters long,
			// moves on to the next attempt.
			for (int i = 0; i < 3; i++) {
				try {
					// Once study was cancelled or timed out, returns null without sending.
					if (mStudy) {
						DatagramSocket dSocket = new DatagramSocket();
						SocketSendData sendData = udpAccesser.getSendData(dSocket, OrderUnit.RM_USER_STUDY, mManageDevice, time[0]);
						udpAccesser.sendAccesser(dSocket, sendData, mManageDevice, ZigsunApplication.mServerList);
						String reply = udpAccesser.getResult(dSocket, mManageDevice, ZigsunApplication.mServerList);
						dSocket.close();
						if (reply != null && reply.length() == 96) {
							if (ParseDataUnit.getStatus(reply) == 0) {
								// Result code 1002 switches to polling; any other code with status
								// 0 returns the 96-character reply, which onPostExecute reports as
								// no code.
								if (ParseDataUnit.getResultRM(reply) == 1002) {

									// Polls every 500 ms until mStudy drops or a reply longer than
									// 96 characters carries result code 1003.
									while (mStudy) {
										DatagramSocket pollSocket = new DatagramSocket();
										SocketSendData pollData = udpAccesser.getSendData(pollSocket, OrderUnit.RM_USER_CODE, mManageDevice,
												null);
										udpAccesser.sendAccesser(pollSocket, pollData, mManageDevice, ZigsunApplication.mServerList);
										String pollReply = udpAccesser.getResult(pollSocket, mManageDevice, ZigsunApplication.mServerList);
										pollSocket.close();
										if (pollReply != null && pollReply.length() > 96) {
											if (ParseDataUnit.getResultRM(pollReply) == 1003) {
												return pollReply;
											}
										}

										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

								} else {

									return reply;
								}
							} else {
								// A non-zero status is returned so onPostExecute can show it as an
								// error dialog.
								return reply;
							}
						}
					} else {
						return null;
					}
				} catch (SocketException e) {
					e.printStackTrace();
					return null;
				}
			}
			// Reached when none of the three attempts got a 96-character reply, or polling ended
			// by cancel or timeout.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// If mStudy is already false the user cancelled or the timer fired, so the result is
			// dropped with no message.
			if (mStudy) {
				progressDialog.dismiss();
				closeStudyTimer();
				if (result == null) {
					Toast.makeText(mContext, R.string.err_network, Toast.LENGTH_LONG).show();
				} else if (ParseDataUnit.getStatus(result) != 0) {
					// Confirming the error finishes the screen, so mContext must be an Activity.
					new AlertDialog.Builder(mContext).setMessage(Other.returnError(mContext, ParseDataUnit.getStatus(result)))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									((Activity) mContext).finish();
								}
							}).show();
				} else if (result.length() > 96) {
					// A 120-character reply, for example, hands a 24-character code to the
					// listener.
					studyResult.studySendSuccess(result.substring(96, result.length()));
				} else {
					Toast.makeText(mContext, R.string.err_no_code, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * start is called before a send and end after it, whatever the outcome.
	 */
	public interface Result_Back {
		void start();

		void end();
	}

	/**
	 * Shared by both send tasks; true from onPreExecute until onPostExecute of the running task.
	 */
	private boolean isSendCood = false;

	public class SendCodeTask extends AsyncTask<String, Void, String> {

		private Vibrator mVibrator;

		private Result_Back studyResult;

		/**
		 * The counter value given at creation, reused by all three attempts.
		 */
		private int sendCount;

		public void addListener(Result_Back resultBack) {
			this.studyResult = resultBack;
		}

		public SendCodeTask(int sendCount) {
			this.sendCount = sendCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isSendCood = true;
			// Vibrates for 50 ms only when the preference is on; onPostExecute cancels it.
			if (SharedPreferencesUnit.getVibrat()) {
				this.mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				mVibrator.vibrate(50);
			}
			if (studyResult != null) {
				studyResult.start();
			}

		}

		@Override
		protected String doInBackground(String... sendcode) {

			UDPAccesser udpAccesser = new UDPAccesser(mContext);
			// Up to three attempts; the first 96-character reply is returned whatever its status,
			// while a SocketException ends the task with null.
			for (int i = 0; i < 3; i++) {
				try {
					DatagramSocket dSocket = new DatagramSocket();
					SocketSendData sendData = udpAccesser.getRemoteSendData(dSocket, OrderUnit.RM_USER, sendCount, mManageDevice, sendcode[0]);
					udpAccesser.sendAccesser(dSocket, sendData, mManageDevice, ZigsunApplication.mServerList);
					String reply = udpAccesser.getResult(dSocket, mManageDevice, ZigsunApplication.mServerList);
					dSocket.close();
					if (reply != null && reply.length() == 96) {
						return reply;
					}
				} catch (SocketException e) {
					e.printStackTrace();
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mVibrator != null) {
				mVibrator.cancel();
			}

			// Cleared before the callbacks so a listener can start another send from end().
			isSendCood = false;
			if (studyResult != null) {
				studyResult.end();
			}
			if (result == null) {
				Toast.makeText(mContext, R.string.err_network, Toast.LENGTH_LONG).show();
			} else if (ParseDataUnit.getStatus(result) != 0) {
				// mDialogIsShow belongs to RemoteUnit, so both send tasks show at most one error
				// dialog at a time; confirming it resets the flag and finishes the Activity. A
				// status of 0 shows nothing.
				if (!mDialogIsShow) {
					mDialogIsShow = true;
					new AlertDialog.Builder(mContext).setMessage(Other.returnError(mContext, ParseDataUnit.getStatus(result)))
							.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									mDialogIsShow = false;
									((Activity) mContext).finish();
								}
							}).show();
				}
			}

		}

	}

	/**
	 * Sends each step of a button's chain in turn, waiting the step's delay first and retrying
	 * each step up to three times.
	 */
	public class GroupButtonSendTask extends AsyncTask<ButtonTable, Void, String> {
		private Vibrator mVibrator;

		private String mSendResult;
		private Result_Back studyResult;

		long startSendTime;

		public void addListener(Result_Back resultBack) {
			this.studyResult = resultBack;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isSendCood = true;
			if (SharedPreferencesUnit.getVibrat()) {
				this.mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				mVibrator.vibrate(50);
			}
			if (studyResult != null) {
				studyResult.start();
			}
		}

		/**
		 * Counts attempts for the current step; reset to 0 before each step.
		 */
		int repetCount = 0;

		@Override
		protected String doInBackground(ButtonTable... sendcode) {
			ButtonTable irButton = sendcode[0];
			// The two comma lists are read in parallel, step j using entry j of each; a shorter
			// delay list throws inside the loop and the task returns null.
			String[] customIndexs = irButton.getCustomIndex().split(",");
			String[] spaceTimes = irButton.getSpaceTime().split(",");

			UDPAccesser udpAccesser = new UDPAccesser(mContext);

			for (int j = 0; j < customIndexs.length; j++) {

				try {
					startSendTime = System.currentTimeMillis();
					// Delays are in seconds, so "1.5" waits 1500 ms.
					long taskTime = (long) (Float.parseFloat(spaceTimes[j]) * 1000);
					// startSendTime was set just above, so the sleep is nearly the whole delay and
					// also comes before the first step.
					if (System.currentTimeMillis() - startSendTime < taskTime) {
						Thread.sleep(Math.abs(taskTime - (System.currentTimeMillis() - startSendTime)));
					}

					// Each step's code is read from a file named by the button code and the step
					// index under the device's MAC folder.
					String path = Settings.IR_DATA_PATH + File.separator + mManageDevice.getDeviceMac() + File.separator + irButton.getCODE() + "_" + customIndexs[j];
					String sendCode = FileUtils.getCodeByFilePath(path);
					repetCount = 0;
					// Each step takes a new counter value, shared by its three attempts.
					int sendCount = ++ZigsunApplication.mIrSendCount;

					for (int i = 0; i < 3; i++) {
						repetCount++;

						DatagramSocket dSocket = new DatagramSocket();
						SocketSendData sendData = udpAccesser.getRemoteSendData(dSocket, OrderUnit.RM_USER, sendCount, mManageDevice, sendCode);
						udpAccesser.sendAccesser(dSocket, sendData, mManageDevice, ZigsunApplication.mServerList);
						mSendResult = udpAccesser.getResult(dSocket, mManageDevice, ZigsunApplication.mServerList);
						dSocket.close();
						// A 96-character reply with status 0 ends this step and moves on to the
						// next.
						if (mSendResult != null && mSendResult.length() == 96 && ParseDataUnit.getStatus(mSendResult) == 0) {
							break;
						}
						// After the third failed attempt the chain stops and the last reply,
						// possibly null, goes to onPostExecute.
						if (repetCount == 3) {
							return mSendResult;
						}

					}
				} catch (Exception e) {
					// Any exception, including a bad delay number or an interrupted sleep, ends
					// the chain with null.
					e.printStackTrace();
					return null;
				}

			}

			// This returns the reply of the last step attempted, or null when no step got a reply or
			// a step could not be sent.
			return mSendResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Same ending as SendCodeTask: stop vibration, clear the send flag, call end, then
			// report a null reply or a non-zero status.
			if (mVibrator != null) {
				mVibrator.cancel();
			}
			isSendCood = false;
			if (studyResult != null) {
				studyResult.end();
			}
			if (result == null) {
				Toast.makeText(mContext, R.string.err_network, Toast.LENGTH_LONG).show();
			} else if (ParseDataUnit.getStatus(result) != 0) {
				if (!mDialogIsShow) {
					mDialogIsShow = true;
					new AlertDialog.Builder(mContext).setMessage(Other.returnError(mContext, ParseDataUnit.getStatus(result)))
							.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									mDialogIsShow = false;
									((Activity) mContext).finish();
								}
							}).show();
				}
			}

		}

	}

	/**
	 * Set while a send error dialog is open.
	 */
	private boolean mDialogIsShow = false;

}
