/*
 * Shows the signed-in user's favourite courses from the server's collect list and opens the course
 * detail page for a tapped row. The rows live in mDatas, which the ArrayAdapter wraps directly, so
 * each response clears and refills that same list and then notifies the adapter. The fetch runs in
 * onResume, so the list loads on first show and again after each return from the detail page.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.os.Bundle;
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
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SBCollectEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favourite college courses with their progress; a row opens SBCourseDetailPager.
 * Reloaded on every return, so a course taken out of the favourites there leaves the list.
 */
public class SBCollectionPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SBCollectionPager.class.getSimpleName();

    private ImageView mBackBtn;
    /**
     * The adapter is built over this list object itself, so it must not be reassigned; only clear
     * and addAll keep the adapter in step with the data.
     */
    private final List<SBCollectEntity.CollectResults> mDatas = new ArrayList<SBCollectEntity.CollectResults>();
    private ArrayAdapter<SBCollectEntity.CollectResults> mAdapter;
    private VolleyRequestHelper mRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_sb_collection_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mBackBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mBackBtn.setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.sb_collect_list);
        listView.setEmptyView(findViewById(R.id.sb_collect_empty));
        // Layout id 0 is passed because getView inflates its own row layout and never falls back
        // to the base class's default view.
        mAdapter = new ArrayAdapter<SBCollectEntity.CollectResults>(this, 0, mDatas) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.v4_sb_course_list_item, parent, false);
                }
                SBCollectEntity.CollectResults item = getItem(position);
                ((TextView) convertView.findViewById(R.id.sb_course_name)).setText(item.getName());
                // A course without section info shows 0 percent progress instead of failing on a
                // null.
                int ratio = item.getSectionInfo() == null ? 0 : item.getSectionInfo().getAll_ratio();
                ((TextView) convertView.findViewById(R.id.sb_course_desc)).setText(getString(R.string.sb_collect_ratio, ratio));
                ((TextView) convertView.findViewById(R.id.sb_course_clicks)).setText(getString(R.string.sb_collect_num,
                        item.getCollectNum()));
                ImageView cover = (ImageView) convertView.findViewById(R.id.sb_course_cover);
                // The placeholder is set first because rows are recycled: without it, a row whose
                // course has no cover would keep the image of the course it showed before.
                cover.setImageResource(R.drawable.image_default);
                if (!GeneralTools.isEmpty(item.getBigCover())) {
                    MPSImageLoader.showHttpImage(item.getBigCover(), cover);
                }
                return convertView;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SBCollectEntity.CollectResults item = mDatas.get(position);
                // The detail page reads this JSON as its "data" extra; is_collect is set to true
                // because every row here is a favourite, so the detail page opens with the switch
                // already on.
                JSONObject data = new JSONObject();
                try {
                    data.put("id", item.getId()).put("name", item.getName()).put("big_cover", item.getBigCover())
                            .put("is_collect", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(SBCollectionPager.this, SBCourseDetailPager.class);
                intent.putExtra("data", data.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getCollections();
    }

    /** GET custom course/starbucks/class/collect/?page=1&count=100 */
    private void getCollections() {
        // Only the first page, of at most 100 favourites, is requested; no further pages are
        // fetched.
        mRequestHelper.getJSONObject4Get(AppConfig.getCustomHost() + "course/starbucks/class/collect/?page=1&count=100",
                AppConfig.MIDDLE_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response == null) {
                            return;
                        }
                        SBCollectEntity entity = GeneralTools.convertJsonToObject(response.toString(), SBCollectEntity.class);
                        // The list is cleared before the entity is checked, so a response that
                        // fails to convert empties the list and the empty view shows.
                        mDatas.clear();
                        if (entity != null && entity.getResults() != null) {
                            mDatas.addAll(entity.getResults());
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Status 401 or 403 is treated as an expired sign-in and raises the
                        // token-expired alert; any other error is silent and the old list stays.
                        if (error != null && error.networkResponse != null
                                && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(SBCollectionPager.this);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The back button closes with the exit animation pair that matches the one rows here use
        // to enter the detail page.
        if (v == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }
}
