/*
 * A compound header for history screens. It inflates a fixed layout into itself, then shows the
 * title, update time, expiry and creator text. It also sets an icon and a button label chosen by
 * record type. Taps on its check-detail button go to a delegate that the owner sets; with no
 * delegate set, the taps do nothing.
 */
package com.ralrano.model.admin.history;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;

public class SuperHistoryHeadView extends LinearLayout {

	private ImageView mIcon;
	
	private TextView mTitle;
	private TextView mUpdateTime;
	private TextView mExpireTime;
	private TextView mCreator;
	
	/**
	 * Clickable container of the check-detail button; its label lives in mCheckBtnText.
	 */
	private LinearLayout mCheckDetailBtn;
	private TextView mCheckBtnText;
	
	/**
	 * Null until setOnCheckDetailDelegate is called; it is read at tap time, so replacing it takes
	 * effect on the next tap.
	 */
	private OnCheckDetailDelegate mCheckDelegate;
	
	public interface OnCheckDetailDelegate {
		void doCheckDetail();
	}
	
	public void setOnCheckDetailDelegate(OnCheckDetailDelegate checkDelegate) {
		this.mCheckDelegate = checkDelegate;
	}
	
	/**
	 * Takes a View visibility constant such as View.GONE.
	 */
	public void setCheckBtnVisibility(int visibility) {
		mCheckDetailBtn.setVisibility(visibility);
	}
	
	/**
	 * Record kinds the header can show; each one maps to a single icon and button label in
	 * setHeadViewConfig.
	 */
	public enum TypeConfig {
		
		COURSE,
		MOBILETASK,
		NOTICE,
		SURVEY,
		NEWEXAM,
		LIGHTAPP,
		MIXED;
		
	}
	
	/**
	 * The text values are set exactly as given; type must not be null, because a switch on a null
	 * enum throws NullPointerException.
	 */
	public void setHeadViewConfig(TypeConfig type, String title, String updateTime, String creator, String expireTime) {
		
		this.mTitle.setText(title);
		this.mUpdateTime.setText(updateTime);
		this.mExpireTime.setText(expireTime);
		this.mCreator.setText(creator);
		
		switch (type) {
			case COURSE:
				mIcon.setImageResource(R.drawable.ic_v4_super_record_course);
				mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_course);
				break;
			case MOBILETASK:
				mIcon.setImageResource(R.drawable.ic_v4_super_record_mobile);
				mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_mobiletask);
				break;
			case NOTICE:
				mIcon.setImageResource(R.drawable.ic_v4_super_record_notice);
				mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_notice);
				break;
			case SURVEY:
				mIcon.setImageResource(R.drawable.ic_v4_super_record_servey);
				// Unlike the other types, SURVEY gets a "see detail" label rather than a category
				// name.
				mCheckBtnText.setText(ralrano.core.R.string.survey_see_detail);
				break;
			case NEWEXAM:
				mIcon.setImageResource(R.drawable.ic_v4_super_record_test);
				mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_test);
				break;
			case LIGHTAPP:
				mIcon.setImageResource(R.drawable.ic_v4_lightapp_icon);
				mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_html);
				break;
			case MIXED:
				mIcon.setImageResource(R.drawable.ic_v4_super_record_all);
				mCheckBtnText.setText(ralrano.core.R.string.super_record_cat_detail);
				break;
		}
		
	}
	
	public SuperHistoryHeadView(Context context) {
		// Delegates to the two-argument constructor with no attributes.
		this(context, null);
	}

	public SuperHistoryHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's children are added directly to this LinearLayout;
		// initViews must come after this so findViewById can find them.
		inflater.inflate(R.layout.v4_super_history_common_header, this, true);
		initViews();
	}
	
	protected void initViews(){
		mIcon = (ImageView) findViewById(R.id.super_history_head_icon);
		mTitle = (TextView) findViewById(R.id.super_history_head_title);
		mUpdateTime = (TextView) findViewById(R.id.super_history_head_date);
		mExpireTime = (TextView) findViewById(R.id.super_history_head_expire);
		mCreator = (TextView) findViewById(R.id.super_history_head_creator);
		
		mCheckDetailBtn = (LinearLayout) findViewById(R.id.super_history_head_check_btn);
		mCheckBtnText = (TextView) findViewById(R.id.super_history_head_check_text);
		
		mCheckDetailBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Without a delegate the tap is ignored.
				if(mCheckDelegate != null) {
					mCheckDelegate.doCheckDetail();
				}
				
			}
		});
	}

}
