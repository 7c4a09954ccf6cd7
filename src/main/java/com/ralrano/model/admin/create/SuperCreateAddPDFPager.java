/*
 * Lists every PDF found on external storage, lets the user pick one, and either previews it or
 * uploads it and hands the resulting URL back to the calling screen. If storage is not mounted, an
 * alert closes the screen. Otherwise an AsyncTask walks the storage tree into mPdfs and then binds
 * the list adapter. The adapter's selection callback records mPdfSelectPos and enables the preview
 * and confirm buttons. Upload runs in two stages: a Volley request fetches an upload token, then
 * QiNiuUploadHelper sends the file with a progress dialog and returns "refUrl" as the result.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperCreatePDFAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.MPSPDFPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKSDCardUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @de 超级创建：添加PDF页面
 */
public class SuperCreateAddPDFPager extends BaseActivity implements View.OnClickListener {

    /**
     * Also used as the tag of the request helper, so cancelRequest can reach the token request
     * made from this screen.
     */
    private final static String TAG = SuperCreateAddPDFPager.class.getSimpleName();

    private TextView mTitleLeftBtn, mTitleRightBtn;
    private Button mConfirmBtn;
    private ListView mPdfList;
    private SuperCreatePDFAdapter mPDFAdapter;
    /**
     * mDialog covers the storage scan; mUploadDialog covers the token request, and cancelling it
     * cancels that request.
     */
    private MPSWaitDialog mDialog, mUploadDialog;
    private MPSProgressDialog mProgressDialog;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Filled on the background thread by the scan, then handed to the adapter as its backing list.
     */
    private List<PDFInfo> mPdfs = new ArrayList<PDFInfo>();
    /**
     * -1 means nothing has been picked yet. The adapter's selection callback sets it, and both
     * preview and upload do nothing while it is -1.
     */
    private int mPdfSelectPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_add_pdf);
        initViews();
    }

    protected void initViews() {
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.plantask_album_loading, true, null);
        mProgressDialog = new MPSProgressDialog(this, false, null);
        mUploadDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
        mConfirmBtn = (Button) findViewById(R.id.add_pdf_confirm_btn);
        mPdfList = (ListView) findViewById(R.id.add_pdf_list);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);

        // Scanning only starts when storage is available; the alert's confirm button finishes the
        // activity without setting a result.
        if (!GKSDCardUtils.isSDCardAvailable()) {
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.sdcard_unmount);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                    new MPSAlertInterface.PositiveClickListener() {

                @Override
                public void onPositiveClick(Dialog dlg) {
                    dlg.dismiss();
                    finish();
                }
            });
            builder.create().show();
        } else {
            // The recursive file walk runs in an AsyncTask so the main thread stays free while the
            // dialog is shown.
            new GetGroupDataThread().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // An empty "refUrl" with RESULT_OK tells the caller the screen closed without an upload;
        // super is not called, so this code alone decides the result.
        Intent intent = new Intent();
        intent.putExtra("refUrl", "");
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View v) {
        if (v == mTitleLeftBtn) {
            Intent intent = new Intent();
            intent.putExtra("refUrl", "");
            setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mTitleRightBtn) {
            // 预览
            if (mPdfSelectPos !=  -1) {
                PDFInfo info = mPDFAdapter.getItem(mPdfSelectPos);
                File pdfFile = new File(info.getPdfPath());
                // The file URI is sent as ACTION_VIEW data, but setClass makes the intent
                // explicit, so it always opens MPSPDFPager.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdfFile));
                intent.setClass(this, MPSPDFPager.class);
                startActivity(intent);
            }
        } else if (v == mConfirmBtn) {
            if (mPdfSelectPos != -1) {
                uploadPDF();
            }
        }
    }

    /**
     * Stage one GETs an upload token; stage two runs only inside the success listener, so a failed
     * token request never starts an upload.
     */
    private void uploadPDF() {
        mUploadDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mUploadDialog.dismiss();
                // The path is read when the response arrives, using whatever position is selected
                // at that moment.
                final String pdfPath = mPDFAdapter.getItem(mPdfSelectPos).getPdfPath();
                // The key is the MD5 of the login token, the path and the time plus the file's
                // extension, case kept. For example "report.PDF" gives "<md5>.PDF".
                final String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + pdfPath + System.currentTimeMillis())
                        + pdfPath.substring(pdfPath.lastIndexOf("."));
                // A null response only closes the wait dialog; no toast is shown and no upload
                // starts.
                if (response != null) {
                    JSONObject detail = response.optJSONObject("detail");
                    if (detail == null) {
                        GeneralTools.showToast(SuperCreateAddPDFPager.this, ralrano.core.R.string.obtain_update_token_failed);
                        return;
                    }
                    // optString gives "" when "token" is absent, and that empty token is still
                    // passed to the upload helper.
                    String token = detail.optString("token");
                    QiNiuUploadHelper helper = QiNiuUploadHelper.getInstance();
                    helper.upload(pdfPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {

                        @Override
                        public void onStart() {
                            Log.v("sstemp", "upload onStart(), videoPath:" + pdfPath + " ,keyName:" + keyName);
                            // The progress bar runs from 0 to 100, and onProgress sets the
                            // percentage straight as progress and as the tip text.
                            mProgressDialog.show();
                            mProgressDialog.setMax(100);
                            mProgressDialog.setProgress(0);
                            mProgressDialog.setProgressTip("0%");
                        }

                        @Override
                        public void onProgress(int percent) {
                            Log.v("sstemp", "upload onProgress(), percent:" + percent);
                            mProgressDialog.setProgress(percent);
                            mProgressDialog.setProgressTip(percent + "%");
                        }

                        @Override
                        public void onError() {
                            Log.v("sstemp", "upload onError()");
                            mProgressDialog.dismiss();
                            GeneralTools.showToast(SuperCreateAddPDFPager.this,
                                    ralrano.core.R.string.upload_pdf_failed);
                        }

                        @Override
                        public void onCancelled() {
                            // Cancellation only logs; it neither closes the progress dialog nor
                            // sets a result.
                            Log.v("sstemp", "upload onCancelled()");
                        }

                        @Override
                        public void onCompletion(String refUrl) {
                            Log.v("sstemp", "upload onCompletion(), refUrl:" + refUrl);
                            mProgressDialog.dismiss();
                            GeneralTools.showToast(SuperCreateAddPDFPager.this, ralrano.core.R.string.upload_success);
                            Intent intent = new Intent();
                            intent.putExtra("refUrl", refUrl);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                        }
                    });
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure while fetching the token ends here with the same toast as a
                // missing "detail" object.
                mUploadDialog.dismiss();
                GeneralTools.showToast(SuperCreateAddPDFPager.this, ralrano.core.R.string.obtain_update_token_failed);
            }
        };

        String url = AppConfig.getHost() + "util/uptoken/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Walks the tree depth-first, appending each match to list as it is found; the listFiles
     * filter serves only as the per-entry visitor.
     */
    private void getSdCardPDF(List<PDFInfo> list, File file) {
        file.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                String name = file.getName();
                // The suffix is taken from the last dot. "a.pdf", "b.PDF" and "a.b.pdf" match;
                // folders are always scanned.
                int i = name.lastIndexOf('.');
                // A file with no dot in its name matches neither branch and is skipped.
                if (i != -1 && !file.isDirectory()) {
                    // 获取文件的后缀名
                    name = name.substring(i);
                    if (name.equalsIgnoreCase(".pdf")) {
                        // 设置pdf信息
                        PDFInfo info = new PDFInfo();
                        info.setPdfName(file.getName());
                        info.setPdfPath(file.getAbsolutePath());
                        // The size is stored as display text formatted by GeneralTools, not as a
                        // byte count.
                        info.setPdfSize(GeneralTools.getFormatFileSize(file.length()));
                        list.add(info);
                        return true;
                    }
                } else if (file.isDirectory()) {
                    // A directory recurses into the same list, so nested folders add their PDFs in
                    // walk order.
                    getSdCardPDF(list, file);
                }
                return false;
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the background scan, so the
     * dialogs and the adapter are touched only there.
     */
    class GetGroupDataThread extends AsyncTask<Void, Void, List<PDFInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.show();
        }

        @Override
        protected List<PDFInfo> doInBackground(Void... params) {
            // The scan writes straight into the shared mPdfs field, and the adapter later uses
            // that same list.
            getSdCardPDF(mPdfs, Environment.getExternalStorageDirectory());
            return mPdfs;
        }

        @Override
        protected void onPostExecute(List<PDFInfo> videos) {
            super.onPostExecute(videos);
            mDialog.dismiss();
            if (videos != null) {
                mPDFAdapter = new SuperCreatePDFAdapter(SuperCreateAddPDFPager.this, mPdfs,
                        new SuperCreatePDFAdapter.OnSelectedListener() {

                            @Override
                            public void onSelected(int position, boolean isSelected) {
                                // Deselecting only disables the buttons; mPdfSelectPos keeps its
                                // last value, and the disabled buttons are what stop preview and
                                // upload.
                                if (isSelected) {
                                    mConfirmBtn.setEnabled(true);
                                    mTitleRightBtn.setEnabled(true);
                                    mPdfSelectPos = position;
                                } else {
                                    mConfirmBtn.setEnabled(false);
                                    mTitleRightBtn.setEnabled(false);
                                }
                            }
                        });
                mPdfList.setAdapter(mPDFAdapter);
            }
        }

    }

    /**
     * Inner class holding one found file: display name, formatted size and absolute path, filled
     * by the scan.
     */
    public class PDFInfo {

        private String pdfName;

        private String pdfSize;

        private String pdfPath;

        public String getPdfPath() {
            return pdfPath;
        }

        public void setPdfPath(String pdfPath) {
            this.pdfPath = pdfPath;
        }

        public String getPdfName() {
            return pdfName;
        }

        public void setPdfName(String pdfName) {
            this.pdfName = pdfName;
        }

        public String getPdfSize() {
            return pdfSize;
        }

        public void setPdfSize(String pdfSize) {
            this.pdfSize = pdfSize;
        }

    }
}
