/*
 * Shows one choice question and collects or displays its answer. onCreate parses the "question"
 * argument into mJsonObject and a QuestionEntity, merges any stored survey answer, inflates the
 * root layout once and calls initData. initData fills the list header (title, question images,
 * sort bar), adds the result footer in mode 2, and binds the options to ExamSingleAdapter. The
 * entity's option list is the shared state: rows read its checked flags to pick colours, taps and
 * the sort clear button write them, and getAnswerObject reads them to build the submission JSON.
 * Question type codes 5, 6, 8 and 9 choose the title prefix and how a tap behaves.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.TestOptionPicsAdapter;
import com.ralrano.adapters.TestTopicAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.OptionEntity;
import com.ralrano.utils.QuestionEntity;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one choice question (single, multiple, true/false or sort). mType selects the mode: 0 and
 * 1 take answers (and report changes to the listener), 2 shows a finished exam's result, and 3
 * shows a stored survey answer. Modes 2 and 3 are read-only.
 */
public class MPSExamChoiceFragment extends Fragment implements View.OnClickListener {
	/**
	 * TAG also keys the request helper fetched from AppConfig in initData.
	 */
	public static final String TAG = MPSExamChoiceFragment.class.getSimpleName();
	/**
	 * Host activity, set in onCreate and used as the Context for inflation, strings and opening
	 * media.
	 */
	private Activity mContent;
	private LinearLayout mRootLayout;
	private ListView mListView;
	private TextView mTitle;
	private ExamOrSurveyActionListener mListener;
	
	/**
	 * Raw question JSON; result mode reads "my_answer", "answer" and "my_answer_orders" from it.
	 */
	private JSONObject mJsonObject;
	private QuestionEntity mQuestionEntity;
	private int mType;
	private ExamSingleAdapter mAdapter;
	private GridView mTitleGridView;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private ExamOrSurveyOpenMedia mOpenQuestionType;
	/**
	 * Matters only in mode 2 with a wrong answer, where it decides whether the correct-answer line
	 * is visible.
	 */
	private boolean mIsShowAnswer;
	private RelativeLayout mSortAnswerlayout;
	private TextView mSortAswer;
	private Button mSortClear;

