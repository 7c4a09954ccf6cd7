/*
 * Loads an exam or survey, builds one fragment page per question, and lets the user move between
 * pages, submit or leave. loadQuestions picks the request by mType and passes the reply to
 * showQuestions, which fills mQuestions and mFragments together, so index i of both is the same
 * question; submit and updatePageViews rely on that. For a timed exam a MyCountDownTimer reports
 * back through update, and the question fragments pause and resume it through the listener
 * methods. When the timer ends, the answers are submitted automatically. onDestroy stops the timer
 * and requests, and tells the task list to refresh.
 */
package com.ralrano.model.exam;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.modules.MyCountDownTimer;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlertInterface.PositiveClickListener;
import ralrano.core.component.MPSWaitDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The exam and survey screen: one page per question. exam_filter_type 0 takes an exam (with its countdown),
 * 1 fills a survey, 2 shows a finished exam's answers, 3 shows a survey's stored answers. Started with data_id
 * (the exam or survey), result (its exam or survey result id), single_task_id (the task group), fire_task,
 * exam_filter_is_show_answer (type 2) and expired_date (type 0).
 */
public class MPSExamAndSurveyPager extends BaseActivity implements ExamOrSurveyActionListener,
		View.OnClickListener, Observer {

	public static final String TAG = MPSExamAndSurveyPager.class.getSimpleName();

	/**
	 * mType <= 1 marks the two modes that take answers and can submit.
	 */
	private int mType;
	private boolean mIsFireTask;
	private String mSingleTaskId;
	private String mDataId;
	private String mResult;
	private boolean mIsShowAnswer;
	private String mExpiredDate;

	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private ExamOrSurveyHttp mHttp;

	private TextView mTitle;
	private TextView mCountDownTv;
	private TextView mDoneTv;
	private TextView mPageTv;
	private ImageView mBackBtn;
	private Button mPrevBtn;
	private Button mNextBtn;
	private Button mSubmitBtn;
	private ViewPager mViewPager;

	private final List<JSONObject> mQuestions = new ArrayList<JSONObject>();
	private final List<Fragment> mFragments = new ArrayList<Fragment>();

	private MyCountDownTimer mTimer;
	/**
	 * Time left, kept across pauses so runTimer can start a fresh timer from it.
	 */
	private long mLeftMillis;
	/**
	 * mIsPaused is set only when pauseCountDown stopped a running timer; once mCountDownStopped is
	 * true, every resume is blocked.
	 */
	private boolean mIsPaused;
	private boolean mCountDownStopped;
	/**
	 * True while a fragment records a voice answer; clicks and Back then only show a toast.
	 */
	private boolean mIsRecording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_exam_survey_pager);
		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		mType = extras.getInt("exam_filter_type");
		mIsFireTask = extras.getBoolean("fire_task");
		mSingleTaskId = extras.getString("single_task_id");
		mDataId = extras.getString("data_id");
		mResult = extras.getString("result");
		mIsShowAnswer = extras.getBoolean("exam_filter_is_show_answer");
		mExpiredDate = extras.getString("expired_date");

		mBackBtn = (ImageView) findViewById(R.id.exam_back_btn);
		mTitle = (TextView) findViewById(R.id.exam_title_tv);
		mCountDownTv = (TextView) findViewById(R.id.exam_countdown_tv);
		mDoneTv = (TextView) findViewById(R.id.exam_done_tv);
		mPageTv = (TextView) findViewById(R.id.exam_page_tv);
		mPrevBtn = (Button) findViewById(R.id.exam_prev_btn);
		mNextBtn = (Button) findViewById(R.id.exam_next_btn);
		mSubmitBtn = (Button) findViewById(R.id.exam_submit_btn);
		mViewPager = (ViewPager) findViewById(R.id.exam_view_pager);
		mBackBtn.setOnClickListener(this);
		mPrevBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		// Only the answering modes get a submit button.
		mSubmitBtn.setVisibility(mType <= 1 ? View.VISIBLE : View.GONE);
		// Shown only once startCountDown finds a positive time limit.
		mCountDownTv.setVisibility(View.GONE);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updatePageViews();
			}
		});

		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the pending request.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		mHttp = ExamOrSurveyHttp.getInstance(this, mDialog, mRequestHelper);
		loadQuestions();
	}

	private void loadQuestions() {
		ExamOrSurveyHttp.OnDataResponse show = new ExamOrSurveyHttp.OnDataResponse() {
			@Override
			public void onResponse(JSONObject response) {
				showQuestions(response, null);
			}
		};
		// Types 0 to 2 use one request each; any type outside 0 to 3 loads nothing and leaves the
		// pager empty.
		if (mType == 0) {
			mHttp.obtainExamDatas(show, true, mDataId, mResult);
		} else if (mType == 1) {
			mHttp.obtainSurveyDatas(show, true, mDataId);
		} else if (mType == 2) {
			mHttp.obtainExamAnswerDatas(show, true, mDataId, mResult);
		} else if (mType == 3) {
			// the questions first, then the stored answers every question page reads
			mHttp.obtainSurveyAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
				@Override
				public void onResponse(final JSONObject questions) {
					mHttp.obtainSurveyAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
						@Override
						public void onResponse(JSONObject answers) {
							showQuestions(questions, answers.toString());
						}
					}, true, mDataId, mResult, true);
				}
			}, true, mDataId, mResult, false);
		}
	}

	/** One page per question: choice questions (5, 6, 8, 9) and open questions. */
	private void showQuestions(JSONObject body, String surveyAnswer) {
		mTitle.setText(body.optString("name"));
		JSONArray questions = body.optJSONArray("questions");
		// A missing questions array gives no pages; the title is still set.
		for (int i = 0; questions != null && i < questions.length(); i++) {
			JSONObject question = questions.optJSONObject(i);
			// This is the question's own type, not mType, which reaches the fragment as "type".
			int type = question.optInt("type");
			Fragment fragment = (type == 5 || type == 6 || type == 8 || type == 9) ? new MPSExamChoiceFragment()
					: new MPSExamOpenFragment();
			Bundle args = new Bundle();
			args.putString("question", question.toString());
			args.putInt("type", mType);
			args.putBoolean("isShowAnswer", mIsShowAnswer);
			// null except in mode 3, where each page gets the whole answers object as a string.
			args.putString("survey_answer", surveyAnswer);
			fragment.setArguments(args);
			mQuestions.add(question);
			mFragments.add(fragment);
		}
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Returns the instance built above at that index instead of creating a new one.
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}
		});
		updatePageViews();
		// Only mode 0 is timed; duration is in minutes, and a missing value reads 0, which means
		// no limit.
		if (mType == 0) {
			startCountDown(body.optLong("duration"));
		}
	}

	private void updatePageViews() {
		int count = mFragments.size();
		int current = mViewPager.getCurrentItem();
		// Page text is 1-based: current 0 of 12 pages reads "1/12". With no pages it is blank, and
		// both buttons end up disabled.
		mPageTv.setText(count == 0 ? "" : (current + 1) + "/" + count);
		mPrevBtn.setEnabled(current > 0);
		mNextBtn.setEnabled(current < count - 1);
		// The answered count is kept only in the answering modes; each call checks every fragment
		// again.
		if (mType <= 1) {
			int done = 0;
			for (Fragment fragment : mFragments) {
				if (hasDone(fragment)) {
					done++;
				}
			}
			mDoneTv.setText(getString(R.string.exam_answered_count, done, count));
		}
	}

	private boolean hasDone(Fragment fragment) {
		if (fragment instanceof MPSExamChoiceFragment) {
			return ((MPSExamChoiceFragment) fragment).getQuestionHasDo();
		}
		// Any fragment that is not a choice page is cast as an open page, matching the two kinds
		// showQuestions builds.
		return ((MPSExamOpenFragment) fragment).getQuestionHasDo();
	}

	/** Collects every page's answer and hands them to ExamOrSurveyHttp, which confirms, sends and reports. */
	private void submit(boolean isAutoSubmit) {
		JSONArray answers = new JSONArray();
		boolean allDone = true;
		boolean hasOpenQuestion = false;
		// Each answer is built from the question at the same index, relying on mQuestions and
		// mFragments being filled in step.
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			if (fragment instanceof MPSExamChoiceFragment) {
				answers.put(((MPSExamChoiceFragment) fragment).getAnswerObject(mQuestions.get(i)));
			} else {
				answers.put(((MPSExamOpenFragment) fragment).getAnswerObject(mQuestions.get(i)));
				hasOpenQuestion = true;
			}
			// allDone stays true only if every page is answered; with no pages it stays true and
			// hasOpenQuestion false.
			allDone &= hasDone(fragment);
		}
		// The flags tell the helper whether the timer triggered this, whether every page was
		// answered, and whether any open question exists.
		mHttp.submitExamOrSurvey(answers, mResult, mType, isAutoSubmit, allDone, hasOpenQuestion);
	}

	/** durationMinutes 0 means no time limit; the task's expiry cuts a longer limit short. */
	private void startCountDown(long durationMinutes) {
		// E.g. 30 minutes gives 1,800,000 ms; 0 or a negative duration returns with the countdown
		// hidden.
		long millis = durationMinutes * 60 * 1000;
		if (millis <= 0) {
			return;
		}
		try {
			// The expiry is parsed in local time as "yyyy-MM-dd HH:mm"; a null or unparsable date
			// throws and the full duration is kept.
			long untilExpired = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(mExpiredDate).getTime()
					- System.currentTimeMillis();
			// The expiry replaces the limit only when it falls inside it: a 1,800,000 ms exam with
			// 600,000 ms to expiry runs 10 minutes. An expiry already past is negative and is
			// ignored.
			if (untilExpired > 0 && untilExpired < millis) {
				millis = untilExpired;
			}
		} catch (Exception e) {
			// no usable expiry date
		}
		mLeftMillis = millis;
		mCountDownTv.setVisibility(View.VISIBLE);
		runTimer();
	}

	private void runTimer() {
		// Cancelling first means at most one timer is live and reporting to update.
		cancelTimer();
		showLeftTime();
		// Ticks every 1000 ms from the time left, with this activity as the observer.
		mTimer = new MyCountDownTimer(mLeftMillis, 1000, this);
		mTimer.start();
	}

	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void showLeftTime() {
		// Rounds up so part of a second still shows: 61,500 ms gives 62 s, "01:02", and 0 gives
		// "00:00". Minutes are not capped at 59, so 90 minutes shows "90:00".
		long seconds = (mLeftMillis + 999) / 1000;
		mCountDownTv.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
	}

	/** The timer's ticks (the milliseconds left, as a String) and its end (Integer 4). */
	@Override
	public void update(Observable observable, Object data) {
		// Reports from a timer already cancelled or replaced are dropped by comparing with the
		// current timer's observable.
		if (mTimer == null || observable != mTimer.mObservable) {
			return;
		}
		if (data instanceof String) {
			mLeftMillis = Long.parseLong((String) data);
			showLeftTime();
		} else {
			// The end clears the timer and marks the countdown stopped before the automatic
			// submit, so no resume can restart it.
			mTimer = null;
			mLeftMillis = 0;
			showLeftTime();
			mCountDownStopped = true;
			submit(true);
		}
	}

	@Override
	public void pauseCountDown() {
		if (mTimer != null) {
			// Only a running timer is paused; mLeftMillis keeps the time from its last tick.
			cancelTimer();
			mIsPaused = true;
		}
	}

	@Override
	public void resumeCountDown() {
		// Resumes only a timer that pauseCountDown stopped, and never after it ended or
		// stopCountDown ran.
		if (mIsPaused && !mCountDownStopped && mLeftMillis > 0) {
			mIsPaused = false;
			runTimer();
		}
	}

	public void stopCountDown() {
		// Unlike a pause, this cannot be resumed, since resumeCountDown checks the flag.
		mCountDownStopped = true;
		cancelTimer();
	}

	@Override
	public void questionAnswerChanged() {
		updatePageViews();
	}

	@Override
	public void isLongClickRecord(boolean isRecording) {
		mIsRecording = isRecording;
	}

	@Override
	public void onClick(View v) {
		// Recording blocks every button on this screen, checked before which button was hit.
		if (mIsRecording) {
			Toast.makeText(this, R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
		} else if (v == mBackBtn) {
			leave();
		} else if (v == mPrevBtn) {
			// updatePageViews disables these buttons on the first and last page.
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
		} else if (v == mNextBtn) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
		} else if (v == mSubmitBtn) {
			submit(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsRecording) {
				Toast.makeText(this, R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
			} else {
				leave();
			}
			// Back is always consumed here; leave decides whether the screen closes.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Answers not submitted are lost, so an exam or a survey being filled asks first. */
	private void leave() {
		// Modes 2 and 3, and an answering screen with no pages, close at once.
		if (mType <= 1 && !mFragments.isEmpty()) {
			AlertHelper.show2BAlert(this, Integer.valueOf(R.string.exam_quit_confirm), new PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
					finish();
				}
			}, null, null, null, null);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		cancelTimer();
		mRequestHelper.cancelRequest();
		if (mType <= 1) {
			// the task list shows the item's new state
			OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
			if (listener != null) {
				// A fire task reports through onSingleTaskConfigChanged, passing whether it was an
				// exam; other tasks report their task group id, and an empty id reports nothing.
				if (mIsFireTask) {
					listener.onSingleTaskConfigChanged(mType == 0, false, 0, null);
				} else if (!TextUtils.isEmpty(mSingleTaskId)) {
					listener.onSingleTaskChanged(mSingleTaskId);
				}
			}
		}
		mHttp.finishContext();
		super.onDestroy();
	}
}
