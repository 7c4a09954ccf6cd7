/*
 * Drives the admin create flows (course, notice, mobile task, categories, material library) under
 * Robolectric after signing in, and checks what the server's store holds once a task is published.
 * Screens started for a result are handled by hand. open builds the activity the host requested
 * last and keeps its intent in mLastStarted; back or answer then returns a result to the host
 * against that intent. Each open or answer must therefore follow the host's request and come
 * before the next one. Fragments are found with step and list rows by their JSON title. publish
 * ends each flow by asserting that the host finished with RESULT_OK.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.history.SuperActivityCourseNoticeDetail;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.testing.AppTest;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SuperCreateTest extends AppTest {

    /**
     * Intent of the screen the host requested most recently; receiveResult needs this exact intent
     * to match the pending request.
     */
    private Intent mLastStarted;

    /** Starts the screen the host asked for last, with the host's intent. */
    private Activity open(Activity host) throws Exception {
        // getNextStartedActivityForResult consumes the request, so calling open again without a
        // new request gets null and fails on .intent.
        mLastStarted = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(mLastStarted.getComponent().getClassName())
                .asSubclass(Activity.class), mLastStarted).setup().get();
    }

    /** Hands a screen's result (or the given one) back to its host. */
    private void back(Activity host, Activity screen) {
        // The screen's own result code and data are forwarded unchanged, so the host reacts to
        // whatever the screen chose, such as the picked items.
        shadowOf(host).receiveResult(mLastStarted, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void answer(Activity host, Intent data) {
        // Answers the host's latest request with RESULT_OK and the given data without building the
        // requested screen; it suits pickers the test does not need to drive.
        mLastStarted = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(mLastStarted, Activity.RESULT_OK, data);
    }

    /** Runs the menu the host opened and taps one of its buttons. */
    private void choose(Activity host, int button) throws Exception {
        Activity menu = open(host);
        menu.findViewById(button).performClick();
        // The host only reacts to the chosen button, for example by requesting the next screen,
        // once this result arrives.
        back(host, menu);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T step(FragmentActivity host, Class<T> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            // Only a fragment whose view exists is returned, so one still held by the manager with
            // no view does not count; when none matches, the result is null.
            if (type.isInstance(f) && f.getView() != null) return (T) f;
        }
        return null;
    }

    private static int row(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            // Matches on title, falling back to name when there is no title, so material rows and
            // category rows are both found; items that are not JSONObject are skipped.
            if (o instanceof JSONObject && title.equals(((JSONObject) o).optString("title", ((JSONObject) o).optString("name")))) return i;
        }
        // No row has that title.
        return -1;
    }

    private static void click(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of using a shown child, so positions
        // off screen work too; the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Sends the open create host's last step to everybody, then confirms the success alert. */
    private JSONObject publish(FragmentActivity host, View step, String title) {
        ((EditText) step.findViewById(R.id.create_title_edit)).setText(title);
        step.findViewById(R.id.create_push_btn).performClick();
        // Waits for the dialog's positive button and for the stored record together, so the flow
        // cannot be confirmed before the publish is in the store.
        waitUntil("success alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_positive) != null && record(title) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_positive).performClick();
        // Confirming the success alert must close the create host and leave RESULT_OK as its
        // result.
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        return record(title);
    }

    private JSONObject record(String name) {
        // The published task is looked up by name in the admin_tasks collection; it is null until
        // the publish has been stored.
        return server.store.find("admin_tasks", "name", name);
    }

    private static Intent everybody() {
        // Member-picker result in select-all mode with a count of 20, used instead of a list of
        // picked members.
        return new Intent().putExtra("is_select_all_mode", true).putExtra("select_all_mode_count", 20);
    }

    @Test
    public void courseFromLibraryAndUploadedPdfIsPublished() throws Exception {
        signIn("learner");
        SuperCreateCoursePager pager = Robolectric.buildActivity(SuperCreateCoursePager.class).setup().get();
        // Kept so its chapter list can be checked after each result comes back to the pager.
        SuperCreateCourseFragment1 chapters = step(pager, SuperCreateCourseFragment1.class);
        // two PDFs from the library
        choose(pager, R.id.select_window_matrial);
        SuperCreateAddMatrialPager library = (SuperCreateAddMatrialPager) open(pager);
        // An empty course passes a chapter count of 0 to the library, which uses it to limit how
        // many more picks it accepts.
        assertEquals(0, mLastStarted.getIntExtra("current_chapter_count", -1));
        ListView pdfs = ((PullToRefreshListView) step(library, SuperCreateMatrialFragment1.class).getView()
                .findViewById(R.id.matrial_refresh_list)).getRefreshableView();
        waitUntil("library PDFs", () -> row(pdfs, "Cash desk manual") >= 0);
        // Once the list has loaded, this material must not be among the rows.
        assertEquals(-1, row(pdfs, "Old price list"));
        click(pdfs, row(pdfs, "Store rules"));
        click(pdfs, row(pdfs, "Cash desk manual"));
        // The right title button confirms the two picks; back then delivers them, and the pager
        // makes one chapter per pick.
        library.findViewById(R.id.titlebar_right_btn).performClick();
        back(pager, library);
        assertEquals(2, chapters.getAllChapters().size());
        // a local PDF, uploaded
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A minimal PDF at the root of mounted external storage gives the local picker exactly one
        // file to list.
        File pdf = new File(Environment.getExternalStorageDirectory(), "handbook.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        }
        chapters.getView().findViewById(R.id.double_layout_add_chapter_btn).performClick();
        // Adding a chapter opens the source menu. The file button opens a second menu, and after
        // the PDF button the pager requests the local PDF picker that open builds.
        choose(pager, R.id.select_window_file);
        choose(pager, R.id.select_window_pdf);
        Activity picker = open(pager);
        ListView files = (ListView) picker.findViewById(R.id.add_pdf_list);
        waitUntil("local PDFs", () -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        // The row's root_layout takes the click that selects the file, not a list item click.
        files.getAdapter().getView(0, null, files).findViewById(R.id.root_layout).performClick();
        picker.findViewById(R.id.add_pdf_confirm_btn).performClick();
        // The picker sets its result only when the upload is done, so the wait ends once a result
        // intent exists.
        waitUntil("upload", () -> shadowOf(picker).getResultIntent() != null);
        String refUrl = shadowOf(picker).getResultIntent().getStringExtra("refUrl");
        assertTrue(refUrl, refUrl.startsWith("http://media.learning.example/"));
        // The url's last path segment is the key the store keeps the file under; a url ending in
        // /abc.pdf checks for key abc.pdf.
        assertTrue(server.store.files.containsKey(refUrl.substring(refUrl.lastIndexOf('/') + 1)));
        back(pager, picker);
        // the uploaded chapter has no title yet: Next waits for one
        View next = chapters.getView().findViewById(R.id.titlebar_right_btn);
        assertFalse(next.isEnabled());
        ListView list = (ListView) chapters.getView().findViewById(R.id.create_sort_list_view);
        // Position 2 is the uploaded chapter, after the two library chapters at 0 and 1.
        EditText title = (EditText) list.getAdapter().getView(2, null, list).findViewById(R.id.item_title_input);
        // The row is built off screen, so its focus listener is called directly before typing, as
        // a tap into the field would.
        title.getOnFocusChangeListener().onFocusChange(title, true);
        title.setText("Handbook");
        assertTrue(next.isEnabled());
        next.performClick();
        // Idling the main looper runs the pending move to the sending step before that step is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SuperCreateSendFragment send = step(pager, SuperCreateSendFragment.class);
        send.getView().findViewById(R.id.create_sendto_btn).performClick();
        answer(pager, everybody());
        JSONObject task = publish(pager, send.getView(), "Store basics");
        assertEquals("course", task.getJSONObject("child_info").getString("child_type"));
        JSONArray sections = task.getJSONObject("content").getJSONArray("sections");
        // The two library PDFs come first, then the uploaded one, in the order they were added.
        assertEquals(3, sections.length());
        assertEquals("Handbook", sections.getJSONObject(2).getString("title"));
        assertEquals(refUrl, sections.getJSONObject(2).getString("url"));
        assertEquals(1, sections.getJSONObject(0).getInt("media_type"));
        assertTrue(task.getJSONArray("members").length() > 1);
    }

    @Test
    public void localPdfWithDotsInItsNameIsListed() throws Exception {
        signIn("learner");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The extra dots come before .pdf, and the picker must still list this file as the only
        // one.
        File pdf = new File(Environment.getExternalStorageDirectory(), "store.rules.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        }
        Activity picker = Robolectric.buildActivity(SuperCreateAddPDFPager.class).setup().get();
        ListView files = (ListView) picker.findViewById(R.id.add_pdf_list);
        waitUntil("local PDFs", () -> files.getAdapter() != null);
        assertEquals(1, files.getAdapter().getCount());
    }

    @Test
    public void sendAgainGoesStraightToSendingWithTheOldSections() throws Exception {
        signIn("learner");
        // The stored content of an existing course is what the detail screen receives as
        // course_detail_json.
        JSONObject old = server.store.find("admin_tasks", "name", "Product basics course").getJSONObject("content");
        Activity detail = Robolectric.buildActivity(SuperActivityCourseNoticeDetail.class,
                new Intent().putExtra("course_detail_json", old.toString())).setup().get();
        detail.findViewById(R.id.titlebar_again_send).performClick();
        // The pager is built from the intent the detail screen started, which carries the old
        // course; the pager opens straight on the sending step.
        SuperCreateCoursePager pager = Robolectric.buildActivity(SuperCreateCoursePager.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertNull(step(pager, SuperCreateCourseFragment1.class));
        View send = step(pager, SuperCreateSendFragment.class).getView();
        assertEquals(View.VISIBLE, send.findViewById(R.id.titlebar_right_btn).getVisibility());
        send.findViewById(R.id.create_sendto_btn).performClick();
        answer(pager, everybody());
        JSONArray sections = publish(pager, send, "Product basics again").getJSONObject("content").getJSONArray("sections");
        // Sections are compared one by one in order on count, title and media_type only.
        JSONArray before = old.getJSONArray("sections");
        assertEquals(before.length(), sections.length());
        for (int i = 0; i < before.length(); i++) {
            assertEquals(before.getJSONObject(i).getString("title"), sections.getJSONObject(i).getString("title"));
            assertEquals(before.getJSONObject(i).getInt("media_type"), sections.getJSONObject(i).getInt("media_type"));
        }
    }

    @Test
    public void aCourseHoldsAtMostEightChapters() throws Exception {
        signIn("learner");
        // with 7 chapters the library takes one more pick only
        SuperCreateAddMatrialPager library = Robolectric.buildActivity(SuperCreateAddMatrialPager.class,
                new Intent().putExtra("current_chapter_count", 7)).setup().get();
        ListView pdfs = ((PullToRefreshListView) step(library, SuperCreateMatrialFragment1.class).getView()
                .findViewById(R.id.matrial_refresh_list)).getRefreshableView();
        waitUntil("library PDFs", () -> row(pdfs, "Cash desk manual") >= 0);
        click(pdfs, row(pdfs, "Store rules"));
        // With 7 chapters the first pick reaches 8. The second pick is refused with the max toast,
        // so the library keeps one.
        click(pdfs, row(pdfs, "Cash desk manual"));
        String max = library.getString(R.string.super_course_chapters_max);
        assertEquals(max, ShadowToast.getTextOfLatestToast());
        assertEquals(1, library.getMatrials().size());
        // with 8 chapters "add" opens nothing
        SuperCreateCoursePager pager = Robolectric.buildActivity(SuperCreateCoursePager.class).setup().get();
        // Eight library picks, delivered by answer without building the library screen, fill a
        // fresh course to its limit.
        ArrayList<SuperMatrialEntity> eight = new ArrayList<SuperMatrialEntity>();
        for (int i = 0; i < 8; i++) {
            SuperMatrialEntity m = new SuperMatrialEntity();
            m.setMatrialType(0);
            m.setMatrialId("v" + i);
            m.setMatrialJson(new JSONObject().put("title", "Video " + i).put("url", "http://media.learning.example/v.mp4").toString());
            eight.add(m);
        }
        choose(pager, R.id.select_window_matrial);
        answer(pager, new Intent().putExtra(SuperCreateAddMatrialPager.EXTRA_MATRIALS, eight));
        // Cleared so the check below sees only a toast raised by the add button.
        ShadowToast.reset();
        step(pager, SuperCreateCourseFragment1.class).getView().findViewById(R.id.double_layout_add_chapter_btn).performClick();
        assertEquals(max, ShadowToast.getTextOfLatestToast());
        // No pending request means the add button stopped before opening the source menu.
        assertNull(shadowOf(pager).getNextStartedActivityForResult());
    }

    @Test
    public void noticeWithAnUploadedImageIsPublished() throws Exception {
        signIn("learner");
        SuperCreateNoticePager pager = Robolectric.buildActivity(SuperCreateNoticePager.class).setup().get();
        View body = step(pager, SuperCreateNoticeFragment1.class).getView();
        EditText input = (EditText) body.findViewById(R.id.create_input_edit);
        input.setText("Opening hours");
        // The cursor sits at the end, so the image is inserted after the text.
        input.setSelection(input.length());
        // A real 40 by 40 PNG in the cache dir; the picker result points at it with a file uri.
        File image = new File(pager.getCacheDir(), "door.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        body.findViewById(R.id.create_add_file_btn).performClick();
        answer(pager, new Intent().setData(Uri.fromFile(image)));
        // The body first holds the image's local path; the wait ends when that path appears in the
        // text.
        waitUntil("image in the body", () -> input.getText().toString().contains(image.getPath()));
        body.findViewById(R.id.titlebar_right_btn).performClick();
        waitUntil("sending step", () -> step(pager, SuperCreateSendFragment.class) != null);
        View send = step(pager, SuperCreateSendFragment.class).getView();
        send.findViewById(R.id.create_sendto_btn).performClick();
        answer(pager, everybody());
        JSONObject task = publish(pager, send, "Holiday hours");
        assertEquals("notice", task.getJSONObject("child_info").getString("child_type"));
        String html = task.getJSONObject("content").getString("description");
        // On publish, the local path is replaced by the uploaded url in an img tag that follows
        // the text and a newline.
        assertTrue(html, html.startsWith("Opening hours\n<img src=\"http://media.learning.example/"));
        assertFalse(html, html.contains(image.getPath()));
    }

    @Test
    public void aTapOnTheNoticeBodyLetsTheUserType() throws Exception {
        signIn("learner");
        SuperCreateNoticePager pager = Robolectric.buildActivity(SuperCreateNoticePager.class).setup().get();
        EditText input = (EditText) step(pager, SuperCreateNoticeFragment1.class).getView().findViewById(R.id.create_input_edit);
        // A down and an up at the same point 50 ms apart form a tap, after which the body must
        // hold focus.
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        input.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(input.isFocused());
    }

    @Test
    public void mobileTaskRefusesABlankTitleThenPublishes() throws Exception {
        signIn("learner");
        SuperCreateMobileTaskPager pager = Robolectric.buildActivity(SuperCreateMobileTaskPager.class).setup().get();
        View first = step(pager, SuperCreateMobileTaskFragment1.class).getView();
        ((EditText) first.findViewById(R.id.create_input_edit)).setText("Photograph the shop window");
        first.findViewById(R.id.titlebar_right_btn).performClick();
        waitUntil("second step", () -> step(pager, SuperCreateMobileTaskFragment2.class) != null);
        View send = step(pager, SuperCreateMobileTaskFragment2.class).getView();
        send.findViewById(R.id.create_sendto_btn).performClick();
        SuperMemberEntity hanmei = new SuperMemberEntity();
        hanmei.setMemberType(0);
        hanmei.setMemberId("102");
        // The member entity's JSON carries its id and user; its user is 2.
        hanmei.setMemberJson(new JSONObject().put("id", 102).put("user", 2).toString());
        ArrayList<SuperMemberEntity> members = new ArrayList<SuperMemberEntity>();
        members.add(hanmei);
        // select-all under the org filter "Service" (12 and the orgs below it); hanmei is one of them
        answer(pager, new Intent().putExtra("is_select_all_mode", true).putExtra("select_all_mode_count", 10)
                .putExtra("select_all_mode_filter", "{\"org\":[12]}").putParcelableArrayListExtra("selected_members", members));
        ((EditText) send.findViewById(R.id.create_title_edit)).setText("   ");
        // A title of only spaces must count as empty, be refused with a toast and send nothing to
        // the server.
        send.findViewById(R.id.create_push_btn).performClick();
        settle();
        // The toast is the task type's name followed by the empty-title text.
        assertEquals(pager.getString(R.string.mobiletask) + pager.getString(R.string.super_title_empty),
                ShadowToast.getTextOfLatestToast());
        assertFalse(server.log.toString().contains("quick-publish"));
        send.findViewById(R.id.create_type_btn).performClick();
        // The category picker answers with the chosen category as JSON in json_obj. The send step
        // shows its name, and the task stores its id as category.
        answer(pager, new Intent().putExtra("json_obj", new JSONObject().put("id", 2).put("name", "Store practice").toString()));
        assertEquals("Store practice", ((TextView) send.findViewById(R.id.create_type)).getText().toString());
        JSONObject task = publish(pager, send, "Shop window");
        assertEquals("mobiletask", task.getJSONObject("child_info").getString("child_type"));
        assertEquals(2, task.getInt("category"));
        assertEquals("Photograph the shop window", task.getJSONObject("content").getString("description"));
        JSONArray sent = task.getJSONArray("members");
        StringBuilder users = new StringBuilder();
        for (int i = 0; i < sent.length(); i++) users.append(sent.getJSONObject(i).getInt("user")).append(' ');
        // Select-all under the org filter expands on the server to these users in ascending order,
        // with the explicitly passed user 2 among them and not repeated.
        assertEquals("2 5 6 8 11 12 14 17 18 20 ", users.toString());
    }

    @Test
    public void mobileTaskUploadsAPictureWithoutExtension() throws Exception {
        signIn("learner");
        SuperCreateMobileTaskPager pager = Robolectric.buildActivity(SuperCreateMobileTaskPager.class).setup().get();
        View first = step(pager, SuperCreateMobileTaskFragment1.class).getView();
        ((EditText) first.findViewById(R.id.create_input_edit)).setText("Photograph the shop window");
        // The image file has no extension, and the upload must still store it.
        File image = new File(pager.getCacheDir(), "window");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        first.findViewById(R.id.create_add_file_btn).performClick();
        answer(pager, new Intent().setData(Uri.fromFile(image)));
        first.findViewById(R.id.titlebar_right_btn).performClick();
        waitUntil("second step", () -> step(pager, SuperCreateMobileTaskFragment2.class) != null);
        // The uploaded attachment's url must end in a key the store's files hold.
        String url = step(pager, SuperCreateMobileTaskFragment1.class).getAttachmentUrl();
        assertTrue(url, server.store.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));
    }

    private void addType(SuperCreateAddTypePager pager, ListView list, String name) {
        // The last row of the type list opens the add dialog, where the name is typed and
        // confirmed.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_type_name_input)).setText(name);
        dialog.findViewById(R.id.mps_dialog_positive).performClick();
        // Cleared after confirming, so the wait ends only at the toast answering this name.
        ShadowToast.reset();
        waitUntil("answer to " + name, () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void categoriesAreAddedOnceDeletedAndPicked() throws Exception {
        signIn("learner");
        SuperCreateAddTypePager pager = Robolectric.buildActivity(SuperCreateAddTypePager.class,
                new Intent().putExtra("selected_id", "2")).setup().get();
        ListView list = (ListView) pager.findViewById(R.id.type_list);
        waitUntil("categories", () -> row(list, "Store practice") >= 0);
        int count = list.getCount();
        pager.findViewById(R.id.titlebar_right_btn).performClick();
        addType(pager, list, "Store practice");
        // A name that already exists is refused with the duplicate toast.
        assertEquals(pager.getString(R.string.add_new_type_duplicate), ShadowToast.getTextOfLatestToast());
        addType(pager, list, "Night shift");
        assertEquals(pager.getString(R.string.add_new_type_success), ShadowToast.getTextOfLatestToast());
        // A newly added category goes to the top, row 0.
        assertEquals(0, row(list, "Night shift"));
        assertTrue(server.store.find("categories", "name", "Night shift") != null);
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_delete_icon).performClick();
        waitUntil("deleted", () -> row(list, "Night shift") < 0);
        // The count was taken before the right title button was pressed; after Night shift is
        // added and then deleted, one row more than that remains.
        assertEquals(count + 1, list.getCount());
        assertNull(server.store.find("categories", "name", "Night shift"));
        click(list, row(list, "Store practice"));
        // A plain row click picks the category and returns it as JSON in json_obj.
        assertEquals("Store practice", new JSONObject(shadowOf(pager).getResultIntent().getStringExtra("json_obj")).getString("name"));
    }

    @Test
    public void aPullWhileTheNextPageLoadsEndsItsSpinner() throws Exception {
        signIn("learner");
        JSONObject rules = server.store.find("materials", "title", "Store rules");
        // Ten copies of Store rules with new ids, titles Rule 0 to Rule 9 and creation times one
        // day apart make the list longer than one page, so Rule 0, the oldest, is loaded only with
        // the second page.
        for (int i = 0; i < 10; i++) {
            server.store.coll("materials").add(new JSONObject(rules.toString()).put("id", 7100 + i).put("title", "Rule " + i)
                    .put("create_time", String.format("2026-10-%02dT09:00:00", i + 1)));
        }
        SuperCreateAddMatrialPager library = Robolectric.buildActivity(SuperCreateAddMatrialPager.class).setup().get();
        PullToRefreshListView refresh = (PullToRefreshListView) step(library, SuperCreateMatrialFragment1.class).getView()
                .findViewById(R.id.matrial_refresh_list);
        ListView pdfs = refresh.getRefreshableView();
        waitUntil("first page", () -> row(pdfs, "Rule 2") >= 0);
        // Reporting the last item as visible and the scroll as idle starts the load of the next
        // page.
        refresh.onScroll(pdfs, 0, pdfs.getCount(), pdfs.getCount());
        refresh.onScrollStateChanged(pdfs, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        long t = SystemClock.uptimeMillis();
        // A 500 px downward drag over ten moves and a release start a pull refresh while the next
        // page is still loading.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 1; i <= 10; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, 50, 100 + 50 * i, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, 50, 600, 0));
        waitUntil("second page", () -> row(pdfs, "Rule 0") >= 0);
        // Once the next page has arrived, the pull's spinner must be gone too.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aTurnedCourseScreenKeepsOneChapterStepWithItsChapters() throws Exception {
        signIn("learner");
        ActivityController<SuperCreateCoursePager> controller = Robolectric.buildActivity(SuperCreateCoursePager.class).setup();
        ArrayList<SuperMatrialEntity> one = new ArrayList<SuperMatrialEntity>();
        SuperMatrialEntity m = new SuperMatrialEntity();
        m.setMatrialType(0);
        m.setMatrialId("v1");
        m.setMatrialJson(new JSONObject().put("title", "Video 1").put("url", "http://media.learning.example/v.mp4").toString());
        one.add(m);
        choose(controller.get(), R.id.select_window_matrial);
        answer(controller.get(), new Intent().putExtra(SuperCreateAddMatrialPager.EXTRA_MATRIALS, one));
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape change recreates the activity through the controller; controller.get then
        // returns the new instance.
        controller.configurationChange(turned);
        SuperCreateCoursePager pager = controller.get();
        int steps = 0;
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof SuperCreateCourseFragment1) steps++;
        }
        // The recreated activity must hold one chapters step, not one restored plus one new.
        assertEquals(1, steps);
        step(pager, SuperCreateCourseFragment1.class).getView().findViewById(R.id.double_layout_add_chapter_btn).performClick();
        choose(pager, R.id.select_window_matrial);
        answer(pager, new Intent().putExtra(SuperCreateAddMatrialPager.EXTRA_MATRIALS, one));
        // The chapter delivered before the turn survives, so one more pick makes two.
        assertEquals(2, step(pager, SuperCreateCourseFragment1.class).getAllChapters().size());
    }
}
