package com.lanrovio.wuxianshenhua;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
