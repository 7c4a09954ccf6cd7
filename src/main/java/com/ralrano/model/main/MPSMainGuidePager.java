package com.ralrano.model.main;

import android.os.Bundle;
import android.view.View;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;

/** The guide shown once after the first sign-in: where things are; its button closes it. */
public class MPSMainGuidePager extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_main_guide_pager);
		findViewById(R.id.guide_start_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
