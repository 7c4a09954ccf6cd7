package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMatrialEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Picks library materials for course chapters: PDFs, videos, plan tasks and light apps, each in a
 * tab (SuperCreateMatrialFragment1-4). Extra "current_chapter_count" limits the picks to the room
 * left of the 8 chapters. "Confirm" returns the picks under EXTRA_MATRIALS.
 */
public class SuperCreateAddMatrialPager extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, SuperCreateMatrialFragment1.OnSelectedMatrialListener {

    public static final String EXTRA_MATRIALS = "matrials";

    private final int[] mTabIds = { R.id.create_matrial_tab_pdf, R.id.create_matrial_tab_video,
            R.id.create_matrial_tab_plan, R.id.create_matrial_tab_html };
    private final Fragment[] mPages = { new SuperCreateMatrialFragment1(), new SuperCreateMatrialFragment2(),
            new SuperCreateMatrialFragment3(), new SuperCreateMatrialFragment4() };
    private ArrayList<SuperMatrialEntity> mMatrials = new ArrayList<SuperMatrialEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_add_matrial);
        findViewById(R.id.titlebar_left_btn).setOnClickListener(this);
        findViewById(R.id.titlebar_right_btn).setOnClickListener(this);
        RadioGroup tabs = (RadioGroup) findViewById(R.id.create_matrial_tabs);
        tabs.setOnCheckedChangeListener(this);
        if (canOnlySelectHtml()) {
            tabs.setVisibility(View.GONE);
            tabs.check(mTabIds[3]);
        } else {
            tabs.check(mTabIds[0]);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mTabIds.length; i++) {
            if (mTabIds[i] == checkedId) {
                if (mPages[i].isAdded()) {
                    ft.show(mPages[i]);
                } else {
                    ft.add(R.id.create_matrial_content, mPages[i]);
                }
            } else if (mPages[i].isAdded()) {
                ft.hide(mPages[i]);
            }
        }
        // Now, so that a second call of the listener sees the page as added.
        ft.commitNowAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_right_btn) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_MATRIALS, mMatrials);
            setResult(RESULT_OK, intent);
        }
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void addMatrial(SuperMatrialEntity entity) {
        if (canOnlySelectHtml()) {
            // One light app at a time: a new pick replaces the old one.
            mMatrials.clear();
        }
        mMatrials.add(entity);
    }

    @Override
    public void removeMatrial(int matrialType, String matrialId) {
        for (Iterator<SuperMatrialEntity> it = mMatrials.iterator(); it.hasNext();) {
            SuperMatrialEntity entity = it.next();
            if (entity.getMatrialType() == matrialType && entity.getMatrialId().equals(matrialId)) {
                it.remove();
            }
        }
    }

    /** Picks that take room of the 8 chapters; a single pick is replaced, so it takes none. */
    @Override
    public int hasSelectedCount() {
        return canOnlySelectHtml() ? 0 : mMatrials.size();
    }

    @Override
    public int currentChapterCount() {
        return getIntent().getIntExtra("current_chapter_count", 0);
    }

    @Override
    public boolean canOnlySelectHtml() {
        return false;
    }

    @Override
    public List<SuperMatrialEntity> getMatrials() {
        return mMatrials;
    }
}
