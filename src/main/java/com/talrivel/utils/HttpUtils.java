/*
 * Shows a progress dialog the caller owns with a loading message, and dismisses it only while it
 * is showing, so calling dismiss a second time does nothing.
 */
package com.talrivel.utils;

import android.app.ProgressDialog;

public class HttpUtils {
	public static void showProgressDialog(ProgressDialog progressDialog) {
		progressDialog.setMessage("加载中...");
		progressDialog.show();
	}

	public static void exitProgressDialog(ProgressDialog progressDialog) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
