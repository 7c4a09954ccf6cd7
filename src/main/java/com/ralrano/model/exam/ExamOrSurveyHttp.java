/*
 * Fetches exam and survey content and answer data over Volley, submits learner answers, and
 * reports each outcome through alert dialogs tied to one stored Context. A single shared instance
 * holds the context, the wait dialog and the request helper. submitExamOrSurvey saves the answers,
 * result id, type and flags in fields that the confirm, submit, retry, cache and alert steps read
 * back later. Each request hides any open wait dialog and may show it again. The reply then either
 * goes to the caller's OnDataResponse or ends in an alert whose confirm button closes the screen
 * through finishContext, which also clears the shared instance. A failed submission can be retried
 * or saved to an ACache entry, and a successful result removes its cached entry.
 */
package com.ralrano.model.exam;

import android.app.Dialog;
import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralrano.cache.ACache;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlertInterface.NegativeClickListener;
import ralrano.core.component.MPSAlertInterface.PositiveClickListener;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamOrSurveyHttp {

	/**
	 * Screen that receives every alert. finishContext sets it to null after closing an
	 * MPSExamAndSurveyPager, and from then on the alert, wait-dialog and cache helpers do nothing.
	 */
	private Context mContext = null;
	private MPSWaitDialog mDialog = null;
	private VolleyRequestHelper mRequestHelper = null;

	/**
	 * Submission state written only by submitExamOrSurvey. Retries and the cache fallback reuse
	 * these same values, so a new submission replaces what a pending retry dialog would send.
	 */
	private JSONArray mJsonArr;
	private String mResult;
	/**
	 * 0 selects the exam endpoint, parameters and messages, and 1 selects the survey ones.
	 */
	private int mType;
	private boolean mIsAutoSubmit;
	private boolean mIsAllDone;
	private boolean mContainOpenQues;

	private static ExamOrSurveyHttp mInstance = null;

	private ExamOrSurveyHttp(Context context, MPSWaitDialog dialog,
			VolleyRequestHelper requestHelper) {
		this.mContext = context;
		this.mDialog = dialog;
		this.mRequestHelper = requestHelper;
	}

	/**
	 * Double-checked lazy creation. The arguments are used only when no instance exists, so later
	 * calls get the first context, dialog and helper until finishContext resets mInstance to null.
	 */
	public static ExamOrSurveyHttp getInstance(Context context,
			MPSWaitDialog dialog, VolleyRequestHelper requestHelper) {
		if (mInstance == null) {
			synchronized (LogicUtils.class) {
				if (mInstance == null) {
					mInstance = new ExamOrSurveyHttp(context, dialog,
							requestHelper);
				}
			}
		}
		return mInstance;
	}

	public void obtainExamDatas(final OnDataResponse callback,
			boolean showWaitDialog, String examId, String result) {
		// Dismissing first means a dialog left open by an earlier request does not stay up when
		// showWaitDialog is false.
		dismissWaitDialog();
		if (showWaitDialog) {
			showWaitDialog();
		}
		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				dismissWaitDialog();
				if (response != null) {
					// optInt gives 0 when code is absent, so a reply without a code skips both
					// alerts and reaches the callback. Codes 40612 and 40610 instead end in an
					// alert that closes the screen.
					int code = response.optInt("code");
					if (40612 == code) {
						showAlertDialog(R.string.task_exam_reviewing, false);
					} else if (40610 == code) {
						showAlertDialog(R.string.test_failed_select_error,
								false);
					} else {
						if (callback != null) {
							callback.onResponse(response);
						}
					}
				} else {
					showAlertDialog(R.string.test_content_fail, false);
				}
			}
		};
		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissWaitDialog();
				// The failure alert is shown before the status check, so a 401 or 403 shows
				// test_content_fail as well as the token-expired prompt.
				showAlertDialog(R.string.test_content_fail, false);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						// token过期
						if (mContext != null) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						}
					}
				}
			}
		};

		// examId and result are inserted as given. For example, examId 12 and result 34 give host
		// + quiz/v2/learner/exam/12/?exam_result=34. Question loads use the large timeout, while
		// answer loads and submissions use the default one.
		String url = AppConfig.getHost() + "quiz/v2/learner/exam/" + examId
				+ "/?exam_result=" + result;
		mRequestHelper.getJSONObject4Get(url,
				AppConfig.LARGE_HTTP_TIMEOUT, true, listener,
				errorListener);
	}

	/**
	 * Same flow as obtainExamDatas but with no code checks: any non-null reply goes straight to
	 * the callback.
	 */
	public void obtainSurveyDatas(final OnDataResponse callback,
			boolean showWaitDialog, String examId) {
		dismissWaitDialog();
		if (showWaitDialog) {
			showWaitDialog();
		}
		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				dismissWaitDialog();
				if (response != null) {
					if (callback != null) {
						callback.onResponse(response);
					}
				} else {
					showAlertDialog(R.string.test_content_fail, false);
				}
			}
		};
		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissWaitDialog();
				showAlertDialog(R.string.test_content_fail, false);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						// token过期
						if (mContext != null) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						}
					}
				}
			}
		};

		String url = AppConfig.getHost() + "survey/learner/survey/questions/"
				+ examId + "/";
		mRequestHelper.getJSONObject4Get(url,
				AppConfig.LARGE_HTTP_TIMEOUT, true, listener,
				errorListener);
	}

	/**
	 * Fetches the learner's answers for one exam result, with my_answer=1 and omit=1 added to the
	 * query. A null reply reuses the test_failed_answer message that code 40606 shows.
	 */
	public void obtainExamAnswerDatas(final OnDataResponse callback,
			boolean showWaitDialog, String examId, String result) {
		dismissWaitDialog();
		if (showWaitDialog) {
			showWaitDialog();
		}
		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				dismissWaitDialog();
				if (response != null) {
					int code = response.optInt("code");
					if (40606 == code) {
						showAlertDialog(R.string.test_failed_answer, false);
					} else if (40607 == code) {
						// 答题数量错误
						showAlertDialog(R.string.test_failed_answer_has_left,
								false);
					} else if (40610 == code) {
						// 答案选项错误
						showAlertDialog(R.string.test_failed_select_error,
								false);
					} else if (40616 == code) {
						// 答案已暂存
						showAlertDialog(R.string.test_failed_save_error, false);
					} else if (40618 == code) {
						// 还没提交过暂存答案，不能提交
						showAlertDialog(R.string.test_failed_unsubmit_error,
								false);
					} else {
						if (callback != null) {
							callback.onResponse(response);
						}
					}
				} else {
					showAlertDialog(R.string.test_failed_answer, false);
				}
			}
		};
		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissWaitDialog();
				showAlertDialog(R.string.test_content_fail, false);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						// token过期
						if (mContext != null) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						}
					}
				}
			}
		};

		String url = AppConfig.getHost() + "quiz/learner/exam/answer/"
				+ examId + "/?exam_result=" + result + "&my_answer=1&omit=1";
		mRequestHelper.getJSONObject4Get(url,
				AppConfig.DEFAULT_HTTP_TIMEOUT, true, listener,
				errorListener);
	}

	/**
	 * isGetAnswer chooses the endpoint. When true, the method reads survey/result/my/{result}/ and
	 * ignores examId. When false, it reads the question list for examId filtered by exam_result. A
	 * null reply only hides the wait dialog and shows no alert.
	 */
	public void obtainSurveyAnswerDatas(final OnDataResponse callback,
			boolean showWaitDialog, String examId, String result,
			boolean isGetAnswer) {
		dismissWaitDialog();
		if (showWaitDialog) {
			showWaitDialog();
		}
		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				dismissWaitDialog();
				if (response != null) {
					if (callback != null) {
						callback.onResponse(response);
					}
				}
			}
		};
		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissWaitDialog();
				showAlertDialog(R.string.test_content_fail, false);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						// token过期
						if (mContext != null) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						}
					}
				}
			}
		};

		String url = "";
		if (isGetAnswer) {
			url = AppConfig.getHost() + "survey/result/my/" + result + "/";
		} else {
			url = AppConfig.getHost()
					+ "survey/learner/survey/questions/" + examId
					+ "/?exam_result=" + result;
		}

		mRequestHelper.getJSONObject4Get(url,
				AppConfig.DEFAULT_HTTP_TIMEOUT, true, listener,
				errorListener);
	}

	/**
	 * Entry point for submission, and it must run before any retry because every later step reads
	 * the fields stored here. containOpenquestion changes only the message for an auto-submitted
	 * exam.
	 */
	public void submitExamOrSurvey(JSONArray jsonArr, String result, int type,
			boolean isAutoSubmit, boolean isAllDone, boolean containOpenquestion) {
		this.mJsonArr = jsonArr;
		this.mResult = result;
		this.mType = type;
		this.mIsAutoSubmit = isAutoSubmit;
		this.mIsAllDone = isAllDone;
		this.mContainOpenQues = containOpenquestion;

		preSubmitExamOrSurvey();
	}

	private void preSubmitExamOrSurvey() {
		// An auto-submit sends at once without asking. A manual submit with every question
		// answered asks for confirmation before sending.
		if (mIsAutoSubmit) { // 自动提交
			doSubmitExamOrSurvey();
		} else {
			if (mIsAllDone) { // 题目全部答完
				if (mContext != null) {
					AlertHelper
							.show2BAlert(
									mContext,
									Integer.valueOf(R.string.test_all_finished),
									new PositiveClickListener() {

										@Override
										public void onPositiveClick(Dialog dialog) {
											dialog.dismiss();
											doSubmitExamOrSurvey();
										}
									});
				}
			} else { // 题目未全部答完
				if (mType == 0) { // 考试处理方案
					if (mContext != null) {
						// Exams with unanswered questions get a confirm dialog with its own button
						// texts, and only the positive button sends.
						AlertHelper
								.show2BAlert(
										mContext,
										Integer.valueOf(R.string.test_notall_finished),
										new PositiveClickListener() {

											@Override
											public void onPositiveClick(
													Dialog dialog) {
												dialog.dismiss();
												doSubmitExamOrSurvey();
											}
										},
										Integer.valueOf(R.string.test_notall_finished_ok),
										Integer.valueOf(R.string.test_notall_finished_cancel));
					}
				} else if (mType == 1) { // 调查处理方案
					// No click handler is given and doSubmitExamOrSurvey is not called on this
					// path, so an incomplete survey is never sent from here.
					if (mContext != null) {
						AlertHelper
								.show1BAlert(
										mContext,
										Integer.valueOf(R.string.survey_notall_finished));
					}
				}
			}
		}
	}

	/** 正式提交答案 **/
	private void doSubmitExamOrSurvey() {
		dismissWaitDialog();
		// Shown unconditionally, unlike in the fetch methods, so every submit and every retry runs
		// behind the wait dialog.
		showWaitDialog();
		String httpUrl = null;
		// Both types send the array under answers. Only the key for the result id differs:
		// exam_result for exams, survey_result for surveys.
		Map<String, Object> param = new HashMap<String, Object>();
		if (mType == 0) { // 考试
			httpUrl = AppConfig.getHost() + "quiz/v2/learner/exam/answer/";
			param.put("exam_result", mResult);
			param.put("answers", mJsonArr);
		} else if (mType == 1) { // 调查
			httpUrl = AppConfig.getHost() + "survey/learner/survey/answers/";
			param.put("survey_result", mResult);
			param.put("answers", mJsonArr);
		}
		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// A null body offers two choices. Retry reruns doSubmitExamOrSurvey with the
				// stored fields. Cancel saves those same fields to the cache and closes the
				// screen.
				if (response == null) {
					if (mContext != null) {
						AlertHelper
								.show2BAlert(
										mContext,
										Integer.valueOf(R.string.exam_submit_fail_message),
										new PositiveClickListener() {

											@Override
											public void onPositiveClick(
													Dialog dialog) {
												dialog.dismiss();
												doSubmitExamOrSurvey();
											}
										},
										Integer.valueOf(R.string.exam_submit_fail_ok),
										new NegativeClickListener() {

											@Override
											public void onNegativeClick(
													Dialog dialog) {
												dialog.dismiss();
												addToCache(mJsonArr, mResult,
														mType);
												finishContext();
											}
										},
										Integer.valueOf(R.string.exam_submit_fail_cancel),
										Integer.valueOf(R.string.exam_submit_fail_title));
					}
				} else {
					// The type decides how a reply is read: exams inspect the code and detail
					// object, while surveys look only at the detail string.
					if (mType == 0) { // 考试
						handleExamHttpResponse(response);
					} else if (mType == 1) { // 调查
						handleSurveyHttpResponse(response);
					}
				}
			}
		};
		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// Logs the HTTP status, or -1 when the error carries no network response.
				GeneralTools.dazhi("考试提交失败code--->"
						+ (error != null && error.networkResponse != null
								? error.networkResponse.statusCode : -1));
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						// token过期
						if (mContext != null) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						}
						// Returning here skips the retry-or-cache dialog, so after a 401 or 403
						// the answers are not written to the cache.
						return;
					}
				}
				// An exam or survey submit failure offers retry or caching.
				if (mType == 0 || mType == 1) {
					if (mContext != null) {
						AlertHelper
								.show2BAlert(
										mContext,
										Integer.valueOf(R.string.exam_submit_fail_message),
										new PositiveClickListener() {

											@Override
											public void onPositiveClick(
													Dialog dialog) {
												dialog.dismiss();
												doSubmitExamOrSurvey();
											}
										},
										Integer.valueOf(R.string.exam_submit_fail_ok),
										new NegativeClickListener() {

											@Override
											public void onNegativeClick(
													Dialog dialog) {
												dialog.dismiss();
												addToCache(mJsonArr, mResult,
														mType);
												finishContext();
											}
										},
										Integer.valueOf(R.string.exam_submit_fail_cancel),
										Integer.valueOf(R.string.exam_submit_fail_title));
					}
				}
			}
		};

		mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, param,
				AppConfig.DEFAULT_HTTP_TIMEOUT, true, listener,
				errorListener);
	}

	/**
	 * Code 0 means the submission was accepted, and detail then supplies score, status and
	 * left_spent_time. Any other code is a rejection handled in the else branch below.
	 */
	private void handleExamHttpResponse(JSONObject response) {
		JSONObject detail = response.optJSONObject("detail");
		int code = response.optInt("code");
		if (0 == code) {
			String score = detail.optString("score");
			String msg = "";
			int left_spend_time = detail.optInt("left_spent_time");
			int status = detail.optInt("status");
			// An auto-submit always reports a time-out, followed by either the marking notice when
			// open questions exist or the formatted score.
			if (mIsAutoSubmit) {
				if (mContext != null) {
					if (mContainOpenQues) {
						msg = mContext.getString(R.string.exam_time_out);
						msg += mContext
								.getString(R.string.test_result_submit_success_marking);
						showAlertDialog(msg, true);
					} else {
						msg = mContext.getString(R.string.exam_time_out);
						msg += String
								.format(mContext
										.getString(R.string.test_result_submit_success_score),
										score);
						showAlertDialog(msg, true);
					}
				}
			} else {
				if (mContext != null) {
					// On a manual submit, status 1 means the attempt awaits marking and status 2
					// means it was graded. Any other status shows no alert and leaves the screen
					// open.
					if (1 == status) {
						msg = mContext
								.getString(R.string.test_result_submit_success_wait);
						msg += mContext
								.getString(R.string.test_result_submit_success_marking);
						showAlertDialog(msg, true);
					} else if (2 == status) {
						boolean is_passed = detail.optBoolean("current_is_passed");
						if (is_passed) {
							msg = mContext.getString(R.string.test_result_submit_success);
							msg += String.format(mContext.getString(R.string.test_result_submit_success_score), score);
						} else {
							// 255 表示答题次数不限
							if (255 == left_spend_time) {
								msg = mContext.getString(R.string.test_result_submit_success_fail);
								msg += String.format(mContext.getString(R.string.test_result_submit_success_score), score);
								msg += mContext.getString(R.string.test_left_spend_time_no_limited);
							} else if (left_spend_time <= 0) {
								msg = mContext.getString(R.string.test_result_submit_success_fail);
								msg += String.format(mContext.getString(R.string.test_result_submit_success_score), score);
								msg += mContext.getString(R.string.task_exam_worn);
							} else {
								msg = mContext.getString(R.string.test_result_submit_success_fail);
								msg += String.format(mContext.getString(R.string.test_result_submit_success_score), score);
								msg += String.format(mContext.getString(R.string.test_result_left_spend_time), left_spend_time);
								
							}
						}
						// Passing true clears the cached entry for mResult once the user confirms,
						// because the graded attempt no longer needs resending.
						showAlertDialog(msg, true);
					}
				}
			}
		} else {
			// Each known rejection code ends with a closing alert that keeps the cache. Any other
			// code offers the same retry-or-cache choice as a failed request.
			if (40615 == code) {
				// 考试已提交
				showAlertDialog(R.string.test_submit_repeat_error, false);
			} else if (40610 == code) {
				// 答案选项错误
				showAlertDialog(R.string.test_failed_select_error, false);
			} else if (40611 == code) {
				// 该考试已合格，不能再考试
				showAlertDialog(R.string.test_failed_has_passed, false);
			} else if (40605 == code) {
				// 已超出答题次数
				showAlertDialog(R.string.task_exam_worn, false);
			} else if (40617 == code) {
				showAlertDialog(R.string.test_failed_answer_limit, false);
			} else {
				if (mContext != null) {
					AlertHelper
							.show2BAlert(
									mContext,
									Integer.valueOf(R.string.exam_submit_fail_message),
									new PositiveClickListener() {

										@Override
										public void onPositiveClick(
												Dialog dialog) {
											dialog.dismiss();
											doSubmitExamOrSurvey();
										}
									},
									Integer.valueOf(R.string.exam_submit_fail_ok),
									new NegativeClickListener() {

										@Override
										public void onNegativeClick(
												Dialog dialog) {
											dialog.dismiss();
											addToCache(mJsonArr, mResult, mType);
											finishContext();
										}
									},
									Integer.valueOf(R.string.exam_submit_fail_cancel),
									Integer.valueOf(R.string.exam_submit_fail_title));
				}
			}
		}
	}

	private void handleSurveyHttpResponse(JSONObject response) {
		String detail = response.optString("detail");
		// Only the exact string Success in detail counts as success. A missing detail gives an
		// empty string from optString and leads to the failure alert.
		if ("Success".equals(detail)) {
			// 提交成功
			showAlertDialog(R.string.survey_result_submit_success, true);
		} else {
			// 提交失败
			showAlertDialog(R.string.survey_result_submit_faild, false);
		}
	}

	/**
	 * Exceptions from show are printed and swallowed, so a dialog that cannot be displayed does
	 * not stop the request that follows.
	 */
	private void showWaitDialog() {
		if (mContext != null) {
			try {
				if (mDialog != null) {
					mDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void dismissWaitDialog() {
		if (mContext != null) {
			try {
				if (mDialog != null) {
					mDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives the raw JSON reply of a fetch that passed its checks. Every call site tests for
	 * null first, so it is never called with null.
	 */
	public interface OnDataResponse {
		public void onResponse(JSONObject response);
	}

	/**
	 * Stops the countdown and finishes the screen only when the context is an
	 * MPSExamAndSurveyPager. The finally block clears the shared instance in every case, so the
	 * next getInstance builds a new one from its new arguments.
	 */
	public void finishContext() {
		try {
			if (mContext != null
					&& mContext instanceof MPSExamAndSurveyPager) {
				((MPSExamAndSurveyPager) mContext).stopCountDown();
				((MPSExamAndSurveyPager) mContext).finish();
				mContext = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mInstance = null;
		}
	}

	/**
	 * msgId is either a string resource id or an already built message, since both kinds are
	 * passed here. Every confirm closes the screen, and when clearCache is set the cache entry for
	 * mResult is deleted first.
	 */
	private void showAlertDialog(Object msgId, final boolean clearCache) {
		if (mContext != null) {
			AlertHelper.show1BAlert(mContext, msgId,
					new PositiveClickListener() {

						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							if (clearCache) {
								deleteCacheByResultId(mResult);
							}
							finishContext();
						}
					});
		}
	}

	/**
	 * Loads the stored ExamOrSurveyCacheEntity, or starts an empty one, and appends one JSON
	 * string holding the answers, result id, save time in milliseconds and type. It then writes
	 * the whole entity back under EXAM_SURVEY_CACHE_KEY. Exceptions are printed and not rethrown.
	 */
	public void addToCache(JSONArray jsonArr, String result, int type) {
		if (mContext != null) {
			try {
				ACache aCache = ACache.get(mContext);
				ExamOrSurveyCacheEntity entity = (ExamOrSurveyCacheEntity) aCache
						.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
				if (entity == null) {
					entity = new ExamOrSurveyCacheEntity();
				}
				JSONObject cacheObj = new JSONObject();
				cacheObj.put("json_data", jsonArr);
				cacheObj.put("result_id", result);
				cacheObj.put("save_time", System.currentTimeMillis());
				cacheObj.put("type", type);
				entity.addCacheObject(cacheObj.toString());
				if (entity != null) {
					aCache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes nothing when no entity is cached. Otherwise it lets the entity drop the entries that
	 * match result, then stores the updated entity back under the same key.
	 */
	public void deleteCacheByResultId(String result) {
		if (mContext != null) {
			try {
				ACache aCache = ACache.get(mContext);
				ExamOrSurveyCacheEntity entity = (ExamOrSurveyCacheEntity) aCache
						.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
				if (entity != null) {
					entity.deleteObjectFromResultId(result);
					if (entity != null) {
						aCache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
