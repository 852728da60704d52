/*
 * Tests under Robolectric how UncompressActivity prepares game data before starting GameActivity.
 * It covers first-run unpacking, the version stored in files.list, unpacking an expansion file
 * whose size is recorded in the obb.info.bin asset, failure reporting, a download the licence
 * refuses, and GameAlarmReceiver. The launch helpers drive the main looper in a polling loop with
 * a 20 second deadline, sleeping between rounds so that work off the main thread can post its
 * results. Tests that need an expansion file or size record create them first with obbFile and
 * bundleObbInfo.
 */
package com.lanrovio.wuxianshenhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UncompressActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the activity and runs the main looper until it has asked for the next one. */
    static Intent launch(UncompressActivity[] launched) throws InterruptedException {
        // The activity goes back through the one-element array, so callers get it as well as the
        // returned Intent.
        launched[0] = Robolectric.buildActivity(UncompressActivity.class).setup().get();
        // With 20 ms sleeps the loop runs about 1000 rounds at most; on timeout it returns null,
        // and callers fail with a NullPointerException at getComponent.
        long deadline = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(launched[0]).getNextStartedActivity()) == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // idle runs whatever the activity's background work has posted to the main thread,
            // including the startActivity call this loop waits for.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return next;
    }

    private File filesList() {
        return new File(app.getFilesDir(), "files.list");
    }

    @Test
    public void firstStartUnpacksDataAndStartsGame() throws Exception {
        UncompressActivity[] activity = new UncompressActivity[1];
        Intent next = launch(activity);

        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        File placeholder = new File(app.getFilesDir(), "data.bin/placeholder.txt");
        assertEquals("Placeholder game data.\n", new String(Files.readAllBytes(placeholder.toPath())));
        assertTrue(filesList().exists());
        // After a successful unpack no copy of data.bin may remain in the cache directory.
        assertFalse(new File(app.getCacheDir(), "data.bin").exists());
        ProgressBar progress = activity[0].findViewById(R.id.progressUncompress);
        // A finished unpack leaves the bar at 1000.
        assertEquals(1000, progress.getProgress());
        assertTrue(activity[0].isFinishing());
    }

    @Test
    public void storedVersionDecidesWhetherToUnpackAgain() throws Exception {
        // A stored v of 1 means the data is current, so nothing is unpacked and GameActivity
        // starts at once.
        Files.write(filesList().toPath(), "{\"v\":1}".getBytes());
        assertEquals(GameActivity.class.getName(), launch(new UncompressActivity[1]).getComponent().getClassName());
        assertFalse(new File(app.getFilesDir(), "data.bin").exists());

        // With v 0 the data is unpacked again and files.list is rewritten as {"v":1} plus a
        // newline.
        Files.write(filesList().toPath(), "{\"v\":0}".getBytes());
        launch(new UncompressActivity[1]);
        assertTrue(new File(app.getFilesDir(), "data.bin/placeholder.txt").exists());
        assertEquals("{\"v\":1}\n", new String(Files.readAllBytes(filesList().toPath())));
    }

    /** Adds obb.info.bin, holding the given size, to the assets that the app sees. */
    private void bundleObbInfo(long size) throws Exception {
        // Builds a one-entry zip holding assets/obb.info.bin as decimal text, for example the
        // bytes "1234" for size 1234, so addAssetPath adds that asset to the app's assets.
        File apk = new File(app.getCacheDir(), "obbinfo.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/obb.info.bin"));
            zip.write(Long.toString(size).getBytes());
        }
        AssetManager assets = app.getAssets();
        assets.addAssetPath(apk.getPath());
    }

    private File obbFile() {
        // Follows Helpers' layout for the main file at version code 1: <external
        // storage>/Android/obb/<package>/main.1.<package>.obb.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.lanrovio.wuxianshenhua/main.1.com.lanrovio.wuxianshenhua.obb");
    }

    @Test
    public void expansionFileOfRecordedSizeIsUnpacked() throws Exception {
        File obb = obbFile();
        obb.getParentFile().mkdirs();
        // The expansion zip holds one entry, extra.bin, whose bytes are the bundled data.bin, so
        // unpacking it must give extra.bin/placeholder.txt just as data.bin gives
        // data.bin/placeholder.txt.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
                InputStream data = app.getAssets().open("data.bin")) {
            zip.putNextEntry(new ZipEntry("extra.bin"));
            data.transferTo(zip);
        }
        // The recorded size equals the real length, so the file counts as complete and no download
        // starts.
        bundleObbInfo(obb.length());

        Intent next = launch(new UncompressActivity[1]);

        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(app.getFilesDir(), "data.bin/placeholder.txt").exists());
        assertTrue(new File(app.getFilesDir(), "extra.bin/placeholder.txt").exists());
        assertTrue(filesList().exists());
    }

    /** Launches the activity and runs the main looper until its text reads "could not be unpacked". */
    private UncompressActivity launchUntilFailure() throws InterruptedException {
        UncompressActivity activity = Robolectric.buildActivity(UncompressActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.textViewUncompress);
        long deadline = System.currentTimeMillis() + 20000;
        // Returns only when the failure text shows; it then checks that no files.list was written
        // and no activity started.
        while (!text.getText().toString().equals(app.getString(R.string.uncompose_failed))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.uncompose_failed), text.getText().toString());
        assertFalse(filesList().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return activity;
    }

    @Test
    public void failedCopyOrUnreadableExpansionFileShowsTheFailure() throws Exception {
        // A directory where the asset's cache copy goes makes the copy fail.
        File blocked = new File(app.getCacheDir(), "data.bin");
        blocked.mkdirs();
        launchUntilFailure();

        // Second case: the expansion file has the recorded size but is not a zip. data.bin still
        // unpacks, as the last assertion shows, yet the run fails and no files.list is written.
        blocked.delete();
        obbFile().getParentFile().mkdirs();
        Files.write(obbFile().toPath(), "not a zip".getBytes());
        bundleObbInfo(obbFile().length());
        launchUntilFailure();
        assertTrue(new File(app.getFilesDir(), "data.bin/placeholder.txt").exists());
    }

    @Test
    public void missingExpansionFileIsDownloadedAndTheRefusedLicenceEndsIt() throws Exception {
        // A size is recorded but no expansion file exists, so a download is required.
        bundleObbInfo(1234);
        ServiceController<GameDownloaderService> service = Robolectric.buildService(GameDownloaderService.class).create();
        Intent bind = new Intent(app, GameDownloaderService.class);
        // Routes the activity's bindService for this intent to the service's own binder, so the
        // activity and the service exchange messages.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, GameDownloaderService.class), service.get().onBind(bind));

        UncompressActivity activity = Robolectric.buildActivity(UncompressActivity.class).setup().get();
        // The activity only asks for the service to start; Robolectric records the intent without
        // running it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GameDownloaderService.class.getName(), started.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // onStartCommand reports the refused licence to the connected client, and the following
        // idle delivers that state to the activity.
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = activity.findViewById(R.id.textViewUncompress);
        assertEquals(app.getString(R.string.uncompose_obb_download_failed), text.getText().toString());
        assertFalse(filesList().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alarmReceiverStartsTheServiceOnlyWhileTheFileIsMissing() throws Exception {
        // With no expansion file present the receiver starts the download service.
        new GameAlarmReceiver().onReceive(app, new Intent());
        assertEquals(GameDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        obbFile().getParentFile().mkdirs();
        // Sixteen zero bytes do not match any recorded size, yet the file's presence alone stops
        // another start.
        Files.write(obbFile().toPath(), new byte[16]);
        new GameAlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
