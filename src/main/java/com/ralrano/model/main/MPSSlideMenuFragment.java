/*
 * Builds and drives the main pager's side menu. It inflates a header (avatar, name, company,
 * powered-by icon) and two alternative menu bodies, then uses the package that AppConfig reports
 * and values in Preferences to pick which body and which items are shown. Icon taps become
 * fragments that are handed to the host MPSMainPager's switchContent. switchIconState marks the
 * current item, and the two count setters keep both counts in fields so that each call can sum
 * them and push the total to the activity and to the count listeners of the other pager fragments.
 * View fields are bound only in initComponents, which onActivityCreated calls, so the public
 * methods rely on that having run first.
 */
package com.ralrano.model.main;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.home.MPSHomeFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.settings.MPSSettingFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.retain.Fornet_PluginFragment;
import com.ralrano.retain.SBUniversityFragment;
import com.ralrano.retain.ShunFeng_NoticeFragment;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;

import ralrano.core.component.BadgeView;
import ralrano.core.component.RoundedImageView;

public class MPSSlideMenuFragment extends Fragment implements View.OnClickListener, OnHeadChangeListener, OnThemeChangeListener, OnEncampmentChangedListener {
    public static final String TAG = MPSSlideMenuFragment.class.getSimpleName();
    /**
     * The proxy is static and shared by every instance. It is built for the three listener
     * interfaces this class implements. initComponents adds the current instance, and onDestroy
     * clears the proxy through removeAllListeners.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnHeadChangeListener.class, OnThemeChangeListener.class, OnEncampmentChangedListener.class);
    /**
     * The last task count passed to setTaskCountLabel. It is kept so that setZhiliaoCountLabel can
     * add it to its own count when it computes the total.
     */
    private int mTaskCount = 0;
    /**
     * The last zhiliao count, kept for the same reason as mTaskCount. Both fields start at zero,
     * so the first setter call sums against 0.
     */
    private int mZhiliaoCount = 0;
    private RelativeLayout mRootView;
    /**
     * There are two badges per counted item, one for each menu body. The setters show only the
     * badge that belongs to the visible body, but they update the count and target view of both.
     */
    private BadgeView mBaseTaskBadge;
    private BadgeView mBaseZhiliaoBadge;
    private BadgeView mStarBuckTaskBadge;
    private BadgeView mStarBuckZhiliaoBadge;
    private RoundedImageView mHeadIcon;
    private TextView mHeadDefaultIcon;
    private TextView mUsernameTv;
    private TextView mCompanyNameTv;
    /**
     * Set in initComponents before setUserHeader runs, because the text-based default header is
     * built from this name.
     */
    private String mShowName;
    private ImageView mPowerByIcon;
    private LayoutInflater mInflater;
    /**
     * Container that receives both menu bodies. Both stay attached, and visibility decides which
     * one the user sees.
     */
    private LinearLayout mSliderParentView;
    private LinearLayout mBaseRootLayout;
    private LinearLayout mStarBuckRootLayout;
    /**
     * Assigned only when the package is SHUNFENG_PACKAGE. In any other package it stays null, and
     * onClick matches it only inside a SHUNFENG check.
     */
    private ImageView mNoticIcon;
    private ImageView mBaseHomeIcon;
    private ImageView mBaseTaskIcon;
    private ImageView mBaseNewsIcon;
    private ImageView mBaseZhiliaoIcon;
    private ImageView mBaseRecordIcon;
    private ImageView mBaseRecordTeamIcon;
    private ImageView mBaseCollegeIcon;

    /**
     * Group shown or hidden by onEncampmentChanged. It is only touched through that method, which
     * initComponents calls for FUTURE_PACKAGE.
     */
    private LinearLayout mHomeAndTaskLayout;

    private TextView mBaseHomeText;
    private TextView mBaseTaskText;
    private TextView mBaseNewsText;
    private TextView mBaseZhiliaoText;
    private TextView mBaseRecordText;
    private TextView mBaseRecordTeamText;
    private TextView mBaseCollegeText;
    private LinearLayout mCollegeLayout;

    private ImageView mStarBuckHomeIcon;
    private ImageView mStarBuckTaskIcon;
    private ImageView mStarBuckNewsIcon;
    private ImageView mStarBuckZhiliaoIcon;
    private ImageView mStarBuckRecordIcon;
    private ImageView mStarBuckCollegeIcon;

