/*
 * Builds the settings ("my") screen as a custom RelativeLayout that inflates its own layout and
 * fills the profile, organization name, push switch and reminder switch from Preferences.
 * Navigation taps go to the OnMainComponentClickListener set by the host. This view handles the
 * daily reminder picker, the hotline call and logout itself. The reminder time is stored in
 * Preferences as minutes since midnight and scheduled as a one-shot AlarmManager broadcast to
 * AlarmsReceiver, replacing any earlier one. mIsAlarmShow is the shared state that keeps about-us
 * and logout taps from acting while the picker panel is open.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.login.MPSLoginPager;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.login.MPSLoginPager_StarBucks;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.receivers.AlarmsReceiver;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.wheelview.NumericWheelAdapter;
import com.ralrano.views.wheelview.WheelView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.component.UISwitchButton;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingMainView extends RelativeLayout implements View.OnClickListener {
	private static final String TAG = SettingMainView.class.getSimpleName();
    private Context mContext;

    private RelativeLayout mTitleLeftBtn;
    private TextView mTitleCenterText;

    private RoundedImageView mHeadIcon;
    private TextView mHeadDefaultIcon;    /* 默认头像 */
    private TextView mUsername;
    private TextView mMobileNum;
    private TextView mVersionCode;
    private TextView mEncampmentName;
    private TextView mServiceHotline;
    private View mHotlineView;
    private BadgeView mBadgeView;

    private RelativeLayout mHeadArea;
    private RelativeLayout mThemeArea;
    private RelativeLayout mMoreArea;
    private RelativeLayout mEncampmentArea;
    private RelativeLayout mAboutUsArea;
    private RelativeLayout mVersionArea;
    private RelativeLayout mAlarmBtn;
    
    private TextView mLogoutBtn;
    private UISwitchButton mPushSwitch;
    private UISwitchButton mAlarmSwitch;
    
    private LinearLayout mAlarmLayout;
    private WheelView mWheelView_hour;
    private WheelView mWheelView_min;
    private TextView mSetting_alarm_cancel;
    private TextView mSetting_alarm_ok;
    private TextView mSetting_alarm_time;
    /**
     * Tracks whether the time picker panel is open; only setAlarmLayout changes it, and onClick
     * reads it to ignore about-us and logout taps meanwhile.
     */
    private boolean mIsAlarmShow =false;
    
    //提示框相关变量
  	private MPSWaitDialog mDialog;
  	/**
  	 * Tagged with TAG, so the wait dialog's cancel callback can call cancelRequest to drop an
  	 * in-flight logout request.
  	 */
  	private VolleyRequestHelper mRequestHelper;
  	/**
  	 * Used by setUserHeader to draw the text default avatar, so it must be assigned before
  	 * setUserHeader first runs.
  	 */
  	private String mShowName;

    public SettingMainView(Context context) {
        this(context, null);
    }

    public SettingMainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so the layout is inflated and wired whether the
     * view is created in code or from XML.
     */
    public SettingMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, this view becomes the parent of the inflated layout, which is
        // why the findViewById calls below find its children.
        inflater.inflate(R.layout.v4_setting_main, this, true);
     
        mContext = context;

        mBadgeView = new BadgeView(context);

        // 提示框相关变量
  		this.mRequestHelper = AppConfig.getRequestHelper(TAG);
  		this.mDialog = new MPSWaitDialog(mContext, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
  			
  			@Override
  			public void onCancel() {
  				mRequestHelper.cancelRequest();
  			}
  		});
  		
        mAlarmLayout = (LinearLayout) findViewById(R.id.ll_alarmsetting_select_time);
        
        mWheelView_hour =(WheelView)findViewById(R.id.wv_alarmsetting_hour);
        mWheelView_min = (WheelView)findViewById(R.id.wv_alarmsetting_min);
        
        mSetting_alarm_cancel = (TextView) findViewById(R.id.setting_alarm_cancel);
        mSetting_alarm_ok = (TextView) findViewById(R.id.setting_alarm_ok);
        
        mSetting_alarm_time = (TextView) findViewById(R.id.setting_alarm_time);
        
        mTitleLeftBtn = (RelativeLayout) findViewById(R.id.setting_main_title_leftbtn);
        mTitleCenterText = (TextView) findViewById(R.id.setting_main_title_centertext);
        mHeadIcon = (RoundedImageView) findViewById(R.id.setting_usericon);
        mHeadDefaultIcon = (TextView) findViewById(R.id.setting_usericon_default);
        mUsername = (TextView) findViewById(R.id.setting_account);
        mMobileNum = (TextView) findViewById(R.id.setting_mobile);
        mVersionCode = (TextView) findViewById(R.id.version_code);
        mEncampmentName = (TextView) findViewById(R.id.setting_encampment_name);
        mServiceHotline = (TextView) findViewById(R.id.service_hotline);
        mHotlineView = findViewById(R.id.hotline_view);
        mHeadArea = (RelativeLayout) findViewById(R.id.setting_head_layout);
        mThemeArea = (RelativeLayout) findViewById(R.id.setting_theme_layout);
        mMoreArea = (RelativeLayout) findViewById(R.id.setting_more_layout);
        mEncampmentArea = (RelativeLayout) findViewById(R.id.setting_encampment_layout);
        mAboutUsArea = (RelativeLayout) findViewById(R.id.setting_aboutus_layout);
        mVersionArea = (RelativeLayout) findViewById(R.id.version_code_view);
        mAlarmBtn = (RelativeLayout) findViewById(R.id.setting_alarm_btn);
        mLogoutBtn = (TextView) findViewById(R.id.setting_logout_btn);
        mPushSwitch = (UISwitchButton) findViewById(R.id.setting_push_switch);
        mAlarmSwitch = (UISwitchButton) findViewById(R.id.setting_alarm_switch);

        mAlarmBtn.setOnClickListener(this);
        mTitleLeftBtn.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
        mHeadArea.setOnClickListener(this);
        mThemeArea.setOnClickListener(this);
        mMoreArea.setOnClickListener(this);
        mEncampmentArea.setOnClickListener(this);
        mAboutUsArea.setOnClickListener(this);
        mSetting_alarm_ok.setOnClickListener(this);
        mSetting_alarm_cancel.setOnClickListener(this);
        mServiceHotline.setOnClickListener(this);

        // The encampment row appears only in the FUTURE_PACKAGE build and is hidden in all others.
        if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            mEncampmentArea.setVisibility(VISIBLE);
        } else {
            mEncampmentArea.setVisibility(GONE);
        }

        // For custom login pages or the FUTURE_PACKAGE build, about-us is hidden and the fixed
        // version row plus hotline are shown. Otherwise the version row is hidden and about-us
        // stays.
        if (AppConfig.isCustomLoginPage() || AppConfig.getPackage().equals(AppConfig.FUTURE_PACKAGE)) {
            mAboutUsArea.setVisibility(GONE);
            mVersionCode.setText("V3.0.0(4.8.3)");
            AppBuilder.configHotline(mHotlineView);
        } else {
            mVersionArea.setVisibility(GONE);
        }

        // 下划线（文字下方）
        mServiceHotline.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // 抗锯齿
        mServiceHotline.getPaint().setAntiAlias(true);

		// Assigned before setUserHeader below, because the default avatar is drawn from this name
		// when no icon URL is stored.
		mShowName = AppConfig.getShowName();
        mUsername.setText(mShowName);
		String mobileNum = Preferences.getString("phone", "");
        mMobileNum.setText(mobileNum);
		String headUrl = Preferences.getString("icon", "");
        
		setUserHeader(headUrl);
	    mTitleCenterText.setText(ralrano.core.R.string.setting_my);
	    
		String orgId = Preferences.getString("org_id", "");
		String orgCheckedId = Preferences.getString("org_checked_id", null);
	    // When no checked org is stored, the default is null, and the default text is shown.
	    if (orgCheckedId == null || orgId.equals(orgCheckedId)) {	// 当前组织，未被切换
	    	mEncampmentName.setText(mContext.getString(ralrano.core.R.string.setting_my_encampment));
	    } else {
	    	//setting界面显示的是切换组织后的组织名称。
	        String orgCheckedName = Preferences.getString("org_checked_name", null);
			mEncampmentName.setText(orgCheckedName);
	    }

        // Defaults to true when never stored, so push starts enabled on first run.
        boolean pushable = Preferences.getBoolean("can_push", true);
        mPushSwitch.setChecked(pushable);
        mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag and the JPush state follow the switch together: checked resumes
                // push, unchecked stops it, both through the application context.
                Preferences.putBoolean("can_push", isChecked);
                if(isChecked){
                	JPushInterface.resumePush(mContext.getApplicationContext());
                }else{
                	JPushInterface.stopPush(mContext.getApplicationContext());
                }

            }
        });
        
        boolean alarmable = Preferences.getBoolean("can_alarm", true);
        // In the CCFALM_PACKAGE build the switch is shown unchecked and the alarm row is hidden.
        // The stored can_alarm value itself is not changed here.
        if(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)){
        	alarmable = false;
        	mAlarmBtn.setVisibility(View.GONE);
        }
        mAlarmSwitch.setChecked(alarmable);
        mAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
        	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
        	{
        		// Only the preference flag is written. Any reminder already scheduled with
        		// AlarmManager is neither cancelled nor rescheduled by this switch.
        		Preferences.putBoolean("can_alarm", isChecked);
        	}
        });
        mWheelView_hour.setCyclic(true);
        mWheelView_hour.setVisibleItems(3);
        // Because the adapter starts at 0, a wheel index equals the hour it shows, so
        // setCurrentItem(h) and getCurrentItem() read directly as hours. The minute wheel works
        // the same way over 0..59.
        mWheelView_hour.setAdapter(new NumericWheelAdapter(0,23,"%02d"));
        
        mWheelView_min = (WheelView)findViewById(R.id.wv_alarmsetting_min);
        mWheelView_min.setCyclic(true);
        mWheelView_min.setVisibleItems(3);
        mWheelView_min.setAdapter(new NumericWheelAdapter(0,59,"%02d"));
        mWheelView_hour.setLabel(mContext.getString(ralrano.core.R.string.hour));
        mWheelView_min.setLabel(mContext.getString(ralrano.core.R.string.minute));
        
        //判读是否设置过闹钟
      	int seconds = Preferences.getInt("my_alarm_id",-1);
      	// The stored value is minutes since midnight. For example, 1290 gives 1290/60 = 21 and
      	// 1290%60 = 30, so the label reads "21:30" and the wheels sit at 21 and 30.
      	if(seconds != -1){
      		mSetting_alarm_time.setText(new StringBuilder().append(GeneralTools.intTo2String(seconds/60)).append(":").append(GeneralTools.intTo2String(seconds%60)).toString());
      		mWheelView_hour.setCurrentItem(seconds/60);
      		mWheelView_min.setCurrentItem(seconds%60);
      	}else
      	{
      		// First run: 1260 = 21*60 + 0 minutes. The wheels are positioned before setAlarmData
      		// runs, because it reads them, stores the value again and schedules the reminder.
      		mSetting_alarm_time.setText("21:00");
      		Preferences.putInt("my_alarm_id", 1260);//默认晚上21点提醒
      		mWheelView_hour.setCurrentItem(21);
      		mWheelView_min.setCurrentItem(0);
      		setAlarmData();
      	}
    }

    /**
     * Lets the host show a new organization name, for example after the user switches
     * organizations, without rebuilding the view.
     */
    public void setEncampmentName(String encampmentName) {
        mEncampmentName.setText(encampmentName);
    }

    /**
     * Callbacks the host implements for the navigation rows and the title button. This view does
     * not navigate for these rows itself.
     */
    public interface OnMainComponentClickListener {
        public void onMenuClick();

        public void onOpenHead();

        public void onOpenTheme();

        public void onOpenMore();

        public void onOpenEncampment();

        public void onOpenAboutUs();
    }

    private OnMainComponentClickListener mListener;

    public void setOnMainComponentClickListener(OnMainComponentClickListener listener) {
        mListener = listener;
    }
    
    /**
     * Every branch is gated on mListener, so without a listener even the picker, hotline and
     * logout taps do nothing.
     */
    public void onClick(View v) {
        if (mListener != null) {
            if (v == mTitleLeftBtn) {
                mListener.onMenuClick();
            } else if (v == mHeadArea) {
                mListener.onOpenHead();

            } else if (v == mThemeArea) {
                mListener.onOpenTheme();
            } else if (v == mMoreArea) {
                mListener.onOpenMore();
            } else if (v == mEncampmentArea) {
                mListener.onOpenEncampment();
            } else if (v == mAboutUsArea) {
                // Ignored while the alarm picker is open, so the panel cannot be left showing
                // behind another screen.
                if (!mIsAlarmShow) {
                    mListener.onOpenAboutUs();
                }
            } else if (v == mLogoutBtn) {
            	if(!mIsAlarmShow)
            	{
            		showLogoutDialog();
            	}
            	
            } else if(v == mAlarmBtn){
            	// The alarm row toggles the picker open or closed.
            	setAlarmLayout();
            	
            } else if(v == mSetting_alarm_cancel){
            	// Cancel only closes the panel and saves nothing. The wheels keep whatever
            	// positions the user scrolled them to.
            	setAlarmLayout();
            	
            } else if(v == mSetting_alarm_ok){
            	// OK closes the panel first, then saves and schedules the time currently shown on
            	// the wheels.
            	setAlarmLayout();
            	setAlarmData();
            }else if(v == mServiceHotline){
            	callHotline();
            }
        }
    }
    
    private void callHotline(){
    	// Places the call directly when CALL_PHONE is granted. Otherwise it falls back to
    	// ACTION_DIAL, which opens the dialer with the number filled in but does not place the
    	// call.
    	Intent callIntent = new Intent(mContext.checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE)
    			== PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL,Uri.parse("tel://4000000000"));
    	mContext.startActivity(callIntent);
    }
    
    private void setAlarmData()
    {
    	// Wheel indexes equal the displayed values, so these are the hour (0..23) and the minute
    	// (0..59).
    	int hour = mWheelView_hour.getCurrentItem();
    	int min = mWheelView_min.getCurrentItem();
    	
		mSetting_alarm_time.setText(new StringBuilder().append(GeneralTools.intTo2String(hour)).append(":").append(GeneralTools.intTo2String(min)).toString());
		GeneralTools.dazhi("闹钟设置的时间--->"+hour+":"+min);
		// Stored as minutes since midnight, for example 7:05 gives 7*60 + 5 = 425, which initViews
		// decodes with /60 and %60.
		Preferences.putInt("my_alarm_id", hour*60+min);
		
		/** 闹钟 begin */
		Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Moves a time that has already passed today to tomorrow. At 22:30, choosing 21:00
        // schedules tomorrow at 21:00, while choosing 23:00 schedules tonight.
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
		// Cancelling first ensures that only the newly chosen time stays pending.
		removeAlarmManager(mContext);//先移除原先的闹钟
		Intent intent = new Intent(mContext, AlarmsReceiver.class).setAction(AlarmsReceiver.ACTION_ALARM_RECEIVER);
		// Uses the same component, action and request code 0 as removeAlarmManager, so both build
		// matching PendingIntents and the cancel there finds this alarm.
		PendingIntent pi = PendingIntent.getBroadcast(
				mContext, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// A one-shot RTC_WAKEUP alarm wakes the device and fires once. Nothing in this view
		// schedules the next day's reminder afterwards.
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				c.getTimeInMillis(),
				pi);
		/** 闹钟 end */
    }

    /**
     * Rebuilds the same PendingIntent that setAlarmData registers, so AlarmManager.cancel removes
     * that pending reminder. When none is scheduled, the cancel has nothing to match.
     */
    public void removeAlarmManager(Context ctx) {
        Intent intent = new Intent(mContext, AlarmsReceiver.class).setAction(AlarmsReceiver.ACTION_ALARM_RECEIVER);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }
    
	private void setAlarmLayout(){
		// The panel slides in when hidden and out when visible, and mIsAlarmShow is updated in
		// step so onClick knows the current state.
		if(mAlarmLayout.getVisibility() != View.VISIBLE){
	        Animation pushIn = AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_in_3s);
	        mAlarmLayout.setAnimation(pushIn);
			mAlarmLayout.setVisibility(View.VISIBLE);
			mIsAlarmShow = true;
		}else{
	        Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_out_3s);
	        mAlarmLayout.setAnimation(pushOut);
			mAlarmLayout.setVisibility(View.GONE);
			mIsAlarmShow = false;
		}
		
	}

    private void showLogoutDialog() {
    	// Confirm dismisses the dialog and starts logout(); cancel only dismisses it.
    	MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
    	builder.setTitle(ralrano.core.R.string.login_out_title);
    	builder.setMessage(ralrano.core.R.string.login_out_msg);
    	builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				logout();
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	protected void logout() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Shown for the length of the request. Cancelling it cancels the request through
		// mRequestHelper.
		mDialog.show();
		
		Map<String, Object> params = new HashMap<String, Object>();
		String deviceId = Preferences.getString("device_id", "");
		// The stored device id is the only request parameter and is sent as an empty string if
		// none was saved.
		params.put("device", deviceId);
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// User info is cleared before the login screen starts, so that screen does not see
				// the old session.
				LoginTools.clearUserInfoOnLogoutSuccessed();

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Tells the login screen it was opened by a logout.
				bundle.putBoolean("if_login_out", true);
				intent.putExtras(bundle);
				
				// Starbucks and QHTF builds use the Starbucks login pager. Other builds use the
				// custom pager when AppConfig.isCustomLoginPage() is true, and the standard
				// MPSLoginPager otherwise.
				if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())
						|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {	//星巴克界面登录
					intent.setClass(mContext, MPSLoginPager_StarBucks.class);
				} else {
					if (AppConfig.isCustomLoginPage()) { // 自定义登录页
						intent.setClass(mContext, MPSLoginPager_Custom.class);
					} else { // 普通本地登录
						intent.setClass(mContext, MPSLoginPager.class);
					}
				}
				// The host activity is finished after the login screen starts, so Back cannot
				// return to settings. The cast requires this view's context to be an Activity.
				mContext.startActivity(intent);

				((Activity) mContext).finish();
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				
				// HTTP 401 or 403 shows the token-expired alert and returns without offering a
				// retry. Any other failure, including one with no network response, reaches the
				// retry dialog.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) { // token过期、账号登录其他地方
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				
				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(ralrano.core.R.string.logtou_failed);
				// Retry calls logout() again, which shows the wait dialog and sends a fresh
				// request.
				builder.setOnPositiveClickListener(ralrano.core.R.string.logtou_again, new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						
						// 重新退出
						logout();
					}
				});
				builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
				builder.create().show();
			}
		};
        // Posts to the host's user/logout/ path with the default timeout. The success and error
        // listeners above handle the outcome.
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/logout/", params, AppConfig.DEFAULT_HTTP_TIMEOUT,
                true, success, error);
	}

	public void setUserHeader(String headUrl) {
		// When a URL is present, the remote image is shown with the default icon drawable as its
		// fallbacks. Otherwise a text-based default header built from mShowName replaces it.
		if (!GeneralTools.isEmpty(headUrl)) {
			mHeadIcon.setVisibility(View.VISIBLE);
			mHeadDefaultIcon.setVisibility(View.GONE);
			MPSImageLoader.showHttpImage(headUrl, mHeadIcon, R.drawable.user_default_icon, R.drawable.user_default_icon, R.drawable.user_default_icon);
		} else {
			mHeadIcon.setVisibility(View.GONE);
			mHeadDefaultIcon.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
		}
	}

    public void setCountLabel(int size) {
        // A count of zero or less hides the badge and returns before any badge setup runs.
        if (size <= 0) {
            mBadgeView.setVisibility(View.GONE);
            return;
        }
        mBadgeView.setVisibility(View.VISIBLE);
        mBadgeView.setBadgeCount(size);
        // The badge is attached to the title's left button, so it shows over the menu button, with
        // red text on a white background.
        mBadgeView.setTargetView(mTitleLeftBtn);
        mBadgeView.setTextColor(Color.parseColor("#ff0000"));
        mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
    }
}
