package com.ralrano.model.admin.create;

import com.gikoomlp.phone.fornet.R;

/**
 * The file-kind menu of course creation: a local video (0), a local PDF (1) or cancel (2), returned
 * under "index".
 */
public class SuperCreateSelectWindow2 extends SuperCreateSelectWindow1 {

    @Override
    protected int getLayoutId() {
        return R.layout.v4_super_create_select_window2;
    }

    @Override
    protected int[] getButtonIds() {
        return new int[] { R.id.select_window_video, R.id.select_window_pdf, R.id.select_window_cancel };
    }
}
