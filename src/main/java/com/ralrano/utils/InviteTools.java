/*
 * Invites a person by phone. inviteStep1 posts the stripped number and real name to the quickstart
 * endpoint behind a progress dialog. dealInviteResponse turns the reply's code into either an
 * alert or an invitation text, and inviteStep2 opens the SMS composer with that text prefilled for
 * the user to send. AddContact separately writes a name and mobile number into the device
 * contacts.
 */
package com.ralrano.utils;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InviteTools {

	/**
	 * Values compared with the reply's "code" field in dealInviteResponse; 0 is the success case.
	 */
	public static final int CODE_4002 = 4002;
	public static final int CODE_40206 = 40206;
	public static final int CODE_40205 = 40205;
	public static final int CODE_4001 = 4001;
	public static final int CODE_40211 = 40211;
	
	public static void inviteStep1(final String realName, final String phone, final String domain, final Dialog mDialog, final Context context, VolleyRequestHelper mRequestHelper){
		// Removes spaces, plus signs and hyphens, so "+1 555-0100" becomes "15550100"; the same
		// string is sent as both account and phone and later used as the SMS recipient.
		final String formatPhone = phone.replaceAll(" ", "").replaceAll("\\+", "").replaceAll("-", "");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", formatPhone);
		params.put("phone", formatPhone);
		params.put("real_name", realName);
		// Shown before the request is made; both the success and the error listener dismiss it
		// before doing anything else.
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				dealInviteResponse(response, context, realName, formatPhone, domain);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				showAlertDialog(R.string.invite_contact_failed, context);
			}
		};
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/account/quickstart/", params, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * A null reply shows the generic failure alert. optInt yields 0 when "code" is absent, so such
	 * a reply takes the success branch; codes not listed below show nothing at all.
	 */
	public static void dealInviteResponse(JSONObject response, Context context, String realName, String formatPhone, String domain){
		if(response != null){
			System.out.println("post response:" + response.toString());
			int code = response.optInt("code");
			if(code == 0){
				JSONObject jsonObj = response.optJSONObject("detail");
				if(jsonObj == null){
					showAlertDialog(R.string.invite_contact_failed, context);
					return;
				}
				// optString gives an empty string for an absent key, which sends code 0 down the
				// fallback-link branch.
				String applink = jsonObj.optString("applink");
				String password = jsonObj.optString("password");
				if(!GeneralTools.isEmpty(applink)){
					// invite_message_3 is filled in this order: name, link, phone, password,
					// domain.
					String inviteMsg = String.format(context.getString(R.string.invite_message_3), realName, applink, formatPhone, password, domain);
					inviteStep2(formatPhone, inviteMsg, context);
				}else{
					// A fixed fallback link stands in for a missing applink, so a successful reply
					// still yields an SMS.
					String applink1 = "http://c.invite.example/r/406/";
					String inviteMsg = String.format(context.getString(R.string.invite_message_3), realName, applink1, formatPhone, password, domain);
					inviteStep2(formatPhone, inviteMsg, context);
				}
			}else if(code == CODE_40206){
				//该用户已经存在
				showAlertDialog(R.string.invite_member_has_exist, context);
			}else if(code == CODE_40211){
				// Code 40211 also carries a link and password, but unlike code 0 an empty applink
				// ends in an alert instead of the fallback link.
				JSONObject jsonObj = response.optJSONObject("detail");
				String password = jsonObj.optString("password");
				String applink = jsonObj.optString("applink");
				if(!GeneralTools.isEmpty(applink)){
					String inviteMsg = String.format(context.getString(R.string.invite_message_3), realName, applink, formatPhone, password, domain);
					inviteStep2(formatPhone, inviteMsg, context);
				}else{
					showAlertDialog(R.string.invite_link_empty, context);
				}
			}else if(code == CODE_40205){
				showAlertDialog(R.string.invite_account_invalid, context);
			}else if(code == CODE_4002){
				showAlertDialog(R.string.invite_server_error, context);
			}else if(code == CODE_4001){
				showAlertDialog(R.string.invite_params_invalid, context);
			}
		}else{
			showAlertDialog(R.string.invite_contact_failed, context);
		}
	}
	
	public static void inviteStep2(String phone, String inviteMsg, Context context){
		// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number, with
		// sms_body as the draft; nothing is sent from here.
		Uri smsUri = Uri.parse("smsto:" + phone);
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
		sendIntent.putExtra("sms_body", inviteMsg);
		context.startActivity(sendIntent);
	}
	
	/**
	 * A single-button alert under the general title; the confirm button has no listener, so it
	 * only closes the dialog.
	 */
	public static void showAlertDialog(int resId, Context mContext) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(resId);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
	
	/**
	 * Inserting into ContactsContract needs the WRITE_CONTACTS permission. The raw contact row
	 * comes first because its id is what links the name and phone rows inserted after it.
	 */
	public static void AddContact(Context context,String name,String phoneNumber){
		ContentValues values=new ContentValues();
		//首先向raw_contacts表中插入一个空值
		Uri rawContactUri=context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
		long rawContactId=ContentUris.parseId(rawContactUri);
		// Cleared between inserts so columns set for one row do not carry into the next.
		values.clear();
		//其次向data表中插入姓名数据
		values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
		values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, name);
		context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		//向data表中插入电话
		values.put(Phone.RAW_CONTACT_ID, rawContactId);
		values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER,phoneNumber);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
	}
}
