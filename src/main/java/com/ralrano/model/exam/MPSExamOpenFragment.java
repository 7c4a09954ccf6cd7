/*
 * Shows one open-ended question from an exam or survey answer sheet and collects a typed answer
 * along with optional images, one video and one voice recording. onCreate parses the question JSON
 * from the fragment arguments and builds the whole view once into mRootLayout; onCreateView only
 * re-parents and returns it. Attachments are picked or captured through startActivityForResult,
 * uploaded, and their returned URLs stored on mQuestionEntity. getQuestionHasDo and
 * getAnswerObject later read mQuestionEntity to report progress and build the submitted JSON. When
 * mType is 0, picking, capturing and uploading pause the host's countdown through
 * ExamOrSurveyActionListener and resume it when an upload ends or a picker is cancelled.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.adapters.TestTopicAdapter;
import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSImagesShowPager;
import com.ralrano.model.media.MPSVideoCapturePager;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.GKImageUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.QuestionEntity;
import com.ralrano.utils.QuestionEntity.QuestionImage;
import com.ralrano.utils.QuestionEntity.imageUrl;
import com.ralrano.utils.RecMicToMp3;
import com.ralrano.utils.UploadImageUtil;
import com.ralrano.utils.VolleyRequestHelper;
import com.qiniu.qbox.net.QiNiuUploadTools;
import com.qiniu.qbox.net.UploadListener;

import ralrano.core.R;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.imgresizer.opers.ResizeMode;
import ralrano.core.utils.EncryptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题卡主管题fragment
 */
public class MPSExamOpenFragment extends Fragment implements View.OnClickListener {
    /**
     * 主观题题目的内容
     */
    private TextView mTitle;

    /**
     * 题目中的图片
     */
    private GridView mTitleGridView;

    /**
     * 主观题的答案
     */
    private EditText mEditText;

    /**
     * 题目内容
     */
    private QuestionEntity mQuestionEntity;

    /**
     * Upload buttons row; hidden for mType 2 and 3, where the answer is only displayed.
     */
    private RelativeLayout mUploadLayout;

    /**
     * Graded-result block, made visible only when mType is 2.
     */
    private RelativeLayout mAnswerLayout;

    /**
     * Shows the score text for mType 2, colored and iconed by whether my_score is above zero.
     */
    private TextView mAnswerTv;

    /**
     * Reference answer text for mType 2; it is visible only when mIsShowAnswer is set, otherwise
     * kept INVISIBLE so the layout does not shift.
     */
    private TextView mRightAnswerTv;

    /**
     * Right or wrong icon chosen from my_score in setAnswerData.
     */
    private ImageView mAnswerIcon;

    /**
     * 上拉菜单选择层
     */
    private View mImageChoseView;

    /**
     * Opens the shared chooser sheet in image mode, unless eight images are already attached.
     */
    private ImageButton mImageUpload;

    /**
     * Button in the chooser sheet; it starts a gallery pick or the local video picker depending on
     * mIsChoseImge.
     */
    private Button mFromGallery;

    /**
     * Button in the chooser sheet; its label is switched between photo and video before each
     * showing, and its action follows mIsChoseImge.
     */
    private Button mFromCamera;

    /**
     * Mode read from the "type" argument. 0 pauses and resumes the host countdown, 1 and 3 drop
     * the score from the title, 2 shows the graded answer from the question JSON, and 3 shows a
     * survey answer bound in onCreate.
     */
    private int mType;

    /**
     * Bundle key for the media URL, used for both the video player and the audio player.
     */
    public static final String VIDEO_STRING_URL = "video_url";

    /**
     * 控制是否是用来选择或者是拍照的判断
     */
    private boolean mIsChoseImge = false;

    /**
     * Message code that UploadImageUtil sends back to handler once a cropped image is uploaded.
     */
    private static final int IMAGE_URL = 5;

    /**
     * MIME filter for the gallery pick intent.
     */
    private final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Created lazily by showChoseDialog and reused; onPause dismisses it if it is showing.
     */
    private MPSCustom1BDialog mCustomDialog;

    /**
     * File name under external storage that the camera writes to; set in onClick before capture
     * and read back when the TYPE_IMAGE result arrives.
     */
    private String mImageName;

    /**
     * Host activity, captured in onCreate before init needs it for inflating and dialogs.
     */
    private Activity mContent;

    /**
     * Local MP3 path that the recorder writes to and that playRecord and the upload read.
     */
    private String recordFilePath;

    /**
     * Seconds counted by mTimeTask for the current recording; reset on record start and saved as
     * the recording length after upload.
     */
    private int recordCountTime = 0;

    /**
     * Blocking wait dialog shown while the upload token is fetched; cancelling it cancels pending
     * requests.
     */
    private MPSWaitDialog mDialog;

    /**
     * Request helper tagged with TAG, obtained in init.
     */
    private VolleyRequestHelper mRequestHelper;

    /**
     * Uploaded image URLs in upload order; after each change it is handed to
     * mQuestionEntity.setImageUrls.
     */
    private List<QuestionEntity.imageUrl> mImageList;

    /**
     * Raw question JSON from the arguments; mType 2 reads my_answer, my_score, answer and
     * my_answer_material from it.
     */
    private JSONObject mJsonObject;

    /**
     * Badge showing how many images are attached.
     */
    private TextView mImgNum;

    /**
     * Thumbnail of one attached image; tapping it opens the image pager.
     */
    private RoundedImageView mImageShow;

    /**
     * Host callback; stays null when the host activity does not implement the interface.
     */
    private ExamOrSurveyActionListener mListener;

    /**
     * Press-and-hold button that records a voice answer.
     */
    private ImageButton mRecordUpload;

    /**
     * Video preview image; tapping it plays the uploaded video.
     */
    private ImageView mVideoShow;

    /**
     * Play overlay drawn over the video preview.
     */
    private ImageView mVideoPlay;

    /**
     * Removes the attached video URL.
     */
    private ImageView mVideoDeleteBtn;

    /**
     * Shows the recording length in seconds; tapping it plays the recording.
     */
    private TextView mRecordTime;

    /**
     * Removes the attached recording URL and stops playback.
     */
    private ImageView mRecordDeleteBtn;

    /**
     * From the "isShowAnswer" argument; controls whether the reference answer is visible in mode
     * 2.
     */
    private boolean mIsShowAnswer;

    /**
     * Log tag, also used to tag this fragment's network requests.
     */
    public static final String TAG = MPSExamOpenFragment.class.getSimpleName();