	/**
	 * Set only in mode 3 when a non-empty "survey_answer" argument is given.
	 */
	private JSONObject surveyAnswerObject;

	
	@Override
	public void onAttach(Activity activity) {
		try {
			// The listener is optional: if the activity does not implement the interface,
			// mListener stays null and status changes are not reported.
			if(activity != null && activity instanceof ExamOrSurveyActionListener) {
				mListener = (ExamOrSurveyActionListener) activity;
			}
		} catch(Exception e) {
			throw new ClassCastException(activity.toString() + " must implement ExamOrSurveyActionListener");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole view tree is built here rather than in onCreateView, so the activity must
		// already be attached.
		mContent = getActivity();
		
		Bundle args = getArguments();
		if(args != null) {
			String jsonString = args.getString("question");
			mType = args.getInt("type");
			mIsShowAnswer = args.getBoolean("isShowAnswer");
			try {
				// Exceptions from parsing or from merging the survey answer are caught below and
				// ignored; initData still runs afterwards.
				mJsonObject = new JSONObject(jsonString);
				mQuestionEntity = GeneralTools.getJsontoQuestionEntity(mJsonObject);
				if(mType == 3) {//问卷
					String answerString = args.getString("survey_answer");
					if(!TextUtils.isEmpty(answerString)) {//有答案
						surveyAnswerObject = new JSONObject(answerString);
						putSurveyAnswerToQuestion();
					} else {//没有答案
						mQuestionEntity.setIfHasDo(false);
					}
				}
			} catch(Exception e) {
			}
		}
		// Inflated once per fragment instance; onCreateView hands back this same view each time.
		mRootLayout = (LinearLayout) LayoutInflater.from(mContent).inflate(
				R.layout.v4_exam_single_fragment, null);
		initData();
	}

	/**
	 * Marks the question as done before the loop, whether or not any entry matches. Each "answers"
	 * entry whose question_id equals this question checks the option at position order - 1 and
	 * flags it as correct; for a sort question the entry's "answers" string becomes the sort
	 * answer. Several matching entries each check one option, so a stored multiple-choice answer
	 * restores all its options.
	 */
	private void putSurveyAnswerToQuestion() {
		JSONArray answerJsonList = surveyAnswerObject.optJSONArray("answers");
		mQuestionEntity.setIfHasDo(true);
		for(int j = 0; j < answerJsonList.length(); j++) {
			JSONObject answerJson = answerJsonList.optJSONObject(j);
			String jsonId = answerJson.optString("question_id");
			int order = answerJson.optInt("order");//从1开始，0代表填空或问答
			if(mQuestionEntity.get_QuesitonID().equals(jsonId)) {
				String answerStr = answerJson.optString("answers");
				if(mQuestionEntity.get_Type() == 9) {		//解析排序题答案
					mQuestionEntity.setSortAnswer(answerStr);
				} 
				if(order > 0) {//选择解析答案
					// Example: order 2 checks the option at index 1.
					mQuestionEntity.getOptions().get(order - 1).setChecked(true);
					mQuestionEntity.getOptions().get(order - 1).set_correctOrder(true);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view outlives its container, so when the view is recreated it may still be
		// attached to the old one; a view that already has a parent cannot be added again.
		ViewGroup p = (ViewGroup) mRootLayout.getParent();
		if(p != null) {
			p.removeView(mRootLayout);
		}
		return mRootLayout;
	}
	
	private void initData() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels requests on the same helper that
		// ExamOrSurveyOpenMedia receives.
		mDialog = new MPSWaitDialog(mContent, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mListView = (ListView) mRootLayout.findViewById(R.id.exam_single_lv);
		View mHeadView = LayoutInflater.from(mContent).inflate(R.layout.v4_exam_single_head, null);
		
		mTitle = (TextView) mHeadView.findViewById(R.id.topic_content);
		mTitleGridView = (GridView) mHeadView.findViewById(R.id.topic_imgs);
		mSortAnswerlayout = (RelativeLayout) mHeadView.findViewById(R.id.sort_layout);
		mSortAswer = (TextView) mHeadView.findViewById(R.id.sort_text);
		mSortClear = (Button) mHeadView.findViewById(R.id.sort_clear);
		mSortClear.setOnClickListener(this);
		// Outside result mode the sort bar is visible from the start, with the clear button hidden
		// until an option is tapped; mode 2 shows the bar later with its own content.
		if(mQuestionEntity.get_Type() == 9 && mType != 2) {
			mSortAnswerlayout.setVisibility(View.VISIBLE);
			mSortClear.setVisibility(View.INVISIBLE);
		}
		
		// Modes 1 and 3 show the title without a score; modes 0 and 2 append the score through the
		// answer_single format string. Types other than 5, 6, 8 and 9 leave the title unset.
		if(mType == 1
				|| mType == 3) {
			if (mQuestionEntity.get_Type() == 5) {//单选
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_single_other) + " " 
						+ mQuestionEntity.get_Title());
			} else if (mQuestionEntity.get_Type() == 6) {//多选
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_multiply_other) + " " 
						+ mQuestionEntity.get_Title());
			} else if (mQuestionEntity.get_Type() == 8) {//判断
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_judge_other) + " " + mQuestionEntity.get_Title());
			} else if(mQuestionEntity.get_Type() == 9) {
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_sort_other) + " " + mQuestionEntity.get_Title());
			}
		} else {
			if (mQuestionEntity.get_Type() == 5) {//单选
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_single_other) + " " 
						+ mQuestionEntity.get_Title() + String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score()));
			} else if (mQuestionEntity.get_Type() == 6) {//多选
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_multiply_other) + " " 
						+ mQuestionEntity.get_Title() + String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score()));
			} else if (mQuestionEntity.get_Type() == 8) {//判断
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_judge_other) + " " + mQuestionEntity.get_Title() 
						+ String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score()));
			} else if(mQuestionEntity.get_Type() == 9) {
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_sort_other) + " " + mQuestionEntity.get_Title() 
						+ String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score()));
			}
		}
		// The header and footer are added before setAdapter at the end of initData; older ListView
		// versions only accept them in that order.
		mListView.addHeaderView(mHeadView);
		
		try {
		if(mType == 2) {
			View mAnswerView = LayoutInflater.from(mContent).inflate(R.layout.exam_answer_foot, null);
			TextView mAnswerTv = (TextView) mAnswerView.findViewById(R.id.exam_answer_tv);
			TextView mRightAnswerTv = (TextView) mAnswerView.findViewById(R.id.exam_right_answer_tv);
			ImageView mAnswerIcon = (ImageView) mAnswerView.findViewById(R.id.exam_answer_img);
			mListView.addFooterView(mAnswerView);
			
			// Correctness is an exact string comparison of the stored answer with the right
			// answer.
			String myAnswer = mJsonObject.optString("my_answer");
			String rightAnswer = mJsonObject.optString("answer");
			if(myAnswer.equals(rightAnswer)) {//正确答案
				mAnswerIcon.setImageResource(R.drawable.ic_v4_exam_answer_right);
				mAnswerTv.setTextColor(Color.parseColor("#1ca7c6"));
				mAnswerTv.setText(ralrano.core.R.string.exam_do_right_answer);
				mRightAnswerTv.setVisibility(View.INVISIBLE);
			} else {
				mAnswerIcon.setImageResource(R.drawable.ic_v4_exam_answer_error);
				mAnswerTv.setTextColor(Color.parseColor("#E70834"));
				mAnswerTv.setText(ralrano.core.R.string.exam_do_error_answer);
				mRightAnswerTv.setText(getString(ralrano.core.R.string.exam_the_right_answer) + rightAnswer);
				if(mIsShowAnswer) {//显示答案
					mRightAnswerTv.setVisibility(View.VISIBLE);
				} else {
					mRightAnswerTv.setVisibility(View.INVISIBLE);
				}
			}
			
			// All options are unchecked, so no row is highlighted; the submitted order shows only
			// as text in the sort bar.
			if(mQuestionEntity.get_Type() == 9) {		//排序题文本显示
				mSortAnswerlayout.setVisibility(View.VISIBLE);
				mSortAswer.setText(myAnswer);	//若为排序题则使用自己答案
				mSortClear.setVisibility(View.GONE);
				for(int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
					mQuestionEntity.getOptions().get(i).setChecked(false);
				}
			} else {
			//设置选中项
				JSONArray mArray = mJsonObject.optJSONArray("my_answer_orders");
				try {
					for(int i = 0; i < mQuestionEntity.getOptions().size(); i++ ) {
						boolean isChose = false;
						for(int j = 0; j < mArray.length(); j++) {
							if(mQuestionEntity.getOptions().get(i).get_OptionOrder() + 1 == mArray.getInt(j)) {
								isChose = true;
							}
						}
						mQuestionEntity.getOptions().get(i).setChecked(isChose);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} else if(mType == 3 && mQuestionEntity.get_Type() == 9) {
			mSortAnswerlayout.setVisibility(View.VISIBLE);
			mSortAswer.setText(mQuestionEntity.getSortAnswer());	//排序题文本显示
			mSortClear.setVisibility(View.GONE);
		}
		} catch(Exception e) {
		}
		
		// Tapping a question image opens it through ExamOrSurveyOpenMedia, passing the image's
		// category, ID and URL along with the shared dialog and request helper.
		List<QuestionEntity.QuestionImage> questionImages = mQuestionEntity.getQuestionImages();
		if (questionImages != null && questionImages.size() > 0) {
			TestTopicAdapter adapter = new TestTopicAdapter(mContent, questionImages);
			mTitleGridView.setAdapter(adapter);
			mTitleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					QuestionEntity.QuestionImage entity = (QuestionEntity.QuestionImage) parent.getItemAtPosition(position);
					mOpenQuestionType = ExamOrSurveyOpenMedia.getInstance(mContent, mDialog, mRequestHelper);
					mOpenQuestionType.openMedia(entity.getImageCategory(), entity.getImageID(), entity.getImageUrl());
				}
			});
		} 
		// The adapter is backed by the entity's own option list, so flag changes show after
		// notifyDataSetChanged.
		mAdapter = new ExamSingleAdapter(mContent, mQuestionEntity.getOptions());
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Returns false when no question was parsed.
	 */
	public boolean getQuestionHasDo() {
		return mQuestionEntity == null? false : mQuestionEntity.isIfHasDo();
	}
	
	/**
	 * 题目答题状态改变
	 */
	private void notifyAnswerStatusChanged(boolean done) {
		// The answering modes (0 and 1) report changes to the listener.
		mQuestionEntity.setIfHasDo(done);
		if(mType <= 1 && mListener != null) {
			mListener.questionAnswerChanged();
		}
	}
	
	/**
	 * Builds the submission for this question under the key "question". A sort question sends
	 * getSortList() as "answers". Mode 0 sends the checked options' IDs as "ids"; mode 1 sends
	 * their 1-based orders as "orders", e.g. checked orders 0 and 2 give [1, 3]. An empty
	 * selection is sent as [""], not an empty array. Other modes add only the question ID. The
	 * argument is parsed only when no entity exists yet.
	 */
	public JSONObject getAnswerObject(JSONObject jsonObject) {
		JSONObject object = new JSONObject();
		try {
			if(mQuestionEntity == null)
				mQuestionEntity = GeneralTools.getJsontoQuestionEntity(jsonObject);
			object.put("question", mQuestionEntity.get_QuesitonID());
			if(mQuestionEntity.get_Type() == 9) {
				object.put("answers", mQuestionEntity.getSortList());
			} else {
				JSONArray orderJsonArray = new JSONArray();
				if(mType == 0) {
					for(OptionEntity optionEntity:mQuestionEntity.getOptions()) {
						if(optionEntity.isChecked()) {
							orderJsonArray.put(optionEntity.getOptionID());
						}
					}
					object.put("answers", "");
					if(orderJsonArray.length() == 0) {
						orderJsonArray.put("");
					}
					object.put("ids", orderJsonArray);
				} else if(mType == 1) {
					for(OptionEntity optionEntity:mQuestionEntity.getOptions()) {
						if(optionEntity.isChecked()) {
							orderJsonArray.put(optionEntity.get_OptionOrder() + 1);
						}
					}
					object.put("answers", "");
					if(orderJsonArray.length() == 0) {
						orderJsonArray.put("");
					}
					object.put("orders", orderJsonArray);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Renders each option row and handles taps, changing checked flags on mQuestionEntity's
	 * options.
	 */
	public class ExamSingleAdapter extends ArrayAdapter<OptionEntity> {

		public ExamSingleAdapter(Context context, ArrayList<OptionEntity> list) {
			super(context, 0, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(mContent, R.layout.answer_selection_cell, null);
				viewHolder.content = (TextView) convertView.findViewById(R.id.answer_content);
				viewHolder.answer_icon = (TextView) convertView.findViewById(R.id.answer_icon);
				viewHolder.answerSinglePics = (GridView) convertView.findViewById(R.id.answer_pics);
				viewHolder.answer_bg = (LinearLayout) convertView.findViewById(R.id.answer_bg);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.content.setText(mQuestionEntity.getOptions().get(position).get_OptionValue());
			// Adding 65 turns the 0-based order into a letter: 0 gives "A", 2 gives "C".
			viewHolder.answer_icon.setText(String.valueOf((char) (mQuestionEntity.getOptions().get(position).get_OptionOrder() + 65)));
			
			//设置选中时的背景色
			if(mQuestionEntity.getOptions().get(position).isChecked()
					&& mQuestionEntity.get_Type() != 9) {
				viewHolder.answer_bg.setBackgroundColor(mContent.getResources().getColor(R.color.test_light_blue));
				viewHolder.answer_icon.setBackgroundResource(R.drawable.exam_icon_bg);
			} else {
				viewHolder.answer_bg.setBackgroundColor(mContent.getResources().getColor(com.zf.myzxing.R.color.white));
				viewHolder.answer_icon.setBackgroundResource(R.drawable.exam_icon_unbg);
			}
			
			// A new listener is set on each bind so that it captures this row's position.
			viewHolder.answer_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored in modes 2 and 3.
					if(mType == 2 || mType == 3) {
						//考试答案结果显示 禁用点击
					} else if(mQuestionEntity.get_Type() == 9) { 	//排序题单独判断
						// Reported as done on every tap, even when the tapped option is already
						// checked.
						notifyAnswerStatusChanged(true);
						// An option is added to the sort only once; its ID and letter go to
						// setSortList and setSortListText, and the bar shows getSortListText. The
						// list is not refreshed, as sort rows never change colour.
						if(!mQuestionEntity.getOptions().get(position).isChecked()) {//未选中
							mQuestionEntity.getOptions().get(position).setChecked(true);
							mSortAnswerlayout.setVisibility(View.VISIBLE);
							mSortClear.setVisibility(View.VISIBLE);
							mQuestionEntity.setSortList(mQuestionEntity.getOptions().get(position).getOptionID());
							mQuestionEntity.setSortListText(String.valueOf(
									(char) (mQuestionEntity.getOptions().get(position).get_OptionOrder() + 65)));
							
							mSortAswer.setText(mQuestionEntity.getSortListText());
						}
					} else {
						//清空所有选中状态
						if(mQuestionEntity.get_Type() != 6) {//非多选清空状态
							for(int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
								if(i == position) {
									mQuestionEntity.getOptions().get(i).setChecked(true);
									notifyAnswerStatusChanged(true);
								} else {
									mQuestionEntity.getOptions().get(i).setChecked(false);
								}
							}
							mAdapter.notifyDataSetChanged();
						} else {//多选状态
							// Multiple choice toggles the tapped option. After unchecking, the
							// question stays done only if another option is still checked: with A
							// and C checked, tapping C leaves done true, and then tapping A makes
							// it false.
							if(mQuestionEntity.getOptions().get(position).isChecked()) {
								mQuestionEntity.getOptions().get(position).setChecked(false);
								boolean isOtherCheck = false;
								for(int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
									if(mQuestionEntity.getOptions().get(i).isChecked())
										isOtherCheck = true;
								}
								notifyAnswerStatusChanged(isOtherCheck);
							} else {
								mQuestionEntity.getOptions().get(position).setChecked(true);
								notifyAnswerStatusChanged(true);
							}
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			});

			// Option images get their own grid and open the same way as question images; rows
			// without images hide the grid, because a recycled row may still show one.
			List<OptionEntity.ImageUrl> images = mQuestionEntity.getOptions().get(position).getImageUrls();
			if (images != null && images.size() > 0) {
				viewHolder.answerSinglePics.setVisibility(View.VISIBLE);
				TestOptionPicsAdapter picsSingleAdapter = new TestOptionPicsAdapter(mContent, images);
				viewHolder.answerSinglePics.setAdapter(picsSingleAdapter);
				viewHolder.answerSinglePics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						OptionEntity.ImageUrl entity = (OptionEntity.ImageUrl) parent.getItemAtPosition(position);
						mOpenQuestionType = ExamOrSurveyOpenMedia.getInstance(mContent, mDialog, mRequestHelper);
						mOpenQuestionType.openMedia(entity.getImageCategory(), entity.getImageID(), entity.getImageUrl());
					}
				});
			} else {
				viewHolder.answerSinglePics.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView content;
		TextView answer_icon;
		GridView answerSinglePics;
		LinearLayout answer_bg;
	}

	@Override
	public void onClick(View v) {
		// Clearing empties the sort list and its text, unchecks every option so each can be tapped
		// again in a new order, marks the question as not done and hides the clear button.
		if(v == mSortClear) {
			//清除排序
			mSortAswer.setText("");
			mQuestionEntity.clearSortList();
			mQuestionEntity.setSortListText("");
			
			mSortClear.setVisibility(View.INVISIBLE);
			notifyAnswerStatusChanged(false);
			for(int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
				mQuestionEntity.getOptions().get(i).setChecked(false);
			}
			return;
		}
	}
}
