/*
 * Runs a two-step password reset screen. It reads the delivery method, address, account and domain
 * from the launching intent and shows where the code will be sent. The get-code button posts
 * account and domain to user/resetpasswd/, and the confirm button posts only the typed code to the
 * same path. Both requests share one wait dialog and one request helper, and cancelling the dialog
 * cancels the pending request. The get-code button's text and colours follow update() callbacks
 * from the countdown service, which this screen subscribes to in onResume and after a successful
 * step one, and leaves in onDestroy.
 */
package com.ralrano.model.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.QuickExperienceCountDownService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Screen for the two-step password reset: step one asks the server to send a code for account and
 * domain, step two posts the typed code. It observes QuickExperienceCountDownService so the get-code
 * button follows the countdown kept by that service.
 */
public class FindPasswordPager extends BaseActivity implements View.OnClickListener, Observer {
    /**
     * Used as the key for AppConfig.getRequestHelper, so every request from this screen goes
     * through the helper obtained with this name.
     */
    public static final String TAG = FindPasswordPager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView backImv;
    private EditText maskEdt;
    private TextView confirmBtnTv;
    private Button getMaskBtn;
    private CountDownTimer mCountDownTimer;
    /**
     * Selects the label text: 1 and 2 each have their own label. It defaults to 1 from the intent,
     * and a successful step-one response that carries detail overwrites it. In step two, 1 picks
     * the phone message and any other value picks the mail message.
     */
    private int method;
    /**
     * The address comes first from the intent and is replaced by the detail returned from step
     * one. Account and domain are sent only in step one.
     */
    private String address, domain, account;
    private TextView receivedTitle;
    private TextView receivedLable;
    private LinearLayout titleLay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so that the layout is inflated with the
        // login theme.
        setTheme(AppConfig.getConfig().getLoginThemeResId());
        setContentView(R.layout.v4_activity_get_passwd);
        // The order matters: bindView reads the views found here and the method and address loaded
        // by init(), so it must run last.
        initViews();
        init();
        bindView();
    }

    private void initViews() {
        backImv = (ImageView) findViewById(R.id.title_back);
        maskEdt = (EditText) findViewById(R.id.passwd_mask_code_edt);
        confirmBtnTv = (TextView) findViewById(R.id.passwd_confirm_btn);
        getMaskBtn = (Button) findViewById(R.id.get_mask_btn);
        receivedTitle = (TextView) findViewById(R.id.receive_tv);
        receivedLable = (TextView) findViewById(R.id.receive_lable); // received
                                                                     // text desc
        titleLay = (LinearLayout) findViewById(R.id.passwd_title_lay);
    }

    private void init() {
        // Falls back to method 1 when the launching intent has no "method" extra.
        method = getIntent().getIntExtra("method", 1);
        address = getIntent().getStringExtra("address");
        account = getIntent().getStringExtra("account");
        domain = getIntent().getStringExtra("domain");

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Shared by both steps. Cancelling the wait dialog cancels whatever request the helper has
        // in flight.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
    }

    private void bindView() {
        // Any method value other than 1 or 2 leaves the label with its layout default.
        if (method == 1) {
            receivedLable.setText(ralrano.core.R.string.passwd_input_mask_title1);
        } else {
            if (method == 2) {
                receivedLable.setText(ralrano.core.R.string.passwd_input_mask_title);
            }
        }
        receivedTitle.setText(address);
        getMaskBtn.setOnClickListener(this);
        confirmBtnTv.setOnClickListener(this);
        backImv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Leaves the screen with the same exit animation used by onBackPressed and by the success
        // dialog in step two.
        if (v == backImv) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == confirmBtnTv) {
            // Step two is posted only when the trimmed code field is non-empty.
            if (checkInput()) {
                postGetPasswdStep2(FindPasswordPager.this);
            }
        } else if (v == getMaskBtn) {
            // Taps are ignored while the service reports a countdown in progress, so no second
            // code request can be sent during it.
            if (!QuickExperienceCountDownService.isCountDowning) {
                // The countdown service starts only when online. postGetPasswdStep1 checks the
                // network again and shows an offline alert, so an offline tap produces the message
                // without starting a countdown.
                if (GeneralTools.isNetworkConnected()) {
                    Intent intent = new Intent(this, QuickExperienceCountDownService.class);
                    intent.setFlags(5);
                    startService(intent);
                }
                // Send to Server to get code.
                postGetPasswdStep1(this);
            }
        }
    }

    /**
     * post to get passwd with the first step
     * 
     */
    private void postGetPasswdStep1(final Context context) {
        // The cast requires the caller to pass an Activity; both call sites pass this screen.
        if (!GeneralTools.isNetworkConnected()) {
            MsgHelper.createSimpleMsg((Activity) context, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
            return;
        }
        // Dismissing before showing keeps a single wait dialog on screen if a previous request
        // left it open.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
        Response.Listener<JSONObject> onResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("qtl", "get_passwd_setinfo:" + response);
                // A null response only dismisses the dialog. Any non-null response reveals the
                // title area and restarts the countdown, whatever its code is.
                if (response != null) {
                    // visibility other view
                    titleLay.setVisibility(View.VISIBLE);

                    Intent intent = new Intent(context, QuickExperienceCountDownService.class);
                    intent.setFlags(5);
                    startService(intent);
                    // Subscribes here as well as in onResume, so the button starts following the
                    // countdown right after the first successful reply.
                    QuickExperienceCountDownService.addObserver(FindPasswordPager.this);
                    dealNetDataStep1(response);
                }
                // The dialog is dismissed after every non-null or null response, including the
                // 40203 and 40307 cases.
                mDialog.dismiss();
            }
        };
        Response.ErrorListener onErrorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 or 403 status shows the token-expired alert and returns without a toast. A
                // 400 shows the unset-info toast. Anything else, including errors with no network
                // response such as timeouts, shows the generic failure toast.
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                        return;
                    }
                }
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    Toast.makeText(context, getString(ralrano.core.R.string.passwd_unset_info), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The step-one body carries only account and domain, taken from the intent.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("account", account);
        params.put("domain", domain);
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/resetpasswd/", params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, onResponse, onErrorResponse);
    }

    protected void dealNetDataStep1(JSONObject response) {
        // optInt returns 0 when "code" is missing, so a reply without a code takes the success
        // branch below.
        int respCode = response.optInt("code");
        if (respCode == 40203) {
            // the account is invalid.
            Toast.makeText(this, ralrano.core.R.string.account_error, Toast.LENGTH_SHORT).show();
            return;
        } else if (respCode == 40307) {
            // ask the user to contact the admin
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.passwd_call_admin);
            // The positive button only closes the dialog; no further request is made from it.
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_no, null);
            builder.create().show();
        } else if (respCode == 0) {
            // If detail is absent, the intent's method and address stay in place. If detail is
            // present but lacks a field, optInt gives 0 and optString gives an empty string, and
            // these overwrite the current values.
            JSONObject json = response.optJSONObject("detail");
            if (json != null) {
                method = json.optInt("method");
                address = json.optString("address");
            }

            // bind the received address and title method
            receivedTitle.setText(address);
            if (method == 1) {
                receivedLable.setText(ralrano.core.R.string.passwd_input_mask_title1);
            } else {
                if (method == 2) {
                    receivedLable.setText(ralrano.core.R.string.passwd_input_mask_title);
                }
            }
        }
    }

    private boolean checkInput() {
        boolean checkOK = false;
        // The trimmed text is what step two sends, so a field holding only spaces is checked and
        // sent as an empty code.
        String mask = maskEdt.getText().toString().trim();
        if (!GeneralTools.isEmpty(mask)) {
            checkOK = true;
        } else {
            Toast.makeText(this, ralrano.core.R.string.quick_ex_input_mask, Toast.LENGTH_SHORT).show();
        }
        return checkOK;
    }

    private void postGetPasswdStep2(final Context context) {
        if (!GeneralTools.isNetworkConnected()) {
            MsgHelper.createSimpleMsg((Activity) context, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
            return;
        }
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();

        // Follows the same network check and dialog handling as step one; only the body and the
        // reply handling differ.
        Response.Listener<JSONObject> onResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("qtl", "set_passwd_step2:" + response);
                if (response != null) {
                    // Codes other than 0 and 40308 show nothing and only dismiss the wait dialog.
                    int respCode = response.optInt("code");
                    if (respCode == 0) {
                        // show confirm dialog
                        MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(context);
                        View view = LayoutInflater.from(context).inflate(R.layout.v4_dialog_passwd_setok, null);
                        TextView lable2 = (TextView) view.findViewById(R.id.passwd_lable2);
                        // The success text names the destination: method 1 uses the phone wording
                        // and any other value uses the mail wording, each followed by the current
                        // address.
                        if (method == 1) {
                            lable2.setText(getString(ralrano.core.R.string.passwd_to_phone) + address);
                        } else {
                            lable2.setText(getString(ralrano.core.R.string.passwd_to_mail) + address);
                        }
                        builder.setCustomView(view);
                        String positiveStr = getString(ralrano.core.R.string.passwd_back);
                        SpannableStringBuilder span = new SpannableStringBuilder();
                        span.append(positiveStr);
                        // Span to set text color to some RGB value
                        ForegroundColorSpan colorRed = new ForegroundColorSpan(Color.parseColor("#e70834"));
                        span.setSpan(colorRed, 0, positiveStr.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setOnPositiveClickListener(span.toString(), new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dialog) {
                                // Confirming the success dialog closes the screen with the
                                // standard exit animation.
                                FindPasswordPager.this.finish();
                                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                            }
                        });
                        builder.create().show();
                    } else if (respCode == 40308) {
                        Toast.makeText(context, ralrano.core.R.string.passwd_mask_cod_invalid, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                }
                mDialog.dismiss();
            }
        };
        Response.ErrorListener onErrorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Unlike step one, a 400 is not treated specially here. Every status except 401
                // and 403 ends with the generic failure toast.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                        return;
                    }
                }
                Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
            }
        };

        Map<String, Object> params = new HashMap<String, Object>();
        // Only the trimmed code is posted; account and domain are not sent again in this step.
        params.put("code", maskEdt.getText().toString().trim());
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/resetpasswd/", params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, onResponse, onErrorResponse);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Applies the same exit animation as the back icon.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    // Extend CountDownTimer for activity
    class ObtainVerifyCodeTimer extends CountDownTimer {
        private long hours;
        private long minutes;
        private long seconds;

        public ObtainVerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            hours = (millisUntilFinished / (1000 * 60 * 60));
            minutes = ((millisUntilFinished - hours * (1000 * 60 * 60)) / (1000 * 60));
            seconds = (millisUntilFinished - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / 1000;
            // setText
            getMaskBtn.setText(seconds + "S");
            getMaskBtn.setBackgroundColor(Color.parseColor("#9AB0BE"));
            getMaskBtn.setTextColor(Color.parseColor("#E8E6E7"));
        }

        @Override
        public void onFinish() {
            getMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
            getMaskBtn.setBackgroundColor(Color.WHITE);
            getMaskBtn.setTextColor(Color.parseColor("#F42A43"));
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Reacts only to non-null data from the service's CountDownObservable. An Integer is a
        // status code and a String is the remaining milliseconds written as decimal text.
        if (data != null && observable instanceof QuickExperienceCountDownService.CountDownObservable) {
            if (data instanceof Integer) {
                int code = (Integer) data;
                switch (code) {
                // Code 4 puts the button back into its initial get-code look; every other code is
                // ignored.
                case 4:
                    getMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
                    getMaskBtn.setBackgroundColor(Color.WHITE);
                    getMaskBtn.setTextColor(Color.parseColor("#F42A43"));
                    break;
                default:
                    break;
                }
            } else if (data instanceof String) {
                // For example, "59000" shows "59S". Text that is not a number makes Long.parseLong
                // throw NumberFormatException.
                long millisUntilFinished = Long.parseLong((String) data);
                getMaskBtn.setText(millisUntilFinished / 1000 + "S");
                getMaskBtn.setBackgroundColor(Color.parseColor("#9AB0BE"));
                getMaskBtn.setTextColor(Color.parseColor("#E8E6E7"));
            }
        }
    }

    @Override
    protected void onResume() {
        // Subscribing on resume lets the button pick up a countdown that kept running while the
        // screen was away. There is no unsubscribe on pause; that happens only in onDestroy.
        QuickExperienceCountDownService.addObserver(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes through the service's static method so the service no longer calls back
        // into this screen once it is destroyed.
        QuickExperienceCountDownService.deleteObserver(this);
        super.onDestroy();
    }
}
