/*
 * Binds member JSON (real name, phone, role) into rows whose swipe menu offers set or cancel
 * admin, invite again and delete. Each bind compares the row's role_id with the role_id stored in
 * preferences to mark admins. It stores that flag as the tag of the set-admin view so a click
 * handler can tell which action is offered. All three menu views report to one listener with the
 * view and the row position; with no listener set, clicks do nothing.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.SwipeListeners;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Rows of the quick member list, each with a swipe menu (set or cancel admin, invite again,
 * delete) under its content. A menu click reports the view and the row position.
 */
public class SuperUserAllMembersAdapter<T> extends ArrayAdapter<T> {

    private Context mContext;
    private SwipeListeners.OnSwipeMenuClickListener mOnSwipeMenuClickListener;

    public SuperUserAllMembersAdapter(Context context, ArrayList<T> objects) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row.
        super(context, 0, objects);
        mContext = context;
    }

    public void setmOnSwipeMenuClickListener(SwipeListeners.OnSwipeMenuClickListener listener) {
        mOnSwipeMenuClickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Items are cast to JSONObject whatever T is, so only JSON objects may be added.
        JSONObject jsonObj = (JSONObject) getItem(position);
        if (convertView == null) {
            // Rows are inflated without a parent and nothing is cached in a holder, so each bind
            // repeats all seven lookups.
            convertView = View.inflate(mContext, R.layout.v4_super_user_all_members_item, null);
        }
        TextView headTv = (TextView) convertView.findViewById(R.id.member_head_default_tv);
        TextView nameTv = (TextView) convertView.findViewById(R.id.member_name_tv);
        TextView phoneTv = (TextView) convertView.findViewById(R.id.member_phone_tv);
        TextView adminTv = (TextView) convertView.findViewById(R.id.member_admin_tv);
        TextView setAdminTv = (TextView) convertView.findViewById(R.id.set_admin_tv);
        View inviteTv = convertView.findViewById(R.id.invite_again_tv);
        View deleteLay = convertView.findViewById(R.id.delete_lay);

        String name = GeneralTools.formatReturnValue(jsonObj.optString("real_name"));
        nameTv.setText(name);
        // The head badge shows the first character of the name in upper case; for example, "anna"
        // gives "A". An empty name leaves the badge blank.
        headTv.setText(name.length() > 0 ? name.substring(0, 1).toUpperCase(Locale.getDefault()) : "");
        phoneTv.setText(GeneralTools.formatReturnValue(jsonObj.optString("phone")));
        // An admin shares the role of the signed-in admin, saved by the list when it loads.
        String adminRole = Preferences.getString("role_id", "");
        // An empty stored role marks no one as admin, not even a member whose role_id is also
        // empty.
        boolean isAdmin = !GeneralTools.isEmpty(adminRole) && adminRole.equals(jsonObj.optString("role_id"));
        adminTv.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        setAdminTv.setText(isAdmin ? ralrano.core.R.string.member_cancel_admin : ralrano.core.R.string.member_set_admin);
        // The tag holds a Boolean; true means this menu item now cancels admin.
        setAdminTv.setTag(isAdmin);

        // A new listener is created on each bind and captures this row's position. A recycled view
        // therefore reports the position it was last bound to.
        View.OnClickListener menuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSwipeMenuClickListener != null) {
                    mOnSwipeMenuClickListener.onClick(v, position);
                }
            }
        };
        setAdminTv.setOnClickListener(menuClick);
        inviteTv.setOnClickListener(menuClick);
        deleteLay.setOnClickListener(menuClick);
        return convertView;
    }
}
