/*
 * Handles a tap on one child item of a task group held as JSON, choosing from the item's type and
 * status fields which alert to show, which request to send or which screen to open. onClick first
 * applies order control: when the group sets order_control, the previous sibling must have status
 * 3 before this item opens. Exam items branch on pass, review, status and remaining time, may
 * refresh the group from the server, and end in showExamStartDialog, showExamFilterDialog or
 * checkExamAnswerData. Survey, applysystem and livecourse items open their screens at once, while
 * notice items first fetch the notice. Each request shows the one shared wait dialog, and both of
 * its callbacks dismiss it; a successful exam refresh replaces mGroupJsonObj, so later reads on
 * this listener see the refreshed group.
 */
package com.ralrano.model.task;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One listener is bound to one child position within one group; all the state it needs comes
 * through the constructor, and only mGroupJsonObj changes afterwards, when an exam refresh passes
 * every check.
 */
public final class TaskItemClickListener implements View.OnClickListener {

    /**
     * Used to read strings, build every dialog and start every activity launched from here.
     */
    private Context mContext;
    /**
     * Root task id; compared against MPSTaskFragment.mRefreshingTaskId, appended to the
     * ongoing-plan URL, and passed to each launched screen.
     */
    private String mTaskRootId;
    /**
     * Forwarded unchanged to launched screens, under the key fire_task or task_is_fire depending
     * on the target screen.
     */
    private boolean mIsFireTask;
    /**
     * Group object whose content array holds the child items; also read for order_control, task
     * and expired_time. Reassigned to the refreshed group after a successful exam refresh.
     */
    private JSONObject mGroupJsonObj;
    /**
     * Index of the tapped item in the group's content array; this index minus one gives the
     * predecessor used by order control.
     */
    private int mChildPos;
    /**
     * Shared helper that sends every request here and whose cancelRequest is called when the wait
     * dialog is cancelled.
     */
    private VolleyRequestHelper mRequestHelper;
    /**
     * One wait dialog reused by all three kinds of request; each success and error callback
     * dismisses it before doing anything else.
     */
    private MPSWaitDialog mDialog;

    /**
     * Only stores its arguments and builds the wait dialog; no request is sent and no dialog is
     * shown until onClick runs.
     */
    public TaskItemClickListener(Context context, String taskRootId, boolean isFireTask, JSONObject groupJsonObj, int childPos,
                                 VolleyRequestHelper requestHelper) {
        mContext = context;
        mTaskRootId = taskRootId;
        mIsFireTask = isFireTask;
        mGroupJsonObj = groupJsonObj;
        mChildPos = childPos;
        mRequestHelper = requestHelper;
        mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
    }

