/*
 * Robolectric tests for the editing screen and the handwriting pad it opens. Each test builds
 * JDEditActivity with a filepath extra and an optional nodes extra. It drives the screen with
 * synthetic touches, button clicks and menu items. It then checks the board's getNodes JSON, the
 * button tints, toasts, dialogs and the result handed back to the caller. setUp grants storage
 * permission and writes a small report.pdf into the app's files folder, which most tests open.
 */
package com.valdavo.ywy.dianju.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditorTest
{
    private File doc;

    @Before
    public void setUp() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The content is only a marker; the save tests compare the copy's bytes against it.
        doc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf");
        Files.write(doc.toPath(), "document".getBytes());
    }

    private static JDEditActivity open(String path, String nodes)
    {
        Intent intent = new Intent().putExtra("filepath", path).putExtra("nodes", nodes);
        // setup runs the whole start-up lifecycle, so the activity is resumed and visible when it
        // is returned.
        return Robolectric.buildActivity(JDEditActivity.class, intent).setup().get();
    }

    private static void touch(View view, int action, float x, float y)
    {
        // Times and meta state are zero, and each event goes through the view's normal touch
        // dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void stroke(View view, float x, float y)
    {
        // A 30-pixel diagonal: from (10, 10), the move and the up both land at (40, 40), so a
        // stroke can later be recognised by its first coordinate.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 30, y + 30);
        touch(view, MotionEvent.ACTION_UP, x + 30, y + 30);
    }

    /** Picks a save item, presses Back on the shown "保存中" dialog, which stays, and waits for the close. */
    private static void save(JDEditActivity editor, int item) throws Exception
    {
        // The menu item starts the save; the loop below runs due main-looper tasks one at a time
        // until a dialog shows, for at most 500 tries of 10 ms each.
        shadowOf(editor).clickMenuItem(item);
        Dialog saving = null;
        for (int i = 0; i < 500 && saving == null; i++)
        {
            Thread.sleep(10);
            // Only a task that is due: running a delayed one would move the clock on.
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis())
            {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a dialog still on screen counts, so a dismissed one from earlier is ignored.
            saving = latest != null && latest.isShowing() ? latest : null;
        }
        // If no dialog showed within the limit, saving is still null here and the call throws,
        // which fails the test.
        saving.onBackPressed();
        assertTrue(saving.isShowing());
        for (int i = 0; i < 500 && !editor.isFinishing(); i++)
        {
            Thread.sleep(10);
            // idle runs every task that is due now; the loop ends once the editor is finishing or
            // after about five seconds.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static JSONArray strokes(String nodes) throws Exception
    {
        // The stroke list from the board's nodes JSON; each stroke holds a width, a color and a
        // flat points array.
        return new JSONObject(nodes).getJSONArray("strokes");
    }

    private static int tint(View view)
    {
        return view.getBackgroundTintList().getDefaultColor();
    }

    @Test
    public void opensByExtensionAndGoesOnPastRefusedLicenceOrMissingFile() throws Exception
    {
        File aip = new File(doc.getParent(), "form.aip");
        Files.write(aip.toPath(), "aip".getBytes());
        JDEditActivity editor = open(aip.getPath(), null);
        assertTrue(editor.writeBoard.aipDocument);
        // Forces a draw pass so that work waiting for it runs before the children are counted.
        editor.container.invalidate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, editor.container.getChildCount());
        assertEquals(editor.writeBoard, editor.container.getChildAt(0));
        assertTrue(ShadowToast.showedToast("授权验证失败：-1"));

        File upper = new File(doc.getParent(), "FORM.AIP");
        Files.write(upper.toPath(), "aip".getBytes());
        assertFalse(open(upper.getPath(), null).writeBoard.aipDocument);

        JDEditActivity missing = open(new File(doc.getParent(), "gone.pdf").getPath(), null);
        assertTrue(ShadowToast.showedToast("文件不存在"));
        assertNotNull(missing.writeBoard);
    }

    @Test
    public void replaysSavedNodesBehindALoadingDialog() throws Exception
    {
        // A stroke drawn with the sign tool gives a non-empty nodes string to reopen the screen
        // with.
        JDEditActivity first = open(doc.getPath(), null);
        first.signButton.performClick();
        stroke(first.writeBoard, 10, 10);
        String saved = first.writeBoard.getNodes();

        JDEditActivity editor = open(doc.getPath(), saved);
        // Half a second in, the loading dialog must be showing; half a second later it must be
        // gone, and the board must hold exactly the saved nodes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("加载圈阅记录", shadowOf((ProgressDialog) dialog).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(dialog.isShowing());
        assertEquals(saved, editor.writeBoard.getNodes());

        // Saved before the delayed load runs: the released board is left alone.
        JDEditActivity savedEarly = open(doc.getPath(), saved);
        save(savedEarly, 321126);
        // One more second lets any delayed load fire, and the board must still be null afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(savedEarly.writeBoard);
    }

    @Test
    public void toolsSwitchActionTintAndUndo() throws Exception
    {
        JDEditActivity editor = open(doc.getPath(), null);
        // The tints expected for the selected tool and for all the others.
        int active = 0xFF2976BD;
        int inactive = 0xFF505050;
        View[] buttons = { editor.signButton, editor.doneButton, editor.eraserButton, editor.autoHandWriteButton };
        // The action code each button must set on the board, in the same order as the buttons.
        int[] actions = { 4, 0, 3, 13 };
        for (int i = 0; i < buttons.length; i++)
        {
            buttons[i].performClick();
            assertEquals(actions[i], editor.writeBoard.getCurrAction());
            // After each click exactly one button, the one just clicked, carries the active tint.
            for (View b : buttons)
            {
                assertEquals(b == buttons[i] ? active : inactive, tint(b));
            }
        }

        editor.signButton.performClick();
        stroke(editor.writeBoard, 10, 10);
        stroke(editor.writeBoard, 100, 100);
        // Undo drops the latest stroke: of the strokes at (10, 10) and (100, 100), only the first
        // is left.
        editor.revokeButton.performClick();
        JSONArray left = strokes(editor.writeBoard.getNodes());
        assertEquals(1, left.length());
        assertEquals(10, left.getJSONObject(0).getJSONArray("points").getInt(0));
    }

    @Test
    public void padResultBecomesAHandwritingNodeAndCancelAddsNone() throws Exception
    {
        JDEditActivity editor = open(doc.getPath(), null);
        editor.autoHandWriteButton.performClick();
        // The down point (20, 30) becomes the node's x and y further on; the up at (60, 90)
        // completes the tap that opens the pad.
        touch(editor.writeBoard, MotionEvent.ACTION_DOWN, 20, 30);
        touch(editor.writeBoard, MotionEvent.ACTION_UP, 60, 90);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(JDWriteBoardActivity.class.getName(), started.intent.getComponent().getClassName());
        // Opening the pad switches the board back to action 0 and highlights the done button.
        assertEquals(998, started.requestCode);
        assertEquals(0, editor.writeBoard.getCurrAction());
        assertEquals(0xFF2976BD, tint(editor.doneButton));

        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, new JSONObject(editor.writeBoard.getNodes()).getJSONArray("nodes").length());

        // Pad data in the board's own format: strokes with a width, a color and flat points, and
        // an empty nodes list.
        String writeData = "{\"strokes\":[{\"width\":10,\"color\":-16777216,\"points\":[1,2,3,4]}],\"nodes\":[]}";
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("writeData", writeData));
        JSONArray nodes = new JSONObject(editor.writeBoard.getNodes()).getJSONArray("nodes");
        assertEquals(1, nodes.length());
        JSONObject node = nodes.getJSONObject(0);
        assertTrue(node.getString("name").matches("hand\\d{14}"));
        assertEquals(20, node.getInt("x"));
        assertEquals(30, node.getInt("y"));
        // Width and height are 5000 whatever size the tap had, and the pad's JSON is stored
        // verbatim as the value.
        assertEquals(5000, node.getInt("width"));
        assertEquals(5000, node.getInt("height"));
        assertEquals("[\":PROP:FREESIZE:2\",\":PROP:HWCHARFORMAT:100,300,300\"]", node.getJSONArray("properties").toString());
        assertEquals(writeData, node.getString("value"));

        // A screen recreated while the pad was open gets the result before its first pre-draw.
        Intent reopen = new Intent().putExtra("filepath", doc.getPath());
        // Only create and start run, so no layout pass has built the board; the result must arrive
        // without throwing and leave writeBoard null.
        JDEditActivity recreated = Robolectric.buildActivity(JDEditActivity.class, reopen).create().start().get();
        recreated.onActivityResult(998, Activity.RESULT_OK, new Intent().putExtra("writeData", writeData));
        assertNull(recreated.writeBoard);
    }

    @Test
    public void bothSavesReturnTheCopyNodesAndActionType() throws Exception
    {
        // Pairs of save menu item and the actionType expected in the result: 321126 gives 1 and
        // 321123 gives 2.
        int[][] items = { { 321126, 1 }, { 321123, 2 } };
        for (int[] item : items)
        {
            JDEditActivity editor = open(doc.getPath(), null);
            editor.signButton.performClick();
            stroke(editor.writeBoard, 10, 10);
            String nodes = editor.writeBoard.getNodes();
            save(editor, item[0]);
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            Intent result = shadowOf(editor).getResultIntent();
            // Both saves copy the document, under its own name, into dj/edit in the external cache
            // folder, and return that copy's absolute path, the board's nodes and the action type.
            File copy = new File(editor.getExternalCacheDir(), "dj/edit/report.pdf");
            assertEquals(copy.getAbsolutePath(), result.getStringExtra("filepath"));
            assertEquals("document", new String(Files.readAllBytes(copy.toPath())));
            assertEquals(nodes, result.getStringExtra("nodes"));
            assertEquals(item[1], result.getIntExtra("actionType", 0));
            // Deleted so that the next round checks a fresh copy.
            copy.delete();
        }
    }

    @Test
    public void asksForStorageAndSetsUpOnlyOnceGranted()
    {
        // Storage is denied up front, so the editor asks with request code 199 instead of setting
        // up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JDEditActivity editor = open(doc.getPath(), null);
        assertEquals(199, shadowOf(editor).getLastRequestedPermission().requestCode);
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // After a denied answer there is no board, and the save menu item does nothing, leaving
        // the screen open.
        editor.onRequestPermissionsResult(199, permissions, new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.writeBoard);
        shadowOf(editor).clickMenuItem(321126);
        assertFalse(editor.isFinishing());

        editor.onRequestPermissionsResult(199, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // requestLayout followed by idle gives the granted path its layout pass, after which the
        // board exists.
        editor.container.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(editor.writeBoard);
    }

    @Test
    public void padReturnsItsStrokesClearsAndCancels() throws Exception
    {
        JDWriteBoardActivity pad = Robolectric.buildActivity(JDWriteBoardActivity.class).setup().get();
        // The pad's board is sized to fill its container exactly.
        assertEquals(pad.container.getWidth(), pad.boardView.getLayoutParams().width);
        assertEquals(pad.container.getHeight(), pad.boardView.getLayoutParams().height);
        stroke(pad.boardView, 10, 10);
        // Clearing drops the first stroke, so only the stroke starting at 50 comes back in
        // writeData.
        pad.cleanButton.performClick();
        stroke(pad.boardView, 50, 50);
        pad.doneButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        JSONArray written = strokes(shadowOf(pad).getResultIntent().getStringExtra("writeData"));
        assertEquals(1, written.length());
        assertEquals(50, written.getJSONObject(0).getJSONArray("points").getInt(0));

        JDWriteBoardActivity cancelled = Robolectric.buildActivity(JDWriteBoardActivity.class).setup().get();
        cancelled.cancelButton.performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
