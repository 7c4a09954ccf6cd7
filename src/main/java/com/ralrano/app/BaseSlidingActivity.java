package com.ralrano.app;

import ralrano.core.slidingmenu.lib.app.SlidingFragmentActivity;

/** Screens with the side menu behind their content. */
public class BaseSlidingActivity extends SlidingFragmentActivity {
}
