/*
 * Groups app-wide actions behind one lazily created instance: JSON POST requests through a shared
 * request helper for submitting custom-course work, silently logging in again and registering the
 * device, plus navigation helpers for forced logout and push messages. A silent re-login reuses
 * the stored credentials and, on any non-null response, saves the user info and then chains into
 * the device report, which stores the returned device id. The forced-logout alert is guarded by
 * the "do_token_expired" preference, so repeated calls while it stays true show nothing. Push
 * handling switches on the message "type" and uses the simple name of the running page, or null
 * when none runs, to choose between a new task, clearing back to a page, or doing nothing.
 */
package com.ralrano.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.model.admin.history.SuperRecordMobileTaskPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.login.MPSLoginPager;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.login.MPSLoginPager_StarBucks;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 处理应用中的业务逻辑
 */
public class LogicUtils {

	private static final String TAG = LogicUtils.class.getSimpleName();

	/**
	 * Single shared instance, created on the first call to getInstance.
	 */
	private static LogicUtils instance = null;
	private VolleyRequestHelper mRequestHelper = null;

	/**
	 * The constructor is private, so every request in this class goes through the one helper
	 * fetched here with TAG.
	 */
	private LogicUtils() {
		this.mRequestHelper = AppConfig.getRequestHelper(TAG);
	}

	/**
	 * The first null check skips locking once the instance exists; the second, inside the lock,
	 * stops two threads that both passed the first check from each creating an instance.
	 */
	public static LogicUtils getInstance() {
		if (null == instance) {
			synchronized (LogicUtils.class) {
				if (null == instance) {
					instance = new LogicUtils();
				}
			}
		}
		return instance;
	}

