package com.lanrovio.wuxianshenhua;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the live activities, so that the game can end them all, and sends an uncaught exception to
 * CrashHandler, which runs in its own process.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String uuid = UUID.randomUUID().toString();
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				Intent intent = new Intent(MyApplication.this, CrashHandler.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("UUID", uuid);
				intent.putExtra("JAVAStackTrace", trace.toString());
				// Where the engine writes its native dump for this UUID, if it wrote one.
				intent.putExtra("dumppath", getCacheDir().getPath() + "/" + uuid + ".dmp");
				startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every registered activity and ends the process.
	 */
	public synchronized void exit() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
