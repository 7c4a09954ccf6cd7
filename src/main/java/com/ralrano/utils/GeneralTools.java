package com.ralrano.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gikoomlp.phone.fornet.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import cn.jpush.android.api.JPushInterface;

/** Small helpers used all over the app: text checks, device facts, toasts, pictures and parsing. */
public class GeneralTools {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0 || "null".equals(s);
	}

	public static boolean isAnyEmpty(String... values) {
		for (String v : values) {
			if (isEmpty(v)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEmailFormat(String email) {
		return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email.trim());
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean checkPhoneNumber(String phone) {
		return phone != null && Pattern.matches("^1\\d{10}$", phone.trim());
	}

	public static boolean isZh(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage().equals(Locale.CHINESE.getLanguage());
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** A byte count as B, KB, MB or GB with one decimal. */
	public static String getFormatFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "KB", "MB", "GB" };
		double v = size / 1024.0;
		int i = 0;
		while (v >= 1024 && i < units.length - 1) {
			v /= 1024;
			i++;
		}
		return String.format(Locale.US, "%.1f%s", v, units[i]);
	}

	/** Two digits, e.g. 5 -> "05". */
	public static String intTo2String(int value) {
		return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
	}

	/** A server value for display: empty for a missing or null value. */
	public static String formatReturnValue(String value) {
		return isEmpty(value) ? "" : value;
	}

	/** A member's name: the real name, else the account name. */
	public static String getMemberName(JSONObject member) {
		String name = member.optString("real_name");
		return isEmpty(name) ? formatReturnValue(member.optString("account_name")) : name;
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId, int gravity) {
		Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/** The default avatar: the first letter of the name on the view's own background. */
	public static void showDefaultHeader(TextView view, String name, boolean visible) {
		String n = formatReturnValue(name).trim();
		view.setText(n.length() > 0 ? n.substring(0, 1).toUpperCase(Locale.getDefault()) : "");
		view.setVisibility(visible ? TextView.VISIBLE : TextView.GONE);
	}

	public static void dazhi(String msg) {
		Log.d("dazhi", String.valueOf(msg));
	}

	public static void getPicFromGallery(Context context, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	public static void getPicFromCamera(Context context, Uri output, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	/** Asks the system cropper for a square crop; the result comes back as a bitmap in the "data" extra. */
	public static void cropSystem(Uri uri, int requestCode, Activity activity) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Saves a bitmap as JPEG under external storage + dir; returns its path, or null on failure. */
	public static String saveBitmap2JPEG(Bitmap bitmap, String dir, String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		folder.mkdirs();
		File file = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("GeneralTools", "cannot save " + file + ": " + e);
			return null;
		}
	}

	/** New versions come through the app store; the running version is only logged. */
	public static void checkAPKVersion(Activity activity) {
		dazhi("running version " + getVersion(activity));
	}

	/** Starts the push client and applies the user's push switch. */
	public static void initPush(Context context) {
		JPushInterface.init(context);
		if (Preferences.getBoolean("can_push", true)) {
			JPushInterface.resumePush(context);
		} else {
			JPushInterface.stopPush(context);
		}
	}

	public static <T> T convertJsonToObject(String json, Class<T> type) {
		return new Gson().fromJson(json, type);
	}

	public static QuestionEntity getJsontoQuestionEntity(JSONObject json) {
		return convertJsonToObject(json.toString(), QuestionEntity.class);
	}

	/** The rows of a list answer: the array under key (default "results"). */
	public static ArrayList<JSONObject> getResponseList(JSONObject response, String key) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = response.optJSONArray(key == null ? "results" : key);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optJSONObject(i));
		}
		return list;
	}

	/**
	 * Sends an invite again: detail holds the link, the password and (under "code") the domain; contact holds the
	 * member's name and phone. Opens the SMS app with the invite text.
	 */
	public static void dealNetData(JSONObject detail, String[] contact, Activity activity) {
		String msg = String.format(activity.getString(R.string.invite_message_3), contact[0],
				detail.optString("applink"), contact[1], detail.optString("password"), detail.optString("code"));
		InviteTools.inviteStep2(contact[1], msg, activity);
	}

	/** Whether the cached copy of a video is currently descrambled. */
	public static boolean hasDecrypted(Context context, String path) {
		return decryptPrefs(context).getBoolean(path, false);
	}

	public static void setDecryptedStatus(Context context, String path, boolean decrypted) {
		decryptPrefs(context).edit().putBoolean(path, decrypted).apply();
	}

	private static SharedPreferences decryptPrefs(Context context) {
		return context.getSharedPreferences("video_decrypt", Context.MODE_PRIVATE);
	}
}
