/*
 * Robolectric tests of the member admin screens, driven against the fake server that AppTest
 * provides. Tests reach the member list through the host's tabs, page and filter it, and check the
 * requests in server.log and the records in server.store. The small helpers find list rows by name
 * and walk the org tree fragments level by level. waitUntil polls the asynchronous loads: a list
 * must hold rows before positions are looked up, and a result intent is read only after its page
 * has finished. The tests cover manual adding, org filtering, the quick list, member detail,
 * picking members and groups, and group creation.
 */
package com.ralrano.model.admin.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.testing.AppTest;
import com.ralrano.views.SuperUserAddDialog;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.swipemenulistview.PullToRefreshSwipeListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.ralrano.model.admin.member.SuperUserMemberFilterFragment2.IdStatus.MIDDLE;
import static com.ralrano.model.admin.member.SuperUserMemberFilterFragment2.IdStatus.NORMAL;
import static com.ralrano.model.admin.member.SuperUserMemberFilterFragment2.IdStatus.SELECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Relies on AppTest for signIn, waitUntil, settle, latestAlert and the server fixture whose store
 * the tests seed and inspect.
 */
public class MembersTest extends AppTest {

    /**
     * findViewById returns null for an absent id, so a missing view ends in a NullPointerException
     * rather than an empty string.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView memberList(Fragment f) {
        // getRefreshableView returns the inner ListView, whose positions and item clicks the tests
        // use directly.
        return ((PullToRefreshListView) f.getView().findViewById(R.id.super_user_member_refresh_list)).getRefreshableView();
    }

    /** The list position of the row named name, or -1. */
    private static int position(ListView list, String name) {
        // Items that are not JSONObjects, such as header or footer views, are skipped, so only
        // data rows can match.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            // optString falls back to "name" only when "real_name" is absent, so member rows match
            // on real_name and org rows such as {"name":"Sales"} match on name. A real_name that
            // is present but empty does not fall back.
            if (o instanceof JSONObject && name.equals(((JSONObject) o).optString("real_name", ((JSONObject) o).optString("name")))) return i;
        }
        return -1;
    }

    private static int rows(ListView list) {
        int n = 0;
        // Counts data rows only: a list showing 15 members plus a loading footer gives 15.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof JSONObject) n++;
        return n;
    }

    /** The list of the org tree's level-th SuperUserMemberOrgFragment, once it has rows. */
    private ListView orgLevel(FragmentActivity host, int level) {
        // One-element arrays act as mutable holders, because the polling lambda can only capture
        // effectively final locals.
        int[] seen = {-1};
        ListView[] out = new ListView[1];
        waitUntil("org level " + level, () -> {
            // The count is reset on every poll, so level means the position among the
            // SuperUserMemberOrgFragments present at that moment, with 0 for the first.
            seen[0] = -1;
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                // Short-circuiting means seen grows only for org fragments, and a matching
                // fragment that has no view yet still uses up its level number.
                if (f instanceof SuperUserMemberOrgFragment && ++seen[0] == level && f.getView() != null) {
                    out[0] = (ListView) f.getView().findViewById(R.id.filter_member_orga_list);
                }
            }
            // The wait goes on until the chosen level's list has at least one item, so callers can
            // look up rows right away.
            return out[0] != null && out[0].getCount() > 0;
        });
        return out[0];
    }

    /** Clicks the check (or, with name=true, the name) of an org row. */
    private static void clickOrg(ListView level, String org, boolean name) {
        int p = position(level, org);
        // A row is built fresh with no convert view, and the click is made on its check image or
        // name label. The click listeners come from the adapter's binding for position p, even
        // though the row is not attached to the list.
        level.getAdapter().getView(p, null, level).findViewById(name ? R.id.org_name_tv : R.id.org_check_img).performClick();
    }

    /** Opens the filter's org tree, ticks the top-level org and confirms both pages. */
    private void filterByOrg(FragmentActivity host, Fragment members, SuperUserMemberFilterFragment2 root, String org) {
        // Opens the filter page, then waits for its org entry to exist before clicking it.
        members.getView().findViewById(R.id.super_user_member_filter_layout).performClick();
        waitUntil("filter page", () -> host.findViewById(R.id.member_filter_org_layout) != null);
        host.findViewById(R.id.member_filter_org_layout).performClick();
        clickOrg(orgLevel(host, 0), org, false);
        // The org tree's title-bar right button confirms the ticked org and returns to the filter
        // page.
        root.getView().findViewById(R.id.titlebar_right_btn).performClick();
        // Runs the main-thread work posted by that confirmation, so the org label is updated
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // One ticked org must be summarised as "1 items" before the filter is applied.
        assertEquals("1 items", text(host, R.id.member_filter_org_tv));
        host.findViewById(R.id.member_filter_confirm_btn).performClick();
    }

    /**
     * Overload for an Activity root. It has the same null behaviour as the View version.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Walks the members tab: first and second page, an org filter, the detail page and the add
     * dialog.
     */
    @Test
    public void membersTabPagesFiltersByOrgAndOpensAddAndDetail() throws Exception {
        signIn("learner");
        MPSSuperPager pager = Robolectric.buildActivity(MPSSuperPager.class).setup().get();
        pager.findViewById(R.id.super_tab_member).performClick();
        MPSSuperTabUserFragment tab = pager.getUserFragment();
        // "20 members" is the server's total. The first page below holds only 15 of those rows.
        waitUntil("first page", () -> tab.getMemberFragment().getView() != null
                && text(tab.getMemberFragment().getView(), R.id.super_user_member_count_tv).equals("20 members"));
        Fragment members = tab.getMemberFragment();
        ListView list = memberList(members);
        assertEquals(15, rows(list));
        // scrolled to the end, the next page is appended
        AbsListView.OnScrollListener refresh = (AbsListView.OnScrollListener) members.getView()
                .findViewById(R.id.super_user_member_refresh_list);
        // With the first visible item at 0 and the visible count equal to the total, the last row
        // is in view. Going idle then asks for the next page, which adds the remaining 5 rows for
        // 20.
        refresh.onScroll(list, 0, list.getCount(), list.getCount());
        refresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil("second page", () -> rows(list) == 20);

        filterByOrg(pager, members, tab.getOrgParentFragment(), "Service");
        waitUntil("filtered", () -> text(members.getView(), R.id.super_user_member_count_tv).equals("10 members"));
        // %7B%22org%22%3A%5B12%5D%7D is the URL-encoded form of {"org":[12]}, so the member
        // request must carry the Service org id 12 as its filter.
        assertTrue(server.log.stream().anyMatch(l -> l.contains("s=%7B%22org%22%3A%5B12%5D%7D")));

        // The click passes a null view. The detail page must get the row's JSON as a string extra,
        // with id 102 for this member.
        list.performItemClick(null, position(list, "Han Meimei"), 0);
        Intent detail = shadowOf(pager).getNextStartedActivity();
        assertEquals(SuperNewUserMemberDetailPager.class.getName(), detail.getComponent().getClassName());
        assertEquals(102, new JSONObject(detail.getStringExtra("data")).getInt("id"));

        members.getView().findViewById(R.id.super_user_member_add_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SuperUserAddDialog);
        // In the add dialog, the "other" button opens the manual add page.
        dialog.findViewById(R.id.member_add_other_btn).performClick();
        assertEquals(SuperUserNewAddMemberPager.class.getName(),
                shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addedByHandWithOrgAndTakenPhoneRefused() throws Exception {
        signIn("learner");
        SuperUserNewAddMemberPager add = Robolectric.buildActivity(SuperUserNewAddMemberPager.class).setup().get();
        View confirm = add.findViewById(R.id.member_add_confirm_tv);
        // Confirm stays disabled until both a name and a phone are entered.
        assertFalse(confirm.isEnabled());
        ((EditText) add.findViewById(R.id.member_add_name_edt)).setText("Zhou Xin");
        ((EditText) add.findViewById(R.id.member_add_phone_edt)).setText("138-0000-0009");
        assertTrue(confirm.isEnabled());

        // the org picker: one org, its path named
        add.findViewById(R.id.member_add_org_layout).performClick();
        Intent pickOrg = shadowOf(add).getNextStartedActivity();
        SuperUserAddMemberOrgPager orgs = Robolectric.buildActivity(SuperUserAddMemberOrgPager.class, pickOrg).setup().get();
        // Clicking the name of Sales opens its child level. Clicking the check of Sales North
        // ticks it.
        clickOrg(orgLevel(orgs, 0), "Sales", true);
        clickOrg(orgLevel(orgs, 1), "Sales North", false);
        orgs.findViewById(R.id.titlebar_right_btn).performClick();
        Intent org = shadowOf(orgs).getResultIntent();
        // The picker returns the ticked org's id and its path from the top, joined by a comma.
        assertEquals("13", org.getStringExtra("org_id"));
        assertEquals("Sales,Sales North", org.getStringExtra("org_name"));
        // The picker's result is handed back to the add page as if the picker had finished.
        shadowOf(add).receiveResult(pickOrg, Activity.RESULT_OK, org);

        confirm.performClick();
        waitUntil("added", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The phone was typed as 138-0000-0009 but is stored and looked up as 13800000009, with
        // the hyphens gone.
        JSONObject m = server.store.find("members", "phone", "13800000009");
        assertEquals("Zhou Xin", m.getString("real_name"));
        assertEquals(13, m.getInt("organization"));
        // Adding a member also creates a user account whose username is the phone.
        assertNotNull(server.store.find("users", "username", "13800000009"));
        Intent sms = shadowOf(add).getNextStartedActivity();
        // After the add, an SMS compose intent addressed to the new phone is started.
        assertEquals("smsto:13800000009", sms.getDataString());

        // The extras prefill name and phone. 13800000002 already belongs to a member, so
        // confirming must raise an MPSAlert1BDialog and the page must stay open.
        SuperUserNewAddMemberPager again = Robolectric.buildActivity(SuperUserNewAddMemberPager.class,
                new Intent().putExtra("name", "Han").putExtra("phone", "13800000002")).setup().get();
        again.findViewById(R.id.member_add_confirm_tv).performClick();
        waitUntil("taken phone alert", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog);
        assertFalse(again.isFinishing());
    }

    @Test
    public void addedMemberKeepsTextTypedBeforeTheRowIsReused() throws Exception {
        signIn("learner");
        // Adds a fifth attribute, a text type with id 5 named Nickname, so the field list has 5
        // groups.
        server.store.coll("member_attributes").add(new JSONObject("{\"id\":5,\"name\":\"Nickname\",\"type\":3,\"options\":[]}"));
        SuperUserNewAddMemberPager add = Robolectric.buildActivity(SuperUserNewAddMemberPager.class,
                new Intent().putExtra("name", "Zhou Xin").putExtra("phone", "13800000009")).setup().get();
        ExpandableListView fields = (ExpandableListView) add.findViewById(R.id.member_add_attr_list);
        waitUntil("fields", () -> fields.getExpandableListAdapter().getGroupCount() == 5);
        // the Remark row is typed in, then its view is reused for Nickname as the list scrolls
        View row = fields.getExpandableListAdapter().getGroupView(3, false, null, fields);
        ((EditText) row.findViewById(R.id.filter_attr_name_edt)).setText("Night shift");
        fields.getExpandableListAdapter().getGroupView(4, false, row, fields);
        add.findViewById(R.id.member_add_confirm_tv).performClick();
        waitUntil("added", add::isFinishing);
        JSONObject m = server.store.find("members", "phone", "13800000009");
        // The typed text must still be saved under attribute key "4" and must not be lost or moved
        // to the reused row.
        assertEquals("Night shift", m.getJSONObject("attributes").optString("4"));
    }

    @Test
    public void quickListBucketsSetAdminInviteAndDelete() throws Exception {
        signIn("learner");
        // A bare FragmentActivity hosts the fragment. commitNow attaches it at once, so its view
        // exists on the next line.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SuperUserAllMembersListFragment f = new SuperUserAllMembersListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ListView lv = ((PullToRefreshSwipeListView) f.getView().findViewById(R.id.pull_refresh_listview)).getRefreshableView();
        HeaderViewListAdapter wrapper = (HeaderViewListAdapter) lv.getAdapter();
        View head = null;
        // The list adapter is a HeaderViewListAdapter, and the loop keeps the header view that
        // holds the total counter.
        for (int i = 0; i < wrapper.getHeadersCount(); i++) {
            View v = wrapper.getView(i, null, lv);
            if (v.findViewById(R.id.all_size_tv) != null) head = v;
        }
        // Copied into an effectively final local so the lambdas below can use it.
        View header = head;
        waitUntil("quick list", () -> f.getAdapterData().size() == 20);
        // The three buckets add up to the total: 7 + 7 + 6 = 20.
        assertEquals("20", text(header, R.id.all_size_tv));
        assertEquals("7", text(header, R.id.active_size_tv));
        assertEquals("7", text(header, R.id.general_size_tv));
        assertEquals("6", text(header, R.id.unactive_size_tv));
        // The unactive bucket narrows the adapter data to its 6 members, and the all icon restores
        // the full list.
        header.findViewById(R.id.unactive_icon).performClick();
        assertEquals(6, f.getAdapterData().size());
        header.findViewById(R.id.all_icon).performClick();

        // The wrapped adapter has no header offset, so its positions match indexes in
        // getAdapterData.
        ListAdapter rows = wrapper.getWrappedAdapter();
        rows.getView(index(f, "Han Meimei"), null, lv).findViewById(R.id.set_admin_tv).performClick();
        // Setting admin must change member 102's role_id to 2 on the server.
        waitUntil("admin set", () -> server.store.find("members", "id", 102).optInt("role_id") == 2);

        rows.getView(index(f, "Wang Fang"), null, lv).findViewById(R.id.invite_again_tv).performClick();
        // getNextStartedActivity removes each intent it returns, so polling drains earlier intents
        // until the invite SMS to Wang Fang's number appears.
        waitUntil("invite sms", () -> {
            Intent sms = shadowOf(host).getNextStartedActivity();
            return sms != null && "smsto:13900000004".equals(sms.getDataString());
        });

        settle();
        // Dialogs left from earlier steps are dismissed, so the alert found next is the delete
        // confirmation.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        rows.getView(index(f, "Zhang Wei"), null, lv).findViewById(R.id.delete_lay).performClick();
        waitUntil("delete confirm", () -> latestAlert() != null);
        latestAlert().findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        // After the delete, member 103 is gone from the store and the header total drops from 20
        // to 19.
        waitUntil("deleted", () -> server.store.find("members", "id", 103) == null && text(header, R.id.all_size_tv).equals("19"));
        // In the general bucket, the deleted member must no longer be found.
        header.findViewById(R.id.general_icon).performClick();
        assertEquals(-1, index(f, "Zhang Wei"));
    }

    @Test
    public void quickListLetterBarPassesAMemberWithoutName() throws Exception {
        signIn("learner");
        server.store.find("members", "id", 113).put("real_name", "");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SuperUserAllMembersListFragment f = new SuperUserAllMembersListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        waitUntil("quick list", () -> f.getAdapterData().size() == 20);
        f.getView().findViewById(R.id.scrollbar)
                .dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("A", text(f.getView(), R.id.members_letter));
    }

    @Test
    public void quickListHoldsMembersPastTheFirstPageOfFifty() throws Exception {
        signIn("learner");
        // Forty copies of member 101 get ids 2000 to 2039, users 3000 to 3039 and role_id 1. With
        // the 20 seeded members that makes 60.
        JSONObject first = server.store.find("members", "id", 101);
        for (int i = 0; i < 40; i++) {
            server.store.coll("members").add(new JSONObject(first.toString()).put("id", 2000 + i).put("user", 3000 + i)
                    .put("real_name", "Member " + i).put("role_id", 1));
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SuperUserAllMembersListFragment f = new SuperUserAllMembersListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // The first data only shows that loading has started. settle lets any later page arrive
        // before the total of 60 is checked.
        waitUntil("quick list", () -> f.getAdapterData().size() > 0);
        settle();
        assertEquals(60, f.getAdapterData().size());
    }

    @Test
    public void detailShowsMemberAndDeletes() throws Exception {
        signIn("learner");
        SuperNewUserMemberDetailPager detail = Robolectric.buildActivity(SuperNewUserMemberDetailPager.class,
                new Intent().putExtra("data", "{\"id\":105,\"real_name\":\"Liu Yang\"}")).setup().get();
        waitUntil("detail", () -> text(detail, R.id.member_detail_org_tv).equals("Service East"));
        assertEquals("13900000005", text(detail, R.id.member_detail_phone_tv));
        // Attribute rows sit in a layout, and the second child must join a multi-value attribute
        // with a comma after its name.
        assertEquals("Skills: Selling,Support", ((TextView) ((android.view.ViewGroup) detail
                .findViewById(R.id.member_detail_attr_layout)).getChildAt(1)).getText().toString());
        detail.findViewById(R.id.member_detail_delete_btn).performClick();
        // The positive button of the confirmation dialog performs the delete. The page then
        // finishes with RESULT_OK and member 105 is removed.
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        waitUntil("deleted", detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertNull(server.store.find("members", "id", 105));
    }

    /**
     * Searches the fragment's adapter data by real_name only, with no fallback to name, and
     * returns -1 when the name is absent.
     */
    private static int index(SuperUserAllMembersListFragment f, String name) {
        for (int i = 0; i < f.getAdapterData().size(); i++) {
            if (name.equals(f.getAdapterData().get(i).optString("real_name"))) return i;
        }
        return -1;
    }

    @Test
    public void orgTreeTickIsTriStateAndFiltersWithDate() throws Exception {
        signIn("learner");
        SuperCreateAddMemberPager picker = Robolectric.buildActivity(SuperCreateAddMemberPager.class).setup().get();
        waitUntil("members", () -> picker.getMemberFragment().getView() != null && rows(memberList(picker.getMemberFragment())) == 15);
        picker.getMemberFragment().getView().findViewById(R.id.super_user_member_filter_layout).performClick();
        waitUntil("filter page", () -> picker.findViewById(R.id.member_filter_org_layout) != null);
        picker.findViewById(R.id.member_filter_org_layout).performClick();
        SuperUserMemberFilterFragment2 root = picker.getOrgParentFragment();
        ListView top = orgLevel(picker, 0);
        clickOrg(top, "Sales", true);
        ListView sales = orgLevel(picker, 1);
        // Ticking one child, Sales North (13), makes it SELECT and its parent Sales (11) MIDDLE.
        // Ticking the other child, Sales South, makes 11 fully SELECT.
        clickOrg(sales, "Sales North", false);
        assertEquals(SELECT, root.getLevelIdStatus("13"));
        assertEquals(MIDDLE, root.getLevelIdStatus("11"));
        clickOrg(sales, "Sales South", false);
        assertEquals(SELECT, root.getLevelIdStatus("11"));
        // The entry with id "-100" stays NORMAL while only Sales' children are ticked, and becomes
        // SELECT once Service is ticked too.
        assertEquals(NORMAL, root.getLevelIdStatus("-100"));
        clickOrg(top, "Service", false);
        assertEquals(SELECT, root.getLevelIdStatus("-100"));
        // Unticking Sales at the top level clears its children, so 13 returns to NORMAL and -100
        // drops back to NORMAL. Service (12) stays SELECT.
        clickOrg(top, "Sales", false);
        assertEquals(NORMAL, root.getLevelIdStatus("13"));
        assertEquals(NORMAL, root.getLevelIdStatus("-100"));
        assertEquals(SELECT, root.getLevelIdStatus("12"));
        root.getView().findViewById(R.id.titlebar_right_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        picker.findViewById(R.id.member_filter_confirm_btn).performClick();
        // Confirming with only Service ticked leaves 10 members.
        waitUntil("filtered", () -> text(picker.getMemberFragment().getView(), R.id.super_user_member_count_tv).equals("10 members"));

        // and, on top, entry date from 2016.1.1
        picker.getMemberFragment().getView().findViewById(R.id.super_user_member_filter_layout).performClick();
        ExpandableListView fields = (ExpandableListView) picker.findViewById(R.id.member_filter_attr_list);
        // Group 2 of the filter fields is a date field, and clicking its time text opens the date
        // dialog.
        fields.getExpandableListAdapter().getGroupView(2, false, null, fields).findViewById(R.id.filter_attr_name_time_tv).performClick();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_pick_picker)).updateDate(2016, 0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.date_pick_confirm_btn).performClick();
        picker.findViewById(R.id.member_filter_confirm_btn).performClick();
        // The org filter is kept and the date narrows it further, from 10 to 5 members.
        waitUntil("org and date", () -> text(picker.getMemberFragment().getView(), R.id.super_user_member_count_tv).equals("5 members"));
    }

    @Test
    public void pickerReturnsChosenUsersGroupsOrFilteredSelectAll() throws Exception {
        signIn("learner");
        SuperCreateAddMemberPager picker = Robolectric.buildActivity(SuperCreateAddMemberPager.class).setup().get();
        Fragment members = picker.getMemberFragment();
        waitUntil("members", () -> members.getView() != null && rows(memberList(members)) == 15);
        ListView list = memberList(members);
        // Clicking the row picks Wang Fang before switching to the groups tab.
        list.performItemClick(null, position(list, "Wang Fang"), 0);
        picker.findViewById(R.id.member_pick_groups_tab).performClick();
        ListView groups = (ListView) picker.findViewById(R.id.member_pick_group_list);
        waitUntil("groups", () -> groups.getCount() == 1);
        groups.performItemClick(null, 0, 0);
        assertEquals("1 members, 1 groups selected", text(picker, R.id.member_pick_group_count_tv));
        picker.findViewById(R.id.member_pick_group_complete_btn).performClick();
        ArrayList<SuperMemberEntity> chosen = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected_members");
        // Two entries come back: member 104, whose JSON carries user 4, and the entry picked on
        // the groups tab, which has member type 1.
        assertEquals(2, chosen.size());
        assertEquals("104", chosen.get(0).getMemberId());
        assertEquals(4, new JSONObject(chosen.get(0).getMemberJson()).getInt("user"));
        assertEquals(1, chosen.get(1).getMemberType());

        // select-all over a filter returns the filter and the count, not a list
        SuperCreateAddMemberPager all = Robolectric.buildActivity(SuperCreateAddMemberPager.class,
                new Intent().putExtra("edit_group_flag", true)).setup().get();
        // With edit_group_flag set, the tab bar is hidden, so only members can be picked.
        assertEquals(View.GONE, all.findViewById(R.id.member_pick_tab_layout).getVisibility());
        waitUntil("members", () -> all.getMemberFragment().getView() != null && rows(memberList(all.getMemberFragment())) == 15);
        filterByOrg(all, all.getMemberFragment(), all.getOrgParentFragment(), "Service");
        waitUntil("filtered", () -> text(all.getMemberFragment().getView(), R.id.super_user_member_count_tv).equals("10 members"));
        // Select-all over the filtered list, then complete.
        all.getMemberFragment().getView().findViewById(R.id.super_user_member_select_layout).performClick();
        all.getMemberFragment().getView().findViewById(R.id.member_select_complete_btn).performClick();
        Intent result = shadowOf(all).getResultIntent();
        // The result is a flag, the filtered count of 10 and the same {"org":[12]} filter that the
        // members request sent.
        assertTrue(result.getBooleanExtra("is_select_all_mode", false));
        assertEquals(10, result.getIntExtra("select_all_mode_count", 0));
        assertEquals("{\"org\":[12]}", result.getStringExtra("select_all_mode_filter"));
    }

    @Test
    public void groupNeedsNameAndMembersAndUniqueName() throws Exception {
        signIn("learner");
        SuperUserEditGroupMembersPager edit = Robolectric.buildActivity(SuperUserEditGroupMembersPager.class).setup().get();
        View confirm = edit.findViewById(R.id.confirm_tv);
        assertFalse(confirm.isEnabled());
        ((EditText) edit.findViewById(R.id.group_name_edit)).setText("New hires");
        // A name alone is not enough to enable confirm.
        assertFalse(confirm.isEnabled());
        edit.findViewById(R.id.group_members_layout).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(SuperCreateAddMemberPager.class.getName(), pick.getComponent().getClassName());
        // Stands in for the picker's answer with a single member, id 105, whose JSON holds user 5.
        SuperMemberEntity user = new SuperMemberEntity();
        user.setMemberId("105");
        user.setMemberJson("{\"id\":105,\"user\":5}");
        ArrayList<SuperMemberEntity> chosen = new ArrayList<>();
        chosen.add(user);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selected_members", chosen));
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        // "New hires" already exists, so a toast with group_create_exists is shown and the page
        // stays open.
        waitUntil("exists", () -> edit.getString(ralrano.core.R.string.group_create_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.group_name_edit)).setText("Trainers");
        confirm.performClick();
        waitUntil("created", edit::isFinishing);
        JSONObject group = server.store.find("member_groups", "name", "Trainers");
        // The group's users list holds member ids as strings, here "105", and not the user number
        // 5.
        assertEquals("[\"105\"]", group.getJSONArray("users").toString());
    }
}
