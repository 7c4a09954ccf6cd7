package com.ralrano.model.history;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.OnFavoriteCountChangeListener;
import com.ralrano.model.task.PlanExpandableListAdapter;
import com.ralrano.model.task.TaskListViews;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.DBManager;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import java.util.List;

/**
 * The learning records: one group per finished plan with a favourite star, its items as
 * children. An item click goes to HistoryItemClickListener; course chapters open without
 * reporting progress. The star adds or removes the record in the local favourites and tells
 * MPSHistoryFragment the new count.
 */
public class MPSHistoryExpandableListAdapter extends PlanExpandableListAdapter {

    public MPSHistoryExpandableListAdapter(Context context, List<JSONObject> datas, VolleyRequestHelper requestHelper) {
        super(context, datas, requestHelper);
    }

    @Override
    protected void bindGroupExtras(int groupPosition, View view, final JSONObject group) {
        final ImageView favorite = (ImageView) view.findViewById(R.id.task_group_favorite);
        favorite.setVisibility(View.VISIBLE);
        // The star is a button inside the row: it must not take the row's focus.
        favorite.setFocusable(false);
        final String id = group.optString("id");
        favorite.setImageResource(AppConfig.getDBManager().isFavorite(id) ? R.drawable.ic_v4_favorite_active : R.drawable.ic_v4_favorite_normal);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBManager db = AppConfig.getDBManager();
                if (db.isFavorite(id)) {
                    db.deleteFavorite(id);
                    favorite.setImageResource(R.drawable.ic_v4_favorite_normal);
                } else {
                    db.addFavorite(group);
                    favorite.setImageResource(R.drawable.ic_v4_favorite_active);
                }
                OnFavoriteCountChangeListener listener = (OnFavoriteCountChangeListener) MPSHistoryFragment.listeners.getListener();
                if (listener != null) {
                    listener.onFavoriteCountChanged(db.getAllJsonObjFromFavorite().size());
                }
            }
        });
    }

    @Override
    protected void onChapterClick(JSONObject group, int childPosition, JSONObject item) {
        TaskListViews.openChapter(mContext, mRequestHelper, mDialog, group, item, false);
    }

    @Override
    protected View.OnClickListener createItemClickListener(JSONObject group, int childPosition) {
        return new HistoryItemClickListener(mContext, group, childPosition, mRequestHelper);
    }
}
