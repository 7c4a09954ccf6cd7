/*
 * Lists a course's sections from the server and opens each one in the PDF viewer or the video
 * player, depending on its media_type. The course id comes from the hosting activity, which must
 * implement CourseDetailBundle, and the catalog is first fetched in onActivityCreated. Each
 * instance registers itself in the static listeners proxy there and unregisters in onDestroy, so a
 * refresh sent through that proxy re-fetches the catalog of every live instance. Responses that
 * arrive after the fragment has left its activity are dropped.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters of a college course with the user's progress in each. A video chapter opens the
 * player, which records progress for the course; a PDF chapter opens the PDF viewer. The list
 * reloads when the player reports progress (onCourseDetailRefresh).
 */
public class SBCourseCatalogFragment extends Fragment implements OnCourseDetailRefreshListener {

    public static final String TAG = SBCourseCatalogFragment.class.getSimpleName();

    /** The course detail host: hands the course JSON (with "id") to its tabs. */
    public interface CourseDetailBundle {
        /**
         * The fragment treats a null return as course id 0.
         */
        JSONObject getData();
    }

    /**
     * The proxy is static, so it is shared by every instance and outlives each one; that is why
     * each instance must remove itself in onDestroy.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCourseDetailRefreshListener.class);

    private CourseDetailBundle mBundleAction;
    private VolleyRequestHelper mRequestHelper;
    private ListView mListView;
    private TextView mEmptyView;
    private final List<JSONObject> mSections = new ArrayList<JSONObject>();
    private ArrayAdapter<JSONObject> mAdapter;
    /**
     * The course id is 0 when the host's data is null or has no "id", and it goes into both the
     * catalog URL and the player's user_task_id.
     */
    private int mCourseId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_sb_course_catalog_frg, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the host activity does not implement
        // CourseDetailBundle.
        mBundleAction = (CourseDetailBundle) getActivity();
        mCourseId = mBundleAction.getData() == null ? 0 : mBundleAction.getData().optInt("id");
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mListView = (ListView) getView().findViewById(R.id.sb_catalog_list);
        mEmptyView = (TextView) getView().findViewById(R.id.sb_catalog_empty);
        mListView.setEmptyView(mEmptyView);
        mAdapter = new ArrayAdapter<JSONObject>(getActivity(), 0, mSections) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.v4_sb_course_catalog_item, parent, false);
                }
                // Section orders count from 0, so 1 is added for display and order 0 shows as
                // chapter 1; media_type 1 gets the PDF icon and any other value gets the video
                // icon.
                JSONObject section = getItem(position);
                ((TextView) convertView.findViewById(R.id.sb_catalog_item_title)).setText(getString(R.string.sb_catalog_chapter,
                        section.optInt("order") + 1, section.optString("title")));
                ((TextView) convertView.findViewById(R.id.sb_catalog_item_ratio)).setText(section.optInt("ratio") + "%");
                ((ImageView) convertView.findViewById(R.id.sb_catalog_item_icon)).setImageResource(
                        section.optInt("media_type") == 1 ? R.drawable.exam_pdf : R.drawable.exam_video);
                return convertView;
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSection(mSections.get(position));
            }
        });
        listeners.addListener(this);
        getCatalog();
    }

    /**
     * media_type 1 opens the PDF viewer; every other value, including a missing one, is played as
     * a video.
     */
    private void openSection(JSONObject section) {
        if (section.optInt("media_type") == 1) {
            PDFParams params = new PDFParams(section.optString("url"), null, Preferences.getString("account_name", ""),
                    false, null, false, false);
            PDFOpenHelper.openDocument(getActivity(), params, false, section.optString("title"), PDFConfig.Direct.None);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityVideoPlayer.class);
        Bundle bundle = new Bundle();
        bundle.putString("video_url", section.optString("url"));
        bundle.putString("play_type", "network");
        // The user task id joins the course and section ids with a semicolon, so course 12 with
        // section 5 gives "12;5".
        bundle.putString("user_task_id", mCourseId + ";" + section.optInt("id"));
        bundle.putInt("current_ratio", section.optInt("ratio"));
        bundle.putBoolean("update_ratio_able", true);
        bundle.putInt("courseId", mCourseId);
        bundle.putInt("sectionId", section.optInt("id"));
        bundle.putInt("sectionOrder", section.optInt("order"));
        bundle.putBoolean("just_startbucks_course_detail", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /** GET custom course/starbucks/class/{id}/ → sections[] with the user's ratio. */
    private void getCatalog() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // getActivity() is null once the fragment is detached, and returning at that point
                // avoids updating a list the user has already left.
                if (response == null || getActivity() == null) {
                    return;
                }
                // The list is replaced, not appended to, so repeated refreshes never duplicate
                // sections; a reply without "sections" leaves the list empty, and the empty view
                // shows.
                mSections.clear();
                JSONArray sections = response.optJSONArray("sections");
                for (int i = 0; sections != null && i < sections.length(); i++) {
                    mSections.add(sections.optJSONObject(i));
                }
                mAdapter.notifyDataSetChanged();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        // Status 401 or 403 means the sign-in has expired; other failures are
                        // ignored and the old list stays.
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getCustomHost() + "course/starbucks/class/" + mCourseId + "/",
                AppConfig.MIDDLE_HTTP_TIMEOUT, true, success, error);
    }

    @Override
    public void onCourseDetailRefresh() {
        // This is called through the listeners proxy, and it re-fetches the whole catalog instead
        // of patching rows, so every ratio comes fresh from the server.
        getCatalog();
    }

    @Override
    public void onDestroy() {
        // The fragment is removed before super runs, so the static proxy no longer holds it once
        // it is destroyed.
        listeners.removeListener(this);
        super.onDestroy();
    }
}
