/*
 * Watches connectivity broadcasts and, each time an available network is reported, marks the
 * static connected flag and resubmits work saved while offline: cached exam and survey answers
 * from ACache, and task progress ratios kept in the "ratio_cache" SharedPreferences. Answers are
 * sent as independent POSTs; records older than 72 hours are deleted instead of being sent. Ratios
 * are sent as a chain of PUTs, one at a time: each success removes its key and starts the next,
 * and after the last one the task-refresh listeners of MPSTaskFragment and MPSHomeSearchPager are
 * notified. The static ratio helpers write through ratioPref, which is only set in onCreate;
 * before that the call throws, and the exception is caught and printed.
 */
package com.ralrano.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.exam.ExamOrSurveyCacheEntity;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检测网络链接状态的Service
 */
public class NetStateService extends Service {
	public static final String TAG = NetStateService.class.getSimpleName();

	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	private BroadcastReceiver mNetReceiver;
	private VolleyRequestHelper mRequestHelper;
	private ACache mCache = null;
	/**
	 * Static so that the static put and remove helpers can reach it without a service instance.
	 */
	private static SharedPreferences ratioPref = null;
	/**
	 * Starts true, so getState reports connected until a broadcast says otherwise.
	 */
	private static boolean isConnected = true;

	public static boolean getState() {
		return isConnected;
	}

	public static void putPendingRatio(String id, int ratio) {
		try {
			// commit writes synchronously; the entry stays until removePendingRatio runs after a
			// successful upload.
			ratioPref.edit().putInt(id, ratio).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removePendingRatio(String id) {
		try {
			ratioPref.edit().remove(id).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PendingRatioBean {
		private String id;
		private int ratio;

		public PendingRatioBean(String id, int ratio) {
			this.id = id;
			this.ratio = ratio;
		}

		public String getId() {
			return id;
		}

		public int getRatio() {
			return ratio;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ratioPref = getSharedPreferences("ratio_cache", MODE_PRIVATE);

		// 注册广播接收网络状态
		mNetReceiver = new NetStatusReceiver();
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(mNetReceiver, mFilter);

		mCache = ACache.get(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mNetReceiver);
	}

	/**
	 * index must be a valid position in list. For a list of 3, a success at 0 starts 1, and a
	 * success at 1 starts 2. The success at 2 notifies the refresh listeners. A null response or
	 * an error stops the chain, and the keys not yet sent stay in the preferences for the next
	 * connectivity broadcast.
	 */
	private void submitCacheRatio(final int index, final List<PendingRatioBean> list) {
		final String id = list.get(index).getId();
		final int ratio = list.get(index).getRatio();

		String httpUrl = AppConfig.getHost() + "notification/user-task/" + id + "/";

		Map<String, Object> params = new HashMap<String, Object>();
		// The ratio is sent as a string, not as a number.
		params.put("ratio", String.valueOf(ratio));

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The key is removed only for a non-null response, so a null reply keeps it
				// queued.
				if (response != null) {
					// 移除已提交完的记录
					removePendingRatio(id);
					if (index < list.size() - 1) {
						// 递归提交缓存的进度
						final int nextIdx = index + 1;
						submitCacheRatio(nextIdx, list);
					} else {
						// 通知MPSTaskFragment和MPSHomeSearchPager刷新任务列表
						OnTaskRefreshListener listener = (OnTaskRefreshListener) MPSTaskFragment.listeners.getListener();
						if (listener != null) {
							listener.onTaskRefresh();
						}
						listener = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
						if (listener != null) {
							listener.onTaskRefresh();
						}
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};

		mRequestHelper.getJSONObject4Put(httpUrl, params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Every cached record is checked, using 72 * 60 * 60 * 1000 = 259,200,000 ms as the age limit.
	 * A record with no "save_time" reads as 0 through optLong, so its age always passes the limit
	 * and it is deleted rather than sent.
	 */
	private void checkUnsubmitExam() {

		try {
			ExamOrSurveyCacheEntity entity = (ExamOrSurveyCacheEntity) mCache
					.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
			if (entity != null) {
				List<String> cacheObjects = entity.getCacheObjects();
				if (cacheObjects != null) {
					long time2ms = 72 * 60 * 60 * 1000; // 72个小时毫秒数
					// A copy is walked, since expired records are removed from the entity's list.
					for (String jsonStr : new ArrayList<String>(cacheObjects)) {
						if (jsonStr != null) {
							JSONObject jsonObj = new JSONObject(jsonStr);
							long savedTime = jsonObj.optLong("save_time");
							String resultId = jsonObj.optString("result_id");
							if ((System.currentTimeMillis() - savedTime) > time2ms) {
								entity.deleteObjectFromResultId(resultId);
								// The pruned entity is written back right away, so deletions
								// persist even if later submissions fail.
								mCache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
							} else {
								// Each record sends its own async request, and every success
								// callback changes and rewrites this same entity object.
								submitCacheExam(entity, jsonObj);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submitCacheExam(final ExamOrSurveyCacheEntity entity, JSONObject jsonObj) {
		try {
			// A missing "type" reads as 0 and takes the exam branch.
			final int type = jsonObj.optInt("type");
			final String resultId = jsonObj.optString("result_id");
			JSONArray jsonArr = jsonObj.optJSONArray("json_data");

			String httpUrl = null;
			Map<String, Object> params = new HashMap<String, Object>();
			if (type == 0) {
				// 考试提交
				httpUrl = AppConfig.getHost() + "quiz/v2/learner/exam/answer/";
				params.put("exam_result", resultId);
				params.put("answers", jsonArr);
			} else if (type == 1) {
				// 问卷提交
				httpUrl = AppConfig.getHost() + "survey/learner/survey/answers/";
				params.put("survey_result", resultId);
				params.put("answers", jsonArr);
			}

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						// Success rules differ by type: an exam needs "code" 0, and a missing code
						// also reads as 0 through optInt; a survey needs "detail" equal to
						// "Success".
						if (type == 0) {
							int code = response.optInt("code");
							if (code == 0) {
								entity.deleteObjectFromResultId(resultId);
							}
						} else if (type == 1) {
							String detail = response.optString("detail");
							if ("Success".equals(detail)) {
								entity.deleteObjectFromResultId(resultId);
							}
						}
						// 然后回写至缓存
						mCache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
					}
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Failures leave the record cached. An expired token (401, 403) is not shown
					// from here: a service has no window for the alert, so the next screen that
					// meets the expired token shows it.
				}
			};

			mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, AppConfig.DEFAULT_HTTP_TIMEOUT, true,
					success, error);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 监听网络状态广播
	 * 
	 */
	private class NetStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when there is no active network, and that case
				// counts as disconnected.
				if (info != null && info.isAvailable()) {
					isConnected = true;
					try {
						checkUnsubmitExam(); // 检测缓存中是否有未提交的考试或问卷
						Map<String, ?> map = ratioPref.getAll();
						if (map != null && map.size() > 0) {
							List<PendingRatioBean> list = new ArrayList<PendingRatioBean>();
							Set<String> keySet = map.keySet();
							for (String key : keySet) {
								String id = key;
								// The cast expects every stored value to be an Integer, as
								// putPendingRatio writes; any other type throws, the catch below
								// ends this pass, and no ratios are sent.
								int ratio = (Integer) map.get(key);
								PendingRatioBean bean = new PendingRatioBean(id, ratio);
								list.add(bean);
							}

							// Submission order is whatever the key set's iteration order gives.
							submitCacheRatio(0, list);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					isConnected = false;
				}
			}
		}
	}
}