	/**
	 * 提交星巴克定制课作业
	 * 
	 * @param params
	 * @param callback
	 *            回调(成功、失败)
	 */
	public void submitCustomRatio(Map<String, Object> params,
			final OnSubmitCustomRatioCallback callback) {
		// Success is judged by "code": optInt returns 0 when the key is missing, so a response
		// without "code" counts as a successful submit, while for example code 3 reports failure.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// A null response notifies neither callback method.
				if (null == response)
					return;
				if (0 == response.optInt("code")) { // 提交成功
					if (null != callback)
						callback.onSubmitSuccess();
				} else { // 提交失败
					if (null != callback)
						callback.onSubmitFailed();
				}
			}
		};
		// Network or HTTP errors end in onSubmitFailed, the same call as a non-zero code, so
		// callers cannot tell the two apart.
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (null != callback)
					callback.onSubmitFailed();
			}
		};
		// The path is appended with no separator, so the custom host value must supply any
		// trailing slash.
		StringBuilder builder = new StringBuilder();
		builder.append(AppConfig.getCustomHost()).append(
				"course/starbucks/class/record/");
		mRequestHelper.getJSONObject4PostWithJsonParam(builder.toString(),
				params, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * 自动刷新用户信息通过登录接口
	 * 
	 * @param context
	 */
	public void doRefreshUserInfoByLogin(final Context context) {

		// Credentials come from preferences; if none are stored both are empty strings and the
		// request is still sent.
		final String username = Preferences.getString("username", "");
		final String password = Preferences.getString("password", "");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		// The password is encrypted with EncryptUtil.buildECBString keyed on the username joined
		// with a fixed suffix, while the plain password is kept for the save on success.
		params.put("password", EncryptUtil.buildECBString(username
				+ "KEY_SUFFIX_PLACEHOLDER", password));
		params.put("domain", AppConfig.getDomain());
		params.put("auth", "token");
		params.put("platform", "mlp");
		params.put("client_version", GeneralTools.getVersion(context));
		params.put("device_name", android.os.Build.MODEL);
		// The same "os" value is sent by reportDeviceInfoAfterLogin.
		params.put("os", "1");
		params.put("os_version", android.os.Build.VERSION.SDK_INT + "");

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Unlike the other requests, "code" is not checked here: any non-null response is
				// saved as a login result and then triggers the device report.
				if (null == response)
					return;
				// 成功，保存这些信息
				LoginTools.saveUserInfoOnLoginSuccessed(response, username,
						password, AppConfig.getDomain(), false); // 保存信息
				// 上传机器信息
				reportDeviceInfoAfterLogin(context);
			}
		};
		// Failures are ignored, so a failed refresh leaves the stored user info as it was.
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		// A fixed 5000 ms timeout is used here, where the other requests use
		// AppConfig.LARGE_HTTP_TIMEOUT.
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost()
				+ "user/login/", params,
				5000, false, success, error);
	}

	/**
	 * 注册完毕或者登录完毕后上报设备信息
	 * 
	 * @param context
	 */
	public void reportDeviceInfoAfterLogin(Context context) {
		// Every value is sent as a string, including the SDK level and fixed flags.
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("notification_type", "2");
		// 添加个人返回的国际推送tokenID
		paramsMap.put("device_token", Preferences.getString("token", ""));
		// 添加该手机的mac地址
		paramsMap.put("mac_addr", getMacAddress(context));
		// 添加该手机的设备型号
		paramsMap.put("device_name", android.os.Build.MODEL);
		// 添加版本号
		paramsMap.put("client_version", GeneralTools.getVersion(context));
		paramsMap.put("os_version", Build.VERSION.SDK_INT + "");
		paramsMap.put("os", "1");

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (null == response)
					return;
				// The device id is saved only on code 0; any other code keeps whatever "device_id"
				// was stored before.
				if (0 == response.optInt("code")) { // 注册成功
					// 保存机器返回ID
					JSONObject detailObj = response.optJSONObject("detail");
					// optString yields an empty string when "detail" has no "id", and that empty
					// value is then stored.
					String device_id = detailObj.optString("id");
					Preferences.putString("device_id", device_id);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};

		StringBuilder builder = new StringBuilder();
		builder.append(AppConfig.getHost()).append(
				"notification/client/");
		mRequestHelper.getJSONObject4PostWithJsonParam(builder.toString(),
				paramsMap, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * 获得本机的Mac地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context) {
		// The twelve-zero default is returned when the Wi-Fi service or connection info is absent,
		// when the reported address is empty, or when any exception is thrown.
		String macAddress = "000000000000";
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (null == wifiManager ? null : wifiManager
					.getConnectionInfo());
			if (null != info) {
				if (!TextUtils.isEmpty(info.getMacAddress())) {
					macAddress = info.getMacAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}

	/**
	 * 提示用户被强制下线
	 * 
	 * @param context
	 */
	public void showAlertAfterTokenExpired(final Context context) {
		// A null context does nothing and leaves the flags untouched.
		if (null != context) {
			boolean hasDoExpired = Preferences.getBoolean("do_token_expired", false);
			// The flag is written before the dialog is built, so a second expiry reported while
			// this dialog is open is suppressed; "is_first_login" is set at the same time.
			if (!hasDoExpired) {
				Preferences.putBoolean("do_token_expired", true);
				Preferences.putBoolean("is_first_login", true);
				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
						context);
				builder.setTitle(R.string.dialog_general_title);
				builder.setMessage(R.string.token_invalid);
				builder.setOnPositiveClickListener(
						R.string.dialog_btn_re_entry,
						new MPSAlertInterface.PositiveClickListener() {
							
							@Override
							public void onPositiveClick(Dialog dialog) {
								// The dialog is dismissed before navigating, so it is closed
								// before the main page is brought forward.
								dialog.dismiss();
								clearActivityStack(context);
							}
						});
				// Cancel gets no listener, so both flags stay set whichever button is pressed.
				builder.setOnNegativeClickListener(
						R.string.dialog_btn_cancel, 
						null);
				builder.create().show();
			}
		}
	}

	/**
	 * 跳转至主页(作为无限挤刷)
	 * 
	 * @param context
	 */
	public void clearActivityStack(Context context) {
		// CLEAR_TOP finishes any activities above an existing main page in the task and brings
		// that page to the front.
		Intent intent = new Intent(context, MPSMainPager.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * 跳转至登录页
	 * 
	 * @param context
	 * @param newTaskFlag
	 */
	public void reEntryByLogin(Context context, boolean newTaskFlag) {
		Intent loginIntent = null;
		// Package selects the login page: the base package gets the default page, the Starbucks
		// and QHTF packages share the Starbucks page, and any other package uses the custom page
		// when AppConfig.isCustomLoginPage() is true.
		if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
			loginIntent = new Intent(context, MPSLoginPager.class);
		} else if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())
				|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
			// 星巴克进入登录页
			loginIntent = new Intent(context, MPSLoginPager_StarBucks.class);
		} else {
			if (AppConfig.isCustomLoginPage()) {
				// 定制登录页
				loginIntent = new Intent(context, MPSLoginPager_Custom.class);
			} else {
				// 默认登录页
				loginIntent = new Intent(context, MPSLoginPager.class);
			}
		}
		// Starting an activity from a non-activity context requires NEW_TASK; doJPushAlert passes
		// true when no page is running.
		if (newTaskFlag) {
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(loginIntent);
	}

	/**
	 * 处理Jpush推送赋值
	 * 
	 * @param context
	 * @param jpushInfo
	 * @param runningName
	 */
	public void doJPushAlert(Context context, JSONObject jpushInfo,
			String runningName) {
		// A null payload is ignored; an exception in any branch below is printed and the push is
		// dropped.
		if (null == jpushInfo)
			return;
		try {
			String type = jpushInfo.optString("type");
			// Forced logout is skipped while any of the three login pages is running, since the
			// user is already logging in.
			if ("user".equals(type)) { // 被强制退出(无限挤刷)
				if (!MPSLoginPager.class.getSimpleName()
						.equals(runningName)
						&& !MPSLoginPager_StarBucks.class.getSimpleName()
								.equals(runningName)
						&& !MPSLoginPager_Custom.class.getSimpleName()
								.equals(runningName)) {
					Preferences.putBoolean("do_token_expired", true);
					Preferences.putBoolean("is_first_login", true);
					// No running page means the app is not in the foreground, so the login page is
					// opened in a new task; otherwise the stack is cleared back to the main page.
					if (null == runningName) {
						reEntryByLogin(context, true);
					} else
						clearActivityStack(context);
				}
			} else if ("news".equals(type)) { // 软文
				if (!MPSNewsDetailPager.class.getSimpleName().equals(
						runningName)) {
					// A missing "id" gives 0, which is still passed on as the news id.
					int id = jpushInfo.optInt("id");
					Intent intent = new Intent(context,
							MPSNewsDetailPager.class);
					Bundle bundle = new Bundle();
					bundle.putInt("news_id", id);
					// Tells the detail page whether it was opened with no page running.
					bundle.putBoolean("news_re_start", null == runningName);
					intent.putExtras(bundle);
					if (null == runningName) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
			} else if ("livecourse".equals(type)) { // 微课
				if (!CoursVideoPager.class.getSimpleName()
						.equals(runningName)) {
					String taskId = jpushInfo.optString("id");
					// The task id comes from the top-level "id", while the course id is read from
					// the nested "content" object.
					String liveCourseId = jpushInfo.optJSONObject(
							"content").optString("id");
					Intent intent = new Intent(context,
							CoursVideoPager.class);
					Bundle bundle = new Bundle();
					bundle.putString("task_id", taskId);
					bundle.putString("live_course_id", liveCourseId);
					bundle.putBoolean("live_course_ratio_false", true);
					intent.putExtras(bundle);
					if (null == runningName) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
			} else if ("task".equals(type)) { // 我的任务
				// Static flags on the main page tell it which section to open; they are set before
				// the start so the page can read them when it handles the intent.
				MPSMainPager.jpushOpenTask = true;
				Intent intent = new Intent(context, MPSMainPager.class);
				if (null == runningName)
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				else
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} else if ("mobiletaskwork".equals(type)) { // 移动作业发布
				if (!SuperRecordMobileTaskPager.class.getSimpleName().equals(runningName)) {
					String detailId = jpushInfo.optString("id");
					Intent intent = new Intent(context, SuperRecordMobileTaskPager.class);
					intent.putExtra("detail_id", detailId);
					if (null == runningName) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
			} else if ("mobiletaskworkreview".equals(type)) { // 移动作业评论(成绩发布)
				MPSMainPager.jpushOpenHistory = true;
				Intent intent = new Intent(context, MPSMainPager.class);
				if (null == runningName)
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				else 
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} else if ("planediscuss".equals(type)) { // 直聊圈话题
				if (!MPSZhiLiaoDetailPager.class.getSimpleName().equals(runningName)) {
					Intent intent = new Intent(context, MPSZhiLiaoDetailPager.class);
					intent.putExtra("dataid", jpushInfo.optInt("id"));
					if (null == runningName) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
			} else if ("planesubject".equals(type)) { // 直聊圈专题
				MPSMainPager.jpushOpenZhiliao = true;
				Intent intent = new Intent(context, MPSMainPager.class);
				if (null == runningName)
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				else 
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} else if ("material".equals(type)) {
				// When the super page is already running, it is switched to fragment index 4
				// through its static context instead of starting a new activity.
				if (MPSSuperPager.class.getSimpleName().equals(runningName)) {
					((MPSSuperPager) MPSSuperPager.mContext).switchToFragmentIndex(4);
				} else {
					Intent intent = new Intent(context, MPSSuperPager.class);
					intent.putExtra("push_material", true);
					if (null == runningName) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
			} else { // 暂时跳转至主页

				// Any other or missing type opens the main page unless it is already running.
				if (!MPSMainPager.class.getSimpleName().equals(runningName)) {
					Intent intent = new Intent(context, MPSMainPager.class);
					if (null == runningName) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据推送类型构建通知内容
	 * 
	 * @param context
	 * @param type
	 * @return
	 */
	public String buildJPushAlertMessage(Context context, String type) {
		// Maps the same type strings as doJPushAlert to their notification texts; a null or
		// unknown type gets the jpush_type_else text.
		return "user".equals(type) ? context
				.getString(R.string.jpush_type_user) : "news"
				.equals(type) ? context.getString(R.string.jpush_type_news)
				: "livecourse".equals(type) ? context
						.getString(R.string.jpush_type_livecourse)
						: "task".equals(type) ? context
								.getString(R.string.jpush_type_task) :
									"mobiletaskwork".equals(type) ? context
											.getString(R.string.jpush_type_mobiletaskwork) :
												"mobiletaskworkreview".equals(type) ? context
														.getString(R.string.jpush_type_mobiletaskworkreview) :
															"planediscuss".equals(type) ? context
																	.getString(R.string.jpush_type_planediscuss) :
																		"planesubject".equals(type) ? context
																				.getString(R.string.jpush_type_planesubject) : 
																					"material".equals(type) ? context
																								.getString(R.string.jpush_type_material) :
																									context
																											.getString(R.string.jpush_type_else);
	}
}
