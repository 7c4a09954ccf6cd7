package com.ralrano.model.task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports an item's progress as the players do: PUT notification/user-task/{id}/ {ratio}; on
 * success the task list refreshes the item's group (a fire task gets the ratio handed over for its
 * own submit on resume), on failure NetStateService keeps the ratio to resend.
 */
public final class TaskProgress {

    private TaskProgress() {
    }

    /** rootTaskId may be null when the caller does not know the group (then the lists reload). */
    public static void submit(VolleyRequestHelper requestHelper, final String userTaskId, final int ratio,
                              final String rootTaskId, final boolean isFireTask, final Runnable done) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", String.valueOf(ratio));
        requestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + userTaskId + "/", params,
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        NetStateService.removePendingRatio(userTaskId);
                        OnSingleTaskChangedListener single = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
                        if (single != null && rootTaskId != null) {
                            if (isFireTask) {
                                single.onSingleTaskConfigChanged(false, true, ratio, userTaskId);
                            } else {
                                single.onSingleTaskChanged(rootTaskId);
                            }
                        } else if (single != null) {
                            ((OnTaskRefreshListener) single).onTaskRefresh();
                        }
                        OnTaskRefreshListener search = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
                        if (search != null) {
                            search.onTaskRefresh();
                        }
                        if (done != null) {
                            done.run();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetStateService.putPendingRatio(userTaskId, ratio);
                        if (done != null) {
                            done.run();
                        }
                    }
                });
    }
}
