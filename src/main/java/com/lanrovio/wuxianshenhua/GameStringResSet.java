package com.lanrovio.wuxianshenhua;

/**
 * Words on GameEditBoxDialog's button.
 */
public class GameStringResSet {
	public static String mFinish = "Done";
	public static String mNext = "Next";
}
