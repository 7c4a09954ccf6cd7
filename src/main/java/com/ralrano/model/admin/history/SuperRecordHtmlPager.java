/*
 * Light app record detail with read, unread, expired and unfetched tabs. Its check details opens
 * the light app page in SuperCreateHtmlSeePager, titled with the record name.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;

import org.json.JSONObject;

/** Record detail of a light app record. */
public class SuperRecordHtmlPager extends SuperRecordBasePager {

	@Override
	protected int getModel() {
		return HistoryUtils.Model.LIGHTAPP;
	}

	@Override
	protected int[] getFeatures() {
		return new int[] { HistoryUtils.Feature.HASREAD, HistoryUtils.Feature.UNREAD, HistoryUtils.Feature.EXPIRE, HistoryUtils.Feature.UNFETCH };
	}

	@Override
	protected SuperHistoryHeadView.TypeConfig getHeadType() {
		return SuperHistoryHeadView.TypeConfig.LIGHTAPP;
	}

	@Override
	protected boolean hasCheckDetail() {
		return true;
	}

	/** The light app page itself. */
	@Override
	public void doCheckDetail() {
		// Does nothing until the record has loaded.
		if (mRecord != null) {
			JSONObject content = mRecord.optJSONObject("content");
			Intent intent = new Intent(this, SuperCreateHtmlSeePager.class);
			intent.putExtra("html_title", mRecord.optString("name"));
			// The page URL is content.url, or an empty string when the record has no content.
			intent.putExtra("html_url", content == null ? "" : content.optString("url"));
			intent.putExtra("html_shareable", false);
			startActivity(intent);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}
}
