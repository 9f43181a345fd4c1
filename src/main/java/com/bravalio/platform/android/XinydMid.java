package com.bravalio.platform.android;

public class XinydMid {
	/** The platform server's method for an API name. */
	public static String mid(String apiName) {
		return apiName;
	}
}
