package com.ralrano.model.login;

/** The sign-in page of the Starbucks-style builds. */
public class MPSLoginPager_StarBucks extends BaseLoginPager {
}
