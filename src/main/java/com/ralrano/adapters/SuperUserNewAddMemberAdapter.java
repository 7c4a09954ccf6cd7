/*
 * Builds an expandable form of member attributes from a list of JSON objects, each with "id",
 * "name", "type" and an optional "options" array, and records what the user picks. Each group row
 * renders by type as a single-choice or multi-choice summary, a date field or an inline text box;
 * child rows list a group's options with a check mark. Selections live in four maps: chosen option
 * ids per attribute, option id to its text, date strings per attribute, and typed text per
 * attribute. Click listeners and the text watcher write into these maps and call
 * notifyDataSetChanged, which runs the optional CheckInputParams callback and then makes the list
 * rebind visible rows from the maps. Callers read results through the getters, which hand back the
 * live maps.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.views.DatePickDialog;
import com.ralrano.views.SuperOrgFilterDatePickDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新增、编辑用户页面的属性列表: 单选、多选、时间、文字输入
 */
public class SuperUserNewAddMemberAdapter extends BaseExpandableListAdapter {

    /**
     * Values match the "type" number in each attribute JSON; optInt returns 0 for a missing type,
     * so such an attribute is treated as single choice.
     */
    public final int TYPE_SING_CHOISE = 0;//单选
    public final int TYPE_MULT_CHOISE = 1;//多选
    public final int TYPE_TEXT_INPUT = 3;
    public final int TYPE_TIME = 2;

    private String mOrgNames = "";

    /**
     * Selected ids are kept in click order; single choice keeps at most one entry, and multi
     * choice shows its summary in this order.
     */
    private HashMap<String, ArrayList<String>> mIdMaps = new HashMap<String, ArrayList<String>>();// 属性id maps, 存储被选属性值id

    /**
     * Keyed by option id, not attribute id, so the option texts of every group share one map.
     */
    private HashMap<String, String> mIdTextMaps = new HashMap<>();// 属性id text maps, 存储被选中的属性的文字

    /**
     * Attribute id to a two-slot array, index 0 start and index 1 end, each formatted as
     * year.month.day.
     */
    private HashMap<String, String[]> mDateMaps = new HashMap<>();

    /**
     * Attribute id to the trimmed content of its text box; the id is absent once its box is
     * emptied.
     */
    private HashMap<String, String> mTextMaps = new HashMap<>();
    private Context mContext;
    private List<JSONObject> mListDatas;

    /**
     * Bound to one attribute JSON; getGroupView detaches the old watcher before a recycled
     * EditText is refilled, so each watcher only writes the id it was built with.
     */
    private class MyTextViewWatch implements TextWatcher {
        private JSONObject mJsonObject;

        public MyTextViewWatch(JSONObject jsonObject){
            mJsonObject = jsonObject;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Non-empty text is stored trimmed; clearing the box removes the key, so an emptied answer
         * looks the same as an unanswered one. The callback then runs on every keystroke so the
         * caller can re-check its inputs.
         */
        @Override
        public void afterTextChanged(Editable s) {

            String id = mJsonObject.optString("id");
            if (!s.toString().replace("","").equals("")){
                mTextMaps.put(id, s.toString().trim());
            }else {
                if (mTextMaps.containsKey(id)){
                    mTextMaps.remove(id);
                }
            }

            if (mCheckInputParams != null){
                mCheckInputParams.checkInputParams();
            }

        }
    }

    public void setOrgNameLable(String groupsName) {
        mOrgNames = groupsName;

    }

    /**
     * The list is held by reference; after changing it the caller must call notifyDataSetChanged
     * for rows to rebind.
     */
    public SuperUserNewAddMemberAdapter(Context context, List<JSONObject> data) {
        mContext = context;
        mListDatas = data;
    }


    @Override
    public int getGroupCount() {
        int count = 0;
        if (mListDatas != null) {
            count = mListDatas.size();
        }

        return count;
    }

