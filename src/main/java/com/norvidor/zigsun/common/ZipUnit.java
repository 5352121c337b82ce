/*
 * ZipFolder walks the folder recursively, writing an entry ending in "/" for each directory and a
 * content entry for each file. upZipFile reverses this, creating folders and parent folders before
 * writing each file's bytes. Both stream through the same 4 KB buffer copy.
 */
package com.norvidor.zigsun.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Entries keep the packed folder's own name, so SharedData packed and unpacked into CACHE_PATH
 * gives CACHE_PATH/SharedData.
 */
public class ZipUnit {

	public static void ZipFolder(String srcDir, String zipPath) throws Exception {
		File src = new File(srcDir);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			zipFiles(src, src.getName(), out);
		} finally {
			out.close();
		}
	}

	private static void zipFiles(File file, String name, ZipOutputStream out) throws Exception {
		// listFiles is null for a plain file, which is how files and folders are told apart here.
		File[] files = file.listFiles();
		if (files != null) {
			// The empty folder entry lets empty folders come back when unpacked.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			for (File child : files) {
				zipFiles(child, name + "/" + child.getName(), out);
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	public static void upZipFile(String zipPath, String outDir) throws Exception {
		ZipFile zipFile = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made here as well, since a zip need not hold a folder entry
				// before the files inside it.
				file.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				try {
					copy(in, out);
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
