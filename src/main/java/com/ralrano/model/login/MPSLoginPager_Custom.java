package com.ralrano.model.login;

/** The sign-in page of the OEM builds, in their own look (AppBuilder). */
public class MPSLoginPager_Custom extends BaseLoginPager {
}
