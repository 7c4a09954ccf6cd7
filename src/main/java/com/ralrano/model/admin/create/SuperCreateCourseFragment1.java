/*
 * First step of building a course: shows the chapters gathered so far in a drag-sortable list and
 * opens picker screens to add more. Every picker is started through the host activity's
 * startActivityForResult with its own request code. Public methods let the host pass back which
 * picker option was chosen (setTypeWindowIndex, setFileWindowIndex) and the chapters that were
 * made (setSelectedChapters). changeBottomBarLayout switches the empty tip, the list and the
 * bottom bar between four states. The right title button is enabled only while hasEditCompleted
 * holds and the list is not being edited.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperCreateSortListAdapter;
import com.ralrano.model.mobiletask.MobileTaskEditPager;
import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.dragsortlist.DragSortController;
import ralrano.core.component.dragsortlist.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class SuperCreateCourseFragment1 extends Fragment implements View.OnClickListener {
    public static final String TAG = SuperCreateCourseFragment1.class.getSimpleName();
    private TextView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private TextView mEmptyTips;
    private LinearLayout mBottomBar;
    private LinearLayout mAddChapterBtn;
    private LinearLayout mEditFinishBtn;
    private LinearLayout mDoubleLayout;
    private LinearLayout mDoubleLayoutEditBtn;
    private LinearLayout mDoubleLayoutAddBtn;
    private DragSortListView mSortList;
    private DragSortController mSortController;
    private SuperCreateSortListAdapter mSortAdapter;
    private List<SuperChapterEntity> mSortListData = new ArrayList<SuperChapterEntity>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout params are not applied against
        // the container.
        return inflater.inflate(R.layout.v4_super_create_course_frg1, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be bound before changeBottomBarLayout runs. State 0 then shows the list and
        // hides the bar while the first picker, request code 0, opens right away.
        initViews();
        changeBottomBarLayout(0);
        Intent intent = new Intent(getActivity(), SuperCreateSelectWindow1.class);
        // Started through the activity, so the result goes to the activity's onActivityResult
        // rather than this fragment's.
        getActivity().startActivityForResult(intent, 0);
    }

    protected void initViews() {
        mTitleLeftBtn = (TextView) getView().findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
        mEmptyTips = (TextView) getView().findViewById(R.id.chapter_empty_tip);
        mEmptyTips.setText(Html.fromHtml(getString(ralrano.core.R.string.super_create_course_empty)));
        mBottomBar = (LinearLayout) getView().findViewById(R.id.bottom_bar);
        mAddChapterBtn = (LinearLayout) getView().findViewById(R.id.add_chapter_btn);
        mEditFinishBtn = (LinearLayout) getView().findViewById(R.id.edit_finish_btn);
        mDoubleLayout = (LinearLayout) getView().findViewById(R.id.double_layout);
        mDoubleLayoutEditBtn = (LinearLayout) getView().findViewById(R.id.double_layout_edit_chapter_btn);
        mDoubleLayoutAddBtn = (LinearLayout) getView().findViewById(R.id.double_layout_add_chapter_btn);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mAddChapterBtn.setOnClickListener(this);
        mEditFinishBtn.setOnClickListener(this);
        mDoubleLayoutEditBtn.setOnClickListener(this);
        mDoubleLayoutAddBtn.setOnClickListener(this);

        mSortList = (DragSortListView) getView().findViewById(R.id.create_sort_list_view);
        // Dragging starts only from the item's sort icon, and swipe-to-remove is turned off, so
        // rows can be reordered but not removed by gesture.
        mSortController = new DragSortController(mSortList);
        mSortController.setDragHandleId(R.id.item_sort_icon);
        mSortController.setRemoveEnabled(false);
        mSortController.setSortEnabled(true);
        mSortController.setBackgroundColor(Color.TRANSPARENT);
        mSortController.setDragInitMode(1);

        mSortList.setFloatViewManager(mSortController);
        mSortList.setOnTouchListener(mSortController);
        mSortList.setDragEnabled(true);
        mSortList.setDropListener(onDrop);

        mSortAdapter = new SuperCreateSortListAdapter(getActivity(), mSortListData, new SuperCreateSortListAdapter.OnListStatusCallback() {
            @Override
            public void onEmptyCallback() {
                // An empty list cannot move forward: the right button is disabled and the bar
                // switches to the single add button.
                mTitleRightBtn.setEnabled(false);
                changeBottomBarLayout(1);
            }

            @Override
            public void onFillCallback() {
                // Once items are present, moving forward still needs every chapter to have a
                // non-blank title.
                mTitleRightBtn.setEnabled(hasEditCompleted());
            }
        });
        mSortList.setAdapter(mSortAdapter);
    }

    @Override
    public void onClick(View view) {
        // Casts the host to SuperCreateCoursePager, so this fragment only works inside that
        // activity.
        if (view == mTitleLeftBtn) {
            if (getActivity() != null) {
                ((SuperCreateCoursePager) getActivity()).showGiveupCreateDialog();
            }

        } else if (view == mTitleRightBtn) {
            if (getActivity() != null) {
                ((SuperCreateCoursePager) getActivity()).switchToFragment(1);
                // Moving to fragment 1 also leaves edit mode and returns the bar to the normal
                // add/edit pair.
                mSortAdapter.setEditable(false);
                changeBottomBarLayout(2);
            }

        } else if (view == mAddChapterBtn || view == mDoubleLayoutAddBtn) {
            // At most 8 chapters. With 8 already in the list a toast is shown and no picker opens.
            if (mSortListData != null && mSortListData.size() >= 8) {
                GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_course_chapters_max));
            } else {
                mEmptyTips.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), SuperCreateSelectWindow1.class);
                getActivity().startActivityForResult(intent, 0);
            }

        } else if (view == mEditFinishBtn) {
            // Finishing edit mode re-checks the titles because they may have been changed while
            // editing.
            mSortAdapter.setEditable(false);
            mTitleRightBtn.setEnabled(hasEditCompleted());
            changeBottomBarLayout(2);

        } else if (view == mDoubleLayoutEditBtn) {
            mSortAdapter.setEditable(true);
            // The right button stays disabled for the whole time the list is editable.
            mTitleRightBtn.setEnabled(false);
            changeBottomBarLayout(3);
        }
    }

    /**
     * Maps the option chosen in the first picker to the next screen and request code: 0 opens
     * SuperCreateSelectWindow2 (1), 1 opens SuperCreateAddMatrialPager (2), 2 opens
     * MobileTaskEditPager (3), 3 opens SuperCreateAddHtmlPager (6). Index 4 opens nothing and only
     * restores the bar to match the list, and any other index does nothing.
     */
    public void setTypeWindowIndex(int index) {
        if (index == 0) {
            Intent intent = new Intent(getActivity(), SuperCreateSelectWindow2.class);
            getActivity().startActivityForResult(intent, 1);

        } else if (index == 1) {
            Intent intent = new Intent(getActivity(), SuperCreateAddMatrialPager.class);
            // Passes the current chapter count, 0 when the list is empty, to the picker.
            intent.putExtra("current_chapter_count", mSortListData != null ? mSortListData.size() : 0);
            getActivity().startActivityForResult(intent, 2);

        } else if (index == 2) {
            Intent intent = new Intent(getActivity(), MobileTaskEditPager.class);
            intent.putExtra("super_create", true);
            getActivity().startActivityForResult(intent, 3);

        } else if (index == 3) {
            Intent intent = new Intent(getActivity(), SuperCreateAddHtmlPager.class);
            intent.putExtra("current_chapter_count", mSortListData != null ? mSortListData.size() : 0);
            getActivity().startActivityForResult(intent, 6);

        } else if (index == 4) {
            if (mSortListData != null && mSortListData.size() != 0) {
                changeBottomBarLayout(2);
            } else {
                changeBottomBarLayout(1);
            }
        }
    }

    /**
     * Same pattern for the file picker: 0 opens the video screen (code 4), 1 opens the PDF screen
     * (code 5), 2 only restores the bar.
     */
    public void setFileWindowIndex(int index) {
        if (index == 0) {
            Intent intent = new Intent(getActivity(), SuperCreateAddVideoPager.class);
            getActivity().startActivityForResult(intent, 4);

        } else if (index == 1) {
            Intent intent = new Intent(getActivity(), SuperCreateAddPDFPager.class);
            getActivity().startActivityForResult(intent, 5);

        } else if (index == 2) {
            if (mSortListData != null && mSortListData.size() != 0) {
                changeBottomBarLayout(2);
            } else {
                changeBottomBarLayout(1);
            }
        }
    }

    /**
     * Appends the new chapters after the existing ones, in order and without checking for
     * duplicates. A null or empty list adds nothing, but the bar and the right button are still
     * refreshed.
     */
    public void setSelectedChapters(List<SuperChapterEntity> chapters) {
        if (chapters != null && chapters.size() > 0) {
            mSortListData.addAll(chapters);
            mSortAdapter.notifyDataSetChanged();
        }

        if (mSortListData != null && mSortListData.size() != 0) {
            changeBottomBarLayout(2);
        } else {
            changeBottomBarLayout(1);
        }

        if (hasEditCompleted()) {
            mTitleRightBtn.setEnabled(true);
        } else {
            mTitleRightBtn.setEnabled(false);
        }
    }

    /**
     * True only when the list is non-empty and every entry is non-null with a title that is not
     * blank after trimming. For example, titles "Intro" and "  " give false at the second entry,
     * and an empty list also gives false.
     */
    private boolean hasEditCompleted() {
        boolean rslt = true;
        try {
            if (mSortListData != null && mSortListData.size() > 0) {
                for (SuperChapterEntity chapter : mSortListData) {
                    if (chapter != null && chapter.getChapterTitle() != null) {
                        if (!GeneralTools.isEmpty(chapter.getChapterTitle().trim())) {
                            rslt = true;
                        } else {
                            rslt = false;
                            break;
                        }
                    } else {
                        rslt = false;
                        break;
                    }
                }
            } else {
                rslt = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    public List<SuperChapterEntity> getAllChapters() {
        // Returns the field itself, not a copy, so changes made by the caller show up here.
        return mSortListData;
    }

    /**
     * States: 0 shows the list and hides the bar while keeping its space. 1 is the empty state
     * with the tip and a single add button. 2 is the normal list with the edit/add pair. 3 is edit
     * mode with only the finish button. Any other value changes nothing.
     */
    public void changeBottomBarLayout(int type) {
        if (type == 0) {
            mEmptyTips.setVisibility(View.GONE);
            mSortList.setVisibility(View.VISIBLE);
            mBottomBar.setVisibility(View.INVISIBLE);

        } else if (type == 1) {
            mEmptyTips.setVisibility(View.VISIBLE);
            mSortList.setVisibility(View.GONE);
            mBottomBar.setVisibility(View.VISIBLE);
            mAddChapterBtn.setVisibility(View.VISIBLE);
            mEditFinishBtn.setVisibility(View.GONE);
            mDoubleLayout.setVisibility(View.GONE);

        } else if (type == 2) {
            mEmptyTips.setVisibility(View.GONE);
            mSortList.setVisibility(View.VISIBLE);
            mBottomBar.setVisibility(View.VISIBLE);
            mAddChapterBtn.setVisibility(View.GONE);
            mEditFinishBtn.setVisibility(View.GONE);
            mDoubleLayout.setVisibility(View.VISIBLE);

        } else if (type == 3) {
            mEmptyTips.setVisibility(View.GONE);
            mSortList.setVisibility(View.VISIBLE);
            mBottomBar.setVisibility(View.VISIBLE);
            mAddChapterBtn.setVisibility(View.GONE);
            mEditFinishBtn.setVisibility(View.VISIBLE);
            mDoubleLayout.setVisibility(View.GONE);
        }
    }

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Moves the item by removing it and then inserting it at the target. For
                    // example, [A,B,C] with drop(0,2) gives [B,C] and then [B,C,A]. Dropping an
                    // item where it started does nothing.
                    if (from != to) {
                        SuperChapterEntity item = mSortAdapter.getItem(from);
                        mSortAdapter.remove(item);
                        mSortAdapter.insert(item, to);
                    }
                }
            };
}
