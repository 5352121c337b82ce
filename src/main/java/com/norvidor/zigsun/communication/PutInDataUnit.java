/*
 * Imports shared data from another phone on the same network through three chained AsyncTasks.
 * UDProadCastThreadTask broadcasts a request to port 48831 about once a second and turns replies
 * into SearchData entries. It stops when a valid reply arrives, the user cancels, or ten seconds
 * pass, and the user then picks a sender from a dialog. DownLoadFileTask fetches a zip from that
 * sender's HTTP address into the cache. On success, PasreZipTask checks that every entry stays
 * inside the cache folder, unpacks it, and rebuilds the database through JsonAndDBUnit.
 */
package com.norvidor.zigsun.communication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.JsonAndDBUnit;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.ZipUnit;
import com.norvidor.zigsun.http.DownLoadAccessser;
import com.norvidor.zigsun.http.DownloadParameter;
import com.norvidor.zigsun.http.SearchData;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.SocketSendData;
import com.norvidor.zigsun.udpcommunication.UDPAccesser;
import com.norvidor.zigsun.view.MMAlert;
import com.norvidor.zigsun.view.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
 * 导入数据
 */
public class PutInDataUnit {
	private Context mContext;
	private JsonAndDBUnit mJsonAndDBUnit;

	public PutInDataUnit(Context mContext) {
		this.mContext = mContext;
		mJsonAndDBUnit = new JsonAndDBUnit(mContext);
	}

	public void searchDevice() {
		UDProadCastThreadTask udproadCastThreadTask = new UDProadCastThreadTask();
		udproadCastThreadTask.execute();
	}

	class UDProadCastThreadTask extends AsyncTask<Void, Void, Void> {
		MyProgressDialog progressDialog;
		/**
		 * Cleared by the dialog's cancel listener, by the first reply of the right length, or by
		 * the ten-second limit.
		 */
		boolean inMonitor = true;
		UDPAccesser udpAccesser = new UDPAccesser(mContext);
		DatagramSocket socket;

		private List<SearchData> list = new ArrayList<SearchData>();
		long startTime;

