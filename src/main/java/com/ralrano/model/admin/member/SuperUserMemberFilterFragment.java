/*
 * Builds a member search filter from two sources: the org tree fragment, reached through whichever
 * host holds this page, and the attribute conditions kept by SuperUserNewAddMemberAdapter, whose
 * field list is fetched in onActivityCreated. The host is either a SuperCreateAddMemberPager
 * activity or an MPSSuperTabUserFragment parent. Navigation, the org-tree lookup and the
 * member-list refresh all go through that check, and with neither host they do nothing. Confirm
 * turns the conditions into JSON, switches the host back to the member list and passes the list
 * the result.
 */
package com.ralrano.model.admin.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperUserNewAddMemberAdapter;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member filter page (step 1): the organisation row, which opens the org tree
 * (SuperUserMemberFilterFragment2), and the member attribute conditions. Confirm hands the
 * filter JSON to the member list.
 */
public class SuperUserMemberFilterFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = SuperUserMemberFilterFragment.class.getSimpleName();

    private TextView mOrgTv;
    private SuperUserNewAddMemberAdapter mAdapter;
    /**
     * Attribute definitions shared with the adapter by reference; loadAttributeFields refills this
     * same list in place.
     */
    private List<JSONObject> mFields = new ArrayList<JSONObject>();
    private VolleyRequestHelper mRequestHelper;
    /** The org row's text from the org tree; null when no org is chosen. */
    private String mOrgText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_super_user_member_filter_frg, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mOrgTv = (TextView) getView().findViewById(R.id.member_filter_org_tv);
        getView().findViewById(R.id.member_filter_back_btn).setOnClickListener(this);
        getView().findViewById(R.id.member_filter_org_layout).setOnClickListener(this);
        getView().findViewById(R.id.member_filter_reset_btn).setOnClickListener(this);
        getView().findViewById(R.id.member_filter_confirm_btn).setOnClickListener(this);
        ExpandableListView list = (ExpandableListView) getView().findViewById(R.id.member_filter_attr_list);
        mAdapter = new SuperUserNewAddMemberAdapter(getActivity(), mFields);
        list.setAdapter(mAdapter);
        // Reapplies any text that setOrgFilterText stored before the view existed, or the hint
        // when that text is null.
        setOrgFilterText(mOrgText);
        loadFields();
    }

    private void loadFields() {
        // Errors only trigger the expired-login check; otherwise the attribute list keeps what it
        // had.
        loadAttributeFields(mRequestHelper, mFields, mAdapter, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SuperMemberBasePager.tokenExpired(error, getActivity());
            }
        });
    }

    /** The company's member attributes into fields, shown by the attribute list's adapter. */
    static void loadAttributeFields(VolleyRequestHelper requestHelper, final List<JSONObject> fields,
            final SuperUserNewAddMemberAdapter adapter, Response.ErrorListener errorListener) {
        // count=1000 asks for up to 1000 attributes in one reply; fields are replaced only when a
        // non-null reply arrives, so a null reply keeps the old list.
        requestHelper.getJSONObject4Get(AppConfig.getHost() + "user/attribute/?count=1000",
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            fields.clear();
                            fields.addAll(GeneralTools.getResponseList(response, null));
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, errorListener);
    }

    /** Shows what the org tree chose ("All", "N items") or the hint when text is null. */
    public void setOrgFilterText(String text) {
        // Stored even before the view is built, so onActivityCreated can show it later.
        mOrgText = text;
        if (mOrgTv != null) {
            if (text == null) {
                mOrgTv.setText(ralrano.core.R.string.super_add_member_hint_2);
            } else {
                mOrgTv.setText(text);
            }
        }
    }

    /**
     * The filter as the member search reads it (the s= parameter), or null for no condition:
     * {org:[ids], options:{field:[option ids]}, dates:{field:"y.m.d" (from)}, texts:{field:text}}.
     */
    private String getFilterParams() {
        JSONObject filter = new JSONObject();
        try {
            // Org ids are taken only after the tree has reported a choice (mOrgText set) and the
            // host can supply the tree; an empty id list adds no org key.
            SuperUserMemberFilterFragment2 org = getOrgFragment();
            // All orgs chosen is the same as no org condition.
            if (mOrgText != null && org != null
                    && org.getLevelIdStatus("-100") != SuperUserMemberFilterFragment2.IdStatus.SELECT) {
                JSONArray ids = org.getOrgFilterConditions();
                if (ids.length() > 0) {
                    filter.put("org", ids);
                }
            }
            // The attribute parts are copied key by key to sit beside org at the top level, for
            // example {"org":["12"],"texts":{"dept":"sales"}}.
            JSONObject values = attributeValues(mAdapter);
            for (Iterator<String> it = values.keys(); it.hasNext();) {
                String key = it.next();
                filter.put(key, values.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception part-way keeps whatever keys were already put; an object with no keys means
        // no condition and becomes null.
        return filter.length() == 0 ? null : filter.toString();
    }

    /**
     * What the attribute list holds: {options:{field:[option ids]}, dates:{field:"y.m.d"},
     * texts:{field:text}}, leaving out the empty parts.
     */
    static JSONObject attributeValues(SuperUserNewAddMemberAdapter adapter) throws Exception {
        JSONObject values = new JSONObject();
        JSONObject options = new JSONObject();
        // Fields with no chosen option are skipped, so options holds only non-empty id lists.
        for (Map.Entry<String, ArrayList<String>> entry : adapter.getmIdMaps().entrySet()) {
            if (entry.getValue() != null && entry.getValue().size() > 0) {
                options.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
        }
        if (options.length() > 0) {
            values.put("options", options);
        }
        JSONObject dates = new JSONObject();
        for (Map.Entry<String, String[]> entry : adapter.getmDateMaps().entrySet()) {
            // Only the first element of each date pair is sent; a pair whose first element is null
            // is dropped whatever else it holds.
            if (entry.getValue() != null && entry.getValue()[0] != null) {
                dates.put(entry.getKey(), entry.getValue()[0]);
            }
        }
        if (dates.length() > 0) {
            values.put("dates", dates);
        }
        JSONObject texts = new JSONObject();
        // Text entries are copied as they are, without a check for empty values.
        for (Map.Entry<String, String> entry : adapter.getmTextMaps().entrySet()) {
            texts.put(entry.getKey(), entry.getValue());
        }
        if (texts.length() > 0) {
            values.put("texts", texts);
        }
        return values;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.member_filter_back_btn) {
            switchHost(0);
        } else if (id == R.id.member_filter_org_layout) {
            switchHost(2);
        } else if (id == R.id.member_filter_reset_btn) {
            // Reset clears the option, date and text conditions and redraws the list, then has the
            // host discard the org tree so its next opening starts fresh, and finally restores the
            // hint.
            mAdapter.resetFilterConditions();
            mAdapter.getmTextMaps().clear();
            mAdapter.notifyDataSetChanged();
            if (getActivity() instanceof SuperCreateAddMemberPager) {
                ((SuperCreateAddMemberPager) getActivity()).resetOrgSelectPager();
            } else if (getParentFragment() instanceof MPSSuperTabUserFragment) {
                ((MPSSuperTabUserFragment) getParentFragment()).resetOrgSelectPager();
            }
            setOrgFilterText(null);
        } else if (id == R.id.member_filter_confirm_btn) {
            // The filter is built first; then the host shows the member list, and the list reloads
            // with it, getting null when there is no condition.
            String params = getFilterParams();
            SuperUserMemberFragment members = null;
            if (getActivity() instanceof SuperCreateAddMemberPager) {
                members = ((SuperCreateAddMemberPager) getActivity()).getMemberFragment();
            } else if (getParentFragment() instanceof MPSSuperTabUserFragment) {
                members = ((MPSSuperTabUserFragment) getParentFragment()).getMemberFragment();
            }
            switchHost(0);
            if (members != null) {
                members.filterRefreshList(params);
            }
        }
    }

    private SuperUserMemberFilterFragment2 getOrgFragment() {
        if (getActivity() instanceof SuperCreateAddMemberPager) {
            return ((SuperCreateAddMemberPager) getActivity()).getOrgParentFragment();
        } else if (getParentFragment() instanceof MPSSuperTabUserFragment) {
            return ((MPSSuperTabUserFragment) getParentFragment()).getOrgParentFragment();
        }
        return null;
    }

    /**
     * In MPSSuperTabUserFragment, index 0 is the member list, 1 is this page and 2 is the org
     * tree.
     */
    private void switchHost(int index) {
        if (getActivity() instanceof SuperCreateAddMemberPager) {
            ((SuperCreateAddMemberPager) getActivity()).switchToFragment(index);
        } else if (getParentFragment() instanceof MPSSuperTabUserFragment) {
            ((MPSSuperTabUserFragment) getParentFragment()).switchToFragment(index);
        }
    }
}
