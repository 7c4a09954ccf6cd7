package com.ralrano.model.admin.history;

import android.content.Intent;

import com.gikoomlp.phone.fornet.R;

import org.json.JSONObject;

/** Record detail of a notice record. */
public class SuperRecordNoticePager extends SuperRecordBasePager {

	@Override
	protected int getModel() {
		return HistoryUtils.Model.NOTICE;
	}

	@Override
	protected int[] getFeatures() {
		return new int[] { HistoryUtils.Feature.HASREAD, HistoryUtils.Feature.UNREAD, HistoryUtils.Feature.EXPIRE, HistoryUtils.Feature.UNFETCH };
	}

	@Override
	protected SuperHistoryHeadView.TypeConfig getHeadType() {
		return SuperHistoryHeadView.TypeConfig.NOTICE;
	}

	@Override
	protected boolean hasCheckDetail() {
		return true;
	}

	/** The published sections, with "send again". */
	@Override
	public void doCheckDetail() {
		if (mRecord != null) {
			JSONObject content = mRecord.optJSONObject("content");
			Intent intent = new Intent(this, SuperActivityCourseNoticeDetail.class);
			intent.putExtra("course_detail_json", content == null ? null : content.toString());
			startActivity(intent);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}
}
