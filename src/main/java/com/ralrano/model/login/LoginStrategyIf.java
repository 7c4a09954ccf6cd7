/*
 * Lets each app package customise the login pager's layout and views.
 */
package com.ralrano.model.login;

public interface LoginStrategyIf<T extends BaseLoginPager> {
	public int getCustomLayout();
	
	public void onUIChangeStrategy(T t);
}
