/*
 * Main screen activity that holds a sliding side menu and a content area, where only one content
 * fragment is visible at a time and the others are hidden, not removed. onCreate builds the home
 * and menu fragments in one transaction, schedules the daily reminder alarm and may open the guide
 * screen once. Each onResume refreshes the task and message badges from the server, then checks
 * the static push flags and calls switchContent to bring up the matching fragment. A new profile
 * photo goes through onActivityResult to crop and save it, then uploadHeadImg, then submitHeadImg,
 * which stores the returned icon URL and notifies the settings and menu listeners. Static state
 * (the push flags, the listener proxy and the submitted-comment id list) is shared across
 * instances, and onDestroy clears the proxy and the list.
 */
package com.ralrano.model.main;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseSlidingActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.home.MPSHomeFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.settings.MPSSettingFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.receivers.AlarmsReceiver;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SettingUserView;
import com.qiniu.qbox.net.QiNiuUploadTools;
import com.qiniu.qbox.net.UploadListener;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.imgresizer.opers.ResizeMode;
import ralrano.core.slidingmenu.lib.SlidingMenu;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as a theme listener in initComponents. The head image fades behind the content
 * and is shown only on the home fragment.
 */
public class MPSMainPager extends BaseSlidingActivity implements OnThemeChangeListener {

    public static final String TAG = MPSMainPager.class.getSimpleName();

    /**
     * Shared by every instance. onDestroy calls removeAllListeners, which drops all listeners in
     * the proxy, not only this activity.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnThemeChangeListener.class);

    /**
     * Read and reset in onResume, where a true value switches to the task fragment. onNewIntent
     * also checks it to skip the re-login path.
     */
    public static boolean jpushOpenTask = false;

    /**
     * Checked in onResume only when jpushOpenTask is false, so it waits for a later resume if both
     * are set.
     */
    public static boolean jpushOpenZhiliao = false;

    /**
     * Checked last in onResume's chain, after the task and zhiliao flags.
     */
    public static boolean jpushOpenHistory = false;

    private int mTotalCount;

    /**
     * Set from the "count" field of the homepage info response and mirrored into the menu's task
     * label.
     */
    private int mTaskCount;

