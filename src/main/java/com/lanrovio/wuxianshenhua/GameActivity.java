/*
 * Runs the game screen and answers the engine's callbacks. onCreate sets the engine's root paths,
 * puts a GameEditText under a full-size GameGLSurfaceView, registers itself with Natives and
 * starts Platform with Initialize. Replies to engine requests go back as key/value pairs through
 * sendPlatformMsg. Keyboard requests go through GameGLSurfaceView.sHandler, and mEditTextInfos is
 * read and changed only inside runOnUiThread runnables. Account, server and payment calls are
 * passed on to Platform.doAction, with any arguments as a String array.
 */
package com.lanrovio.wuxianshenhua;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.vending.expansion.downloader.Helpers;

import game.Jni.Natives;
import platform.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The game screen. The engine draws on a GameGLSurfaceView, with a GameEditText behind it for the
 * soft keyboard, and calls back through game.Jni.Natives, for which this activity is the listener.
 * The engine calls on its own thread, so work on views goes to the UI thread.
 */
public class GameActivity extends Activity implements Natives.EventListener {
	private static final String TAG = GameActivity.class.getSimpleName();
	/**
	 * Request code that onActivityResult checks, so that only results from pickPicture's chooser
	 * are handled.
	 */
	static final int REQUEST_PICK_PICTURE = 1;

	private GameGLSurfaceView mGLSurfaceView;
	private Platform mPlatform;
	/**
	 * Field descriptions collected by setEditTextInfo in call order. setClickEditbox gives the
	 * dialog a copy, so a later add or clear does not change a dialog that is already open.
	 */
	private final ArrayList<GameEditTextInfo> mEditTextInfos = new ArrayList<GameEditTextInfo>();
	/**
	 * Target name and folder of the pending pick. They are kept from pickPicture until
	 * onActivityResult, because the result arrives in a separate call.
	 */
	private String mPickFileName;
	private String mPickPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered so that MyApplication.exit can finish this activity; onDestroy removes it
		// again.
		MyApplication.getInstance().addActivity(this);
		// The files dir holds what UncompressActivity unpacked; the save folder the expansion files.
		NativeJniTools.setRootPath(getFilesDir().getPath(), Helpers.getSaveFilePath(this));

