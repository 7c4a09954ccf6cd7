/*
 * Shows one answer to a question and lets the user like it. The reply arrives as a serialized
 * entity in the intent extra "data", and init copies its author name, avatar, time, like count and
 * like state into the header views. The reply body is rendered as inline HTML in a WebView.
 * Tapping the like area either shows a toast or sends a PUT request through addApprove. On
 * success, that request updates both the cached entity and the header, and marks the activity
 * result OK for the caller.
 */
package com.ralrano.model.zhiliao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MPSAnswerDetailPager extends BaseActivity implements View.OnClickListener {
    private WebView mWebview;
    /**
     * Holds the reply's HTML body built in init, not a web address; loadDataToWebView renders this
     * string directly as page content.
     */
    private String mUrl;

    private ImageView mBackImv;
    private TextView mAnswerName;
    private TextView mAnswerNum;
    private TextView mTime;
    private TextView mImg_zan;
    private RoundedImageView mHeadPhoto;
    private TextView mHeadDefault;
    private LinearLayout mAnswer_zan;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    /**
     * The reply being shown, read once in init. onClick checks its liked state and author, and the
     * like success handler changes its count and flag in place.
     */
    private ZhiliaoReplyEntity.ReplyResults replay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v4_activity_airplane_answer_detail);

        // Order matters: initViews finds the views that init fills, and init must set mUrl before
        // loadDataToWebView renders it.
        initViews();
        init();
        loadDataToWebView();





    }
    @SuppressLint("SetJavaScriptEnabled")
	private void initViews(){
        mBackImv = (ImageView) findViewById(R.id.titlebar_left_btn);
        mAnswerName = (TextView) findViewById(R.id.tv_answer_owner_name);
        mAnswerNum = (TextView) findViewById(R.id.tv_answer_owner_count);
        mHeadDefault = (TextView) findViewById(R.id.tv_answer_owner_img_default);
        mTime = (TextView) findViewById(R.id.tv_answer_owner_time);
        mImg_zan = (TextView) findViewById(R.id.img_answer_zan);
        mHeadPhoto = (RoundedImageView) findViewById(R.id.answer_owner_img);
        mAnswer_zan = (LinearLayout) findViewById(R.id.ll_answer_zan);

        mBackImv.setOnClickListener(this);
        mAnswer_zan.setOnClickListener(this);

        mWebview = (WebView) findViewById(ralrano.core.R.id.webview);
        mWebview.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebview.invalidate(); // 刷新
            }
        });
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAppCacheEnabled(false);
        mWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.setHorizontalScrollBarEnabled(false);


        // Each link the page tries to open is handed to another app through an ACTION_VIEW intent.
        // Returning true stops the WebView itself from navigating, and if no app can open the link
        // the tap simply does nothing.
        mWebview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app on the device can open this link
                }
                return true;
            }
        });
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        mWebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }
    private void loadDataToWebView() {
        // The body is loaded as markup with UTF-8 encoding and no base URL, rather than being
        // fetched from a server.
        mWebview.setVisibility(View.GONE);
        mWebview.loadDataWithBaseURL(null, mUrl, "text/html", "utf-8", null);
        mWebview.setVisibility(View.VISIBLE);
    }
    private void init() {
        // The extra must be present: getExtras() is used without a check, and the fields below
        // read replay directly.
        replay = (ZhiliaoReplyEntity.ReplyResults) getIntent().getExtras().getSerializable("data");
        if(replay != null && replay.getContent() != null){
            // Newlines in the reply text would collapse when rendered as HTML, so each one is
            // turned into a line-break tag first.
            mUrl = replay.getContent().replace("\n", "</br>");
        }
        mAnswerNum.setText(replay.getUp_number()+ "");
        String realName = replay.getUser_info().getReal_name() ;
        String accountName = replay.getUser_info().getAccount_name();
        String headUrl = replay.getUser_info().getIcon();
        String showName;
        // The literal text "null" counts as an empty real name. For example, real name "null" with
        // account name "user01" shows "user01".
        if(!GeneralTools.isEmpty(realName) && !"null".equals(realName))
            showName = realName;
        else
            showName = accountName;

        mAnswerName.setText(showName);

        // With no usable avatar URL, a generated text header built from the shown name replaces
        // the image view. Otherwise the image is loaded from the URL and the text header is
        // hidden.
        if(GeneralTools.isEmpty(headUrl) || "null".equals(headUrl)){
            mHeadPhoto.setVisibility(View.GONE);
            mHeadDefault.setVisibility(View.VISIBLE);
            GeneralTools.showDefaultHeader(mHeadDefault, showName, true);
        }else{
            mHeadPhoto.setVisibility(View.VISIBLE);
            mHeadDefault.setVisibility(View.GONE);

            MPSImageLoader.showHttpImageNotAnim(headUrl, mHeadPhoto);
        }
        mTime.setText(GKUtils.getFormatDate(this, replay.getCreate_time()));
        //判断是否点过赞
        if(replay.getHas_approved()){
            mImg_zan.setBackgroundResource(R.drawable.ic_v4_airplane_good_red);
        }else{
            mImg_zan.setBackgroundResource(R.drawable.ic_v4_airplane_good_grey);
        }
    }
    /**
     * Sends one like for the current reply and blocks the screen with a cancellable wait dialog
     * while it runs. The request helper is fetched under MPSZhiLiaoDetailPager.TAG, and cancelling
     * the dialog calls cancelRequest on that helper.
     */
    public void addApprove(){
        mRequestHelper = AppConfig.getRequestHelper(MPSZhiLiaoDetailPager.TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mDialog.show();

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("approve", true);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // A null body is treated as failure: only an error toast is shown, and the entity
                // and icon stay unchanged.
                if (response != null) {
                    // The count is bumped locally instead of being reloaded, so a reply with 7
                    // likes shows 8. RESULT_OK tells the caller that something changed.
                    MPSAnswerDetailPager.this.setResult(Activity.RESULT_OK);
                    replay.setHas_approved(true);
                    replay.setUp_number(replay.getUp_number() + 1);
                    mImg_zan.setBackgroundResource(R.drawable.ic_v4_airplane_good_red);
                    mAnswerNum.setText(replay.getUp_number() +"");
                } else {
                    Toast.makeText(MPSAnswerDetailPager.this, ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Only 401 and 403 responses lead to the expired-login alert. Any other error just
                // closes the dialog.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSAnswerDetailPager.this);
                    }
                }
            }
        };

        // The reply id goes into the path, and the body carries approve=true as a PUT.
        String url = AppConfig.getHostV2() + "social/plane/discuss/" + replay.getId() + "/";
        mRequestHelper.getJSONObject4Put(url, params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }
    @Override
    public void onClick(View v) {
        // The back button finishes with the same exit animation as the system back key in
        // onBackPressed.
        if(v == mBackImv){
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }else if(v == mAnswer_zan){
            // A like is sent only if the reply is not yet liked and was not written by the current
            // user.
            if(replay.getHas_approved()){
                Toast.makeText(this, ralrano.core.R.string.zhiliao_answer_zan, Toast.LENGTH_SHORT).show();
            }else{
                String account_id = Preferences.getString("ue_id", "");
                // The stored "ue_id" is compared as a string with the author's id. When nothing is
                // stored, the check is skipped and the like is allowed.
                if(!TextUtils.isEmpty(account_id) && account_id.equals(replay.getUser_info().getId() + "")){
                    Toast.makeText(this, ralrano.core.R.string.zhiliao_not_able, Toast.LENGTH_SHORT).show();
                }else{
                    addApprove();
                }
                }
        }
    }
    @Override
    public void onBackPressed() {
        // finish and overridePendingTransition after super keep the exit animation the same as the
        // title-bar back button.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
