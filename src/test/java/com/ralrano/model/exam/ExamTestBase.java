package com.ralrano.model.exam;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.testing.AppTest;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opens the exam and survey screen as a task item does and works its question pages. */
abstract class ExamTestBase extends AppTest {

    ActivityController<MPSExamAndSurveyPager> controller;
    MPSExamAndSurveyPager pager;

    /** The extras TaskItemClickListener gives (group 1001 holds exam 4001 / result 4101 and survey 5001 / 5101). */
    MPSExamAndSurveyPager open(int type, String dataId, String result, int questions) throws Exception {
        signIn("learner");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPSExamAndSurveyPager.class)
                .putExtra("fire_task", false).putExtra("single_task_id", "1001").putExtra("data_id", dataId)
                .putExtra("result", result).putExtra("exam_filter_type", type)
                .putExtra("exam_filter_is_show_answer", true).putExtra("left_spent_time", 3)
                .putExtra("left_abandon_time", 2).putExtra("expired_date", "2027-12-31 23:59");
        pager = (controller = Robolectric.buildActivity(MPSExamAndSurveyPager.class, intent).setup()).get();
        waitUntil("questions", () -> viewPager().getAdapter() != null && viewPager().getAdapter().getCount() == questions);
        return pager;
    }

    @After
    public void closePager() {
        if (controller != null && !pager.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ExamOrSurveyHttp.getInstance(null, null, null).finishContext();
    }

    ViewPager viewPager() {
        return (ViewPager) pager.findViewById(R.id.exam_view_pager);
    }

    /** Turns to the question's page and returns its fragment once it is built. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T page(int index) {
        viewPager().setCurrentItem(index);
        final Fragment f = ((FragmentPagerAdapter) viewPager().getAdapter()).getItem(index);
        waitUntil("page " + index, () -> f.getView() != null);
        return (T) f;
    }

    /** The row of an option (0-based) of a choice question. */
    View choiceRow(int index, int option) {
        ListView list = (ListView) page(index).getView().findViewById(R.id.exam_single_lv);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(option, null, list);
    }

    /** Taps the options (0-based) of a choice question, in order. */
    void tap(int index, int... options) {
        for (int o : options) {
            choiceRow(index, o).performClick();
        }
    }

    String text(int id) {
        return text(pager.getWindow().getDecorView(), id);
    }

    String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ralrano.core.R.id.mps_dialog_message);
    }

    /** Waits for a dialog whose message contains the text, then presses its positive button. */
    void confirm(String contains) {
        waitUntil("dialog " + contains, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && dialogText().contains(contains));
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
    }
}
