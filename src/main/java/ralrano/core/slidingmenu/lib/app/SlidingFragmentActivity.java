/*
 * Routes the activity's content view and menu view into one SlidingMenu, created on first use and
 * shared by every call. The first setContentView or setBehindContentView makes that SlidingMenu
 * the window's content. The layout-id overloads inflate against the menu without attaching, so the
 * XML root's layout params are kept; the View overloads hand the view over and then attach.
 * showMenu, showContent and toggle forward to the menu.
 */
package ralrano.core.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import ralrano.core.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity whose content view sits above a sliding menu: setContentView sets the
 * content, setBehindContentView the menu. Both are in the window, so findViewById and fragment
 * containers reach either.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;
    /**
     * Set by attach, so the menu is made window content only once, however many views are set
     * later.
     */
    private boolean mAttached;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    private void attach() {
        if (!mAttached) {
            mAttached = true;
            // Calls the superclass directly: the overridden setContentView(View) would put the
            // SlidingMenu inside itself as its own content.
            super.setContentView(getSlidingMenu());
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        attach();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
        attach();
    }

    public void showMenu() {
        getSlidingMenu().showMenu();
    }

    public void showContent() {
        getSlidingMenu().showContent();
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }
}
