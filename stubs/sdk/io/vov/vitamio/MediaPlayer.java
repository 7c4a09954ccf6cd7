/*
 * Stand-in for Vitamio's MediaPlayer (the Vitamio SDK is not served). A plain renderer with no decoding: it
 * reads the whole source (a file path or an http URL, fetched on a worker thread), takes the length from the
 * source (an MP4 'mvhd' box, an ID3 'TLEN' frame, else the size at 128 kbit/s) and keeps a play clock, so
 * prepare, start, pause, seek, position, buffering and completion behave as the player expects.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MediaPlayer {

    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

    public interface OnPreparedListener { void onPrepared(MediaPlayer mp); }
    public interface OnCompletionListener { void onCompletion(MediaPlayer mp); }
    public interface OnBufferingUpdateListener { void onBufferingUpdate(MediaPlayer mp, int percent); }
    public interface OnInfoListener { boolean onInfo(MediaPlayer mp, int what, int extra); }
    public interface OnErrorListener { boolean onError(MediaPlayer mp, int what, int extra); }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private boolean mPrepared, mPlaying, mReleased;
    private long mDuration, mBasePosition, mStartedAt;
    private float mSpeed = 1.0f;
    private OnPreparedListener mOnPrepared;
    private OnCompletionListener mOnCompletion;
    private OnBufferingUpdateListener mOnBuffering;
    private OnInfoListener mOnInfo;
    private OnErrorListener mOnError;

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            if (mPlaying && getCurrentPosition() >= mDuration) {
                mBasePosition = mDuration;
                mPlaying = false;
                if (mOnCompletion != null) mOnCompletion.onCompletion(MediaPlayer.this);
            } else if (mPlaying) {
                scheduleEnd();
            }
        }
    };

    public MediaPlayer(Context ctx) {
    }

    public void setDataSource(String path) {
        mPath = path;
    }

    /** Reads the source on a worker thread; the listeners run on the main thread. */
    public void prepareAsync() {
        final String path = mPath;
        new Thread("vitamio-stand-in") {
            @Override
            public void run() {
                final long began = SystemClock.elapsedRealtime();
                try {
                    final byte[] data = read(path);
                    final long length = lengthOf(data);
                    final long ms = Math.max(1, SystemClock.elapsedRealtime() - began);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mReleased) return;
                            mDuration = length;
                            mPrepared = true;
                            if (mOnPrepared != null) mOnPrepared.onPrepared(MediaPlayer.this);
                            info(MEDIA_INFO_BUFFERING_START, 0);
                            if (mOnBuffering != null) mOnBuffering.onBufferingUpdate(MediaPlayer.this, 100);
                            info(MEDIA_INFO_DOWNLOAD_RATE_CHANGED, (int) (data.length / ms));
                            info(MEDIA_INFO_BUFFERING_END, 0);
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mReleased && mOnError != null) mOnError.onError(MediaPlayer.this, 1, -1004);
                        }
                    });
                }
            }
        }.start();
    }

    private void info(int what, int extra) {
        if (mOnInfo != null) mOnInfo.onInfo(this, what, extra);
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public void start() {
        if (!mPrepared || mPlaying) return;
        if (mBasePosition >= mDuration) mBasePosition = 0;
        mStartedAt = SystemClock.uptimeMillis();
        mPlaying = true;
        scheduleEnd();
    }

    public void pause() {
        if (!mPlaying) return;
        mBasePosition = getCurrentPosition();
        mPlaying = false;
        mHandler.removeCallbacks(mEnd);
    }

    /**
     * Here stop only pauses, so start resumes from the held position without a new prepare;
     * Vitamio's player, like Android's MediaPlayer, must be prepared again after stop.
     */
    public void stop() {
        pause();
    }

    public void release() {
        pause();
        mReleased = true;
        mPrepared = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void seekTo(long msec) {
        mBasePosition = Math.max(0, Math.min(msec, mDuration));
        if (mPlaying) {
            mStartedAt = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    public long getCurrentPosition() {
        if (!mPlaying) return mBasePosition;
        long pos = mBasePosition + (long) ((SystemClock.uptimeMillis() - mStartedAt) * mSpeed);
        return Math.min(pos, mDuration);
    }

    public long getDuration() {
        return mDuration;
    }

    public void setPlaybackSpeed(float speed) {
        if (mPlaying) {
            mBasePosition = getCurrentPosition();
            mStartedAt = SystemClock.uptimeMillis();
        }
        mSpeed = speed;
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        mHandler.postDelayed(mEnd, Math.max(0, (long) ((mDuration - getCurrentPosition()) / mSpeed)));
    }

    public void setOnPreparedListener(OnPreparedListener l) { mOnPrepared = l; }
    public void setOnCompletionListener(OnCompletionListener l) { mOnCompletion = l; }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { mOnBuffering = l; }
    public void setOnInfoListener(OnInfoListener l) { mOnInfo = l; }
    public void setOnErrorListener(OnErrorListener l) { mOnError = l; }

    private static byte[] read(String path) throws Exception {
        InputStream in;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection con = (HttpURLConnection) new URL(path).openConnection();
            if (con.getResponseCode() != 200) throw new java.io.IOException("HTTP " + con.getResponseCode());
            in = con.getInputStream();
        } else {
            in = new FileInputStream(path.startsWith("file://") ? path.substring(7) : path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The length in ms: MP4 movie header, else ID3 TLEN, else the size at 128 kbit/s. */
    static long lengthOf(byte[] d) {
        long mp4 = mvhd(d, 0, d.length);
        if (mp4 >= 0) return mp4;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            int end = Math.min(d.length, 10 + syncsafe(d, 6));
            for (int p = 10; p + 10 <= end; ) {
                String id = new String(d, p, 4, StandardCharsets.ISO_8859_1);
                int size = (int) u32(d, p + 4);
                if (size <= 0 || p + 10 + size > end) break;
                if ("TLEN".equals(id)) {
                    return Long.parseLong(new String(d, p + 11, size - 1, StandardCharsets.ISO_8859_1).trim());
                }
                p += 10 + size;
            }
        }
        return d.length * 8L / 128;
    }

    private static long mvhd(byte[] d, int from, int to) {
        for (int p = from; p + 8 <= to; ) {
            long size = u32(d, p);
            String type = new String(d, p + 4, 4, StandardCharsets.ISO_8859_1);
            if (size < 8 || p + size > to) return -1;
            if ("moov".equals(type)) return mvhd(d, p + 8, (int) (p + size));
            if ("mvhd".equals(type)) {
                boolean v1 = d[p + 8] == 1;
                long scale = u32(d, p + (v1 ? 28 : 20));
                long dur = v1 ? (u32(d, p + 32) << 32) | u32(d, p + 36) : u32(d, p + 24);
                return scale == 0 ? -1 : dur * 1000 / scale;
            }
            p += size;
        }
        return -1;
    }

    private static long u32(byte[] d, int p) {
        return ((d[p] & 0xffL) << 24) | ((d[p + 1] & 0xffL) << 16) | ((d[p + 2] & 0xffL) << 8) | (d[p + 3] & 0xffL);
    }

    private static int syncsafe(byte[] d, int p) {
        return ((d[p] & 0x7f) << 21) | ((d[p + 1] & 0x7f) << 14) | ((d[p + 2] & 0x7f) << 7) | (d[p + 3] & 0x7f);
    }
}
