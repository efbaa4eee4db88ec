/*
 * Appends one line per call to a fixed file at the external storage root; the writer opens in
 * append mode, and failures are only printed.
 */
package com.veldelin.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

/**
 * 把下载地址记录到外部存储的记录文件里
 */
public class RecordInfo {
	public static void saveurl(String text) {
		try {
			FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "veldelin_record.txt"), true);
			writer.write(text + "\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
