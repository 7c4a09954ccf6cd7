/*
 * Stand-in for Vitamio's MediaController (the Vitamio SDK is not served). A bar with play/pause, the played
 * time, a seek bar and the length, laid over the bottom of its anchor view; it hides itself 3 s after it is
 * shown and tells its OnShownListener / OnHiddenListener.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class MediaController extends FrameLayout {

    /** What the controller drives (the VideoView). */
    public interface MediaPlayerControl {
        void start();
        void pause();
        long getDuration();
        long getCurrentPosition();
        void seekTo(long pos);
        boolean isPlaying();
    }

    public interface OnShownListener { void onShown(); }
    public interface OnHiddenListener { void onHidden(); }

    private static final int TIMEOUT = 3000;
    private MediaPlayerControl mPlayer;
    private boolean mShowing;
    private boolean mDragging;
    private OnShownListener mShownListener;
    private OnHiddenListener mHiddenListener;
    protected ImageButton mPauseButton;
    protected SeekBar mProgress;
    protected TextView mCurrentTime, mEndTime;
    protected LinearLayout mBar;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mShowing) postDelayed(this, 500);
        }
    };

    public MediaController(Context context) {
        super(context);
        setVisibility(GONE);
        addView(makeControllerView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    /** The bar's views; a subclass may add its own to mBar. */
    protected View makeControllerView() {
        Context c = getContext();
        mBar = new LinearLayout(c);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setBackgroundColor(0x99000000);
        mPauseButton = new ImageButton(c);
        mPauseButton.setImageResource(android.R.drawable.ic_media_play);
        mPauseButton.setBackgroundColor(Color.TRANSPARENT);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) return;
                if (mPlayer.isPlaying()) mPlayer.pause();
                else mPlayer.start();
                updatePausePlay();
                show();
            }
        });
        mCurrentTime = new TextView(c);
        mCurrentTime.setTextColor(Color.WHITE);
        mEndTime = new TextView(c);
        mEndTime.setTextColor(Color.WHITE);
        mProgress = new SeekBar(c);
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    mCurrentTime.setText(time(mPlayer.getDuration() * progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mDragging = true;
                removeCallbacks(mHide);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mDragging = false;
                if (mPlayer != null) mPlayer.seekTo(mPlayer.getDuration() * bar.getProgress() / 1000);
                show();
            }
        });
        mBar.addView(mPauseButton);
        mBar.addView(mCurrentTime);
        mBar.addView(mProgress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mBar.addView(mEndTime);
        return mBar;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    /** Lays the bar over the bottom of the anchor, inside the anchor's parent. */
    public void setAnchorView(View anchor) {
        // The bar is added as a child of the anchor's parent in this stub, whereas Vitamio's
        // controller shows itself in a PopupWindow over the anchor. A controller that already has
        // a parent, or an anchor whose parent is not a ViewGroup, is left unattached without any
        // error.
        if (getParent() != null || !(anchor.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) anchor.getParent();
        ViewGroup.LayoutParams lp;
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            if (anchor.getId() != NO_ID) rl.addRule(RelativeLayout.ALIGN_BOTTOM, anchor.getId());
            else rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp = rl;
        } else {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }
        parent.addView(this, lp);
    }

    public void show() {
        if (!mShowing) {
            mShowing = true;
            setVisibility(VISIBLE);
            if (mShownListener != null) mShownListener.onShown();
        }
        updatePausePlay();
        removeCallbacks(mTick);
        post(mTick);
        removeCallbacks(mHide);
        postDelayed(mHide, TIMEOUT);
    }

    public void hide() {
        removeCallbacks(mHide);
        if (!mShowing || mDragging) return;
        mShowing = false;
        setVisibility(GONE);
        if (mHiddenListener != null) mHiddenListener.onHidden();
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void setOnShownListener(OnShownListener l) { mShownListener = l; }
    public void setOnHiddenListener(OnHiddenListener l) { mHiddenListener = l; }

    private void updatePausePlay() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateProgress() {
        if (mPlayer == null || mDragging) return;
        long pos = mPlayer.getCurrentPosition();
        long dur = mPlayer.getDuration();
        mProgress.setProgress(dur > 0 ? (int) (1000 * pos / dur) : 0);
        mCurrentTime.setText(time(pos));
        mEndTime.setText(time(dur));
        updatePausePlay();
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
