/*
 * Shows a settings screen whose six sub-pages live as children of one ViewFlipper, sliding forward
 * from the main page and back to it. Once the activity exists, initViews binds the pages, wires
 * their click callbacks and shows the host's total count; then an HTTP request fills in the user
 * page's organization and extra attributes. The fragment registers in a static listener proxy, so
 * head-image and count changes reach the main and user pages while it lives, and onDestroy clears
 * that proxy. The host activity must be an MPSMainPager, because it is cast to that type for the
 * menu and the count.
 */
package com.ralrano.model.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SettingAboutView;
import com.ralrano.views.SettingEncampmentView;
import com.ralrano.views.SettingMainView;
import com.ralrano.views.SettingMoreView;
import com.ralrano.views.SettingThemeView;
import com.ralrano.views.SettingUserView;

import ralrano.core.utils.Trace;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置页面，各子页面放在 ViewFlipper 中切换
 */
public class MPSSettingFragment extends Fragment implements OnCountChangeListener, OnHeadChangeListener{

    public static final String TAG = MPSSettingFragment.class.getSimpleName();

    /**
     * These indices are passed straight to setDisplayedChild, so each must equal that page's child
     * position inside the flipper layout.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_USER = 1;
    private static final int PAGE_THEME = 2;
    private static final int PAGE_MORE = 3;
    private static final int PAGE_ENCAMPMENT = 4;
    private static final int PAGE_ABOUT = 5;

    /**
     * Static, so every instance shares one proxy; it is built for both change interfaces this
     * fragment implements.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class, OnHeadChangeListener.class);

    private ViewFlipper mViewFlipper;
    private SettingMainView mMainView;
    private SettingUserView mUserView;
    private SettingThemeView mThemeView;
    private SettingMoreView mMoreView;
    private SettingEncampmentView mEncampmentView;
    private SettingAboutView mAboutView;

    private VolleyRequestHelper mRequestHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_setting_frame, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first, because the request below uses mRequestHelper and its success
        // callback writes to mUserView, and both are set there.
        initViews();
        getAppendUserAttributes();
    }

    /**
     * Loads the flat account record of the stored user and pushes the organization name and any
     * attribute array into the user page.
     */
    private void getAppendUserAttributes() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(response != null) {
                    String orgName = response.optString("organization");
                    mUserView.setUserOrganization(orgName);
                    JSONArray jsonArr = response.optJSONArray("attributes");
                    Trace.i("mzw", "mps setting fragment get append user attr == " + response);
                    // The attributes are optional in the response; without them the user page is
                    // left as it is and only the organization is set.
                    if (null != jsonArr){
                        mUserView.setUserAppendAttributes(jsonArr);
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null && null != error.networkResponse){
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 or 403 is taken as an expired token; every other failure is ignored
                    // without any message.
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        // With ue_id "42" the URL is host + "user/account/flat/42/"; with nothing stored it
        // becomes "user/account/flat//".
        String ue_id = Preferences.getString("ue_id", "");
        String url = AppConfig.getHost() + "user/account/flat/" + ue_id + "/";

        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    protected void initViews(){
        listeners.addListener(this);

        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // getView is non-null here only because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        mViewFlipper = (ViewFlipper) getView().findViewById(R.id.view_flipper);
        mMainView = (SettingMainView) getView().findViewById(R.id.main_root_layout);
        mThemeView = (SettingThemeView) getView().findViewById(R.id.theme_root_layout);
        mUserView = (SettingUserView) getView().findViewById(R.id.user_root_layout);
        mMoreView = (SettingMoreView) getView().findViewById(R.id.more_root_layout);
        mEncampmentView = (SettingEncampmentView) getView().findViewById(R.id.more_encampment_layout);
        mAboutView = (SettingAboutView) getView().findViewById(R.id.about_root_layout);

        mMainView.setOnMainComponentClickListener(new SettingMainView.OnMainComponentClickListener() {
            @Override
            public void onMenuClick() {
                if(getActivity() != null){
                    ((MPSMainPager)getActivity()).showMenu();
                }
            }

            @Override
            public void onOpenHead() {
                setForwardAnimation(PAGE_USER);
            }

            @Override
            public void onOpenTheme() {
                setForwardAnimation(PAGE_THEME);
            }

            @Override
            public void onOpenMore() {
                setForwardAnimation(PAGE_MORE);
            }

            @Override
            public void onOpenEncampment() {
                // The encampment list is refreshed before the page slides in, so it never shows
                // stale data.
                if (mEncampmentView != null) {
                    mEncampmentView.refreshEncampmentInfo();
                }
                setForwardAnimation(PAGE_ENCAMPMENT);
            }

            @Override
            public void onOpenAboutUs() {
                setForwardAnimation(PAGE_ABOUT);
            }
        });

        mUserView.setOnUserComponentClickListener(new SettingUserView.OnUserComponentClickListener() {
            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });

        mThemeView.setOnThemeComponentClickListener(new SettingThemeView.OnThemeComponentClickListener() {
            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });

        mMoreView.setOnMoreComponentClickListener(new SettingMoreView.OnMoreComponentClickListener() {
            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });

        mEncampmentView.setOnEncampmentComponentClickListener(new SettingEncampmentView.OnEncampmentComponentClickListener() {
            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }

            @Override
            public void onEncampmentChecked(String checkedId,
                    String checkedName) {
                if (mMainView != null) {
                    // The default is "" so equals below never meets a null receiver; if
                    // org_checked_id is unset the match fails and checkedName is shown.
                    String orgId = Preferences.getString("org_id", "");
                    final String orgCheckedId = Preferences.getString("org_checked_id", null);
                    // When the checked organization is the user's own, the main page shows the
                    // generic "my encampment" label instead of its name.
                    if (orgId.equals(orgCheckedId)) {
                        mMainView.setEncampmentName(getString(ralrano.core.R.string.setting_my_encampment));
                    } else {
                        mMainView.setEncampmentName(checkedName);
                    }
                }
            }
        });

        mAboutView.setOnAboutComponentClickListener(new SettingAboutView.OnAboutComponentClickListener() {
            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });

        // Seeds the count label once; later updates arrive through onCountChanged.
        int totalCount = ((MPSMainPager)getActivity()).getTotalCount();
        mMainView.setCountLabel(totalCount);
    }

    /**
     * Animations are set before setDisplayedChild so they apply to this switch; forward moves use
     * the push-left pair, back moves the push-right pair.
     */
    private void setForwardAnimation(int childLevel) {
        mViewFlipper.setInAnimation(getActivity(), R.anim.push_left_in);
        mViewFlipper.setOutAnimation(getActivity(), R.anim.push_left_out);
        mViewFlipper.setDisplayedChild(childLevel);
    }

    private void setBackAnimation(int childLevel) {
        mViewFlipper.setInAnimation(getActivity(), R.anim.push_right_in);
        mViewFlipper.setOutAnimation(getActivity(), R.anim.push_right_out);
        mViewFlipper.setDisplayedChild(childLevel);
    }

    /**
     * Lets the host decide whether a back press should stay inside this fragment.
     */
    public boolean canGoBack() {
        return mViewFlipper.getDisplayedChild() != PAGE_MAIN;
    }

    public void goBack(){

        // Every sub-page returns to the main page; on the main page, or any unknown index, nothing
        // changes.
        int childIndex = mViewFlipper.getDisplayedChild();

        if(childIndex == PAGE_THEME){
            setBackAnimation(PAGE_MAIN);

        } else if(childIndex == PAGE_USER){
            setBackAnimation(PAGE_MAIN);
        } else if(childIndex == PAGE_MORE){
            setBackAnimation(PAGE_MAIN);
        } else if(childIndex == PAGE_ENCAMPMENT) {
            setBackAnimation(PAGE_MAIN);
        } else if(childIndex == PAGE_ABOUT) {
            setBackAnimation(PAGE_MAIN);
        }
    }

    @Override
    public void onHeadChanged(String iconUrl) {
        // The head image appears on both pages, so both are updated together.
        mUserView.setUserHeader(iconUrl);
        mMainView.setUserHeader(iconUrl);
    }

    @Override
    public void onCountChanged(int count) {
        mMainView.setCountLabel(count);
    }

    @Override
    public void onDestroy() {
        // This clears every listener in the shared static proxy, not only this fragment.
        listeners.removeAllListeners();
        super.onDestroy();
    }
}
