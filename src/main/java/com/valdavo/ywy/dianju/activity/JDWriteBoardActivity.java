/*
 * Provides a blank writing board opened by JDEditActivity: a HandwriteView is built on the
 * container's first pre-draw, sized to the container, licensed, logged in and given a black pen.
 * The done button returns the board's node data as the "writeData" extra with RESULT_OK; cancel
 * finishes without a result, so the caller adds nothing. The clear button removes all strokes, and
 * onDestroy saves with an empty path and releases the board if it still exists.
 */
package com.valdavo.ywy.dianju.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import d3.HandwriteView;
import z7.AuthConstants;

import com.valdavo.ywy.dianju.R;

import java.util.Objects;

/**
 * 书写板
 */
public class JDWriteBoardActivity extends Activity
{
    /**
     * Null until the first pre-draw; the button handlers assume it has been built.
     */
    public HandwriteView boardView;

    public Button cancelButton;
    public Button cleanButton;
    public Button doneButton;

    public FrameLayout container;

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

    private void finishWithWriteData(View v){
        final Intent intent=new Intent();
        // JDEditActivity stores this string as the value of a new node.
        intent.putExtra("writeData", boardView.getNodes());
        // 设置返回的数据给原来的那个Activity
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onCleanClick(View view)
    {
        // 清除所有笔迹
        boardView.undoStrokes(true);
    }

    /**
     * No result is set, so the caller receives RESULT_CANCELED and ignores the return.
     */
    private void onCancelClick(View view)
    {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dj_activity_write_board);

        Objects.requireNonNull(getActionBar()).setTitle("手写板");

        cancelButton = findViewById(R.id.btnCancel);
        cleanButton = findViewById(R.id.btnClean);
        doneButton = findViewById(R.id.btnDone);

        container = findViewById(R.id.flContainer);

        preDrawListener = new PreDrawAdapter(new PreDrawAdapter.PreDrawCallback()
        {
            @Override
            public boolean onPreDraw()
            {
                // Pre-draw fires before every frame; the null check builds the board only once, at
                // the first frame when the container already has its measured width and height.
                if (boardView == null)
                {
                    // The board takes the container's current size, so it fills the area laid out
                    // for it.
                    boardView = new HandwriteView(JDWriteBoardActivity.this, true, container.getWidth(), container.getHeight(), 0, false, null);
                    // 设置授权
                    int nRet = boardView.verifyLicense(AuthConstants.LICENSE);
                    if (nRet != 1)
                    {
                        Toast.makeText(JDWriteBoardActivity.this, "授权验证失败：" + nRet, Toast.LENGTH_SHORT).show();
                    }

                    // 用户登录
                    int userLoginRet = boardView.login(String.valueOf(AuthConstants.USER), 2, "");
                    if (userLoginRet != 1)
                    {
                        Toast.makeText(JDWriteBoardActivity.this, "用户登录失败：" + AuthConstants.USER, Toast.LENGTH_SHORT).show();
                    }

                    // 设置画笔
                    boardView.setPen(10, Color.BLACK);
                    container.addView(boardView);
                }
                // Returning true lets each frame draw.
                return true;
            }
        });

        container.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        doneButton.setOnClickListener(this::finishWithWriteData);
        cleanButton.setOnClickListener(this::onCleanClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removing the listener stops the callback from running against this finished screen.
        container.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);

        if (boardView != null)
        {
            boardView.saveAs("");
            boardView.release();
            boardView = null;
        }
    }
}
