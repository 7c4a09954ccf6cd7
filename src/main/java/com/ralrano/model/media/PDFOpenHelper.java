package com.ralrano.model.media;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONObject;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Opening PDF chapters: the cached manifests, the message dialog, starting the viewer, and the
 * progress report both PDF viewers send.
 */
public class PDFOpenHelper {

    private static final String MANLIST_PREFS = "pdf_manlist";

    public static void showDialog(Context context, int msgRes) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(msgRes);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /** The manifest saved for pdfId, or "". */
    public static String getManlistContent(Context context, String pdfId) {
        return context.getSharedPreferences(MANLIST_PREFS, Context.MODE_PRIVATE).getString(pdfId, "");
    }

    public static void saveManlistContent(Context context, String pdfId, String content) {
        context.getSharedPreferences(MANLIST_PREFS, Context.MODE_PRIVATE).edit().putString(pdfId, content).commit();
    }

    /**
     * Opens the PDF of params in MPSPDFPager.
     *
     * @param newTask  start in a new task (context is not an Activity)
     * @param title    the title to show; null takes the manifest's name
     * @param direct   how pages are turned
     */
    public static void openDocument(Context context, PDFParams params, boolean newTask, String title,
            PDFConfig.Direct direct) {
        Intent intent = new Intent(context, MPSPDFPager.class);
        intent.putExtra(MPSPDFPager.EXTRA_PARAMS, params);
        intent.putExtra(MPSPDFPager.EXTRA_TITLE, title);
        intent.putExtra(MPSPDFPager.EXTRA_DIRECT, direct);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** PUT v1 notification/user-task/{id}/ {ratio}; a failed report is queued for NetStateService. */
    static void submitRatio(String tag, final String userTaskId, final int ratio) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", String.valueOf(ratio));
        AppConfig.getRequestHelper(tag).getJSONObject4Put(
                AppConfig.getHost() + "notification/user-task/" + userTaskId + "/", params,
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            NetStateService.removePendingRatio(userTaskId);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetStateService.putPendingRatio(userTaskId, ratio);
                    }
                });
    }
}
