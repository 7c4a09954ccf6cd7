/*
 * Stand-in for Vitamio's VideoView (the Vitamio SDK is not served). A plain black surface that drives the
 * stand-in MediaPlayer: it keeps the wanted state (start, seek) until the source is prepared, hands the
 * player's events to the listeners set on it, and shows or hides its MediaController on a tap.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends View implements MediaController.MediaPlayerControl {

    public static final int VIDEO_LAYOUT_ORIGIN = 0;
    public static final int VIDEO_LAYOUT_SCALE = 1;
    public static final int VIDEO_LAYOUT_STRETCH = 2;
    public static final int VIDEO_LAYOUT_ZOOM = 3;

    private MediaPlayer mPlayer;
    private MediaController mController;
    private long mSeekWhenPrepared;
    private boolean mStartWhenPrepared;
    private int mVideoLayout = VIDEO_LAYOUT_SCALE;
    private MediaPlayer.OnPreparedListener mOnPrepared;
    private MediaPlayer.OnCompletionListener mOnCompletion;
    private MediaPlayer.OnBufferingUpdateListener mOnBuffering;
    private MediaPlayer.OnInfoListener mOnInfo;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a black View is shown and no frames are ever drawn, unlike Vitamio's VideoView, a
        // SurfaceView that renders the decoded video.
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoPath(String path) {
        stopPlayback();
        mPlayer = new MediaPlayer(getContext());
        mPlayer.setDataSource(path);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mOnPrepared != null) mOnPrepared.onPrepared(mp);
                if (mSeekWhenPrepared > 0) mp.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
                if (mStartWhenPrepared) mp.start();
                if (mController != null) mController.show();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mStartWhenPrepared = false;
                if (mController != null) mController.show();
                if (mOnCompletion != null) mOnCompletion.onCompletion(mp);
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mOnBuffering != null) mOnBuffering.onBufferingUpdate(mp, percent);
            }
        });
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return mOnInfo != null && mOnInfo.onInfo(mp, what, extra);
            }
        });
        mPlayer.prepareAsync();
    }

    public void setMediaController(MediaController controller) {
        if (mController != null) mController.hide();
        mController = controller;
        if (mController != null) {
            mController.setMediaPlayer(this);
            mController.setAnchorView(this);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { mOnPrepared = l; }
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { mOnCompletion = l; }
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) { mOnBuffering = l; }
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) { mOnInfo = l; }

    /** Layout mode (VIDEO_LAYOUT_*) and aspect ratio (0 = the source's). */
    public void setVideoLayout(int layout, float aspectRatio) {
        // The mode is only stored and aspectRatio is ignored, while Vitamio's VideoView resizes
        // its surface from both the mode and the ratio.
        mVideoLayout = layout;
        requestLayout();
    }

    public int getVideoLayout() {
        return mVideoLayout;
    }

    @Override
    public void start() {
        mStartWhenPrepared = true;
        if (mPlayer != null && mPlayer.isPrepared()) mPlayer.start();
    }

    @Override
    public void pause() {
        mStartWhenPrepared = false;
        if (mPlayer != null) mPlayer.pause();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        if (mPlayer != null && mPlayer.isPrepared()) mPlayer.seekTo(msec);
        else mSeekWhenPrepared = msec;
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mStartWhenPrepared = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP && mController != null) {
            if (mController.isShowing()) mController.hide();
            else mController.show();
        }
        return true;
    }
}
