/*
 * The constructor only stores the listeners and the two string resource ids. The views are looked
 * up and wired in onCreate, so mInputEdit is null until the dialog is first shown. A click on
 * close goes to the close listener, or dismisses the dialog when there is none. A click on done
 * passes the current text to the done listener and leaves the dialog open, so that listener has to
 * dismiss it; with no done listener the click does nothing.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;

/**
 * A dialog to write a text (a comment, an answer): a title, an input with a hint, a close and a
 * done button. Done hands the typed text to its listener, which decides what to do with it.
 */
public class ActNoticeWriteDialog extends Dialog implements View.OnClickListener {

    public interface OnCloseListener {
        void close(Dialog dialog);
    }

    public interface OnDoneListener {
        void done(Dialog dialog, String inputText);
    }

    private OnCloseListener mCloseListener;
    private OnDoneListener mDoneListener;
    private int mTitleRes;
    private int mHintRes;
    private EditText mInputEdit;
    private View mCloseBtn;
    private View mDoneBtn;

    public ActNoticeWriteDialog(Context context, OnCloseListener closeListener, OnDoneListener doneListener,
            int titleRes, int hintRes) {
        super(context);
        mCloseListener = closeListener;
        mDoneListener = doneListener;
        mTitleRes = titleRes;
        mHintRes = hintRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_notice_write_dialog);
        // Set after the content so that the dialog spans the full screen width instead of wrapping
        // its contents.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.act_write_title)).setText(mTitleRes);
        mInputEdit = (EditText) findViewById(R.id.act_write_edit);
        mInputEdit.setHint(mHintRes);
        mCloseBtn = findViewById(R.id.act_write_close);
        mDoneBtn = findViewById(R.id.act_write_done);
        mCloseBtn.setOnClickListener(this);
        mDoneBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            if (mCloseListener != null) {
                mCloseListener.close(this);
            } else {
                dismiss();
            }
        } else if (v == mDoneBtn) {
            if (mDoneListener != null) {
                // The text is passed exactly as typed, even when it is empty or blank; any
                // checking is up to the listener.
                mDoneListener.done(this, mInputEdit.getText().toString());
            }
        }
    }
}
