package com.bravalio.platform.android;

import android.app.Activity;

/** Values the game sets before it calls the purchase module. */
public class Constant {
	/** The game's Activity: database context, UI thread and toasts. */
	public static Activity activity;
	public static String channelID = "";
	public static String purchaseExtra = "";
	/** The platform server's address; the game sets it. */
	public static String platformURL;
}