    private TextView mStarBuckHomeText;
    private TextView mStarBuckTaskText;
    private TextView mStarBuckNewsText;
    private TextView mStarBuckZhiliaoText;
    private TextView mStarBuckRecordText;
    private TextView mStarBuckCollegeText;

    /**
     * The CCFA record entry lives inside the base body. It is made visible only for CCFALM_PACKAGE
     * and is routed to the same history fragment as the other record icons.
     */
    private LinearLayout mCcfaRecordLayout;
    private ImageView    mCcfaRecordIcon;
    private TextView     mCcfaRecordText;
    private LinearLayout mBaseNewsLayout;
    private LinearLayout mBaseRecordLayout;
    private LinearLayout mBaseRecordTeamLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Badges are created here with the activity context, before any view is inflated. They are
        // tied to an icon only later, when a count setter calls setTargetView.
        mBaseTaskBadge = new BadgeView(getActivity());
        mBaseZhiliaoBadge = new BadgeView(getActivity());
        mStarBuckTaskBadge = new BadgeView(getActivity());
        mStarBuckZhiliaoBadge = new BadgeView(getActivity());
        // Inflating with a null parent returns the layout's root without parent layout params. The
        // fragment system attaches the returned view itself.
        View v = inflater.inflate(R.layout.mainpager_slidemenu_fragment, null);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has returned, so getView() inside initComponents is non-null and
        // every findViewById below has a tree to search.
        initComponents();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void initComponents() {
        // Registers this instance with the static proxy before any view work is done. onDestroy
        // undoes this by clearing the whole proxy.
        MPSSlideMenuFragment.listeners.addListener(this);

        mInflater = LayoutInflater.from(getActivity());
        View self = getView();
        mRootView = (RelativeLayout) self.findViewById(R.id.root_view);
        mHeadIcon = (RoundedImageView) self.findViewById(R.id.headIcon);
        mHeadDefaultIcon = (TextView) self.findViewById(R.id.headDefaultIcon);
        // The username id comes from the core library's R class, not from the app's own R. It must
        // therefore be declared in that library's resources.
        mUsernameTv = (TextView) self.findViewById(ralrano.core.R.id.username);
        mCompanyNameTv = (TextView) self.findViewById(R.id.companyName);
        mPowerByIcon = (ImageView) self.findViewById(R.id.poweredBy);

        mSliderParentView = (LinearLayout) self.findViewById(R.id.slider_menu_parent_view);

        AppBuilder.configLoginPoweredBy(mPowerByIcon);
        // setImageAlpha is used on newer SDKs, and older ones fall back to the deprecated
        // setAlpha(int). Both take 0 to 255, so 80 leaves the icon about 31 percent opaque.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mPowerByIcon.setImageAlpha(80);
        } else {
            mPowerByIcon.setAlpha(80);
        }
        mShowName = AppConfig.getShowName();
        mUsernameTv.setText(mShowName);

        // Both preference reads default to an empty string, so a missing company name shows blank
        // text.
        String companyName = Preferences.getString("company_name", "");
        mCompanyNameTv.setText(companyName);

        String headUrl = Preferences.getString("icon", "");
        // An empty head URL takes setUserHeader's text-avatar branch instead of loading an image.
        setUserHeader(headUrl);