    /**
     * Request code for the image pager; onClick passes the literal 4, which equals this value, so
     * the pager result lands in this case.
     */
    public static final int IMAGE_FRESH = 4;

    /**
     * Request code for a camera photo capture.
     */
    public static final int TYPE_IMAGE = 6;

    /**
     * Request code for in-app video capture.
     */
    public static final int TYPE_VIDEO = 7;

    /**
     * Request code for picking a local video file.
     */
    public static final int CHOSE_VIDEO = 8;

    /**
     * Request code for a gallery pick, whose result is forwarded to the cropper.
     */
    public static final int PHOTOZOOM = 9;

    // 裁剪图片
    private static final int PHOTORESOULT = 10;

    /**
     * Percentage progress dialog shown during every upload.
     */
    private MPSProgressDialog mProgressDialog;

    /**
     * Whole fragment view, inflated once in onCreate and returned by onCreateView.
     */
    private RelativeLayout mRootLayout;

    // down voice
    private boolean mIsLongClickRecord;

    /**
     * Recorder writing to recordFilePath; it reports start, stop and failure through the handler
     * set in initRecord.
     */
    private RecMicToMp3 mRecMicToMp3;

    /**
     * Icon shown while recording; its background is the frame animation held in mRecordAnimator.
     */
    private ImageView mRecordingIcon;

    /**
     * Frame animation taken from mRecordingIcon's background in init.
     */
    private AnimationDrawable mRecordAnimator;

    /**
     * Shows the seconds left during the last ten seconds of a recording.
     */
    private TextView mCountDownTv;