    /**
     * Returns null when the list is null, the entry is null, or the entry has no "options" array,
     * so such attributes report zero children and expand into no rows.
     */
    private JSONArray getOptions(int position) {
        JSONArray options = null;
        if (mListDatas != null) {
            JSONObject attrProp = mListDatas.get(position);
            if (attrProp == null) {
                options = null;
            } else {
                options = attrProp.optJSONArray("options");
            }
        }

        return options;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        JSONArray options = getOptions(groupPosition);
        if (options != null) {
            count = options.length();
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object child = null;
        JSONArray options = getOptions(groupPosition);
        if (options != null) {
            child = options.optJSONObject(childPosition);
        }

        return child;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are only positions and hasStableIds returns false, so the list cannot track a row across
     * data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reuses a recycled row through the holder in its tag, sets the arrow by expansion state, then
     * binds by type; each case sets the visibility of the views it uses because a recycled row may
     * have shown a different type. A type value outside the four constants matches no case and
     * leaves the row as its last binding set it.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        JSONObject field = mListDatas.get(groupPosition);

        ViewHolderParent holderParent = null;
        if (convertView == null) {
            holderParent = new ViewHolderParent();
            convertView = View.inflate(mContext, R.layout.v4_super_user_add_member_item, null);
            holderParent.arrowImg = (ImageView) convertView.findViewById(R.id.filter_arrow_img);
            holderParent.typeImg = (ImageView) convertView.findViewById(R.id.filter_type_img);
            holderParent.labelName = (TextView) convertView.findViewById(R.id.filter_label_name_tv);
            holderParent.attrName = (TextView) convertView.findViewById(R.id.filter_attr_name_tv);
            holderParent.attrTimeName = (TextView) convertView.findViewById(R.id.filter_attr_name_time_tv);
            holderParent.mContextEdt = (EditText) convertView.findViewById(R.id.filter_attr_name_edt);

            convertView.setTag(holderParent);
        } else {
            holderParent = (ViewHolderParent) convertView.getTag();
        }

        if (!isExpanded) {
            holderParent.arrowImg.setImageResource(R.drawable.ic_v4_arrow_right_gray);
        } else {
            holderParent.arrowImg.setImageResource(R.drawable.ic_v4_arrow_down_gray);
        }

        if (field != null) {
            String name = field.optString("name");
            String id = field.optString("id");
            final int type = field.optInt("type");

            String text;
            switch (type) {
                case TYPE_SING_CHOISE:
                    holderParent.attrName.setVisibility(View.VISIBLE);
                    holderParent.attrTimeName.setVisibility(View.GONE);

                    holderParent.arrowImg.setVisibility(View.VISIBLE);
                    holderParent.mContextEdt.setVisibility(View.GONE);

                    // The label is the attribute name with a single-choice suffix string appended.
                    holderParent.labelName.setText(name + mContext.getString(ralrano.core.R.string.super_single_choose));

                    // Shows the text of the first chosen option id, looked up in mIdTextMaps; with
                    // no selection the hint resource is shown instead.
                    ArrayList<String> selectedIds = mIdMaps.get(id);
                    if (selectedIds!=null && selectedIds.size()>0) {
                        text = mIdTextMaps.get(selectedIds.get(0));
                        holderParent.attrName.setText(text);
                    } else {
                        holderParent.attrName.setText(ralrano.core.R.string.super_add_member_hint_2);
                    }
                    break;

                case TYPE_MULT_CHOISE:
                    holderParent.labelName.setText(name + mContext.getString(ralrano.core.R.string.super_mult_choose));
                    holderParent.attrName.setHint(mContext.getString(ralrano.core.R.string.super_add_member_hint_2));
                    holderParent.attrName.setVisibility(View.VISIBLE);
                    holderParent.attrTimeName.setVisibility(View.GONE);

                    holderParent.arrowImg.setVisibility(View.VISIBLE);
                    holderParent.mContextEdt.setVisibility(View.GONE);

                    // Selected texts are joined with commas in selection order; for ids a then b
                    // whose texts are X and Y the summary reads "X,Y".
                    ArrayList<String> childIds = mIdMaps.get(id);
                    
                  //顺序加选中的属性
                    if (childIds!=null && childIds.size()>0) {
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < childIds.size(); j++) {
                            String childId = childIds.get(j);
                            String childName = mIdTextMaps.get(childId);
                            sb.append(childName);
                            //拼接文字时，不是最后一个时，添加逗号
                            if (j!=childIds.size()-1) {
                                sb.append(",");
                            }
                        }

                        holderParent.attrName.setText(sb);//加选中的文字，换逗号
                        
                    } else {
                        holderParent.attrName.setText(ralrano.core.R.string.super_add_member_hint_2);
                    }
                    break;

                case TYPE_TIME:
                    holderParent.labelName.setText(name);
                    holderParent.attrName.setVisibility(View.GONE);
                    holderParent.attrTimeName.setVisibility(View.VISIBLE);

                    // Only the start slot of the date array is displayed here.
                    String[] dates = mDateMaps.get(id);
                    if (dates!=null) {
                        holderParent.attrTimeName.setText(dates[0]);
                    } else {
                        holderParent.attrTimeName.setText(ralrano.core.R.string.super_add_member_hint_3);
                    }

                    holderParent.arrowImg.setVisibility(View.INVISIBLE);  // time不需要右边的箭头
                    holderParent.mContextEdt.setVisibility(View.GONE);

                    // A new listener is attached on each bind with type 0, so picks from this row
                    // write the start slot of the attribute's date array.
                    holderParent.attrTimeName.setOnClickListener(new OnClickSelectDateListener(id, 0, holderParent.attrTimeName));
                    break;

                case TYPE_TEXT_INPUT:
                    holderParent.labelName.setText(name);
                    holderParent.attrName.setVisibility(View.GONE);
                    holderParent.attrTimeName.setVisibility(View.GONE);
                    holderParent.mContextEdt.setVisibility(View.VISIBLE);

                    // Removing the previous watcher first matters: setText would otherwise fire
                    // the watcher of whatever attribute this recycled EditText showed before and
                    // store this attribute's text under that other id.
                    if (holderParent.textWatcher != null) {
                        holderParent.mContextEdt.removeTextChangedListener(holderParent.textWatcher);
                    }
                    holderParent.mContextEdt.setText(mTextMaps.get(id));

                    holderParent.arrowImg.setVisibility(View.INVISIBLE);  // 文字输入不需要右边的箭头

                    holderParent.textWatcher = new MyTextViewWatch(field);
                    holderParent.mContextEdt.addTextChangedListener(holderParent.textWatcher);
                    break;
            }
        }

        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Every attribute type falls into the single default branch, so each child is an option row
     * with a check image and text; the input layout is hidden on every bind because recycled rows
     * are shared across groups.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        JSONObject field = mListDatas.get(groupPosition);
        JSONObject option = null;

        JSONArray optionArr = getOptions(groupPosition);
        if (optionArr != null) {
            option = optionArr.optJSONObject(childPosition);
        }

        ViewHolderChild holderChild = null;
        if (convertView == null) {
            holderChild = new ViewHolderChild();
            convertView = View.inflate(mContext, R.layout.v4_super_user_add_member_child_item, null);
            holderChild.optionLayout = (LinearLayout) convertView.findViewById(R.id.filter_option_layout);
            holderChild.inputLayout = (LinearLayout) convertView.findViewById(R.id.filter_input_layout);
            holderChild.checkImg = (ImageView) convertView.findViewById(R.id.filter_check_img);
            holderChild.checkValue = (TextView) convertView.findViewById(R.id.filter_check_value_tv);
            holderChild.startTime = (TextView) convertView.findViewById(R.id.filter_start_time_et);
            holderChild.endTime = (TextView) convertView.findViewById(R.id.filter_end_time_et);
            holderChild.gapLine = convertView.findViewById(R.id.filter_child_gap);

            convertView.setTag(holderChild);
        } else {
            holderChild = (ViewHolderChild) convertView.getTag();
        }

        // reset state
        holderChild.optionLayout.setVisibility(View.VISIBLE);
        holderChild.inputLayout.setVisibility(View.GONE);

        if (option != null) {
            //移除最后一条item的分割线
            if (isLastChild){
                holderChild.gapLine.setVisibility(View.GONE);
            }else {
                holderChild.gapLine.setVisibility(View.VISIBLE);
            }

            String id = field.optString("id");
            int type = field.optInt("type");

            switch (type) {
                default:
                    holderChild.optionLayout.setVisibility(View.VISIBLE);
                    holderChild.inputLayout.setVisibility(View.GONE);

                    String childId = option.optString("id");
                    String content = option.optString("text");
                    holderChild.checkValue.setText(content);

                    // The option is drawn checked when its id appears in the attribute's selected
                    // list, for both single and multi choice.
                    ArrayList<String> selectedIds = mIdMaps.get(id);
                    if (selectedIds!=null && selectedIds.size()>0) {
                        if (selectedIds.contains(childId)) {
                            holderChild.checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
                            holderChild.checkValue.setTextColor(Color.parseColor("#e70834"));
                        }else {
                            holderChild.checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
                            holderChild.checkValue.setTextColor(Color.parseColor("#313131"));
                        }
                    }else {
                        holderChild.checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
                        holderChild.checkValue.setTextColor(Color.parseColor("#313131"));
                    }

                    // A fresh listener is attached on every bind, carrying the attribute id,
                    // option id and the views of this row.
                    OnClickSelectListener selectListener = new OnClickSelectListener(id, childId, holderChild.checkValue, type, holderChild.checkImg);
                    holderChild.optionLayout.setOnClickListener(selectListener);
                    break;
            }
        }

        return convertView;
    }


