/*
 * Shows one news item in an Android screen. It reads the news id, an initial comment count and a
 * restart flag from the launching intent, then fetches the item's JSON with Volley. The result
 * fills a WebView with the HTML body and sets the header, cover, praise and comment views.
 * Praising and commenting send further requests through the same request helper and wait dialog.
 * On success they notify the news list's refresh listener. Flags from the fetch decide which
 * buttons appear and whether share data is built, and a fetch interrupted by onPause is sent again
 * in onResume.
 */
package com.ralrano.model.news;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.listeners.OnNewsRefreshListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.ralrano.views.SharedDialog;
import com.nineoldandroids.view.ViewPropertyAnimator;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself through the static listeners proxy so onEncampmentChanged can be called on the
 * current screen.
 */
public class MPSNewsDetailPager extends BaseActivity implements View.OnClickListener, OnEncampmentChangedListener {

	private static final String TAG = MPSNewsDetailPager.class.getSimpleName();

	private VolleyRequestHelper mRequestHelper;

    private MPSWaitDialog mDialog;
    
    private ImageView mBackBtn;
    
    private ImageView mShareBtn;
    
    private ImageView mPraiseIcon;
    
    private LinearLayout mPraiseBtn;
    
    private TextView mPraiseCountTv;
    
    private LinearLayout mCommentBtn;
    
    private TextView mCommentCountTv;
    
    private TextView mNewsTitleTv;
    
    private TextView mNewsLabelTv;
    
    private TextView mNewsTimeTv;
    
    private ImageView mNewsThumbIv;
    
    /**
     * Set in initViews to the most recently created instance and cleared when that instance is
     * destroyed.
     */
    public static Context mContext;
    
    private LinearLayout mWebContainer;
    
    private WebView mWebView;
    
    /**
     * Comes from the "news_id" extra and is 0 when that extra is absent; it is used in the detail,
     * comment and share URLs.
     */
    private int mNewsId;
    
    /**
     * Taken only from the intent and displayed by updateView; posting a comment updates the text
     * view but never this field.
     */
    private int mCommentCount;

    private int mPraiseCount;
    
    /**
     * Stays -1 until the fetch supplies praise.id, so a praise toggle sent before that targets
     * "news/praise/-1/".
     */
    private int mPraiseId = -1;
    
    /**
     * Flipped only after the server answers a toggle with code 0, so it mirrors the server state.
     */
    private boolean mIsPraise;
    
    /**
     * True only while the detail GET is pending; onPause reads it to decide whether a reload is
     * owed.
     */
    private boolean mDetailLoading;
    
    /**
     * Set when onPause interrupts the detail fetch and cleared by onResume after it re-fetches
     * once.
     */
    private boolean mDetailCancelled;
    
    private boolean mCommentAble;
    
    private boolean mShareAble;
    
    /**
     * When true, leaving this screen by the back button or back key first starts MPSMainPager.
     */
    private boolean mReStartApp;
    
    private LinearLayout mQuickReturnView;
    
    /**
     * Tracks whether the bottom bar sits at translationY 0, so each direction animates only once
     * per change.
     */
    private boolean mBarIsShowing = true;
    
    private ReportParams reportParams;
    
    private String mNewsTitle;
    
    private String mNewsLable;
    
    private String mNewsTime;
    
    private String mNewsThumb;
    
    /**
     * Stays null until a fetch reports share_able 1, which is also the only case that makes the
     * share button visible.
     */
    private ShareModel mModel;
    
    private SharedDialog shareDialog;
    
    private LinearLayout mRightMenuLay;
    
