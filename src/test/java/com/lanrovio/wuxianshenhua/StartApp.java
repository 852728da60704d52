/*
 * Runs the launcher activity named by the manifest's launch intent through create, start,
 * postCreate, resume and visible. It then runs the main looper for up to 30 seconds, until that
 * activity starts another one. It prints the uncompress screen's text and progress before and
 * after this, then every file under the files dir with its size, then the next activity. If there
 * is a next activity, GameActivity is set up from its intent. The engine's tag-xxxx log lines are
 * printed at the end in either case.
 */
package com.lanrovio.wuxianshenhua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: starts the program as Android would, under Robolectric, on a fresh data folder, and
 * prints what a user would see. Left out of the plain test run; start it by name (README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry, so the run follows whichever
        // activity the app declares there.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Launching " + launcher.getName());
        // Only create runs at first, so show can print the screen before start and resume begin
        // the work.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();
        Activity activity = controller.get();
        show(activity);
        controller.start().postCreate(null).resume().visible();

        Intent next;
        long deadline = System.currentTimeMillis() + 30000;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // Each pass runs queued main-looper tasks, where results posted from background work
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(activity);
        System.out.println("Files folder " + app.getFilesDir() + ":");
        try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + app.getFilesDir().toPath().relativize(f) + " (" + f.toFile().length() + " bytes)"));
        }
        System.out.println("Next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
        if (next != null) {
            Activity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
            // A short pause so engine calls from other threads can log before the log is printed.
            Thread.sleep(300);
            System.out.println("Started " + game.getClass().getName() + ", finishing launcher: " + activity.isFinishing());
        }
        System.out.println("Engine log (tag xxxx):");
        ShadowLog.getLogsForTag("xxxx").forEach(item -> System.out.println("  " + item.msg));
    }

    private static void show(Activity activity) {
        TextView text = activity.findViewById(R.id.textViewUncompress);
        ProgressBar progress = activity.findViewById(R.id.progressUncompress);
        System.out.println("Screen: \"" + text.getText() + "\", progress " + progress.getProgress() + "/" + progress.getMax());
    }
}
