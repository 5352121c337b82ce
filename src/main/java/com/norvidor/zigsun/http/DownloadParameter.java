/*
 * Holds two file paths for a download, the final save path and a temporary path, as a plain
 * mutable pair with no checks.
 */
package com.norvidor.zigsun.http;

public class DownloadParameter {
	private String saveFilePath;
	private String tempFilePath;
	
	public String getSaveFilePath() {
		return saveFilePath;
	}
	
	public void setSaveFilePath(String saveFilePath) {
		this.saveFilePath = saveFilePath;
	}
	
	public String getTempFilePath() {
		return tempFilePath;
	}
	
	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}
}
