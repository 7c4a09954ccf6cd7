/*
 * Loads up to 20 subjects from the server into a list, and tells the adapter about each tap and
 * each id passed in "maven_ids" by subject id. On done, the loaded subjects whose ids the adapter
 * reports as selected go to the host's onMavenChanged. Pausing cancels the pending request, and
 * resuming loads again when the list is still empty.
 */
package com.ralrano.model.zhiliao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.MPSMavenListAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The subject step of asking a question: the subjects from the server, each tap checks or
 * unchecks one; done hands the checked ones to the host.
 */
public class MPSSendQuestionFragment3 extends Fragment implements View.OnClickListener {

    /**
     * Also the request helper's tag, so the cancel in onPause is aimed at this fragment's
     * requests.
     */
    public static final String TAG = MPSSendQuestionFragment3.class.getSimpleName();

    private View mBackBtn;
    private View mDoneBtn;
    private VolleyRequestHelper mRequestHelper;
    /**
     * The adapter holds this same list, so loadSubjects clears and refills it instead of replacing
     * it.
     */
    private List<JSONObject> mSubjects = new ArrayList<JSONObject>();
    private MPSMavenListAdapter mAdapter;
    /**
     * True from onPause until the next onResume, which keeps the first onResume from loading again
     * after onActivityCreated has already started a load.
     */
    private boolean mPaused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_send_question_frg3, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mBackBtn = getView().findViewById(R.id.titlebar_left_btn);
        mDoneBtn = getView().findViewById(R.id.titlebar_right_btn);
        ListView listView = (ListView) getView().findViewById(R.id.maven_listview);
        mAdapter = new MPSMavenListAdapter(getActivity(), mSubjects);
        listView.setAdapter(mAdapter);
        Bundle args = getArguments();
        ArrayList<String> checked = args == null ? null : args.getStringArrayList("maven_ids");
        if (checked != null) {
            // The passed-in ids are applied by id before any subject is loaded, through the same
            // call a tap uses.
            for (String id : checked) {
                mAdapter.clickPosition(id);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.clickPosition(mSubjects.get(position).optString("id"));
            }
        });
        mBackBtn.setOnClickListener(this);
        mDoneBtn.setOnClickListener(this);
        loadSubjects();
    }

    private void loadSubjects() {
        // One request with count=20; no further subjects are requested.
        mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "social/plane/subject/?count=20",
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray results = response == null ? null : response.optJSONArray("results");
                        // Cleared even on a null response, so a reload replaces the rows instead
                        // of appending to them.
                        mSubjects.clear();
                        for (int i = 0; results != null && i < results.length(); i++) {
                            mSubjects.add(results.optJSONObject(i));
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            int code = error.networkResponse.statusCode;
                            // Only 401 and 403 bring up the expired-login alert; any other failure
                            // leaves the list as it was, empty on a first load.
                            if (code == 401 || code == 403) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            getFragmentManager().popBackStack();
        } else if (v == mDoneBtn) {
            List<JSONObject> mavens = new ArrayList<JSONObject>();
            // Walks mSubjects in order, so a selected id that is not among the loaded subjects is
            // left out of the result.
            for (JSONObject subject : mSubjects) {
                if (mAdapter.isSelectedAtPosition(subject.optString("id"))) {
                    mavens.add(subject);
                }
            }
            ((MPSSendQuestionFragment1.SendQuestionCallback) getActivity()).onMavenChanged(mavens);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads again only after a pause and only if nothing arrived, for example when onPause
        // cancelled the first request.
        if (mPaused && mSubjects.isEmpty()) {
            loadSubjects();
        }
        mPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        // Cancels any pending subject request, which is why onResume may have to load again.
        mRequestHelper.cancelRequest();
    }
}
