/*
 * Hosts a document-editing screen built around a HandwriteView board that loads the file named by
 * the "filepath" extra, replays the "nodes" extra onto it, and lets the user switch between pen,
 * eraser, handwriting-board and normal modes. The board is built lazily on the first pre-draw of
 * the container, and a timed chain (scheduleLoad → showLoadingAndLoad → loadNodesDelayed →
 * hideLoading) restores the saved nodes. Taps in mode 13 open JDWriteBoardActivity, whose returned
 * stroke data becomes a new node at the tapped spot. Saving writes a copy under the external cache
 * on a worker thread and returns the path, nodes and action type to the caller; writeBoard is the
 * shared state every step checks.
 */
package com.valdavo.ywy.dianju.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import d3.HandwriteView;
import z7.AuthConstants;

import com.valdavo.ywy.dianju.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class JDEditActivity extends Activity
{
    /**
     * Null until initBoard runs on the first pre-draw, and set back to null after release in
     * finishWithResult or onDestroy; the delayed loading steps check it so they do nothing once
     * the board is gone.
     */
    public HandwriteView writeBoard;

    public LinearLayout container;
    public Button signButton;
    public Button doneButton;
    public Button revokeButton;
    public Button eraserButton;
    public Button autoHandWriteButton;

    /**
     * Read from the "filepath" extra in onCreate; used to load the board and, by its file name
     * only, to name the saved copy.
     */
    public String filePath;
    /**
     * Node data from the "nodes" extra; when empty, scheduleLoad skips the restore chain.
     */
    public String nodes;

    /**
     * ARGB hex parsed by Color.parseColor at each use; the selected mode button gets activeColor
     * and the other mode buttons get inactiveColor.
     */
    public final String activeColor = "#FF2976BD";
    public final String inactiveColor = "#505050";

    /**
     * Wraps a callback in a named OnPreDrawListener so the same instance can be passed to
     * removeOnPreDrawListener in onDestroy.
     */
    public static class PreDrawAdapter implements ViewTreeObserver.OnPreDrawListener
    {
        public interface PreDrawCallback
        {
            boolean onPreDraw();
        }

        public final PreDrawCallback callback;

        public PreDrawAdapter(PreDrawCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public boolean onPreDraw()
        {
            return callback.onPreDraw();
        }
    }

    public PreDrawAdapter preDrawListener;

    /**
     * A missing file only shows a toast; the listener is still registered, and initBoard later
     * receives the absolute form of the path. The done button is tinted as the starting mode.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void registerPreDrawListener()
    {
        File f = new File(this.filePath);
        if (!f.exists())
        {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
        }

        final String absolutePath = f.getAbsolutePath();

        // The pre-draw listener stays registered until onDestroy and fires before every frame, but
        // initBoard only builds the board while writeBoard is null.
        preDrawListener = new PreDrawAdapter(() -> initBoard(absolutePath));
        container.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        tintViews(Color.parseColor(activeColor), doneButton);
    }

    /**
     * Applies one background tint to each view given; the revoke button is never passed, so it
     * keeps its layout colour.
     */
    public final void tintViews(int color, View... views)
    {
        for (View v : views)
        {
            v.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }

    public final void bindClickListeners()
    {
        signButton.setOnClickListener(this::onSignClick);
        doneButton.setOnClickListener(this::onDoneClick);
        revokeButton.setOnClickListener(this::onRevokeClick);
        eraserButton.setOnClickListener(this::onEraserClick);
        autoHandWriteButton.setOnClickListener(this::onAutoHandWriteClick);
    }

    /**
     * Builds and wires the board once, at pre-draw time when the container is in the layout. The
     * isFinishing check stops a rebuild after finishWithResult has released the board and set it
     * to null. Always returns true, so the frame still draws.
     */
    private boolean initBoard(String absolutePath)
    {
        if (writeBoard == null && !isFinishing() && !isDestroyed())
        {
            this.writeBoard = new HandwriteView(this);

            // A result other than 1 only produces a toast; loading, login and setup still go
            // ahead.
            int authResult = this.writeBoard.verifyLicense(AuthConstants.LICENSE);
            if (authResult != 1)
            {
                Toast.makeText(this, "授权验证失败：" + authResult, Toast.LENGTH_SHORT).show();
            }

            // Files ending in ".aip" go through loadAipFile; every other name, whatever its case,
            // goes through loadFile.
            if (absolutePath.endsWith(".aip"))
            {
                this.writeBoard.loadAipFile(absolutePath);
            }
            else
            {
                this.writeBoard.loadFile(absolutePath);
            }

            int loginResult = this.writeBoard.login(String.valueOf(AuthConstants.USER), 2, "");
            if (loginResult != 1)
            {
                Toast.makeText(this, "用户登录失败：" + AuthConstants.USER, Toast.LENGTH_SHORT).show();
            }

            this.writeBoard.setOnTouchListener(this::onBoardTouch);
            this.writeBoard.setPen(10, Color.BLACK);
            container.addView(this.writeBoard);
            // Starts restoring the saved nodes only after the board has been added to the
            // container.
            scheduleLoad();
        }

        return true;
    }

    /**
     * Called after the board has handled each touch. Events are ignored while the board reports
     * itself busy; otherwise only a finger lift in mode 13 (the autoHandWriteButton mode) opens
     * the writing board.
     */
    public void handleBoardUp(MotionEvent event)
    {
        if (this.writeBoard.isBusy())
        {
            return;
        }

        // 判断鼠标放开
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
        {
            // Masking with ACTION_MASK drops the pointer-index bits, so only a plain ACTION_UP
            // reaches this check.
            if (this.writeBoard.getCurrAction() == 13)
            {
                Intent intent = new Intent();
                intent.setClass(this, JDWriteBoardActivity.class);
                // Request code 998 is matched in onActivityResult to add the returned strokes as a
                // node.
                startActivityForResult(intent, 998);

                // 恢复操作模式
                this.writeBoard.switchAction(0);
                // Same mode reset and tint as onDoneClick, so a second tap does not reopen the
                // writing board.
                tintViews(Color.parseColor(activeColor), doneButton);
                tintViews(Color.parseColor(inactiveColor), signButton, eraserButton, autoHandWriteButton);
            }
        }
    }

    /**
     * The name has second resolution: "hand" followed by a 14-digit timestamp, so it changes only
     * once per second.
     */
    public String createNodeName()
    {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat(
        "yyyyMMddHHmmss");

        return "hand" + formatter.format(new Date());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed result from the writing board (request 998) adds a node. A cancel
        // leaves the document unchanged, and so does a result that reaches a recreated screen
        // before its board is built.
        if (resultCode == Activity.RESULT_OK && requestCode == 998 && writeBoard != null)
        {
            // The extra is set by JDWriteBoardActivity's finishWithWriteData from its board's
            // getNodes; null or empty data adds nothing.
            String writeData = data.getStringExtra("writeData");
            if (!TextUtils.isEmpty(writeData))
            {
                String nodeName = createNodeName();

                // 增加节点到AIP
                int iWidthSize;
                int iHeightSize;
                // The node takes the position, page and size recorded by the board for the last
                // click; each side is raised to at least 5000, so a width of 3200 becomes 5000
                // while 6400 is kept.
                iWidthSize = this.writeBoard.getClickNodeWidth();
                iHeightSize = this.writeBoard.getClickNodeHeight();
                // 最小尺寸为5000
                if (iWidthSize < 5000)
                {
                    iWidthSize = 5000;
                }

                if (iHeightSize < 5000)
                {
                    iHeightSize = 5000;
                }

                // 在aip中增加一个节点
                this.writeBoard.addNode(nodeName, 2, this.writeBoard.getClickPage(),
                                   this.writeBoard.getClickNodeX(), this.writeBoard.getClickNodeY(),
                                   iWidthSize, iHeightSize);

                // 签批改为自由签批（大小可调）
                this.writeBoard.setNodeProperty(nodeName, ":PROP:FREESIZE:2");

                // aip增加HANDWRITE保护段，取值（笔迹粗细，笔迹线型，笔迹颜色）
                this.writeBoard.setNodeProperty(nodeName, ":PROP:HWCHARFORMAT:100,300,300");

                // 书写数据写入节点
                this.writeBoard.setNodeValue(nodeName, writeData);

                // 刷新
                this.writeBoard.refresh();
            }
        }
    }

    /**
     * Second step of the restore chain, 250 ms after the dialog appears; loads the node data and
     * schedules hideLoading another 250 ms later. Returns early if the board was released
     * meanwhile.
     */
    private void loadNodesDelayed(final ProgressDialog dialog)
    {
        if (writeBoard == null)
        {
            return;
        }

        writeBoard.loadNodes(nodes);
        writeBoard.postDelayed(() -> hideLoading(dialog), 250);
    }

    /**
     * Shows a progress dialog and posts loadNodesDelayed on the container 250 ms later, so the
     * dialog appears before the loading starts.
     */
    private void showLoadingAndLoad()
    {
        if (writeBoard == null)
        {
            return;
        }

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("加载圈阅记录");
        dialog.show();

        container.postDelayed(() -> loadNodesDelayed(dialog), 250);
    }

    /**
     * First step of the restore chain: about 500 ms after the board is built, the dialog is shown;
     * the nodes load at about 750 ms and the dialog closes at about 1000 ms.
     */
    public final void scheduleLoad()
    {
        if (!isFinishing() && !isDestroyed() && writeBoard != null && !TextUtils.isEmpty(nodes))
        {
            // The Handler is created on the main thread here, so showLoadingAndLoad runs on the UI
            // thread.
            new Handler().postDelayed(this::showLoadingAndLoad, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dj_activity_edit);

        Objects.requireNonNull(getActionBar()).setTitle("编辑");

        container = findViewById(R.id.container);

        signButton = findViewById(R.id.btnSign);
        doneButton = findViewById(R.id.btnDone);
        revokeButton = findViewById(R.id.btnRevoke);
        eraserButton = findViewById(R.id.btnEraser);
        autoHandWriteButton = findViewById(R.id.btnAutoHandWrite);

        // Both extras may be null; a null filePath would fail when registerPreDrawListener builds
        // a File from it.
        filePath = getIntent().getStringExtra("filepath");
        nodes = getIntent().getStringExtra("nodes");

        // Below Android M the runtime request is not available, so setup goes ahead even when the
        // check reports denied.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Request code 199 is matched in onRequestPermissionsResult; setupViews runs only
                // if the permission is then granted.
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 199);
            }
            else
            {
                setupViews();
            }
        }
        else
        {
            setupViews();
        }
    }

    public final void setupViews()
    {
        registerPreDrawListener();
        bindClickListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are left to the superclass.
        if (requestCode != 199)
        {
            return;
        }

        // 请求被中断时结果数组为空
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Without a grant, setupViews is not called, so the board is never built and the
            // buttons get no listeners.
            setupViews();
        }
    }

    /**
     * The board receives the event first, so its own handling and current mode are in place before
     * handleBoardUp looks at them; returning true consumes every event.
     */
    private boolean onBoardTouch(View view, MotionEvent event)
    {
        writeBoard.onTouchEvent(event);
        handleBoardUp(event);
        return true;
    }

    /**
     * Each mode handler acts only when the board is not already in its mode (4, 0, 3 or 13),
     * switching the mode and tinting its own button active and the other three inactive.
     */
    private void onSignClick(View view)
    {
        if (writeBoard.getCurrAction() != 4)
        {
            writeBoard.switchAction(4);
            tintViews(Color.parseColor(activeColor), signButton);
            tintViews(Color.parseColor(inactiveColor), eraserButton, doneButton, autoHandWriteButton);
        }
    }

    private void onDoneClick(View view)
    {
        if (writeBoard.getCurrAction() != 0)
        {
            writeBoard.switchAction(0);
            tintViews(Color.parseColor(activeColor), doneButton);
            tintViews(Color.parseColor(inactiveColor), signButton, eraserButton, autoHandWriteButton);
        }
    }

    /**
     * Passes false, where the writing board's clear button passes true to remove every stroke.
     */
    private void onRevokeClick(View view)
    {
        writeBoard.undoStrokes(false);
    }

    private void onEraserClick(View view)
    {
        if (writeBoard.getCurrAction() != 3)
        {
            writeBoard.switchAction(3);

            tintViews(Color.parseColor(activeColor), eraserButton);
            tintViews(Color.parseColor(inactiveColor), doneButton, signButton, autoHandWriteButton);
        }
    }

    private void onAutoHandWriteClick(View view)
    {
        if (writeBoard.getCurrAction() != 13)
        {
            writeBoard.switchAction(13);

            tintViews(Color.parseColor(activeColor), autoHandWriteButton);
            tintViews(Color.parseColor(inactiveColor), doneButton, signButton, eraserButton);
        }
    }

    /**
     * Maps the source file to the same name under "<external cache>/dj/edit", creating the folder
     * if needed; "/x/doc.aip" becomes "<cache>/dj/edit/doc.aip".
     */
    public final String getEditFilePath()
    {
        File f = new File(getExternalCacheDir() + "/dj/edit");
        File f1 = new File(filePath);

        String name = f1.getName();

        if (!f.isDirectory())
        {
            //noinspection ResultOfMethodCallIgnored
            f.mkdirs();
        }

        f = new File(f, name);

        return f.getAbsolutePath();
    }

    /**
     * Runs on the UI thread after the save: closes the dialog, releases the board so onDestroy
     * does not save it again, and returns the saved path, node data and action to the caller with
     * RESULT_OK.
     */
    private void finishWithResult(ProgressDialog dialog, String path, String nodes_, int action)
    {
        dialog.dismiss();

        writeBoard.release();
        writeBoard = null;

        Intent intent = new Intent();
        intent.putExtra("filepath", path);
        intent.putExtra("nodes", nodes_);
        intent.putExtra("actionType", action);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Runs on the worker thread, so saveAs does not block the UI, while the dialog calls are
     * posted back to the UI thread.
     */
    private void saveInBackground(ProgressDialog dialog, String path, String nodes_, int action)
    {
        runOnUiThread(dialog::show);

        writeBoard.saveAs(path);

        runOnUiThread(() -> finishWithResult(dialog, path, nodes_, action));
    }

    /**
     * saveAction is sent back as "actionType": 1 for the "保存" item and 2 for the "保存并提交流程" item.
     * Does nothing if no board exists.
     */
    public final void saveBoard(int saveAction)
    {
        if (writeBoard == null)
        {
            return;
        }

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("保存中");
        // Back cannot dismiss it, so the screen is not destroyed while the worker saves.
        dialog.setCancelable(false);

        // Node data and target path are read on the UI thread before the worker starts, so the
        // worker only saves.
        final String nodes = writeBoard.getNodes();
        final String path = getEditFilePath();

        new Thread(() -> saveInBackground(dialog, path, nodes, saveAction)).start();
    }

    /**
     * Last step of the restore chain: redraws the board with the loaded nodes and closes the
     * dialog, unless the board was released in the meantime.
     */
    private void hideLoading(ProgressDialog dialog)
    {
        if (writeBoard == null)
        {
            return;
        }

        writeBoard.redraw();
        dialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item ids are matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 321126, Menu.NONE, "保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Both items stay in the action bar rather than the overflow menu.
        menu.add(Menu.NONE, 321123, Menu.NONE, "保存并提交流程").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The listener is removed explicitly because it would otherwise keep calling initBoard on
        // this finished screen.
        container.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        if (writeBoard != null)
        {
            // Reached only if no save has released the board first; the board is saved with an
            // empty path and then released.
            writeBoard.saveAs("");
            writeBoard.release();
            writeBoard = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 321126)
        {
            // The two ids are checked separately and each maps to one save action; any other item
            // goes only to the superclass.
            saveBoard(1);
        }

        if (item.getItemId() == 321123)
        {
            saveBoard(2);
        }

        return super.onOptionsItemSelected(item);
    }
}
