/*
 * Adjusts login-screen and side-menu views per build. Each method reads AppConfig.getPackage() and
 * compares it with package constants statically imported from AppConfig. Every method is static
 * and keeps no state, acting only on the views passed in, so callers must invoke it once those
 * views exist. Several methods read the package but then apply the same setting for every package.
 */
package com.ralrano.oem.controller;

import static com.ralrano.oem.controller.AppConfig.*;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;

import ralrano.core.component.LoginItemEditor;

//为某些客户在统一的oem包中 对于一些通用但是有差异化的地方进行特殊处理
@SuppressLint("NewApi")
public class AppBuilder {
	
	/**
	 * Only the base package gets a solid color; every other package gets the login_bg drawable.
	 */
	public static void configLoginBg(View v){
		String packageName = AppConfig.getPackage();
		if(PKG_BASE.equals(packageName)){
			v.setBackgroundColor(Color.parseColor("#327FB7"));
		}else{	
			v.setBackgroundResource(R.drawable.login_bg);
		}
	}
	
	
	/**
	 * True only for the three listed packages, and false for every other package.
	 */
	public static boolean configCollege(){
		boolean ifHasCollege = false;
		String pkg = AppConfig.getPackage();
		if(PKG_STARBUCKS.equals(pkg) || AppConfig.QHTF_PACKAGE.equals(pkg) || WIWJ_PACKAGE.equals(pkg)){
			ifHasCollege = true;
		}
		return ifHasCollege;
	}
	
