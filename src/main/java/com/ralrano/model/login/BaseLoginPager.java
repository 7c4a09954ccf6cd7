/*
 * Signs a user in: reads account, password and domain from the form, checks them and the network,
 * stores the domain and re-initialises AppConfig, then posts the credentials to user/login/. A
 * successful answer is saved through LoginTools and replaces this page with the main screen; HTTP
 * 400 reads as a wrong account or password, anything else as a load failure. AppBuilder and
 * LoginStrategyImpl set the look before any listener is attached, and the domain row's visibility
 * decides where the domain comes from. The forgotten-password link opens FindPasswordPager with
 * the typed account and the same domain.
 */
package com.ralrano.model.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.LoginItemEditor;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

/**
 * The sign-in page: account, password and (for the base build) domain; signs in through POST user/login/, keeps
 * the user and opens the main screen. The build's look comes from AppBuilder and LoginStrategyImpl.
 */
public abstract class BaseLoginPager extends BaseActivity implements View.OnClickListener {

	private static final String TAG = BaseLoginPager.class.getSimpleName();

	/** The domain row; shown only where the build asks for a domain. */
	public View mDomainInputLayout;
	private EditText mUsernameEdt;
	private EditText mPasswordEdt;
	private EditText mDomainEdt;
	private TextView mLoginBtn;
	private TextView mForgetTv;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout inflates with it.
		setTheme(AppConfig.getConfig().getLoginThemeResId());
		setContentView(R.layout.v4_login_pager);

		LoginItemEditor usernameItem = (LoginItemEditor) findViewById(R.id.login_username_item);
		LoginItemEditor passwordItem = (LoginItemEditor) findViewById(R.id.login_password_item);
		LoginItemEditor domainItem = (LoginItemEditor) findViewById(R.id.login_domain_item);
		// The domain editor row itself is the domain layout, so hiding it switches domain() to the
		// configured domain.
		mDomainInputLayout = domainItem;
		mUsernameEdt = (EditText) findViewById(R.id.login_username_edt);
		mPasswordEdt = (EditText) findViewById(R.id.login_password_edt);
		mDomainEdt = (EditText) findViewById(R.id.login_domain_edt);
		mLoginBtn = (TextView) findViewById(R.id.login_btn);
		mForgetTv = (TextView) findViewById(R.id.login_forget_tv);

		AppBuilder.configLoginBg(findViewById(R.id.login_root));
		AppBuilder.configLoginLogo((ImageView) findViewById(R.id.login_logo));
		AppBuilder.configLoginPoweredBy((ImageView) findViewById(R.id.login_powered_by));
		AppBuilder.configSurportEmail((TextView) findViewById(R.id.login_support_email));
		AppBuilder.configLoginEditor(usernameItem, passwordItem, domainItem);
		AppBuilder.configLoginBtn(mLoginBtn);
		AppBuilder.configLoginBtnTxt(this, mLoginBtn);
		AppBuilder.cofigHuaweiLogin((WebView) findViewById(R.id.login_web), findViewById(R.id.login_custom));
		// Runs after every AppBuilder call, so its changes to the page are applied last.
		LoginStrategyImpl.getInstance().onUIChangeStrategy(this);

		// After a sign-out the account stays filled in.
		if (AppBuilder.inOrOut(getIntent().getExtras())) {
			mUsernameEdt.setText(Preferences.getString("username", ""));
		}

		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		mLoginBtn.setOnClickListener(this);
		mForgetTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mLoginBtn) {
			login();
		} else if (v == mForgetTv) {
			Intent intent = new Intent(this, FindPasswordPager.class);
			intent.putExtra("method", 1);
			intent.putExtra("address", "");
			intent.putExtra("account", mUsernameEdt.getText().toString().trim());
			intent.putExtra("domain", domain());
			startActivity(intent);
		}
	}

	private String domain() {
		// A visible domain row gives the typed, trimmed domain; a hidden row gives the domain from
		// AppConfig.
		return mDomainInputLayout.getVisibility() == View.VISIBLE
				? mDomainEdt.getText().toString().trim() : AppConfig.getDomain();
	}

	private void login() {
		final String username = mUsernameEdt.getText().toString().trim();
		// Unlike the account, the password is not trimmed, so leading or trailing spaces are part
		// of it.
		final String password = mPasswordEdt.getText().toString();
		final String domain = domain();
		// One toast covers any empty field, and this check comes before the network check.
		if (GeneralTools.isAnyEmpty(username, password, domain)) {
			GeneralTools.showToast(this, R.string.login_input_empty);
			return;
		}
		if (!GeneralTools.isNetworkConnected()) {
			MsgHelper.createSimpleMsg(this, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
			return;
		}
		// The new domain decides the hosts of every request from here on.
		Preferences.putString("domain", domain);
		// initConfig must run after the domain is stored and before getHost is read below, or the
		// request would go to the previous domain's host; the stored domain remains even if
		// sign-in then fails.
		AppConfig.initConfig();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		// The password is sent encrypted by EncryptUtil with a key built from the username; the
		// plain password is still handed to LoginTools after success.
		params.put("password", EncryptUtil.buildECBString(username + "KEY_SUFFIX_PLACEHOLDER", password));
		params.put("domain", domain);
		params.put("auth", "token");
		params.put("platform", "mlp");
		params.put("client_version", GeneralTools.getVersion(this));
		params.put("device_name", android.os.Build.MODEL);
		params.put("os", "1");
		// SDK_INT is sent as text, for example "19".
		params.put("os_version", android.os.Build.VERSION.SDK_INT + "");

		mDialog.show();
		// Uses a fixed 5000 ms timeout instead of AppConfig.DEFAULT_HTTP_TIMEOUT.
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/login/", params, 5000, false,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mDialog.dismiss();
						if (response == null) {
							GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.get_data_fail);
							return;
						}
						LoginTools.saveUserInfoOnLoginSuccessed(response, username, password, domain, true);
						Intent intent = new Intent(BaseLoginPager.this, MPSMainPager.class);
						intent.putExtra("report_device_info", true);
						startActivity(intent);
						// Finishing removes the sign-in page, so Back from the main screen does
						// not return here.
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mDialog.dismiss();
						// Only HTTP 400 counts as refused credentials; a timeout or any other
						// failure gives the general failure text.
						boolean refused = error.networkResponse != null && error.networkResponse.statusCode == 400;
						GeneralTools.showToast(BaseLoginPager.this,
								refused ? R.string.login_account_error : ralrano.core.R.string.get_data_fail);
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Cancelling this page's requests keeps a late answer from opening the main screen after
		// the page is gone.
		mRequestHelper.cancelRequest();
		super.onDestroy();
	}
}