		@Override
		protected void onPreExecute() {
			progressDialog = MyProgressDialog.createDialog(mContext);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(mContext.getString(R.string.serach_devices));
			progressDialog.show();
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					inMonitor = false;
				}
			});
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			startTime = System.currentTimeMillis();

			// Each pass opens a fresh socket, sends one broadcast, drains replies until a 500 ms
			// silence, closes the socket, and sleeps one second.
			while (inMonitor) {
				try {
					socket = new DatagramSocket();
					SocketSendData sendData = udpAccesser.getSendData(socket, OrderUnit.GET_HTTP_SERVER, null, "00000000");
					InetAddress local = InetAddress.getByName(Settings.BROADCAST_ADDRESS);
					DatagramPacket sendSocket = new DatagramPacket(sendData.getSendDta(), sendData.getLength(), local,
							48831);
					socket.send(sendSocket);
					// When no packet arrives within 500 ms, receive throws SocketTimeoutException,
					// an IOException, which is the only way out of the inner loop below.
					socket.setSoTimeout(500);// 500毫秒

					byte[] buff = new byte[1024];
					DatagramPacket receivePacket = new DatagramPacket(buff, buff.length);

					// 持续接收回复，直到超时抛出异常
					try {
						// The loop keeps receiving even after a valid reply clears inMonitor, so
						// every sender that answers within the same 500 ms window is still
						// collected.
						while (true) {

							socket.receive(receivePacket);

							byte[] receiverDate = receivePacket.getData();
							long receiverLength = receivePacket.getLength();
							String result = udpAccesser.parseData(receiverDate, receiverLength);

							// Characters 48 to 56 hold four hex bytes of the sender's IP, so
							// "c0a80101" becomes 192.168.1.1. The port comes from characters 56 to
							// 60 through Other.Hexbackrow and a hex parse, and the name comes from
							// character 96 onward through Other.decode.
							if (result.length() == 160) {

								SearchData data = new SearchData();
								data.setIp(Integer.parseInt(result.substring(48, 50), 16) + "."
										+ Integer.parseInt(result.substring(50, 52), 16) + "."
										+ Integer.parseInt(result.substring(52, 54), 16) + "."
										+ Integer.parseInt(result.substring(54, 56), 16));
								data.setPort(Integer.parseInt(Other.Hexbackrow(result.substring(56, 60)), 16));
								data.setName(Other.decode(result.substring(96)));

								// Senders are deduplicated by IP, so repeated answers from one
								// phone across passes show up once.
								if (!checkIsExit(list, data)) {
									list.add(data);
								}
								inMonitor = false;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}

				// The ten-second limit is checked only after a full pass and is followed by the
				// one-second sleep, so a search can run slightly past ten seconds.
				if (System.currentTimeMillis() - startTime > 10 * 1000) {
					inMonitor = false;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			if (list.isEmpty()) {
				Toast.makeText(mContext, R.string.no_share_device, Toast.LENGTH_SHORT).show();

			} else {
				showSearchDialog(list);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Matches only on the IP string; port and name are ignored.
	 */
	private boolean checkIsExit(List<SearchData> list, SearchData datat) {

		for (SearchData data : list) {

			if (data.getIp().equals(datat.getIp())) {
				return true;
			}
		}
		return false;

	}

	private void showSearchDialog(List<SearchData> list) {
		String[] items = new String[list.size()];
		for (int index = 0; index < list.size(); index++) {
			items[index] = list.get(index).getName();
		}

		MMAlert.showAlert(mContext, mContext.getString(R.string.serach_share_device), items,
				null, new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {

						if (whichButton < list.size()) {
							new DownLoadFileTask().execute("http://" + list.get(whichButton).getIp() + ":" + list.get(whichButton).getPort() + "/");
						}
					}
				}, null).show();
	}

	class DownLoadFileTask extends AsyncTask<String, Integer, Boolean> {
		ProgressDialog progressDialog;
		DownLoadAccessser mDownLoadAccessser;

		@Override
		protected void onPreExecute() {
			mDownLoadAccessser = new DownLoadAccessser(mContext);

			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(mContext.getString(R.string.down_data));
			progressDialog.setMax(100);
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			DownloadParameter parameter = new DownloadParameter();
			// The saved file is the same cache temp.zip that parseZipToDB later unpacks.
			parameter.setSaveFilePath(Settings.CACHE_PATH + File.separator + "temp.zip");
			parameter.setTempFilePath(Settings.TEMP_PATH + File.separator + "temp.zip");

			mDownLoadAccessser.setOnProgressListener(new DownLoadAccessser.OnProgressListener() {
				@Override
				public void onProgress(long downSize, long totalSize) {
					// Converts bytes to a percentage, for example 300 of 1200 bytes gives 25.
					publishProgress((int) (downSize * 100 / totalSize));
				}
			}, 300);

			Boolean result = mDownLoadAccessser.execute(params[0], parameter);
			// The bar is set to 100 whatever the download outcome, before the dialog closes.
			publishProgress(100);
			// Removes any SharedData folder left in the cache before the new zip is unpacked into
			// that cache.
			File rootDir = new File(Settings.CACHE_PATH + File.separator + "SharedData");
			FileUtils.deleteFile(rootDir);

			// A null result from the downloader counts as failure.
			return result != null && result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result) {
				parseZipToDB();
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.err_get_data_fial), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Public, so the fixed cache temp.zip can be unpacked without running a download first.
	 */
	public void parseZipToDB() {
		String zipPath = Settings.CACHE_PATH + File.separator + "temp.zip";
		PasreZipTask pasreZipTask = new PasreZipTask();
		pasreZipTask.execute(zipPath);
	}

	class PasreZipTask extends AsyncTask<String, Void, Boolean> {
		MyProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			progressDialog = MyProgressDialog.createDialog(mContext);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(mContext.getString(R.string.parse_data));
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Unpacking and the database reset happen only if every entry stays inside the
				// cache folder; a rejected zip or any exception returns false.
				if (isZipInside(params[0], Settings.CACHE_PATH)) {
					ZipUnit.upZipFile(params[0], Settings.CACHE_PATH);
					mJsonAndDBUnit.resetDB();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Canonical paths resolve ".." and links, so an entry named "../x.json" ends up outside
		 * base and is rejected. The trailing separator keeps a sibling such as base path plus "2"
		 * from passing the prefix test.
		 */
		private boolean isZipInside(String zipPath, String baseDir) {
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(zipPath);
				File base = new File(baseDir).getCanonicalFile();
				String basePath = base.getPath();
				String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					String entryPath = new File(base, entries.nextElement().getName()).getCanonicalPath();
					if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
						return false;
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The device list is reloaded even when unpacking failed.
			mJsonAndDBUnit.restDeviceList();
			progressDialog.dismiss();
			if (!result) {
				Toast.makeText(mContext, mContext.getString(R.string.err_get_data_fial), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
