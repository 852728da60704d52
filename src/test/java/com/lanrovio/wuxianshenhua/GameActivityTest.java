/*
 * Drives GameActivity through Robolectric. Each test starts from the launch that
 * UncompressActivity makes when its data is already current. Engine calls are seen as log lines
 * under tag xxxx. awaitEngine polls for them for up to 10 seconds, because some are written from
 * other threads. The tests cover the paths, size and touches handed to the engine, the edit-box
 * dialog, the soft keyboard, ExitGame, the platform-message replies, asset copying, picture
 * picking, and Platform's state before and after Initialize.
 */
package com.lanrovio.wuxianshenhua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import platform.Platform;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    /** The launch as a user makes it: UncompressActivity (data already current) opens the game. */
    @Before
    public void startGame() throws Exception {
        // Seeds files.list before the launch. launch then returns the intent UncompressActivity
        // starts next, and setup creates, starts and resumes the game with it.
        Files.write(new File(app.getFilesDir(), "files.list").toPath(), "{\"v\":1}".getBytes());
        Intent next = UncompressActivityTest.launch(new UncompressActivity[1]);
        controller = Robolectric.buildActivity(GameActivity.class, next).setup();
        game = controller.get();
    }

    /** Waits for a log line, written from whichever thread made the call. */
    static void awaitLog(String tag, String message) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 10 ms. On timeout, the failure message lists every message logged under the
        // tag, showing what came instead.
        while (ShadowLog.getLogsForTag(tag).stream().noneMatch(item -> item.msg.equals(message))) {
            if (System.currentTimeMillis() > deadline) {
                fail("no log " + tag + ": " + message + " in " + ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg).toList());
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the engine stand-in's line. */
    static void awaitEngine(String line) throws InterruptedException {
        awaitLog("xxxx", line);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as runOnUiThread and sHandler posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenHandsTheEngineItsPathsSizeAndTouches() throws Exception {
        // The two root paths, the files dir and the expansion save path, appear joined by commas
        // in the engine's line.
        awaitEngine("setRootPath," + app.getFilesDir().getPath() + "," + Helpers.getSaveFilePath(app));
        GameGLSurfaceView surface = GameGLSurfaceView.mGameGLSurfaceView;
        // The renderer field is private, so reflection fetches it; the test calls its surface
        // callbacks itself.
        Field renderer = GameGLSurfaceView.class.getDeclaredField("mGameRenderer");
        renderer.setAccessible(true);
        ((GameRenderer) renderer.get(surface)).onSurfaceCreated(null, null);
        ((GameRenderer) renderer.get(surface)).onDrawFrame(null);
        // init is expected with the view's width and height.
        awaitEngine("init," + surface.getWidth() + "," + surface.getHeight());
        awaitEngine("step");

        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        // ACTION_DOWN is 0, and the coordinates keep their float form, so 10f appears as 10.0.
        awaitEngine("touchEvent,0,10.0,20.0,0");
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 1; at[0].y = 2; at[1].x = 3; at[1].y = 4;
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The expected line is the pointer count followed by id, x and y for each pointer: 2, then
        // 0,1,2 and 1,3,4.
        awaitEngine("touchEventMulti,2,0,1,2,1,3,4");

        // Cleared so the hideBackground lines can only come from this pause and resume.
        ShadowLog.clear();
        controller.pause();
        awaitEngine("hideBackground,true");
        controller.resume();
        awaitEngine("hideBackground,false");
    }

    /**
     * Depth-first search that returns the first view of the given type, the view itself included,
     * or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void editBoxDialogWritesEveryFieldBack() throws Exception {
        // The stale field is cleared before the real ones are added, so the dialog must show only
        // user and pass.
        game.setEditTextInfo("stale", "Old", 8, 0, 1);
        game.clearLastEditTextInfo();
        game.setEditTextInfo("user", "Name", 16, 0, 1);
        game.setEditTextInfo("pass", "Password", 16, 1, 1);
        game.setClickEditbox("user");
        idle();

        GameEditBoxDialog dialog = (GameEditBoxDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        EditText field = find(root, EditText.class);
        Button button = find(root, Button.class);
        assertEquals("Name", field.getHint().toString());
        // The button reads mNext while another field follows, and mFinish on the last one.
        assertEquals(GameStringResSet.mNext, button.getText().toString());
        EditorInfo keyboard = new EditorInfo();
        field.onCreateInputConnection(keyboard);
        // Masks out the other flags, checking that the action is GO and that the enter action is
        // not suppressed.
        assertEquals(EditorInfo.IME_ACTION_GO, keyboard.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION));
        field.setText("alice");
        button.performClick();
        assertEquals("Password", field.getHint().toString());
        assertEquals(GameStringResSet.mFinish, button.getText().toString());
        field.setText("");
        button.performClick();

        assertFalse(dialog.isShowing());
        // The empty entry for pass reaches the engine as a single space.
        awaitEngine("setWindowText,pass, ,true");
        assertEquals("alice", NativeJniTools.getWindowText("user"));
        assertEquals(" ", NativeJniTools.getWindowText("pass"));
    }

    @Test
    public void softKeyboardOpensAndClosesOnTheEditText() {
        GameEditText editText = GameGLSurfaceView.mGameGLSurfaceView.getGameEditText();
        // EnableSoftKeyBD only posts to sHandler, so idle has to run before focus and the keyboard
        // are checked.
        game.EnableSoftKeyBD(1);
        idle();
        assertTrue(editText.hasFocus());
        assertTrue(shadowOf(app.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
        game.EnableSoftKeyBD(0);
        idle();
        assertFalse(shadowOf(app.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
        // After closing, focus is back on the surface view.
        assertTrue(GameGLSurfaceView.mGameGLSurfaceView.hasFocus());
    }

    @Test
    public void exitGameFinishesEveryActivity() {
        // A second registered activity shows that exit finishes all of them, not only the caller.
        Activity other = Robolectric.buildActivity(CrashHandler.class).setup().get();
        game.ExitGame();
        // ExitGame posts to the UI thread, so nothing happens until idle runs.
        idle();
        assertTrue(game.isFinishing());
        assertTrue(other.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void infoRequestsAreAnsweredThroughPlatformMessages() throws Exception {
        // The permission is granted so getDeviceId does not throw SecurityException and the set id
        // is sent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("359881030314356");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 and 2048 MB expressed in bytes; shifting right by 20 turns them back into the
        // numbers expected in the reply.
        memory.availMem = 512L << 20;
        memory.totalMem = 2048L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        game.OnRequestImei();
        game.onRequestSdcardPath();
        game.onRequestMemoryInfo();
        awaitEngine("platformMsg,imei,359881030314356");
        awaitEngine("platformMsg,sdcardpath," + Environment.getExternalStorageDirectory().getPath());
        awaitEngine("platformMsg,memoryinfo,512,2048");
        assertEquals(512, game.getAvailaleMemorySize());
        assertEquals("1.0", game.GetAppVersionInBundle());
    }

    @Test
    public void bundleFilesAreCopiedIntoTheFilesFolder() throws Exception {
        File data = new File(app.getFilesDir(), "data.bin");
        // For a missing asset, open throws before the output file is created, so no file is left
        // behind.
        game.CopyFileBundleToDocument("no-such-asset");
        assertFalse(new File(app.getFilesDir(), "no-such-asset").exists());
        game.CopyFilesBundleToDocument();
        // Only the lengths are compared, against the asset's own bytes.
        assertEquals(app.getAssets().open("data.bin").readAllBytes().length, data.length());
    }

    @Test
    public void pickedPictureIsSavedWhereTheEngineAsked() throws Exception {
        File picked = new File(app.getCacheDir(), "camera.png");
        // A few PNG header bytes are enough, because the content is only copied.
        Files.write(picked.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        File folder = new File(app.getFilesDir(), "head");

        game.pickPicture("avatar.png", folder.getPath());
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult delivers the result to onActivityResult as the picker would.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        File saved = new File(folder, "avatar.png");
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(saved.toPath()));
        awaitEngine("platformMsg,pickPicture," + saved.getPath());
    }

    @Test
    public void platformRunsActionsOnlyAfterInitialize() {
        // A new Platform, separate from the one onCreate built, so its state begins before
        // Initialize.
        Platform platform = new Platform(game, new GameActionRunable(game));
        // Before Initialize, actions are ignored, even a Pay with a bad argument, and the state
        // stays State_Success.
        platform.doAction(Platform.Pay, new String[] {"not a number"});
        platform.doAction(Platform.Login, null);
        assertEquals(Platform.State_Success, platform.getState());

        platform.doAction(Platform.Initialize, null);
        // Initialize stays State_Doing until the main looper runs its queued work.
        assertEquals(Platform.State_Doing, platform.getState());
        idle();
        assertEquals(Platform.State_Success, platform.getState());
        platform.doAction(Platform.Login, null);
        assertEquals(Platform.State_Doing, platform.getState());
        platform.doAction(Platform.Pay, new String[] {"7", "9.99", "3", "1"});
        // After Initialize, Pay parses its arguments, so a non-numeric third value, the price,
        // throws NumberFormatException.
        assertThrows(NumberFormatException.class,
                () -> platform.doAction(Platform.Pay, new String[] {"7", "9.99", "x", "1"}));
        // Checks that GameActivity.Pay's conversion gives strings Pay can parse without throwing.
        game.Pay(12, 0.5f, 3, 4);
    }
}
