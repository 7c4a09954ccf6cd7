/*
 * init creates the single static queue that every instance shares, so it must run before any
 * request or cancelRequest. Each public call wraps its URL in one of the two request classes and
 * passes it to add. add tags it with this instance's tag, turns caching off and sets the given
 * timeout with no retries. Both request classes build their headers through headers, which reads
 * the stored token when Volley asks for the headers, not when the call is made.
 */
package com.ralrano.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's HTTP calls (over Volley): JSON GET/POST/PUT, DELETE and string GET, each with a timeout and, when asked,
 * the signed-in user's token header. Requests are tagged so a screen can cancel its own. Errors keep the HTTP
 * status in VolleyError.networkResponse; an empty 2xx body reaches the listener as null.
 */
public class VolleyRequestHelper {

	private static RequestQueue sQueue;
	private final String mTag;

	public static void init(Context context) {
		// The application context keeps the static queue from holding an activity.
		sQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public VolleyRequestHelper(String tag) {
		// Helpers created with the same tag share cancellation: cancelRequest on one drops the
		// pending requests of all of them.
		mTag = tag;
	}

	public void getJSONObject4Get(String url, int timeout, boolean withToken,
			Response.Listener<JSONObject> listener, Response.ErrorListener error) {
		add(new JsonObjectRequest(Request.Method.GET, url, null, withToken, listener, error), timeout);
	}

	public void getJSONObject4PostWithJsonParam(String url, Map<String, Object> params, int timeout,
			boolean withToken, Response.Listener<JSONObject> listener, Response.ErrorListener error) {
		add(new JsonObjectRequest(Request.Method.POST, url, body(params), withToken, listener, error), timeout);
	}

	public void getJSONObject4Put(String url, Map<String, Object> params, int timeout, boolean withToken,
			Response.Listener<JSONObject> listener, Response.ErrorListener error) {
		add(new JsonObjectRequest(Request.Method.PUT, url, body(params), withToken, listener, error), timeout);
	}

	public void getJSONObject4Delete(String url, int timeout, boolean withToken,
			Response.Listener<String> listener, Response.ErrorListener error) {
		// DELETE replies are delivered as raw text, so any body, including an empty one, reaches
		// the listener without JSON parsing.
		add(new TokenStringRequest(Request.Method.DELETE, url, withToken, listener, error), timeout);
	}

	public void getStringObject4Get(String url, int timeout, boolean withToken,
			Response.Listener<String> listener, Response.ErrorListener error) {
		add(new TokenStringRequest(Request.Method.GET, url, withToken, listener, error), timeout);
	}

	/** Cancels every request of this helper's tag. */
	public void cancelRequest() {
		sQueue.cancelAll(mTag);
	}

	private void add(Request<?> request, int timeout) {
		request.setTag(mTag);
		// With caching off, every call goes to the network, even though the parse methods below
		// still read the cache headers.
		request.setShouldCache(false);
		// The timeout is in milliseconds and the retry count is zero, so a request that times out
		// fails once instead of being sent again.
		request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1f));
		sQueue.add(request);
	}

	private static String body(Map<String, Object> params) {
		// A null map gives a null body, so the request goes out with no content.
		return params == null ? null : new JSONObject(params).toString();
	}

	private static Map<String, String> headers(boolean withToken) {
		Map<String, String> headers = new HashMap<String, String>();
		// Without withToken the map stays empty, and no extra headers are added.
		if (withToken) {
			headers.put("Authorization", "Token " + Preferences.getString("token", ""));
		}
		return headers;
	}

	private static class JsonObjectRequest extends JsonRequest<JSONObject> {
		private final boolean mWithToken;

		JsonObjectRequest(int method, String url, String body, boolean withToken,
				Response.Listener<JSONObject> listener, Response.ErrorListener error) {
			super(method, url, body, listener, error);
			mWithToken = withToken;
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return headers(mWithToken);
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			try {
				// The body is decoded as UTF-8 whatever charset the response declares, and trimmed
				// so that a body of only whitespace counts as empty.
				String text = new String(response.data, StandardCharsets.UTF_8).trim();
				// Empty text becomes a success with a null object. Text that is not a JSON object
				// throws here and reaches the error listener as a ParseError.
				JSONObject json = text.isEmpty() ? null : new JSONObject(text);
				return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
				return Response.error(new ParseError(e));
			}
		}
	}

	private static class TokenStringRequest extends StringRequest {
		private final boolean mWithToken;

		TokenStringRequest(int method, String url, boolean withToken, Response.Listener<String> listener,
				Response.ErrorListener error) {
			super(method, url, listener, error);
			mWithToken = withToken;
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return headers(mWithToken);
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			// The body is always decoded as UTF-8 here, instead of the charset StringRequest would
			// take from the response headers.
			return Response.success(new String(response.data, StandardCharsets.UTF_8),
					HttpHeaderParser.parseCacheHeaders(response));
		}
	}
}
