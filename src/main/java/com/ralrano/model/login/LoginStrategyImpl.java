/*
 * Provides one eagerly created shared instance that adjusts the login pager according to the
 * package reported by AppConfig. The base package shows the domain input, the future and CKO
 * packages hide it, and any other package leaves it as the layout set it.
 */
package com.ralrano.model.login;

import android.view.View;

import com.ralrano.oem.controller.AppConfig;

public class LoginStrategyImpl implements LoginStrategyIf<BaseLoginPager> {
	private static LoginStrategyImpl instance = new LoginStrategyImpl();
	
	private LoginStrategyImpl() {
	}
	
	public static LoginStrategyImpl getInstance() {
		return instance;
	}

	@Override
	public int getCustomLayout() {
		if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
		}
		
		// Returns 0 for every package, including the base package.
		return 0;
	}

	@Override
	public void onUIChangeStrategy(BaseLoginPager uiView) {
		if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
			uiView.mDomainInputLayout.setVisibility(View.VISIBLE);
		} else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
			uiView.mDomainInputLayout.setVisibility(View.GONE);
		} else if (AppConfig.CKO_PACKAGE.equals(AppConfig.getPackage())) {
			uiView.mDomainInputLayout.setVisibility(View.GONE);
		}
	}
}