        mHeadIcon.setOnClickListener(this);
        mHeadDefaultIcon.setOnClickListener(this);
        mPowerByIcon.setOnClickListener(this);
        // Only one variant of the base body is inflated. The SHUNFENG layout carries the extra
        // notice icon, and both variants are expected to contain the same base_* ids that are
        // looked up below.
        if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
            mBaseRootLayout = (LinearLayout) mInflater.inflate(R.layout.mainpager_slidemenu_fragment_shunfeng, null);
            mNoticIcon = (ImageView) mBaseRootLayout.findViewById(R.id.shunfeng_notice_icon);
            mNoticIcon.setOnClickListener(this);
            mSliderParentView.addView(mBaseRootLayout);
        } else {
            mBaseRootLayout = (LinearLayout) mInflater.inflate(R.layout.mainpager_slidemenu_fragment_base, null);
            mSliderParentView.addView(mBaseRootLayout);
        }

        mHomeAndTaskLayout = (LinearLayout) mBaseRootLayout.findViewById(R.id.home_task_layout);
        mBaseNewsLayout = (LinearLayout) mBaseRootLayout.findViewById(R.id.base_news_layout);
        mBaseRecordLayout = (LinearLayout) mBaseRootLayout.findViewById(R.id.base_record_layout);
        mBaseRecordTeamLayout = (LinearLayout) mBaseRootLayout.findViewById(R.id.base_record_team_layout);
        mCollegeLayout = (LinearLayout) mBaseRootLayout.findViewById(R.id.base_college_view);
        mBaseHomeIcon = (ImageView) mBaseRootLayout.findViewById(R.id.base_home_icon);
        mBaseTaskIcon = (ImageView) mBaseRootLayout.findViewById(R.id.base_task_icon);
        mBaseNewsIcon = (ImageView) mBaseRootLayout.findViewById(R.id.base_news_icon);
        mBaseZhiliaoIcon = (ImageView) mBaseRootLayout.findViewById(R.id.base_zhiliao_icon);
        mBaseRecordIcon = (ImageView) mBaseRootLayout.findViewById(R.id.base_record_icon);
        mBaseRecordTeamIcon = (ImageView) mBaseRootLayout.findViewById(R.id.base_record_team_icon);
        mBaseCollegeIcon = (ImageView) mBaseRootLayout.findViewById(R.id.base_college_icon);

        mBaseHomeText = (TextView) mBaseRootLayout.findViewById(R.id.base_home_text);
        mBaseTaskText = (TextView) mBaseRootLayout.findViewById(R.id.base_task_text);
        mBaseNewsText = (TextView) mBaseRootLayout.findViewById(R.id.base_news_text);
        mBaseZhiliaoText = (TextView) mBaseRootLayout.findViewById(R.id.base_zhiliao_text);
        mBaseRecordText = (TextView) mBaseRootLayout.findViewById(R.id.base_record_text);
        mBaseRecordTeamText = (TextView) mBaseRootLayout.findViewById(R.id.base_record_team_text);
        mBaseCollegeText = (TextView) mBaseRootLayout.findViewById(R.id.base_college_text);

        mCcfaRecordLayout = (LinearLayout) mBaseRootLayout.findViewById(R.id.ccfa_record_view);
        mCcfaRecordIcon = (ImageView) mBaseRootLayout.findViewById(R.id.ccfa_record_icon);
        mCcfaRecordText = (TextView) mBaseRootLayout.findViewById(R.id.ccfa_record_text);

        mBaseHomeIcon.setOnClickListener(this);
        mBaseTaskIcon.setOnClickListener(this);
        mBaseNewsIcon.setOnClickListener(this);
        mBaseZhiliaoIcon.setOnClickListener(this);
        mBaseRecordIcon.setOnClickListener(this);
        mBaseRecordTeamIcon.setOnClickListener(this);
        mBaseCollegeIcon.setOnClickListener(this);
        mCcfaRecordIcon.setOnClickListener(this);

        // The StarBuck body is always inflated and added next to the base body. The package check
        // further down hides one of the two, and because both sets of icons get this as their
        // click listener, onClick must handle both.
        mStarBuckRootLayout = (LinearLayout) mInflater.inflate(R.layout.mainpager_slidemenu_fragment_starbucks, null);
        mSliderParentView.addView(mStarBuckRootLayout);
        mStarBuckHomeIcon = (ImageView) mStarBuckRootLayout.findViewById(R.id.starbuck_home_icon);
        mStarBuckTaskIcon = (ImageView) mStarBuckRootLayout.findViewById(R.id.starbuck_task_icon);
        mStarBuckNewsIcon = (ImageView) mStarBuckRootLayout.findViewById(R.id.starbuck_news_icon);
        mStarBuckZhiliaoIcon = (ImageView) mStarBuckRootLayout.findViewById(R.id.starbuck_zhiliao_icon);
        mStarBuckRecordIcon = (ImageView) mStarBuckRootLayout.findViewById(R.id.starbuck_record_icon);
        mStarBuckCollegeIcon = (ImageView) mStarBuckRootLayout.findViewById(R.id.starbuck_college_icon);

        mStarBuckHomeText = (TextView) mStarBuckRootLayout.findViewById(R.id.starbuck_home_text);
        mStarBuckTaskText = (TextView) mStarBuckRootLayout.findViewById(R.id.starbuck_task_text);
        mStarBuckNewsText = (TextView) mStarBuckRootLayout.findViewById(R.id.starbuck_news_text);
        mStarBuckZhiliaoText = (TextView) mStarBuckRootLayout.findViewById(R.id.starbuck_zhiliao_text);
        mStarBuckRecordText = (TextView) mStarBuckRootLayout.findViewById(R.id.starbuck_record_text);
        mStarBuckCollegeText = (TextView) mStarBuckRootLayout.findViewById(R.id.starbuck_college_text);

        // For QHTF_PACKAGE, replaces the base college label with a fixed text.
        if (AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
            mBaseCollegeText.setText("考试");
        }


        // StarBuck labels are fixed to white here. onThemeChanged only recolours base labels, so
        // nothing later changes these.
        mStarBuckHomeText.setTextColor(Color.parseColor("#ffffff"));
        mStarBuckTaskText.setTextColor(Color.parseColor("#ffffff"));
        mStarBuckNewsText.setTextColor(Color.parseColor("#ffffff"));
        mStarBuckZhiliaoText.setTextColor(Color.parseColor("#ffffff"));
        mStarBuckRecordText.setTextColor(Color.parseColor("#ffffff"));
        mStarBuckCollegeText.setTextColor(Color.parseColor("#ffffff"));

        mStarBuckHomeIcon.setOnClickListener(this);
        mStarBuckTaskIcon.setOnClickListener(this);
        mStarBuckNewsIcon.setOnClickListener(this);
        mStarBuckZhiliaoIcon.setOnClickListener(this);
        mStarBuckRecordIcon.setOnClickListener(this);
        mStarBuckCollegeIcon.setOnClickListener(this);
        // The base record entry starts hidden in every package. In the base body, the record team
        // and CCFA entries are what reach the history fragment.
        mBaseRecordLayout.setVisibility(android.view.View.GONE);

        // Both PKG_STARBUCKS and QHTF_PACKAGE use the StarBuck body with its home icon
        // preselected. Every other package uses the base body with its home icon preselected.
        if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage()) || AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
            mBaseRootLayout.setVisibility(View.GONE);
            mStarBuckRootLayout.setVisibility(View.VISIBLE);
            mStarBuckHomeIcon.setSelected(true);
        } else {
            mStarBuckRootLayout.setVisibility(View.GONE);
            mBaseRootLayout.setVisibility(View.VISIBLE);
            mBaseHomeIcon.setSelected(true);

            // FORNET shows the college entry with an order icon and label, and its taps are routed
            // to Fornet_PluginFragment in onClick. WIWJ shows the same entry with only a different
            // label.
            if(AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage())){
                mCollegeLayout.setVisibility(android.view.View.VISIBLE);
                mBaseCollegeIcon.setImageResource(R.drawable.v4_menu_theme_base_order_selector);
                mBaseCollegeText.setText("订单系统");
            }else if(AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage())){
                mCollegeLayout.setVisibility(android.view.View.VISIBLE);
                mBaseCollegeText.setText("公开课");
            }
            // Only a stored value of exactly 1 counts. A missing key yields the default -1, which
            // makes isCompanyVersion false.
            boolean isCompanyVersion = (Preferences.getInt("company_flag", -1) == 1) ? true : false;
            // In company mode the news entry is replaced by the record team entry.
            if (isCompanyVersion) {
                mBaseNewsLayout.setVisibility(View.GONE);
                mBaseRecordTeamLayout.setVisibility(View.VISIBLE);
            }

            // This check runs after the company flag, so in CCFALM the news entry is shown again
            // even if company mode just hid it. The record layout is hidden for a second time
            // here.
            if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
                mCcfaRecordLayout.setVisibility(View.VISIBLE);
                mBaseNewsLayout.setVisibility(View.VISIBLE);
                mBaseRecordLayout.setVisibility(View.GONE);
            }else{
                mCcfaRecordLayout.setVisibility(View.GONE);
            }
        }

        // Receives the base labels after the package-specific texts above have been set. The
        // FUTURE overrides below run later, so their setText calls win over whatever this sets.
        AppBuilder.configSilderMenuName(getActivity(),mBaseHomeText,mBaseTaskText,mBaseNewsText,mBaseZhiliaoText
                ,mBaseRecordText,mBaseRecordTeamText,mBaseCollegeText,mCcfaRecordText);

        // For FUTURE_PACKAGE the language decides which label is replaced. The home/task group's
        // visibility is then computed immediately from the stored role and organisation.
        if(AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())){
            if(GeneralTools.isZh(getActivity())){
                mBaseZhiliaoText.setText("社区");
            }else {
                mBaseCollegeText.setText("FAQ");
            }
            onEncampmentChanged();
        }
        // The stored skin id is read with a default of 0 and passed on. This call is the point
        // where the root background and the base icon drawables first get set.
        int skinId = Preferences.getInt("skin_id", 0);
        onThemeChanged(skinId);
    }

    @Override
    public void onClick(View v) {
        // The powered-by icon opens a fixed web address through an ACTION_VIEW intent and never
        // touches the fragment manager.
        if (v == mPowerByIcon) {
            Uri uri = Uri.parse("http://www.poweredby.example");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } else {
            // Every other view resolves to a tag and a fragment. An existing fragment registered
            // under that tag in the activity's support FragmentManager is reused, and otherwise a
            // new one is created.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment fragment = null;
            String tag = null;
            // Both the avatar image and the text avatar open the settings fragment, so a tap works
            // whichever of the two setUserHeader made visible.
            if (v == mHeadIcon || v == mHeadDefaultIcon) {
                tag = MPSSettingFragment.TAG;
                fragment = fm.findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new MPSSettingFragment();
                }
            } else if (v == mBaseHomeIcon || v == mStarBuckHomeIcon) {
                tag = MPSHomeFragment.TAG;
                fragment = fm.findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new MPSHomeFragment();
                }
            } else if (v == mBaseTaskIcon || v == mStarBuckTaskIcon) {
                tag = MPSTaskFragment.TAG;
                fragment = fm.findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new MPSTaskFragment();
                }
            } else if (v == mBaseNewsIcon || v == mStarBuckNewsIcon) {
                tag = MPSNewsFragment.TAG;
                fragment = fm.findFragmentByTag(tag);
                if (fragment == null)
                    fragment = new MPSNewsFragment();
            } else if (v == mBaseZhiliaoIcon || v == mStarBuckZhiliaoIcon) {
                tag = MPSZhiliaoFragment.TAG;
                fragment = fm.findFragmentByTag(tag);
                if (fragment == null) {
                    // Arguments are set only on a freshly created instance. A fragment reused from
                    // the manager keeps whatever arguments it already had.
                    fragment = new MPSZhiliaoFragment();
                    Bundle arg = new Bundle();
                    arg.putBoolean("is_admin", false);
                    fragment.setArguments(arg);
                }
            } else if (v == mBaseRecordIcon || v == mBaseRecordTeamIcon || v == mStarBuckRecordIcon || v == mCcfaRecordIcon) {
                tag = MPSHistoryFragment.TAG;
                fragment = fm.findFragmentByTag(tag);
                if (fragment != null) {
                    removeFragment(fragment);
                }
                fragment = new MPSHistoryFragment();

            } else if (v == mStarBuckCollegeIcon || v == mBaseCollegeIcon) {
                 // The plugin fragment is used only when the base college icon is tapped in
                 // FORNET. The StarBuck college icon, and the base icon in any other package, open
                 // SBUniversityFragment.
                 if(AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE) && v == mBaseCollegeIcon){
                     tag = Fornet_PluginFragment.TAG;
                     fragment = fm.findFragmentByTag(tag);
                     if (fragment == null)
                         fragment = new Fornet_PluginFragment();
                 } else {
                     tag = SBUniversityFragment.TAG;
                     fragment = fm.findFragmentByTag(tag);
                     if (fragment == null) {
                         fragment = new SBUniversityFragment();
                     }
                 }
            } else {
                // The notice icon is matched only under SHUNFENG_PACKAGE. A view that matches no
                // branch leaves fragment null, and the tap does nothing.
                if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
                    if (v == mNoticIcon) {
                        tag = ShunFeng_NoticeFragment.TAG;
                        fragment = fm.findFragmentByTag(tag);
                        if (fragment == null)
                            fragment = new ShunFeng_NoticeFragment();
                    }
                }
            }

            if (fragment != null) {
                // Assumes the host activity is MPSMainPager. Any other host would throw
                // ClassCastException at this cast.
                MPSMainPager mps = (MPSMainPager) getActivity();
                mps.switchContent(fragment, tag);
            }
        }
    }

    /**
     * Removal is committed right away in a separate transaction, before the replacement fragment
     * is passed to switchContent.
     */
    private void removeFragment(Fragment frg) {
        if (frg != null) {
            FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
            tr.remove(frg);
            tr.commit();
        }
    }

    /**
     * Each icon's selected state follows the tag, so a tag matching none of them deselects them
     * all. The FORNET college icon tracks the plugin tag rather than SBUniversityFragment.
     */
    public void switchIconState(String tag) {
        // Uses the same package test that chose the visible body, so only the icons of the shown
        // body are recomputed by the first two branches.
        if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
            mStarBuckHomeIcon.setSelected(MPSHomeFragment.TAG.equals(tag));
            mStarBuckTaskIcon.setSelected(MPSTaskFragment.TAG.equals(tag));
            mStarBuckNewsIcon.setSelected(MPSNewsFragment.TAG.equals(tag));
            mStarBuckZhiliaoIcon.setSelected(MPSZhiliaoFragment.TAG.equals(tag));
            mStarBuckRecordIcon.setSelected(MPSHistoryFragment.TAG.equals(tag));
            mStarBuckCollegeIcon.setSelected(SBUniversityFragment.TAG.equals(tag));
        } else {
            if(AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage())){
                mBaseHomeIcon.setSelected(MPSHomeFragment.TAG.equals(tag));
                mBaseTaskIcon.setSelected(MPSTaskFragment.TAG.equals(tag));
                mBaseNewsIcon.setSelected(MPSNewsFragment.TAG.equals(tag));
                mBaseZhiliaoIcon.setSelected(MPSZhiliaoFragment.TAG.equals(tag));
                mBaseRecordIcon.setSelected(MPSHistoryFragment.TAG.equals(tag));
                mBaseCollegeIcon.setSelected(Fornet_PluginFragment.TAG.equals(tag));
            }else {
                mBaseHomeIcon.setSelected(MPSHomeFragment.TAG.equals(tag));
                mBaseTaskIcon.setSelected(MPSTaskFragment.TAG.equals(tag));
                mBaseNewsIcon.setSelected(MPSNewsFragment.TAG.equals(tag));
                mBaseZhiliaoIcon.setSelected(MPSZhiliaoFragment.TAG.equals(tag));
                mBaseRecordIcon.setSelected(MPSHistoryFragment.TAG.equals(tag));
                mBaseCollegeIcon.setSelected(SBUniversityFragment.TAG.equals(tag));
            }
            // In the base body, the record team and CCFA icons both track the history tag. With
            // MPSHistoryFragment.TAG, the record, record team and CCFA icons all become selected.
            mBaseRecordTeamIcon.setSelected(MPSHistoryFragment.TAG.equals(tag));
            mCcfaRecordIcon.setSelected(MPSHistoryFragment.TAG.equals(tag));

        }
    }

    private void setUserHeader(String headUrl) {
        // A non-empty URL shows the rounded image view and loads the URL through MPSImageLoader,
        // passing user_default_icon for all three fallback drawables. Otherwise the text view is
        // shown and filled from mShowName.
        if (!GeneralTools.isEmpty(headUrl)) {
            mHeadIcon.setVisibility(View.VISIBLE);
            mHeadDefaultIcon.setVisibility(View.GONE);
            MPSImageLoader.showHttpImage(headUrl, mHeadIcon, R.drawable.user_default_icon, R.drawable.user_default_icon, R.drawable.user_default_icon);
        } else {
            mHeadIcon.setVisibility(View.GONE);
            mHeadDefaultIcon.setVisibility(View.VISIBLE);
            GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
        }
    }

    public void setTaskCountLabel(int taskCount) {
        try {
            // The raw value is stored before the sign check, so a negative count hides both badges
            // but still enters the sum. For example, -1 here with a zhiliao count of 2 gives a
            // total of 1.
            mTaskCount = taskCount;
            if (mTaskCount <= 0) {
                mBaseTaskBadge.setVisibility(View.GONE);
                mStarBuckTaskBadge.setVisibility(View.GONE);
            } else {
                // Picks which badge is visible from the same package test used for the menu body.
                // The count and target view are then written to both badges, so switching bodies
                // would not leave one stale.
                if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
                    mBaseTaskBadge.setVisibility(View.GONE);
                    mStarBuckTaskBadge.setVisibility(View.VISIBLE);
                } else {
                    mBaseTaskBadge.setVisibility(View.VISIBLE);
                    mStarBuckTaskBadge.setVisibility(View.GONE);
                }
                mBaseTaskBadge.setBadgeCount(mTaskCount);
                mBaseTaskBadge.setTargetView(mBaseTaskIcon);
                mStarBuckTaskBadge.setBadgeCount(mTaskCount);
                mStarBuckTaskBadge.setTargetView(mStarBuckTaskIcon);
            }
            // For example, with a task count of 3 and a zhiliao count of 2, the total is 5. That
            // total goes to the activity's setTotalCount and to every other pager's count
            // listener.
            int totalCount = mTaskCount + mZhiliaoCount;
            // The null check allows a call after the fragment has detached from its activity. The
            // other pagers are still notified in that case.
            if (getActivity() != null) {
                ((MPSMainPager) getActivity()).setTotalCount(totalCount);
                ((MPSMainPager) getActivity()).setTaskCount(mTaskCount);
            }
            changeOtherPagersCountLabel(totalCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors setTaskCountLabel for the zhiliao badges. The total still combines both stored
     * counts.
     */
    public void setZhiliaoCountLabel(int zhiliaoCount) {
        try {
            mZhiliaoCount = zhiliaoCount;
            // As with tasks, zero or negative counts hide both badges but are still stored and
            // summed.
            if (mZhiliaoCount <= 0) {
                mBaseZhiliaoBadge.setVisibility(View.GONE);
                mStarBuckZhiliaoBadge.setVisibility(View.GONE);
            } else {
                if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
                    mBaseZhiliaoBadge.setVisibility(View.GONE);
                    mStarBuckZhiliaoBadge.setVisibility(View.VISIBLE);
                } else {
                    mBaseZhiliaoBadge.setVisibility(View.VISIBLE);
                    mStarBuckZhiliaoBadge.setVisibility(View.GONE);
                }
                mBaseZhiliaoBadge.setBadgeCount(mZhiliaoCount);
                mBaseZhiliaoBadge.setTargetView(mBaseZhiliaoIcon);

                mStarBuckZhiliaoBadge.setBadgeCount(mZhiliaoCount);
                mStarBuckZhiliaoBadge.setTargetView(mStarBuckZhiliaoIcon);
            }
            int totalCount = mTaskCount + mZhiliaoCount;

            if (getActivity() != null) {
                ((MPSMainPager) getActivity()).setTotalCount(totalCount);
                ((MPSMainPager) getActivity()).setZhiliaoCount(mZhiliaoCount);
            }

            changeOtherPagersCountLabel(totalCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHeadChanged(String iconUrl) {
        // Applies the new URL with the same empty-URL rules as at startup, then lets the host
        // refresh its own head image. The cast here has no catch around it.
        setUserHeader(iconUrl);
        ((MPSMainPager) getActivity()).dealWithHeadImage();
    }

    @Override
    public void onThemeChanged(int theme) {
        // the menu always uses the default theme, whatever is passed in
        int themeIndex = 0;
        // Only PKG_STARBUCKS gets the StarBuck background. QHTF, which also shows the StarBuck
        // body, takes the base branch below, which sets the default background and base icons.
        if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_starbuck_menu_bg);
        } else {
            if (themeIndex == 0) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_menu_bg);
            } else if (themeIndex == 1) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_menu_bg);
            } else if (themeIndex == 2) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_pure_menu_bg);
            }

            // Index 0 pairs the def_* selectors with the #e70834 label colour. Any other index
            // uses the otr_* selectors and white labels. The college and CCFA labels are not
            // recoloured in either case.
            if (themeIndex == 0) {
                mBaseHomeIcon.setImageResource(R.drawable.v4_menu_theme_def_home_selector);
                mBaseTaskIcon.setImageResource(R.drawable.v4_menu_theme_def_task_selector);
                mBaseNewsIcon.setImageResource(R.drawable.v4_menu_theme_def_news_selector);
                mBaseZhiliaoIcon.setImageResource(R.drawable.v4_menu_theme_def_zhiliao_selector);
                mBaseRecordIcon.setImageResource(R.drawable.v4_menu_theme_def_history_selector);

                mBaseHomeText.setTextColor(Color.parseColor("#e70834"));
                mBaseTaskText.setTextColor(Color.parseColor("#e70834"));
                mBaseNewsText.setTextColor(Color.parseColor("#e70834"));
                mBaseZhiliaoText.setTextColor(Color.parseColor("#e70834"));
                mBaseRecordText.setTextColor(Color.parseColor("#e70834"));
                mBaseRecordTeamText.setTextColor(Color.parseColor("#e70834"));
            } else {
                mBaseHomeIcon.setImageResource(R.drawable.v4_menu_theme_otr_home_selector);
                mBaseTaskIcon.setImageResource(R.drawable.v4_menu_theme_otr_task_selector);
                mBaseNewsIcon.setImageResource(R.drawable.v4_menu_theme_otr_news_selector);
                mBaseZhiliaoIcon.setImageResource(R.drawable.v4_menu_theme_otr_zhiliao_selector);
                mBaseRecordIcon.setImageResource(R.drawable.v4_menu_theme_otr_history_selector);

                mBaseHomeText.setTextColor(Color.parseColor("#ffffff"));
                mBaseTaskText.setTextColor(Color.parseColor("#ffffff"));
                mBaseNewsText.setTextColor(Color.parseColor("#ffffff"));
                mBaseZhiliaoText.setTextColor(Color.parseColor("#ffffff"));
                mBaseRecordText.setTextColor(Color.parseColor("#ffffff"));
                mBaseRecordTeamText.setTextColor(Color.parseColor("#ffffff"));
            }

            // BCVC and NUSKIN replace the background that was set just above. Their icons and
            // label colours stay those of the chosen index.
            if (AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())) {
                mRootView.setBackgroundResource(R.drawable.bcvc_left_menu_default);
            } else if (AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())) {
                mRootView.setBackgroundResource(R.drawable.nuskin_left_menu_default);
            }

        }
    }

    /**
     * Pushes the same total to the count listener of each of seven fragment classes through their
     * static proxies. A proxy without a listener returns null and is skipped, and the plugin and
     * notice fragments are not notified.
     */
    private void changeOtherPagersCountLabel(int count) {
        OnCountChangeListener listener = (OnCountChangeListener) MPSHomeFragment.listeners.getListener();
        if (listener != null) {
            listener.onCountChanged(count);
        }
        listener = (OnCountChangeListener) MPSTaskFragment.listeners.getListener();
        if (listener != null) {
            listener.onCountChanged(count);
        }
        listener = (OnCountChangeListener) MPSNewsFragment.listeners.getListener();
        if (listener != null) {
            listener.onCountChanged(count);
        }
        listener = (OnCountChangeListener) MPSZhiliaoFragment.listeners.getListener();
        if (listener != null) {
            listener.onCountChanged(count);
        }
        listener = (OnCountChangeListener) MPSHistoryFragment.listeners.getListener();
        if (listener != null) {
            listener.onCountChanged(count);
        }

        listener = (OnCountChangeListener) MPSSettingFragment.listeners.getListener();
        if (listener != null) {
            listener.onCountChanged(count);
        }

        listener = (OnCountChangeListener) SBUniversityFragment.listeners.getListener();
        if (listener != null) {
            listener.onCountChanged(count);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared static proxy entirely, not just this instance. A new menu fragment
        // registers itself again in initComponents.
        MPSSlideMenuFragment.listeners.removeAllListeners();
    }

    @Override
    public void onEncampmentChanged() {
        // A role equal to the hard-coded role name always shows the home/task group. Any other
        // role, including a missing one, falls through to the organisation check.
        String responseRole = Preferences.getString("role_name", null);
        if ("领导".equals(responseRole)) {
            mHomeAndTaskLayout.setVisibility(View.VISIBLE);
        } else {
            String orgId = Preferences.getString("org_id", null);
            String checkOrgId = Preferences.getString("org_checked_id", null);
            // Both ids must be present and equal. For example, org_id "7" with org_checked_id "7"
            // shows the group, while a missing or different checked id hides it.
            if (orgId != null && checkOrgId != null && orgId.equals(checkOrgId)) {
                mHomeAndTaskLayout.setVisibility(View.VISIBLE);
            } else {
                mHomeAndTaskLayout.setVisibility(View.GONE);
            }
        }
    }
}
