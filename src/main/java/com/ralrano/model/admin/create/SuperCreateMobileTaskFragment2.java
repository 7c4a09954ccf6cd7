/*
 * Second step of creating a mobile task: the user sets a title of limited length, picks
 * recipients, a category and a deadline, then publishes the task with one POST. The recipient and
 * category choices come from other screens, which are started on the host activity; the host hands
 * the results back through setSendToMembers and setTypeValue. Those calls fill shared fields that
 * onClick and BuildMobileTaskParamsTask later read. On publish, the background task turns the
 * fields into a parameter map, publishMobileTask posts it, and its listeners close the wait dialog
 * and show a success or retry dialog. The host activity is cast to SuperCreateMobileTaskPager for
 * page switching, the content text and the attachment.
 */
package com.ralrano.model.admin.create;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.history.MPSSuperHistoryFragment;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.datepicker.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every clickable control uses this fragment as its listener, and onClick tells them apart by
 * comparing the clicked view with the view fields.
 */
@SuppressLint("ValidFragment")
public class SuperCreateMobileTaskFragment2 extends Fragment
    implements View.OnClickListener {
  public static final String TAG = SuperCreateMobileTaskFragment2.class.getSimpleName();
  
  private final boolean mIsVersion4_3 = false;

  /**
   * Upper bound on the title weight from calculateLength, where ASCII characters count half. For
   * example, 65 ASCII characters weigh 32.5, which is floored to 32 and fits, while a 66th
   * character makes 33 and gets cut.
   */
  private final int MAX_TITLE_COUNT = 32;

  //view controls
  private TextView mTitleLeftBtn, mTitleRightBtn, mTitleCountTip, mSendToText, mTypeText, mDeadlineText;
  private EditText mTitleEdit;
  private RelativeLayout mSendToBtn, mTypeBtn, mDeadlineBtn;
  private Button mConfirmPushBtn;
  private MPSWaitDialog mWaitDialog;

  private MPSCustom2BDialog mDatePickDialog;
  private CalendarPickerView mDatePickView;

  /**
   * Created once and only cleared and refilled, never reassigned, which the raw ArrayList cast in
   * onClick relies on.
   */
  private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
  /**
   * Stays null until setTypeValue receives a non-null object. Its "id" is used as the preselected
   * category and as the "category" parameter, and its "name" is used as the label.
   */
  private JSONObject mTypeJsonObj;

  //request
  private VolleyRequestHelper mRequestHelper;

  //update selected member bar text
  private boolean mIsSelectAllMode;	//判断标志
  /**
   * Works together with mIsSelectAllMode: select-all with an empty filter means send to everyone,
   * and select-all with a filter means a filtered search that is sent as "user_search".
   */
  private String mSelectAllFilterParams;	//全选时检索条件的json字符串
  private String mDefaultMemberTxt;	//接收人显示文本
  private String mDefaultTypeTxt;	//分类默认值

  //传递过来的值
  private boolean mIsReSend = false;
  private String mContentString;
  private String mCoverUrlString;
  private String mRes_url;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Without arguments the three strings stay null and the fragment behaves as a normal first
    // send.
    Bundle bundle = getArguments();
    if (bundle != null) {
      mContentString = bundle.getString("content_string");
      mCoverUrlString = bundle.getString("cover_string");
      mRes_url = bundle.getString("res_url");
      
      mIsReSend = bundle.getBoolean("is_resend", false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflating with a null parent means the root view's layout parameters from the XML are not
    // applied against a container.
    return inflater.inflate(R.layout.v4_super_create_mobiletask_frg2, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // initViews calls getView(), which is only non-null after onCreateView has returned, so it
    // runs here rather than in onCreate.
    initViews();
  }

  private void initViews() {
    mDefaultMemberTxt = getString(ralrano.core.R.string.super_all_members);
    mDefaultTypeTxt = getString(ralrano.core.R.string.super_other);

    mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, false, null);

    // The helper is keyed by TAG so that onDestroy can cancel the requests made through it.
    mRequestHelper = AppConfig.getRequestHelper(TAG);

    mTitleLeftBtn = (TextView) getView().findViewById(R.id.titlebar_left_btn);
    mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);

    mTitleCountTip = (TextView) getView().findViewById(R.id.create_title_tip);
    mTitleEdit = (EditText) getView().findViewById(R.id.create_title_edit);
    mSendToBtn = (RelativeLayout) getView().findViewById(R.id.create_sendto_btn);
    mTypeBtn = (RelativeLayout) getView().findViewById(R.id.create_type_btn);
    mDeadlineBtn = (RelativeLayout) getView().findViewById(R.id.create_deadline_btn);
    mSendToText = (TextView) getView().findViewById(R.id.create_sendto);
    mTypeText = (TextView) getView().findViewById(R.id.create_type);
    mDeadlineText = (TextView) getView().findViewById(R.id.create_deadline);
    
    mConfirmPushBtn = (Button) getView().findViewById(R.id.create_push_btn);
    
    // In resend mode the user cannot go back to the previous page; the right button offers to
    // abandon instead.
    if (mIsReSend) {
      mTitleLeftBtn.setVisibility(View.INVISIBLE);
      mTitleRightBtn.setVisibility(View.VISIBLE);
    }

    mTitleRightBtn.setOnClickListener(this);
    mTitleLeftBtn.setOnClickListener(this);
    mSendToBtn.setOnClickListener(this);
    mTypeBtn.setOnClickListener(this);
    mDeadlineBtn.setOnClickListener(this);
    mConfirmPushBtn.setOnClickListener(this);
    
    mTitleEdit.addTextChangedListener(TitleTextWatcher);
    // Puts the caret after any preset text and shows the initial remaining count before the user
    // types.
    mTitleEdit.setSelection(mTitleEdit.length());
    calculateLeftCount();
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    // The offset 7*24*60*60*1000 = 604,800,000 ms fits in an int and is added to a long. The date
    // is formatted in the device time zone, and the build task later appends " 23:59:59" to it.
    String nowDay = sdf.format(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000);	//默认一周后
    mDeadlineText.setText(nowDay);
    mTypeText.setText(mDefaultTypeTxt);
  }

  //限制任务标题的输入
  private TextWatcher TitleTextWatcher = new TextWatcher() {
    private int editStart;
    private int editEnd;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Captures the caret before trimming, because the loop removes characters just before the
      // caret, which is where newly typed or pasted text sits, instead of cutting the end of the
      // title.
      editStart = mTitleEdit.getSelectionStart();
      editEnd = mTitleEdit.getSelectionEnd();

      // 先去掉监听器，否则会出现栈溢出
      mTitleEdit.removeTextChangedListener(TitleTextWatcher);
      // Each pass deletes one character before the caret (plus the selected range on the first
      // pass) and moves both bounds back, until the weight is at most MAX_TITLE_COUNT.
      while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {
        // 当输入字符个数超过限制的大小时，进行截断操作
        s.delete(editStart - 1, editEnd);
        editStart--;
        editEnd--;
      }
      // Places the caret where the deleted characters were, so typing continues at the same spot.
      mTitleEdit.setSelection(editStart);

      // 恢复监听器
      mTitleEdit.addTextChangedListener(TitleTextWatcher);
      // 计算剩余字数
      calculateLeftCount();
      // Re-evaluated on every edit because clearing the title must disable publishing.
      mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
    }
  };

  //计算输入的字符数目
  private long calculateLength(CharSequence c) {
    // Counts in half steps: codes 1 to 126 add 0.5 and every other char adds 1, then the total is
    // floored. For example, "ab" plus one CJK character gives 0.5+0.5+1 = 2.
    double len = 0;
    for (int i = 0; i < c.length(); i++) {
      int tmp = (int) c.charAt(i);
      if (tmp > 0 && tmp < 127) {
        len += 0.5;
      } else {
        len++;
      }
    }
    return (long) Math.floor(len);
  }

  /**
   * 计算允许输入的字数
   */
  private void calculateLeftCount() {
    // Because the watcher keeps the weight within the limit, the shown number normally ranges from
    // 0 to 32.
    mTitleCountTip.setText("" + (MAX_TITLE_COUNT - calculateInputCount()));
  }

  /**
   * 获取当前已经输入了几个字
   */
  private long calculateInputCount() {
    return calculateLength(mTitleEdit.getText().toString());
  }

  //提交键是否被允许可用
  private boolean isSubmitButtonEnable() {
    // Needs a non-empty title and either select-all mode or at least one chosen member. The length
    // check counts spaces, so a blank title can enable the button, which is why the confirm click
    // checks the trimmed text again.
    return (mTitleEdit.length() != 0 && (mIsSelectAllMode || (mMembers != null && mMembers.size() != 0)));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onResume() {
    super.onResume();
    //隐藏软键盘
    InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Runs on every resume, including the return from the member and category screens.
    mInputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
  }

  @Override
  public void onDestroy() {
    // Cancels every request made under this fragment's TAG, so no callback arrives after destroy.
    // A publish in flight while the screen is paused still ends, closes the wait dialog and shows
    // its result.
    mRequestHelper.cancelRequest();
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    if (v == mTitleLeftBtn) {
      // Goes back to the first page of the host pager, keeping this page's fields as they are.
      if (getActivity() != null) {
        ((SuperCreateMobileTaskPager) getActivity()).switchToFragment(0);
      }
    } else if (v == mTitleRightBtn) {
      // Reached only in resend mode, where this button is made visible. Confirming closes the
      // keyboard and finishes the whole activity without publishing.
      MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
          getActivity());
      builder.setTitle(ralrano.core.R.string.dialog_general_title2);
      builder.setMessage(ralrano.core.R.string.push_giveup_tip);
      builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
          new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
              //隐藏软键盘
              InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
              getActivity().finish();
              getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
          });
      builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
      builder.create().show();
    } else if (v == mSendToBtn) {
      //添加接收者 跳转
      boolean isStudent = false;
      if (getActivity() != null) {
        isStudent = ((SuperCreateMobileTaskPager) getActivity())
            .isStudentEnd();
      }
      // Select-all is passed on only when there is no filter; a filtered selection is passed as
      // the member list alone.
      Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
      intent.putExtra("is_student", isStudent);
      //如无检索条件，返回全选
      if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)){
        intent.putExtra("is_select_all_mode", true);
      } else {
        intent.putExtra("is_select_all_mode", false);
      }
      // The raw cast works because mMembers is always the ArrayList created at declaration.
      intent.putParcelableArrayListExtra("selected_members", (ArrayList) mMembers);
      // Started on the activity, so the result with request code 1 reaches the activity's
      // onActivityResult, not this fragment.
      getActivity().startActivityForResult(intent, 1);
      getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
    } else if (v == mTypeBtn) {
      //添加分类 跳转
      Intent intent = new Intent(getActivity(), SuperCreateAddTypePager.class);
      // Lets the category screen highlight the current choice; with none chosen, no id is sent.
      if (mTypeJsonObj != null) {
        intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
      }
      getActivity().startActivityForResult(intent, 2);
      getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
    } else if (v == mDeadlineBtn) {
      //显示日期 日历 选择器
      new ShowDatePickerDialogThread().execute();
    } else if (v == mConfirmPushBtn) {
      //解析内容，发送服务器
      if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
        // A title of only spaces passes the enable check, so it is rejected here with a toast
        // instead of being published.
        GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.mobiletask) + getString(ralrano.core.R.string.super_title_empty));
      } else {
        // Building the parameters shows the wait dialog first; the dialog stays up until
        // publishMobileTask's listeners dismiss it.
        new BuildMobileTaskParamsTask().execute();
      }
    }
  }

  /**
   * 传递/接口
   * 返回选中的接收人（员）
   * @param isAllSelect
   * @param allCount
   * @param filterParams
   * @param members
   */

  //选中的接收人
  public void setSendToMembers(boolean isAllSelect, int allCount, String filterParams, List<SuperMemberEntity> members) {
    // Replaces the whole previous selection; null or empty members leave the list empty.
    mIsSelectAllMode = isAllSelect;
    mSelectAllFilterParams = filterParams;
    mMembers.clear();
    if (members != null && members.size() > 0){
      mMembers.addAll(members);
    }

    //选中接收人员个数
    if (!mIsSelectAllMode || !GeneralTools.isEmpty(mSelectAllFilterParams)) {
      // Only member types 0 (user) and 1 (group) are counted; other types are ignored in the
      // label.
      int userCount = 0;
      int groupCount = 0;
      for (SuperMemberEntity member : mMembers) {
        if (member.getMemberType() == 0) {
          userCount++;
        }
        if (member.getMemberType() == 1) {
          groupCount++;
        }
      }
      
      // In filtered select-all mode the user count is the caller's allCount rather than the list
      // size. For example, allCount 120 with 2 groups shows "120" plus the member text, then ","
      // and "2" plus the group text.
      if (mIsSelectAllMode && !GeneralTools.isEmpty(mSelectAllFilterParams)) {
        userCount = allCount;
      }
      
      // Chooses the label by which counts are non-zero; with neither, it falls back to the send-to
      // hint text.
      if (userCount != 0 && groupCount != 0) {
        mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member) + "," + groupCount
            + getString(ralrano.core.R.string.super_course_one_group);
      } else if (userCount != 0) {
        mDefaultMemberTxt = userCount
            + getString(ralrano.core.R.string.super_course_one_member);
      } else if (groupCount != 0) {
        mDefaultMemberTxt = groupCount
            + getString(ralrano.core.R.string.super_course_one_group);
      } else {
        mDefaultMemberTxt = getString(ralrano.core.R.string.survey_sendto_hint);
      }
      mSendToText.setTextColor(Color.parseColor("#313131"));
      mSendToText.setText(mDefaultMemberTxt);
    } else {
      // Unfiltered select-all shows the all-members text and needs no counting.
      mSendToText.setTextColor(Color.parseColor("#313131"));
      mSendToText.setText(ralrano.core.R.string.super_all_members);
    }
    mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
  }

  /**
   * 传递/接口
   * 返回选中的分类
   * @param jsonObj
   */

  //选中的类型
  public void setTypeValue(JSONObject jsonObj) {
    // A null argument keeps the earlier choice, and the label is then refreshed from it.
    if (jsonObj != null) {
      mTypeJsonObj = jsonObj;
    }
    if (mTypeJsonObj != null) {
      mTypeText.setText(mTypeJsonObj.optString("name"));
    }
    mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
  }

  //解析内容
  class BuildMobileTaskParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>> {
    /**
     * Shows the wait dialog, which stays up through the background step and the network call.
     */
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      mWaitDialog.show();
    }

    @Override
    protected Map<String, Object> doInBackground(Void... params) {
      // The map has the keys name, expired_time, the optional category, the recipients and a
      // nested content object. Any exception leaves the map with only the keys put before it, and
      // that map is still returned and published.
      Map<String, Object> paramsMap = new HashMap<String, Object>();
      try {
        JSONObject params1;
        paramsMap.put("name", mTitleEdit.getText().toString().trim());
        // Extends the chosen day to its last second, e.g. "2030-01-31" becomes "2030-01-31
        // 23:59:59" in this format.
        paramsMap.put("expired_time", mDeadlineText.getText().toString().trim() + " 23:59:59");
        if (mTypeJsonObj != null) {
          paramsMap.put("category", mTypeJsonObj.optInt("id"));
        }
        //1网页接口接收人的名字筛选（条件传递），2选择列表传递
        if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
          // Send-to-all replaces every other recipient key, so no user_search, groups or users are
          // sent.
          paramsMap.put("send_to_all", true);
        } else {
          // user_search is always present outside send-to-all, as an empty object when there is no
          // filter, or parsed from the filter string.
          if (GeneralTools.isEmpty(mSelectAllFilterParams)) {
            paramsMap.put("user_search", new JSONObject());
          } else {
            paramsMap.put("user_search", new JSONObject(mSelectAllFilterParams));
          }
          if (mMembers != null && mMembers.size() > 0){
            JSONArray groupArray = new JSONArray();
            JSONArray userArray = new JSONArray();
            // Groups contribute the "id" of their stored JSON and users contribute its "user"
            // field. An empty array is left out of the map.
            for (SuperMemberEntity member : mMembers) {
              if (member.getMemberType() == 1) {
                groupArray.put(new JSONObject(member.getMemberJson()).optInt("id"));
              }
            }
            for (SuperMemberEntity member : mMembers) {
              if (member.getMemberType() == 0) {
                userArray.put(new JSONObject(member.getMemberJson()).optInt("user"));
              }
            }
            if (groupArray.length() > 0) {
              paramsMap.put("groups", groupArray);
            }
            if (userArray.length() > 0) {
              paramsMap.put("users", userArray);
            }
          }
        }

        params1 = new JSONObject();
        params1.put("type", "mobiletask");
        // A resend reuses the description, resource URL and cover from the arguments, even when
        // they are null.
        if (mIsReSend) {
          params1.put("description", mContentString);
          params1.put("res_url", mRes_url);
          params1.put("big_cover", mCoverUrlString);
        } else {
          // Each value stays null when the fragment is detached, and null values are simply left
          // out of the content.
          String content = null;
          String attachmentUrl = null;
          ThumbnailTools.ThumbnailType attachmentType = null;
          if (getActivity() != null) {
            content = ((SuperCreateMobileTaskPager) getActivity()).getContent();
            attachmentUrl = ((SuperCreateMobileTaskPager) getActivity()).getAttachmentUrl();
            attachmentType = ((SuperCreateMobileTaskPager) getActivity()).getAttachmentType();
          }
          
          if (content != null) {
            params1.put("description", content);
          }

          if (attachmentUrl != null) {
            params1.put("res_url", attachmentUrl);
          }

          if (attachmentUrl != null && attachmentType != null) {
            // An image attachment serves as its own cover. Other types get a fixed query string
            // appended to the attachment URL to form the cover address, and that string is sent as
            // is.
            if (attachmentType == ThumbnailTools.ThumbnailType.Image) {
              params1.put("big_cover", attachmentUrl);
            } else {
              params1.put("big_cover", attachmentUrl + "?vframe/jpg/offset/1/w/120/h/80");
            }
          }
        }
        // The request body is this map as JSON, with "content" nested as an object.
        paramsMap.put("content", params1);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return paramsMap;
    }

    @Override
    protected void onPostExecute(Map<String, Object> params) {
      super.onPostExecute(params);
      Log.v("tbp", "params:" + new JSONObject(params));
      // Runs on the main thread, where the request is queued.
      publishMobileTask(params);
    }
  }

  /*操作通知 发送服务器*/
  private void publishMobileTask(final Map<String, Object> params) {
    // The wait dialog is dismissed first in both listeners. A null response only dismisses it,
    // code 0 counts as success, and any other code offers a retry.
    Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        mWaitDialog.dismiss();
        Log.v("tbp", "sb res:" + response);

        if (response != null) {
          if (response.optInt("code") == 0) {
            showDialogWhenPublishSuccessed();
          } else {
            showDialogWhenPublishFailed(params);
          }
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        mWaitDialog.dismiss();
        
        // A 401 or 403 shows the expired-token alert, and a 400 shows a one-button failure with no
        // retry. Every other error, including one without a network response such as a timeout,
        // offers a retry.
        if (error != null && error.networkResponse != null) {
          int statusCode = error.networkResponse.statusCode;
          if (statusCode == 401 || statusCode == 403) {
            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
            return;
          } else if (error.networkResponse.statusCode == 400) {
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(getString(ralrano.core.R.string.super_create_failed));
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
            builder.create().show();
            return;
          }
        }
        
        showDialogWhenPublishFailed(params);
      }
    };

    String host = AppConfig.getHostV3();
    String requestURL = host + "notification/task/quick-publish/";
    // Posts to the v3 host with the longer timeout, so large task content gets more time to
    // upload.
    mRequestHelper.getJSONObject4PostWithJsonParam(requestURL,
        params, AppConfig.LARGE_HTTP_TIMEOUT, true, successListener, errorListener);
  }

  /**
   * Only shows a message; the retry itself happens in its positive button.
   */
  private void showDialogWhenPublishFailed(final Map<String, Object> params) {
    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
    builder.setTitle(ralrano.core.R.string.dialog_general_title);
    builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
    builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again,
        new MPSAlertInterface.PositiveClickListener() {
          @Override
          public void onPositiveClick(Dialog dialog) {
            dialog.dismiss();
            // Reposts the same map that was built earlier, so title or recipient edits made after
            // the failure are not sent. The wait dialog is not shown again for the retry, though
            // the listeners still dismiss it.
            publishMobileTask(params);
          }
        });
    builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
    builder.create().show();
  }

  /**
   * The dialog has a single button, so the screen only closes when the user confirms.
   */
  private void showDialogWhenPublishSuccessed() {
    MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
    builder.setTitle(ralrano.core.R.string.dialog_general_title);
    builder.setMessage(ralrano.core.R.string.plantask_publish_success);
    builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
      @Override
      public void onPositiveClick(Dialog dlg) {
        dlg.dismiss();
        //发布完成后 刷新通知列表
        OnTaskRefreshListener listener = (OnTaskRefreshListener) MPSSuperHistoryFragment.listeners.getListener();
        if (listener != null) {
          listener.onTaskRefresh();
        }

        // Returns RESULT_OK to whichever screen started this activity before closing it.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
      }
    });
    builder.create().show();
  }

  /*** ----------------- 显示日历对话框的AsyncTask ----------------**/
  class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {
    /**
     * Builds the calendar on the main thread, so by the time doInBackground runs the view already
     * exists.
     */
    @Override
    protected void onPreExecute() {
      mWaitDialog.show();
      // Selectable dates run from today to one year ahead, and today is preselected, not the
      // deadline currently shown.
      Calendar nextYear = Calendar.getInstance();
      nextYear.add(Calendar.YEAR, 1);
      mDatePickView = (CalendarPickerView) getActivity().getLayoutInflater().inflate(R.layout.calendar_picker_dialog, null, false);
      mDatePickView.init(new Date(), nextYear.getTime()).withSelectedDate(new Date());
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // The result is always true once init has returned in onPreExecute.
      return (mDatePickView != null) ? true : false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
        builder.setCustomView(mDatePickView);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish,
            new MPSAlertInterface.PositiveClickListener() {
              @Override
              public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                //日期选择器
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // Uses the same pattern as the default deadline, so the build task can append the
                // time of day in the same way.
                String date = sdf.format(mDatePickView.getSelectedDate().getTime());
                mDeadlineText.setText(date);
                // Refreshes the publish button after the dialog is dismissed, although the rule
                // does not depend on the deadline.
                mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
              }
            });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        mDatePickDialog = builder.create();
        mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialogInterface) {
            // Adjusts the calendar's dimensions once the dialog is on screen.
            mDatePickView.fixDialogDimens();
          }
        });
        mDatePickDialog.show();
        int calendarHeight = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
        // The height is applied after show(), capped at the calendar_max_height dimension.
        mDatePickDialog.setCustomViewHeight(calendarHeight);
      }
      // Closes the wait dialog whether or not the date dialog was built.
      mWaitDialog.dismiss();
    }
  }
}