    /**
     * Toggles an option under its attribute and then refreshes the whole list, so group summaries
     * and check marks are redrawn from mIdMaps.
     */
    class OnClickSelectListener implements View.OnClickListener {
        private String groupId;
        private String childId;
        private TextView checkValue; // 选中的文字
        private int type;
        private ImageView checkImg;

        public OnClickSelectListener(String groupId, String childId, TextView checkValue, int type, ImageView checkImg) {
            this.groupId = groupId;
            this.childId = childId;
            this.checkValue = checkValue;
            this.checkImg = checkImg;
            this.type = type;
        }

        @Override
        public void onClick(View v) {
             // Single choice: clicking the chosen option clears the attribute; clicking another
             // replaces it. With ids holding a and a click on b, the text of a is dropped, the
             // list becomes just b, and b's label text is recorded.
             if (type==TYPE_SING_CHOISE){
                 ArrayList<String> ids = mIdMaps.get(groupId);// 取出被选中的属性值

                 // id of group maps 为空，新建数组存储
                 if (ids==null){
                     ids = new ArrayList<String>();
                     mIdMaps.put(groupId,ids);
                 }

                 // 再次点击
                 if (ids.contains(childId)){
                     ids.remove(childId);
                     if (mIdTextMaps.containsKey(childId)){
                         mIdTextMaps.remove(childId);
                     }
                 }else {
                     // 单选时清空已经选中的
                     if (ids.size()>0){
                         if (mIdTextMaps.containsKey(ids.get(0))){// 已存在，移除
                             mIdTextMaps.remove(ids.get(0));
                         }
                         ids.clear();
                     }
                        ids.add(childId);
                     if (!mIdTextMaps.containsKey(childId)){
                         mIdTextMaps.put(childId,checkValue.getText().toString());
                     }

                 }

             }else {
                 // 记录选项的文字
                 if (!mIdTextMaps.containsKey(childId)){
                     // The text is read from the row's label at click time, which getChildView
                     // filled from the option's "text" field.
                     mIdTextMaps.put(childId,checkValue.getText().toString());
                 }

                 // Multi choice: the click flips membership in the list. Deselecting leaves the
                 // cached text in mIdTextMaps; the summary ignores it because it only looks up ids
                 // still in the list.
                 boolean isSelected = isChildSelected(groupId,childId);
                 ArrayList<String> ids = mIdMaps.get(groupId);

                 if (ids==null){
                     ids = new ArrayList<String>();
                     mIdMaps.put(groupId,ids);
                 }

                 if (isSelected){
                     // 点击选中再次点击取消选中
                     if (ids.contains(childId)){
                         ids.remove(childId);// 移除已选中的id
                     }
                     // These colours give immediate feedback; notifyDataSetChanged below rebinds
                     // the row with the colours chosen in getChildView.
                     checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
                     checkValue.setTextColor(Color.parseColor("#979797"));
                 }else {
                     if (!ids.contains(childId)){
                         ids.add(childId);
                     }
                     checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
                     checkValue.setTextColor(Color.parseColor("#e70834"));
                 }

             }


            //刷新一次页面
            notifyDataSetChanged();
        }
    }

