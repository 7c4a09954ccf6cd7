/*
 * Adds a select-all mode to the search list's member rows, plus a way to start from members
 * already chosen. The second constructor keeps only entries of member type 0 and hands their ids
 * and parsed JSON to the base class, which holds the selection. getView lets the base class bind
 * each row. In select mode with select-all on, it then overwrites the check image so every row
 * looks chosen, without changing the base class's selection.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.SuperMemberEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Member list of the members tab and of the member picker: the search list rows, plus a
 * select-all mode in which every row shows as chosen.
 */
public class SuperUserMemberListAdapter extends SuperUserSearchListAdapter<JSONObject> {

    private boolean mSelectMode;
    /**
     * Set only by the first constructor, otherwise false. setSelectAllMode redraws so that visible
     * rows pick up the change.
     */
    private boolean mSelectAllMode;

    public SuperUserMemberListAdapter(Context context, List<JSONObject> objects, boolean selectMode,
            boolean selectAllMode) {
        super(context, objects, selectMode);
        mSelectMode = selectMode;
        mSelectAllMode = selectAllMode;
    }

    /** Users (type 0) of preselected start as chosen; preselected may be null. */
    public SuperUserMemberListAdapter(Context context, List<JSONObject> objects, boolean selectMode,
            List<SuperMemberEntity> preselected) {
        // Both lists are built in the same order with the same filter, so the i-th id matches the
        // i-th JSON.
        super(context, objects, selectMode, userIds(preselected), userJsons(preselected));
        mSelectMode = selectMode;
    }

    private static ArrayList<String> userIds(List<SuperMemberEntity> members) {
        ArrayList<String> ids = new ArrayList<String>();
        if (members != null) {
            for (SuperMemberEntity member : members) {
                if (member.getMemberType() == 0) {
                    ids.add(member.getMemberId());
                }
            }
        }
        return ids;
    }

    private static ArrayList<JSONObject> userJsons(List<SuperMemberEntity> members) {
        ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
        if (members != null) {
            for (SuperMemberEntity member : members) {
                if (member.getMemberType() == 0) {
                    try {
                        jsons.add(new JSONObject(member.getMemberJson()));
                    } catch (Exception e) {
                        // An entry whose JSON fails to parse still adds an empty object, which
                        // keeps the two lists the same length.
                        jsons.add(new JSONObject());
                    }
                }
            }
        }
        return jsons;
    }

    public boolean getSelectAllMode() {
        return mSelectAllMode;
    }

    public void setSelectAllMode(boolean selectAllMode) {
        mSelectAllMode = selectAllMode;
        notifyDataSetChanged();
    }

    /** All chosen users, preselected ones included. */
    @Override
    public int getSelectCount() {
        // Counts the base class's selected items, so rows shown as chosen only through select-all
        // mode are not counted.
        return getmSelectedItems().size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The base getView has already bound the row's real state; this only replaces the image on
        // top of it.
        if (mSelectMode && mSelectAllMode) {
            ((ImageView) view.findViewById(R.id.member_check_img))
                    .setImageResource(R.drawable.ic_v4_super_cb_selected);
        }
        return view;
    }
}
