/*
 * Shows a sheet at the bottom of the screen with a share button and a cancel button. Share
 * dismisses the sheet, builds a text/plain ACTION_SEND intent from the ShareModel's title,
 * description and link, and opens the system chooser. If reporting is enabled and report params
 * exist, it then posts {id, type} to the report url. getShareLinkUrl is a static helper for
 * building a share link. The dialog itself only reads the link already stored in the model.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Share sheet of a news item, a dashboard report or a chart: hands the title, description and
 * link to the system share intent (no social SDK). When SHARE_REPORT_ENABLE is on and report
 * params are given, the share is reported to the server (report url, {id}).
 */
public class SharedDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = SharedDialog.class.getSimpleName();

    /**
     * Public and per instance, so a caller can switch the report off before the share button is
     * tapped. It is read only when that tap is handled.
     */
    public boolean SHARE_REPORT_ENABLE = true;

    private Context mContext;
    private ShareModel mModel;
    private ReportParams mReportParams;
    private String mType;
    private View mShareBtn;
    private View mCancelBtn;

    public SharedDialog(Context context, ShareModel model, ReportParams reportParams, String type, Object extra) {
        super(context);
        mContext = context;
        mModel = model;
        mReportParams = reportParams;
        mType = type;
    }

    /**
     * The web page that shows a shared item: the server's share page of that type, e.g.
     * "<base>wechat/share/news-share.html?id=12&pic=...". The base is the host before "api/v1".
     */
    public static String getShareLinkUrl(String type, String id, String pic) {
        String host = AppConfig.getHost();
        // Cuts the host at "api/v1". For example, a host of the form "<base>api/v1/" becomes
        // "<base>". A host without that marker is used whole.
        int index = host.indexOf("api/v1");
        if (index >= 0) {
            host = host.substring(0, index);
        }
        String link = host + "wechat/share/" + type + "-share.html?id=" + id;
        if (!GeneralTools.isEmpty(pic)) {
            try {
                // The picture url is percent-encoded so its own ? and & characters don't split
                // this query. If encoding throws, the link is returned without the pic parameter.
                link = link + "&pic=" + URLEncoder.encode(pic, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return link;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window only accepts feature requests before content is added, so this must come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shared_dialog);
        // Full width, wrapped height and bottom gravity make the dialog a sheet along the bottom
        // edge of the screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        mShareBtn = findViewById(R.id.shared_dialog_system);
        mCancelBtn = findViewById(R.id.shared_dialog_cancel);
        mShareBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mShareBtn) {
            // The dialog closes before any work is done. A null model then ends the tap with
            // nothing shared and nothing reported.
            dismiss();
            if (mModel == null) {
                return;
            }
            StringBuilder text = new StringBuilder();
            // Each present part goes on its own line and empty parts are skipped. trim below drops
            // the trailing newline when no link follows. For example, title "A", no description
            // and link L give "A\nL".
            if (!GeneralTools.isEmpty(mModel.getTitle())) {
                text.append(mModel.getTitle()).append("\n");
            }
            if (!GeneralTools.isEmpty(mModel.getDescription())) {
                text.append(mModel.getDescription()).append("\n");
            }
            if (!GeneralTools.isEmpty(mModel.getShareLink())) {
                text.append(mModel.getShareLink());
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, mModel.getTitle());
            send.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
            Intent chooser = Intent.createChooser(send, mContext.getString(R.string.shared_dialog_title));
            // Starting an activity from a non-Activity context, such as the application context,
            // needs FLAG_ACTIVITY_NEW_TASK.
            if (!(mContext instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(chooser);
            // The report is sent as soon as the chooser is launched. The code does not wait for
            // the user to pick a target.
            if (SHARE_REPORT_ENABLE && mReportParams != null) {
                reportShare();
            }
        } else if (v == mCancelBtn) {
            dismiss();
        }
    }

    /** Tells the server that the item of this type was shared. */
    private void reportShare() {
        VolleyRequestHelper helper = AppConfig.getRequestHelper(TAG);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", mReportParams.getId());
        params.put("type", mType);
        // Posts {id, type} as a JSON body to the report url with the default timeout. Both
        // listeners are empty, so the outcome has no effect on the screen.
        helper.getJSONObject4PostWithJsonParam(mReportParams.getReportUrl(), params, AppConfig.DEFAULT_HTTP_TIMEOUT, true,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }
}
