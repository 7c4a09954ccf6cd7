package com.ralrano.model.admin.member;

/**
 * The member detail as the quick member list opens it; the same screen as
 * SuperNewUserMemberDetailPager.
 */
public class SuperUserMemberDetailPager extends SuperNewUserMemberDetailPager {
}
