/*
 * Lists the sections of a course notice, read from the "sections" array of the JSON string extra
 * "course_detail_json" and sorted by each section's "order" value. The raw array text is kept as
 * well, so the resend button can pass it to SuperCreateCoursePager with "isReSend" set, after
 * which this screen closes.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperCourseDetailListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateCoursePager;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理平台，教学记录中的 课程models 中，公告的详情
 *
 */
public class SuperActivityCourseNoticeDetail extends BaseActivity implements View.OnClickListener{

    private ListView mListView;
    private ImageView backImv;
    private TextView send_again;
    
    /**
     * Holds the sections array text exactly as received, so a resend passes the sections in their
     * original order, not in the sorted display order.
     */
    private String reSendSections = "";
    
    private String jsonString;
    
    /**
     * Filled from the sections array, then sorted in place by SortComparator before it is handed
     * to the adapter.
     */
    private ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_activity_course_notice_detail);
        initViews();
        init();
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list_view);
        backImv = (ImageView) findViewById(R.id.titlebar_left_btn);
        send_again = (TextView) findViewById(R.id.titlebar_again_send);
        send_again.setOnClickListener(this);
        backImv.setOnClickListener(this);
    }
    
    private void init() {
    	
    	if(getIntent() != null) {
    		jsonString = getIntent().getStringExtra("course_detail_json");
    		GeneralTools.dazhi("已有课程传入的数据--->" + jsonString);
    		if(jsonString != null) {
    			try {
					// getJSONArray throws if "sections" is missing; in that case the list stays
					// empty and reSendSections keeps its empty default.
					JSONArray jsonArray = new JSONObject(jsonString).getJSONArray("sections");
					reSendSections = jsonArray.toString();
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						jsonObjects.add(jsonArray.getJSONObject(i));
					}
					Comparator<Object> comp = new SortComparator();
					Collections.sort(jsonObjects, comp);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	// The adapter is set even when no data arrived, which shows an empty list.
    	SuperCourseDetailListAdapter adpter = new SuperCourseDetailListAdapter(this, jsonObjects);
    	mListView.setAdapter(adpter);
    	
    }
    
    class SortComparator implements Comparator<Object> {
    	@Override
    	public int compare(Object lhs, Object rhs) {
    		JSONObject a = (JSONObject) lhs;
    		JSONObject b = (JSONObject) rhs;
			// Sorts in ascending order, and a missing "order" counts as 0; for example orders 3
			// and 1 give 2, so the section with order 1 comes first.
			return a.optInt("order") - b.optInt("order");
		}
    }

	@Override
	public void onClick(View v) {
		if(v == backImv) {
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
		} else if (v == send_again) {
			Intent intent = new Intent(this, SuperCreateCoursePager.class);
			intent.putExtra("reContent", reSendSections);
			intent.putExtra("isReSend", true);
			startActivity(intent);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			// Finishing after the start means that going back from the create screen does not
			// return here.
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
	}

}