    private ScrollView mScroll;
    
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnEncampmentChangedListener.class);
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_news_detail_pager);
		// Without extras the fields keep their defaults: id 0, count 0, no restart.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mNewsId = bundle.getInt("news_id");
			mCommentCount = bundle.getInt("news_comment_count", 0);
			
			mReStartApp = bundle.getBoolean("news_re_start", false);
		}
		// Views must exist before initData, because its callbacks write into them.
		initViews();
		initData(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		mContext = this;
		
		listeners.addListener(this);
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
    	// Cancelling the wait dialog clears the loading flag and cancels requests, so a later
    	// onPause will not schedule a reload.
    	mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mDetailLoading = false;
				mRequestHelper.cancelRequest();
			}
		});
		
		mBackBtn = (ImageView) findViewById(R.id.title_back_btn);
		mShareBtn = (ImageView) findViewById(R.id.news_share_btn);
		mPraiseIcon = (ImageView) findViewById(R.id.news_praise_icon);
		mPraiseBtn = (LinearLayout) findViewById(R.id.news_praise_btn);
		mPraiseCountTv = (TextView) findViewById(R.id.news_praise_count);
		mCommentBtn = (LinearLayout) findViewById(R.id.news_comment_btn);
		mCommentCountTv = (TextView) findViewById(R.id.news_comment_count);
		
		mWebContainer = (LinearLayout) findViewById(R.id.news_webview_container);
		
		mQuickReturnView = (LinearLayout) findViewById(R.id.news_edit_bottom_layout);
		mRightMenuLay = (LinearLayout) findViewById(R.id.right_menu_lay);
		mBackBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mPraiseBtn.setOnClickListener(this);
		mCommentBtn.setOnClickListener(this);
		mQuickReturnView.setOnClickListener(this);
		mNewsTitleTv = (TextView) findViewById(R.id.news_title);
		mNewsLabelTv = (TextView) findViewById(R.id.news_label);
		mNewsTimeTv = (TextView) findViewById(R.id.news_time);
		mNewsThumbIv = (ImageView) findViewById(R.id.news_thumb);
		
		// The WebView is built with the application context and added in code; onDestroy removes
		// its children and destroys it.
		mWebView = new WebView(getApplicationContext());
		
		mScroll = (ScrollView) findViewById(R.id.news_page_scroll);
		// Slide the bottom comment bar out while scrolling down, back in while scrolling up
		mScroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getHistoricalY(0) needs at least one batched sample. It is the oldest point of
				// this move batch; for example startY 400 and endY 380 means the finger moved up,
				// so the bar slides down by its own height.
				if(event.getHistorySize() > 0){
					float startY = event.getHistoricalY(0);
					float endY = event.getY();
					if(startY > endY){
						if (mBarIsShowing) {
							int navbarHeight = mQuickReturnView.getHeight();
							ViewPropertyAnimator.animate(mQuickReturnView)
									.setDuration(200).translationY(navbarHeight);
							mBarIsShowing = false;
						}
					}else {
						if(!mBarIsShowing){
							ViewPropertyAnimator.animate(mQuickReturnView)
							.setDuration(200).translationY(0);
							mBarIsShowing = true;
						}
					}
				}
				// Returning false leaves the ScrollView to do its normal scrolling.
				return false;
			}
		});
		
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// This second call replaces LOAD_DEFAULT, so pages load with LOAD_NO_CACHE.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
		});
		
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Consuming the long click keeps the WebView's default long-press handling from
				// running.
				return true;
			}
		});
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mWebContainer.addView(mWebView, params);
	}
	
	public void refreshCommentCount(int count) {
		// Only changes the label; mCommentCount keeps its intent value.
		mCommentCountTv.setText(count + "");
	}
	
	/**
	 * 加载数据
	 * @param showDialog
	 */
	private void initData(boolean showDialog) {
		// The dialog is created in initViews, so initData must run after it.
		if (showDialog && mDialog != null) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDetailLoading = false;
				mDialog.dismiss();
				// The news list is told to refresh before the views are filled, even when the
				// response is null.
				OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
				if(listener != null){
					listener.onNewsRefresh();
				}
				if (response != null) {
					updateView(response);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDetailLoading = false;
				mDialog.dismiss();
				// Only HTTP 401 or 403 leads to the expired-token alert; other failures leave the
				// screen empty with no message.
				if(error != null && error.networkResponse != null){
					int code = error.networkResponse.statusCode;
					if(code == 401 || code == 403){
                		LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
                	}
				}
			}
		};
		mDetailLoading = true;
		// GET with a 5000 ms timeout; for id 42 the path is host + "news/42/".
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "news/" + mNewsId + "/", 5 * 1000, true, success, error);
	}
	
	private void initShare() {
		// Runs at the end of updateView, so title, label, thumb and id are already set when the
		// share model is built.
		if (mShareAble) {
        	reportParams = new ReportParams();
        	reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
        	reportParams.setId(mNewsId + "");
        	reportParams.setToken(Preferences.getString("token", ""));
        		mModel = new ShareModel();
        		
        		mModel.setUrl("news/" + mNewsId + "/");
				mModel.setTitle(mNewsTitle);
				mModel.setDescription(mNewsLable);
				// optString returns "" rather than null for a missing key, so after updateView
				// this check always passes and pic may be "".
				if (mNewsThumb != null) {
					mModel.setPic(mNewsThumb);
				}
				mModel.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
				mModel.setShareLink(SharedDialog.getShareLinkUrl("news", reportParams.getId(), mModel.getPic()));
        }
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields bound in initViews.
		if (v == mBackBtn) {
			if (mReStartApp) {
				Intent intent = new Intent(this, MPSMainPager.class);
				startActivity(intent);
			}
			finish();
		} else if (v == mShareBtn) {
			// The share button is visible only when mShareAble built mModel and reportParams, so
			// both are non-null here.
			shareDialog = new SharedDialog(this, mModel, reportParams, "news", null);
			shareDialog.show();
		} else if (v == mPraiseBtn) {
			togglePraiseStatus();
		} else if (v == mCommentBtn) {
			Intent intent = new Intent(this, MPSNewsCommentPager.class);
			intent.putExtra("news_id", mNewsId);
			startActivity(intent);
		} else if (v == mQuickReturnView) {
			ActNoticeWriteDialog dialog = new ActNoticeWriteDialog(this, 
					new ActNoticeWriteDialog.OnCloseListener() {
						@Override
						public void close(Dialog dialog) {
							dialog.dismiss();
						}
					}, 
					new ActNoticeWriteDialog.OnDoneListener() {
						@Override
						public void done(Dialog dialog, String inputText) {
							dialog.dismiss();
							// The text is kept in a field because submitComment reads it there,
							// which also lets the retry dialog resend the same text.
							mCommentText = inputText;
							submitComment();
						}
					},
					ralrano.core.R.string.act_notice_comment_title, 
					ralrano.core.R.string.act_notice_write_comment_hint);
			dialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Same exit path as the title back button.
		if (mReStartApp) {
			Intent intent = new Intent(this, MPSMainPager.class);
			startActivity(intent);
		}
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A pending detail fetch is marked as owed so onResume can request it again. cancelRequest
		// then runs on every pause, which also drops any praise or comment request in flight.
		if (mDetailLoading) {
			mDetailLoading = false;
			mDetailCancelled = true;
			mDialog.dismiss();
		}
		// 取消网络请求
		mRequestHelper.cancelRequest();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-fetches with the dialog only when onPause actually interrupted a fetch.
		if (mDetailCancelled) {
			mDetailCancelled = false;
			initData(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		listeners.removeAllListeners();
		// Clears the static context only if it still points at this instance, so a newer
		// instance's reference survives.
		if (mContext == this) {
			mContext = null;
		}
		mWebView.removeAllViews();
		mWebView.destroy();
		super.onDestroy();
	}
	
    /**
     * 切换赞的状态
     */
    private void togglePraiseStatus() {
    	mDialog.show();
		Map<String, Object> params = new HashMap<String, Object>();
    	// Sends "0" to remove an existing praise and "1" to add one, based on the current local
    	// state.
    	params.put("praise", mIsPraise ? "0" : "1");
    	Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
 			@Override
 			public void onResponse(JSONObject response) {
 				mDialog.dismiss();
 				if (response != null) {
 					int code = response.optInt("code");
 					// optInt yields 0 for a missing "code", so a reply without that key also
 					// counts as success.
 					if(code == 0){
 						OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
 						if(listener != null && listener instanceof OnNewsRefreshListener){
 							listener.onNewsRefresh();
 						}
 						// The count is adjusted locally instead of being re-fetched; for example 5
 						// unpraised becomes 6 with the active icon, and a second success brings it
 						// back to 5.
 						mIsPraise = !mIsPraise;
 						if(mIsPraise){
 							mPraiseIcon.setImageResource(R.drawable.ic_v4_favorite_active);
 							mPraiseCount++;
 							mPraiseCountTv.setText(mPraiseCount + "");
 							GeneralTools.showToast(MPSNewsDetailPager.this, ralrano.core.R.string.act_notice_praise_add, Gravity.CENTER);
 						}else{
 							mPraiseCount--;
 							mPraiseCountTv.setText(mPraiseCount + "");
 							mPraiseIcon.setImageResource(R.drawable.ic_v4_favorite_normal);
 						}
 					}else{
 						GeneralTools.showToast(MPSNewsDetailPager.this, ralrano.core.R.string.act_notice_praise_error, Gravity.CENTER);
 					}
 				}
 			}
 		};
 		Response.ErrorListener error = new Response.ErrorListener() {
 			@Override
 			public void onErrorResponse(VolleyError error) {
 				mDialog.dismiss();
				// Every failure shows the error toast, and 401 or 403 additionally shows the token
				// alert.
				GeneralTools.showToast(MPSNewsDetailPager.this, ralrano.core.R.string.act_notice_praise_error, Gravity.CENTER);
				if(error != null && error.networkResponse != null){
					int code = error.networkResponse.statusCode;
					if(code == 401 || code == 403){
                		LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
                	}
				}
 			}
 		};
 		// PUT to host + "news/praise/<mPraiseId>/" with a 5000 ms timeout.
 		mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "news/praise/" + mPraiseId + "/", params , 5 * 1000, true, success, error);
 	}
    
    /**
     * Holds the last text from the write dialog between the dialog and the POST, and for any
     * retry.
     */
    private String mCommentText;
    
	private void submitComment() {
    	mDialog.show();
		Map<String, Object> params = new HashMap<String, Object>();
    	params.put("comment", mCommentText);
    	Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
 			@Override
 			public void onResponse(JSONObject response) {
 				mDialog.dismiss();
 				if (response != null) {
 					String code = response.optString("code");
 					// Only the string code "40201" is treated as rejected input. Any other code,
 					// including none, counts as success and reads comment_num, which is 0 when
 					// absent.
 					if("40201".equals(code)){
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSNewsDetailPager.this);
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(ralrano.core.R.string.send_question_input_error);
						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
						builder.create().show();
 					}else{
 						int commentCount = response.optInt("comment_num");
 						mCommentCountTv.setText(commentCount + "");
 						OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
 						if(listener != null){
 							listener.onNewsRefresh();
 						}
 						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSNewsDetailPager.this);
 						builder.setTitle(ralrano.core.R.string.dialog_general_title);
 						// The success message depends on the app package.
 						if(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)){
 							builder.setMessage(ralrano.core.R.string.act_notice_comment_success);
 						}else{
 							builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_success);
 						}
 						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
 						builder.create().show();
 					}
 				}
 			}
 		};
 		Response.ErrorListener error = new Response.ErrorListener() {
 			@Override
 			public void onErrorResponse(VolleyError error) {
 				mDialog.dismiss();
 				// A failure with HTTP status shows only the 401/403 alert, while one without a
 				// network response, such as a timeout, offers to send the same text again.
 				if(error != null && error.networkResponse != null){
					int code = error.networkResponse.statusCode;
					if(code == 401 || code == 403){
                		LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
                	}
				}else{
 					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSNewsDetailPager.this);
 					builder.setTitle(ralrano.core.R.string.dialog_general_title);
 					builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_failed);
 					builder.setOnPositiveClickListener(ralrano.core.R.string.act_notice_comment_again, new MPSAlertInterface.PositiveClickListener() {
 						@Override
 						public void onPositiveClick(Dialog dialog) {
 							dialog.dismiss();
 							submitComment();
 						}
 					});
 					builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
 					builder.create().show();
 				}
 			}
 		};
 		// POST with a JSON body and a 10000 ms timeout; the news id goes in the query string.
 		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "news/comment/?news=" + mNewsId, params , 10 * 1000, true, success, error);
 	}

	private void updateView(JSONObject response) {
		// A missing "content" gives "", which loads an empty page; with no base URL the HTML is
		// loaded as data.
		final String contentTxt = response.optString("content").trim();
		mWebView.loadDataWithBaseURL(null, contentTxt, "text/html", "utf-8", null);
		
		JSONObject praiseJson = response.optJSONObject("praise");
		// The praise block is optional; without it the previous values stay, which on first load
		// are id -1, not praised and count 0.
		if (praiseJson != null) {
			mPraiseId = praiseJson.optInt("id", -1);
			mIsPraise = praiseJson.optBoolean("praise", false);
			mPraiseCount = praiseJson.optInt("praise_number", 0);
		}
		mPraiseIcon.setImageResource(mIsPraise ? R.drawable.ic_v4_favorite_active : R.drawable.ic_v4_favorite_normal);
		mNewsTitle = response.optString("name");
		mNewsLable = response.optString("category_name");
		mNewsTime = response.optString("create_time");
		mNewsThumb = response.optString("big_cover");
		mNewsTitleTv.setText(mNewsTitle);
		mNewsLabelTv.setText(mNewsLable);
		mNewsTimeTv.setText(GKUtils.getFormatDate(this, mNewsTime));
		// An empty cover URL shows the loading placeholder instead of starting an image request.
		if (GeneralTools.isEmpty(mNewsThumb)) {
			mNewsThumbIv.setImageResource(R.drawable.display_image_onloading_small);
		} else {
			MPSImageLoader.showHttpImage(mNewsThumb, mNewsThumbIv , true);
		}
		// The comment count comes from the intent, not from this response.
		mCommentCountTv.setText(mCommentCount + "");
		mPraiseCountTv.setText(mPraiseCount + "");
		
		mCommentAble = response.optBoolean("is_comment", false);
		int shareAble = response.optInt("share_able");
		// Sharing is allowed only when share_able is exactly 1; a missing key reads as 0.
		mShareAble = (shareAble == 1);
		
		// The right menu is only ever made visible here, never hidden, when commenting is off.
		if(mCommentAble){
			mRightMenuLay.setVisibility(View.VISIBLE);
			mCommentBtn.setVisibility(View.VISIBLE);
			mPraiseBtn.setVisibility(View.VISIBLE);
			mQuickReturnView.setVisibility(View.VISIBLE);
		}else{
			mCommentBtn.setVisibility(View.GONE);
			mPraiseBtn.setVisibility(View.GONE);
			mQuickReturnView.setVisibility(View.GONE);
		}
		
		if(mShareAble){
			mRightMenuLay.setVisibility(View.VISIBLE);
			mShareBtn.setVisibility(View.VISIBLE);
		}else{
			mShareBtn.setVisibility(View.GONE);
		}
		// For this package the bar's visibility is recomputed from role and organisation,
		// overriding the choice just made from mCommentAble.
		if(AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())){
			onEncampmentChanged();
		}
		
		// Must run last, since it reads the title, label and thumb set above.
		initShare();
	}
	
	@Override
	public void onEncampmentChanged() {
		// Shows the bar only when commenting is allowed and either the stored role equals the
		// literal checked here, or org_id and org_checked_id are both present and equal; otherwise
		// it is hidden.
		String role_name = Preferences.getString("role_name", null);
		if("领导".equals(role_name) && mCommentAble){
			mQuickReturnView.setVisibility(View.VISIBLE);
		}else{
			String org_id = Preferences.getString("org_id", null);
			String org_checked_id = Preferences.getString("org_checked_id", null);
			if(org_id != null && org_checked_id != null && org_id.equals(org_checked_id) && mCommentAble){
				mQuickReturnView.setVisibility(View.VISIBLE);
			}else{
				mQuickReturnView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fling and single tap move the bottom bar only while commenting is allowed, using the same
	 * mBarIsShowing flag as the scroll listener.
	 */
	class WebViewGestureListener implements GestureDetector.OnGestureListener {
		
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	                           float velocityY) {
	        // The first event of a fling can be null, and then nothing moves.
	        if (e1 != null && e2 != null) {
				if (mCommentAble) {
					float startY = e1.getY();
					float endY = e2.getY();

					// An upward fling hides the bar and a downward one shows it; equal start and
					// end points change nothing.
					if (startY > endY) {
						if (mBarIsShowing) {
							int navbarHeight = mQuickReturnView.getHeight();
							ViewPropertyAnimator.animate(mQuickReturnView)
									.setDuration(200).translationY(navbarHeight);
							mBarIsShowing = false;
						}
					}

					if (startY < endY) {
						if (!mBarIsShowing) {
							ViewPropertyAnimator.animate(mQuickReturnView)
									.setDuration(200).translationY(0);
							mBarIsShowing = true;
						}
					}
				}
			}
	        // Not consuming the event leaves normal handling of the gesture in place.
	        return false;
	    }

	    @Override
	    public boolean onDown(MotionEvent e) {
	        return false;
	    }

	    @Override
	    public void onLongPress(MotionEvent e) {
	    }

	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	                            float distanceY) {
	        return false;
	    }

	    @Override
	    public void onShowPress(MotionEvent e) {
	    }

	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
			// Each tap toggles the bar with a 300 ms animation, slower than the 200 ms used for
			// scroll and fling.
			if (mCommentAble) {
				if (mBarIsShowing) {
					int navbarHeight = mQuickReturnView.getHeight();
					ViewPropertyAnimator.animate(mQuickReturnView)
							.setDuration(300).translationY(navbarHeight);
					mBarIsShowing = false;
				} else {
					ViewPropertyAnimator.animate(mQuickReturnView)
							.setDuration(300).translationY(0);
					mBarIsShowing = true;
				}
			}
	        // Returning false leaves the tap unconsumed.
	        return false;
	    }
	}

}