    /**
     * Clears chosen options, their texts and the dates, then refreshes, which also runs the input
     * check callback.
     */
    public void resetFilterConditions() {
        try {
            mOrgNames = null;
            mIdMaps.clear();  // 属性id maps, 存储被选属性值数组
            mIdTextMaps.clear();// 属性id text maps, 存储被选中的属性的文字
            mDateMaps.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    /**
     * Opens a date dialog for one attribute and writes the confirmed date into one slot of that
     * attribute's array in mDateMaps.
     */
    class OnClickSelectDateListener implements View.OnClickListener, DatePickDialog.DatePickDialogListener {

        private SuperOrgFilterDatePickDialog mDatePickDialog2;


        private String id;
        private TextView textView;
        private int type;

        public OnClickSelectDateListener(String id, int type, TextView tv) {
            this.id = id;
            this.type = type;
            this.textView = tv;
        }

        @Override
        public void onClick(View v) {

            // Dismisses any dialog this listener already opened before creating a new one, so
            // repeated taps leave a single dialog.
            if (mDatePickDialog2 != null) {
                mDatePickDialog2.dismiss();
                mDatePickDialog2 = null;
            }

            mDatePickDialog2 = new SuperOrgFilterDatePickDialog(mContext, this);
            mDatePickDialog2.show();

        }

        /**
         * Acts only while the dialog reference is set, which onClick does before showing it. Year,
         * month and day are joined with dots without zero padding, and the array is put back so a
         * newly created one is stored.
         */
        @Override
        public void confirm(int year, int month, int day) {
            if (mDatePickDialog2 != null) {
                String time = new StringBuilder().append(year).append(".").append(month).append(".").append(day).toString();
                String[] times = mDateMaps.get(id);
                if (times==null){
                    times = new String[2];
                }
                // type 0 为开始时间, 1 为结束时间
                if (type==0){
                    times[0] = time;
                }else if (type==1) {
                    times[1] = time;
                }
                mDateMaps.put(id,times);

                // The tapped view updates at once; the refresh then rebinds it from mDateMaps with
                // the same value.
                textView.setText(time);// 回显控件显示时间
                notifyDataSetChanged();
            }
        }

        @Override
        public void cancel() {

        }
    }


    /**
     * True only when the attribute has a selection list and that list contains the option id.
     */
    private boolean isChildSelected(String groupId,String childId){
        ArrayList<String> ids = mIdMaps.get(groupId);
        if (ids == null){
            return false;
        }

        if (ids.contains(childId)){
            return true;
        }

        return false;
    }

    /**
     * Holds the group row views; textWatcher remembers the watcher attached to mContextEdt so the
     * next bind can remove it.
     */
    final class ViewHolderParent {
        ImageView arrowImg;
        ImageView typeImg;
        TextView labelName;
        TextView attrName;
        TextView attrTimeName;
        EditText mContextEdt;
        MyTextViewWatch textWatcher;
    }

    /**
     * Getters return the live maps, so callers see later changes, and any edit they make shows on
     * the next rebind.
     */
    public HashMap<String, ArrayList<String>> getmIdMaps() {
        return mIdMaps;
    }

    /**
     * Setters replace the whole map; listeners and watchers read the field on each event, so they
     * use the new map from then on. No refresh happens by itself.
     */
    public void setmIdMaps(HashMap<String, ArrayList<String>> mIdMaps) {
        this.mIdMaps = mIdMaps;
    }

    public HashMap<String, String> getmIdTextMaps() {
        return mIdTextMaps;
    }

    public void setmIdTextMaps(HashMap<String, String> mIdTextMaps) {
        this.mIdTextMaps = mIdTextMaps;
    }

    public HashMap<String, String[]> getmDateMaps() {
        return mDateMaps;
    }

    public void setmDateMaps(HashMap<String, String[]> mDateMaps) {
        this.mDateMaps = mDateMaps;
    }

    public HashMap<String, String> getmTextMaps() {
        return mTextMaps;
    }

    public void setmTextMaps(HashMap<String, String> mTextMaps) {
        this.mTextMaps = mTextMaps;
    }

    final class ViewHolderChild {
        LinearLayout optionLayout;
        LinearLayout inputLayout;
        ImageView checkImg;
        TextView checkValue;
        TextView startTime;
        TextView endTime;
        View gapLine;
    }

    /**
     * Called on every notifyDataSetChanged and every text change; the boolean it returns is
     * ignored here.
     */
    public interface CheckInputParams{
        boolean checkInputParams();
    }

    private CheckInputParams mCheckInputParams;

    /**
     * Runs the callback before the base class notifies observers, so the check sees maps already
     * updated by the click or date pick that triggered it.
     */
    @Override
    public void notifyDataSetChanged() {

        if (mCheckInputParams != null){
            mCheckInputParams.checkInputParams();
        }
        super.notifyDataSetChanged();
    }

    public void setmCheckInputParams(CheckInputParams checkInputParams) {
        mCheckInputParams = checkInputParams;
    }

}
