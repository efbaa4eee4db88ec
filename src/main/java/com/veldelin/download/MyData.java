/*
 * Carries one download's progress and error state as a Serializable broadcast extra; the three
 * error booleans tell which kind of failure was reported.
 */
package com.veldelin.download;

import java.io.Serializable;

public class MyData implements Serializable {
 
	private static final long serialVersionUID = -7364745523026745311L;
 
	public boolean flag;
	public boolean serverError;
	public int progress;
	public int max;
	public String courseid;
	public boolean downloadError;
	public boolean downloadTimeOutError;
	
	
	/**
	 * Only flag and progress take part in hashCode and equals, so updates for different courses or
	 * errors that share these values are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (flag ? 1231 : 1237);
		result = prime * result + progress;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MyData other = (MyData) obj;
		if (flag != other.flag)
			return false;
		 if (progress != other.progress)
				return false;
		return true;
	}
	
	
 
}
