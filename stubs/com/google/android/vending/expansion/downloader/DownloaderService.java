package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Part of the replacement for the APK-expansion downloader library. It stands in for Google Play's
 * download service, which may fetch an expansion file only after Google Play's licensing server has
 * granted the app a licence. That server cannot be had here and its stand-in refuses every request,
 * so a started download always ends in STATE_FAILED_UNLICENSED. The state goes to the connected
 * client, and a client that connects is told the current one.
 */
public class DownloaderService extends Service {
    private static final int STATE_NONE = 0;

    private int mState = STATE_NONE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                if (mState != STATE_NONE) {
                    notifyClient();
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licensing server's stand-in refuses, so the download never starts.
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        notifyClient();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void notifyClient() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                    mState, 0));
        } catch (RemoteException e) {
            mClient = null;
        }
    }
}
