/*
 * Fills mUrls from the entity's picture list or from the URL list extra, and hands that same list
 * to an ImagePagesAdapter. A "n/total" label follows the pager. Deleting removes the current index
 * from both mUrls and the entity's list, so the two stay parallel, then refreshes the pager;
 * removing the last picture closes the screen. The back button, the system back key and that last
 * delete all go through close, which decides whether a result is set.
 */
package com.ralrano.model.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.QuestionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pictures one per page. Started either with "question_entity" (the pictures of an open answer; unless
 * "isPreview", each can be deleted and the entity comes back as "image_refresh_data") or with "imgList" (URLs).
 */
public class MPSImagesShowPager extends BaseActivity implements View.OnClickListener {

    private QuestionEntity mEntity;
    private final List<String> mUrls = new ArrayList<String>();
    private boolean mIsPreview;

    private ImageView mBackBtn;
    private TextView mIndexTv;
    private Button mDeleteBtn;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_images_show_pager);
        mEntity = (QuestionEntity) getIntent().getSerializableExtra("question_entity");
        mIsPreview = getIntent().getBooleanExtra("isPreview", false);
        if (mEntity != null) {
            if (mEntity.getImageUrls() == null) {
                // A null list becomes empty so the delete path and the returned entity have a list
                // to work on.
                mEntity.setImageUrls(new ArrayList<QuestionEntity.imageUrl>());
            }
            for (QuestionEntity.imageUrl url : mEntity.getImageUrls()) {
                mUrls.add(url.getImageUrl());
            }
        } else if (getIntent().getStringArrayListExtra("imgList") != null) {
            mUrls.addAll(getIntent().getStringArrayListExtra("imgList"));
        }

        mBackBtn = (ImageView) findViewById(R.id.images_back_btn);
        mIndexTv = (TextView) findViewById(R.id.images_index_tv);
        mDeleteBtn = (Button) findViewById(R.id.images_delete_btn);
        mViewPager = (ViewPager) findViewById(R.id.images_view_pager);
        mBackBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        // Deleting needs an entity to remove from, so a plain URL list is view-only.
        mDeleteBtn.setVisibility(mEntity != null && !mIsPreview ? View.VISIBLE : View.GONE);
        mViewPager.setAdapter(new ImagePagesAdapter(this, mUrls) {
            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged rebuild every page; without it the
                // pager keeps the pages it already built after a delete.
                return POSITION_NONE;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex();
            }
        });
        showIndex();
    }

    private void showIndex() {
        // With 3 pictures on the first page the label reads "1/3"; an empty list shows nothing.
        mIndexTv.setText(mUrls.isEmpty() ? "" : (mViewPager.getCurrentItem() + 1) + "/" + mUrls.size());
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            close();
        } else if (v == mDeleteBtn && !mUrls.isEmpty()) {
            int position = mViewPager.getCurrentItem();
            // Same index in both lists, since onCreate filled mUrls in the entity's order.
            mUrls.remove(position);
            mEntity.getImageUrls().remove(position);
            mViewPager.getAdapter().notifyDataSetChanged();
            if (mUrls.isEmpty()) {
                close();
            } else {
                showIndex();
            }
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /** An editable list goes back to the answer it came from. */
    private void close() {
        if (mEntity != null && !mIsPreview) {
            Intent data = new Intent();
            data.putExtra("image_refresh_data", mEntity);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }
}
