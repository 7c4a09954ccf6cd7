/*
 * Handles a tap on one child entry of a learning-history group. It reads the entry at mChildPos
 * from the group's "content" array and dispatches on its "type". An exam shows either a reviewing
 * alert or a score alert, whose answer action requests the exam answers and then opens the exam
 * page. Survey, apply-system and live-course entries open their pages at once with ids taken from
 * the group and the entry. A notice is fetched first and then shown read-only. Both network paths
 * share one wait dialog and the caller's request helper; a type matching none of the branches does
 * nothing.
 */
package com.ralrano.model.history;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONObject;

/**
 *
 * @Desc: 用于 学习历史 的item点击之后 事件的分发。
 */
    public final class HistoryItemClickListener implements View.OnClickListener{
        private Context mContext;
        /**
         * Group record: a "content" array of child entries plus group-level "status", "task" and
         * "id".
         */
        private JSONObject mGroupJsonObj;
        /**
         * Index of the tapped entry inside the group's "content" array.
         */
        private int mChildPos;
        /**
         * Supplied by the caller; dialog cancellation calls cancelRequest on this shared helper.
         */
        private VolleyRequestHelper mRequestHelper;
        private MPSWaitDialog mDialog; //进度等待提示框
        public HistoryItemClickListener(Context context,JSONObject groupJsonObj,int pos,VolleyRequestHelper requestHelper){
            mContext = context;
            mGroupJsonObj = groupJsonObj;
            mChildPos = pos;
            mRequestHelper = requestHelper;
            // Shown before each request and dismissed in both its success and error callbacks.
            mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg,
                    true, new MPSWaitDialog.OnDialogCancelListener() {
                        @Override
                        public void onCancel() {
                            mRequestHelper.cancelRequest();
                        }
                    });

        }

        public void onClick(View v) {
            // Precondition: the group must hold a "content" array with an object at mChildPos.
            // optJSONArray returns null otherwise, and the chained call throws.
            final JSONObject jsonObj =  mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos);
            String type = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos).optString("type");
            if("exam".equals(type)){
                //根据状态进行判断，是否 点击后跳转
                Log.v("tbp","json:"+mGroupJsonObj);
                // Defaults to 0 when "status" is absent; any exception while reading it also
                // leaves 0, which takes the score path.
                int status = 0;
                try {
                    status = jsonObj.optJSONObject("content").optInt("status");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status == 1) {
                    showAlertDialog(R.string.history_exam_reviewing);
                } else {
                    // Group status 4 with the exam not uploaded shows the expired alert. Every
                    // other combination shows the score alert.
                    int group_status = mGroupJsonObj.optInt("status");
                    JSONObject contentJsonObject = jsonObj.optJSONObject("content");
                    final boolean isPassed = contentJsonObject.optBoolean("is_passed");
                    final int passScore = contentJsonObject.optInt("passmark");
                    final int realScore = contentJsonObject.optInt("score");
                    boolean is_upload = contentJsonObject.optBoolean("is_upload");

                    if(group_status == 4 && !is_upload){
                        AlertHelper.show1BAlert(mContext,Integer.valueOf(R.string.test_task_expired_reason),null,null,Integer.valueOf(R.string.test_task_expired));
                    }else{
                        // Example: passmark 60 and score 72 give the passed-score label followed
                        // by 60, a newline, then the your-score label followed by 72.
                        String reason = new StringBuilder().append(mContext.getString(R.string.test_task_passed_score)).append(passScore)
                                .append("\n").append(mContext.getString(R.string.test_task_your_score)).append(realScore).toString();
                        // The pass or fail text follows the server's is_passed flag, not a
                        // comparison of score with passmark.
                        final String result = mContext.getString( isPassed? R.string.test_task_passed:R.string.test_task_un_passed);
                        AlertHelper.show2BAlert(mContext,reason, null, Integer.valueOf(R.string.dialog_btn_confirm),
                                new MPSAlertInterface.NegativeClickListener() {
                                    @Override
                                    public void onNegativeClick(Dialog dialog) {
                                        // The ids are read from the captured entry when the button
                                        // is pressed, then handed to checkExamAnswerData.
                                        dialog.dismiss();
                                        String taskRootId = jsonObj.optString("id");
                                        String examId = jsonObj.optJSONObject("content").optString("id");
                                        String examResult = jsonObj.optJSONObject("content").optString("exam_result");
                                        boolean isAnswerEnable = jsonObj.optJSONObject("content").optBoolean("show_answer");
                                        checkExamAnswerData(taskRootId,examId,examResult,isAnswerEnable);
                                    }
                                }, Integer.valueOf(R.string.test_result_answer),result);
                    }
                }


            }else if("survey".equals(type)){
                //点击进入查看调查问卷的界面
                Intent intent = new Intent(mContext,MPSExamAndSurveyPager.class);
                Bundle bundle = new Bundle();
                bundle.putString("single_task_id", jsonObj.optString("id"));
                bundle.putString("data_id", jsonObj.optJSONObject("content").optString("id")); //问卷id
                bundle.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
                // Surveys and exams share MPSExamAndSurveyPager and differ by exam_filter_type: 3
                // here, 2 for exams opened from checkExamAnswerData.
                bundle.putInt("exam_filter_type", 3);  //历史记录中的历史调查问卷
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }else if("notice".equals(type)){
                mDialog.show();
                final String sectionTask = mGroupJsonObj.optString("task");//section task
                final String noticeId = jsonObj.optJSONObject("content").optString("id"); // notice_id
                // Example: notice id "12" and task "t1" give host + "survey/notice/12/?task=t1";
                // both values are appended without URL encoding.
                final String getNoticeUrl = new StringBuilder().append(AppConfig.getHost())
                        .append("survey/notice/").append(noticeId).append("/?task=").append(sectionTask).toString();
                Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        if(response != null){
                            // The parsed entity serves only as a null check; the page receives the
                            // raw response string, not the parsed object.
                            NoticeEntityNew noticeEntity = new Gson().fromJson(response.toString(), NoticeEntityNew.class);
                            if(noticeEntity != null){
                                Intent intent = new Intent(mContext, ActionNoticePager.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("notice_entity", response.toString());
                                bundle.putString("notice_id",noticeId);
                                bundle.putString("notice_task", sectionTask);
                                bundle.putBoolean("notice_editable", false); //不可以编辑
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            }else{
                                Toast.makeText(mContext, R.string.learn_record_nodata_tip, Toast.LENGTH_SHORT).show();
                            }

                        }else{
                            Toast.makeText(mContext, R.string.learn_record_null_tip, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                Response.ErrorListener error = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mDialog.dismiss();
                        // A 401 or 403 shows the token-expired alert. Any other failure only
                        // dismisses the dialog with no message, unlike the exam-answer request.
                        if(error != null && error.networkResponse != null){
                            int statusCode = error.networkResponse.statusCode;
                            if(statusCode == 401 || statusCode == 403){
                                LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                            }
                        }
                    }
                };
                mRequestHelper.getJSONObject4Get(getNoticeUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);

            }else if("applysystem".equals(type)){
                //进入相应的申请系统详情界面
                String taskId = mGroupJsonObj.optString("id");
                String applySystemId = jsonObj.optJSONObject("content").optString("id");
                Intent intent = new Intent(mContext, TaskAttendPager.class); //报名界面
                Bundle bundle = new Bundle();
                bundle.putString("task_id", taskId);
                bundle.putString("apply_system_id", applySystemId);
                bundle.putBoolean("apply_from_history", true);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }else if("livecourse".equals(type)){
                //进入相应的直播的界面
                String taskId = mGroupJsonObj.optString("id");
                String liveCourseId = jsonObj.optJSONObject("content").optString("id");
                Intent intent = new Intent(mContext, CoursVideoPager.class);
                Bundle bundle = new Bundle();
                bundle.putString("task_id", taskId);
                bundle.putString("live_course_id", liveCourseId);
                bundle.putBoolean("live_course_ratio_false", true);
                intent.putExtras( bundle );
                mContext.startActivity(intent);
            }
        }

    /**
     * Fetches the exam's answer data. Each of the five listed codes in the response shows its own
     * failure alert. Any other code, including a missing one (optInt gives 0), opens the exam page
     * in history mode with the show-answer flag. Example: code 40607 shows
     * test_failed_answer_has_left and opens nothing.
     */
    protected void checkExamAnswerData(final String mTaskRootId, final String examId, final String examResult, final boolean isShowAnswer) {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                //根据页面返回的状态来 进行相应的判断
                if(response != null){
                    //得到数据之后，使用所需要的值
                    int code = response.optInt("code");
                    if (code == 40606) {
                        showAlertDialog(R.string.test_failed_answer);
                    } else if (code == 40607) {
                        showAlertDialog(R.string.test_failed_answer_has_left);
                    } else if (code == 40610) {
                        showAlertDialog(R.string.test_failed_select_error);
                    }  else if (code == 40616) {
                        showAlertDialog(R.string.test_failed_save_error);
                    } else if (code == 40618) {
                        showAlertDialog(R.string.test_failed_unsubmit_error);
                    }else {
                        Intent intent = new Intent(mContext,MPSExamAndSurveyPager.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("single_task_id", mTaskRootId);
                        bundle.putString("data_id", examId); //试卷id
                        bundle.putString("result", examResult);
                        bundle.putInt("exam_filter_type", 2);  //历史记录中的历史试卷
                        bundle.putBoolean("exam_filter_is_show_answer",isShowAnswer);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                }else{
                    showAlertDialog(R.string.test_failed_getanswer_error);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // A 401 or 403 with a context shows the token-expired alert and returns early. All
                // other errors fall through to the generic answer-failure alert.
                if(error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode == 403){
                        if(mContext != null){
                            LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                            return;
                        }
                    }
                }
                showAlertDialog(R.string.test_failed_getanswer_error);
            }
        };
        // Example: exam id "e1" and result "r9" give host +
        // "quiz/learner/exam/answer/e1/?exam_result=r9&my_answer=1&omit=1".
        String url = new StringBuilder().append(AppConfig.getHost())
                .append("quiz/learner/exam/answer/").append(examId)
                .append("/?exam_result=")
                .append(examResult)
                .append("&my_answer=1&omit=1").toString();
        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT,
                true, success, error);

    }

    /**
     * Builds a one-button alert with the general title and the given message resource; the confirm
     * button is given a null listener.
     */
    private void showAlertDialog(int id) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                mContext);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(id);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
        builder.create().show();
    }
}
