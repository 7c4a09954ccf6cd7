/*
 * Holds the title, the recipient selection and the deadline, and posts them together with the
 * host's content to the quick-publish endpoint. The title is capped at 32 weighted units. The push
 * button is enabled only with a non-empty title and either select-all mode or at least one member;
 * showLeftCount re-evaluates this after every title edit and every member result. The member
 * picker is started on the host, which hands its result back through setSendToMembers. The host
 * must be both a SuperCreateBasePager and a SendContentProvider, since onClick and buildParams
 * cast it to each.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of creating a course or a notice: title, recipients and deadline, then the task is
 * published with the content its host made in the first step. Argument "is_resend": the host has no
 * first step, so the back button becomes a close button.
 */
public class SuperCreateSendFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SuperCreateSendFragment.class.getSimpleName();
    /** Request code of the member picker, started on the host. */
    public static final int REQUEST_MEMBERS = 7;
    /**
     * The limit is in weighted units, so it allows 32 non-ASCII characters or 64 ASCII characters.
     */
    private static final int MAX_TITLE_COUNT = 32;

    /** Implemented by the host: the task content made in the first step. */
    public interface SendContentProvider {
        /**
         * Called only when publishing. A JSONException thrown here stops the publish and shows a
         * failure toast.
         */
        JSONObject getSendContent() throws JSONException;
    }

    private TextView mTitleLeftBtn, mTitleRightBtn, mTitleCountTip, mSendToText, mDeadlineText;
    private EditText mTitleEdit;
    private Button mPushBtn;
    private MPSWaitDialog mWaitDialog;
    private VolleyRequestHelper mRequestHelper;
    /**
     * The current recipients. They are replaced as a whole on each picker result and copied into
     * the picker intent so it opens with them selected.
     */
    private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
    /**
     * Select-all with no filter is sent as send_to_all. With a filter, the filter is sent as
     * user_search instead.
     */
    private boolean mIsSelectAllMode;
    /**
     * JSON text of the picker's filter, which buildParams parses into user_search.
     */
    private String mSelectAllFilter;
    /**
     * The same pattern formats the deadline for display and parses it back in showDatePicker, so
     * the two must stay in step.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_super_create_mobiletask_frg2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, false, null);
        mTitleLeftBtn = (TextView) v.findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) v.findViewById(R.id.titlebar_right_btn);
        mTitleCountTip = (TextView) v.findViewById(R.id.create_title_tip);
        mTitleEdit = (EditText) v.findViewById(R.id.create_title_edit);
        mSendToText = (TextView) v.findViewById(R.id.create_sendto);
        mDeadlineText = (TextView) v.findViewById(R.id.create_deadline);
        mPushBtn = (Button) v.findViewById(R.id.create_push_btn);
        // Courses and notices have no category.
        v.findViewById(R.id.create_type_btn).setVisibility(View.GONE);
        // On a resend only the right button, which asks to give up, stays visible in the title
        // bar.
        if (getArguments() != null && getArguments().getBoolean("is_resend", false)) {
            mTitleLeftBtn.setVisibility(View.INVISIBLE);
            mTitleRightBtn.setVisibility(View.VISIBLE);
        }
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        v.findViewById(R.id.create_sendto_btn).setOnClickListener(this);
        v.findViewById(R.id.create_deadline_btn).setOnClickListener(this);
        mPushBtn.setOnClickListener(this);
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cuts from the end until the weighted length fits (ASCII counts half).
                while (weightedLength(s) > MAX_TITLE_COUNT) {
                    // Because the length is floored, 65 ASCII characters (32.5 units) still fit,
                    // while a 66th (33 units) is removed.
                    s.delete(s.length() - 1, s.length());
                }
                showLeftCount();
            }
        });
        // Sets the count and the button state before the first edit.
        showLeftCount();
        // The default deadline is seven days from today.
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DAY_OF_MONTH, 7);
        mDeadlineText.setText(mDateFormat.format(week.getTime()));
    }

    /**
     * Characters with codes 1 to 126 count half; code 0, code 127 and everything else count one.
     * The total is floored, so "abé" gives 0.5 + 0.5 + 1 = 2.
     */
    private static long weightedLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = c.charAt(i);
            len += (tmp > 0 && tmp < 127) ? 0.5 : 1;
        }
        return (long) Math.floor(len);
    }

    private void showLeftCount() {
        // Shows the units still free; a title of 10 ASCII characters uses 5 units, so 27 is shown.
        mTitleCountTip.setText(String.valueOf(MAX_TITLE_COUNT - weightedLength(mTitleEdit.getText())));
        // The raw length is used here, so a whitespace-only title enables the button, and onClick
        // then rejects it.
        mPushBtn.setEnabled(mTitleEdit.length() != 0 && (mIsSelectAllMode || mMembers.size() != 0));
    }

    @Override
    public void onClick(View v) {
        // The left button returns to the first step, and the right one asks whether to give up.
        if (v == mTitleLeftBtn) {
            ((SuperCreateBasePager) getActivity()).switchToFragment(0);
        } else if (v == mTitleRightBtn) {
            ((SuperCreateBasePager) getActivity()).showGiveupCreateDialog();
        } else if (v.getId() == R.id.create_sendto_btn) {
            Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
            intent.putExtra("is_student", false);
            // Select-all is handed back to the picker only when it has no filter, so a filtered
            // selection reopens as a plain member list.
            intent.putExtra("is_select_all_mode", mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilter));
            intent.putParcelableArrayListExtra("selected_members", new ArrayList<SuperMemberEntity>(mMembers));
            // Started on the host so the result reaches its onActivityResult under
            // REQUEST_MEMBERS.
            getActivity().startActivityForResult(intent, REQUEST_MEMBERS);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (v.getId() == R.id.create_deadline_btn) {
            showDatePicker();
        } else if (v == mPushBtn) {
            // The trimmed check catches a whitespace-only title that the enabled button lets
            // through.
            if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
                GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_title_empty));
            } else {
                try {
                    publish(buildParams());
                } catch (JSONException e) {
                    GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_create_failed));
                }
            }
        }
    }

    /** The member picker's result, forwarded by the host. */
    public void setSendToMembers(Intent data) {
        mIsSelectAllMode = data.getBooleanExtra("is_select_all_mode", false);
        mSelectAllFilter = data.getStringExtra("select_all_mode_filter");
        List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
        // A missing member list in the result is treated as empty.
        mMembers.clear();
        if (members != null) {
            mMembers.addAll(members);
        }
        int users = 0;
        int groups = 0;
        // Type 0 counts as a user and type 1 as a group; any other type is counted in neither.
        for (SuperMemberEntity member : mMembers) {
            if (member.getMemberType() == 0) {
                users++;
            } else if (member.getMemberType() == 1) {
                groups++;
            }
        }
        if (mIsSelectAllMode) {
            // In select-all mode, the user count comes from the picker's total, falling back to
            // the counted users.
            users = data.getIntExtra("select_all_mode_count", users);
        }
        if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilter)) {
            mSendToText.setText(ralrano.core.R.string.super_all_members);
        } else if (users + groups == 0) {
            mSendToText.setText(ralrano.core.R.string.survey_sendto_hint);
        } else {
            // For example, 3 users and 2 groups show "3", the member word, ",", "2" and the group
            // word.
            mSendToText.setText(users + getString(ralrano.core.R.string.super_course_one_member) + ","
                    + groups + getString(ralrano.core.R.string.super_course_one_group));
        }
        showLeftCount();
    }

    private void showDatePicker() {
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        final CalendarPickerView picker = (CalendarPickerView) getActivity().getLayoutInflater()
                .inflate(R.layout.calendar_picker_dialog, null, false);
        Date shown;
        try {
            // Text that does not parse falls back to today.
            shown = mDateFormat.parse(mDeadlineText.getText().toString());
        } catch (Exception e) {
            shown = new Date();
        }
        // The selectable range runs from today to one year ahead.
        picker.init(new Date(), nextYear.getTime()).withSelectedDate(shown);
        MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
        builder.setCustomView(picker);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        // Writes the date back in the same pattern, which buildParams reads.
                        mDeadlineText.setText(mDateFormat.format(picker.getSelectedDate()));
                    }
                });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    private Map<String, Object> buildParams() throws JSONException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", mTitleEdit.getText().toString().trim());
        // The deadline is the end of the chosen day: the shown date followed by 23:59:59.
        params.put("expired_time", mDeadlineText.getText().toString() + " 23:59:59");
        // Casts the host to SendContentProvider; a host that does not implement it fails with a
        // ClassCastException.
        params.put("content", ((SendContentProvider) getActivity()).getSendContent());
        if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilter)) {
            params.put("send_to_all", true);
        } else {
            // An empty object is sent when there is no filter.
            params.put("user_search", GeneralTools.isEmpty(mSelectAllFilter) ? new JSONObject()
                    : new JSONObject(mSelectAllFilter));
            JSONArray groups = new JSONArray();
            JSONArray users = new JSONArray();
            for (SuperMemberEntity member : mMembers) {
                // Each member's stored JSON is parsed. Groups contribute "id", users contribute
                // "user", and optInt gives 0 when the key is missing.
                JSONObject json = new JSONObject(member.getMemberJson());
                if (member.getMemberType() == 1) {
                    groups.put(json.optInt("id"));
                } else if (member.getMemberType() == 0) {
                    users.put(json.optInt("user"));
                }
            }
            // Empty arrays are left out, so a filtered select-all with no members sends only
            // user_search.
            if (groups.length() > 0) {
                params.put("groups", groups);
            }
            if (users.length() > 0) {
                params.put("users", users);
            }
        }
        return params;
    }

    private void publish(Map<String, Object> params) {
        mWaitDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mWaitDialog.dismiss();
                // Only a code of 0 counts as success. Because optInt defaults to 0, a response
                // without "code" counts as success too.
                if (response != null && response.optInt("code") == 0) {
                    showPublished();
                } else {
                    showFailed();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mWaitDialog.dismiss();
                // Status 401 or 403 shows the token-expired alert instead of the failure dialog.
                if (error != null && error.networkResponse != null
                        && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                } else {
                    showFailed();
                }
            }
        };
        // POSTs the parameters as JSON to the v3 host, using the longer timeout.
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "notification/task/quick-publish/",
                params, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }

    private void showFailed() {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(getString(ralrano.core.R.string.super_create_failed));
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
        builder.create().show();
    }

    /** After a publish the records list reloads and the host closes with RESULT_OK. */
    private void showPublished() {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.plantask_publish_success);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        // The listener may be null when no history list is registered, and then
                        // only the host is closed.
                        OnTaskRefreshListener listener = (OnTaskRefreshListener) MPSSuperHistoryFragment.listeners.getListener();
                        if (listener != null) {
                            listener.onTaskRefresh();
                        }
                        // Reports success to whichever activity started the host.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                    }
                });
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        // The helper is null when the view was never created. Otherwise, requests still pending
        // through it are cancelled.
        if (mRequestHelper != null) {
            mRequestHelper.cancelRequest();
        }
        super.onDestroy();
    }
}
