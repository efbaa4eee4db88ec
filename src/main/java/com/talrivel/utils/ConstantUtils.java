/*
 * Shows the text as a short toast; Toast needs to be called from a thread with a Looper, normally
 * the main thread.
 */
package com.talrivel.utils;

import android.content.Context;
import android.widget.Toast;

public class ConstantUtils {
	public static void showMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
