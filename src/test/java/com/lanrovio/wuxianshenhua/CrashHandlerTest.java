package com.lanrovio.wuxianshenhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** An exception that nothing catches, as the process's default handler receives it. */
    private Intent crash() {
        // Calls the handler directly instead of throwing, so the test thread goes on, and
        // ShadowProcess records the kill for the assertion below.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // The handler starts CrashHandler through the application, so the intent is read from the
        // application's shadow.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void uncaughtExceptionOpensCrashHandler() {
        Intent intent = crash();

        assertEquals(CrashHandler.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        String uuid = intent.getStringExtra("UUID");
        assertTrue(intent.getStringExtra("JAVAStackTrace").contains("IllegalStateException: boom"));
        // The dump path is the cache dir plus UUID.dmp, built from the same UUID that the UUID
        // extra carries.
        assertEquals(new File(app.getCacheDir(), uuid + ".dmp").getPath(), intent.getStringExtra("dumppath"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Opens CrashHandler for a crash, with an operation log, and presses its report button. */
    private String report() throws Exception {
        Intent intent = crash();
        // Written after the crash and before CrashHandler starts, so the report has a loc.log to
        // include.
        Files.write(new File(app.getFilesDir(), "loc.log").toPath(), "entered server 4\n".getBytes());
        CrashHandler handler = Robolectric.buildActivity(CrashHandler.class, intent).setup().get();
        handler.findViewById(R.id.report).performClick();
        // The report finishes on its own schedule, so this loop keeps running main-looper tasks
        // until CrashHandler is finishing, for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!handler.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return intent.getStringExtra("UUID");
    }

    @Test
    public void reportIsZippedAndUploadedToTheFtpServer() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        // The remote folder has to exist in the user's home before the upload can store a file
        // there.
        new File(home, app.getString(R.string.crash_ftp_remotepath)).mkdir();
        BaseUser user = new BaseUser();
        user.setName(app.getString(R.string.crash_ftp_username));
        user.setPassword(app.getString(R.string.crash_ftp_password));
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(Integer.parseInt(app.getString(R.string.crash_ftp_port)));
        factory.addListener("default", listener.createListener());
        FtpServer server = factory.createServer();
        server.start();
        try {
            String uuid = report();
            // CrashHandler logs its upload result under tag "1"; this waits for the success line.
            GameActivityTest.awaitLog("1", "ftpUpload secceed!");
            File local = new File(app.getCacheDir(), uuid + ".zip");
            long deadline = System.currentTimeMillis() + 5000;
            // The local zip may be deleted shortly after the success line, so the test waits up to
            // 5 seconds for it to disappear.
            while (local.exists() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }

            File uploaded = new File(home, app.getString(R.string.crash_ftp_remotepath) + "/" + uuid + ".zip");
            List<String> names = new ArrayList<>();
            try (ZipFile zip = new ZipFile(uploaded)) {
                zip.stream().map(ZipEntry::getName).forEach(names::add);
                assertEquals("entered server 4\n", new String(zip.getInputStream(zip.getEntry("loc.log")).readAllBytes()));
                assertTrue(new String(zip.getInputStream(zip.getEntry(uuid + ".jmp")).readAllBytes()).contains("boom"));
            }
            // The entries come in this order: the .jmp stack trace first, then loc.log.
            assertEquals(Arrays.asList(uuid + ".jmp", "loc.log"), names);
            // After a successful upload, the zip, the .jmp file and loc.log are all removed.
            assertFalse(local.exists());
            assertFalse(new File(app.getCacheDir(), uuid + ".jmp").exists());
            assertFalse(new File(app.getFilesDir(), "loc.log").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void uploadFailsWithNoFtpServerListening() throws Exception {
        String uuid = report();
        GameActivityTest.awaitLog("1", "ftpUpload Failed!FTP Client Error");
        // When the upload fails, the zip stays in the cache dir.
        assertTrue(new File(app.getCacheDir(), uuid + ".zip").exists());
    }
}
