/*
 * Shows an order web page in a WebView, sending the stored token and ue_id as query parameters,
 * and keeps pages on the order host inside the view. A special protocol URL from the page and the
 * back key both open a confirm dialog, and its positive button closes the activity with a
 * slide-out animation. Links to any other host are passed to the system as a view intent.
 */
package com.ralrano.model.main;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.Preferences;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

public class FornetPluginPager extends BaseActivity {
	
	private WebView mPluginList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fornet_plugin_fragment);
		initUI();
		
	}
	
	private void initUI() {
		mPluginList = (WebView)findViewById(R.id.plugin_list);
		// The client is set before loadUrl so that links and redirects from the first page are
		// routed through MyWebViewClient.
		mPluginList.setWebViewClient(new MyWebViewClient());
		mPluginList.getSettings().setJavaScriptEnabled(true);
		// Missing preferences give empty strings, so the page still loads, with empty token and
		// ue_id values.
		String token = Preferences.getString("token", "");
		String ue_id = Preferences.getString("ue_id", "");
		mPluginList.loadUrl("http://order.example/?token="+token+"&ue_id="+ue_id);
	}
	
	private void showDialog() {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage("是否退出订单系统?");
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
						R.anim.v4_anim_right_out_3s);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}
	
	@Override
    public void onBackPressed() {
		// Back never steps through the WebView history; it always asks whether to leave.
		showDialog();
    }
	
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ("protocol:fornet:goBackToNavigation".equals(url)) { // 网页请求返回原生导航时，弹出退出确认
				showDialog();
			} else {
				// A URL without a host gives null here, so the equals check fails and the URL goes
				// to the intent path.
				String host = Uri.parse(url).getHost();
				if ("order.example".equals(host)) {
					// Returning false lets the WebView load order-host pages itself.
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no app on the device can open this link
				}
			}
			// Returning true stops the WebView from loading the URL, both for the protocol URL and
			// for links handed to other apps.
			return true;
		}
	}
}
