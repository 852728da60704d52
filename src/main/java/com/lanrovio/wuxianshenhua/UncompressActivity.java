/*
 * Prepares the game's data on first launch or after an update, then opens GameActivity. needCopy
 * compares the version in the bundled files.list with the copy in the files directory. When
 * unpacking is needed, checkObb may first wait for an expansion-file download; then decompressData
 * copies each .bin asset to the cache directory and has the native library unpack it on a pool of
 * ten threads. The static handler counts one message per finished archive: after the last asset it
 * runs copyObb, which does the same for each entry of the expansion file, and after the last entry
 * copyFilesList records the new files.list and starts the game. Progress views, counters and the
 * phase flag are static, so the handler, the worker threads and the static methods all share them.
 */
package com.lanrovio.wuxianshenhua;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.appsflyer.AppsFlyerLib;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Implements IDownloaderClient so the expansion-file download service can report its state and
 * progress back to this screen.
 */
public class UncompressActivity extends Activity implements IDownloaderClient {
    private static final String TAG = UncompressActivity.class.getSimpleName();
    final static double COPYPROGRESS = 0.2;
    final static String DATANAME = "data.bin";
    final static String LISTNAME = "files.list";
    final static String OBBINFONAME = "obb.info.bin";
    private static TextView mTextView;
    private static ProgressBar mProgress;
    final static int PROGRESSMAX = 1000;
    /**
     * Set in onCreate and used by the static handler and by copyFilesList, which have no instance
     * of their own.
     */
    private static UncompressActivity self;

    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;

    /**
     * Number of archives in the current phase; it is set before the first unpack task is queued,
     * so it is already final when the handler sees the first completion.
     */
    private static int mTotalNumber = 0;
    private static int mCopiedNumber = 0;

    /**
     * Phase flag read by the handler when the count is complete: 1 means the assets are done and
     * the expansion file comes next, 2 means the expansion file is done.
     */
    private static int mHandleWhat = 0;

