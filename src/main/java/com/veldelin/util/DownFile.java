/*
 * Two static helpers with no shared state: one creates a directory and its parents when it is
 * absent, and the other streams a URL's body into a file in 8 KiB chunks.
 */
package com.veldelin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到本地（pdf 阅读）
 */
public class DownFile {
	public static void CreateSdCardPath(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Any failure, from connecting to writing, is printed and swallowed, so the method always
	 * returns normally and the caller gets no signal.
	 */
	public static void iniDownload(String url, String file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
