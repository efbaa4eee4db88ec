/*
 * Mutable login outcome filled in through setters one field at a time. Until they are set, success
 * stays false and the String fields stay null, so a false success alone does not mean a failure
 * was reported.
 */
package com.veldelin.entity;

public class LoginResult {
	private String message;
	private int sS;
	private boolean iI;
	private boolean iP;
	private boolean success;
	private String alertMessage;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setsS(int sS) {
		this.sS = sS;
	}

	public void setiI(boolean iI) {
		this.iI = iI;
	}

	public void setiP(boolean iP) {
		this.iP = iP;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}
}