    /**
     * Runs the order-control check, then dispatches on the item's type string; a type other than
     * the five handled ones does nothing. An exception thrown synchronously, such as a
     * NullPointerException when optJSONArray or optJSONObject returns null for a missing key, is
     * printed and the tap is dropped. The network callbacks run after onClick returns, so they are
     * outside this try block.
     */
    @Override
    public void onClick(View v) {
        try {
            // 在指定情况下提示控制
            boolean sectionOrder = mGroupJsonObj.optBoolean("order_control");
            // Applies only when order_control is true and the item is not first, so position 0 is
            // never blocked. Example: with mChildPos 2, the item at index 1 is checked.
            if (sectionOrder && mChildPos > 0) {
                JSONObject preObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos - 1);
                int status = preObj.optInt("status");
                String message = mContext.getString(R.string.task_control_ture_worn);
                String title;
                // Course items keep their title one level deeper, under content.content.title;
                // other types use content.name.
                if ("course".equals(preObj.optString("type"))) {
                    title = preObj.optJSONObject("content").optJSONObject("content").optString("title");
                } else {
                    title = preObj.optJSONObject("content").optString("name");
                }
                // The title suffix is appended only when non-empty, so a missing title leaves the
                // base message unchanged.
                if (!GeneralTools.isEmpty(title)) {
                    message += ",《" + title + "》.";
                }
                // Any predecessor status other than 3 blocks the tap: the alert is shown and
                // onClick returns before the tapped item is even read.
                if (3 != status) {
                    MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
                    builder.setTitle(R.string.dialog_general_title);
                    builder.setMessage(message);
                    builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                    builder.create().show();
                    return;
                }
            }

            // The tapped item; its content object carries the type-specific fields read below.
            final JSONObject jsonObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos);
            String type = jsonObj.optString("type");
            if ("exam".equals(type)) {
                // While the static refreshing id equals this root task id, exam taps only show a
                // toast and go no further.
                if (mTaskRootId.equals(MPSTaskFragment.mRefreshingTaskId)) {
                    GeneralTools.showToast(mContext, R.string.exam_data_refresh);
                    return;
                }
                // Checks run in a fixed order: passed, then content status 1, then item status 3
                // or 4, then zero remaining time. The first match shows its dialog and no request
                // is made.
                if (jsonObj.optJSONObject("content").optBoolean("is_passed")) {
                    final boolean showAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
                    int passScore = jsonObj.optJSONObject("content").optInt("passmark");
                    int yourScore = jsonObj.optJSONObject("content").optInt("score");
                    // Pass mark and score fill the format arguments of two separate strings joined
                    // by a newline.
                    String msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_socre_new, yourScore);

                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
                    builder.setTitle(R.string.exam_passed_alert_title);
                    builder.setMessage(msg);
                    builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                    // The second button, labelled with test_result_answer, dismisses this dialog
                    // first and then requests the answer data for this exam result.
                    builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {
                        @Override
                        public void onNegativeClick(Dialog dialog) {
                            dialog.dismiss();
                            String examId = jsonObj.optJSONObject("content").optString("id");
                            String examResult = jsonObj.optJSONObject("content").optString("exam_result");
                            checkExamAnswerData(examId, examResult, showAnswer);
                        }
                    });
                    builder.create().show();
                } else {
                    // This status is read from the item's content object, while the 3-or-4 check
                    // below reads the item's own status field.
                    int status = jsonObj.optJSONObject("content").optInt("status");
                    if (status == 1) {
                        showAlertDialog(R.string.task_exam_reviewing);
                    } else {
                        int childStatus = jsonObj.optInt("status");
                        if (childStatus == 3 || childStatus == 4) {
                            showExamFilterDialog(jsonObj);
                        } else {
                            // optInt returns 0 when left_spent_time is missing, so a missing value
                            // is treated like zero and shows the no-time alert.
                            int leftTime = jsonObj.optJSONObject("content").optInt("left_spent_time");
                            if (leftTime == 0) {
                                int score = jsonObj.optJSONObject("content").optInt("score");
                                int passScore = jsonObj.optJSONObject("content").optInt("passmark");
                                showAlertDialog(mContext.getString(R.string.task_exam_no_left_time, score, passScore));
                            } else {
                                // 请求新的接口获取考试、任务的信息
                                mDialog.show();
                                // Reached only when the local data shows time left. The group is
                                // refreshed from the ongoing-plan endpoint so the same checks
                                // repeat against server data before the start dialog appears.
                                Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        mDialog.dismiss();
                                        try {
                                            // A null response skips straight to the start dialog
                                            // with the group left unchanged.
                                            if (response != null) {
                                                // The single response is wrapped as a one-item page:
                                                // count 1, next and previous set to the literal
                                                // string null, and results holding the response.
                                                // This gives it the shape convertTaskAndHistoryJson
                                                // takes, and the first result of the converted page
                                                // becomes the new group.
                                                JSONObject tmpObj = new JSONObject();
                                                tmpObj.put("count", 1);
                                                tmpObj.put("next", "null");
                                                tmpObj.put("previous", "null");
                                                JSONArray jsonArr = new JSONArray();
                                                jsonArr.put(response);
                                                tmpObj.put("results", jsonArr);
                                                JSONObject convertObj = JSONDataConverter.convertTaskAndHistoryJson(tmpObj);
                                                JSONObject newJsonObj = convertObj.optJSONArray("results").optJSONObject(0);
                                                // The refreshed item is looked up by the same
                                                // mChildPos, so the new group's content order is
                                                // taken to match the order the listener was built
                                                // with.
                                                JSONObject jsonObj = newJsonObj.optJSONArray("content")
                                                        .optJSONObject(mChildPos);
                                                // 是否已经通过测验或者是练习
                                                boolean isPassed = jsonObj.optJSONObject("content").optBoolean("is_passed");
                                                // Same passed, status and remaining-time checks as
                                                // before the request, now on refreshed data; each
                                                // shows its dialog and returns, so the start dialog
                                                // is skipped.
                                                if (isPassed) {
                                                    final boolean showAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
                                                    int passScore = jsonObj.optJSONObject("content").optInt("passmark");
                                                    int yourScore = jsonObj.optJSONObject("content").optInt("score");
                                                    String msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_socre_new, yourScore);

                                                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
                                                    builder.setTitle(R.string.exam_passed_alert_title);
                                                    builder.setMessage(msg);
                                                    builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                                                    builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {
                                                        @Override
                                                        public void onNegativeClick(Dialog dialog) {
                                                            dialog.dismiss();
                                                            String examId = jsonObj.optJSONObject("content").optString("id");
                                                            String examResult = jsonObj.optJSONObject("content").optString("exam_result");
                                                            checkExamAnswerData(examId, examResult,showAnswer);
                                                        }
                                                    });
                                                    builder.create().show();
                                                    return;
                                                }
                                                int status = jsonObj.optJSONObject("content").optInt("status");
                                                if (status == 1) {
                                                    showAlertDialog(R.string.task_exam_reviewing);
                                                    return;
                                                }
                                                int childStatus = jsonObj.optInt("status");
                                                if (childStatus == 3 || childStatus == 4) {
                                                    showExamFilterDialog(jsonObj);
                                                    return;
                                                }
                                                int leftTime = jsonObj.optJSONObject("content").optInt("left_spent_time");
                                                if (leftTime == 0) {
                                                    int score = jsonObj.optJSONObject("content").optInt("score");
                                                    int passScore = jsonObj.optJSONObject("content").optInt("passmark");
                                                    showAlertDialog(mContext.getString(R.string.task_exam_no_left_time, score, passScore));
                                                    return;
                                                }
                                                // Reached only when every check passes. The
                                                // refreshed group replaces the stored one, so
                                                // showExamStartDialog reads the fresh item and
                                                // expiry, and so do later taps on this listener.
                                                mGroupJsonObj = newJsonObj;
                                            }
                                        } catch (Exception e) {
                                            // If parsing fails before the reassignment,
                                            // mGroupJsonObj keeps the old group and the start
                                            // dialog uses the local data.
                                            e.printStackTrace();
                                        }
                                        // 出错的情况下，按原先的做法
                                        showExamStartDialog();
                                    }
                                };
                                Response.ErrorListener error = new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mDialog.dismiss();
                                        // A failure with no network response, such as a timeout,
                                        // has networkResponse null and falls through to the start
                                        // dialog.
                                        if (error != null && error.networkResponse != null) {
                                            int code = error.networkResponse.statusCode;
                                            // token过期了
                                            if (code == 401 || code == 403) {
                                                // For 401 and 403 the token-expiry handling replaces
                                                // the start dialog entirely.
                                                LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                                                return;
                                            }
                                        }
                                        // 请求失败则按原先的方式显示开始考试的对话框
                                        showExamStartDialog();
                                    }
                                };
                                // Uses the V2 host, unlike the notice and answer requests, and
                                // ends with a slash after the root task id.
                                String getExamUrl = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/" + mTaskRootId + "/";
                                // Uses the middle timeout, while the notice and answer requests
                                // use the default one.
                                mRequestHelper.getJSONObject4Get(getExamUrl, AppConfig.MIDDLE_HTTP_TIMEOUT, true, success, error);
                            }
                        }
                    }
                }
                // The exam branch returns here whichever dialog or request it started.
                return;
            } else if ("survey".equals(type)) {
                // 问卷未全部完成
                if (100 != jsonObj.optInt("ratio")) {
                    Intent intent = new Intent(mContext, MPSExamAndSurveyPager.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fire_task", mIsFireTask);
                    bundle.putString("single_task_id", mTaskRootId);
                    bundle.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
                    bundle.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
                    bundle.putInt("exam_filter_type", 1);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, MPSExamAndSurveyPager.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fire_task", mIsFireTask);
                    bundle.putString("single_task_id", mTaskRootId);
                    bundle.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
                    bundle.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
                    bundle.putInt("exam_filter_type", 3);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
                return;
            } else if ("notice".equals(type)) {
                // The wait dialog is shown before the values are read; the item values are
                // captured as finals for the callbacks.
                mDialog.show();
                final String submitRatioId = jsonObj.optString("id");
                final String sectionTask = mGroupJsonObj.optString("task");
                final String noticeId = jsonObj.optJSONObject("content").optString("id");
                final String noticeResult = jsonObj.optJSONObject("content").optString("notice_result");
                final int ratio = jsonObj.optInt("ratio");
                // The group's task value goes into the query string after the notice id path
                // segment.
                String getNoticeUrl = AppConfig.getHost() + "survey/notice/" + noticeId + "/?task=" + sectionTask;
                Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        // A null response only dismisses the wait dialog; nothing else is shown.
                        if (response != null) {
                            Log.v("tbp", "notice res:" + response);
                            // Parsing into NoticeEntityNew serves only as a check: the raw
                            // response string, not the parsed entity, goes into the bundle for
                            // ActionNoticePager.
                            NoticeEntityNew noticeEntity = new Gson().fromJson(response.toString(), NoticeEntityNew.class);
                            if (noticeEntity != null) {
                                Intent intent = new Intent(mContext, ActionNoticePager.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("notice_editable", true);
                                bundle.putString("notice_entity", response.toString());
                                bundle.putString("notice_result", noticeResult);
                                bundle.putString("notice_id", noticeId);
                                bundle.putString("notice_task", sectionTask);
                                bundle.putString("notice_submit_ratio_id", submitRatioId);
                                bundle.putString("task_id", mTaskRootId);
                                bundle.putInt("ratio", ratio);
                                bundle.putString("task_root_id", mTaskRootId);
                                bundle.putBoolean("task_is_fire", mIsFireTask);
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else {
                                showAlertDialog(R.string.learn_record_nodata_tip);
                            }
                        }
                    }
                };
                Response.ErrorListener error = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mDialog.dismiss();
                        // Status 401 or 403 leads to token-expiry handling and 404 to the
                        // deleted-notice alert. Every other failure, including one with no network
                        // response, shows the generic failure alert.
                        if (error != null && error.networkResponse != null) {
                            int code = error.networkResponse.statusCode;
                            // token过期了
                            if (code == 401 || code == 403) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                                return;
                            } else if (code == 404) {
                                showAlertDialog(R.string.act_notice_has_deleted);
                                return;
                            }
                        }
                        showAlertDialog(R.string.common_get_data_failed);
                    }
                };
                mRequestHelper.getJSONObject4Get(getNoticeUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
            } else if ("applysystem".equals(type)) {
                String taskId = jsonObj.optString("id");
                String applySystemId = jsonObj.optJSONObject("content").optString("id");

                Intent intent = new Intent(mContext, TaskAttendPager.class);
                Bundle bundle = new Bundle();
                bundle.putString("task_id", taskId);
                bundle.putString("task_root_id", mTaskRootId);
                bundle.putString("apply_system_id", applySystemId);
                bundle.putString("task_root_id", mTaskRootId);
                bundle.putBoolean("task_is_fire", mIsFireTask);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            } else if ("livecourse".equals(type)) {
                String taskId = jsonObj.optString("id");
                String liveCourseId = jsonObj.optJSONObject("content").optString("id");

                Intent intent = new Intent(mContext, CoursVideoPager.class);
                Bundle bundle = new Bundle();
                bundle.putString("task_id", taskId);
                bundle.putString("live_course_id", liveCourseId);
                // 进入直播引入了任务的Id
                bundle.putString("task_root_id", mTaskRootId);
                bundle.putBoolean("task_is_fire", mIsFireTask);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
            // Reached for notice, applysystem, livecourse and any unknown type.
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-button alert with the general title; overloaded to take either a resource id or a
     * ready-made string.
     */
    private void showAlertDialog(int resId) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(resId);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
        builder.create().show();
    }

    private void showAlertDialog(String msg) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(msg);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
        builder.create().show();
    }

    /**
     * Only statuses 3 and 4 produce a dialog; any other status shows nothing. Status 3 always
     * shows the score dialog, titled passed or not passed according to is_passed.
     */
    private void showExamFilterDialog(final JSONObject jsonObj) {
        int status = jsonObj.optInt("status");
        if (status == 3) {
            JSONObject contentJsonObject = jsonObj.optJSONObject("content");
            int passScore = contentJsonObject.optInt("passmark");
            int realScore = contentJsonObject.optInt("score");
            boolean isPassed = contentJsonObject.optBoolean("is_passed");
            String alertTitle = mContext.getString(R.string.test_task_passed);
            // Labels are concatenated with the numbers directly rather than passed as format
            // arguments. Example: pass mark 60 and score 72 give the passed-score label followed
            // by 60, a newline, then the your-score label followed by 72.
            String alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore + "\n" + mContext.getString(R.string.test_task_your_score) + realScore;
            final boolean isAnswerEnable = contentJsonObject.optBoolean("show_answer");
            if (!isPassed) {
                alertTitle = mContext.getString(R.string.test_task_un_passed);
            }
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
            builder.setTitle(alertTitle);
            builder.setMessage(alertMsg);
            builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
            builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {
                @Override
                public void onNegativeClick(Dialog dialog) {
                    dialog.dismiss();
                    String examId = jsonObj.optJSONObject("content").optString("id");
                    String examResult = jsonObj.optJSONObject("content").optString("exam_result");
                    checkExamAnswerData(examId, examResult, isAnswerEnable);
                }
            });
            builder.create().show();
        } else if (status == 4) {
            // Status 4 shows the score dialog only when ratio is exactly 100 and the group holds
            // more than one item; otherwise, including in a single-item group, it falls through to
            // the expired alert.
            if (jsonObj.optInt("ratio") == 100) {
                JSONArray temp = mGroupJsonObj.optJSONArray("content");
                if (temp.length() > 1) {
                    JSONObject contentJsonObject = jsonObj.optJSONObject("content");
                    int passScore = contentJsonObject.optInt("passmark");
                    int realScore = contentJsonObject.optInt("score");
                    boolean isPassed = contentJsonObject.optBoolean("is_passed");
                    String alertTitle = mContext.getString(R.string.test_task_passed);
                    String alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore + "\n" + mContext.getString(R.string.test_task_your_score) + realScore;
                    final boolean isAnswerEnable = contentJsonObject.optBoolean("show_answer");
                    if (!isPassed) {
                        alertTitle = mContext.getString(R.string.test_task_un_passed);
                    }
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
                    builder.setTitle(alertTitle);
                    builder.setMessage(alertMsg);
                    builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                    builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {
                        @Override
                        public void onNegativeClick(Dialog dialog) {
                            dialog.dismiss();
                            String examId = jsonObj.optJSONObject("content").optString("id");
                            String examResult = jsonObj.optJSONObject("content").optString("exam_result");
                            checkExamAnswerData(examId, examResult, isAnswerEnable);
                        }
                    });
                    builder.create().show();
                    return;
                }
            }
            // The expired alert has only a confirm button, so no answer view is offered on this
            // path.
            String alertTitle = mContext.getString(R.string.test_task_expired);
            String alertMsg = mContext.getString(R.string.test_task_expired_reason);
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
            builder.setTitle(alertTitle);
            builder.setMessage(alertMsg);
            builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
            builder.create().show();
        }
    }

    /**
     * Fetches the learner's answers for one exam result and, unless the body carries one of five
     * listed codes, opens the exam screen with exam_filter_type 2 and the show-answer flag. Called
     * from the answer button of each passed dialog and score dialog.
     */
    protected void checkExamAnswerData(final String examId, final String examResult, final boolean isShowAnswer) {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    // The code is read from the JSON body of a successful HTTP response; a body
                    // without a code reads as 0 and goes to the answer screen.
                    int code = response.optInt("code");
                    // Each listed body code is matched exactly and maps to its own alert, which
                    // ends the handling.
                    if (code == 40606) {
                        showAlertDialog(R.string.test_failed_answer);
                    } else if (code == 40607) {
                        showAlertDialog(R.string.test_failed_answer_has_left);
                    } else if (code == 40610) {
                        showAlertDialog(R.string.test_failed_select_error);
                    } else if (code == 40616) {
                        showAlertDialog(R.string.test_failed_save_error);
                    } else if (code == 40618) {
                        showAlertDialog(R.string.test_failed_unsubmit_error);
                    } else {
                        // This is the only path that passes exam_filter_is_show_answer to the exam
                        // screen.
                        Intent intent = new Intent(mContext, MPSExamAndSurveyPager.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("fire_task", mIsFireTask);
                        bundle.putString("single_task_id", mTaskRootId);
                        bundle.putString("data_id", examId);
                        bundle.putString("result", examResult);
                        bundle.putInt("exam_filter_type", 2);
                        bundle.putBoolean("exam_filter_is_show_answer", isShowAnswer);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                } else {
                    showAlertDialog(R.string.test_failed_getanswer_error);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    // The context null check applies only to the token-expiry path; the alert
                    // below still uses mContext.
                    if ((code == 401 || code == 403) && mContext != null) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                        return;
                    }
                }
                showAlertDialog(R.string.test_failed_getanswer_error);
            }
        };
        // The request uses my_answer=1 and omit=1; examId goes into the path and examResult into
        // the query string as given.
        String url = AppConfig.getHost() + "quiz/learner/exam/answer/" + examId + "/?" + "exam_result=" + examResult + "&my_answer=1" + "&omit=1";
        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * 显示开始考试的对话框并进行考试的跳转
     */
    protected void showExamStartDialog() {
        // This reads the item from the group held by this listener, which a successful refresh replaces.
        final JSONObject jsonObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos);

        // Both remaining counts are captured before the dialog is built, so the start button
        // passes the same values the message was built from. A missing left_allow_error is passed
        // as 0.
        final int examLeftTime = jsonObj.optJSONObject("content").optInt("left_spent_time");
        final int examLeftAbandonTime = jsonObj.optJSONObject("content").optInt("left_allow_error");

        String message;
        // The score is read as a string and passed to the score string as is. It is read as a
        // number only in the branches where left_spent_time is 255, to decide whether to show it.
        String score = jsonObj.optJSONObject("content").optString("score");
        int passScore = jsonObj.optJSONObject("content").optInt("passmark");
        int max_times = jsonObj.optJSONObject("content").optInt("max_times");
        // Read from the group, not the item; after a successful refresh this is the refreshed
        // group's expiry.
        final String expiredTime = mGroupJsonObj.optString("expired_time");
        // 如果最大允许提考次数和剩余提交考试次数相等时
        // 表示还没有考过试
        if (max_times == examLeftTime) {
            // The 255 check gives the same message in both outer branches, so max_times matters
            // only when left_spent_time is not 255.
            if (255 == examLeftTime) {
                // optDouble with a default of 0 means a missing or non-numeric score also drops
                // the score line. Example: score "0" gives the pass-mark line plus the
                // task_exam_unlimited line; score "85" adds the score line between them.
                if (jsonObj.optJSONObject("content").optDouble("score", 0) <= 0) {
                    message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_unlimited);
                } else {
                    message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_socre_new, score) + "\n"
                            + mContext.getString(R.string.task_exam_unlimited);
                }
            } else {
                // Example: max_times 3 and left_spent_time 3 give the pass-mark line and the
                // chance-time string with 3; no score line is shown.
                message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_chance_time, examLeftTime);
            }
        } else {
            if (255 == examLeftTime) {
                if (jsonObj.optJSONObject("content").optDouble("score", 0) <= 0) {
                    message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_unlimited);
                } else {
                    message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_socre_new, score) + "\n"
                            + mContext.getString(R.string.task_exam_unlimited);
                }
            } else {
                // Example: max_times 3, left_spent_time 2 and score "60" give the pass-mark line,
                // the score line with 60, and the chance-time-left string with 2.
                message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_socre_new, score) + "\n"
                        + mContext.getString(R.string.task_exam_chance_time_left, examLeftTime);
            }
        }

        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
        builder.setTitle(R.string.task_exam_tip);
        builder.setMessage(message);
        // The start button opens the exam with exam_filter_type 0. This is the only path that
        // passes the remaining counts and expired_date to the exam screen.
        builder.setOnPositiveClickListener(R.string.dialog_btn_start_exam, new MPSAlertInterface.PositiveClickListener() {

            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, MPSExamAndSurveyPager.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fire_task", mIsFireTask);
                bundle.putString("single_task_id", mTaskRootId);
                bundle.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
                bundle.putString("result", jsonObj.optJSONObject("content").optString("exam_result"));
                bundle.putInt("left_spent_time", examLeftTime);
                bundle.putInt("left_abandon_time", examLeftAbandonTime);
                bundle.putString("expired_date", expiredTime);
                bundle.putInt("exam_filter_type", 0);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });
        // Cancel only dismisses the dialog; nothing is sent or stored.
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
