package com.norvidor.zigsun.common;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IR codes travel as hex strings and are stored as raw bytes, one file each.
 */
public class FileUtils {

	/**
	 * Hex string to bytes, e.g. "0aff" gives {0x0a, 0xff}.
	 */
	public static byte[] stringToByte(String hex) {
		// An odd length drops the last digit. Non-hex characters throw NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Parsed as an int, then cast, so "ff" becomes the byte -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * The file's bytes as a lower-case hex string, or null when it cannot be read.
	 */
	public static String getCodeByFilePath(String path) {
		byte[] bytes = readFile(new File(path));
		if (bytes == null) {
			return null;
		}
		StringBuilder code = new StringBuilder();
		for (byte b : bytes) {
			// Masking makes the byte unsigned, so -1 prints as "ff", not "ffffffff".
			code.append(String.format("%02x", b & 0xff));
		}
		return code.toString();
	}

	public static void saveBytesToFile(byte[] bytes, String dir, String name) {
		// mkdirs makes missing parents and does nothing when the folder exists.
		new File(dir).mkdirs();
		saveBytesToFile(bytes, new File(dir, name));
	}

	public static void saveBytesToFile(byte[] bytes, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveBitmapToFile(Bitmap bitmap, String path) {
		try {
			File file = new File(path);
			// Parent folders are made first. PNG is lossless, so quality 100 has no effect.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveStringToFile(String content, String path) {
		try {
			// Written as UTF-8, matching getStringByFile.
			saveBytesToFile(content.getBytes("UTF-8"), new File(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file's text, or null when it is missing.
	 */
	public static String getStringByFile(String path) {
		byte[] bytes = readFile(new File(path));
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readFile(File file) {
		// Missing files and folders both give null.
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] bytes = new byte[(int) file.length()];
				int read = 0;
				// read may return fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends.
				while (read < bytes.length) {
					int n = in.read(bytes, read, bytes.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
				return bytes;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static void copyFile(File srcFile, File desFile) {
		byte[] bytes = readFile(srcFile);
		if (bytes != null) {
			// The destination's folders are made only when the source could be read.
			desFile.getParentFile().mkdirs();
			saveBytesToFile(bytes, desFile);
		}
	}

	/**
	 * Copies the folder's files and subfolders into the destination folder.
	 */
	public static void copyFileFolder(String srcDir, String desDir) {
		File[] files = new File(srcDir).listFiles();
		if (files == null) {
			return;
		}
		new File(desDir).mkdirs();
		for (File file : files) {
			if (file.isDirectory()) {
				// Subfolders are copied recursively under the same name in the destination.
				copyFileFolder(file.getPath(), desDir + File.separator + file.getName());
			} else {
				copyFile(file, new File(desDir, file.getName()));
			}
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteFile(File file) {
		// Children go first, since File.delete removes only empty folders. A plain file lists as
		// null.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteFile(child);
			}
		}
		// A failed delete is ignored.
		file.delete();
	}
}
