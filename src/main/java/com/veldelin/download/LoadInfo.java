/*
 * Holds a download's total size, completed amount and address as set at construction; only the
 * completed amount can be read.
 */
package com.veldelin.download;

/** 一个下载的总大小与已完成大小 */
public class LoadInfo {
	private int fileSize;
	private int complete;
	private String urlstring;

	public LoadInfo(int fileSize, int complete, String urlstring) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.urlstring = urlstring;
	}

	public int getComplete() {
		return complete;
	}
}
