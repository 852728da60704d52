/*
 * Declares entry points implemented in the native library that UncompressActivity loads; the Java
 * side keeps no state and only passes arguments through. In the code shown, only unCompress7z is
 * called, once per archive, and its int result is not checked.
 */
package com.lanrovio.wuxianshenhua;

public class NativeJniTools {
	public static native void setRootPath(String dataPath, String extraDataPath);
	public static native void init(int width, int height);
	public static native void step();
	public static native String getWindowText(String msg);
	public static native void sendPlatformMsg(String type, String msg);
	public static native int unCompress7zFolder(String zipPath, String descDir);
	public static native int unCompress7z(String zipPath, String descDir);
	public static native boolean touchEvent(int action, float x, float y, int what);
	public static native boolean touchEventMulti(int[] datas);
	public static native void hideBackground(boolean hide);
	public static native void setWindowText(String idx, String msg, boolean opt);
}
