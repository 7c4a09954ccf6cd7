package com.ralrano.model.admin.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gikoomlp.phone.fornet.R;

/**
 * The chapter-kind menu of course creation: a local file (0), library materials (1), a mobile task
 * (2), a light app (3) or cancel (4). The choice goes back under "index"; back is a cancel.
 */
public class SuperCreateSelectWindow1 extends Activity implements View.OnClickListener {

    private int[] mButtonIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        mButtonIds = getButtonIds();
        for (int id : mButtonIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    protected int getLayoutId() {
        return R.layout.v4_super_create_select_window1;
    }

    /** The buttons, in the order of their indexes; the last one cancels. */
    protected int[] getButtonIds() {
        return new int[] { R.id.select_window_file, R.id.select_window_matrial, R.id.select_window_mobiletask,
                R.id.select_window_html, R.id.select_window_cancel };
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mButtonIds.length; i++) {
            if (mButtonIds[i] == v.getId()) {
                setResult(RESULT_OK, new Intent().putExtra("index", i));
                finish();
            }
        }
    }
}
