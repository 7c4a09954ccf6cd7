/*
 * Activity that shows four dashboard pages in a ViewPager, loads the boss-dashboard statistics and
 * the company service phone over Volley, and lets the user share a page or send an SMS. The
 * statistics response is pushed to the first two pages as the raw "detail" JSON, and to the cost
 * and support pages as a Gson-parsed DashBoardEntity, through each fragment class's static
 * listeners holder. The current page index decides which share link, image and text are used, and
 * which page gets data again on selection. That index is restored from Preferences in initViews
 * and saved in onDestroy. onCreate must run initViews before the requests, because getNetData and
 * getPhone use the dialog and request helper that initViews creates.
 */
package com.ralrano.model.dashboard;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.ViewPageManagerAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnDashBoradChangeListener;
import com.ralrano.listeners.OnDashBoradDataChangeListener;
import com.ralrano.modules.DashBoardEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SharedDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.CirclePageIndicator;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the click listener for the back button, the share button and the message link, and as
 * the page-change listener registered through the indicator.
 */
public class MPSDashboardPager extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public static final String TAG = MPSDashboardPager.class.getSimpleName();

    private ViewPager mViewPager;

    /**
     * Order fixes what each page index means: positions 0 to 3 also select entries in mShareImage,
     * mShareUrlList and mShareContext and the cases in onPageSelected and getReportContext, so all
     * of them must stay aligned.
     */
    private List<Fragment> mFragmentList;

    private TextView mMessage;

    private TextView mTime;

    private ImageView mBackImv;

    private ImageView nShareImg;

    private CirclePageIndicator mIndicator;

    private MPSWaitDialog mDialog;

    private SharedDialog shareDialog;

    private VolleyRequestHelper mRequestHelper;

    /**
     * Assigned only in dealWithHttpResponse after a successful parse; while it is null,
     * doChartShare does nothing and pages 2 and 3 receive null on selection.
     */
    private DashBoardEntity mDashBoardEntity;
    
    /**
     * The "detail" object of the last dashboard response; onPause treats null as not yet loaded
     * and schedules a reload.
     */
    private JSONObject mJsonObject;
    
    private ReportParams reportParams;

    /**
     * One share icon per page, in the same order as mFragmentList.
     */
    private final int[] mShareImage = new int[]{
    		R.drawable.ic_v4_wechat_icon_improved,
    		R.drawable.ic_v4_wechat_icon_activity,
    		R.drawable.ic_v4_wechat_icon_cost,
    		R.drawable.ic_v4_wechat_icon_mps};
    
    /**
     * Page-specific share file; doChartShare appends it to the web root and then appends the
     * entity's share key.
     */
    private final String[] mShareUrlList = new String[]{
    		"skill-share.html?sharekey=",
    		"activity-share.html?sharekey=",
    		"cost-share.html?sharekey=",
    		"mps-share.html?sharekey="};

    /**
     * Filled in initViews because it reads string resources through the activity; it is indexed by
     * page position like the other share arrays.
     */
    private String[] mShareContext = null;
    
    private ShareModel mModel;

    /**
     * Current page; it is restored from Preferences at start, updated in onPageSelected and
     * written back in onDestroy.
     */
    private int mPageIndex;
    
    /**
     * Default SMS recipient, kept unless getPhone receives a number that passes
     * GeneralTools.checkPhoneNumber.
     */
    private String mTelNub ="13800000000";

    /**
     * Set in onPause when no dashboard data has arrived, and consumed once by onResume.
     */
    private boolean mReloadOnResume;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_dashboard_page);
        initViews();
        initShare();
        getNetData(true);
        getPhone(false);
    }

    private void initViews(){
        mShareContext = new String[]{
        		getString(ralrano.core.R.string.dashboard_power_score),
        		getString(ralrano.core.R.string.dashboard_power_active),
        		getString(ralrano.core.R.string.super_boss_per_const),
        		getString(ralrano.core.R.string.super_boss_support_person)};
        
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the requests made through this screen's helper.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mBackImv = (ImageView)findViewById(R.id.titlebar_left_btn);
        nShareImg= (ImageView)findViewById(R.id.titlebar_right_btn);

        mMessage = (TextView)findViewById(R.id.bom_tv);
        mMessage.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);


        mMessage.setOnClickListener(this);
        mBackImv.setOnClickListener(this);
        nShareImg.setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.dash_vp);
        mFragmentList = new ArrayList<Fragment>();
        mFragmentList.add(new MPSDashMployeesFragment());
        mFragmentList.add(new MPSDashActiveFragment());
        mFragmentList.add(new MPSDashCostFragment());
        mFragmentList.add(new MPSDashSupportFragment());
        FragmentPagerAdapter adapter = new ViewPageManagerAdapter(this.getSupportFragmentManager(), mFragmentList);
        mViewPager.setAdapter(adapter);
        // A limit of 4 is at least the page count minus one, so the ViewPager keeps every page's
        // fragment alive while the user swipes.
        mViewPager.setOffscreenPageLimit(4);
        
        // The page left open last time is reopened; gestures are turned off unless it is page 0,
        // which matches onPageSelected.
        mPageIndex = Preferences.getInt("dashboard_last_preview_page", 0);
        if(mPageIndex!=0)
        	setIsGestureViewEnable(false);
        
        mViewPager.setCurrentItem(mPageIndex);

        mIndicator = (CirclePageIndicator)findViewById(R.id.pager_indicator);
        // The indicator receives the starting page and the page-change listener, so onPageSelected
        // is reached through the indicator.
        mIndicator.setViewPager(mViewPager, mPageIndex);
        mIndicator.setOnPageChangeListener(this);
    }

    private void getNetData(boolean flag){
        // A showing dialog is dismissed first so repeated calls do not stack dialogs; the dialog
        // is shown again only when flag is true.
        if(mDialog.isShowing()){
            mDialog.dismiss();
        }

        if(flag){
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if(response != null){
                    Log.v("tbp","dash data:"+response);
                    GeneralTools.dazhi("老板报告--->" + response.toString());
                    mJsonObject = response.optJSONObject("detail");
                    mTime = (TextView) findViewById(R.id.time_tv);
                    // Only the first ten characters of each timestamp, the dashed year-month-day
                    // part, are kept; dashes then become slashes to form a "begin - update" range.
                    String first = mJsonObject.optString("begin_time").substring(0, 10);
                    String second = mJsonObject.optString("update_time").substring(0, 10);
                    mTime.setText(first.replace("-", "/")+" - "+second.replace("-", "/"));
                    
                    // Each listener holder may be empty when its fragment has not registered,
                    // hence the null checks before pushing the JSON.
                    OnDashBoradDataChangeListener mylisteners1 = (OnDashBoradDataChangeListener)MPSDashMployeesFragment.listeners.getListener();
            		if(mylisteners1!=null){
            			mylisteners1.onChanged(mJsonObject);
            		}
                    // The active page too, so a restored page 1 is not left empty.
                    OnDashBoradDataChangeListener mylisteners2 = (OnDashBoradDataChangeListener)MPSDashActiveFragment.listeners.getListener();
                    if(mylisteners2!=null){
                        mylisteners2.onChanged(mJsonObject);
                    }
            		
                    // The cost and support pages get the parsed entity rather than the raw JSON.
                    dealWithHttpResponse(response);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                
                // On failure only the employees page is notified, with null.
                OnDashBoradDataChangeListener mylisteners1 = (OnDashBoradDataChangeListener)MPSDashMployeesFragment.listeners.getListener();
        		if(mylisteners1!=null){
        			mylisteners1.onChanged(null);
        		}
        		
                if(error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 or 403 status is treated as an expired token, and the shared alert is
                    // raised; other errors only close the dialog.
                    if(statusCode == 401 || statusCode == 403)
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSDashboardPager.this);
                }
            }
        };

        String httpUrl = AppConfig.getHostV3() + "statistic/boss-dashboard/";
        // The dashboard uses the V3 host, whereas getPhone uses the plain host.
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }

    private void initShare(){

        mModel = new ShareModel();
    }

    private void getPhone(boolean flag){

        if(flag){
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if(response != null){
                    try {
                        int code = response.optInt("code");
                        // The default number stays unless code is 0, detail is present and the
                        // phone number validates.
                        if(0 == code){
                            JSONObject detail = response.optJSONObject("detail");
                            if(detail != null){
                                String phone = detail.optString("service_phone");
                                if(GeneralTools.checkPhoneNumber(phone))
                                    mTelNub = phone;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403)
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSDashboardPager.this);
                }
            }
        };

        String httpUrl = AppConfig.getHost() + "company/profile/?service_phone";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }


    protected void dealWithHttpResponse(JSONObject response) {

        try {
            // Gson parses the "detail" text again; on JsonSyntaxException the assignment does not
            // happen, so any earlier entity remains in place.
            mDashBoardEntity = new Gson().fromJson(response.optString("detail"), DashBoardEntity.class);
            if(mDashBoardEntity!=null){
            	OnDashBoradChangeListener listeners1 = (OnDashBoradChangeListener)MPSDashCostFragment.listeners.getListener();
            	OnDashBoradChangeListener listeners2 = (OnDashBoradChangeListener)MPSDashSupportFragment.listeners.getListener();
            	
            	if(listeners1!=null)
            		listeners1.onChanged(mDashBoardEntity);
            	if(listeners2!=null)
            		listeners2.onChanged(mDashBoardEntity);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Requests made through the helper for this screen are cancelled when it leaves the
        // foreground, so callbacks do not touch a paused activity. Data not yet loaded is
        // requested again in onResume.
        mReloadOnResume = mJsonObject == null;
        // Cancels pending requests so their callbacks do not run while the activity is paused.
        mRequestHelper.cancelRequest();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the reload so that only one request starts per pause and
        // resume cycle.
        if(mReloadOnResume){
            mReloadOnResume = false;
            getNetData(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View v) {

        if(v == mBackImv){
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
        else if(v==nShareImg){
            // Shares whichever page is currently selected.
            doChartShare(mPageIndex);
        }
        else if(v == mMessage){
        	
            // An smsto URI opens an SMS composer addressed to the service number.
            Uri smsToUri = Uri.parse("smsto:" + mTelNub );
            Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri );

            String mCompanyName = Preferences.getString("company_name", "");
            String userNameString = AppConfig.getShowName() ;
            String phoneString = Preferences.getString("phone", "");
            // The stored phone is added in parentheses only when it is not empty, for example
            // "Name (phone)".
            if( !phoneString .equals( "" ) )
            {
                userNameString = userNameString + " (" + phoneString + ")";
            }
            // The message template receives the company name first and then the user label.
            String text = String.format(getString(ralrano.core.R.string.dashboard_send_message),mCompanyName,userNameString);
            intent.putExtra( "sms_body", text);

            startActivity( intent);
        }
    }


    public DashBoardEntity getmDashBoardEntity() {

        return mDashBoardEntity;
    }


    @Override
    public void onPageScrollStateChanged(int state) {


    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {


    }

    @Override
    public void onPageSelected(int position) {
        
        // Page selection also refreshes a page: pages 0 and 1 get the JSON through onChanged, and
        // pages 2 and 3 get the entity through onPageChanged.
        mPageIndex = position;
        switch (position) {
		case 0:{
			setIsGestureViewEnable(true);
			OnDashBoradDataChangeListener mylisteners1 = (OnDashBoradDataChangeListener)MPSDashMployeesFragment.listeners.getListener();
        	if(mylisteners1!=null){
        		mylisteners1.onChanged(mJsonObject);
        	}
		}
			break;
		case 1:{
			setIsGestureViewEnable(false);
			OnDashBoradDataChangeListener mylisteners2 = (OnDashBoradDataChangeListener)MPSDashActiveFragment.listeners.getListener();
        	if(mylisteners2!=null){
        		mylisteners2.onChanged(mJsonObject);
        	}
		}
			break;
		case 2:{
			setIsGestureViewEnable(false);
			OnDashBoradChangeListener listeners1 = (OnDashBoradChangeListener)MPSDashCostFragment.listeners.getListener();
        	if(listeners1!=null)
        		listeners1.onPageChanged(mDashBoardEntity);
		}
			break;
		case 3:{
			setIsGestureViewEnable(false);
			OnDashBoradChangeListener listeners2 = (OnDashBoradChangeListener)MPSDashSupportFragment.listeners.getListener();
        	if(listeners2!=null)
        		listeners2.onPageChanged(mDashBoardEntity);
		}
			break;
		default:
			break;
		}
    }

    private void doChartShare(int position) {

        if(mDashBoardEntity != null){
        	String LinkUrl = AppConfig.getHost();
            // Everything from "api/v1" onward is cut off the API host to get the web root; for
            // position 3 the link becomes root + "wechat/share/mps-share.html?sharekey=" + share
            // key.
            LinkUrl = LinkUrl.substring(0, LinkUrl.indexOf("api/v1"));
            LinkUrl = LinkUrl + "wechat/share/"+mShareUrlList[position] + mDashBoardEntity.getShare_key();
            mModel.setShareLink(LinkUrl);
            
            // mTime is set in the success callback before the entity is parsed, so whenever the
            // entity exists its text holds the date range.
            mModel.setTitle(mTime.getText().toString()+getString(ralrano.core.R.string.dashboard_week_report));
            // The description is the page's label followed by the report text that
            // getReportContext takes from that page's fragment.
            mModel.setDescription(mShareContext[position]+": \n"+getReportContext(position));
            
            mModel.setPic(null);
            mModel.setResourceId(mShareImage[position]);
            mModel.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
            shareDialog = new SharedDialog(this, mModel, reportParams, "dashboard",null);
            // Report sharing is turned off on the dialog before it is shown.
            shareDialog.SHARE_REPORT_ENABLE = false;
            shareDialog.show();
        }
    }

    private String getReportContext(int position){
    	
    	// Stays empty for any position outside 0 to 3.
    	String context = "";
    	
    	switch (position) {
		case 0:{
			// Each cast relies on mFragmentList holding the fragments in the order that initViews
			// adds them.
			MPSDashMployeesFragment mMployeesFragment = (MPSDashMployeesFragment)mFragmentList.get(position);
			context = mMployeesFragment.getReportInfo();
		}
			break;
		case 1:{
			MPSDashActiveFragment dashActiveFragment = (MPSDashActiveFragment)mFragmentList.get(position);
			context = dashActiveFragment.getReportInfo();
		}
			break;
		case 2:{
			MPSDashCostFragment dashCostFragment = (MPSDashCostFragment) mFragmentList.get(position);
			context = dashCostFragment.getReportInfo();
		}
			break;
		case 3:{
			MPSDashSupportFragment fragment = (MPSDashSupportFragment) mFragmentList.get(position);
			context = fragment.getReportInfo();
		}
			break;
		default:
			break;
		}
    	return context;
    }
    
    @Override
    protected void onDestroy() {
    	// Saves the page so that the next onCreate reopens it and sets the gesture state to match.
    	Preferences.putInt("dashboard_last_preview_page", mPageIndex);
    	super.onDestroy();
    }
}
