/*
 * Feeds the page-picture URLs of a PDFGkp to an ImagePagesAdapter and tracks the highest page
 * index selected in mMaxPageSeen. Each onPause hands that index to MPSPDFPager.submitSeenRatio and
 * keeps the returned ratio, so a later pause reports only when the share has grown.
 */
package com.ralrano.model.media;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;

import gikoomlp.core.pdf.PDFGkp;

import java.util.ArrayList;

/**
 * Shows a PDF chapter from its page pictures (pdf_gkp) with the watermark laid over them. With
 * pdf_update_ratio_flag set, the share of pages seen is reported for pdf_id on leaving.
 */
public class MPSPDFImgPager extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MPSPDFImgPager.class.getSimpleName();

    private ImageView mBackBtn;
    private TextView mPageNum;
    private ArrayList<String> mPages;
    private String mPdfId;
    private boolean mUpdateRatio;
    private int mCurrentRatio;
    private int mMaxPageSeen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_pdf_pager);
        mBackBtn = (ImageView) findViewById(R.id.pdf_back_btn);
        mPageNum = (TextView) findViewById(R.id.pdf_page_num);
        TextView title = (TextView) findViewById(R.id.pdf_title);
        TextView waterMark = (TextView) findViewById(R.id.pdf_water_mark);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pdf_view_pager);
        ((ProgressBar) findViewById(R.id.pdf_loading)).setVisibility(View.GONE);
        mBackBtn.setOnClickListener(this);

        PDFGkp gkp = (PDFGkp) getIntent().getSerializableExtra("pdf_gkp");
        mPdfId = getIntent().getStringExtra("pdf_id");
        mUpdateRatio = getIntent().getBooleanExtra("pdf_update_ratio_flag", false);
        mCurrentRatio = getIntent().getIntExtra("pdf_current_ratio", 0);
        waterMark.setText(getIntent().getStringExtra("pdf_water_mark"));
        // A missing pdf_gkp gives an empty pager, a "0/0" label and no title.
        mPages = gkp == null ? new ArrayList<String>() : gkp.getPages();
        title.setText(gkp == null ? null : gkp.getName());

        viewPager.setAdapter(new ImagePagesAdapter(this, mPages));
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // onPageSelected does not fire for the starting page, so page 0 is recorded here.
        showPage(0);
    }

    private void showPage(int position) {
        // Swiping back never lowers it: returning to the first page after reaching page 10 of 20
        // still reports 50 percent.
        mMaxPageSeen = Math.max(mMaxPageSeen, position);
        mPageNum.setText(mPages.isEmpty() ? "0/0" : (position + 1) + "/" + mPages.size());
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (mUpdateRatio) {
            mCurrentRatio = MPSPDFPager.submitSeenRatio(TAG, mPdfId, mMaxPageSeen, mPages.size(), mCurrentRatio);
        }
        super.onPause();
    }
}
