/*
 * Static helpers that fill task group and item rows from JSON and open a course chapter. A
 * "course" item nests its chapter as content.content, and chapterOf is where that lookup lives;
 * itemTitle, typeIcon, bindChild and openChapter all go through it. A chapter opens in one of
 * three ways: as a PDF after its ".manlist" file is fetched, as a slide set whose JSON is fetched
 * and handed to MPSMobileTaskPreviewPager, or by starting the video player directly. Each way
 * passes on the chapter's user task id and ratio.
 */
package com.ralrano.model.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.RequestErrorListener;
import com.ralrano.utils.VolleyRequestHelper;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONArray;
import org.json.JSONObject;

import ralrano.core.component.MPSWaitDialog;

/** Rows and chapter opening shared by the task list and the learning records. */
public final class TaskListViews {

    /**
     * Private, so the class is only used through its static methods.
     */
    private TaskListViews() {
    }

    /** Fills a v4_task_group_item row: icon of the first item's type, title, deadline, ratio. */
    public static void bindGroup(Context context, View view, JSONObject group) {
        JSONArray content = group.optJSONArray("content");
        // optJSONObject(0) yields null for an empty array, and typeIcon maps null to the generic
        // icon.
        JSONObject first = content == null ? null : content.optJSONObject(0);
        ((ImageView) view.findViewById(R.id.task_group_icon)).setImageResource(typeIcon(first));
        ((TextView) view.findViewById(R.id.task_group_title)).setText(group.optString("title"));
        // The literal text "null" is treated like an empty value, so the deadline line stays blank
        // instead of showing that word.
        String expired = group.optString("expired_time");
        ((TextView) view.findViewById(R.id.task_group_time)).setText(
                GeneralTools.isEmpty(expired) || "null".equals(expired) ? "" : context.getString(R.string.task_group_deadline, expired));
        ((TextView) view.findViewById(R.id.task_group_ratio)).setText(context.getString(R.string.task_ratio_value, group.optInt("ratio")));
    }

    /** Fills a v4_task_child_item row: type icon, item (or chapter) title, state. */
    public static void bindChild(Context context, View view, JSONObject item) {
        ((ImageView) view.findViewById(R.id.task_child_icon)).setImageResource(typeIcon(item));
        ((TextView) view.findViewById(R.id.task_child_title)).setText(itemTitle(item));
        // Status 3 and 4 replace the percentage with a done or expired label; any other status
        // shows a ratio.
        int status = item.optInt("status");
        String state;
        if (status == 3) {
            state = context.getString(R.string.task_item_done);
        } else if (status == 4) {
            state = context.getString(R.string.task_item_expired);
        } else {
            JSONObject chapter = chapterOf(item);
            // A chapter row carries its course's status, so the chapter's own ratio is shown
            // instead of the course item's.
            int ratio = chapter != null ? chapter.optInt("ratio") : item.optInt("ratio");
            state = context.getString(R.string.task_ratio_value, ratio);
        }
        ((TextView) view.findViewById(R.id.task_child_status)).setText(state);
    }

    /** A course item's chapter (content.content), or null for other items. */
    public static JSONObject chapterOf(JSONObject item) {
        // The type and the outer content are checked first; the inner lookup can still give null
        // when content has no "content" object.
        if (item == null || !"course".equals(item.optString("type")) || item.optJSONObject("content") == null) {
            return null;
        }
        return item.optJSONObject("content").optJSONObject("content");
    }

    public static String itemTitle(JSONObject item) {
        // A course item with a chapter gets the chapter's title; any other item gets content.name,
        // for example a notice with content {"name":"A"} gives "A", and an item without content
        // gives the empty string.
        JSONObject chapter = chapterOf(item);
        if (chapter != null) {
            return chapter.optString("title");
        }
        JSONObject content = item.optJSONObject("content");
        return content == null ? "" : content.optString("name");
    }

    public static int typeIcon(JSONObject item) {
        // A null item matches no branch and ends at the generic icon.
        String type = item == null ? "" : item.optString("type");
        if ("exam".equals(type)) {
            return R.drawable.ic_v4_super_record_test;
        } else if ("survey".equals(type)) {
            return R.drawable.ic_v4_super_record_servey;
        } else if ("notice".equals(type)) {
            return R.drawable.ic_v4_super_record_notice;
        } else if ("mobiletask".equals(type)) {
            return R.drawable.ic_v4_super_record_mobile;
        } else if ("lightapp".equals(type)) {
            return R.drawable.ic_v4_lightapp_icon;
        } else if ("course".equals(type)) {
            JSONObject chapter = chapterOf(item);
            // A course without a chapter uses 0 and gets the plain course icon; media_type 1 picks
            // the PDF icon and 100 the plan task icon.
            int mediaType = chapter == null ? 0 : chapter.optInt("media_type");
            return mediaType == 1 ? R.drawable.ic_v4_super_pdf
                    : mediaType == 100 ? R.drawable.ic_v4_super_plantask : R.drawable.ic_v4_super_record_course;
        }
        return R.drawable.ic_v4_super_record_all;
    }

