package com.ralrano.model.login;

/** The default sign-in page (the base build, which asks for the domain). */
public class MPSLoginPager extends BaseLoginPager {
}