    final static Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A negative what fills the bar and opens the game at once; any other value counts one
            // finished archive.
            if (msg.what < 0) {
                mProgress.setProgress(PROGRESSMAX);
                self.startGameActivity();
            } else {
                mCopiedNumber++;
                // For example, 3 of 12 archives done gives 3 * 1000 / 12 = 250.
                mProgress.setProgress(mCopiedNumber * PROGRESSMAX / mTotalNumber);
                if (mCopiedNumber == mTotalNumber) {
                    if (mHandleWhat == 1) {
                        self.copyObb();
                    } else if (mHandleWhat == 2) {
                        UncompressActivity.copyFilesList();
                    }
                }
            }
        }
    };

    /**
     * Must run before any NativeJniTools call; the error is logged and rethrown, so creating the
     * activity fails if the library is missing.
     */
    private void loadLibrary() {
        try {
            System.loadLibrary("xxxx");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("loadlibrary", ule.getMessage());
            throw ule;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppsFlyerLib.getInstance().setGCMProjectNumber("YOUR_GCM_PROJECT_NUMBER");
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");

        // Loaded before the unpack path starts, because the worker threads call into the native
        // library.
        loadLibrary();
        // Assigned before needCopy and checkObb, since the handler and copyFilesList reach the
        // activity only through this field.
        self = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_uncompress);

        // The views are bound before either branch below runs, because every later step writes to
        // them.
        mProgress = findViewById(R.id.progressUncompress);
        mProgress.setMax(PROGRESSMAX);
        mTextView = findViewById(R.id.textViewUncompress);

        MyApplication.getInstance().addActivity(this);

        // With nothing to unpack the game opens at once; otherwise the expansion-file check
        // decides whether a download comes before unpacking.
        if (!needCopy()) {
            startGameActivity();
        } else {
            checkObb();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    private void startGameActivity() {
        Intent intent = new Intent();
        intent.setClass(this, GameActivity.class);
        startActivity(intent);
        // Finishing here means Back from the game does not return to this screen.
        finish();
    }

    /**
     * Target directory for unpacked data and for the installed files.list.
     */
    private final String getRootDir() {
        return this.getFilesDir().getPath();
    }

    /**
     * Scratch directory: archives are copied here only so they can be passed to the native
     * unpacker as file paths, and each copy is deleted after it is unpacked.
     */
    private final String getDumpDir() {
        return this.getCacheDir().toString();
    }

    /**
     * Returns the long stored under key "v", or 0 when the text is not JSON or has no such key.
     */
    private long readVersion(String jsonString) {
        long version = 0;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            version = jsonObj.getLong("v");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Unpacking is needed when files.list is absent from the files directory, or when the bundled
     * version is greater than the installed one; for example, bundled v=5 against installed v=4
     * gives true. If the bundled list cannot be read, its version is 0, which is never greater, so
     * nothing is unpacked. files.list is written only after every archive is done, so an
     * interrupted run leaves the old or missing list and the work is repeated on the next launch.
     */
    private boolean needCopy() {
        boolean bRet = false;
        String folderTarget = getRootDir();
        File fileTarget = new File(folderTarget + "/" + LISTNAME);
        if (!fileTarget.exists()) {
            bRet = true;
        } else {
            long versionCur = 0;
            long versionLast = 0;
            try {
                InputStream inputStream = getAssets().open(LISTNAME);
                StringBuilder stringBuilder = new StringBuilder();
                byte[] buffer = new byte[1024];
                int iDataBuffer = 0;
                while ((iDataBuffer = inputStream.read(buffer)) != -1) {
                    stringBuilder.append(new String(buffer, 0, iDataBuffer));
                }
                inputStream.close();
                versionCur = readVersion(stringBuilder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                FileInputStream inputStream = new FileInputStream(fileTarget);
                StringBuilder stringBuilder = new StringBuilder();
                byte[] buffer = new byte[1024];
                int iDataBuffer = 0;
                while ((iDataBuffer = inputStream.read(buffer)) != -1) {
                    stringBuilder.append(new String(buffer, 0, iDataBuffer));
                }
                inputStream.close();
                versionLast = readVersion(stringBuilder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            bRet = versionCur > versionLast;
        }
        return bRet;
    }

    private void decompressData() {
        mTextView.setText(R.string.uncompose_txt);
        mProgress.setProgress(0);
        final String folderTarget = getRootDir();
        final String folderTemp = getDumpDir();
        // Works on its own thread so that copying assets does not block the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<String> listFiles = new ArrayList<String>(Arrays.asList(getAssets().list("")));
                    // The two control files are not archives and are skipped here; files.list is
                    // copied only at the very end.
                    listFiles.remove(LISTNAME);
                    listFiles.remove(OBBINFONAME);
                    mHandleWhat = 1;
                    mTotalNumber = 0;
                    mCopiedNumber = 0;
                    // Archives are counted before any task is queued, so the handler's total
                    // cannot change while completions arrive.
                    for (String fName : listFiles) {
                        if (fName.endsWith(".bin")) {
                            mTotalNumber++;
                        }
                    }
                    ExecutorService fixedThreadPool = Executors.newFixedThreadPool(10);
                    for (String fName : listFiles) {
                        if (fName.endsWith(".bin")) {
                            final String fileName = fName;
                            // Assets are copied one at a time on this thread; only the native
                            // unpacking runs in parallel, with up to ten archives at once.
                            InputStream inputStream = getAssets().open(fName);
                            FileOutputStream outputStream = null;
                            try {
                                File fileOutput = new File(folderTemp, fName);
                                outputStream = new FileOutputStream(fileOutput);

                                byte[] buffer = new byte[10240];
                                int iDataBuffer = 0;
                                while ((iDataBuffer = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, iDataBuffer);
                                }
                            } finally {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                                inputStream.close();
                            }

                            fixedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "NativeJniTools.unCompress7z asset:" + folderTemp + "/" + fileName);
                                    // Unpacks the cache copy into a path in the files directory
                                    // named after the archive, then deletes the copy and reports
                                    // one completion to the handler.
                                    NativeJniTools.unCompress7z(folderTemp + "/" + fileName,
                                            folderTarget + "/" + fileName);
                                    File f = new File(folderTemp, fileName);
                                    if (f.exists())
                                        f.delete();
                                    h.sendEmptyMessage(0);
                                }
                            });
                        }
                    }
                    // shutdown stops new submissions but lets the queued unpack tasks finish.
                    fixedThreadPool.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mTextView.setText(R.string.uncompose_failed);
                        }
                    });
                }
            }
        }).start();
    }

    public static void on7zProgress(int all, int now) {
        // Maps now/all onto 200 to 1000 and sends it as the message what; for example, now=1 and
        // all=4 gives 200 + 200 = 400.
        h.sendEmptyMessage((int) (200.0 + 800.0 * now / all));
    }

    /**
     * Runs on the handler's thread after the last asset archive. Without obb.info.bin, or without
     * an expansion file of the recorded size, it goes straight to writing files.list and opening
     * the game.
     */
    private void copyObb() {
        Log.d(TAG, "copyObb enter");
        if (!hasObb()) {
            copyFilesList();
        } else {
            ObbInfo info = getObbInfo();
            if (!Helpers.doesFileExist(self, info.fileName, info.fileSize, false)) {
                copyFilesList();
            } else {
                mTextView.setText(R.string.uncompose_obb);
                mProgress.setProgress(0);
                Log.d(TAG, "begin copyObb...");
                AsyncTask<Object, DownloadProgressInfo, Boolean> copyTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Boolean doInBackground(Object... params) {
                        final String folderTarget = getRootDir();
                        final String folderTemp = getDumpDir();
                        ExecutorService fixedThreadPool = Executors.newFixedThreadPool(10);

                        ObbInfo info = getObbInfo();
                        String fileName = info.fileName;
                        // Checked again inside the task; a missing file makes the task return
                        // false, and the failure text is then shown.
                        if (!Helpers.doesFileExist(self, fileName, info.fileSize, false)) {
                            return false;
                        }
                        // Turns the bare expansion file name into its full path in shared storage.
                        fileName = Helpers.generateSaveFileName(self, fileName);

                        // Copy buffer of 0x040000 = 262144 bytes.
                        byte[] buf = new byte[0x040000];
                        try {
                            ZipResourceFile zrf = new ZipResourceFile(fileName);
                            ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                            // Phase 2 and the entry count are set before the first entry is
                            // queued; the counter reset also discards the completions left over
                            // from the asset phase.
                            mHandleWhat = 2;
                            mTotalNumber = entries.length;
                            mCopiedNumber = 0;
                            long totalCompressedLength = 0;
                            for (ZipResourceFile.ZipEntryRO entry : entries) {
                                totalCompressedLength += entry.mCompressedLength;
                            }
                            long totalBytesRemaining = totalCompressedLength;
                            for (ZipResourceFile.ZipEntryRO entry : entries) {
                                // writing the file to local storage
                                File fileOutput = new File(folderTemp, entry.mFileName);
                                if (!fileOutput.exists()) {
                                    // Entry names may contain folders, so the parent directories
                                    // in the cache are created first.
                                    new File(fileOutput.getParent()).mkdirs();
                                }

                                FileOutputStream outputStream = new FileOutputStream(fileOutput);
                                long bytesRemaining = entry.mUncompressedLength;
                                DataInputStream dis = null;
                                try {
                                    dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
                                    while (bytesRemaining > 0) {
                                        // Reads at most one buffer at a time; for example, a
                                        // 600000-byte entry is read as 262144, 262144 and then
                                        // 75712 bytes.
                                        int bytesToRead = (int) ((bytesRemaining > buf.length)
                                                ? buf.length
                                                : bytesRemaining);
                                        // readFully blocks until the whole chunk has arrived, so
                                        // each write gets exactly bytesToRead bytes.
                                        dis.readFully(buf, 0, bytesToRead);
                                        outputStream.write(buf, 0, bytesToRead);
                                        bytesRemaining -= bytesToRead;
                                        totalBytesRemaining -= bytesToRead;
                                    }
                                } finally {
                                    if (dis != null) {
                                        dis.close();
                                    }
                                    outputStream.close();
                                }
                                final String fName = entry.mFileName;
                                // Unpacked in the same way as the assets: the cache copy goes into
                                // the files directory under the entry's name, is deleted
                                // afterwards, and one completion is reported.
                                fixedThreadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "NativeJniTools.unCompress7z obb:" + folderTemp + "/" + fName);
                                        NativeJniTools.unCompress7z(folderTemp + "/" + fName,
                                                folderTarget + "/" + fName);
                                        File f = new File(folderTemp, fName);
                                        if (f.exists())
                                            f.delete();
                                        h.sendEmptyMessage(0);
                                    }
                                });
                            }
                        } catch (IOException e) {

                            e.printStackTrace();
                            fixedThreadPool.shutdown();
                            return false;
                        }
                        fixedThreadPool.shutdown();
                        return true;
                    }


                    protected void onProgressUpdate(DownloadProgressInfo... values) {
                        onDownloadProgress(values[0]);
                        super.onProgressUpdate(values);
                    }

                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // On success nothing happens here; the handler moves on once the last
                        // entry has reported.
                        if (!result) {
                            mTextView.setText(R.string.uncompose_failed);
                        }
                    }
                };
                copyTask.execute(new Object());
            }
        }

    }

    /**
     * Static so the handler can call it. Copying the bundled files.list into the files directory
     * records the new version for needCopy. A copy error is only logged and the game opens anyway,
     * so the next launch does the unpacking again.
     */
    public static void copyFilesList() {
        try {
            InputStream inputStream = self.getAssets().open(LISTNAME);

            File fileOutput = new File(self.getRootDir(), LISTNAME);
            FileOutputStream outputStream = new FileOutputStream(fileOutput);

            byte[] buffer = new byte[1024];
            int iDataBuffer = 0;
            while ((iDataBuffer = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, iDataBuffer);
            }
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProgress.setProgress(PROGRESSMAX);
        self.startGameActivity();
    }

    /**
     * Name of the main expansion file for the installed version code, and the size it must have.
     */
    public final class ObbInfo {
        String fileName;
        long fileSize;
    }

    private int getVersionCode() {
        // Stays -1 when the package info cannot be read, which makes getObbInfo return null.
        int versionCode = -1;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Without obb.info.bin, or with the expansion file of the recorded size, the assets are
     * unpacked first and the expansion file after them, from the handler. A missing expansion file
     * is downloaded first: the stub follows the download, and a completed one starts the unpack.
     */
    private void checkObb() {

        if (!hasObb()) {
            decompressData();
        } else {
            ObbInfo info = getObbInfo();
            if (!Helpers.doesFileExist(this, info.fileName, info.fileSize, false)) {
                try {
                    Intent notifierIntent = new Intent(this, UncompressActivity.class);
                    // The pending intent lets the download service's notification bring this
                    // activity back to the front.
                    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                            pendingIntent, GameDownloaderService.class);
                    // When a download is started, a client stub is created and the method returns;
                    // onStart then connects the stub, and onDownloadStateChanged continues once
                    // the download completes.
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                                GameDownloaderService.class);
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            decompressData();
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        Log.d(TAG, "onServiceConnected");
        // Registers the stub's messenger with the service so state and progress updates reach this
        // client.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(TAG, "onDownloadStateChanged:" + newState);
        switch (newState) {
            case IDownloaderClient.STATE_COMPLETED:
                // The assets are unpacked first; when they are done, the handler runs copyObb,
                // which now finds the downloaded file.
                decompressData();
                break;
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                // Failures only show the message; no retry is started here.
                mTextView.setText(R.string.uncompose_obb_download_failed);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Log.d(TAG, "onDownloadProgress：" + progress.mOverallProgress + "/" + progress.mOverallTotal);
        // Multiplies before dividing so that small fractions are not truncated to zero; for
        // example, 50 of 200 units gives 250.
        mProgress.setProgress((int) (PROGRESSMAX * progress.mOverallProgress / progress.mOverallTotal));
    }

    @Override
    protected void onStart() {
        // The stub exists only while a download is pending, and is connected only while the
        // activity is started.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }


    /**
     * Returns null when the version code is unknown or obb.info.bin cannot be read; otherwise the
     * file name comes from the version code and the size from the asset's text.
     */
    public ObbInfo getObbInfo() {

        ObbInfo info = null;
        int versionCode = getVersionCode();
        if (versionCode >= 0) {
            String obbInfo = "";
            try {
                InputStream inputStream = getAssets().open(OBBINFONAME);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line = br.readLine();
                boolean isFirstLine = true;
                // Lines are joined with newlines, so the file must hold a single decimal number;
                // any extra line or other text makes Long.parseLong throw.
                while (line != null) {
                    if (!isFirstLine)
                        obbInfo += "\n";
                    obbInfo += line;
                    line = br.readLine();
                    isFirstLine = false;
                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return info;
            }
            info = new ObbInfo();
            info.fileName = Helpers.getExpansionAPKFileName(this, true, versionCode);
            info.fileSize = Long.parseLong(obbInfo);
        }
        return info;
    }

    /**
     * True only if obb.info.bin can be opened from the assets; its contents are not read here.
     */
    public boolean hasObb() {
        try {
            InputStream inputStream = getAssets().open(OBBINFONAME);
            if (inputStream != null) {
                inputStream.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}