	public static void configLoginLogo(ImageView loginLogo) {
		AppConfig.getPackage();
		// INVISIBLE hides the logo but keeps its layout space, unlike the GONE used elsewhere in
		// this class.
		loginLogo.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * POWERED BY logo
	 */
	public static void configLoginPoweredBy(ImageView poweredBy) {
		String packageName = AppConfig.getPackage();
		// The thirteen listed packages remove the powered-by image with GONE, and all other
		// packages show it.
		if(QHTF_PACKAGE.equals(packageName) || 
				JRJR_PACAKGE.equals(packageName) || 
				GOOANN_PACKAGE.equals(packageName) || 
				FORNET_PACKAGE.equals(packageName) || 
				WIWJ_PACKAGE.equals(packageName) || 
				NUCTECH_PACKAGE.equals(packageName) || 
				WUYUTAI_PACKAGE.equals(packageName) ||
				YIXIN_PACKAGE.equals(packageName)||
				FS_PACKAGE.equals(packageName)||
				CITIC_PACAKGE.equals(packageName)||
				BCVC_PACKAGE.equals(packageName)||
				YYZC_PACKAGE.equals(packageName)||
				CFETC_PACKAGE.equals(packageName)){
			poweredBy.setVisibility(View.GONE);
		}else{
			poweredBy.setVisibility(View.VISIBLE);
		}
	}
	
	public static void configLoginBtnTxt(Context ctx, TextView signBtn){
		String packageName = AppConfig.getPackage();
		// Only four packages change the color. For any other package the view keeps whatever color
		// it already had, with no reset to a default.
		if(GOOANN_PACKAGE.equals(packageName)){
			signBtn.setTextColor(Color.parseColor("#3760AE"));
		}else if(LGXZ_PACKAGE.equals(packageName)){
			signBtn.setTextColor(Color.rgb(58, 42, 31));
		}else if(BCVC_PACKAGE.equals(packageName)){
			signBtn.setTextColor(Color.rgb(3, 53, 168));
		}else if(RYBBABY_PACKAGE.equals(packageName)){
			signBtn.setTextColor(Color.parseColor("#ed5e19"));
		}		
	}
	
	public static void configSurportEmail(TextView tvEmail){
		AppConfig.getPackage();
		tvEmail.setVisibility(View.GONE);
	}
	
	/**
	 * 是否显示输入框小图标
	 */
	public static void configLoginEditor(LoginItemEditor mLieUsername,
			LoginItemEditor mLiePassword,LoginItemEditor lieDomain) {
		String packageName = AppConfig.getPackage();
		// The base package gets plain fields without icons and a visible domain field. Every other
		// package gets icon fields, no gap line under the password field, and a hidden domain
		// field.
		if(PKG_BASE.equals(packageName)){
			mLieUsername.setIconVisibility(false);
			mLiePassword.setIconVisibility(false);
			lieDomain.setVisibility(View.VISIBLE);
		}else{
			mLieUsername.setIconVisibility(true);
			mLiePassword.setIconVisibility(true);
			mLieUsername.setIconRes(R.drawable.login_username_icon);
			mLiePassword.setIconRes(R.drawable.login_password_icon);
			mLiePassword.setGapLineVisibility(false);
			lieDomain.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 底部登录按钮选择器
	 */
	public static void configLoginBtn(TextView loginBtn) {
		AppConfig.getPackage();
		// The same selector for every package, taken from ralrano.core resources rather than the
		// app's R.
		loginBtn.setBackgroundResource(ralrano.core.R.drawable.login_graybtn_selector);
	}
	
	/**
	 * Default Custom
	 */
	public static void cofigHuaweiLogin(WebView vWeb,View vCus){
		AppConfig.getPackage();		
		// Every package gets the custom view, and the web view is always hidden.
		vWeb.setVisibility(View.GONE);
		vCus.setVisibility(View.VISIBLE);
	}
	
	public static boolean inOrOut(Bundle savedInstanceState){
		// Returns false when there is no saved state. Bundle.getBoolean also returns false when
		// the key is absent.
		return savedInstanceState != null ?  
				savedInstanceState.getBoolean("if_login_out") : false;
	}
	
	public static void configHotline(View hl){
		String pkg = AppConfig.getPackage();
		if(GOOANN_PACKAGE.equals(pkg) || WIWJ_PACKAGE.equals(pkg) || NUCTECH_PACKAGE.equals(pkg) 
				|| PKG_STARBUCKS.equals(pkg) || CITIC_PACAKGE.equals(pkg) || BCVC_PACKAGE.equals(pkg)){
			hl.setVisibility(View.GONE);
		}else{
			hl.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Relabels menu entries by their position in textViews, so the caller must pass the views in
	 * menu order. Each fixed index is only reached while it is below the array length. For
	 * example, QHTF with five views sets labels 1 and 4 but skips 6. Packages not listed leave
	 * every label unchanged.
	 */
	public static void configSilderMenuName(Context ctx,TextView...textViews){
		String pkg = AppConfig.getPackage();
		if(QHTF_PACKAGE.equals(pkg)){
			int len = textViews.length;
			
			for(int i = 0;i< len;i++){
				if(i == 1){
					textViews[1].setText("课程");	
				}else if(i == 4){
					textViews[4].setText("图书馆");					
				}else if(i == 6){
					textViews[6].setText("考试");
				}
			}
		}else if(CCFALM_PACKAGE.equals(pkg)){
			int len = textViews.length;
			
			for(int i = 0;i< len;i++){
				if(i == 1){
					textViews[1].setText("待读消息");	
				}else if(i == 7){
					textViews[7].setText("历史消息");
				}
			}
		}else if(WIWJ_PACKAGE.equals(pkg)){
			int len = textViews.length;
			
			for(int i = 0;i< len;i++){
				if(i == 1){
					textViews[1].setText("我的");
				}
			}
		}else if(BCVC_PACKAGE.equals(pkg) || CITIC_PACAKGE.equals(pkg)){
			int len = textViews.length;
			
			for(int i = 0;i< len;i++){
				if(i == 3){
					// This is the only branch that depends on locale: it shows the Chinese label
					// when GeneralTools.isZh reports Chinese, and FAQ otherwise.
					if(GeneralTools.isZh(ctx)){
						textViews[3].setText("客户之声");
					}else{
						textViews[3].setText("FAQ");
					}	
				}
			}
		}else if(RYBBABY_PACKAGE.equals(pkg)){
			for(int i = 0;i< textViews.length;i++){
				if(i == 1){
					textViews[1].setText("趣学习");
				}else if(i == 2){
					textViews[2].setText("品牌动态");
				}else if(i == 3){
					textViews[3].setText("答疑解惑");
				}
			}
		}
	}
	
	/**
	 * 配置水印
	 * @param watermark
	 */
	public static void configWaterMark(TextView watermark){		
		// A null view does nothing. Otherwise the stored real name wins, with the account name as
		// the fallback, and the text is empty if neither is stored. For example, with real_name
		// empty and account_name set, the account name is shown.
		if(watermark != null){
			String userName = Preferences.getString("account_name", "");
			String realName = Preferences.getString("real_name", "");
			if(TextUtils.isEmpty(realName)){
				watermark.setText(userName);
			}else{
				watermark.setText(realName);
			}		
			// The text is set first, so this package still runs the lookup and only hides the
			// result.
			if(CCFALM_PACKAGE.equals(AppConfig.getPackage())){
				watermark.setVisibility(View.GONE);
			}
		}
	}
}
