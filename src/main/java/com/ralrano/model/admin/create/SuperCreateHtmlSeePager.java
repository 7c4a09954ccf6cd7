/*
 * Reads its extras, treating a missing bundle as empty, then sets the title, optionally shows a
 * share button, and loads the URL in a WebView with JavaScript enabled. Every finished page load
 * calls reportProgress, which submits progress at most once per screen because of the mReported
 * guard. The share button builds a ShareModel and ReportParams and opens a SharedDialog with them.
 */
package com.ralrano.model.admin.create;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.task.TaskProgress;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SharedDialog;

import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

/**
 * Shows an HTML page (a light app or an HTML material) with its title. Opened for a light-app
 * task (html_fromlightapp), the first page load completes the item (html_chapter_id) of the
 * group html_task_id. With html_shareable the title bar offers sharing.
 */
public class SuperCreateHtmlSeePager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SuperCreateHtmlSeePager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private String mTitle;
    private String mUrl;
    private String mShareReportId;
    private boolean mFromLightApp;
    private String mTaskId;
    private String mChapterId;
    private boolean mIsFireTask;
    /**
     * Set before the submit, so later page loads on this screen never submit again; reopening the
     * screen starts it afresh.
     */
    private boolean mReported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_html_see_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Without extras the getters below return their defaults (null or false), so nothing here
        // needs a null check.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        mTitle = extras.getString("html_title");
        mUrl = extras.getString("html_url");
        mShareReportId = extras.getString("html_share_report_id");
        mFromLightApp = extras.getBoolean("html_fromlightapp", false);
        mTaskId = extras.getString("html_task_id");
        mChapterId = extras.getString("html_chapter_id");
        mIsFireTask = extras.getBoolean("html_firetask", false);

        findViewById(R.id.task_bar_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.task_bar_title)).setText(mTitle);
        TextView share = (TextView) findViewById(R.id.task_bar_right);
        // Without the flag the right button stays hidden and never gets a click listener.
        if (extras.getBoolean("html_shareable", false)) {
            share.setText(R.string.html_see_share);
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(this);
        }

        WebView webView = (WebView) findViewById(R.id.html_see_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This can fire for more than one page load, and the guard in reportProgress
                // absorbs the repeats.
                reportProgress();
            }
        });
        // A null or empty URL loads nothing, so no progress is ever reported.
        if (!GeneralTools.isEmpty(mUrl)) {
            webView.loadUrl(mUrl);
        }
    }

    private void reportProgress() {
        // All three conditions must hold; a light-app task without a chapter id reports nothing.
        if (mFromLightApp && !mReported && !GeneralTools.isEmpty(mChapterId)) {
            mReported = true;
            TaskProgress.submit(mRequestHelper, mChapterId, 100, mTaskId, mIsFireTask, null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.task_bar_back) {
            finish();
        } else if (v.getId() == R.id.task_bar_right) {
            ShareModel model = new ShareModel();
            model.setUrl(mUrl);
            model.setTitle(mTitle);
            // The page URL serves both as the model's URL and as its share link.
            model.setShareLink(mUrl);
            model.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
            ReportParams params = new ReportParams();
            params.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
            params.setId(mShareReportId);
            // An empty string is used when no token is stored.
            params.setToken(Preferences.getString("token", ""));
            new SharedDialog(this, model, params, "lightapp", null).show();
        }
    }
}
