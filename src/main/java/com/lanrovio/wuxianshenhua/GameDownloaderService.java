package com.lanrovio.wuxianshenhua;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file download service, declared in the manifest.
 */
public class GameDownloaderService extends DownloaderService {
}