    /**
     * Parsed "survey_answer" argument, read by putSurveyAnswerToQuestion.
     */
    private JSONObject surveyAnswerObject;

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host that does not implement ExamOrSurveyActionListener leaves mListener null
            // instead of failing the attach.
            if (!(activity == null) && (activity instanceof ExamOrSurveyActionListener)) {
                mListener = (ExamOrSurveyActionListener) activity;
            }
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ExamOrSurveyActionListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured first because init and the layout inflation below both use mContent.
        mContent = getActivity();
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            String questionJson = mBundle.getString("question");
            GeneralTools.dazhi("一道主管题的json--->" + questionJson);
            // Mode and answer-visibility flags are read before parsing, so they are set even when
            // the JSON below fails to parse.
            mType = mBundle.getInt("type");
            mIsShowAnswer = mBundle.getBoolean("isShowAnswer");
            try {
                mJsonObject = new JSONObject(questionJson);
                mQuestionEntity = GeneralTools.getJsontoQuestionEntity(mJsonObject);
                // Only mode 3 binds a previously saved answer. An empty survey answer marks the
                // question as not done, so the host sees no answer for it.
                if (mType == 3) {// 问卷绑定答案
                    String surveyAnswer = mBundle.getString("survey_answer");
                    if (!TextUtils.isEmpty(surveyAnswer)) {
                        surveyAnswerObject = new JSONObject(surveyAnswer);
                        putSurveyAnswerToQuestion();
                    } else {
                        mQuestionEntity.setIfHasDo(false);
                    }
                }
            } catch (Exception e) {
            }

        }
        // The view is built here rather than in onCreateView, so init and setAnswerData run once
        // per fragment instance and the same views survive view re-creation.
        mRootLayout = (RelativeLayout) LayoutInflater.from(mContent).inflate(com.gikoomlp.phone.fornet.R.layout.v4_exam_open_fragment, null);
        // init must run before setAnswerData, which attaches listeners to the views that init
        // looks up.
        init();
        setAnswerData();
    }

    /**
     * Walks the "answers" array of the survey answer and copies onto mQuestionEntity the text and
     * materials of each entry whose question_id equals this question's id. Materials are sorted by
     * category: 1 sets the video URL, 2 sets the recording URL and duration, and 3 appends an
     * image URL. For example, materials of two category-3 entries and one category-2 entry with
     * duration 5 give two image URLs and a 5-second recording. The question is marked done even if
     * no entry matches.
     */
    private void putSurveyAnswerToQuestion() {
        mQuestionEntity.setIfHasDo(true);
        JSONArray answerJsonList = surveyAnswerObject.optJSONArray("answers");
        for (int j = 0; j < answerJsonList.length(); j++) {
            JSONObject answerJson = answerJsonList.optJSONObject(j);
            String jsonId = answerJson.optString("question_id");
            // If several entries match, the later ones overwrite the text, video and recording,
            // and their images are appended to the same list.
            if (mQuestionEntity.get_QuesitonID().equals(jsonId)) {
                mQuestionEntity.setOpenAnswer(answerJson.optString("answers"));
                JSONArray materisls = answerJson.optJSONArray("materials");
                if (materisls != null && materisls.length() > 0) {
                    for (int k = 0; k < materisls.length(); k++) {
                        int category = materisls.optJSONObject(k).optInt("category");
                        String url = materisls.optJSONObject(k).optString("url");
                        int recordTime = materisls.optJSONObject(k).optInt("duration");
                        switch (category) {
                            case 1:
                                mQuestionEntity.setVideoUrl(url);
                                break;
                            case 2:
                                mQuestionEntity.setRecordUrl(url);
                                mQuestionEntity.setRecordTime(recordTime);
                                break;
                            case 3:
                                // The image list is created on first use, so a question with no
                                // image materials keeps a null list.
                                if (mQuestionEntity.getImageUrls() == null) {
                                    mQuestionEntity.setImageUrls(new ArrayList<imageUrl>());
                                }
                                mQuestionEntity.getImageUrls().add(mQuestionEntity.new imageUrl(url));
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment;
     * configuration arrives through getArguments.
     */
    public MPSExamOpenFragment() {

    }

    @Override
    public void onPause() {
        // Closes the attachment chooser so it does not stay on screen over a paused fragment.
        if (mCustomDialog != null && mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Frees the media player. Clearing the reference and the flag lets a later playRecord
        // build a new player from scratch.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mIsPlayRecord = false;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached root is detached from the previous
        // container before it is returned again.
        ViewGroup p = (ViewGroup) mRootLayout.getParent();
        if (p != null) {
            p.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    private void init() {
        // Obtains the shared request helper tagged with TAG; the wait dialog's cancel callback
        // cancels its requests.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(mContent, R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        // Progress dialog reused by the image, video and recording uploads.
        mProgressDialog = new MPSProgressDialog(mContent, false, null);
        mImageList = new ArrayList<QuestionEntity.imageUrl>();
        mRecordingIcon = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.up_to_send_img);
        // The cast requires the layout to give up_to_send_img an AnimationDrawable background.
        mRecordAnimator = (AnimationDrawable) mRecordingIcon.getBackground();
        mCountDownTv = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.record_countdown_tv);
        mTitle = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.topic_content_open);
        mTitleGridView = (GridView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.topic_imgs_open);
        mEditText = (EditText) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.answer_content);
        // Long press on the answer box is turned off.
        mEditText.setLongClickable(false);
        mImageUpload = (ImageButton) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.image_upload);
        mImgNum = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.uploaded_img_num);
        mImageShow = (RoundedImageView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.image_show);
        mVideoUpload = (ImageButton) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.video_upload);
        mVideoShow = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.video_short);
        mVideoPlay = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.play_video_btn);
        mVideoDeleteBtn = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.delete_video_btn);
        mRecordUpload = (ImageButton) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.record_upload);
        mRecordTime = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.record_duration);
        mRecordDeleteBtn = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.delete_record_btn);
        // 上拉选择图片视频菜单
        mImageChoseView = LayoutInflater.from(mContent).inflate(com.gikoomlp.phone.fornet.R.layout.head_dialog, null);
        mFromGallery = (Button) mImageChoseView.findViewById(com.gikoomlp.phone.fornet.R.id.from_gallery);
        mFromCamera = (Button) mImageChoseView.findViewById(com.gikoomlp.phone.fornet.R.id.from_camare);
        mFromGallery.setOnClickListener(this);
        mFromCamera.setOnClickListener(this);

        // The question's own images go into the grid only when there are some; tapping one opens
        // it by its category, id and URL through ExamOrSurveyOpenMedia.
        List<QuestionImage> questionImages = mQuestionEntity.getQuestionImages();
        if (questionImages != null && questionImages.size() > 0) {
            TestTopicAdapter adapter = new TestTopicAdapter(mContent, questionImages);
            mTitleGridView.setAdapter(adapter);
            mTitleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    QuestionImage entity = (QuestionImage) adapterView.getItemAtPosition(i);
                    ExamOrSurveyOpenMedia mOpenTools = ExamOrSurveyOpenMedia.getInstance(mContent, mDialog, mRequestHelper);
                    mOpenTools.openMedia(entity.getImageCategory(), entity.getImageID(), entity.getImageUrl());
                }
            });
        }

        // Modes 1 and 3 show the title without a score; the other modes append the question score
        // through the answer_single format string.
        if (mType == 1 || mType == 3) {
            mTitle.setText(mContent.getString(R.string.answer_subjective_other2) + " "
                    + mQuestionEntity.get_Title());
        } else {
            mTitle.setText(mContent.getString(R.string.answer_subjective_other) + " "
                    + mQuestionEntity.get_Title() + String.format(mContent.getString(R.string.answer_single), mQuestionEntity.get_Score()));
        }

        mUploadLayout = (RelativeLayout) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.upload_layout);
        mAnswerLayout = (RelativeLayout) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.exam_answer_layout);
        mAnswerTv = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.exam_answer_tv);
        mRightAnswerTv = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.exam_right_answer_tv);
        mAnswerIcon = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.fornet.R.id.exam_answer_img);

        // Each question records to its own file on external storage, so a new recording
        // overwrites only this question's last one. playRecord reads the same path.
        recordFilePath = Environment.getExternalStorageDirectory() + "/gikoo_exam_record_" + mQuestionEntity.get_QuesitonID() + ".mp3";
        // Builds the recorder for this question's file; the 8000 is passed through as given.
        mRecMicToMp3 = new RecMicToMp3(recordFilePath, 8000);
        // Installs the handler that reacts to the recorder's start, stop and failure messages.
        initRecord();
    }

    /**
     * Player for the local recording; created lazily by playRecord and released in onDestroy.
     */
    private MediaPlayer mPlayer;

    /**
     * True from a successful start until playback completes, stops through the delete button, or
     * the fragment is destroyed.
     */
    private boolean mIsPlayRecord;

    /**
     * Plays this question's local recording file. mIsPlayRecord blocks a second start until the current
     * playback completes.
     */
    private void playRecord() {
        if (!mIsPlayRecord) {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            }
            try {
                // Reset returns a reused player to its idle state so setDataSource can be called
                // again after an earlier playback.
                mPlayer.reset();
                mPlayer.setDataSource(recordFilePath);
                mPlayer.prepare();
                mPlayer.start();
                // The flag is set only after start succeeds; if any step above throws, it stays
                // false and the next tap tries again.
                mIsPlayRecord = true;
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mIsPlayRecord = false;
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires the click, long-press and touch handlers, caps the typed answer and, for modes 2 and
     * 3, fills the read-only answer from the saved data.
     */
    private void setAnswerData() {

        mImageShow.setOnClickListener(this);
        mImageUpload.setOnClickListener(this);
        // 视频处理
        mVideoDeleteBtn.setOnClickListener(this);
        mVideoShow.setOnClickListener(this);
        mVideoUpload.setOnClickListener(this);
        // 语音处理
        mRecordTime.setOnClickListener(this);
        // Recording views stay hidden until a recording is uploaded or restored from saved data.
        mRecordTime.setVisibility(View.GONE);
        mRecordDeleteBtn.setVisibility(View.GONE);
        mRecordDeleteBtn.setOnClickListener(this);
        // Non-Chinese locales get the English record-button artwork.
        if (!GeneralTools.isZh(mContent)) {
            mRecordUpload.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_do_voice_en);
        }
        // Holding the button starts recording. The touch listener returns false on ACTION_DOWN, so
        // the view's own handling still runs and can deliver this long click.
        mRecordUpload.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mRecordingIcon.setVisibility(View.VISIBLE);
                // Tells the host that recording started; mIsLongClickRecord also makes onClick
                // refuse other taps until release.
                mListener.isLongClickRecord(true);
                mIsLongClickRecord = true;
                mRecMicToMp3.start();
                // In mode 0 the countdown is paused while recording.
                if (mListener != null && mType == 0) {
                    mListener.pauseCountDown();
                }
                startAudioRecordAnim();
                mIsCancelRecord = false;
                return true;
            }
        });

        // Only single-finger events are handled. Events with more pointers return true, which
        // consumes them and keeps them from starting a press.
        mRecordUpload.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getPointerCount() == 1) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A new press clears the saved length. It also stops the parent from
                            // taking the gesture, so the release still reaches this button.
                            mQuestionEntity.setRecordTime(0);
                            mRecordUpload.getParent().requestDisallowInterceptTouchEvent(true);
                            if (!GeneralTools.isZh(mContent)) {
                                mRecordUpload.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_do_voice_en_pre);
                            } else {
                                mRecordUpload.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_do_voice_cn_pre);
                            }
                            return false;
                        // Release ends recording whether or not the long press fired; the recorder
                        // then reports to the handler from initRecord, which uploads the file.
                        case MotionEvent.ACTION_UP:
                            mRecordUpload.getParent().requestDisallowInterceptTouchEvent(false);
                            mRecordingIcon.setVisibility(View.GONE);
                            mIsCancelRecord = false;
                            mIsLongClickRecord = false;
                            mRecMicToMp3.stop();
                            mListener.isLongClickRecord(false);
                            stopAudioRecordAnim();
                            if (!GeneralTools.isZh(mContent)) {
                                mRecordUpload.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_do_voice_en);
                            } else {
                                mRecordUpload.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_do_voice_cn);
                            }
                            return false;
                    }
                    return false;
                }
                return true;
            }
        });

        // Caps the typed answer at 600 characters and copies the trimmed text into mQuestionEntity
        // after each edit.
        TextWatcher tw = new TextWatcher() {
            private CharSequence temp;
            private int startEdit;
            private int endEdit;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Anything past 600 characters is cut first; a 650-character paste keeps
                // characters 0 to 599.
                if (s.length() > 600) {
                    s.delete(600, s.length());
                }

                try {
                    startEdit = mEditText.getSelectionStart();
                    endEdit = mEditText.getSelectionEnd();

                    // When the text remembered before the edit is over 600, a toast is shown. The
                    // character before the cursor is removed, and the text and cursor are written
                    // back.
                    if (temp.length() > 600) {
                        Toast toast = Toast.makeText(mContent, mContent.getString(R.string.answer_subjective_tips_limit), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        s.delete(startEdit - 1, endEdit);
                        int tempSelection = endEdit;
                        mEditText.setText(s);
                        mEditText.setSelection(tempSelection);
                    }
                    // The stored answer is trimmed, so "  ok " is saved as "ok" and
                    // whitespace-only input counts as empty.
                    mQuestionEntity.setSubAnswer(s.toString().trim());
                } catch (StackOverflowError error) {
                    error.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // Runs after every edit, so the host can update its answered state as the user
                // types.
                notifyAnswerStatusChanged();
            }
        };
        mEditText.addTextChangedListener(tw);

        try {
            // Mode 2 turns the view read-only and fills it from the question JSON's my_answer,
            // my_score, answer and my_answer_material fields.
            if (mType == 2) { // 显示回答后的统计
                mAnswerLayout.setVisibility(View.VISIBLE);
                mUploadLayout.setVisibility(View.GONE);
                mEditText.setText(mJsonObject.optString("my_answer"));
                mEditText.setEnabled(false);
                int myScore = mJsonObject.optInt("my_score");
                // A my_score of 3 shows the right icon and the score text with 3; zero or a
                // negative score shows the wrong icon with 0.
                if (myScore > 0) {
                    mAnswerIcon.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_exam_answer_right);
                    mAnswerTv.setTextColor(Color.parseColor("#1ca7c6"));
                    mAnswerTv.setText(getString(R.string.task_exam_socre_new, myScore));
                } else {
                    mAnswerIcon.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_exam_answer_error);
                    mAnswerTv.setTextColor(Color.parseColor("#E70834"));
                    mAnswerTv.setText(getString(R.string.task_exam_socre_new, 0));
                }
                if (mIsShowAnswer) {
                    mRightAnswerTv.setVisibility(View.VISIBLE);
                } else {
                    mRightAnswerTv.setVisibility(View.INVISIBLE);
                }
                mRightAnswerTv.setText(getString(R.string.exam_the__open_right_answer)
                        + mJsonObject.optString("answer"));
                // Each material is routed by category, as in putSurveyAnswerToQuestion: 1 video, 2
                // recording with duration, 3 image.
                JSONArray mArray = mJsonObject.optJSONArray("my_answer_material");
                mImageList.clear();
                for (int i = 0; i < mArray.length(); i++) {
                    int category = mArray.getJSONObject(i).optInt("category");
                    String urlString = mArray.getJSONObject(i).optString("url");
                    if (category == 1) { // 视频
                        mQuestionEntity.setVideoUrl(urlString);

                        MPSImageLoader.showHttpImage(urlString + "?vframe/jpg/offset/1/w/75/h/75", mVideoShow);
                        mVideoShow.setVisibility(View.VISIBLE);
                        mVideoPlay.setVisibility(View.VISIBLE);
                    } else if (category == 2) { // 语音
                        int duration = mArray.getJSONObject(i).optInt("duration");
                        mRecordTime.setVisibility(View.VISIBLE);
                        mRecordTime.setText(duration + " \"");
                        mQuestionEntity.setRecordUrl(urlString);
                        mQuestionEntity.setRecordTime(duration);
                    } else if (category == 3) { // 图片
                        // imageUrl is an inner class, so a throwaway QuestionEntity is needed as
                        // its enclosing instance.
                        imageUrl img = (new QuestionEntity()).new imageUrl();
                        img.setImageUrl(urlString);
                        mImageList.add(img);
                    }
                }
                // With images present, the first one becomes the thumbnail and the badge shows the
                // count.
                if (mImageList.size() > 0) {
                    mQuestionEntity.setImageUrls(mImageList);
                    MPSImageLoader.showHttpImage(mImageList.get(0).getImageUrl(), mImageShow);
                    mImgNum.setVisibility(View.VISIBLE);
                    mImgNum.setText(mImageList.size() + "");
                    mImageShow.setVisibility(View.VISIBLE);
                }
            } else if (mType == 3) {
                mUploadLayout.setVisibility(View.GONE);
                mEditText.setText(mQuestionEntity.getOpenAnswer());
                mEditText.setEnabled(false);
                if (!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
                    MPSImageLoader.showHttpImage(mQuestionEntity.getVideoUrl() + "?vframe/jpg/offset/1/w/75/h/75", mVideoShow);
                    mVideoShow.setVisibility(View.VISIBLE);
                    mVideoPlay.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(mQuestionEntity.getRecordUrl())) {
                    mRecordTime.setVisibility(View.VISIBLE);
                    mRecordTime.setText(mQuestionEntity.getRecordTime() + " \"");
                }
                if (mQuestionEntity.getImageUrls() != null && mQuestionEntity.getImageUrls().size() > 0) {
                    // The restored images are copied into mImageList so the image pager and
                    // refresh paths work on the same list.
                    mImageList.addAll(mQuestionEntity.getImageUrls());
                    MPSImageLoader.showHttpImage(mImageList.get(0).getImageUrl(), mImageShow);
                    mImgNum.setVisibility(View.VISIBLE);
                    mImgNum.setText(mImageList.size() + "");
                    mImageShow.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports the question as answered when there is non-empty text, a non-empty video or
     * recording URL, or any non-null image list. IMAGE_FRESH sets the list to null when the last
     * image is removed, so that case counts as unanswered.
     */
    public boolean getQuestionHasDo() {
        if (mQuestionEntity != null
                && (!TextUtils.isEmpty(mQuestionEntity.getSubAnswer())
                || !TextUtils.isEmpty(mQuestionEntity.getVideoUrl())
                || !TextUtils.isEmpty(mQuestionEntity.getRecordUrl()) || mQuestionEntity
                .getImageUrls() != null)) {
            return true;
        }
        return false;
    }

    private void notifyAnswerStatusChanged() {
        // The answering modes (0 and 1) report answer changes to the listener.
        if (mType <= 1 && mListener != null) {
            mListener.questionAnswerChanged();
        }
    }

    /**
     * 获得节点的对象
     *
     * @param jsonObject
     * @return
     */
    public JSONObject getAnswerObject(JSONObject jsonObject) {
        JSONObject object = new JSONObject();
        try {

            if (mQuestionEntity == null)
                mQuestionEntity = GeneralTools.getJsontoQuestionEntity(jsonObject);
            object.put("question", mQuestionEntity.get_QuesitonID()); // id
            if (TextUtils.isEmpty(mQuestionEntity.getSubAnswer())) { // 答案
                object.put("answers", "");
            } else {
                object.put("answers", mQuestionEntity.getSubAnswer());
            }

            JSONArray materJsonArray = new JSONArray();
            if (!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
                JSONObject videoObject = new JSONObject();
                videoObject.put("type", 2);
                videoObject.put("category", 1);
                videoObject.put("url", mQuestionEntity.getVideoUrl());
                materJsonArray.put(videoObject);
            }
            if (!TextUtils.isEmpty(mQuestionEntity.getRecordUrl())) {
                JSONObject recordObject = new JSONObject();
                recordObject.put("type", 6);
                recordObject.put("category", 2);
                recordObject.put("url", mQuestionEntity.getRecordUrl());
                recordObject.put("duration", mQuestionEntity.getRecordTime());
                materJsonArray.put(recordObject);
            }
            // A non-null but empty image list adds no entries.
            if (mQuestionEntity.getImageUrls() != null) {
                List<imageUrl> urls = mQuestionEntity.getImageUrls();
                for (int j = 0; j < urls.size(); j++) {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("type", 7);
                    imageObject.put("category", 3);
                    imageObject.put("url", urls.get(j).getImageUrl());
                    materJsonArray.put(imageObject);
                }
            }
            // materials is always written, as an empty array when nothing is attached.
            object.put("materials", materJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Scales a photo to the screen size, rotates it by the angle GKImageUtils reports and saves it
     * under the private images directory with the same file name. It returns the saved path, or ""
     * when the file is missing or resizing yields no bitmap.
     */
    private String reduceImage(String path) {
        Bitmap scaledBm;
        String mRealPath = "";

        File file = new File(path);
        if (!file.exists()) {
            GeneralTools.showToast(getActivity(), R.string.mps_qa_pic_not_exist);
        } else {
            int reqWidth = GeneralTools.getScreenWidth(getActivity());
            int reqHeight = GeneralTools.getScreenHeight(getActivity());

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the dimensions are read here, so the full image is not decoded into memory just
            // to choose a mode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;

            double widthScale = ((double) imgWidth) / reqWidth;
            double heightScale = ((double) imgHeight) / reqHeight;

            // The side that exceeds the screen by the larger ratio decides the mode. For example,
            // a 4000x3000 photo on a 1080x1920 screen gives ratios of about 3.70 and 1.56, so
            // FIT_TO_WIDTH is used.
            if (widthScale > heightScale) {
                scaledBm = ImageResizer.resize(file, reqWidth, reqHeight, ResizeMode.FIT_TO_WIDTH);
            } else {
                scaledBm = ImageResizer.resize(file, reqWidth, reqHeight, ResizeMode.FIT_TO_HEIGHT);
            }

            int angle = GKImageUtils.getImageRoateDegree(path);
            if (scaledBm != null) {
                if (angle != 0) {
                    scaledBm = GKImageUtils.rotateImage(angle, scaledBm);
                }
                mRealPath = GKImageUtils.saveBitmap(scaledBm, Constants.GIKOO_PRIVATE_DIR + "images/",
                        file.getName());
            }
        }

        return mRealPath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results other than RESULT_CANCELED are handled; a cancel only restarts the exam
        // clock. The request codes below are the ones passed to startActivityForResult in onClick
        // and startPhotoZoom.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case CHOSE_VIDEO:
                    // The local video picker does not pause the countdown when it opens, so the
                    // pause happens here before the token fetch and upload.
                    SDCardChildBean bean = (SDCardChildBean) data.getParcelableExtra("video");
                    if (bean != null) {
                        GeneralTools.dazhi("获取的本地视频地址-->" + bean.getRealPath());
                        mProgressDialog.show();
                        mProgressDialog.setMax(100);
                        mProgressDialog.setProgress(0);
                        if (mListener != null && mType == 0) {
                            mListener.pauseCountDown();
                        }
                        getUploadImagesToken(bean.getRealPath());
                    }
                    break;
                case PHOTOZOOM:
                    // The picked gallery image goes to the cropper, whose result comes back as
                    // PHOTORESOULT.
                    startPhotoZoom(data.getData());
                    break;
                case PHOTORESOULT:

                    // With return-data set in startPhotoZoom, the cropped bitmap arrives in the
                    // "data" extra. It is compressed to JPEG at quality 100 in memory and passed
                    // to UploadImageUtil, which reports back to handler.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        InputStream isBm = new ByteArrayInputStream(stream.toByteArray());

                        final UploadImageUtil imageUtil = new UploadImageUtil(
                                mContent, handler);
                        imageUtil.change2Local(isBm);

                    }

                    break;
                case IMAGE_FRESH:
                    // The image pager returns the edited entity; its list replaces mImageList
                    // completely.
                    QuestionEntity entity = new QuestionEntity();
                    entity = (QuestionEntity) data.getSerializableExtra("image_refresh_data");
                    mImageList.clear();
                    mImageList.addAll(entity.getImageUrls());
                    mQuestionEntity.setImageUrls(mImageList);
                    mImgNum.setText(mImageList.size() + "");
                    // With no images left, the badge and thumbnail are hidden and the list is set
                    // to null, so getQuestionHasDo stops counting images.
                    if (mImageList.size() == 0) {
                        mImgNum.setVisibility(View.INVISIBLE);
                        mImageShow.setVisibility(View.INVISIBLE);
                        mQuestionEntity.setImageUrls(null);
                    } else {
                        // Otherwise the most recently added image becomes the thumbnail.
                        MPSImageLoader.showHttpImage(mImageList.get(mImageList.size() - 1).getImageUrl(), mImageShow);
                    }
                    notifyAnswerStatusChanged();
                    if (mListener != null && mType == 0) {
                        mListener.resumeCountDown();
                    }

                    break;
                case TYPE_IMAGE:
                    // The camera wrote to the file named by mImageName; it is scaled down before
                    // upload.
                    final String path = reduceImage(Environment.getExternalStorageDirectory()
                            + mImageName);
                    mProgressDialog.show();
                    mProgressDialog.setMax(100);
                    QiNiuUploadTools qiNiuUploadHelper = new QiNiuUploadTools(path,
                            new UploadListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onProgress(int per) {
                                    mProgressDialog.setProgress(per);
                                    // per is scaled by 100/100, so the tip equals the raw value;
                                    // 37 shows "37%".
                                    int percent = Math.round((float) per * 100 / (float) 100);
                                    mProgressDialog.setProgressTip(percent + "%");
                                }

                                @Override
                                public void onError(int code) {
                                    mProgressDialog.dismiss();
                                    if (mListener != null && mType == 0) {
                                        mListener.resumeCountDown();
                                    }
                                    Toast.makeText(mContent, "图片上传失败", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onCompleted(String key, String refUrl) {
                                    mProgressDialog.dismiss();
                                    imageUrl img = (new QuestionEntity()).new imageUrl();
                                    img.setImageUrl(refUrl);
                                    mImageList.add(img);
                                    mQuestionEntity.setImageUrls(mImageList);
                                    MPSImageLoader.showHttpImage(refUrl, mImageShow);
                                    mImgNum.setVisibility(View.VISIBLE);
                                    mImgNum.setText(mImageList.size() + "");
                                    mImageShow.setVisibility(View.VISIBLE);
                                    if (mListener != null && mType == 0) {
                                        mListener.resumeCountDown();
                                    }
                                    notifyAnswerStatusChanged();
                                }
                            });
                    qiNiuUploadHelper.upload();
                    break;
                case TYPE_VIDEO:
                    // The capture screen returns its file path in "video-path"; an empty path
                    // skips the upload.
                    String urlString = data.getStringExtra("video-path");
                    GeneralTools.dazhi("拍摄视频地址-->" + urlString);
                    if (!TextUtils.isEmpty(urlString)) {
                        mProgressDialog.show();
                        mProgressDialog.setMax(100);
                        mProgressDialog.setProgress(0);
                        getUploadImagesToken(urlString);
                    }
                    // The countdown resumes and the host is notified right away, before the upload
                    // finishes; uploadExamVideo resumes it again when the upload ends.
                    if (mListener != null && mType == 0) {
                        mListener.resumeCountDown();
                    }
                    notifyAnswerStatusChanged();
                    break;

                default:
                    // Unknown request codes go to the default Fragment handling.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else if (mListener != null && mType == 0) {
            mListener.resumeCountDown();
        }
    }


    /**
     * Fetches an upload token with a GET to util/uptoken/ on the configured host and hands
     * detail.token to uploadExamVideo. The caller has already shown the progress dialog, so every
     * failure branch dismisses it along with the wait dialog.
     */
    private void getUploadImagesToken(final String localPath) {
        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // A response without a detail object is treated like a network error.
                if (response != null && response.optJSONObject("detail") != null) {
                    final String token = response.optJSONObject("detail").optString("token");
                    uploadExamVideo(token, localPath);
                } else {
                    mProgressDialog.dismiss();
                    GeneralTools.showToast(getActivity(), R.string.super_get_upload_failed);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mProgressDialog.dismiss();
                GeneralTools.showToast(getActivity(), R.string.super_get_upload_failed);
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    private void uploadExamVideo(final String token, final String localPath) {
        // The object key is the MD5 of the login token, the path and the time, plus the file
        // extension taken from the last dot. For example, "/sdcard/clip.mp4" gives the hash
        // followed by ".mp4". A path with no dot makes lastIndexOf return -1, and substring then
        // throws.
        String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + localPath + System.currentTimeMillis()) + localPath.substring(localPath.lastIndexOf("."));
        // One shared upload helper; the callbacks below drive the progress dialog and store the
        // result.
        QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
        uploadHelper.upload(localPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int percent) {
                mProgressDialog.setProgress(percent);
                // As in the image upload, this scaling leaves the value unchanged, so 40 shows
                // "40%".
                mProgressDialog.setProgressTip(Math.round((float) percent * 100 / (float) 100) + "%");
            }

            @Override
            public void onError() {
                mProgressDialog.dismiss();
                if (mListener != null && mType == 0) {
                    mListener.resumeCountDown();
                }
                Toast.makeText(mContent, R.string.upload_video_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled() {
                mProgressDialog.dismiss();
                if (mListener != null && mType == 0) {
                    mListener.resumeCountDown();
                }
                Toast.makeText(mContent, R.string.upload_video_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompletion(String fileUrl) {
                mProgressDialog.dismiss();
                if (mListener != null && mType == 0) {
                    mListener.resumeCountDown();
                }
                // Only the final URL is kept, so a new upload replaces any earlier video; the
                // delete button becomes visible only after an upload here.
                mQuestionEntity.setVideoUrl(fileUrl);
                MPSImageLoader.showHttpImage(fileUrl + "?vframe/jpg/offset/1/w/75/h/75", mVideoShow);
                mVideoShow.setVisibility(View.VISIBLE);
                mVideoDeleteBtn.setVisibility(View.VISIBLE);
                mVideoPlay.setVisibility(View.VISIBLE);
                notifyAnswerStatusChanged();
            }
        });
    }

    /**
     * Handles the recorder's messages. 0 means started and starts a 1-second timer. 1 means
     * stopped, and unless cancelled the file is uploaded. Any other code shows a failure toast and
     * stops the timer.
     */
    private void initRecord() {
        mRecMicToMp3.setHandle(new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(mContent, R.string.record_start_record, Toast.LENGTH_SHORT)
                                .show();
                        // Both counters restart at zero for each recording.
                        recordCountTime = 0;
                        mTiming = true;
                        mSecond = 0;
                        // Removing pending runs first keeps only one timer chain active if a start
                        // message arrives twice.
                        mTimeHandler.removeCallbacks(mTimeTask);
                        mTimeHandler.postDelayed(mTimeTask, 1000);
                        break;

                    case 1:
                        // When mIsCancelRecord is true, the stop only shows a toast and nothing is
                        // uploaded.
                        if (mIsCancelRecord) {
                            Toast.makeText(mContent, R.string.record_cancel_record, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(mContent, R.string.record_stop_record, Toast.LENGTH_SHORT)
                                    .show();
                            mProgressDialog.show();
                            mProgressDialog.setMax(100);

                            // The MP3 at recordFilePath is uploaded as a whole once recording
                            // stops.
                            QiNiuUploadTools qiNiuUploadHelper = new QiNiuUploadTools(recordFilePath,
                                    new UploadListener() {
                                        @Override
                                        public void onStart() {
                                            mProgressDialog.setProgress(0);
                                            mProgressDialog.setProgressTip("0%");
                                        }

                                        @Override
                                        public void onProgress(int per) {
                                            mProgressDialog.setProgress(per);
                                            int percent = Math.round((float) per * 100 / (float) 100);
                                            mProgressDialog.setProgressTip(percent + "%");
                                        }

                                        @Override
                                        public void onError(int code) {
                                            mProgressDialog.dismiss();
                                            if (mListener != null && mType == 0) {
                                                mListener.resumeCountDown();
                                            }
                                            Toast.makeText(mContent, "录音上传失败", Toast.LENGTH_SHORT)
                                                    .show();
                                        }

                                        @Override
                                        public void onCompleted(String key, String refUrl) {
                                            mProgressDialog.dismiss();

                                            mRecordTime.setVisibility(View.VISIBLE);
                                            mRecordDeleteBtn.setVisibility(View.VISIBLE);
                                            // A recording released before the first tick would
                                            // report 0 seconds; it is raised to 1, so a 0.6-second
                                            // press is saved as 1 second.
                                            if (recordCountTime == 0) {
                                                recordCountTime = 1;
                                            }
                                            if (mListener != null && mType == 0) {
                                                mListener.resumeCountDown();
                                            }
                                            mRecordTime.setText(recordCountTime + " \"");
                                            // The uploaded URL and length replace any earlier
                                            // recording for this question.
                                            mQuestionEntity.setRecordUrl(refUrl);
                                            mQuestionEntity.setRecordTime(recordCountTime);
                                            notifyAnswerStatusChanged();
                                        }
                                    });
                            qiNiuUploadHelper.upload();
                        }
                        // Clearing mTiming ends the timer chain, since mTimeTask reposts itself
                        // only while the flag is set.
                        mTiming = false;
                        mCountDownTv.setVisibility(View.GONE);
                        mCountDownTv.setText(null);
                        break;

                    default:
                        Toast.makeText(mContent, R.string.record_failed, Toast.LENGTH_SHORT).show();
                        mTiming = false;
                        mCountDownTv.setVisibility(View.GONE);
                        mCountDownTv.setText(null);
                        break;
                }
            }
        });
    }

    /**
     * 相册选择和相机选择菜单
     */

    protected void showChoseDialog() {
        // The dialog is built once around mImageChoseView. Later calls toggle it: a showing dialog
        // is dismissed and a hidden one is shown.
        if (mCustomDialog == null) {
            MPSCustom1BDialog.Builder mBuilder = new MPSCustom1BDialog.Builder(mContent);
            mBuilder.setCustomView(mImageChoseView);
            // The single button only closes the sheet; the actual choices are the two buttons
            // inside mImageChoseView.
            mBuilder.setOnPositiveClickListener(R.string.edit_user_photo_cancel,
                    new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();

                        }
                    });
            mCustomDialog = mBuilder.create();
            mCustomDialog.show();
        } else {
            if (mCustomDialog.isShowing()) {
                mCustomDialog.dismiss();
            } else {
                mCustomDialog.show();
            }

        }

    }

    // 裁剪图片的方法
    public void startPhotoZoom(Uri uri) {
        // Sends the image URI to a crop activity; the result comes back as PHOTORESOULT.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        // Asks the cropper to return the bitmap itself in the "data" extra, which the PHOTORESOULT
        // branch reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTORESOULT);

    }

    @Override
    public void onClick(View v) {
        // While the record button is held, every tap is refused with a toast, so no other screen
        // opens mid-recording.
        if (mIsLongClickRecord) {
            Toast.makeText(getActivity(), R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
        } else {
            if (v == mImageShow) {
                Intent intent = new Intent();
                intent.putExtra("question_entity", mQuestionEntity);
                intent.setClass(mContent, MPSImagesShowPager.class);
                // Modes 2 and 3 open the pager read-only.
                if (mType == 2 || mType == 3) { // 显示答案
                    intent.putExtra("isPreview", true);
                    intent.putExtra("isCheckAnswer", true);
                }
                // Request code 4 equals IMAGE_FRESH, so the pager's edited list comes back through
                // that branch.
                startActivityForResult(intent, 4);
                if (mListener != null && mType == 0) {
                    mListener.pauseCountDown();
                }
            } else if (v == mImageUpload) {
                // More than seven images blocks adding, so at most eight can be attached: with
                // eight present, the next tap shows the limit toast.
                if (mImageList.size() > 7) {
                    Toast.makeText(mContent, mContent.getString(R.string.super_course_pictures_max), Toast.LENGTH_SHORT).show();
                } else {
                    // The mode flag tells the two chooser buttons to act on photos, and the camera
                    // button is relabeled.
                    mIsChoseImge = true;
                    mFromCamera.setText(R.string.edit_user_photo_camera);
                    showChoseDialog();
                }

            } else if (v == mVideoUpload) {

                mIsChoseImge = false;
                // The same sheet is reused for video, with the camera button relabeled to start
                // video capture.
                mFromCamera.setText(R.string.image_video);

                showChoseDialog();
            } else if (v == mVideoShow) {
                // The video player opens only when a video URL is attached.
                if (!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();

                    bundle.putString(VIDEO_STRING_URL, mQuestionEntity.getVideoUrl());
                    bundle.putString("play_type", "network");
                    bundle.putBoolean("update_ratio_able", false);
                    intent.putExtras(bundle);
                    intent.setClass(mContent, ActivityVideoPlayer.class);
                    startActivity(intent);
                }
            } else if (v == mVideoDeleteBtn) {
                mVideoShow.setVisibility(View.INVISIBLE);
                mVideoPlay.setVisibility(View.INVISIBLE);
                mVideoDeleteBtn.setVisibility(View.INVISIBLE);
                // Clearing to "" makes TextUtils.isEmpty treat the video as absent in
                // getQuestionHasDo and getAnswerObject.
                mQuestionEntity.setVideoUrl("");
                notifyAnswerStatusChanged();
            } else if (v == mRecordTime) {
                // 语音处理 先播放本地的
                if (mType == 2 || mType == 3) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString(VIDEO_STRING_URL, mQuestionEntity.getRecordUrl());
                    bundle.putBoolean("update_ratio_able", false);
                    bundle.putBoolean("save_history_play", false);
                    bundle.putBoolean("only_mp3", true);
                    intent.putExtras(bundle);
                    intent.setClass(getActivity(), ActivityAudioPlayer.class);
                    startActivity(intent);
                } else {
                    playRecord();
                }
            } else if (v == mRecordDeleteBtn) {
                // Playback is stopped first and the flag cleared so a new recording can be played
                // later; only the URL is cleared, the local file stays.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mIsPlayRecord = false;
                mRecordTime.setVisibility(View.GONE);
                mRecordDeleteBtn.setVisibility(View.GONE);
                mQuestionEntity.setRecordUrl("");
                notifyAnswerStatusChanged();
            } else if (v == mFromCamera) {
                if (mIsChoseImge) {
                    // The photo file is named from getStringToday, so each capture gets a
                    // time-based name directly under external storage.
                    mImageName = "/" + getStringToday() + ".jpg";
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory(), mImageName)));
                    // The countdown is paused after launching the camera and resumed in the
                    // TYPE_IMAGE upload callbacks or on cancel.
                    startActivityForResult(intent, TYPE_IMAGE);
                    if (mListener != null && mType == 0) {
                        mListener.pauseCountDown();
                    }
                } else {
                    if (mListener != null && mType == 0) {
                        mListener.pauseCountDown();
                    }
                    // Video capture returns its path under "video-path" to the TYPE_VIDEO branch.
                    Intent intent = new Intent(mContent, MPSVideoCapturePager.class);
                    startActivityForResult(intent, TYPE_VIDEO);
                }

            } else if (v == mFromGallery) {
                if (mIsChoseImge) {
                    // A gallery pick goes first to PHOTOZOOM and then through the cropper.
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                    startActivityForResult(intent, PHOTOZOOM);
                    if (mListener != null && mType == 0) {
                        mListener.pauseCountDown();
                    }
                } else {
                    // The local video picker returns an SDCardChildBean in "video"; the countdown
                    // is paused only once the result arrives.
                    Intent intent = new Intent(mContent, MPSSelectLocalResourcePager.class);
                    intent.putExtra("isVideo", true);
                    startActivityForResult(intent, CHOSE_VIDEO);
                }
            }
        }
    }

    /**
     * Receives the IMAGE_URL message from UploadImageUtil after a cropped image upload. With a
     * bundle, the URL is appended and shown. The count, countdown resume and answer notification
     * run even without one.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case IMAGE_URL:
                    Bundle bundle = msg.getData();
                    if (null != bundle) {
                        Toast.makeText(mContent, R.string.upload_success, Toast.LENGTH_SHORT).show();
                        final String url = bundle.getString("image_url");
                        imageUrl img = (new QuestionEntity()).new imageUrl();
                        img.setImageUrl(url);
                        mImageList.add(img);
                        mQuestionEntity.setImageUrls(mImageList);
                        MPSImageLoader.showHttpImage(url, mImageShow);
                        mImgNum.setVisibility(View.VISIBLE);
                        mImageShow.setVisibility(View.VISIBLE);

                    }
                    mImgNum.setText(mImageList.size() + "");
                    if (mListener != null && mType == 0) {
                        mListener.resumeCountDown();
                    }
                    notifyAnswerStatusChanged();
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Formats the current time as year, month, day, 12-hour hour, minute and second joined by
     * hyphens, used to name camera photos.
     */
    public String getStringToday() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
        String date1 = sDateFormat.format(new Date());
        return date1;
    }

    /**
     * Seconds elapsed in the current recording, driven by mTimeTask and compared with
     * mMaxDuration.
     */
    private int mSecond;

    /**
     * Recording limit in seconds; the countdown appears for the last 10 of them.
     */
    private int mMaxDuration = 120;

    private ImageButton mVideoUpload;

    /**
     * Handler created with the fragment, on which mTimeTask posts itself every second.
     */
    private Handler mTimeHandler = new Handler();

    /**
     * When true at the stop message, the recording is discarded instead of uploaded; start and
     * release both reset it to false.
     */
    private boolean mIsCancelRecord = false;

    /**
     * Keeps mTimeTask reposting; set by the start message and cleared on stop or failure.
     */
    private boolean mTiming;

    /**
     * One-second tick that reposts itself while mTiming is set and advances both second counters.
     */
    private Runnable mTimeTask = new Runnable() {


        @Override
        public void run() {
            if (mTiming) {
                mTimeHandler.postDelayed(this, 1000);
                mSecond++;
                recordCountTime = recordCountTime + 1;
                // From second 110 of 120, the recording icon gives way to a countdown: 110 shows
                // "10" and 119 shows "1".
                if (mSecond >= mMaxDuration - 10) {
                    mRecordingIcon.setVisibility(View.GONE);
                    mCountDownTv.setVisibility(View.VISIBLE);
                    mCountDownTv.setText((mMaxDuration - mSecond) + "");
                }
                // At 120 seconds the recorder is stopped even if the button is still held; the
                // timer keeps ticking until the stop message clears mTiming.
                if (mSecond == mMaxDuration) {
                    mRecMicToMp3.stop();
                    stopAudioRecordAnim();
                    mCountDownTv.setVisibility(View.GONE);
                    mCountDownTv.setText(null);
                }
            }
        }

    };

    /**
     * Starts the recording icon's frame animation if the background provided one.
     */
    private void startAudioRecordAnim() {
        if (mRecordAnimator != null) {
            mRecordAnimator.start();
        }
    }

    private void stopAudioRecordAnim() {
        if (mRecordAnimator != null && mRecordAnimator.isRunning()) {
            // Resets to the first frame before stopping, so the icon starts from frame 0 the next
            // time it is shown.
            mRecordAnimator.selectDrawable(0);
            mRecordAnimator.stop();
        }
    }

}
