/*
 * Plays one local or network video through Vitamio, resumes from a saved position, and reports how
 * much of it was watched. onCreate reads the intent extras, builds the views and controller, then
 * checkUrl picks the path to play. Local files are decrypted first. Network URLs are probed on
 * background threads, and the probes post their results to myHandler. callToPlay looks up the
 * position saved under mSaveKey and either asks to resume or starts at once. After prepare, a
 * timer posts UPDATE_RATIO to myHandler every 10 s to compute and submit a percentage; onPause
 * does the same once and saves the position, and onDestroy re-encrypts local files and stops the
 * timer.
 */
package com.ralrano.model.media;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.retain.SBCourseCatalogFragment;
import com.ralrano.retain.ShunFeng_NoticeFragment;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SeekBarnew;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.share.ShareModel;
import ralrano.core.utils.EncryptUtil;
import ralrano.core.utils.Trace;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ActivityVideoPlayer extends BaseActivity implements MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener, View.OnClickListener,
		MPSMediaController.OnHiddenListener, MPSMediaController.OnShownListener {

	/**
	 * Also used as the request-helper tag in initData.
	 */
	private final String TAG = ActivityVideoPlayer.class.getSimpleName();

	private VolleyRequestHelper mRequestHelper;

    private String notice_id;
	private boolean shareable;

    private ImageView goBack;
    private ImageView fullScreenImv;
    private TextView title;
    private RelativeLayout titlelay;

    private String videoUrl;
    private MPSVideoView mVideoView; // Video View
    private MPSMediaController mMediaController; // Media Controller Bar
    private LinearLayout playerCoverLay; // Player Cover Layer

    private LinearLayout volumeControlLay; // Volume Control Layer
    private AudioManager mAudioManager;
    private SeekBarnew _seekBarVolume = null;
    /**
     * Saved playback position in milliseconds; set to -1 once the resume dialog has been answered.
     */
    private long _playedtime = 0;
    private int currentVolume = 0;// 当前音量
    private int mMaxVolume = 0; // 最大音量

    private boolean isFullScreen = true;
    private boolean isSoundShow = true;
    private boolean isSilent = false;// 静音

    /**
     * Submissions that go through submitRatio() only happen when the new ratio is at least this
     * value, so a lower ratio is never sent on that path.
     */
    private int currentRatio; // 当前的完成比例
    private int updateRatio; // 要更新的进度
    private int submitRatio; // 要提交的进度
    private boolean updateRatioAble; // 是否能更新进度
	private boolean shouldEncryptVideo;
	private Timer timer;
    private String userTaskId;

    /**
     * Message codes handled by myHandler; codes 3 to 6 are posted from the URL-probe threads.
     */
    private final int HIDE_CONTROLER = 1;
    private final int UPDATE_RATIO = 2;
    public final int GKPM3U8_ENABLE = 3;
    public final int GKPM3U8_DISABLE = 4;
    public final int MP3_ENABLE = 5;
    public final int MP3_DISABLE = 6;

    /**
     * Delay in milliseconds before HIDE_CONTROLER hides the controller after a volume key.
     */
    private final int TIME = 4000;

	/** 在线视频缓冲布局 */
	private LinearLayout bufferLayout;
	private ProgressBar pb;
	/** 控制是否认为已经播放 */
	private boolean playWiat;
	/** 加载完成进度 */
	private TextView loadRateView;
	/** 下载速度 */
	private TextView downloadRateView;
    private String taskId;
    private boolean mIsFireTask;
    private String playType;
    private Bundle bundle = null;
    /**
     * Preferences key for the saved position: user id, domain, the raw user_task_id extra and the
     * URL. It is built before userTaskId is split, so it keeps the whole extra.
     */
    private String mSaveKey;

    // shareVideo
    private ImageView shareBtn;
    private ShareModel shareModel = null;
	private PopupWindow pw;
    private AlertDialog dialognew;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private TextView realName;
    private final String DEVICE_MODEL = android.os.Build.MODEL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // When the library check fails, this returns before setContentView and none of the setup
        // below runs.
        if (!LibsChecker.checkVitamioLibs(this))
            return;
		setContentView(R.layout.activity_video_play);

        // The order matters: initUI uses shareable from initData, and initMediaUri needs
        // mVideoView created in initUI.
        initData();
		initUI();
		initMediaUri();
	}

	/**
	 * initialize logic data
	 */
	private void initData() {

        mRequestHelper = AppConfig.getRequestHelper(TAG);
		// A daemon timer; initTask schedules on it and onDestroy cancels it.
		timer = new Timer(true);

        bundle = getIntent().getExtras();
        if (bundle != null) {
            videoUrl = bundle.getString("video_url");
            playType = bundle.getString("play_type");
            taskId = bundle.getString("task_id");
            mIsFireTask = bundle.getBoolean("task_is_fire");
            userTaskId = bundle.getString("user_task_id");
            currentRatio = bundle.getInt("current_ratio");
            // If the extras are missing, progress updates default to off and local decryption
            // defaults to on.
            updateRatioAble = bundle.getBoolean("update_ratio_able", false);
            shouldEncryptVideo = bundle.getBoolean("should_encrypt_video", true);

            shareable = bundle.getBoolean("share_able");
            notice_id = bundle.getString("notice_id");
            shareModel = (ShareModel) bundle.getSerializable("share_entity");

            String userId = Preferences.getString("u_id", "");
            String host = AppConfig.getDomain();
            // String concatenation turns a null userTaskId or videoUrl into the text "null" inside
            // the key.
            mSaveKey = String.valueOf(userId) + host + userTaskId + videoUrl;
            try {
                // Keeps the part after the first ';', e.g. "a;b" gives "b". For "a;" split returns
                // one element, the index throws, the exception is caught and userTaskId stays as
                // it was.
                if (!GeneralTools.isEmpty(userTaskId) && userTaskId.contains(";"))
                {
                    userTaskId = userTaskId.split(";")[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

	/**
	 * 初始化在线、本地播放的路径
	 */
	private void initMediaUri() {
		// A blank or whitespace-only URL shows a toast and closes the screen without playing.
		if ("".equals(videoUrl.toString().trim())) {
			Toast.makeText(getApplicationContext(), io.vov.vitamio.R.string.video_player_worn,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
            checkUrl();
		}
	}
	private void checkUrl(){
        // The MP3 probe runs for every play type; its result only toggles the controller's
        // audio-switch button.
        isUrlAvailableMp3(videoUrl+".mp3", myHandler);
		if ("local".equals(playType)) {
			Log.v("sample", "play local video");
			// 本地播放
			if (shouldEncryptVideo && !TextUtils.isEmpty(videoUrl)) {
				// Decryption happens in place once per file; the stored flag lets later launches
				// skip it, and onDestroy reverses it.
				boolean hasDecrypt = GeneralTools.hasDecrypted(this, videoUrl);
				if (!hasDecrypt) {
					EncryptUtil.decryptVideo(videoUrl);
					GeneralTools.setDecryptedStatus(this, videoUrl, true);
				}
			}
			callToPlay(videoUrl);
		} else if ("network".equals(playType)) {
			// 网络播放
			if (!GeneralTools.isNetworkConnected()) {
                // show dialog
                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.common_network_disable);
                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        ActivityVideoPlayer.this.finish();
                    }
                });
                builder.create().show();
			} else {
              //the check of the M3u8
              if ("Lenovo K900".equals(DEVICE_MODEL)) {
                  // Takes the last four characters, so the URL must be at least four long. On this
                  // device model, "x/abc" plays as "x/abc.gkpmp4", while URLs ending in ".mp4"
                  // play unchanged.
                  String end = videoUrl.substring(videoUrl.length() - 4, videoUrl.length());
                  Trace.i("mzw", "the end == " + videoUrl);
                  if (!(".mp4".equals(end))) {
                      callToPlay(videoUrl + ".gkpmp4");
                  } else {
                      callToPlay(videoUrl);
                  }
              } else if (videoUrl.equals("http://video-cdn.example/3EE897306E36F6FD.mp4")) {
                  callToPlay(videoUrl);
              } else {
                  // Playback starts later in myHandler: HTTP 200 for the ".gkpm3u8" URL plays that
                  // variant, anything else plays the plain URL.
                  isUrlAvailable(videoUrl+".gkpm3u8", myHandler);
              }
			}
		}
	}

	/**
	 * 播放视频，先检查是否之前已经有播放过，如果有，则提示位置
	 */
	private void callToPlay(String path) {
        try {
            // If the key holds an int rather than a long, getLong throws ClassCastException and
            // the value is read with getInt.
            _playedtime = Preferences.getVideoPlayPreferences().getLong(mSaveKey, 0);
        } catch (ClassCastException e) {
            _playedtime = Preferences.getVideoPlayPreferences().getInt(mSaveKey, 0);
        }

		// Positions under one second start from the beginning without asking.
		if (_playedtime >= 1000L) {
			showPlayPositionAlert(_playedtime, path);
		} else {
			initMedia(path);
		}
	}

	/**
	 * 初始化视频
	 *
	 * @param path
	 *            必须参数 视频地址或路径
	 */
	private void initMedia(String path) {
		// Also called from both resume-dialog buttons, which then seek and start on the freshly
		// set path.
		mVideoView.setVideoPath(path);

		mVideoView.setMediaController(mMediaController);
		mVideoView.requestFocus();

		mVideoView.setOnInfoListener(this);
		mVideoView.setOnBufferingUpdateListener(this);

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setPlaybackSpeed(1.0f);
				// Shown on prepare; onInfo hides it on BUFFERING_END.
				bufferLayout.setVisibility(View.VISIBLE);

				// 开始任务计时
                initTask();
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {

                try{
                    // Lets onPause, which runs while finish() tears the screen down, record 100
                    // instead of the current position.
                    isPlayEnd = true;
                    Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				finish();
            }
        });
	}

    private boolean isPlayEnd = false;

	/**
	 * 任务进度计时
	 */
	private void initTask() {
		if (updateRatioAble) {
			TimerTask task = new TimerTask() {
				public void run() {
					Log.v("tbp", "Timertask update ratio");
					Message message = new Message();
					message.what = UPDATE_RATIO;
					myHandler.sendMessage(message);
				}
			};
			// The first run comes after 1 s, then every 10 s. The task runs on the timer thread,
			// so it posts to myHandler and the work happens on the main thread.
			timer.schedule(task, 1000, 10000);
		}
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        goBack = (ImageView) findViewById(R.id.btnback);
        fullScreenImv = (ImageView) findViewById(R.id.video_fullscreen_btn);
		title = (TextView) findViewById(R.id.videotitle);
		mVideoView = (MPSVideoView) findViewById(R.id.surface_view);
		playerCoverLay = (LinearLayout) findViewById(R.id.VideoCover);
		volumeControlLay = (LinearLayout) findViewById(R.id.linearLayVolume);
		titlelay = (RelativeLayout) findViewById(R.id.title);
		_seekBarVolume = (SeekBarnew) findViewById(R.id.seekBarVolume);
        realName = (TextView) findViewById(R.id.real_name);
		// The title shows the stored account name, not a video name.
		String account = Preferences.getString("account_name", "");

        AppBuilder.configWaterMark(realName);
		title.setText(account);
		initVolumebar();

		/** initialize for hiding and disappearing for two layout */
		volumeControlLay.setVisibility(View.GONE);
		titlelay.setVisibility(View.GONE);

		goBack.setOnClickListener(this);
        fullScreenImv.setOnClickListener(this);

        bufferLayout = (LinearLayout) findViewById(R.id.buffer_control_layout);
		pb = (ProgressBar) findViewById(R.id.probar);
		downloadRateView = (TextView) findViewById(R.id.download_rate);
		loadRateView = (TextView) findViewById(R.id.load_rate);

		mMediaController = new MPSMediaController(this);
		mMediaController.setOnHiddenListener(this);
		mMediaController.setOnShownListener(this);
        mMediaController.show();
        mMediaController.setOnExtralAvSwitchListener(new MPSMediaController.OnAVSwitchListener() {
            @Override
            public void OnAVSwitch(View v, int type) {
                // stop the video and launch the audio play activity ,then dismissual activity itself
                int mPositionWhenPaused = (int) mVideoView.getCurrentPosition();
                // Position 0 is not stored, so a video that never started does not overwrite an
                // earlier saved position.
                if (mPositionWhenPaused > 0) {
                    Preferences.getVideoPlayPreferences().edit()
                            .putLong(mSaveKey, mPositionWhenPaused).commit();
                }

                if (null != mVideoView && mVideoView.isPlaying()) {
                    mVideoView.stopPlayback();
                }

                Intent intent = new Intent(ActivityVideoPlayer.this, ActivityAudioPlayer.class);
                // Reuses the incoming extras bundle, so every original extra is carried over along
                // with these overrides.
                bundle.putInt("current_ratio", currentRatio);
                // The cover is the video URL with an image query appended.
                bundle.putString("big_cover",videoUrl+"?vframe/jpg/offset/1/w/480/h/320");
                bundle.putString("video_url", videoUrl);
                bundle.putString("user_task_id", userTaskId);
                bundle.putString("save_key", mSaveKey);
                intent.putExtras(bundle);

                startActivity(intent);
                finish();
            }
        });

        shareBtn = (ImageView) findViewById(R.id.video_share_btn);
        shareBtn.setOnClickListener(this);
        // Passes shareable itself, so the button is visible only when the share_able extra was
        // true.
        showOrHiddenShareBtn(shareable);

    }

	@Override
	protected void onPause() {

        // After completion the ratio is fixed at 100 and no position is saved.
        if (isPlayEnd) {
            updateRatio = 100;
            submitRatio = 100;
            mVideoView.getDuration();
        } else {
            // The position is cast to int and then widened back to long; it is saved only when it
            // is positive.
            long mPositionWhenPaused = (int) mVideoView.getCurrentPosition();
            if (mPositionWhenPaused > 0) {
                Preferences.getVideoPlayPreferences().edit().putLong(mSaveKey, mPositionWhenPaused).commit();
            }

            // Same total as updateRato: videos under 10 s use their full length, longer ones leave
            // out the last 10 s. Example: position 50,000 ms of 110,000 ms gives 50000*100/100000 = 50.
            long totalDuration = mVideoView.getDuration() < 10000L ? mVideoView.getDuration() : mVideoView.getDuration() - 10000L;
            updateRatio = totalDuration > 0 ? (int) (mVideoView.getCurrentPosition() * 100 / totalDuration) : 0;
        }

		// Anything from 95 up counts as finished, e.g. 96 becomes 100.
		if (updateRatio >= 95) {
			updateRatio = 100;
		}
		if (updateRatioAble) {
			if (updateRatio == 100) {
			}
            // There are three submit paths. With college config and the extra set, the
            // custom-ratio call always sends the larger of updateRatio and currentRatio. Otherwise
            // submitRatio() runs only when updateRatio is not below currentRatio.
            if (AppBuilder.configCollege()) {

                // Takes the larger value, e.g. current 60 and update 40 give 60.
                if (updateRatio >= currentRatio) {
					submitRatio = updateRatio;
                } else {
                    submitRatio = currentRatio;
                }

                int courseId = bundle.getInt("courseId", 0);
                int sectionId = bundle.getInt("sectionId", 0);
                int sectionOrder = bundle.getInt("sectionOrder", 0);
				boolean isStartbucks = getIntent().getBooleanExtra("just_startbucks_course_detail", false);
				if (isStartbucks) {
					LogicUtils util = LogicUtils.getInstance();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("course", courseId);
					params.put("section_id", sectionId);
					params.put("section_order", sectionOrder);
					params.put("ratio", submitRatio);
					util.submitCustomRatio(params, new OnSubmitCustomRatioCallback() {
						@Override
						public void onSubmitSuccess() {
							// On success, the course detail refreshes through the listener held by
							// SBCourseCatalogFragment, if one is registered.
							OnCourseDetailRefreshListener listeners = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners.getListener();
							if (listeners != null) {
								listeners.onCourseDetailRefresh();
							}

						}

						@Override
						public void onSubmitFailed() {

						}
					});

				} else {
					if (updateRatio >= currentRatio) {
						submitRatio = updateRatio;
						submitRatio();
					}
				}
            } else {
                if (updateRatio >= currentRatio) {
                    submitRatio = updateRatio;
                    submitRatio();
                }
            }
		}

		// Closes any open popup before pausing.
		if (pw != null && pw.isShowing()) {
			pw.dismiss();
		}
		// Pausing comes after the ratio step, which reads the current position and duration.
		mVideoView.pause();
		super.onPause();

	}

	/**
	 * cleanup data after finishdong this activity
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) {
			// With this flag set, myHandler ignores probe results that arrive late.
			mVideoView.isActivityDestroy = true;
			mVideoView.stopPlayback();
		}

		// Re-encrypts the local file and clears its flag, undoing the decryption done in checkUrl.
		if (shouldEncryptVideo && "local".equals(playType)) {
			EncryptUtil.encryptVideo(videoUrl);
			GeneralTools.setDecryptedStatus(this, videoUrl, false);
		}

		// Cancelling stops new UPDATE_RATIO posts; only HIDE_CONTROLER is removed from the queue
		// below.
		if (timer != null) {
			timer.cancel();
		}

		myHandler.removeMessages(HIDE_CONTROLER);
	}

	@Override
	public void onStart() {
		// The cover layer is made visible on every start.
		playerCoverLay.setVisibility(View.VISIBLE);
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (dialognew != null) {
			dialognew.dismiss();
		}

		super.onStop();
	}

	private void initVolumebar() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The seek bar range is 0 up to the stream maximum, so its progress is the volume index
		// itself.
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 最大音量
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // 当前音量


		_seekBarVolume.setMax(mMaxVolume);
		_seekBarVolume.setProgress(currentVolume);
		_seekBarVolume
				.setOnSeekBarChangeListener(new SeekBarnew.OnVolumeSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBarnew seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBarnew seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBarnew seekBar,
												  int progress, boolean fromUser) {
						/* change the progress of the volume */
						try {
							// Dragging sets the music stream volume directly, with flags 0.
							mAudioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, progress, 0);
							Trace.i("ght-progress", String.valueOf(progress));
							currentVolume = progress;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * colse and delay hiding the controller layout
	 */

	private void cancelDelayHide() {
		myHandler.removeMessages(HIDE_CONTROLER);
	}

	private void hideControllerDelay() {
		// Callers cancel first, so each key press restarts the 4000 ms delay instead of stacking
		// messages.
		myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}

	/** 监听手机键盘 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume and menu keys are consumed by returning true; all other keys go to the
		// superclass.
		boolean flag = true;

		// 降低音量
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (isSoundShow) {
				cancelDelayHide();
				volumeControlLay.setVisibility(View.VISIBLE);

				hideControllerDelay();
			}

			if (currentVolume > 0) {
				currentVolume--;
			}
			updateVolume(currentVolume);
			_seekBarVolume.setProgress(currentVolume);
			_seekBarVolume.HandleAfterKeyEvent();
		}
		// 增加音量
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (isSoundShow) {
				cancelDelayHide();
				volumeControlLay.setVisibility(View.VISIBLE);
				// Once this is cleared, later key presses no longer re-show the layer or restart
				// the hide delay.
				isSoundShow = false;
				hideControllerDelay();
			}

			// Keeps the volume between 0 and mMaxVolume.
			if (currentVolume < mMaxVolume) {
				currentVolume++;
			}
			updateVolume(currentVolume);
			_seekBarVolume.setProgress(currentVolume);
			_seekBarVolume.HandleAfterKeyEvent();
		}
		//monitor the press of the menu button
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Trace.i("mzw", "the menu button is pressed!!!");
		}
		else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/* update the volume in here */
	private void updateVolume(int index) {
		try {
			if (mAudioManager != null) {
				// When silent, the stream is set to 0, but currentVolume still records the
				// requested index.
				if (isSilent) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
							0);
				} else {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							index, 0);
				}

				currentVolume = index;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    // whether show the share button
    public void showOrHiddenShareBtn(boolean isShown) {
        if (shareBtn != null) {
            // shareable overrides isShown: when it is false, the button stays hidden whatever is
            // passed.
            if (shareable) {
                if (isShown) {
                    shareBtn.setVisibility(View.VISIBLE);
                } else {
                    shareBtn.setVisibility(View.GONE);
                }
            } else {
                shareBtn.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Shows the buffered percentage, e.g. "45%  ".
		loadRateView.setText(percent + "%" + "  ");
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			// While buffering, playback pauses and the buffer layer is shown.
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				Log.v("tbp", "media info buffering start...");
				Log.v("tbp", "has played, playedtime:" + _playedtime);
				bufferLayout.setVisibility(View.VISIBLE);
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				/* 等待续播选择且当前播放点大于3毫秒时不自动播放，否则开始播放 */
				if (playWiat && mVideoView.getCurrentPosition() > 3) {

				} else {
					mVideoView.start();
				}
				bufferLayout.setVisibility(View.GONE);
				break;
			case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
				// extra is the current rate, shown with a kb/s suffix.
				downloadRateView.setText(getString(io.vov.vitamio.R.string.net_speed) + extra
						+ "kb/s");
				break;
		}
		// Every info code is reported as handled.
		return true;
	}


	public void showPlayPositionAlert(long time, final String path) {
		// Stays true until either button is chosen, which blocks the automatic start in onInfo.
		playWiat = true;
		String msg = formatTime(time);
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.continue_watch_title);
        builder.setMessage(String.format(getString(ralrano.core.R.string.continue_watch_message), msg));
        builder.setOnPositiveClickListener(ralrano.core.R.string.continue_watch, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                playWiat = false;
                dialog.dismiss();
                initMedia(path);
                // Resumes 3 ms before the saved point, e.g. 65000 becomes 64997.
                mVideoView.seekTo(_playedtime - 3L);
                mVideoView.start();
                _playedtime = -1;
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.continue_watch_restart, new MPSAlertInterface.NegativeClickListener() {
            @Override
            public void onNegativeClick(Dialog dialog) {
                playWiat = false;
                dialog.dismiss();
                initMedia(path);
                mVideoView.start();
                _playedtime = -1;
            }
        });
        builder.create().show();
	}

	private String formatTime(long timeMs) {
		// Example: 3,725,000 ms is 3725 s, which gives 1 h, 2 min and 5 s, so "01:02:05"; 65,000
		// ms has no hours and gives "01:05".
		long totalSeconds = timeMs / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;

		// mFormatter appends to mFormatBuilder, so the buffer is cleared first or the earlier text
		// would remain.
		mFormatBuilder.setLength(0);

		return hours > 0 ? mFormatter.format("%02d:%02d:%02d", hours, minutes,
				seconds).toString() : mFormatter.format("%02d:%02d", minutes,
				seconds).toString();
	}

	private void submitRatio() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The ratio is sent as a string.
		params.put("ratio", String.valueOf(submitRatio));

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				// A non-null reply notifies the home search listener, then task listeners when a
				// task id exists, and finally clears any pending ratio for this user task.
				if (jsonObject == null) {
					return;
				}
                OnTaskRefreshListener listeners = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
                if (listeners != null) {
                    listeners.onTaskRefresh();
                }
				if (!GeneralTools.isEmpty(taskId)) {
					OnSingleTaskChangedListener listeners1 = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
					if (listeners1 != null) {
						// Fire tasks receive the configuration change with submitRatio; other
						// tasks get a plain change by id.
						if (mIsFireTask) {
							listeners1.onSingleTaskConfigChanged(false, true, submitRatio, userTaskId);
						} else {
							listeners1.onSingleTaskChanged(taskId);
						}
					}
					// For that package, the second listener is also notified, and fire tasks
					// report 100 there instead of submitRatio.
					if (AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())) {
						OnSingleTaskChangedListener shunFengListener = (OnSingleTaskChangedListener) ShunFeng_NoticeFragment.listeners.getListener();
						if (shunFengListener != null) {
                            if (mIsFireTask) {
                                shunFengListener.onSingleTaskConfigChanged(false, true, 100, userTaskId);
                            } else {
                                shunFengListener.onSingleTaskChanged(taskId);
                            }
						}
					}
				}
				NetStateService.removePendingRatio(userTaskId);
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request stores the ratio with NetStateService under userTaskId; a
				// successful reply removes it.
				NetStateService.putPendingRatio(userTaskId, submitRatio);
			}
		};

		// Sends a PUT to the user-task path built from the host and userTaskId.
		mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + userTaskId + "/", params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}

	@Override
	public void onClick(View v) {
		//返回按钮
		if (v == goBack){
			finish();

		} else if (v == shareBtn) { // when click the share btn
            Intent intent = new Intent(this, VideoSharePager.class);
            // The shared position is in whole seconds.
            bundle.putLong("share_video_curpos", mVideoView.getCurrentPosition() / 1000);
            bundle.putString("share_video_url", videoUrl);
            bundle.putString("share_notice_id", notice_id);
            bundle.putSerializable("share_entity", shareModel);
            intent.putExtras(bundle);

            startActivity(intent);
            finish();

        }else if(v == fullScreenImv){

            // Switches between layout modes 1 and 0 and swaps the icon to match, then flips the
            // flag.
            if(isFullScreen){
                mVideoView.setVideoLayout(R.id.surface_view, 1);
                fullScreenImv.setImageResource(R.drawable.ic_v4_video_player_fullscreen);
            }else{
                mVideoView.setVideoLayout(R.id.surface_view, 0);
                fullScreenImv.setImageResource(R.drawable.ic_v4_video_player_fullscreen_scale);
            }

            isFullScreen = !isFullScreen;
        }

    }


	/**
	 * Created with the activity on the main thread; the timer and probe threads post here so the
	 * UI work runs on the main thread.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				//has timed out
				case HIDE_CONTROLER:
					mMediaController.hide();
					break;
				case UPDATE_RATIO:
					updateRato();
					break;
				case GKPM3U8_ENABLE:
					// A probe that finishes after onDestroy does not start playback.
					if (!mVideoView.isActivityDestroy) {
						callToPlay(videoUrl + ".gkpm3u8");
					}
					break;
				case GKPM3U8_DISABLE:
					if (!mVideoView.isActivityDestroy) {
						callToPlay(videoUrl);
					}
					break;
				case MP3_ENABLE:
					if (mMediaController.mAvSwitchBtn != null) {
						mMediaController.mAvSwitchBtn.setVisibility(View.VISIBLE);
					}
					break;
				case MP3_DISABLE:
					if (mMediaController.mAvSwitchBtn != null) {
						mMediaController.mAvSwitchBtn.setVisibility(View.GONE);
					}
					break;
				default:

			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Repeats onPause's ratio and submit logic with an int total; any exception is caught and
	 * printed, so a failed run submits nothing.
	 */
	protected void updateRato() {
		try {
			int totalDuration = 0;
			// Under 10 s the full length is used; otherwise the last 10 s are left out. Example:
			// 300,000 ms gives 290,000, and position 270,000 gives 270000*100/290000 = 93.
			if ((int)mVideoView.getDuration() < 10000) {
				totalDuration = (int)mVideoView.getDuration();
			} else {
				totalDuration = (int)mVideoView.getDuration() - 10000;
			}
			long currentTime = mVideoView.getCurrentPosition();
			// A zero duration makes this divide by zero; the catch below takes the
			// ArithmeticException and nothing is submitted. currentTime is a long, so the
			// times-100 product does not overflow int.
			updateRatio = (int) (currentTime * 100 / totalDuration);
			if (updateRatio >= 95) {
				updateRatio = 100;
			}
			if (updateRatioAble) {
                if (AppBuilder.configCollege()) {
                    if (updateRatio >= currentRatio) {
                        submitRatio = updateRatio;
                    } else {
                        submitRatio = currentRatio;
                    }

                    int courseId = bundle.getInt("courseId", 0);
                    int sectionId = bundle.getInt("sectionId", 0);
                    int sectionOrder = bundle.getInt("sectionOrder", 0);
					boolean isStartbucks = getIntent().getBooleanExtra("just_startbucks_course_detail", false);
					if (isStartbucks) {
						LogicUtils util = LogicUtils.getInstance();
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("course", courseId);
						params.put("section_id", sectionId);
						params.put("section_order", sectionOrder);
						params.put("ratio", submitRatio);
						util.submitCustomRatio(params, new OnSubmitCustomRatioCallback() {
							@Override
							public void onSubmitSuccess() {
								OnCourseDetailRefreshListener listeners = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners.getListener();
								if (listeners != null) {
									listeners.onCourseDetailRefresh();
								}

							}

							@Override
							public void onSubmitFailed() {

							}
						});

					} else {
						if (updateRatio >= currentRatio) {
							submitRatio = updateRatio;
							submitRatio();
						}
					}
                } else {
                    if (updateRatio >= currentRatio) {
                        submitRatio = updateRatio;
                        submitRatio();
                    }
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHidden() {
		// Hides the title and volume layers together with the media controller.
		hideController();
	}

	private void hideController() {
		titlelay.setVisibility(View.GONE);
		volumeControlLay.setVisibility(View.GONE);
	}

	@Override
	public void onShown() {
		// Shows the title and volume layers together with the media controller.
		showController();
	}

	private void showController() {
		titlelay.setVisibility(View.VISIBLE);
		volumeControlLay.setVisibility(View.VISIBLE);
	}

	/**
	 * 验证m3u8可用性
	 *
	 * @param url
	 *            m3u8地址
	 * @param handler
	 *            用以回传信息
	 */
	private void isUrlAvailable(final String url, final Handler handler) {
		// Network I/O runs on a new thread; only HTTP 200 counts as available, any exception
		// reports unavailable, and the connection is always disconnected.
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					URL data1 = new URL(url);
					con = (HttpURLConnection) data1.openConnection();
					int responseCode = con.getResponseCode();
					if (responseCode != 200) {
						if (handler != null) {
							handler.sendEmptyMessage(GKPM3U8_DISABLE);
						}

					} else {
						if (handler != null) {
							handler.sendEmptyMessage(GKPM3U8_ENABLE);
						}
					}
				} catch (Exception e) {
					if (handler != null) {
						handler.sendEmptyMessage(GKPM3U8_DISABLE);
					}
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}

		}.start();
	}

    /**
     * Same probe as isUrlAvailable, but its result drives the audio-switch button through
     * MP3_ENABLE and MP3_DISABLE.
     */
    private void isUrlAvailableMp3(final String url, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL data1 = new URL(url);
                    con = (HttpURLConnection) data1.openConnection();
                    int responseCode = con.getResponseCode();
                    if (responseCode != 200) {
                        if (handler != null) {
                            handler.sendEmptyMessage(MP3_DISABLE);
                        }

                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(MP3_ENABLE);
                        }
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(MP3_DISABLE);
                    }
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }

        }.start();
    }
}
