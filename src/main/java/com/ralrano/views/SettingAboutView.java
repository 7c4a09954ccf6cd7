/*
 * An about screen built by inflating its layout into this RelativeLayout. It sets the title, shows
 * the app version and handles taps on three views. Back taps go to the optional
 * OnAboutComponentClickListener, while the contact and website taps start a phone intent and a
 * view intent from the stored context. Every constructor ends in the three-argument one, so
 * initView runs once per instance.
 */
package com.ralrano.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GeneralTools;

/**
 * 关于界面
 */
public class SettingAboutView extends RelativeLayout implements View.OnClickListener {

	private Context mContext;
	private ImageView mTitleLeftBtn;
	private TextView mTitleCenterText;
	private TextView mAppVersion;
	private TextView mContactUs;
	private TextView mWebSite;
	
	private OnAboutComponentClickListener mListener;
	public void setOnAboutComponentClickListener(OnAboutComponentClickListener l) {
		mListener = l;
	}

	public SettingAboutView(Context context) {
		this(context, null);
	}

	public SettingAboutView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingAboutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attached to this view, so the findViewById calls below find the inflated children.
		li.inflate(R.layout.v4_setting_about, this, true);
		mContext = context;
		mTitleLeftBtn = (ImageView) findViewById(R.id.setting_about_title_leftbtn);
		mTitleCenterText = (TextView) findViewById(R.id.setting_about_title_centertext);
		mAppVersion = (TextView) findViewById(R.id.setting_version);
		mContactUs = (TextView) findViewById(R.id.setting_contact_us);
		mWebSite = (TextView) findViewById(R.id.setting_website);

		mTitleCenterText.setText(ralrano.core.R.string.about);
		String version = GeneralTools.getVersion(context);
		// If no version is found, the version view keeps its text from the layout. Otherwise a
		// version of 1.2.0 is shown as V1.2.0.
		if (!GeneralTools.isEmpty(version)) {
			mAppVersion.setText("V" + version);
		}

		mTitleLeftBtn.setOnClickListener(this);
		mContactUs.setOnClickListener(this);
		mWebSite.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in initView.
		if (v == mTitleLeftBtn) {
			if (mListener != null) {
				mListener.onBackClick();
			}
		} else if (v == mContactUs) {
			Intent intent = new Intent();
			// ACTION_CALL places the call directly and needs the CALL_PHONE permission; without it
			// ACTION_DIAL opens the dialer instead.
			intent.setAction(mContext.checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE)
					== PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + "4000000000"));
			// startActivity throws ActivityNotFoundException when no app handles the intent, and
			// nothing here catches it.
			mContext.startActivity(intent);
		} else if (v == mWebSite) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// Url 就是你要打开的网址
			Uri content_url = Uri.parse("http://www.company.example");
			intent.setData(content_url);
			// The same holds for this view intent: it is started from mContext with no handler
			// check.
			mContext.startActivity(intent);
		}
	}

	public interface OnAboutComponentClickListener {
		void onBackClick();
	}
	
}
