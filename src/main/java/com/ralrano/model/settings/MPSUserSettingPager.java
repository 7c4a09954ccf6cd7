package com.ralrano.model.settings;

import android.os.Bundle;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.views.SettingUserView;

/** The user's own settings (name, organisation, e-mail, phone, password) as a screen of its own. */
public class MPSUserSettingPager extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_user_setting_pager);
		((SettingUserView) findViewById(R.id.user_root_layout)).setOnUserComponentClickListener(
				new SettingUserView.OnUserComponentClickListener() {
					@Override
					public void onBackClick() {
						finish();
					}
				});
	}
}
