/*
 * Shows replies to one discussion item as list rows and lets the user approve a reply. A reply
 * whose id is -2 is drawn as a placeholder picture instead of a normal row, and the first row
 * carries an extra badge. Tapping a row's approve area runs two local checks and then addApprove,
 * which sends a PUT for that reply. On success it updates the same list entry the rows are bound
 * from and calls notifyDataSetChanged, so the red icon and raised count appear on the next bind.
 * The wait dialog passed in is shown for the request and dismissed in either callback.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.ZhiliaoReplyEntity.ReplyResults;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MPSZhiliaoDetailAdapter extends ArrayAdapter<ReplyResults>{

	/**
	 * Kept so click handlers and request callbacks can read and update the entry at a given
	 * position.
	 */
	private List<ReplyResults> list;
	private Context mContext;
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	
	public MPSZhiliaoDetailAdapter(Context context, List<ReplyResults> list, MPSWaitDialog dialog, VolleyRequestHelper helper) {
		super(context, 0, list);
		this.mContext = context;
		this.mDialog = dialog;
		this.mRequestHelper = helper;
		this.list = list;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ReplyResults reply = getItem(position);
		ViewHolder holder;
		// The placeholder row is inflated fresh and returned without a tag, so it never gets a
		// holder. Outside Chinese locales its picture is swapped for the English one.
		if(reply.getId() == -2){
			convertView = View.inflate(mContext, R.layout.v4_answer_empty_view, null);
			boolean isZH = GeneralTools.isZh(mContext);
			if(!isZH){
				((ImageView)convertView.findViewById(R.id.img_answer_empty)).setImageResource(R.drawable.ic_v4_airplane_empty_en);
			}
			return convertView;
		}
		// a recycled placeholder row has no holder
		if(convertView == null || convertView.getTag() == null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.zhiliao_detail_item, null);
			holder.ownerName = (TextView) convertView.findViewById(R.id.tv_answer_owner_name);
			holder.answerNum = (TextView) convertView.findViewById(R.id.tv_answer_owner_count);
			holder.title = (TextView) convertView.findViewById(R.id.tv_answer_title);
			holder.headDefault = (TextView) convertView.findViewById(R.id.tv_answer_owner_img_default);
			holder.time = (TextView) convertView.findViewById(R.id.tv_answer_owner_time);
			holder.img_zan = (ImageView) convertView.findViewById(R.id.img_answer_zan);
			holder.img_da = (ImageView) convertView.findViewById(R.id.img_head_anwser);
			holder.headPhoto = (RoundedImageView) convertView.findViewById(R.id.answer_owner_img);
			holder.ll_answer_zan = (LinearLayout) convertView.findViewById(R.id.ll_answer_zan);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only position 0 shows the badge image; other rows use INVISIBLE so the layout does not
		// shift.
		if(position == 0){
			holder.img_da.setVisibility(View.VISIBLE);
			boolean isZH = GeneralTools.isZh(mContext);
			if(!isZH){
				holder.img_da.setImageResource(R.drawable.ic_v4_airplane_answer_en);
			}
		} else {
			holder.img_da.setVisibility(View.INVISIBLE);
		}
		// The listener is replaced on every bind so it captures the current position and reply. It
		// refuses when the reply is already approved, and when the stored ue_id matches the reply
		// owner's id compared as text, e.g. "57" against 57. An empty stored id skips that second
		// check.
		holder.ll_answer_zan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(list.get(position).getHas_approved()){
					Toast.makeText(mContext, ralrano.core.R.string.zhiliao_answer_zan, Toast.LENGTH_SHORT).show();
					return;
				}
				String id = Preferences.getString("ue_id", "");
				if(!TextUtils.isEmpty(id) && id.equals(new StringBuilder().append(reply.getUser_info().getId()).toString())){
					Toast.makeText(mContext, ralrano.core.R.string.zhiliao_not_able, Toast.LENGTH_SHORT).show();
					return;
				} else {
					addApprove(position);
				}
			}
		});
		
		// Strips HTML tags along with a newline right after a tag, then trims and turns the
		// remaining newlines into spaces. For "<p>Hi</p>\n<img src='a.png'>" this leaves "Hi", and
		// because the raw content names a .png the row shows "Hi...". Empty text or the literal
		// "null" falls back to an underlined generic label.
		String title = reply.getContent().replaceAll("(<.*?>\n)|(<.*?>)", "").trim().replace("\n", " ");
		if(!TextUtils.isEmpty(title) && !"null".equals(title)){
			if(reply.getContent().contains(".png") || reply.getContent().contains(".jpg") || reply.getContent().contains(".jpeg")){
				holder.title.setText(title+"...");
			} else {
				holder.title.setText(title);
			}
		} else {
			holder.title.setText(Html.fromHtml("<u>" + mContext.getString(ralrano.core.R.string.zhiliao_answer_detail) + "</u>"));
		}
		holder.answerNum.setText(new StringBuilder().append(reply.getUp_number()));
		String name = reply.getUser_info().getReal_name();
		String account = reply.getUser_info().getAccount_name();
		String headPhotUrl = reply.getUser_info().getIcon();
		String dispayName = "";
		// The real name is preferred; an empty name or the text "null" falls back to the account
		// name, which also feeds the default header.
		if(GeneralTools.isEmpty(name) || "null".equals(name)){
			dispayName = account;
		} else {
			dispayName = name;
		}
		holder.ownerName.setText(dispayName);
		// With a usable avatar URL the image is loaded; otherwise the text header is shown, built
		// from the display name.
		if(!GeneralTools.isEmpty(headPhotUrl) && !"null".equals(headPhotUrl)){
			holder.headPhoto.setVisibility(View.VISIBLE);
			holder.headDefault.setVisibility(View.GONE);
			MPSImageLoader.showHttpImageNotAnim(headPhotUrl, holder.headPhoto);
		} else {
			holder.headPhoto.setVisibility(View.GONE);
			holder.headDefault.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(holder.headDefault, dispayName, true);
		}
		holder.time.setText(GKUtils.getFormatDate(mContext, reply.getCreate_time()));
		// The icon follows the approval flag in the list, which addApprove sets after a successful
		// request.
		if(list.get(position).getHas_approved()){
			holder.img_zan.setImageResource(R.drawable.ic_v4_airplane_good_red);
		} else {
			holder.img_zan.setImageResource(R.drawable.ic_v4_airplane_good_grey);
		}
		return convertView;
	}
	
	/**
	 * Marks the reply at position as approved on the server. The success callback treats any
	 * non-null body as success; a null body shows an error toast instead.
	 */
	public void addApprove(final int position){
		mDialog.show();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("approve", true);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				mDialog.dismiss();
				if(result != null){
					// The local count is raised by one rather than read from the response.
					list.get(position).setHas_approved(true);
					list.get(position).setUp_number(list.get(position).getUp_number()+1);
					MPSZhiliaoDetailAdapter.this.notifyDataSetChanged();
				} else {
					Toast.makeText(mContext, ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// Failures without a network response end silently. 401 and 403 show the
				// expired-token alert, and other codes do nothing beyond closing the dialog.
				if(null == error || null == error.networkResponse) {
		            return;
		        }
				int statusCode = error.networkResponse.statusCode;
				if(statusCode == 401 || statusCode == 403){
					LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
				}
			}
		};
		// The target path ends with the reply id and a trailing slash, e.g.
		// social/plane/discuss/42/ after the v2 host.
		String url = new StringBuilder().append(AppConfig.getHostV2())
				.append("social/plane/discuss/").append(list.get(position).getId()).append("/").toString();
		mRequestHelper.getJSONObject4Put(url, param, AppConfig.DEFAULT_HTTP_TIMEOUT, true, listener, errorListener);
	}
	
	/**
	 * Child views of a normal reply row, cached as the row tag.
	 */
	private class ViewHolder{
		RoundedImageView headPhoto;
		TextView ownerName;
		TextView answerNum;
		TextView title;
		TextView headDefault;
		TextView time;
		ImageView img_zan;
		ImageView img_da;
		LinearLayout ll_answer_zan;
	}
}
