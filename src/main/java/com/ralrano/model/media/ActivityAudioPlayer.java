/*
 * Streams one audio url through a Vitamio MediaPlayer with a play/pause button, a seek bar and
 * elapsed/total times, and closes when playback completes or fails. onCreate wires the views and
 * the player, then calls prepareAsync. The button stays disabled until onPrepared, which resumes
 * the saved position, starts playback and begins the half-second mTick loop that redraws the
 * screen through showProgress. The default saved-position key joins the u_id preference, the
 * domain, the task id and the audio url. onPause stores the position in the video-play preferences
 * and, when allowed, sends a percentage through submitRatio.
 */
package com.ralrano.model.media;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import io.vov.vitamio.MediaPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plays the audio copy of a video (video_url + ".mp3"), or an audio file itself when only_mp3 is
 * set. Keeps the played position unless save_history_play is false, and reports progress for
 * user_task_id like the video player when update_ratio_able is set.
 */
public class ActivityAudioPlayer extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ActivityAudioPlayer.class.getSimpleName();

    private ImageView mBackBtn;
    private ImageView mPlayBtn;
    private ImageView mCover;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;

    private MediaPlayer mPlayer;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Main-thread handler for the progress loop; mTick is posted to it and removed from it by
     * several lifecycle callbacks.
     */
    private final Handler mHandler = new Handler();

    private String mAudioUrl;
    private String mUserTaskId;
    /**
     * Percentage already recorded for the task, read from the intent; onPause sends no ratio below
     * it.
     */
    private int mCurrentRatio;
    private boolean mUpdateRatioAble;
    private boolean mSaveHistory;
    private String mSaveKey;
    /**
     * Set by onCompletion just before finish, so onPause stores position 0 and reports 100.
     */
    private boolean mPlayEnd;
    /**
     * Checked by onResume, which also runs before preparation ends; onPrepared starts the loop
     * itself the first time.
     */
    private boolean mPrepared;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            showProgress();
            // Re-posts itself, so showProgress runs every 500 ms until removeCallbacks is called.
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_play);
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        String url = bundle.getString("video_url", "");
        // Example: video_url "a/b.mp4" plays "a/b.mp4.mp3" unless only_mp3 is true.
        mAudioUrl = bundle.getBoolean("only_mp3", false) ? url : url + ".mp3";
        mUserTaskId = bundle.getString("user_task_id");
        mCurrentRatio = bundle.getInt("current_ratio");
        mUpdateRatioAble = bundle.getBoolean("update_ratio_able", false);
        mSaveHistory = bundle.getBoolean("save_history_play", true);
        // The video player hands on the key it saved its position under.
        mSaveKey = bundle.getString("save_key", Preferences.getString("u_id", "") + AppConfig.getDomain() + mUserTaskId + mAudioUrl);

        mBackBtn = (ImageView) findViewById(R.id.audio_back_btn);
        mPlayBtn = (ImageView) findViewById(R.id.audio_play_btn);
        mCover = (ImageView) findViewById(R.id.audio_cover);
        mSeekBar = (SeekBar) findViewById(R.id.audio_seekbar);
        mCurrentTime = (TextView) findViewById(R.id.audio_time_current);
        mTotalTime = (TextView) findViewById(R.id.audio_time_total);
        mBackBtn.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
        // Enabled in onPrepared, so taps reach the player only once it is prepared.
        mPlayBtn.setEnabled(false);
        String cover = bundle.getString("big_cover");
        if (!GeneralTools.isEmpty(cover)) {
            MPSImageLoader.showHttpImage(cover, mCover);
        }
        // Progress is in thousandths of the duration, so the scale is the same for any track
        // length.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the tick while dragging so showProgress does not move the thumb under the
                // finger.
                mHandler.removeCallbacks(mTick);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps thousandths back to ms: progress 250 on a 200000 ms track seeks to 50000.
                mPlayer.seekTo(mPlayer.getDuration() * seekBar.getProgress() / 1000);
                mHandler.post(mTick);
            }
        });

        mPlayer = new MediaPlayer(this);
        mPlayer.setDataSource(mAudioUrl);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                mPlayBtn.setEnabled(true);
                // A saved position is used only inside the track; 0 (nothing saved, or a finished
                // play) and a value past the end both start from the beginning.
                long saved = mSaveHistory ? Preferences.getVideoPlayPreferences().getLong(mSaveKey, 0) : 0;
                if (saved > 0 && saved < mp.getDuration()) {
                    mp.seekTo(saved);
                }
                mp.start();
                showProgress();
                mHandler.post(mTick);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayEnd = true;
                finish();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                GeneralTools.showToast(ActivityAudioPlayer.this, R.string.video_player_worn);
                finish();
                return true;
            }
        });
        mPlayer.prepareAsync();
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        } else if (v == mPlayBtn) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            showProgress();
        }
    }

    private void showProgress() {
        long pos = mPlayer.getCurrentPosition();
        long dur = mPlayer.getDuration();
        // A zero duration shows 0; otherwise 30000 of 120000 ms gives 250.
        mSeekBar.setProgress(dur > 0 ? (int) (pos * 1000 / dur) : 0);
        mCurrentTime.setText(formatTime(pos));
        mTotalTime.setText(formatTime(dur));
        mPlayBtn.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    /**
     * Minutes are not wrapped into hours: 125000 ms shows "02:05", 3725000 ms shows "62:05".
     */
    private static String formatTime(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mTick);
        long pos = mPlayer.getCurrentPosition();
        long dur = mPlayer.getDuration();
        if (mSaveHistory) {
            Preferences.getVideoPlayPreferences().edit().putLong(mSaveKey, mPlayEnd ? 0 : pos).commit();
        }
        // Dividing needs a positive duration unless the play ended, which counts as 100 without
        // dividing.
        if (mUpdateRatioAble && !GeneralTools.isEmpty(mUserTaskId) && (dur > 0 || mPlayEnd)) {
            int ratio = mPlayEnd ? 100 : (int) (pos * 100 / dur);
            // The last 5 percent counts as finished: 58000 of 60000 ms is 96, reported as 100.
            if (ratio >= 95) {
                ratio = 100;
            }
            if (ratio >= mCurrentRatio) {
                submitRatio(ratio);
            }
        }
        // Audio pauses whenever the screen leaves the foreground; onResume restarts only the tick,
        // not playback.
        mPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPrepared) {
            mHandler.post(mTick);
        }
    }

    @Override
    protected void onDestroy() {
        // The tick is removed before release so no queued showProgress reaches a released player.
        mHandler.removeCallbacks(mTick);
        mPlayer.release();
        super.onDestroy();
    }

    /** PUT v1 notification/user-task/{id}/ {ratio}; a failed report is queued for NetStateService. */
    private void submitRatio(final int ratio) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", String.valueOf(ratio));
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + mUserTaskId + "/", params,
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a non-null response clears the task's pending entry; a Volley error
                        // hands the ratio to NetStateService instead.
                        if (response != null) {
                            NetStateService.removePendingRatio(mUserTaskId);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetStateService.putPendingRatio(mUserTaskId, ratio);
                    }
                });
    }
}
