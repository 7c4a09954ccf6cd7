/*
 * Edits the record list filter. onCreate reads the current values from the intent, and show sets
 * the radio groups and type boxes to match. Reset shows the defaults again, and confirm reads the
 * checked views back into a result intent. Button id arrays line up with their values index by
 * index: DAYS_IDS with DAYS, and EXPIRED_IDS and MINE_IDS with 2, 0 and 1.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Filter of the record list: published within the last days, expired or not, created by me or by
 * others, and task types. In and out: last_days (100 = any), expired and only_mine (2 = any),
 * child_content_type (JSON array of types, absent = any).
 */
public class SuperRecordFilterPager extends BaseActivity implements View.OnClickListener {

	/**
	 * DAYS[i] is the last_days value of the button DAYS_IDS[i]; 100 is the "any" entry.
	 */
	private static final int[] DAYS = { 100, 7, 30, 90 };
	private static final int[] DAYS_IDS = { R.id.super_filter_days_all, R.id.super_filter_days_7,
			R.id.super_filter_days_30, R.id.super_filter_days_90 };
	/** Values 2 (any), 0 and 1, in the order of the buttons. */
	private static final int[] EXPIRED_IDS = { R.id.super_filter_expired_all, R.id.super_filter_expired_no,
			R.id.super_filter_expired_yes };
	/**
	 * Same order and values as EXPIRED_IDS: any, 0, then 1.
	 */
	private static final int[] MINE_IDS = { R.id.super_filter_mine_all, R.id.super_filter_mine_no,
			R.id.super_filter_mine_yes };
	/**
	 * TYPES[i] is the child_content_type value of the box TYPE_IDS[i].
	 */
	private static final String[] TYPES = { "course", "mobiletask", "notice", "survey", "newexam", "lightapp" };
	private static final int[] TYPE_IDS = { R.id.super_filter_type_course, R.id.super_filter_type_mobiletask,
			R.id.super_filter_type_notice, R.id.super_filter_type_survey, R.id.super_filter_type_newexam,
			R.id.super_filter_type_lightapp };

	private RadioGroup mDaysGroup;
	private RadioGroup mExpiredGroup;
	private RadioGroup mMineGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_record_filter);
		mDaysGroup = (RadioGroup) findViewById(R.id.super_filter_days);
		mExpiredGroup = (RadioGroup) findViewById(R.id.super_filter_expired);
		mMineGroup = (RadioGroup) findViewById(R.id.super_filter_mine);
		findViewById(R.id.titlebar_left_btn).setOnClickListener(this);
		findViewById(R.id.super_filter_reset).setOnClickListener(this);
		findViewById(R.id.super_filter_confirm).setOnClickListener(this);

		Intent in = getIntent();
		JSONArray types = new JSONArray();
		try {
			String typeText = in.getStringExtra("child_content_type");
			if (typeText != null) {
				types = new JSONArray(typeText);
			}
		} catch (JSONException e) {
			// Unparseable JSON keeps the empty array, so no type box is checked.
			e.printStackTrace();
		}
		// Absent extras fall back to the "any" values.
		show(in.getIntExtra("last_days", 100), in.getIntExtra("expired", 2), in.getIntExtra("only_mine", 2), types);
	}

	private void show(int lastDays, int expired, int onlyMine, JSONArray types) {
		// Checks "any" first, so a last_days value that is not in DAYS keeps "any".
		mDaysGroup.check(DAYS_IDS[0]);
		for (int i = 0; i < DAYS.length; i++) {
			if (DAYS[i] == lastDays) {
				mDaysGroup.check(DAYS_IDS[i]);
			}
		}
		// Maps 0 to the second button, 1 to the third, and 2 or more to "any".
		mExpiredGroup.check(expired < 2 ? EXPIRED_IDS[expired + 1] : EXPIRED_IDS[0]);
		mMineGroup.check(onlyMine < 2 ? MINE_IDS[onlyMine + 1] : MINE_IDS[0]);
		for (int i = 0; i < TYPES.length; i++) {
			boolean checked = false;
			for (int j = 0; j < types.length(); j++) {
				// A box is checked when any array entry equals its type; entries not in TYPES are
				// dropped.
				checked |= TYPES[i].equals(types.optString(j));
			}
			((CheckBox) findViewById(TYPE_IDS[i])).setChecked(checked);
		}
	}

	/**
	 * The button at index i >= 1 gives i - 1, so "no" gives 0 and "yes" gives 1. The "any" button,
	 * or no checked button (id -1), gives 2.
	 */
	private static int valueOf(int[] ids, int checkedId) {
		for (int i = 1; i < ids.length; i++) {
			if (ids[i] == checkedId) {
				return i - 1;
			}
		}
		return 2;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.titlebar_left_btn) {
			finish();
		} else if (id == R.id.super_filter_reset) {
			// Reset only changes the views; nothing is returned until confirm.
			show(100, 2, 2, new JSONArray());
		} else if (id == R.id.super_filter_confirm) {
			Intent data = new Intent();
			int lastDays = 100;
			// If no listed button is checked, lastDays stays 100.
			for (int i = 0; i < DAYS.length; i++) {
				if (DAYS_IDS[i] == mDaysGroup.getCheckedRadioButtonId()) {
					lastDays = DAYS[i];
				}
			}
			data.putExtra("last_days", lastDays);
			data.putExtra("expired", valueOf(EXPIRED_IDS, mExpiredGroup.getCheckedRadioButtonId()));
			data.putExtra("only_mine", valueOf(MINE_IDS, mMineGroup.getCheckedRadioButtonId()));
			JSONArray types = new JSONArray();
			for (int i = 0; i < TYPES.length; i++) {
				if (((CheckBox) findViewById(TYPE_IDS[i])).isChecked()) {
					types.put(TYPES[i]);
				}
			}
			// With no box checked the extra is left out, which stands for any type, instead of an
			// empty array.
			if (types.length() > 0) {
				data.putExtra("child_content_type", types.toString());
			}
			setResult(RESULT_OK, data);
			finish();
		}
		// Back and confirm both finish and get the closing animation; reset leaves the screen
		// open.
		if (isFinishing()) {
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}
	}
}
