/*
 * Shows and dismisses one shared, non-cancelable wait dialog; showWaitToast builds a new one only
 * when none is visible, and dismissWaitToast hides it and clears the reference.
 */
package com.veldelin.util;

import android.app.Dialog;
import android.content.Context;

import com.veldelin.activity.R;

public class DialogHelper {
	private static Dialog waitToast;

	public static void dismissWaitToast() {
		if (waitToast != null && waitToast.isShowing()) {
			waitToast.dismiss();
		}
		waitToast = null;
	}

	public static void showWaitToast(Context context) {
		if (waitToast == null || !waitToast.isShowing()) {
			waitToast = new Dialog(context,R.style.Dialog);
			waitToast.setCanceledOnTouchOutside(false);
			waitToast.setContentView(R.layout.wait_toast_layout);
			waitToast.show();
		}

	}
}
