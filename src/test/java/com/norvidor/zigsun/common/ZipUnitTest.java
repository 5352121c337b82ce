/*
 * Packs a SharedData folder holding a text file and a nested binary file into a zip, unpacks it
 * into another folder, and checks both come back under SharedData with the same content, the bytes
 * read back as hex.
 */
package com.norvidor.zigsun.common;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class ZipUnitTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void packsAFolderUnderItsOwnNameAndUnpacksIt() throws Exception {
		File shared = folder.newFolder("SharedData");
		FileUtils.saveStringToFile("[]", shared + "/device_list");
		FileUtils.saveBytesToFile(new byte[] { 1, 2, (byte) 0xff }, shared + "/IrData/a1", "key_1_2");
		String zip = folder.getRoot() + "/temp.zip";
		ZipUnit.ZipFolder(shared.getPath(), zip);
		File out = folder.newFolder("cache");
		ZipUnit.upZipFile(zip, out.getPath());
		assertEquals("[]", FileUtils.getStringByFile(out + "/SharedData/device_list"));
		// getCodeByFilePath gives the file as hex, so the bytes 1, 2 and 0xff read as "0102ff".
		assertEquals("0102ff", FileUtils.getCodeByFilePath(out + "/SharedData/IrData/a1/key_1_2"));
	}
}
