/*
 * Routes the user at app start: it first records whether the installed version code is newer than
 * the stored one, then branches on whether a token is saved. With no token it posts a task that
 * opens one of three login screens picked from the package config. With a token it starts
 * LoginService and opens the main screen. Either way it finishes itself. A separate token check
 * starts a 3-second timer and a GET request together; the request callbacks write two fields that
 * the timer reads when it fires, so routing uses whatever result arrived within those 3 seconds.
 */
package com.ralrano.model.flow;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.InstrumentedActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.login.MPSLoginPager;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.login.MPSLoginPager_StarBucks;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.LoginService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONObject;

public class MPSFlowPager extends InstrumentedActivity{
    private static final String TAG = MPSFlowPager.class.getSimpleName();
    /**
     * Delay in milliseconds before the no-token routing runs. At 0 the Runnable still goes through
     * the main message queue, so it runs after onCreate returns rather than inline.
     */
    private int SPLASH_TIME_OUT = 0;
    private VolleyRequestHelper mRequestHelper; //请求数据 helper
    /**
     * Written only by the token check's success callback and read when its timer finishes; stays
     * null if no response came within 3 seconds.
     */
    private JSONObject mJudgeTokenResponse = null;  //验证口令时的结果
    /**
     * Becomes true only when the token check fails with HTTP 401 or 403; the timer then opens a
     * login screen instead of the main screen.
     */
    private boolean mShouldReEntry = false;  //标志口令验证是否成功，默认口令验证成功
    protected MPSWaitDialog mDialog;  //进度等待提示框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg,
                true, new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        // Cancelling the wait dialog cancels requests through the shared helper.
                        mRequestHelper.cancelRequest();
                    }
                });

        //根据是否是第一次登陆，更新app版本
        final PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // The stored default of 0 makes a fresh install count as first login. Example: stored
            // 5 and installed 6 sets is_first_login and stores 6; stored 6 and installed 6 changes
            // nothing. A downgrade never lowers the stored code.
            int versioncode = Preferences.getInt("app_version_code", 0);
            if (packInfo.versionCode > versioncode) {
                //第一次登陆此版本
                Preferences.putBoolean("is_first_login", true);
                Preferences.putInt("app_version_code", packInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only logged; the version preferences are left as they were and routing still
            // continues.
            e.printStackTrace();
        }

        String token = Preferences.getString("token", null);
        // When isEmpty reports the saved token as absent, the user goes to a login screen;
        // otherwise the main screen opens without checking the token here.
        if(GeneralTools.isEmpty(token)){
            //没有保存口令,显示SPLASH_TIME_OUT毫秒后 隐藏splash，跳转到登陆界面
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    //show login
                    if(AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS) ||
                            AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())){
                        //使用星巴克样式的页面
                        startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_StarBucks.class));
                    }else{
                        //判断应用是否为定制版本，如果是进入定制版的登陆界面，如果不是进入默认的登陆界面
                        if(AppConfig.isCustomLoginPage()){
                            startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class));
                        }else{
                            startActivity(new Intent(MPSFlowPager.this, MPSLoginPager.class));
                        }

                    }
                    // Finishing keeps this routing screen out of the back stack, so pressing back
                    // from login does not return here.
                    MPSFlowPager.this.finish();
                }

            }, SPLASH_TIME_OUT);
        }else{
            //保存了token，直接进入主页面
            //开启服务
            startService(new Intent(this, LoginService.class));
            startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
            // Finished right after the main screen starts, for the same back-stack reason as the
            // login path.
            MPSFlowPager.this.finish();
        }
    }

    /**
     * @Description 验证token是否有效
     */
    private void doTokenValidJudgeRequest() {
        //3秒后根据口令验证结果跳转页面
        new CountDownTimer(3000,3000){
            // Fires once, 3000 ms after start, whether or not the request has completed. A
            // response that arrives later is stored but no longer affects routing.
            @Override
            public void onFinish() {
                Log.v("tbp","【timer finish】 reLogin="+mShouldReEntry+" ,response:"+mJudgeTokenResponse);
                // The same package-then-custom-flag choice as in onCreate: the Starbucks-style
                // screen wins for either package, before isCustomLoginPage is consulted.
                if(mShouldReEntry){
                    //口令验证无效，进入登陆页面
                    if(AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS) ||
                            AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())){
                        //使用星巴克样式的页面
                        startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_StarBucks.class));
                    }else{
                        //判断应用是否为定制版本，如果是进入定制版的登陆界面，如果不是进入默认的登陆界面
                        if(AppConfig.isCustomLoginPage()){
                            startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class));
                        }else{
                            startActivity(new Intent(MPSFlowPager.this, MPSLoginPager.class));
                        }
                    }
                }else{
                    // Only a 401/403 error leads to login. A response with code 0 also refreshes
                    // the saved user info from "detail" with the stored username, password and
                    // domain. Any other code, or no response at all, still opens the main screen.
                    if (mJudgeTokenResponse != null) {
                        if (mJudgeTokenResponse.optInt("code") == 0) {
                            //口令验证成功！进入主页，并更新用户信息
                            JSONObject detailJson = mJudgeTokenResponse.optJSONObject("detail");
                            String username = Preferences.getString("username", null);
                            String password = Preferences.getString("password", null);
                            String domain = Preferences.getString("domain", null);
                            LoginTools.saveUserInfoOnLoginSuccessed(detailJson, username, password, domain, true);
                            startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
                        }else{
                            //口令验证失败，进入首页
                            startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
                        }
                    }else {
                        //没有验证结果，进入首页
                        startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
                    }
                }
                MPSFlowPager.this.finish();
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

            @Override
            public void onResponse(JSONObject response) {
                // Only stores the response; the decision waits for the timer so that both outcomes
                // are handled in one place.
                mJudgeTokenResponse = response;
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without a network response, such as timeouts or no connection, leave
                // mShouldReEntry false, so the user proceeds to the main screen.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        //当口令验证失败时，重新登陆
                        mShouldReEntry = true;
                    }
                }
            }
        };

        // The path is appended directly to AppConfig.getHost() with no separator added between
        // them.
        final String httpUrl = new StringBuilder().append(AppConfig.getHost())
                .append("user/login/token/").toString(); //调单独的判断token是否有效的接口

        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.DEFAULT_HTTP_TIMEOUT,
                true, success, error);
    }
}
