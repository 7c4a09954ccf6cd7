/*
 * A Volley error listener bound to one screen. It always dismisses the given wait dialog first, so
 * that dialog must not be null. It then branches on the HTTP status carried in networkResponse;
 * mMessage is the string resource shown in the toast.
 */
package com.ralrano.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ralrano.core.component.MPSWaitDialog;

/** Closes the wait dialog; a 401/403 shows the token-expired alert, any other error a toast of the message. */
public class RequestErrorListener implements Response.ErrorListener {

	private final Context mContext;
	private final MPSWaitDialog mDialog;
	private final int mMessage;

	public RequestErrorListener(Context context, MPSWaitDialog dialog, int message) {
		mContext = context;
		mDialog = dialog;
		mMessage = message;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mDialog.dismiss();
		// Timeouts and connection failures carry no networkResponse, so they get the toast, not
		// the expired-token alert.
		if (error != null && error.networkResponse != null
				&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
			LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
		} else {
			GeneralTools.showToast(mContext, mMessage);
		}
	}
}
