package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replacement for the APK-expansion zip library, which no registry here serves: reads the file
 * entries of a zip file through java.util.zip.
 */
public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mFileName;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(ZipEntry entry) {
            mFileName = entry.getName();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }
    }

    private final ZipFile mZipFile;
    private final List<ZipEntryRO> mEntries = new ArrayList<ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
        Enumeration<? extends ZipEntry> entries = mZipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                mEntries.add(new ZipEntryRO(entry));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.toArray(new ZipEntryRO[0]);
    }

    /**
     * Null when the zip has no such entry.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        return entry == null ? null : mZipFile.getInputStream(entry);
    }
}
