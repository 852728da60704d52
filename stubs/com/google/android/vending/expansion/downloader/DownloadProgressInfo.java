package com.google.android.vending.expansion.downloader;

/**
 * Part of the replacement for the APK-expansion downloader library: how far a download has come.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
