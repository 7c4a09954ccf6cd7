/*
 * Shows the signed-in user's profile inside a settings screen and lets the user change the avatar,
 * email, phone and password. The constructor inflates the layout and fills each row from
 * Preferences, and a host can later push in the organization name and extra attribute rows through
 * the public setters. Taps on rows open dialogs. Email and phone changes run as two chained
 * requests: a GET existence check, and if its count is zero, a PUT. A password change posts the
 * encrypted old and new values. On success each change writes the value back to Preferences and to
 * its row. The shared wait dialog is shown before the first request and dismissed in the callbacks
 * that end the chain, and cancelling it cancels the helper's requests.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compound view that owns its child layout and is its own click listener for the back button and
 * the four editable rows.
 */
public class SettingUserView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Passed to AppConfig.getRequestHelper, so the helper and its cancelRequest are tied to this
	 * name.
	 */
	private static final String TAG = SettingMoreView.class.getSimpleName();

	/**
	 * PHOTOHRAPH is passed as the request code when the camera is launched, so whoever receives
	 * the camera result can tell it apart from the gallery result.
	 */
	public static final int PHOTOHRAPH = 0;// 拍照  
	public static final int PHOTOCROP = 1;// 裁剪
	public static final int PHOTORESULT = 2;// 结果  

	private Context mContext;
	private LayoutInflater mInflater;

	private ImageView mTitleLeftBtn;
	private TextView mTitleCenterText;

	private RoundedImageView mHeadIcon;
	private RelativeLayout mHeadArea;
	private RelativeLayout mEmailArea;
	private RelativeLayout mPhoneArea;
	private RelativeLayout mPasswordArea;

	private TextView mEmailTv;
	private TextView mPhoneTv;
	private TextView mPasswordTv;
	private TextView mAccountTv;
	private TextView mUsernameTv;
	private TextView mCompanyTv;
	private RelativeLayout mDepartmentLayout;
	private LinearLayout mAttrAppendLayout;

	/**
	 * Returns the Uri chosen for the last camera capture, or null if the camera option has not
	 * been tapped yet in this process.
	 */
	public static Uri getPhotoUri() {
		return mPhotoUri;
	}

	private OnUserComponentClickListener mListener;

	private MPSWaitDialog mDialog;
	/**
	 * Static so code outside this view can read the capture target through getPhotoUri when the
	 * camera returns; each camera tap overwrites it.
	 */
	private static Uri mPhotoUri;
	private VolleyRequestHelper mRequestHelper;
	private String mShowName;
	private TextView mHeadDefaultIcon;

	/**
	 * Only the back button reaches the listener; with no listener set, back taps do nothing.
	 */
	public void setOnUserComponentClickListener(OnUserComponentClickListener l) {
		mListener = l;
	}

	/**
	 * Callback for the single event this view cannot handle itself: leaving the screen.
	 */
	public interface OnUserComponentClickListener {
		public void onBackClick();
	}

	public SettingUserView(Context context) {
		this(context, null);
	}

	public SettingUserView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * All constructors end here, so the view is always inflated and populated at construction
	 * time.
	 */
	public SettingUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponent(context);
	}

	/**
	 * 初始化控件
	 * @param context
	 */
	private void initComponent(Context context) {
		// Inflating with attachToRoot true makes the layout's children part of this view, which is
		// why the plain findViewById calls below find them.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.v4_setting_user, this, true);
		mContext = context;
		mShowName = AppConfig.getShowName();
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// The wait dialog is cancelable, and cancelling it cancels the requests of this view's
		// helper, so a pending check or change can be abandoned.
		mDialog = new MPSWaitDialog(mContext, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		mTitleLeftBtn = (ImageView) findViewById(R.id.setting_user_title_leftbtn);
		mTitleCenterText = (TextView) findViewById(R.id.setting_user_title_centertext);
		mHeadIcon = (RoundedImageView) findViewById(R.id.setting_head);
		mHeadDefaultIcon = (TextView) findViewById(R.id.setting_head_default);
		mHeadArea = (RelativeLayout) findViewById(R.id.setting_head_layout);
		mEmailArea = (RelativeLayout) findViewById(R.id.setting_email_layout);
		mPhoneArea = (RelativeLayout) findViewById(R.id.setting_mobile_layout);
		mPasswordArea = (RelativeLayout) findViewById(R.id.setting_password_layout);

		mEmailTv = (TextView) findViewById(R.id.setting_email);
		mPhoneTv = (TextView) findViewById(R.id.setting_mobile);
		mPasswordTv = (TextView) findViewById(R.id.setting_password);
		mAccountTv = (TextView) findViewById(R.id.setting_account);
		mUsernameTv = (TextView) findViewById(R.id.setting_realname);
		mCompanyTv = (TextView) findViewById(R.id.setting_department);
		mDepartmentLayout = (RelativeLayout) findViewById(R.id.setting_department_layout);
		mAttrAppendLayout = (LinearLayout) findViewById(R.id.user_attr_append_layout);

		mTitleLeftBtn.setOnClickListener(this);
		mHeadArea.setOnClickListener(this);
		mEmailArea.setOnClickListener(this);
		mPhoneArea.setOnClickListener(this);
		mPasswordArea.setOnClickListener(this);

		//初始化数据
		mTitleCenterText.setText(ralrano.core.R.string.setting_user_info);

		// An empty or missing icon URL makes setUserHeader fall back to the name-based default
		// header.
		String headUrl =  Preferences.getString("icon", "");
		setUserHeader(headUrl);

		String email = Preferences.getString("email", "");//设置默认邮箱
		mEmailTv.setText(email);
		String mobile = Preferences.getString("phone", "");
		mPhoneTv.setText(mobile);
		// The password row shows one asterisk per stored character, e.g. a 6-character password
		// becomes "******"; the text itself is never displayed.
		String password = Preferences.getString("password", "");
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < password.length(); i++) {
			builder.append("*");
		}
		mPasswordTv.setText(builder.toString());
		String account = Preferences.getString("account_name", "");
		mAccountTv.setText(account);
		String realName = Preferences.getString("real_name", "");
		mUsernameTv.setText(realName);
		String companyName = Preferences.getString("company_name", "");
		mCompanyTv.setText(companyName);
	}

	/**
	 * 查询所属组织机构回调，设置所属组织机构
	 * @param orgName
	 */
	public void setUserOrganization(String orgName) {
		// Stored under "user_org_name", while the constructor reads "company_name", so a newly
		// built view shows the company name until this is called again.
		mCompanyTv.setText(orgName);
		Preferences.putString("user_org_name", orgName);
	}


	/**
	 * Appends one row per attribute to mAttrAppendLayout without removing earlier rows, so each
	 * call adds to what is already shown. A null or empty array adds nothing and leaves the
	 * organization row without a divider.
	 */
	public void setUserAppendAttributes(JSONArray jsonArr){
		GeneralTools.dazhi("人员附件属性json---->"+jsonArr);
		try {
			if(jsonArr!=null && jsonArr.length()>0){
				mDepartmentLayout.setBackgroundResource(R.drawable.ic_v4_setting_item_line);//有附加属性时，给所属机构行加上分割线
				for(int i=0;i<jsonArr.length();i++){
					JSONObject jsonObj = jsonArr.optJSONObject(i);
					String attribute=jsonObj.optString("attribute");
					// Long names are cut to 8 characters plus an ellipsis, e.g. "abcdefghij"
					// becomes "abcdefgh...".
					if(attribute.length()>8){
						attribute=attribute.substring(0,8)+"...";
					}
					JSONArray contents= jsonObj.optJSONArray("content");
					// The gender row is matched on the possibly truncated name against a localized
					// string and skipped entirely.
					String gender = mContext.getString(ralrano.core.R.string.setting_user_gender);
					//不展现性别属性
					if(gender.equals(attribute)){
						continue;
					}
					//填充值
					View view = mInflater.inflate(R.layout.v4_setting_user_append_item, null);
					TextView nameTv = (TextView) view.findViewById(R.id.setting_append_name);
					TextView contentTv = (TextView) view.findViewById(R.id.setting_append_content);
					nameTv.setText(attribute);
					
					//设置值
					StringBuilder builder = new StringBuilder("");
					// Array content is joined with "+", e.g. ["A","B"] gives "A+B"; the trailing
					// separator is removed afterwards. A non-string element makes the cast throw,
					// which the outer catch handles, so the remaining attributes are not added.
					if(contents!=null){
						for(int j=0;j<contents.length();j++){
							String content = (String) contents.opt(j);
							builder.append(content+"+");
						}
						if(builder.length()>0){
							builder.deleteCharAt(builder.length()-1);// 去掉末尾的分割符
						}
						contentTv.setText(builder.toString());
					}else{
						nameTv.setText(attribute);
						// Plain string content is shown unless it is empty or the literal text
						// "null", so JSON nulls do not appear as the word "null".
						if(!TextUtils.isEmpty(jsonObj.optString("content")) && !jsonObj.optString("content").equals("null")){
							contentTv.setText(jsonObj.optString("content"));
						}
					}
					//设置分割线
					if(i!=jsonArr.length()-1){
						view.setBackgroundResource(R.drawable.ic_v4_setting_item_line);
					}
					mAttrAppendLayout.addView(view);
				}
			}
		}catch (Exception e) {
			// A failure stops the loop, but rows added before it stay in the layout.
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View v) {
		//返回
		if(v == mTitleLeftBtn) {
			if(mListener != null) {
				mListener.onBackClick();
			}
		}
		//拍照或者选择本地图片
		else if(v == mHeadArea) {
			showChangeHeadDialog();
		}
		//修改邮箱
		else if(v == mEmailArea) {
			showChangeEmailDialog();
		}
		//修改号码
		else if(v == mPhoneArea) {
			showChangePhoneDialog();
		}
		//修改密码
		else if(v == mPasswordArea) {
			showChangePasswordDialog();
		}
	}

	/**
	 * 设置头像
	 * @param headUrl
	 */
	public void setUserHeader(String headUrl) {
		// Shows either the network image or the name-based text header, never both, by toggling
		// the visibility of the two views.
		if(!GeneralTools.isEmpty(headUrl)) {
			mHeadIcon.setVisibility(View.VISIBLE);
			mHeadDefaultIcon.setVisibility(View.GONE);
			// The default user icon is used for all three image-state drawables.
			MPSImageLoader.showHttpImage(
					headUrl, mHeadIcon, R.drawable.user_default_icon, R.drawable.user_default_icon, R.drawable.user_default_icon);
		} else {
			mHeadIcon.setVisibility(View.GONE);
			mHeadDefaultIcon.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
		}
	}

	/**
	 * 显示修改头向对话框
	 */
	private void showChangeHeadDialog() {
		//创建自定义对话框的自定义内容视图
		View headView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_head_dialog, null);

		//初始化自定义对话框控件
		TextView galleryBtn = (TextView) headView.findViewById(R.id.from_gallery_btn);
		TextView cameraBtn = (TextView) headView.findViewById(R.id.from_camare_btn);

		//创建对话框
		MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.setting_user_selecte_head_photo);
		builder.setCustomView(headView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.alert_no1, null);
		final MPSCustom1BDialog dialog = builder.create();
		dialog.show();

		//给相应控件添加监听器
		//从本地选择
		galleryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Request code 1 is passed for the gallery pick.
				GeneralTools.getPicFromGallery(mContext, 1);
			}
		});
		//拍照
		cameraBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The file name is a 14-digit timestamp like "/<yyyyMMddHHmmss>.jpg" in the
				// external storage root, so two taps within the same second reuse the same file
				// name.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				String photoName = "/"+sdf.format(System.currentTimeMillis())+".jpg";
				File file = new File(Environment.getExternalStorageDirectory(), photoName);
				// Set before launching the camera so getPhotoUri returns this file when the result
				// comes back.
				mPhotoUri = Uri.fromFile(file);
				GeneralTools.getPicFromCamera(mContext, mPhotoUri, PHOTOHRAPH);
			}
		});
	}

	/**
	 * 显示修改邮箱对话框
	 */
	private void showChangeEmailDialog() {
		//自定义对话框，包含一个EditText
		View emailView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_email_dialog, null);
		final EditText emailEdit = (EditText) emailView.findViewById(R.id.change_user_name);
		//设置默认邮箱
		emailEdit.setText(Preferences.getString("email", ""));

		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_email);
		builder.setCustomView(emailView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, 
				new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				String emailValue = emailEdit.getText().toString().trim();
				if(GeneralTools.isEmpty(emailValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_email_empty);
				} else if(!GeneralTools.isEmailFormat(emailValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.edit_user_email_invalid);
				}
				else {
					dialog.dismiss();
					// Only a non-empty, well-formed address reaches the server check.
					checkEmailIsExisted(emailValue);
				}
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {

			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 查询邮箱是否已经存在
	 * @param newEmail
	 */
	private void checkEmailIsExisted(final String newEmail) {
		mDialog.show();
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(response != null) {
					int count = response.optInt("count");
					if(count == 0) {
						doChangeEmailRequest(newEmail);
					} else {
						mDialog.dismiss();
						showAlertDialog(mContext, ralrano.core.R.string.edit_user_email_exist);
					}
				} else {
					mDialog.dismiss();
					showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// A 401 or 403 shows the expired-session alert and returns early, so the generic
				// failure alert is not shown as well.
				if(error!=null && error.networkResponse!=null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode==401 || statusCode==403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}

				showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
			}
		};
		
		// Uri.encode keeps characters such as '@' and '+' intact inside the query string.
		String checkEmailUrl = AppConfig.getHost()+"user/userex/check/?email="+Uri.encode(newEmail);
		mRequestHelper.getJSONObject4Get(
				checkEmailUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, successListener, errorListener);
	}

	/**
	 * 执行修改邮箱请求
	 * @param newEmail
	 */
	private void doChangeEmailRequest(final String newEmail) {
		//请求参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", newEmail);

		//response监听器
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response != null) {
					// Stores and shows the email returned by the server, not the typed value; if
					// the response has no "email", optString yields "" and the row is cleared.
					String email = response.optString("email");
					Preferences.putString("email", email);
					mEmailTv.setText(email);
					showAlertDialog(mContext, ralrano.core.R.string.change_email_success);
				}
			}
		};

		//error监听器
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error!=null && error.networkResponse!=null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode==401 || statusCode==403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}

				showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
			}
		};

		//执行请求
		String changeEmailUrl = AppConfig.getHost()+"user/account/flat/"+Preferences.getString("ue_id", "")+"/";
		mRequestHelper.getJSONObject4Put(changeEmailUrl, params, 
				AppConfig.DEFAULT_HTTP_TIMEOUT, true, successListener, errorListener);
	}

	/**
	 * 显示修改手机对话框
	 */
	private void showChangePhoneDialog() {
		//自定义对话框，包含一个EditText
		View phoneView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_phone_dialog, null);
		final EditText phoneEdit = (EditText) phoneView.findViewById(R.id.change_user_name);
		//设置默认手机号码
		phoneEdit.setText(Preferences.getString("phone", ""));

		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_phone);
		builder.setCustomView(phoneView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				String phoneValue = phoneEdit.getText().toString().trim();
				if(GeneralTools.isEmpty(phoneValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_phone_empty);
				} else if(!isMobileNO(phoneValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.setting_user_input_correct_phone);
				}
				else {
					dialog.dismiss();
					checkPhoneIsExisted(phoneValue);
				}
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {

			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 判断手机号码是否合法
	 * @param mobiles
	 * @return
	 */
	private boolean isMobileNO(String mobiles) {   
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");   
		Matcher m = p.matcher(mobiles);   
		return m.matches();   
	}  

	/**
	 * 检查该手机号码是否可用
	 * @param newPhone
	 */
	private void checkPhoneIsExisted(final String newPhone) {
		mDialog.show();
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(response != null) {
					int count = response.optInt("count");
					if(count == 0) {
						doChangePhoneRequest(newPhone);
					} else {
						mDialog.dismiss();
						showAlertDialog(mContext, ralrano.core.R.string.edit_user_phone_exist);
					}
				} else {
					mDialog.dismiss();
					showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error!=null && error.networkResponse!=null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode==401 || statusCode==403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
			}
		};
		
		String checkPhoneUrl = AppConfig.getHost()+"user/userex/check/?phone="+newPhone;
		mRequestHelper.getJSONObject4Get(
				checkPhoneUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, successListener, errorListener);
	}

	/**
	 * 执行修改手机号码的请求
	 * @param newPhone
	 */
	private void doChangePhoneRequest(final String newPhone) {
		//请求参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", newPhone);

		//response监听器
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response != null) {
					String phone = response.optString("phone");
					Preferences.putString("phone", phone);
					mPhoneTv.setText(phone);
					showAlertDialog(mContext, ralrano.core.R.string.change_phone_success);
				}
			}
		};

		//error监听器
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error!=null && error.networkResponse!=null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode==401 || statusCode==403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}

				showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
			}
		};

		//执行请求
		String changeEmailUrl = AppConfig.getHost()+"user/account/flat/"+Preferences.getString("ue_id", "")+"/";
		mRequestHelper.getJSONObject4Put(changeEmailUrl, params, 5000, true, successListener, errorListener);
	}

	/**
	 * 显示修改密码对话框
	 */
	private void showChangePasswordDialog() {
		//创建自定义对话框的自定义内容视图
		View changePasswordView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_password_dialog, null);
		final EditText oldPsd = (EditText) changePasswordView.findViewById(R.id.old_pwd);
		final EditText newPsd = (EditText) changePasswordView.findViewById(R.id.new_pwd);
		final EditText rePsd = (EditText) changePasswordView.findViewById(R.id.re_pwd);

		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_password);
		builder.setCustomView(changePasswordView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				String oldPsdValue = oldPsd.getText().toString().trim();
				String newPsdValue = newPsd.getText().toString().trim();
				String rePsdValue = rePsd.getText().toString().trim();
				// All three fields must be non-empty, and the new value must equal the repeat;
				// only then does the dialog close.
				if(GeneralTools.isAnyEmpty(oldPsdValue, newPsdValue, rePsdValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_empty);
				} else if(!newPsdValue.equals(rePsdValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_not_equal);
				}
				else {
					dialog.dismiss();
					doChangePasswordRequest(oldPsdValue, newPsdValue);
				}
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {

			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 改密码接口
	 * @param oldPsd
	 * @param newPsd
	 */
	private void doChangePasswordRequest(final String oldPsd, final String newPsd) {
		// The wait dialog is shown here and dismissed first thing in both callbacks.
		mDialog.show();
		//以账号名加固定后缀作为密钥，加密新旧密码
		String keyStr = Preferences.getString("account_name", "")+"gikoo@2013";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("old", EncryptUtil.buildECBString(keyStr, oldPsd));
		params.put("new", EncryptUtil.buildECBString(keyStr, newPsd));

		//response监听器
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response != null) {
					String detail = response.optString("detail");
					// Only a "detail" of exactly "Success" counts as a change; any other detail
					// shows the failure alert, and a null response shows nothing after the
					// dismiss.
					if("Success".equals(detail)) {
						// The stored new password is what the constructor later masks, so the
						// asterisk count follows the new length.
						Preferences.putString("password", newPsd);
						StringBuilder builder = new StringBuilder();
						for(int i = 0; i < newPsd.length(); i++) {
							builder.append("*");
						}
						mPasswordTv.setText(builder.toString());
						showAlertDialog(mContext, ralrano.core.R.string.change_password_success);
					} else {
						showAlertDialog(mContext, ralrano.core.R.string.change_password_failed);
					}
				}
			}
		};

		//error监听器
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error!=null && error.networkResponse!=null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode==401 || statusCode==403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_password_failed);
			}
		};

		//执行请求
		String changePwdUrl = AppConfig.getHost()+"user/new-password/";
		mRequestHelper.getJSONObject4PostWithJsonParam(
				changePwdUrl, params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, successListener, errorListener);
	}

	/**
	 * The parameter shadows the field of the same name; the alert has one confirm button that just
	 * dismisses it.
	 */
	private void showAlertDialog(Context mContext, int msgResId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(msgResId);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