    /**
     * Opens a course chapter by its media_type: 1 PDF, 100 plan task (slides), else video. With
     * updateRatio the player reports progress against the chapter's user task.
     */
    public static void openChapter(final Context context, VolleyRequestHelper requestHelper, final MPSWaitDialog dialog,
                            JSONObject group, JSONObject item, final boolean updateRatio) {
        JSONObject chapter = chapterOf(item);
        // Items that are not courses, and courses without a chapter, do nothing.
        if (chapter == null) {
            return;
        }
        final int mediaType = chapter.optInt("media_type");
        final String url = chapter.optString("url");
        final String userTaskId = chapter.optString("usertask_id");
        final int ratio = chapter.optInt("ratio");
        if (mediaType == 1) {
            // Shown before the request; the success path dismisses it, and RequestErrorListener
            // receives it for the error path.
            dialog.show();
            // The page list lives next to the document: a chapter url of ".../doc.pdf" is fetched
            // as ".../doc.pdf.manlist".
            requestHelper.getJSONObject4Get(url + ".manlist", AppConfig.DEFAULT_HTTP_TIMEOUT, false, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    dialog.dismiss();
                    // A null body counts as an invalid URL and never reaches parsing.
                    if (response == null) {
                        PDFOpenHelper.showDialog(context, ralrano.core.R.string.invalid_url);
                        return;
                    }
                    // The raw manlist text is saved under the user task id before it is converted
                    // and the document is opened.
                    PDFOpenHelper.saveManlistContent(context, userTaskId, response.toString());
                    PDFManlist manlist = GeneralTools.convertJsonToObject(response.toString(), PDFManlist.class);
                    PDFParams params = new PDFParams(url, manlist, null, false, userTaskId, updateRatio, false);
                    // The viewer starts from the chapter's saved progress.
                    params.setCurrentRatio(ratio);
                    PDFOpenHelper.openDocument(context, params, false, null, PDFConfig.Direct.None);
                }
            }, new RequestErrorListener(context, dialog, ralrano.core.R.string.invalid_url));
        } else if (mediaType == 100) {
            dialog.show();
            // This fetch uses a fixed 5000 ms timeout instead of AppConfig.DEFAULT_HTTP_TIMEOUT.
            requestHelper.getStringObject4Get(url, 5000, false, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    dialog.dismiss();
                    if (response == null) {
                        GeneralTools.showToast(context, ralrano.core.R.string.plantask_comment_conf_invalid);
                        return;
                    }
                    // total stays 0 when the body is not JSON or has no "result" array (the
                    // missing array throws on length()), and the preview still opens with the raw
                    // text.
                    int total = 0;
                    try {
                        total = new JSONObject(response).optJSONArray("result").length();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(context, MPSMobileTaskPreviewPager.class);
                    intent.putExtra("title_res_id", ralrano.core.R.string.plantask_see_title);
                    // The unparsed response text is passed on, not the JSONObject built above.
                    intent.putExtra("net_conf", response);
                    intent.putExtra("update_ratio_able", updateRatio);
                    intent.putExtra("usertask_id", userTaskId);
                    intent.putExtra("current_ratio", ratio);
                    intent.putExtra("total_page", total);
                    context.startActivity(intent);
                }
            }, new RequestErrorListener(context, dialog, ralrano.core.R.string.plantask_comment_conf_invalid));
        } else {
            // A video needs no fetch first, so no wait dialog is shown on this path.
            Intent intent = new Intent(context, ActivityVideoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putString("video_url", url);
            bundle.putString("play_type", "network");
            // "course item;chapter" as the player expects; it reports on the part after ';'.
            bundle.putString("user_task_id", item.optString("id") + ";" + userTaskId);
            bundle.putString("task_id", group.optString("id"));
            // The player gets the plan's id and whether its plan_type is 10, besides the chapter's
            // own ids.
            bundle.putBoolean("task_is_fire", group.optInt("plan_type") == 10);
            bundle.putInt("current_ratio", ratio);
            // A course item's content is known to be present here, because chapterOf returned a
            // chapter.
            bundle.putString("big_cover", item.optJSONObject("content").optString("big_cover"));
            bundle.putBoolean("update_ratio_able", updateRatio);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }
}
