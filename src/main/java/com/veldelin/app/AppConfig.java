package com.veldelin.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置（如登录 cookie），保存在 SharedPreferences 中，重启后仍在
 */
public class AppConfig {
	private SharedPreferences sp;

	/**
	 * Every getAppConfig call builds a new wrapper, but all of them open the same "app_config"
	 * preferences, so values written through one are seen through the others.
	 */
	private AppConfig(Context context) {
		sp = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
	}

	public static AppConfig getAppConfig(Context context) {
		return new AppConfig(context);
	}

	public String get(String key) {
		// Returns null when the key has never been set.
		return sp.getString(key, null);
	}

	public void set(String key, String value) {
		// commit writes synchronously and returns only after the value is stored.
		sp.edit().putString(key, value).commit();
	}
}
