/*
 * Runs a paged member search and shows the hits in a list whose rows either toggle selection or
 * open a member detail. search builds the first-page URL from the typed keyword and hands it to
 * load, which shows the results; the scroll listener calls load with the server's next-page URL.
 * mLoadGen numbers each request so only the latest reply touches the list. mIsLoading keeps
 * scrolling from starting a second page load while one is pending. The adapter holds the selection
 * state, which the complete button reads back into the result intent.
 */
package com.ralrano.model.admin.member;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperUserSearchListAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Searches members by name or phone. In select mode ("selecte_mode") rows toggle, starting from
 * "selected_ids"/"selected_jsons", and "complete" returns both lists (RESULT_OK); otherwise a row
 * opens the member detail. "filter_group_id" leaves out the members of that group.
 */
public class SuperUserSearchPager extends SuperMemberBasePager implements View.OnClickListener {

    public static final String TAG = SuperUserSearchPager.class.getSimpleName();
    /**
     * Request code for the detail screen; onActivityResult reruns the search only for this code
     * with RESULT_OK.
     */
    private static final int DETAIL_REQUEST = 1;

    private EditText mSearchEdt;
    private TextView mEmptyTv;
    private SuperUserSearchListAdapter<JSONObject> mAdapter;
    /**
     * Passed to the adapter at creation, and onItemClick reads rows from it by list position.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    private boolean mSelectMode;
    private int mFilterGroupId;
    /**
     * The "next" value of the last successful reply; the scroll listener treats an empty or
     * literal "null" string as no further page.
     */
    private String mNextPageUrl;
    private boolean mIsLoading;
    /**
     * Incremented by every load; a callback carrying an older number returns at once, so a slow
     * page reply cannot land after a newer search.
     */
    private int mLoadGen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_user_search_pager);
        initHttpRequestHelper(TAG);
        Intent intent = getIntent();
        mSelectMode = intent.getBooleanExtra("selecte_mode", false);
        mFilterGroupId = intent.getIntExtra("filter_group_id", 0);
        ArrayList<JSONObject> selectedJsons = new ArrayList<JSONObject>();
        ArrayList<String> jsonTexts = intent.getStringArrayListExtra("selected_jsons");
        // A missing extra yields no selected JSONs, since the loop guard checks for null on each
        // pass.
        for (int i = 0; jsonTexts != null && i < jsonTexts.size(); i++) {
            try {
                selectedJsons.add(new JSONObject(jsonTexts.get(i)));
            } catch (Exception e) {
                // An unparsable entry becomes an empty object, so the list keeps one object per
                // string received.
                selectedJsons.add(new JSONObject());
            }
        }
        mAdapter = new SuperUserSearchListAdapter<JSONObject>(this, mListDatas, mSelectMode,
                intent.getStringArrayListExtra("selected_ids"), selectedJsons);

        mSearchEdt = (EditText) findViewById(R.id.member_search_edt);
        mEmptyTv = (TextView) findViewById(R.id.member_search_empty_tv);
        ListView list = (ListView) findViewById(R.id.member_search_list);
        list.setAdapter(mAdapter);
        list.setEmptyView(mEmptyTv);
        // Starts hidden; each load callback later sets the text it shows when the list has no
        // rows.
        mEmptyTv.setVisibility(View.GONE);
        findViewById(R.id.member_search_cancel_tv).setOnClickListener(this);
        findViewById(R.id.member_search_btn).setOnClickListener(this);
        View completeTv = findViewById(R.id.member_search_complete_tv);
        completeTv.setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
        completeTv.setOnClickListener(this);
        mSearchEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject jsonObj = mListDatas.get(position);
                if (mSelectMode) {
                    // Select mode toggles by the row's "id" string and also passes the whole
                    // object, so complete can return both lists.
                    mAdapter.clickPosition(jsonObj.optString("id"), jsonObj);
                } else {
                    Intent detail = new Intent(SuperUserSearchPager.this, SuperNewUserMemberDetailPager.class);
                    detail.putExtra("data", jsonObj.toString());
                    // Started for a result so onActivityResult can refresh the list when the
                    // detail returns RESULT_OK.
                    startActivityForResult(detail, DETAIL_REQUEST);
                    overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                }
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires once the last row is visible, e.g. first 10 plus visible 5 >= total 15.
                // total > 0 keeps an empty list from paging, and mIsLoading stops repeated
                // onScroll calls from requesting the same page twice.
                if (total > 0 && first + visible >= total && !mIsLoading && !GeneralTools.isEmpty(mNextPageUrl)
                        && !"null".equals(mNextPageUrl)) {
                    load(mNextPageUrl, true);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag lets a page load start again after the screen resumes, without waiting
        // for the pending reply.
        mIsLoading = false;
    }

    private void search() {
        String key = mSearchEdt.getText().toString().trim();
        try {
            // Asks for 15 rows per page; the keyword goes in as a JSON object {"keyword": key},
            // URL-encoded as UTF-8 into the s parameter. An empty key is still sent.
            String url = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s="
                    + URLEncoder.encode(new JSONObject().put("keyword", key).toString(), "UTF-8");
            // 0, the default when the extra is absent, means no group is excluded.
            if (mFilterGroupId > 0) {
                url += "&exclude_group=" + mFilterGroupId;
            }
            load(url, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void load(String url, final boolean more) {
        mIsLoading = true;
        // Bumping the generation before sending invalidates the callbacks of every earlier
        // request.
        final int gen = ++mLoadGen;
        // Only a new search shows the blocking dialog; paging loads quietly, though both callbacks
        // dismiss it.
        if (!more) {
            mDialog.show();
        }
        mRequestHelper.getJSONObject4Get(url, AppConfig.LARGE_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (gen != mLoadGen) {
                    return;
                }
                mIsLoading = false;
                mDialog.dismiss();
                if (response != null) {
                    // Stored before the update so the next scroll can page from it; a reply
                    // without "next" yields an empty string and paging stops.
                    mNextPageUrl = response.optString("next");
                    // Passes !more, which is true for a new search and false for a later page,
                    // with the rows read from the reply.
                    mAdapter.update(GeneralTools.getResponseList(response, null), !more);
                }
                // Set after every successful reply, even one with rows, so the empty view reads
                // "no results" whenever the list ends up empty.
                mEmptyTv.setText(ralrano.core.R.string.member_load_empty);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (gen != mLoadGen) {
                    return;
                }
                mIsLoading = false;
                mDialog.dismiss();
                tokenExpired(error);
                mEmptyTv.setText(ralrano.core.R.string.member_load_failed);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A member deleted in the detail leaves the results.
        if (requestCode == DETAIL_REQUEST && resultCode == RESULT_OK) {
            search();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.member_search_btn) {
            search();
        } else if (id == R.id.member_search_cancel_tv) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
        } else if (id == R.id.member_search_complete_tv) {
            Intent data = new Intent();
            // Both lists come from the adapter, so it returns the selections handed in through the
            // extras together with the toggles made here; the JSONs go back as strings, the same
            // form onCreate reads.
            data.putStringArrayListExtra("selected_ids", mAdapter.getmSelectedItems());
            ArrayList<String> jsons = new ArrayList<String>();
            for (JSONObject json : mAdapter.getmSelectedJsons()) {
                jsons.add(json.toString());
            }
            data.putStringArrayListExtra("selected_jsons", jsons);
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
        }
    }
}
