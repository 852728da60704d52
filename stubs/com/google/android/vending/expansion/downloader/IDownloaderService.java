package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Part of the replacement for the APK-expansion downloader library: the download service as its
 * client sees it.
 */
public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
