/*
 * Loads the notice items of the user's ongoing plans from the server and shows them in a list,
 * each with its title, plan name and read state. A single fetch (getNotices) flattens every plan's
 * content into NoticeRow entries held in mRows, which the adapter reads directly. Tapping a row
 * hands its plan and position to TaskItemClickListener. The fragment joins the static listener
 * proxy in onActivityCreated and leaves it in onDestroy, and every task-change callback runs the
 * whole fetch again.
 */
package com.ralrano.retain;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.task.TaskItemClickListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The SHUNFENG build's notice section: the notice items of the user's ongoing plans. A notice
 * opens as it does from the task list (TaskItemClickListener); the list reloads when a task
 * reports a change.
 */
public class ShunFeng_NoticeFragment extends Fragment implements OnSingleTaskChangedListener, View.OnClickListener {

    public static final String TAG = ShunFeng_NoticeFragment.class.getSimpleName();
    /**
     * Static and shared across instances, so a task change fired through this proxy reaches
     * whichever fragment is registered at that moment.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnSingleTaskChangedListener.class);

    /** One notice: its plan group and its index in the group's content. */
    private static class NoticeRow {
        /**
         * The whole plan object is kept because TaskItemClickListener needs it along with
         * childPos.
         */
        JSONObject group;
        int childPos;
        /**
         * The same object as group's content[childPos], kept so getView need not look it up again.
         */
        JSONObject item;
    }

    private VolleyRequestHelper mRequestHelper;
    private ImageView mMenuBtn;
    /**
     * The adapter is built over this very list, so clearing and refilling it and then calling
     * notifyDataSetChanged is enough to refresh the screen.
     */
    private final List<NoticeRow> mRows = new ArrayList<NoticeRow>();
    private ArrayAdapter<NoticeRow> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_shunfeng_notice_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mMenuBtn = (ImageView) getView().findViewById(R.id.titlebar_left_btn);
        mMenuBtn.setOnClickListener(this);
        ListView listView = (ListView) getView().findViewById(R.id.shunfeng_notice_list);
        listView.setEmptyView(getView().findViewById(R.id.shunfeng_notice_empty));
        // The layout id 0 is never inflated, because the overridden getView inflates the item
        // layout itself.
        mAdapter = new ArrayAdapter<NoticeRow>(getActivity(), 0, mRows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.v4_shunfeng_notice_item, parent, false);
                }
                NoticeRow row = getItem(position);
                // An item without a content object shows an empty title.
                JSONObject content = row.item.optJSONObject("content");
                ((TextView) convertView.findViewById(R.id.shunfeng_notice_title)).setText(
                        content == null ? "" : content.optString("name"));
                ((TextView) convertView.findViewById(R.id.shunfeng_notice_plan)).setText(row.group.optString("title"));
                ((TextView) convertView.findViewById(R.id.shunfeng_notice_status)).setText(
                        row.item.optInt("status") == 3 ? R.string.shunfeng_notice_read : R.string.shunfeng_notice_unread);
                return convertView;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NoticeRow row = mRows.get(position);
                // The third argument is true only when the plan's plan_type is 10.
                new TaskItemClickListener(getActivity(), row.group.optString("id"), row.group.optInt("plan_type") == 10,
                        row.group, row.childPos, mRequestHelper).onClick(view);
            }
        });
        // The first load; later loads come only from the task-change callbacks.
        getNotices();
    }

    /** GET custom notification/shunfeng/learner/usertask/ongoing-plan/ → the notice items of every plan. */
    private void getNotices() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject converted = JSONDataConverter.convertTaskAndHistoryJson(response);
                // A response that fails to convert, or that arrives after the fragment has left
                // its activity, is dropped and the old rows stay on screen.
                if (converted == null || getActivity() == null) {
                    return;
                }
                // The list is cleared only once a usable response is in hand, so an error never
                // empties what is shown.
                mRows.clear();
                JSONArray groups = converted.optJSONArray("results");
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    JSONObject group = groups.optJSONObject(i);
                    JSONArray content = group.optJSONArray("content");
                    for (int j = 0; content != null && j < content.length(); j++) {
                        // j counts every item in the group's content, not only notices, so
                        // childPos is the item's real index. For content [task, notice, notice],
                        // the rows get childPos 1 and 2.
                        if ("notice".equals(content.optJSONObject(j).optString("type"))) {
                            NoticeRow row = new NoticeRow();
                            row.group = group;
                            row.childPos = j;
                            row.item = content.optJSONObject(j);
                            mRows.add(row);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 or 403 shows the token-expired alert; every other failure is silent and
                // leaves the list unchanged.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // Asks for up to 100 entries with an empty cat_id; anything beyond that count is not
        // requested.
        mRequestHelper.getJSONObject4Get(AppConfig.getCustomHost()
                + "notification/shunfeng/learner/usertask/ongoing-plan/?count=100&cat_id=", AppConfig.LARGE_HTTP_TIMEOUT,
                true, success, error);
    }

    @Override
    public void onClick(View v) {
        // The menu opens only when the host activity is an MPSMainPager; in any other host the
        // button does nothing.
        if (v == mMenuBtn && getActivity() instanceof MPSMainPager) {
            ((MPSMainPager) getActivity()).showMenu();
        }
    }

    @Override
    public void onSingleTaskChanged(String taskId) {
        // Any change to any task reloads the whole list; taskId is not used to narrow it.
        getNotices();
    }

    @Override
    public void onSingleTaskConfigChanged(boolean isExam, boolean submit, int ratio, String submitId) {
        getNotices();
    }

    @Override
    public void onDestroy() {
        // Leaving the shared proxy here keeps the static proxy from calling back into a destroyed
        // fragment.
        listeners.removeListener(this);
        super.onDestroy();
    }
}
