/*
 * Lists one level of organisations and keeps their check state in the root filter fragment, which
 * holds the statuses and the parent and child links. getView draws each org's selected,
 * half-selected or normal check and routes clicks to the listener. The check always toggles; the
 * name descends when the org has children. clickPosition applies a toggle: in single-choice mode
 * it clears every status first, and for the "-100" entry it sets every status. Otherwise it pushes
 * the new status down the subtree and recomputes each ancestor from its children, then asks the
 * root to update and redraws.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.member.SuperUserMemberFilterFragment2;
import com.ralrano.model.admin.member.SuperUserMemberFilterFragment2.IdStatus;

import java.util.List;

import org.json.JSONObject;

/**
 * One level of the organisation tree: a tri-state check per org (kept in the root filter
 * fragment) and, for orgs with children, a way down to the next level.
 */
public class SuperUserMemberFilterListAdapter extends ArrayAdapter<JSONObject> {

    public interface OnOrgaLayoutClickListener {
        void onOrgaTextClick(JSONObject jsonObj);

        void onOrgaCheckboxClick(JSONObject jsonObj);
    }

    /**
     * Id of the entry that stands for all orgs. It is also where the upward walk in clickPosition
     * stops.
     */
    private static final String ALL_ID = "-100";

    private Context mContext;
    /**
     * When null, every row shows unchecked and clickPosition does nothing.
     */
    private SuperUserMemberFilterFragment2 mRoot;
    private OnOrgaLayoutClickListener mListener;

    public SuperUserMemberFilterListAdapter(Context context, List<JSONObject> objects,
            SuperUserMemberFilterFragment2 root, OnOrgaLayoutClickListener listener) {
        super(context, 0, objects);
        mContext = context;
        mRoot = root;
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject jsonObj = getItem(position);
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v4_super_user_member_filter_item, null);
        }
        ImageView checkImg = (ImageView) convertView.findViewById(R.id.org_check_img);
        TextView nameTv = (TextView) convertView.findViewById(R.id.org_name_tv);
        ImageView arrowImg = (ImageView) convertView.findViewById(R.id.org_arrow_img);

        nameTv.setText(jsonObj.optString("name"));
        // children is a count. A missing key gives 0, so the org is treated as a leaf: the arrow
        // is hidden but still takes up space.
        final boolean hasChildren = jsonObj.optInt("children") > 0;
        arrowImg.setVisibility(hasChildren ? View.VISIBLE : View.INVISIBLE);
        int status = mRoot == null ? IdStatus.NORMAL : mRoot.getLevelIdStatus(jsonObj.optString("id"));
        if (status == IdStatus.SELECT) {
            checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
        } else if (status == IdStatus.MIDDLE) {
            checkImg.setImageResource(R.drawable.ic_v4_super_cb_middle);
        } else {
            checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
        }
        checkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onOrgaCheckboxClick(jsonObj);
                }
            }
        });
        // The name opens the next level; a leaf toggles its check instead.
        nameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) {
                    return;
                }
                if (hasChildren) {
                    mListener.onOrgaTextClick(jsonObj);
                } else {
                    mListener.onOrgaCheckboxClick(jsonObj);
                }
            }
        });
        return convertView;
    }

    /**
     * Toggles orgId. Single choice keeps at most this one org chosen. Otherwise the new status
     * goes down to every known descendant ("-100" stands for all), and each ancestor becomes
     * chosen, half-chosen or not from its children.
     */
    public void clickPosition(String orgId) {
        if (mRoot == null || orgId == null) {
            return;
        }
        // Any status other than SELECT, including MIDDLE, toggles to SELECT. Clicking a
        // half-chosen org therefore chooses its whole subtree.
        int status = mRoot.getLevelIdStatus(orgId) == IdStatus.SELECT ? IdStatus.NORMAL : IdStatus.SELECT;
        if (mRoot.isSingleChoiceMode()) {
            // Clearing everything first keeps at most one org chosen; toggling the chosen org off
            // leaves none.
            mRoot.changeAllLevelIdStatus(IdStatus.NORMAL);
            mRoot.changeLevelIdStatus(orgId, status);
        } else if (ALL_ID.equals(orgId)) {
            mRoot.changeAllLevelIdStatus(status);
        } else {
            // Example: a parent P has two leaf children, both unchosen. Choosing one sets it to
            // SELECT, and the loop then makes P MIDDLE. Choosing the other makes P SELECT. The
            // walk goes on upward until the parent is null or is the all entry.
            setSubtreeStatus(orgId, status);
            String parentId = mRoot.getParentIdByChildId(orgId);
            while (parentId != null && !ALL_ID.equals(parentId)) {
                mRoot.changeLevelIdStatus(parentId, statusFromChildren(parentId));
                parentId = mRoot.getParentIdByChildId(parentId);
            }
        }
        // Called on every path, after the statuses are final and before the redraw.
        mRoot.changeDefineLevelIdStatus();
        notifyDataSetChanged();
    }

    /**
     * Recursion depth equals the height of the subtree. A null child list from the root ends that
     * branch.
     */
    private void setSubtreeStatus(String id, int status) {
        mRoot.changeLevelIdStatus(id, status);
        List<String> children = mRoot.getChildIdsByParentId(id);
        if (children != null) {
            for (String child : children) {
                setSubtreeStatus(child, status);
            }
        }
    }

    /**
     * Gives SELECT when every child is selected, NORMAL when every child is normal, and MIDDLE for
     * any mix. With an empty child list both flags stay true, so the result is SELECT.
     */
    private int statusFromChildren(String parentId) {
        List<String> children = mRoot.getChildIdsByParentId(parentId);
        boolean all = true;
        boolean none = true;
        for (String child : children) {
            int s = mRoot.getLevelIdStatus(child);
            // A MIDDLE child clears both all and none, so a half-chosen descendant makes each
            // ancestor above it MIDDLE.
            all &= s == IdStatus.SELECT;
            none &= s == IdStatus.NORMAL;
        }
        return all ? IdStatus.SELECT : none ? IdStatus.NORMAL : IdStatus.MIDDLE;
    }
}
