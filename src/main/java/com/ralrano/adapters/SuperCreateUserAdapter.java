/*
 * Lists users from JSON objects, each with a name, an avatar and a check mark, and tracks
 * selection as a list of user ids rather than positions. The constructor seeds the selection from
 * the given members whose member type is 0. clickPosition toggles an id and refreshes, and
 * isSelectedAtPosition answers by id.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SuperCreateUserAdapter extends ArrayAdapter<JSONObject> {
    private Context mContext;
    /**
     * Selected user ids; checked with contains, so each bind and toggle scans the list.
     */
    private List<String> mSelectedItems = new ArrayList<String>();

    public SuperCreateUserAdapter(Context context, List<JSONObject> objects,
            List<SuperMemberEntity> selectedList) {
        super(context, 0, objects);
        this.mContext = context;

        if (selectedList != null) {

            for (int i = 0; i < selectedList.size(); i++) {

                SuperMemberEntity entity = selectedList.get(i);
                // Only members of type 0 are taken as pre-selected users; others are ignored.
                if (entity.getMemberType() == 0) {
                    mSelectedItems.add(entity.getMemberId());
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        JSONObject jsonObj = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.v4_super_create_add_user_item, null);
            holder.userHead = (RoundedImageView) convertView.findViewById(R.id.user_head);
            holder.userDeaultHead = (TextView) convertView.findViewById(R.id.user_head_default);
            holder.userCb = (ImageView) convertView.findViewById(R.id.ic_user_check);
            holder.username = (TextView) convertView.findViewById(R.id.user_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (jsonObj != null) {
            String realname = jsonObj.optString("real_name");
            String accountname = jsonObj.optString("account_name");
            String showname = realname;

            // 逻辑： 先去真实姓名，真实姓名为空然后再去用户名，
            if (!GeneralTools.isEmpty(realname) && !"null".equals(realname)) {

            } else {
                showname = accountname;
            }

            holder.username.setText(showname);
            String userIcon = jsonObj.optString("icon");

            // 有头像的显示头像，没头像的显示用户名首字
            if (!GeneralTools.isEmpty(userIcon) && !"null".equals(userIcon)) {
                holder.userHead.setVisibility(View.VISIBLE);
                holder.userDeaultHead.setVisibility(View.GONE);
                // Loads the avatar at 90 by 90 into the rounded view.
                MPSImageLoader.showHttpImage(userIcon, holder.userHead, 90, 90);
            } else {
                holder.userHead.setVisibility(View.GONE);
                holder.userDeaultHead.setVisibility(View.VISIBLE);
                // Guards the empty name so substring(0, 1) is not called on an empty string.
                holder.userDeaultHead.setText(showname.isEmpty() ? "" : showname.toUpperCase(Locale.getDefault()).substring(0,
                        1));
            }

                // Matches by the JSON id, so the mark follows the user even if the list order
                // changes.
                String userId = jsonObj.optString("id");
                if (mSelectedItems.contains(userId)) {
                    holder.userCb.setImageResource(R.drawable.ic_v4_super_cb_selected);
                } else {
                    holder.userCb.setImageResource(R.drawable.ic_v4_super_cb_normal);
                }
          

        }
        return convertView;
    }

    private class ViewHolder {
        RoundedImageView userHead;
        TextView userDeaultHead;
        ImageView userCb;
        TextView username;
    }

    /**
     * Despite its name, this toggles by user id: an id that is present is removed, otherwise it is
     * added, and then rows are rebound.
     */
    public void clickPosition(String userId) {
        try {
            if (mSelectedItems.contains(userId)) {
                mSelectedItems.remove(userId);
            } else {
                mSelectedItems.add(userId);
            }

            notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also keyed by user id, not by position.
     */
    public boolean isSelectedAtPosition(String userId) {
        return mSelectedItems.contains(userId);
    }
}
