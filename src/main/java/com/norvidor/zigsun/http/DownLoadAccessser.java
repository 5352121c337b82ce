package com.norvidor.zigsun.http;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL with an HTTP GET into the parameter's temporary file, then moves it to the
 * save path. The progress listener is called at most once per interval while data arrives.
 */
public class DownLoadAccessser {
	private static final int TIME_OUT = 10000;

	public interface OnProgressListener {
		void onProgress(long downSize, long totalSize);
	}

	private OnProgressListener mOnProgressListener;
	private int mInterval;

	public DownLoadAccessser(Context context) {
	}

	/**
	 * @param interval least time in ms between two progress calls
	 */
	public void setOnProgressListener(OnProgressListener onProgressListener, int interval) {
		mOnProgressListener = onProgressListener;
		mInterval = interval;
	}

	/**
	 * @return true once the whole file is at the save path, false on any failure
	 */
	public Boolean execute(String url, DownloadParameter parameter) {
		File tempFile = new File(parameter.getTempFilePath());
		File saveFile = new File(parameter.getSaveFilePath());
		HttpURLConnection connection = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// This is -1 when the server sends no length. Progress is then never reported and the
			// size check below is skipped.
			long totalSize = connection.getContentLength();
			// The temp file's folder may not exist yet.
			tempFile.getParentFile().mkdirs();
			in = connection.getInputStream();
			out = new FileOutputStream(tempFile);
			byte[] buffer = new byte[4096];
			long downSize = 0;
			// Starting from now means the first progress call comes no sooner than one interval
			// after reading begins.
			long lastTime = System.currentTimeMillis();
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				downSize += length;
				long now = System.currentTimeMillis();
				if (mOnProgressListener != null && totalSize > 0 && now - lastTime >= mInterval) {
					lastTime = now;
					mOnProgressListener.onProgress(downSize, totalSize);
				}
			}
			// Closed before the size check and rename so all bytes are on disk. Null stops finally
			// from closing it again.
			out.close();
			out = null;
			if (totalSize > 0 && downSize != totalSize) {
				return false;
			}
			saveFile.getParentFile().mkdirs();
			// An old file at the save path could otherwise make renameTo fail.
			saveFile.delete();
			return tempFile.renameTo(saveFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
