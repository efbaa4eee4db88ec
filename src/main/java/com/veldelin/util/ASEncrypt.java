/*
 * Works block by block through one read-write handle, which is closed even when reading or writing
 * throws.
 */
package com.veldelin.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 离线视频加密：文件逐字节与 key 异或，原地写回；同样的调用再做一次即还原
 */
public class ASEncrypt {
	public static void FileEncrypt(String path, char key) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(path, "rw");
		try {
			byte[] buffer = new byte[64 * 1024];
			long pos = 0;
			int len;
			while ((len = raf.read(buffer)) != -1) {
				for (int i = 0; i < len; i++) {
					// The compound assignment narrows to byte, so only the low eight bits of key
					// change the data.
					buffer[i] ^= key;
				}
				// Reading moved the file pointer past the block, so it is moved back to overwrite
				// those same bytes; after the write it sits at pos + len, where the next read
				// starts.
				raf.seek(pos);
				raf.write(buffer, 0, len);
				pos += len;
			}
		} finally {
			raf.close();
		}
	}
}
