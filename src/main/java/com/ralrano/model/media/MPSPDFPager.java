/*
 * onCreate picks a source (the PDFParams url, else the intent data) and a title. load then moves
 * work off the main thread, where toFile turns the source into a local file, downloading http(s)
 * into cache/pdf, and posts the result back to show. show opens a PdfRenderer, or falls back to
 * counting page objects with countPages, and builds an adapter whose pages renderPage draws when
 * the pager asks for them. mMaxPageSeen grows in showPage and becomes a ratio in onPause through
 * submitSeenRatio, which MPSPDFImgPager also calls.
 */
package com.ralrano.model.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GeneralTools;

import ralrano.core.utils.EncryptUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a PDF page by page. The PDF is the intent's data (file:// or http(s)://) or the url of
 * the PDFParams extra; http files are fetched into the cache first. Pages are drawn by Android's
 * PdfRenderer; where it cannot run, each page is drawn as a blank sheet with its number. With
 * PDFParams asking for it, the share of pages seen is reported on leaving.
 */
public class MPSPDFPager extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_PARAMS = "pdf_params";
    public static final String EXTRA_TITLE = "pdf_title";
    public static final String EXTRA_DIRECT = "pdf_direct";
    private static final String TAG = MPSPDFPager.class.getSimpleName();

    private ImageView mBackBtn;
    private TextView mTitle;
    private TextView mPageNum;
    private ViewPager mViewPager;
    private ProgressBar mLoading;

    private PDFParams mParams;
    private PdfRenderer mRenderer;
    private int mPageCount;
    private int mMaxPageSeen;
    private int mCurrentRatio;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_pdf_pager);
        mBackBtn = (ImageView) findViewById(R.id.pdf_back_btn);
        mTitle = (TextView) findViewById(R.id.pdf_title);
        mPageNum = (TextView) findViewById(R.id.pdf_page_num);
        mViewPager = (ViewPager) findViewById(R.id.pdf_view_pager);
        mLoading = (ProgressBar) findViewById(R.id.pdf_loading);
        TextView waterMark = (TextView) findViewById(R.id.pdf_water_mark);
        mBackBtn.setOnClickListener(this);

        mParams = (PDFParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
        String source;
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // PDFParams takes priority over the intent data; the ratio and watermark come only from
        // this path.
        if (mParams != null) {
            source = mParams.getUrl();
            mCurrentRatio = mParams.getCurrentRatio();
            if (title == null && mParams.getManlist() != null) {
                title = mParams.getManlist().getName();
            }
            waterMark.setText(mParams.getWaterMark());
        } else {
            Uri data = getIntent().getData();
            source = data == null ? null : data.toString();
        }
        if (GeneralTools.isEmpty(source)) {
            GeneralTools.showToast(this, R.string.invalid_url);
            finish();
            return;
        }
        if (title == null) {
            // The fallback title is the last url segment: ".../docs/guide.pdf" gives "guide.pdf".
            title = Uri.parse(source).getLastPathSegment();
        }
        mTitle.setText(title);
        load(source);
    }

    /** Fetches (or finds) the file on a worker thread, then shows it. */
    private void load(final String source) {
        mLoading.setVisibility(View.VISIBLE);
        new Thread(TAG) {
            @Override
            public void run() {
                File file = null;
                try {
                    file = toFile(source);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final File result = file;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The download can outlast the screen; once it is finishing, the result is
                        // dropped and no views are touched.
                        if (isFinishing()) {
                            return;
                        }
                        mLoading.setVisibility(View.GONE);
                        if (result == null) {
                            PDFOpenHelper.showDialog(MPSPDFPager.this, R.string.invalid_url);
                        } else {
                            show(result);
                        }
                    }
                });
            }
        }.start();
    }

    private File toFile(String source) throws Exception {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            File dir = new File(getCacheDir(), "pdf");
            dir.mkdirs();
            // The cache name comes from EncryptUtil.getMD5String of the whole url; if a file of
            // that name already exists, it is used without any network call.
            File file = new File(dir, EncryptUtil.getMD5String(source) + ".pdf");
            if (!file.exists()) {
                HttpURLConnection con = (HttpURLConnection) new URL(source).openConnection();
                // Any status but 200 yields null and writes nothing.
                if (con.getResponseCode() != 200) {
                    return null;
                }
                // The body goes to a .part file and is renamed only after the copy, so the exists
                // check above never finds a half-written download under the final name.
                File part = new File(dir, file.getName() + ".part");
                InputStream in = con.getInputStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                out.close();
                in.close();
                part.renameTo(file);
            }
            return file;
        }
        File file = new File(source.startsWith("file://") ? Uri.parse(source).getPath() : source);
        return file.exists() ? file : null;
    }

    private void show(File file) {
        try {
            mRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            mPageCount = mRenderer.getPageCount();
        } catch (Throwable e) {
            mRenderer = null;
        }
        // Zero pages from the renderer counts as a failure too; the regex count then sets how many
        // blank numbered sheets are shown.
        if (mRenderer == null || mPageCount == 0) {
            mRenderer = null;
            mPageCount = countPages(file);
        }
        // getCount and fillPage are overridden, so the base adapter never reads its null list.
        mViewPager.setAdapter(new ImagePagesAdapter(this, null) {
            @Override
            public int getCount() {
                return mPageCount;
            }

            @Override
            protected void fillPage(ImageView page, int position) {
                // Pages are rendered on the main thread as the pager instantiates them, one bitmap
                // per page view.
                page.setImageBitmap(renderPage(position));
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        showPage(0);
    }

    private void showPage(int position) {
        mMaxPageSeen = Math.max(mMaxPageSeen, position);
        mPageNum.setText((position + 1) + "/" + mPageCount);
    }

    private Bitmap renderPage(int index) {
        // Bitmaps match the screen width; Math.max keeps each size at least 1 so createBitmap gets
        // valid dimensions.
        int width = Math.max(1, GeneralTools.getScreenWidth(this));
        if (mRenderer != null) {
            try {
                PdfRenderer.Page page = mRenderer.openPage(index);
                // Keeps the page's aspect ratio: a 612x792 page on a 1080 px screen gives
                // 1080x1397.
                int height = width * page.getHeight() / Math.max(1, page.getWidth());
                Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so it is closed before the next
                // openPage.
                page.close();
                return bitmap;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // The fallback sheet uses the A4 ratio 297:210 (1080 wide gives 1527 high) with text such
        // as "3 / 12" centred.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * 297 / 210), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextSize(width / 12f);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(bitmap).drawText((index + 1) + " / " + mPageCount, width / 2f, bitmap.getHeight() / 2f, paint);
        return bitmap;
    }

    /** The number of page objects in the file (for when PdfRenderer cannot run). */
    static int countPages(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is read and decoded as ISO-8859-1, which maps each byte to one char
            // so PDF keywords can be matched as text.
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            // Matches "/Type /Page" and "/Type/Page"; the lookahead skips "/Type /Pages", the
            // page-tree nodes.
            Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
            int count = 0;
            while (m.find()) {
                count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (mParams != null && mParams.isUpdateRatioAble()) {
            // The returned ratio replaces mCurrentRatio, so a later pause reports only a higher
            // share.
            mCurrentRatio = submitSeenRatio(TAG, mParams.getPdfId(), mMaxPageSeen, mPageCount, mCurrentRatio);
        }
        super.onPause();
    }

    /** Reports the share of pages seen for pdfId when it is above currentRatio; returns the ratio now reported. */
    static int submitSeenRatio(String tag, String pdfId, int maxPageSeen, int pageCount, int currentRatio) {
        if (GeneralTools.isEmpty(pdfId) || pageCount <= 0) {
            return currentRatio;
        }
        // maxPageSeen is an index, so +1 gives pages reached; integer division rounds down (index
        // 2 of 7 pages gives 42), and the last page gives 100.
        int ratio = (maxPageSeen + 1) * 100 / pageCount;
        if (ratio > currentRatio) {
            PDFOpenHelper.submitRatio(tag, pdfId, ratio);
            return ratio;
        }
        return currentRatio;
    }

    @Override
    protected void onDestroy() {
        if (mRenderer != null) {
            mRenderer.close();
        }
        super.onDestroy();
    }
}