    private int mZhiliaoCount;

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }

    public int getTaskCount() {
        return mTaskCount;
    }

    public void setTaskCount(int taskCount){
        this.mTaskCount = taskCount;
    }

    public int getZhiliaoCount() {
        return mZhiliaoCount;
    }

    public void setZhiliaoCount(int zhiliaoCount){
        this.mZhiliaoCount = zhiliaoCount;
    }

    /**
     * Home fragment, created in onCreate. It also receives the urgent-task result and, on resume,
     * the GEI info refresh.
     */
    private MPSHomeFragment mContentFrg;
    private MPSSlideMenuFragment mMenuContentFrg;
    /**
     * Tag of the fragment now in the content frame. switchContent uses it to find the fragment to
     * hide and to tell whether the tag really changed. onKeyDown compares it with the settings
     * tag.
     */
    private String mContentTag;

    /**
     * Created with this activity's TAG. onPause and the wait dialog's cancel action both call
     * cancelRequest on it.
     */
    private VolleyRequestHelper mRequestHelper;
    private SlidingMenu mSlidingMenu;
    /**
     * Shown while the head photo uploads. Every error path and the final server response dismiss
     * it.
     */
    private MPSWaitDialog mDialog;

    private RelativeLayout mRootView;
    private ImageView mHeadImage;
    private ImageView mOverlayImage;

    /**
     * 已提交评论的通知ID
     */
    public static List<String> mHasSubmitCommentNoticeIds = new ArrayList<String>();

    /**
     * Order matters: the theme is set before the layout inflates, and views are looked up before
     * the fragments and alarm are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView so the inflated layout picks up the configured theme.
        setTheme(MPSApplication.instance().getAppConfig().getMainThemeResId());
        setContentView(R.layout.mainpager_content_frame);

        // Runs before the fragment transaction because it needs the views from setContentView, for
        // example mRootView in onThemeChanged.
        this.initComponents();

        FragmentTransaction tr = getSupportFragmentManager()
                .beginTransaction();

        // Hides any fragments the manager already holds, such as ones restored after recreation,
        // so only the home content shows. getFragments may return null when there are none.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                tr.hide(fragment);
            }
        }

        // Fields are null on each new instance, so a fresh home fragment is made here under
        // MPSHomeFragment.TAG.
        if ( mContentFrg == null) {
            mContentFrg = new MPSHomeFragment();
            mContentTag = MPSHomeFragment.TAG;
        }

        if (mContentFrg.isAdded()) {
            tr.show(mContentFrg);
        } else {
            tr.add(R.id.content_frame, mContentFrg, mContentTag);
        }

        // set the Behind View Fragment
        setBehindContentView(R.layout.mainpager_slidemenu_frame);
        // Same transaction object as tr, so the content and menu fragments go in with a single
        // commit.
        FragmentTransaction t = tr;
        if (mMenuContentFrg == null) {
            mMenuContentFrg = new MPSSlideMenuFragment();
        }

        if (mMenuContentFrg.isAdded()) {
            t.show(mMenuContentFrg);
        } else {
            t.add(R.id.menu_frame, mMenuContentFrg, null);
        }

        t.commit();

        // set alarm
        setAlarmData();
        // The flag defaults to true, so the guide opens on the first launch. It is written false
        // before the guide starts, so it opens only once. It never opens for the package equal to
        // AppConfig.CCFALM_PACKAGE.
        SharedPreferences sp = getSharedPreferences("GuideConfig", Context.MODE_PRIVATE);
        this.showGuidePager = sp.getBoolean("ShowGuidePager", true);
        if(this.showGuidePager && !AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)){
            SharedPreferences.Editor  editor = sp.edit();
            editor.putBoolean("ShowGuidePager", false).commit();
            Intent addUserIntent = new Intent(MPSMainPager.this, MPSMainGuidePager.class);
            startActivity(addUserIntent);
        }
    }

    /**
     * Set only in onCreate from the GuideConfig preferences.
     */
    private boolean showGuidePager;

    private void initComponents() {

        // Paired with listeners.removeAllListeners in onDestroy.
        listeners.addListener(this);

        this.mRequestHelper = AppConfig.getRequestHelper(TAG);

        // Cancelling the wait dialog also cancels any pending request on the shared helper.
        this.mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        // 上报设备信息
        boolean isReport = getIntent().getBooleanExtra("report_device_info", false);
        // The device report runs only when the launching intent carries report_device_info set to
        // true.
        if (isReport) {
            LogicUtils.getInstance().reportDeviceInfoAfterLogin(this);
        }

        // The exit confirmation in onKeyDown stops this service again.
        Intent intent = new Intent(this, NetStateService.class);
        this.startService(intent);

        // 判断 APK 是否升级
        GeneralTools.checkAPKVersion(this);

        GeneralTools.initPush(this);

        // The menu slides in from the left and leaves the content showing by the behind offset. A
        // scroll scale of 1.0 moves the menu with the content, and full-screen touch lets a swipe
        // anywhere open it.
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setBehindOffset(getResources().getDimensionPixelSize(
                ralrano.core.R.dimen.default_actioncontentview_menu_width));
        mSlidingMenu.setBehindScrollScale(1.0f);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        mRootView = (RelativeLayout) findViewById(R.id.root_view);
        mHeadImage = (ImageView) findViewById(R.id.head_image);
        mOverlayImage = (ImageView) findViewById(R.id.overlay_image);

        dealWithHeadImage();

        // The stored skin_id is passed in, but onThemeChanged decides by package and by its own
        // fixed themeId.
        int theme = Preferences.getInt("skin_id", 0);
        onThemeChanged(theme);
    }

    /**
     * Starts a background download of the stored icon URL. It does nothing when no icon has been
     * saved.
     */
    public void dealWithHeadImage() {
        String imageUrl = Preferences.getString("icon", "");
        if (!GeneralTools.isEmpty(imageUrl)) {
            new DealWithHeadImageTask(imageUrl).execute();
        }
    }

    /**
     * Swaps the visible content fragment. It hides the current one by tag, toggles category bars
     * on a real change, shows or adds the new one, closes the menu, sets the head image's
     * visibility and updates the menu icons.
     */
    public synchronized void switchContent(Fragment fragment, String tag) {
        FragmentTransaction tr = getSupportFragmentManager()
                .beginTransaction();
        Fragment currentFrg = getSupportFragmentManager().findFragmentByTag(mContentTag);
        if(currentFrg != null) tr.hide(currentFrg);

        // 按包名隐藏或显示分类栏
        if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)){
            // Tags are compared with ==, so callers must pass the fragment's own TAG constant. A
            // fragment passed with that tag must be of that class, or the cast fails. Going from
            // home to task calls getCategoryViewMiss, but task to task does not.
            if (tag == MPSTaskFragment.TAG && mContentTag != MPSTaskFragment.TAG){
                MPSTaskFragment taskT = (MPSTaskFragment) fragment;
                taskT.getCategoryViewMiss();
            }
            if (tag == MPSNewsFragment.TAG && mContentTag != MPSNewsFragment.TAG){
                MPSNewsFragment taskT = (MPSNewsFragment) fragment;
                taskT.getCategoryViewMiss();
            }
            if (tag == MPSHistoryFragment.TAG && mContentTag != MPSHistoryFragment.TAG){
                MPSHistoryFragment taskT = (MPSHistoryFragment) fragment;
                taskT.getCategoryViewMiss();
            }
        }else {
            if (tag == MPSTaskFragment.TAG && mContentTag != MPSTaskFragment.TAG){
                MPSTaskFragment taskT = (MPSTaskFragment) fragment;
                taskT.getCategoryViewShow();
            }
            if (tag == MPSHistoryFragment.TAG && mContentTag != MPSHistoryFragment.TAG){
                MPSHistoryFragment taskT = (MPSHistoryFragment) fragment;
                taskT.getCategoryViewShow();
            }
        }

        // Updated before the add so the next switch finds this fragment by the same tag.
        mContentTag = tag;
        if (fragment.isAdded()) {
            tr.show(fragment);
        }else{
            tr.add(R.id.content_frame, fragment, tag);
        }

        // 强制提交 防止抛出异常
        tr.commitAllowingStateLoss();

        // Closes the side menu once a menu entry has switched the content.
        SlidingMenu sm = getSlidingMenu();
        sm.showContent();

        // The head image shows only on the home fragment and only when theme_id is 0. That is a
        // different key from the skin_id read in initComponents.
        if (MPSHomeFragment.TAG.equals(tag)) {
            int themeId = Preferences.getInt("theme_id", 0);
            if (themeId == 0) {
                mHeadImage.setVisibility(View.VISIBLE);
            } else {
                mHeadImage.setVisibility(View.GONE);
            }
        } else {
            mHeadImage.setVisibility(View.GONE);
        }

        if (mMenuContentFrg != null) {
            mMenuContentFrg.switchIconState(tag);
        }
    }

    /**
     * Refreshes both badges on every resume, then acts on at most one pending push flag.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // jpush 统计页面
        JPushInterface.onResume(this);

        getTotalCountAndUrgentTask();
        getTotalZhiliaoCount();

        // Refreshes GEI info only after isFirstGetGeiInfo reports false.
        if (mContentFrg != null && !mContentFrg.isFirstGetGeiInfo())
            mContentFrg.getGEIInfo();
        // Each flag is cleared before switching. An existing fragment is reused by tag so its
        // state survives, and a new one is made only when none is attached.
        if(jpushOpenTask){
            jpushOpenTask = false;
            String TAGX = MPSTaskFragment.TAG;
            Fragment frgX = getSupportFragmentManager().findFragmentByTag(TAGX);
            if (frgX == null) {
                frgX = new MPSTaskFragment();
            }
            switchContent(frgX, TAGX);
        } else if(jpushOpenZhiliao){
            jpushOpenZhiliao = false;
            String TAGX = MPSZhiliaoFragment.TAG;
            Fragment frgX = getSupportFragmentManager().findFragmentByTag(TAGX);
            if (frgX == null) {
                frgX = new MPSZhiliaoFragment();
            }
            switchContent(frgX, TAGX);
        } else if(jpushOpenHistory){
            jpushOpenHistory = false;
            String TAGX = MPSHistoryFragment.TAG;
            Fragment frgX = getSupportFragmentManager().findFragmentByTag(TAGX);
            if (frgX == null) {
                frgX = new MPSHistoryFragment();
            }
            switchContent(frgX, TAGX);
        }
    }

    /**
     * Cancelling here means responses to the requests started in onResume are dropped if the
     * activity pauses before they arrive.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // jpush 统计页面
        JPushInterface.onPause(this);

        this.mRequestHelper.cancelRequest();
    }

    /**
     * Clears the static comment-id list so a later main screen starts empty.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        listeners.removeAllListeners();

        mHasSubmitCommentNoticeIds.clear();
    }

    /**
     * setIntent makes later getIntent calls return this intent. A CLEAR_TOP intent with no pending
     * push flag leads to login again and closes this screen. With a push flag set it returns, and
     * onResume handles the switch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        final int launch_flags = intent.getFlags();
        if ((launch_flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            if(jpushOpenTask||jpushOpenZhiliao||jpushOpenHistory){
                return;
            }
            LogicUtils.getInstance().reEntryByLogin(this, false);
            this.finish();
            return;
        }
    }


    /**
     * Request codes form a chain. Code 0 is a camera photo whose URI is kept by SettingUserView,
     * code 1 is a picked image, and both open the system crop with code 2. Code 2 receives the
     * cropped bitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK && SettingUserView.getPhotoUri() != null) {
                    GeneralTools.cropSystem(SettingUserView.getPhotoUri(), 2, this);
                }
                break;
            case 1:
                if (data != null) {
                    GeneralTools.cropSystem(data.getData(), 2, this);
                }
                break;
            case 2:
                // Returns without calling super when the crop gives no data.
                if (data == null)
                    return;

                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap photoBm = extras.getParcelable("data");
                    // The file goes under Android/data/<package>/files/img/ with a 14-digit
                    // yyyyMMddHHmmss name plus .jpg.
                    String fileDir = "Android/data/" + AppConfig.getPackage() + "/files/img/";
                    String fileNaem = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis()) + ".jpg";
                    String localHeadPath = GeneralTools.saveBitmap2JPEG(photoBm, fileDir, fileNaem);
                    // Uploads only when saving returned a path.
                    if (!GeneralTools.isEmpty(localHeadPath)) {
                        uploadHeadImg(localHeadPath);
                    }
                }
                break;

            default:
                // Any other request code goes to super, so results for requests the fragments
                // started still reach them.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The wait dialog stays up through both the upload and the profile update. It is dismissed
     * here on an upload error or an empty refUrl, and otherwise by submitHeadImg's callbacks.
     */
    private void uploadHeadImg(String localHeadPath) {
        mDialog.show();
        QiNiuUploadTools tool = new QiNiuUploadTools(localHeadPath, new UploadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int uploadProgress) {

            }

            @Override
            public void onError(int errorCode) {
                mDialog.dismiss();
            }

            @Override
            public void onCompleted(String result, String refUrl) {
                if (!GeneralTools.isEmpty(refUrl)) {
                    submitHeadImg(refUrl);
                } else {
                    mDialog.dismiss();
                }
            }
        });
        // Starts the upload only after the listener is set.
        tool.upload();
    }

    /**
     * 提交头像到服务器
     *
     * @param headUrl 上传后的头像地址
     */
    private void submitHeadImg(String headUrl) {
        // Sends a PUT to host + user/userex/<ue_id>/ with the icon URL, a 15000 ms timeout and the
        // helper's true flag.
        final String ue_id = Preferences.getString("ue_id", "");

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("icon", headUrl);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject json) {
                mDialog.dismiss();

                if (json != null) {
                    // Stores the icon returned by the server, not the one sent. optString gives an
                    // empty string when the field is missing, which makes dealWithHeadImage skip
                    // the download later.
                    final String iconUrl = json.optString("icon");
                    Preferences.putString("icon", iconUrl);

                    // Both listeners are optional. Each one is told only if its proxy currently
                    // holds a listener.
                    OnHeadChangeListener settingListenter = (OnHeadChangeListener) MPSSettingFragment.listeners.getListener();
                    if (settingListenter != null) settingListenter.onHeadChanged(iconUrl);

                    OnHeadChangeListener menuListenter = (OnHeadChangeListener) MPSSlideMenuFragment.listeners.getListener();
                    if (menuListenter != null) menuListenter.onHeadChanged(iconUrl);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
            }
        };

        final String url = AppConfig.getHost() + "user/userex/" + ue_id + "/";
        mRequestHelper.getJSONObject4Put(url, paramsMap, 15000, true, success, error);
    }

    /**
     * 获取紧急任务和任务总数
     */
    public void getTotalCountAndUrgentTask(){
        // The count goes to mTaskCount and the menu label. Only the first item of results goes to
        // the home fragment. For an empty array optJSONObject(0) returns null, and that null is
        // passed with false.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject json) {
                if (json != null) {
                    Log.v("tbp", "urgent:"+ json);
                    mTaskCount = json.optInt("count");
                    if (mMenuContentFrg != null) mMenuContentFrg.setTaskCountLabel(mTaskCount);
                    JSONArray results = json.optJSONArray("results");
                    if(null != results){
                        if(mContentFrg != null){
                            JSONObject urgent = results.optJSONObject(0);
                            mContentFrg.showUrgentTask(urgent, false);
                        }
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // A 401 or 403 shows the token-expired alert and stops there. Any other error asks
                // the home fragment to show its error state with null and true.
                if (error != null && error.networkResponse != null) {
                    final int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMainPager.this);
                        return;
                    }
                }

                if (error != null) {
                    mContentFrg.showUrgentTask(null, true);
                }
            }
        };

        // One configured package uses the custom host with its own path. Every other package uses
        // the v2 host.
        String url;
        if(AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())){
            url = AppConfig.getCustomHost() + "notification/shunfeng/learner/homepage/info/";
        }else{
            url = AppConfig.getHostV2() + "notification/learner/homepage/info/";
        }

        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Refreshes only the menu's zhiliao label. The count is kept in a local variable, not in
     * mZhiliaoCount.
     */
    public void getTotalZhiliaoCount(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject json) {
                if (json != null) {
                    try {
                        Log.v("tbp", "zhiliao:"+ json);
                        // If detail is missing, optJSONObject returns null and the next call
                        // throws. The catch absorbs it, so the label stays as it was.
                        JSONObject detailObj = json.optJSONObject("detail");
                        int count = detailObj.optInt("total");
                        if (mMenuContentFrg != null) mMenuContentFrg.setZhiliaoCountLabel(count);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Only 401 and 403 lead to action here, the token-expired alert. Other failures
                // leave the badge unchanged.
                if (error != null && error.networkResponse != null) {
                    final int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMainPager.this);
                    }
                }
            }
        };

        String url = AppConfig.getHostV2() + "social/plane/relation/new-message/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Make App Exit Confirm
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back press of a repeat sequence. An open menu is closed first,
        // then the settings fragment may go back, and only then is exit confirmed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mSlidingMenu.isMenuShowing() || mSlidingMenu.isSecondaryMenuShowing()) {
                mSlidingMenu.toggle();
                return true;
            }

            if (mContentTag.equals(MPSSettingFragment.TAG)) {
                // Assumes the settings fragment can be found under mContentTag whenever the tag
                // matches.
                MPSSettingFragment settingFrg = (MPSSettingFragment) getSupportFragmentManager().findFragmentByTag(mContentTag);
                if (settingFrg.canGoBack()) {
                    settingFrg.goBack();
                    return true;
                }
            }

            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.login_out_title);
            builder.setMessage(ralrano.core.R.string.login_out_message);
            // Confirming resets the super-guide flag, stops the network service and finishes this
            // activity. Cancelling just dismisses the dialog.
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                    MPSApplication.hasShowSuperGuide = false;
                    stopService(new Intent(MPSMainPager.this, NetStateService.class));
                    MPSMainPager.this.finish();
                }
            });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);

            Dialog dialog = builder.create();
            dialog.show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The theme argument is not read. Package checks come first, and the first match sets its
     * background and overlay and returns. Every other package gets the default background, with
     * themeId fixed at 0 and both images visible.
     */
    @Override
    public void onThemeChanged(int theme) {
        // 只使用默认主题
        int themeId = 0;

        if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_starbuck_main_bg);
            mHeadImage.setVisibility(View.GONE);
            mOverlayImage.setVisibility(View.GONE);
            return;
        }

        if(AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())){
            mRootView.setBackgroundResource(R.drawable.bcvc_skin_background_default);
            mHeadImage.setVisibility(View.VISIBLE);
            mOverlayImage.setBackgroundResource(R.drawable.bcvc_overlay);
            mOverlayImage.setVisibility(View.VISIBLE);
            return;
        }
        if(AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())){
            mRootView.setBackgroundResource(R.drawable.nuskin_skin_background_default);
            mHeadImage.setVisibility(View.VISIBLE);
            mOverlayImage.setBackgroundResource(R.drawable.nuskin_overlay);
            mOverlayImage.setVisibility(View.VISIBLE);
            return;
        }
        if (themeId == 0) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
            mHeadImage.setVisibility(View.VISIBLE);
            mOverlayImage.setVisibility(View.VISIBLE);
        } else if (themeId == 1) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_main_bg);
            mHeadImage.setVisibility(View.GONE);
            mOverlayImage.setVisibility(View.GONE);
        } else if (themeId == 2) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_pure_main_bg);
            mHeadImage.setVisibility(View.GONE);
            mOverlayImage.setVisibility(View.GONE);
        }
    }

    /**
     * 设置每日提醒闹钟
     */
    private void setAlarmData() {
        Calendar calendar;
        int alarmHour = 21;
        int alarmMinute = 00;

        int alarmData = Preferences.getInt("my_alarm_id", -1);
        if (alarmData != -1) {
            alarmHour = alarmData / 60;
            alarmMinute = alarmData % 60;
        } else {
            alarmData = 21 * 60;
            Preferences.putInt("my_alarm_id", alarmData);
        }

        // 设置触发时间
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        calendar.set(Calendar.MINUTE, alarmMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already past today moves to tomorrow. The alarm is a one-shot set with
        // RTC_WAKEUP, which wakes the device.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        // Clears any earlier alarm first. The PendingIntent below uses the same component, action
        // and request code 0, so it matches the one cancelled.
        removeAlarmManager(this);
        Intent intent = new Intent(this, AlarmsReceiver.class).setAction(AlarmsReceiver.ACTION_ALARM_RECEIVER);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);

    }

    /**
     * 取消闹钟
     *
     * @param context
     */
    public void removeAlarmManager(Context context) {
        Intent intent = new Intent(this, AlarmsReceiver.class).setAction(AlarmsReceiver.ACTION_ALARM_RECEIVER);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pi);
    }

    /**
     * Downloads the head image off the main thread and returns null on any failure. onPostExecute
     * then shows it faded and scaled on the main thread.
     */
    final class DealWithHeadImageTask extends AsyncTask<Void, Bitmap, Bitmap> {

        private String imageUrl;

        public DealWithHeadImageTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap cacheBitmap = null;
            InputStream in = null;

            // The stream is closed in finally whether or not decoding succeeds.
            try {
                in = new URL(imageUrl).openStream();
                cacheBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return cacheBitmap;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Bitmap bitmap) {
            // Alpha 60 out of 255 makes the image faint. Versions above JELLY_BEAN use
            // setImageAlpha, and JELLY_BEAN itself and older use setAlpha.
            if (bitmap != null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    mHeadImage.setImageAlpha(60);
                } else {
                    mHeadImage.setAlpha(60);
                }
                mHeadImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                final int screenWidth = GeneralTools.getScreenWidth(MPSMainPager.this);
                final int screenHeight = GeneralTools.getScreenHeight(MPSMainPager.this);

                Bitmap scaledBm = null;
                // A wider-than-tall image, such as 800x600, is fitted to the screen width. Tall or
                // square images are fitted to the screen height, and CENTER_CROP trims the
                // overflow.
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    scaledBm = ImageResizer.resize(bitmap, screenWidth, screenHeight, ResizeMode.FIT_TO_WIDTH);
                } else {
                    scaledBm = ImageResizer.resize(bitmap, screenWidth, screenHeight, ResizeMode.FIT_TO_HEIGHT);
                }

                if (scaledBm != null) {
                    mHeadImage.setImageBitmap(scaledBm);
                }
            }

        }
    }

}