		final FrameLayout layout = new FrameLayout(this);
		final GameEditText editText = new GameEditText(this);
		// The edit text is added first, so the surface view, which is added after it, is drawn
		// over it.
		layout.addView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mGLSurfaceView = new GameGLSurfaceView(this);
		mGLSurfaceView.setGameRenderer(new GameRenderer());
		mGLSurfaceView.setGameEditText(editText);
		layout.addView(mGLSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		// From here on, the engine's callbacks arrive at this activity's EventListener methods.
		Natives.setListener(this);
		mPlatform = new Platform(this, new GameActionRunable(this));
		mPlatform.doAction(Platform.Initialize, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passed on so the surface view pauses and resumes its rendering together with the
		// activity.
		mGLSurfaceView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLSurfaceView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().removeActivity(this);
	}

	@Override
	public void runOnGLThread(Runnable r) {
		// Queued on the GL thread, where the renderer calls the engine, instead of running on the
		// caller's thread.
		mGLSurfaceView.queueEvent(r);
	}

	@Override
	public void ExitGame() {
		// Posted to the UI thread because the engine calls from its own thread and exit finishes
		// activities.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyApplication.getInstance().exit();
			}
		});
	}

	/**
	 * Non-zero opens the keyboard on the GameEditText, zero closes it.
	 */
	@Override
	public void EnableSoftKeyBD(int enable) {
		if (enable != 0) {
			// Opening sends an empty string as the message object; closing sends no object.
			GameGLSurfaceView.sHandler.obtainMessage(GameGLSurfaceView.HANDLER_OPEN_IME_KEYBOARD, "").sendToTarget();
		} else {
			GameGLSurfaceView.sHandler.sendEmptyMessage(GameGLSurfaceView.HANDLER_CLOSE_IME_KEYBOARD);
		}
	}

	/**
	 * Sends "" when the device id may not be read.
	 */
	@Override
	public void OnRequestImei() {
		String imei = "";
		try {
			// getDeviceId can also return null, and the reply below turns that into "" too.
			imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			Log.w(TAG, "device id not readable", e);
		}
		mGLSurfaceView.sendPlatformMsg("imei", imei == null ? "" : imei);
	}

	@Override
	public void setEditTextInfo(final String wndname, final String HintText, final int length, final int Masked, final int type) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEditTextInfos.add(new GameEditTextInfo(wndname, HintText, length, Masked, type));
			}
		});
	}

	@Override
	public void setClickEditbox(final String wndname) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new GameEditBoxDialog(GameActivity.this, wndname, new ArrayList<GameEditTextInfo>(mEditTextInfos)).show();
			}
		});
	}

	@Override
	public void clearLastEditTextInfo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEditTextInfos.clear();
			}
		});
	}

	@Override
	public void onRequestSdcardPath() {
		mGLSurfaceView.sendPlatformMsg("sdcardpath", Environment.getExternalStorageDirectory().getPath());
	}

	/**
	 * Lets the user pick an image; onActivityResult saves it as PicPath/fileName.
	 */
	@Override
	public void pickPicture(String fileName, String PicPath) {
		mPickFileName = fileName;
		mPickPath = PicPath;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and results without a URI return here, and the
		// engine gets no reply.
		if (requestCode != REQUEST_PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		File picture = new File(mPickPath, mPickFileName);
		try {
			// Creates the folder the engine named, so that copy can open the file inside it.
			picture.getParentFile().mkdirs();
			copy(getContentResolver().openInputStream(data.getData()), picture);
			// The engine is told only after copy has written and closed the file; on an
			// IOException it gets no message.
			mGLSurfaceView.sendPlatformMsg("pickPicture", picture.getPath());
		} catch (IOException e) {
			Log.e(TAG, "pickPicture failed", e);
		}
	}

	/**
	 * Available and total memory, in MB.
	 */
	@Override
	public void onRequestMemoryInfo() {
		ActivityManager.MemoryInfo info = getMemoryInfo();
		// Shifting right by 20 turns bytes into whole MB, rounding down: 512L << 20 bytes gives
		// 512. The reply is "avail,total", for example "512,2048".
		mGLSurfaceView.sendPlatformMsg("memoryinfo", (info.availMem >> 20) + "," + (info.totalMem >> 20));
	}

	/**
	 * Copies every asset file into the files dir; folders are passed over.
	 */
	@Override
	public void CopyFilesBundleToDocument() {
		try {
			// Lists only the top level of the assets.
			for (String name : getAssets().list("")) {
				CopyFileBundleToDocument(name);
			}
		} catch (IOException e) {
			Log.e(TAG, "asset list failed", e);
		}
	}

	@Override
	public void CopyFileBundleToDocument(String apkPath) {
		try {
			// The file keeps the asset's name under the files dir, and an existing file of that
			// name is overwritten.
			copy(getAssets().open(apkPath), new File(getFilesDir(), apkPath));
		} catch (IOException e) {
			// A missing asset, or a name that cannot be opened, ends here, and
			// CopyFilesBundleToDocument's loop goes on to the next name.
			Log.w(TAG, "not copied: " + apkPath);
		}
	}

	private static void copy(InputStream in, File target) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(target);
			// Copies in 10240-byte chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[10240];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			in.close();
		}
	}

	@Override
	public String GetAppVersionInBundle() {
		try {
			// Any exception, such as the package not being found, gives "".
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Free space on the external storage, in MB.
	 */
	@Override
	public int getAvailaleExternalStorageSize() {
		// Bytes free to this app, shifted right by 20 to whole MB before the int cast.
		return (int) (new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() >> 20);
	}

	/**
	 * Free memory, in MB.
	 */
	@Override
	public int getAvailaleMemorySize() {
		return (int) (getMemoryInfo().availMem >> 20);
	}

	private ActivityManager.MemoryInfo getMemoryInfo() {
		// Filled in by ActivityManager.getMemoryInfo; both memory methods use it.
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info;
	}

	@Override
	public void Login() {
		mPlatform.doAction(Platform.Login, null);
	}

	@Override
	public void Logout() {
		mPlatform.doAction(Platform.Logout, null);
	}

	/**
	 * The four values go on as Strings, in the order that Platform.Pay reads them.
	 */
	@Override
	public void Pay(int order_number, float radio, int price, int serverid) {
		// order_number and serverid become decimal strings, and radio comes from Float.toString,
		// so 0.5f gives "0.5".
		mPlatform.doAction(Platform.Pay, new String[]{String.valueOf(order_number), String.valueOf(radio),
				String.valueOf(price), String.valueOf(serverid)});
	}

	@Override
	public void openBBS() {
		mPlatform.doAction(Platform.BBS, null);
	}

	@Override
	public void EnterServer(int serverid) {
		// The only argument is the server id as a decimal String.
		mPlatform.doAction(Platform.EnterServer, new String[]{String.valueOf(serverid)});
	}

	@Override
	public void roleLogin() {
		mPlatform.doAction(Platform.RoleLogin, null);
	}
}
