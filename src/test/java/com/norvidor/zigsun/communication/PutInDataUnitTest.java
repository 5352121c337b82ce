/*
 * Calls PutInDataUnit.parseZipToDB on archives it writes by hand into Settings.CACHE_PATH as
 * temp.zip. One archive holds an entry that leads out of the cache folder, the other is cut short.
 * Each test waits for the progress dialog to close and then checks what was and was not written:
 * no escaped file and no unpacked data in the first case, and an error toast with the stored
 * position unchanged in the second. tearDown closes the database helper that the import opens.
 */
package com.norvidor.zigsun.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.StandInTesting;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.JsonAndDBUnit;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.SharedPreferencesUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PutInDataUnitTest {

	@After
	public void tearDown() {
		JsonAndDBUnit.closeDataBaseHelper();
	}

	@Test
	public void aZipWithAnEntryOutsideTheCacheFolderIsNotUnpacked() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String cache = Settings.CACHE_PATH + "/SharedData";
		// The SharedData folder is emptied first, so a device_list found afterwards can only come
		// from this archive.
		FileUtils.deleteFile(new File(cache));
		new File(cache).mkdirs();
		// an earlier import's copy; without any phone_dpi resetDB stops on a null (see report)
		FileUtils.saveStringToFile("[{\"window_h\":1,\"window_w\":1}]", cache + "/phone_dpi");
		// The file the ../escaped entry would create if it were unpacked relative to CACHE_PATH.
		File outside = new File(new File(Settings.CACHE_PATH).getParentFile(), "escaped");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Settings.CACHE_PATH + "/temp.zip"));
		zip.putNextEntry(new ZipEntry("SharedData/device_list"));
		zip.write("[]".getBytes());
		zip.putNextEntry(new ZipEntry("../escaped"));
		zip.write("x".getBytes());
		zip.close();

		new PutInDataUnit(activity).parseZipToDB();
		StandInTesting.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(outside.exists());
		// The valid entry is not unpacked either, so the whole archive is refused and not just the
		// bad entry.
		assertFalse(new File(cache, "device_list").exists());
	}

	@Test
	public void aDownloadCutShortIsReportedAndTheSavedDataStays() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A stored position that a completed import could change; it must read 2 after the
		// failure.
		SharedPreferencesUnit.putNewPosition("a0b1c2000002", 2);
		// the download removes the earlier copy, then only half of the archive arrives
		FileUtils.deleteFile(new File(Settings.CACHE_PATH + "/SharedData"));
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(whole);
		zip.putNextEntry(new ZipEntry("SharedData/device_list"));
		zip.write("[]".getBytes());
		zip.close();
		// Keeps the first half of the archive's bytes, with integer division on the size, so the
		// zip has no end and cannot be read.
		FileUtils.saveBytesToFile(Arrays.copyOf(whole.toByteArray(), whole.size() / 2), new File(Settings.CACHE_PATH, "temp.zip"));

		new PutInDataUnit(activity).parseZipToDB();
		StandInTesting.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.err_get_data_fial), ShadowToast.getTextOfLatestToast());
		assertEquals(2, SharedPreferencesUnit.getPosition("a0b1c2000002"));
	}
}
